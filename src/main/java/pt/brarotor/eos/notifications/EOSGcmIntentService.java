/*
 * Turns push messages into system notifications. The push library's base service calls onMessage
 * with the message bundle. The "message" string is read from the bundle and handed to
 * showNotification, which builds a notification that opens SplashActivity in a new task when
 * tapped. Send errors and deleted-message callbacks arrive at empty methods, so they are ignored.
 * Every shown notification gets a random id, so new messages are added next to earlier ones rather
 * than replacing them.
 */
package pt.brarotor.eos.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Random;

import libs.com.blissapplications.android.push.PushIntentService;

import pt.brarotor.eos.R;
import pt.brarotor.eos.TelparkApplication;
import pt.brarotor.eos.activities.SplashActivity;

public class EOSGcmIntentService extends PushIntentService {

    @Override
    protected void onSendError(Bundle bundle, Intent intent) {

    }

    @Override
    protected void onDeletedMessages(Bundle bundle, Intent intent) {

    }

    @Override
    protected void onMessage(Bundle bundle, Intent intent) {
        Log.d("telpark", "================== Message Received ==================");
        Log.d("telpark", bundle.toString());

        // Get parameters
        String msg = bundle.getString("message");

        //Invoke the notification
        showNotification(msg);
    }

    private void showNotification(String message) {

        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(TelparkApplication.getAppContext(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with the same intent means every notification shares one PendingIntent:
        // on KitKat the existing one is cancelled and recreated, on other versions it is updated
        // in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(TelparkApplication.getAppContext(), 0, intent,
                Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT ? PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Auto-cancel removes the notification from the shade once the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher) // app icon
                .setContentTitle("eos Parking")
                .setSound(defaultSoundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))// full message
                .setContentText(message) // message text
                .setAutoCancel(true);

        builder.setContentIntent(pendingIntent);

        // Two notifications collide, and the later replaces the earlier, only if both random ids
        // happen to match.
        mNotificationManager.notify(generateNotificationId(), builder.build());
    }

    /**
     * Returns any int, negative values included, from a new Random created on each call.
     */
    private int generateNotificationId() {
        Random random = new Random();

        return random.nextInt();
    }
}
