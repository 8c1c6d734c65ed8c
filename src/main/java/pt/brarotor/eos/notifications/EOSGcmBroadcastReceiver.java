/*
 * Push broadcast receiver that passes incoming messages to EOSGcmIntentService by returning that
 * class to its base class.
 */
package pt.brarotor.eos.notifications;

import libs.com.blissapplications.android.push.PushBroadcastReceiver;

public class EOSGcmBroadcastReceiver extends PushBroadcastReceiver {
    @Override
    protected Class getIntentServiceClass() {
        return pt.brarotor.eos.notifications.EOSGcmIntentService.class;
    }
}
