package libs.com.blissapplications.android.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives push messages and hands each one, with its extras, to the service named by
 * getIntentServiceClass().
 */
public abstract class PushBroadcastReceiver extends BroadcastReceiver {

    protected abstract Class getIntentServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setComponent(new ComponentName(context, getIntentServiceClass()));
        context.startService(serviceIntent);
    }
}
