package libs.com.blissapplications.android.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles the push messages that PushBroadcastReceiver passes on, by their message type. Intents
 * without extras are ignored.
 */
public abstract class PushIntentService extends IntentService {

    public PushIntentService() {
        super("PushIntentService");
    }

    protected abstract void onMessage(Bundle bundle, Intent intent);

    protected abstract void onDeletedMessages(Bundle bundle, Intent intent);

    protected abstract void onSendError(Bundle bundle, Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            return;
        }

        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            onSendError(extras, intent);
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            onDeletedMessages(extras, intent);
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            onMessage(extras, intent);
        }
    }
}
