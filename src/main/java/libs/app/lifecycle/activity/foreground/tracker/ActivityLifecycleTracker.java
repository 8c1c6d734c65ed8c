package libs.app.lifecycle.activity.foreground.tracker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Passes the started, resumed and stopped events of every activity of the application to a
 * listener.
 */
public class ActivityLifecycleTracker {

    public static void register(Application application, final ActivityLifecycleListener listener) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                listener.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                listener.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                listener.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
