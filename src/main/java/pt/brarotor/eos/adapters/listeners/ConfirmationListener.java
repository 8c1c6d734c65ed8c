/*
 * Declares two no-argument callbacks, one for confirming and one for cancelling.
 */
package pt.brarotor.eos.adapters.listeners;

public interface ConfirmationListener
{
    void onConfirm();

    void onCancel();
}
