package pt.brarotor.eos.adapters.listeners;

/**
 * @description Page selection listener
 */
public interface PageSelectionListener
{
    /**
     * Receives the position of the newly selected page.
     */
    void onIndexSelected(int index);
}
