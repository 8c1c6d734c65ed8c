/*
 * Volley retry policy: one attempt with a 60000 ms timeout, zero retries, and a backoff multiplier
 * of 1.
 */
package pt.brarotor.eos.rest.api;

import com.android.volley.DefaultRetryPolicy;

public class EOSRetryPolicy extends DefaultRetryPolicy {

    private static final int EOS_TIMEOUT_MS = 60000;
    public static final int EOS_NUMBER_OF_RETRIES = 0;

    public EOSRetryPolicy() {
        super(EOS_TIMEOUT_MS, EOS_NUMBER_OF_RETRIES, 1f);
    }
}
