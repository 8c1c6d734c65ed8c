/*
 * Event object carrying one boolean flag, set at construction and read through getValue.
 */
package pt.brarotor.eos.flag;

public class FinishRequestEvent {
    private boolean value;

    public FinishRequestEvent(boolean value){
        this.value=value;
    }

    public boolean getValue(){
        return value;
    }
}
