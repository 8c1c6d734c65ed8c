/*
 * Stores HTML that page JavaScript pushes in through setHTML and notifies the one registered
 * listener, which reads it back with getHTML; a push made before setListener goes unannounced.
 */
package pt.brarotor.eos.activities.account.paymentmethod;

import android.webkit.JavascriptInterface;

public class HtmlBridge {

    private HtmlLoadListener listener;
    private String html;

    // catch the call back in java
    public void setListener(HtmlLoadListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void setHTML(String html) {
        this.html = html;
        if (listener != null)
            listener.onHtmlLoaded();
    }

    @JavascriptInterface
    public String getHTML() {
        return html;
    }
}
