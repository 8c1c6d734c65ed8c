/*
 * Callback that HtmlBridge fires each time page JavaScript stores new HTML.
 */
package pt.brarotor.eos.activities.account.paymentmethod;

public interface HtmlLoadListener {
    void onHtmlLoaded();
}
