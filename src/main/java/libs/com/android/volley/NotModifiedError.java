package libs.com.android.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * A "304 Not Modified" response, delivered as an error so the caller keeps the data it has.
 */
public class NotModifiedError extends VolleyError {

    public NotModifiedError(NetworkResponse response) {
        super(response);
    }
}
