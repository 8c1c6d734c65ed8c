/*
 * Shows two switches for the Notification channel of two notification types, keyed "TIME_TO_END"
 * and "PARKING_CLOSED" in a configuration map fetched from the content manager. loadConfiguration
 * fills configs and, when hasValidConfig passes, sets the switches and records their starting
 * states. Pressing back calls saveConfiguration. It closes at once when nothing changed or no
 * valid map was loaded. Otherwise it writes the switch states into the Notification items, sends
 * the whole map back, and closes after the reply.
 */
package pt.brarotor.eos.activities.options;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rey.material.widget.Switch;

import java.util.HashMap;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.data.enums.EOSChannelType;
import pt.brarotor.eos.data.models.EOSNotificationConfigItem;
import pt.brarotor.eos.data.models.EOSNotificationsConfigList;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSNotificationsMapListener;

public class NotificationsActivity extends BaseActivity {

    private Switch finishingSwitch;
    private Switch finishedSwitch;

    /**
     * Maps each notification type key to its per-channel config list. It stays null until the
     * fetch succeeds; on save, this same map is edited and sent back.
     */
    private HashMap<String, EOSNotificationsConfigList> configs;

    /**
     * Switch states recorded right after populateSwitches. Both stay false when no valid
     * configuration arrives, a case in which saveConfiguration never compares them.
     */
    private boolean initialFinishing;
    private boolean initialFinished;

    @Override
    protected int getLayoutId() {
        return R.layout.menu_notifications;
    }

    @Override
    protected View createActionBar() {

        final View result = View.inflate(this, R.layout.actionbar_generic_with_title, null);

        addDefaultBackButton(result);

        final TextView actionBarTitle = (TextView) result.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        actionBarTitle.setText(getString(R.string.notifications_actionbar_lbl));

        final View notificationsButton = result.findViewById(R.id.actionbar_generic_notifications_ImageView);
        notificationsButton.setVisibility(View.GONE);

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Animations
        overridePendingTransition(R.anim.slide_left_from_100, R.anim.slide_left_from_0);

        finishingSwitch = (Switch) findViewById(R.id.menu_notifications_finishing_Switch);
        finishedSwitch = (Switch) findViewById(R.id.menu_notifications_finished_Switch);

        loadConfiguration();
    }

    @Override
    public void onBackPressed() {
        // super is not called here. Every exit goes through saveConfiguration, which finishes the
        // screen through closeScreen.
        saveConfiguration();
    }

    private void closeScreen() {

        // The transition override comes right after finish, so it sets the exit animation for this
        // close.
        finish();

        //Animations
        overridePendingTransition(R.anim.slide_right_from_minus_100, R.anim.slide_right_from_0);
    }

    private void loadConfiguration() {

        showLoadingDialog();

        EOSContentManager.getInstance().getNotificationsConfiguration(new EOSNotificationsMapListener() {

            @Override
            public void onResult(HashMap<String, EOSNotificationsConfigList> result, EOSError error) {

                dismissLoadingDialog();

                if (error == null) {

                    configs = result;

                    // If either key or its Notification item is missing, the switches keep their
                    // layout defaults and saving is skipped later.
                    if (hasValidConfig()) {
                        populateSwitches();
                    }

                } else {

                    showErrorDialog(error.getMessage());
                }
            }
        });
    }

    private void saveConfiguration() {

        // Nothing changed, or no valid configuration was loaded, so the screen closes without a request.
        if (!hasValidConfig() || (initialFinishing == finishingSwitch.isChecked() && initialFinished == finishedSwitch.isChecked())) {

            // Example: loaded with finishing on and finished off, the user turns finished on. The
            // second comparison then fails, so the update branch runs instead of this plain close.
            closeScreen();

        } else {

            // Only the Notification channel item of each type is changed. All other channel items
            // in the map are sent back exactly as they were loaded.
            showLoadingDialog();

            // Update only Notification channels
            configs.get("TIME_TO_END").
                getConfigItemForChannelType(EOSChannelType.Notification).setEnabled(finishingSwitch.isChecked());
            configs.get("PARKING_CLOSED").
                getConfigItemForChannelType(EOSChannelType.Notification).setEnabled(finishedSwitch.isChecked());

            EOSContentManager.getInstance().updateNotificationsConfiguration(configs, new EOSBooleanListener() {

                @Override
                public void onResult(Boolean result, EOSError error) {

                    dismissLoadingDialog();

                    // The screen closes on failure too, right after the error dialog is shown.
                    if (error != null) {
                        showErrorDialog(error.getMessage());
                    }

                    closeScreen();
                }
            });
        }
    }

    private void populateSwitches() {

        EOSNotificationConfigItem item;

        item = configs.get("TIME_TO_END").
            getConfigItemForChannelType(EOSChannelType.Notification);
        finishingSwitch.setChecked(item.isEnabled());

        item = configs.get("PARKING_CLOSED").
            getConfigItemForChannelType(EOSChannelType.Notification);
        finishedSwitch.setChecked(item.isEnabled());

        // The starting states are read back from the switches after they are set, so they match
        // exactly what saveConfiguration will compare against.
        initialFinishing = finishingSwitch.isChecked();
        initialFinished = finishedSwitch.isChecked();
    }

    /**
     * True only when both keys exist and each holds an item for the Notification channel key. Null
     * configs give false.
     */
    private boolean hasValidConfig() {

        boolean result = false;

        // A null map gives false without any lookup.
        if (configs != null) {

            result = configs.containsKey("TIME_TO_END");
            result &= configs.containsKey("PARKING_CLOSED");

            // The item lookups run only once both keys are known to exist. A key mapped to null
            // still fails, through the null checks below.
            if (result) {

                final EOSNotificationsConfigList finishing =
                    configs.get("TIME_TO_END");

                result = finishing != null && finishing.getItems() != null
                    && finishing.getItems().
                    containsKey(EOSChannelType.getKeyForChannelType(EOSChannelType.Notification));

                final EOSNotificationsConfigList finished =
                    configs.get("PARKING_CLOSED");

                result &= finished != null && finished.getItems() != null
                    && finished.getItems().
                    containsKey(EOSChannelType.getKeyForChannelType(EOSChannelType.Notification));
            }
        }

        return result;
    }
}
