/*
 * Names the top-level flows that a mediator can be asked to run.
 */
package pt.brarotor.eos.data.enums;

public enum EOSMediatorAction {

    SetupAndRun,
    Login,
    Register,
    ResetPassword,
    ShowHome,
    Logout

}
