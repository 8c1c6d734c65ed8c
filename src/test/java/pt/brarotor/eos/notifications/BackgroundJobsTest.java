/*
 * Checks the app's background features end to end against the test server. After login, the push
 * registration id must reach the server under the user's account. A C2DM broadcast must start
 * EOSGcmIntentService, which posts one notification that opens SplashActivity. Mixpanel must send
 * the open, signup-screen and close events to the test server, in that order. Fabric crash
 * reporting starts only after the environment metadata is set to crash and onCreate runs again.
 * Work such as token upload, notification posting and analytics flushing runs asynchronously, so
 * the tests poll with TestHost.idleUntil before asserting.
 */
package pt.brarotor.eos.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mixpanel.android.mpmetrics.MPConfig;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import io.fabric.sdk.android.Fabric;
import pt.brarotor.eos.TelparkApplication;
import pt.brarotor.eos.TestHost;
import pt.brarotor.eos.activities.RegisterActivity;
import pt.brarotor.eos.activities.SplashActivity;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @Test
    public void pushTokenIsSentAfterLoginAndAMessageBecomesANotificationOpeningSplash() throws Exception {
        // login is expected to return null here before the registration token is read.
        assertNull(TestHost.login("demo@example.com", "demo1234"));
        final String token = TelparkApplication.getNotificationManager().getRegistrationId();
        assertTrue(token.startsWith("stub-reg-"));
        // The token is uploaded asynchronously after login, so the test polls until the server
        // links it to the demo account.
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "demo@example.com".equals(TestHost.server().deviceOwner(token));
            }
        }));

        Application app = RuntimeEnvironment.getApplication();
        // The action, the app package category and the message extra make up the push that the
        // app's receiver handles.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("pt.brarotor.eos")
                .putExtra("message", "Your parking ends in 10 minutes");
        app.sendBroadcast(push);
        TestHost.idle(100);
        // Robolectric only records the started service. The next line runs it by hand with the
        // recorded intent.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(EOSGcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(EOSGcmIntentService.class, started).create().startCommand(0, 1);

        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting is asynchronous, so the test waits until exactly one notification is present.
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(manager).size() == 1;
            }
        }));
        Notification notification = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your parking ends in 10 minutes", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's pending intent has to open SplashActivity.
        Intent opens = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void analyticsRecordsOpenScreenAndCloseOnThisMachine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mixpanel's events endpoint must point at the test server, otherwise the later flush
        // would send events elsewhere.
        assertTrue(MPConfig.getInstance(app).getEventsEndpoint().startsWith(TestHost.server().baseUrl()));

        // setup creates, starts and resumes the activity. The teardown calls that follow should
        // produce the close event.
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        register.pause().stop().destroy();
        // A flush posts the library's queue to the stand-in's analytics sink.
        final List<String> events = new ArrayList<String>();
        // Each poll flushes again and rebuilds the list from every batch the server has received
        // so far. This stops once Closed app has arrived.
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                MixpanelTracker.flush();
                events.clear();
                events.addAll(sentEvents());
                return events.contains("Closed app");
            }
        });
        // The exact order is checked. A duplicate or an extra event would fail this.
        assertEquals(Arrays.asList("Opened app", "Opened signup", "Closed app"), events);
    }

    @Test
    public void crashReportingStartsOnlyWhenTheConfigurationEnablesIt() {
        TelparkApplication app = (TelparkApplication) RuntimeEnvironment.getApplication();
        // With the default metadata, crash reporting has not started.
        assertFalse(Fabric.isStarted());

        // The metadata is changed in Robolectric's package info, and onCreate is run again so the
        // application reads the new environment value.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("environment", "crash");
        app.onCreate();
        assertTrue(Fabric.isStarted());
    }

    /** The event names the stand-in received, decoded from the "data" fields the library posted. */
    private static List<String> sentEvents() throws Exception {
        // Each data field the library posted is Base64 text of a JSON array of events. Event names
        // are collected in the order of their batches.
        List<String> names = new ArrayList<String>();
        for (String data : TestHost.server().analyticsData("track")) {
            JSONArray batch = new JSONArray(new String(Base64.getDecoder().decode(data), "UTF-8"));
            for (int i = 0; i < batch.length(); i++) {
                names.add(batch.getJSONObject(i).getString("event"));
            }
        }
        return names;
    }
}
