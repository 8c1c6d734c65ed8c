/*
 * Single no-argument callback, invoked to report that some work has finished.
 */
package pt.brarotor.eos.callback;

public interface LoadCallback{

    void onComplete();

}
