/*
 * Sets up process-wide state when the app starts and keeps a static handle to itself. onCreate
 * loads the environment named in the manifest metadata into AppConfig and publishes the instance.
 * It then initializes storage, networking, language, crash reporting and notifications, and
 * finally registers a lifecycle listener that reports app open and close to analytics. The static
 * instance must be set before the services start, because setLanguage reaches resources through
 * getAppContext.
 */
package pt.brarotor.eos;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.fabric.sdk.android.Fabric;

import libs.app.lifecycle.activity.foreground.tracker.ActivityLifecycleListener;
import libs.app.lifecycle.activity.foreground.tracker.ActivityLifecycleTracker;
import libs.com.blissapplications.android.utils.LogUtils;
import libs.com.blissapplications.android.utils.StringUtils;

import pt.brarotor.eos.data.database.StoreInitializer;
import pt.brarotor.eos.notifications.NotificationConfig;
import pt.brarotor.eos.storage.ParkingState;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.utils.AppConfig;

public class TelparkApplication extends Application {

    /**
     * Null until onCreate runs; getAppContext and getNotificationManager both dereference it.
     */
    private static TelparkApplication instance;

    private static void setInstance(TelparkApplication app) {
        instance = app;
    }

    public static TelparkApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return TelparkApplication.getInstance()
                .getApplicationContext();
    }

    /**
     * Counts activities that have started but not yet stopped; the callbacks treat a change from 0
     * to 1 as app open and a change from 1 to 0 as app close.
     */
    private int openActivityCount;

    private NotificationConfig notificationManager;

    @Override
    public void onCreate() {
        // Configuration is loaded first so that initServices can read flags such as
        // isCrashlyticsEnabled.
        AppConfig.loadConfiguration(readEnvironment());

        setInstance(this);

        initServices();

        super.onCreate();

        ActivityLifecycleTracker.register(this,
                activityCallbacks);
    }

    private String readEnvironment() {

        String environment;
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            environment = bundle.getString("environment");
            Log.i("telpark", "=================[" + environment + "]=================");
        } catch (Exception e) {
            e.printStackTrace();
            environment = "";
        }

        return environment;
    }

    private void initServices() {
        initDatabase();

        // bypass any system proxy for all connections
        ProxySelector.setDefault(new ProxySelector() {

            @Override
            public List<Proxy> select(URI uri) {

                // Returns a single NO_PROXY entry for every URI, whatever its scheme or host.
                List<Proxy> proxies = new ArrayList<>();
                proxies.add(Proxy.NO_PROXY);
                return proxies;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress socketAddress, IOException ioException) {

                // Failures are only logged; the selector keeps returning the same direct route.
                ioException.printStackTrace();
                Log.e("telpark", ioException.getMessage(), ioException);
            }
        });

        ParkingState.getInstance().load();

        String language = PreferencesStore.getInstance().getLanguage();
        // Only a previously stored language is applied; otherwise the device locale stays in
        // effect.
        if (!StringUtils.isEmpty(language)) {
            setLanguage(language);
        }

        if (AppConfig.isCrashlyticsEnabled())
            Fabric.with(this, new Crashlytics());

        LogUtils.setEnabled(false);

        notificationManager = new NotificationConfig();
    }


    private void initDatabase() {
        StoreInitializer.init(this);
    }

    /**
     * Persists the choice, sets it as the JVM default locale and pushes it into the application
     * resources, so strings loaded afterwards use it. At startup this writes the stored value back
     * unchanged.
     */
    public static void setLanguage(String language) {
        Locale locale = new Locale(language);

        PreferencesStore.getInstance().setLanguage(language);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getAppContext().getResources()
                .updateConfiguration(config,
                        getAppContext().getResources()
                                .getDisplayMetrics());

        Log.d("telpark",
                "New language has been set.");
    }

    final ActivityLifecycleListener activityCallbacks = new ActivityLifecycleListener() {

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: starting A takes the count from 0 to 1 and logs open. If B starts before A
            // stops, the count goes to 2 and then back to 1, so no close and reopen are reported
            // for the switch.
            if (openActivityCount == 0) {
                Log.d("telpark", "App Open");
                MixpanelTracker.getInstance()
                        .trackAppOpened();
                MixpanelTracker.flush();
            }

            openActivityCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            openActivityCount--;

            if (openActivityCount == 0) {
                Log.d("telpark",
                        "App Close");
                MixpanelTracker.getInstance()
                        .trackAppClosed();
                MixpanelTracker.flush();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }
    };


    /**
     * Requires onCreate to have run; before that the static instance is null.
     */
    public static NotificationConfig getNotificationManager() {
        return getInstance().notificationManager;
    }
}
