/*
 * Feeds Volley errors straight into the error listener made by EOSRestApiErrorFactory.wrap and
 * checks which EOSError type and message reach the wrapped listener. No request is sent: errorFor
 * calls onErrorResponse itself, and the listener writes into a one-slot array before the call
 * returns.
 */
package pt.brarotor.eos.rest.api;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;

import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;

@RunWith(RobolectricTestRunner.class)
public class EOSRestApiErrorFactoryTest {

    /**
     * Returns null if the wrapped listener is never called, and the caller's getType() then
     * throws.
     */
    private EOSError errorFor(VolleyError volleyError) {
        final EOSError[] received = new EOSError[1];
        EOSRestApiErrorFactory.wrap(new EOSBooleanListener() {
            @Override
            public void onResult(Boolean result, EOSError error) {
                received[0] = error;
            }
        }).onErrorResponse(volleyError);
        return received[0];
    }

    /**
     * A ServerError carrying the status, the JSON body as bytes and no headers, so the mapping is
     * driven by the body's type and message.
     */
    private static VolleyError body(int status, String json) {
        return new ServerError(new NetworkResponse(status, json.getBytes(), new HashMap<String, String>(), false));
    }

    @Test
    public void failedLoginIsWrongEmailOrPassword() {
        // A 401 whose body type is authenticationFailed maps to EMAIL_PASS_WRONG.
        EOSError error = errorFor(body(401, "{\"type\":\"authenticationFailed\",\"message\":\"bad\"}"));
        assertEquals(EOSError.EMAIL_PASS_WRONG, error.getType());
    }

    @Test
    public void invalidPlateKeepsTheServerMessage() {
        // invalid_plate maps to ERROR_INVALID_PLATE and the server's text is kept as the message.
        EOSError error = errorFor(body(400, "{\"type\":\"invalid_plate\",\"message\":\"Plate XX is not valid\"}"));
        assertEquals(EOSError.ERROR_INVALID_PLATE, error.getType());
        assertEquals("Plate XX is not valid", error.getMessage());
    }

    @Test
    public void timeoutAndNoConnection() {
        assertEquals(EOSError.TIMEOUT, errorFor(new TimeoutError()).getType());
        // A NoConnectionError with an IOException cause gives NO_CONNECTION, while one without a
        // cause gives SERVICE_UNAVAILABLE.
        assertEquals(EOSError.NO_CONNECTION,
                errorFor(new NoConnectionError(new IOException("Connection refused"))).getType());
        assertEquals(EOSError.SERVICE_UNAVAILABLE, errorFor(new NoConnectionError()).getType());
    }
}
