package libs.app.lifecycle.activity.foreground.tracker;

import android.app.Activity;

/**
 * The activity lifecycle events that ActivityLifecycleTracker passes on.
 */
public interface ActivityLifecycleListener {

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityStopped(Activity activity);
}
