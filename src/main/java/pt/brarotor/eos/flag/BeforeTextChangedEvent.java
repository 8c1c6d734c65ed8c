/*
 * Event object that stores one boolean flag given at construction.
 */
package pt.brarotor.eos.flag;

public class BeforeTextChangedEvent {

    private boolean value;

    public BeforeTextChangedEvent(boolean value){
        this.value=value;
    }
}
