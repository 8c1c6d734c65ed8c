package pt.brarotor.eos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import libs.com.blissapplications.android.utils.StringUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.TelparkApplication;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.data.models.EOSMunicipalContextData;
import pt.brarotor.eos.data.models.EOSNewsChannel;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBooleanListener;
import pt.brarotor.eos.rest.api.listeners.EOSListMunicipalContextDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSLoginListener;
import pt.brarotor.eos.rest.api.listeners.EOSNewsChannelsListener;
import pt.brarotor.eos.utils.ViewAnimations;

/**
 * Startup splash activity.
 *
 */
public class SplashActivity extends BaseActivity
{
    /**
     * Controls visibility.
     */
    private boolean visible;

    /**
     * Controls app readiness.
     */
    private boolean appReady;

    /**
     * Handles the splash delay.
     */
    private Handler delayHandler;

    /**
     * Set once the background login has started; each of its outcomes closes this screen.
     */
    private boolean loggingIn;


    /**
     * @return The main layout resource id.
     */
    @Override
    protected int getLayoutId()
    {
        return R.layout.splash;
    }


    /**
     * @return The actionbar view.
     */
    @Override
    protected View createActionBar()
    {
        return null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ImageView loading = (ImageView) findViewById(R.id.global_loading_overlay_icon_ImageView);
        // The loading icon animates while startup work runs.
        loading.startAnimation(ViewAnimations.createLoadingAnimation());

        // Verify the app was initialized.
        appReady = TelparkApplication.getNotificationManager().checkReady(SplashActivity.this);
    }


    @Override
    public void onStart()
    {
        super.onStart();

        visible = true;

        // checkLoginState runs on each onStart: a pending delay is posted again from the start and
        // a login already started is not started twice.
        checkLoginState();
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        visible = false;
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        visible = true;
        // Refreshes readiness for the next checkLoginState call, which runs from onStart.
        appReady = TelparkApplication.getNotificationManager().checkReady(SplashActivity.this);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        visible = false;

        if (delayHandler != null)
        {
            // Cancel the pending splash delay.
            delayHandler.removeCallbacksAndMessages(null);
            // Removing the callbacks stops a pending two-second runnable from opening a screen
            // after this activity is destroyed.
            delayHandler = null;
        }
    }


    /**
     * Checks the current login state.
     */
    private void checkLoginState()
    {
        // Only proceed when the app is ready and visible.
        if (appReady && visible)
        {
            // Find which menu to open.
            boolean hasCreds = PreferencesStore.getInstance().hasSavedCredentials();

            // Verify if coming from a login deep link.
            boolean comesFromDeepLink = false;

            Intent intent = getIntent();
            // A deep link is only checked when credentials are saved. Any data string containing
            // "login" counts.
            if (hasCreds && intent != null && getIntent().getDataString() != null)
            {
                String data = getIntent().getDataString();

                if (!StringUtils.isEmpty(data) && data.contains("login"))
                {
                    comesFromDeepLink = true;
                }
            }

            // Open next screen.
            if (! comesFromDeepLink && hasCreds)
            {
                // Try to login at background, unless an earlier onStart already did.
                if (!loggingIn)
                {
                    loggingIn = true;
                    loginInBackground();
                }
            }
            else
            {
                // Post a delayed handler, in place of one an earlier onStart left pending.
                if (delayHandler != null)
                {
                    delayHandler.removeCallbacksAndMessages(null);
                }
                delayHandler = new Handler();
                // The anonymous Runnable can only capture final locals, and comesFromDeepLink is
                // reassigned above.
                final boolean finalComesFromDeepLink = comesFromDeepLink;
                delayHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(finalComesFromDeepLink)
                        {
                            // A login deep link with saved credentials logs out the stored session
                            // first, then opens the dashboard.
                            EOSContentManager.getInstance().logout(new EOSBooleanListener()
                            {
                                @Override
                                public void onResult(Boolean result, EOSError error)
                                {
                                    if (error == null)
                                    {
                                        Intent i = new Intent(SplashActivity.this, DashboardActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                    else
                                    {
                                        showErrorDialog(error.getMessage());
                                    }
                                }
                            });
                        }
                        else
                        {
                            Intent i = new Intent(SplashActivity.this, HomeOnBoardingActivity.class);
                            startActivity(i);
                            finish();
                        }
                    }
                }, 2000);
            }
        }
    }


    /**
     * Attempt login.
     */
    private void loginInBackground()
    {
        // Login with the saved credentials.
        String email = PreferencesStore.getInstance().getDefaultUsername();
        // The password is looked up by the saved default username.
        String password = PreferencesStore.getInstance().getPassword(email);
        EOSContentManager.getInstance().login(email, password, new EOSLoginListener()
        {
            @Override
            public void onResult(Boolean wasLoginAskShown, EOSError error)
            {
                if (error == null)
                {
                    loadMunicipalData();
                }
                else
                {
                    // A failed background login falls back to onboarding instead of the dashboard.
                    Intent intent = new Intent(SplashActivity.this, HomeOnBoardingActivity.class);
                    startActivity(intent);
                    finish();

                    // Show login error.
                    showErrorDialog(error.getMessage());
                }
            }
        });
    }


    /**
     * Loads municipal and news data into the current session.
     */
    private void loadMunicipalData()
    {
        // Get municipal data.
        EOSContentManager.getInstance().getAllMunicipalContextData(new EOSListMunicipalContextDataListener() {
            @Override
            public void onResult(List<EOSMunicipalContextData> municipalList, EOSError error) {
                // Get news channels.
                if (error == null) {
                    // Channels are only requested after municipal data loads without error.
                    EOSContentManager.getInstance().getNewsChannels(new EOSNewsChannelsListener() {
                        @Override
                        public void onResult(List<EOSNewsChannel> channelList, EOSError error) {
                            // The dashboard opens whether or not the channels loaded. Only a
                            // municipal data failure sends the user to login.
                            Intent i = new Intent(SplashActivity.this, DashboardActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });
                } else {
                    Intent i = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(i);
                    finish();

                    // The municipal data failed to load.
                    showErrorDialog(error.getMessage());
                }
            }
        });
    }
}
