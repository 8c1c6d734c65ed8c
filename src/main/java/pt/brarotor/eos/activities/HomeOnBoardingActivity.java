/*
 * Runs a paged onboarding screen with one dot per page and buttons that open login or
 * registration. onCreate registers on the event bus, then bindViews looks up the views, then
 * setupPager builds the adapter, the dots and the button handlers. The dots live in the indicators
 * list, whose index matches the page number; buildIndicators creates them, and updateIndicator,
 * called at start and from PageChangeListener on each page change, marks the current one.
 */
package pt.brarotor.eos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.OnboardingPagerAdapter;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.flag.FinishRequestEvent;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.utils.BusProvider;

/**
 * Onboarding pager with page indicators and login/register buttons. It finishes itself on a
 * FinishRequestEvent whose getValue() is true.
 */
public class HomeOnBoardingActivity extends BaseActivity
{

    /**
     * Set once by bindViews; null before it runs.
     */
    private PagerViews views;
    /**
     * One dot per pager page in page order, so a page number indexes its dot; null until
     * buildIndicators runs.
     */
    private ArrayList<ImageView> indicators;

    @Override
    protected int getLayoutId()
    {
        return R.layout.home_view_pager;
    }

    @Override
    protected View createActionBar()
    {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        BusProvider.getBus().register(this);
        // Only looks up views. It must run before setupPager, which dereferences every field
        // of views.
        bindViews();
        setupPager();
    }

    private void bindViews()
    {
        views = new PagerViews();
        views.pager = (ViewPager) findViewById(R.id.home_view_pager_ViewPager);
        views.indicatorContainer = (LinearLayout) findViewById(R.id.home_view_pager_indicator);
        views.loginButton = (LinearLayout) findViewById(R.id.home_view_pager_login_btn_LinearLayout);
        views.registerButton = (LinearLayout) findViewById(R.id.home_view_pager_register_btn_LinearLayout);


    }

    private void setupPager()
    {
        // The language is read from preferences once, when the pager is built.
        OnboardingPagerAdapter adapter = new OnboardingPagerAdapter(getApplicationContext(), true, 3, PreferencesStore.getInstance().getLanguage());
        views.pager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive, so nearby pages are not
        // rebuilt while swiping.
        views.pager.setOffscreenPageLimit(2);
        views.pager.setOnPageChangeListener(new PageChangeListener());
        // The dot count comes from the adapter's page count, not from a fixed number, so dots and
        // pages always match.
        buildIndicators(views.pager.getAdapter().getCount());
        // The starting page is marked here directly, since the listener only reacts to later page
        // changes.
        updateIndicator(0);

        views.loginButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                final Intent intent = new Intent(HomeOnBoardingActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
        views.registerButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                final Intent intent = new Intent(HomeOnBoardingActivity.this, RegisterActivity.class);
                // Registration opens with hide_back_button set to true; login is opened with no
                // extras.
                intent.putExtra("hide_back_button", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Clears every dot and fills the one at index; with a null or empty list it does nothing. The
     * index must be below the dot count, e.g. three pages on page 1 give empty, filled, empty.
     */
    private void updateIndicator(int index)
    {
        if (indicators != null && indicators.size() > 0)
        {
            resetIndicators();
            ImageView indicator = indicators.get(index);
            if (indicator != null)
            {
                indicator.setImageResource(R.drawable.view_pager_indicador_circle_filled);
            }
        }
    }

    private void resetIndicators()
    {
        for (ImageView indicator : indicators)
        {
            indicator.setImageResource(R.drawable.view_pager_indicador_circle_empty);
        }
    }

    private void buildIndicators(int indicatorCount)
    {
        // Clearing first means a second call replaces the dots instead of appending more, and the
        // list is rebuilt to match.
        views.indicatorContainer.removeAllViews();
        indicators = new ArrayList<ImageView>(indicatorCount);
        for (int i = 0; i < indicatorCount; i++)
        {
            ImageView indicator = new ImageView(this);
            // The 10 pixel right padding spaces the dots apart.
            indicator.setPadding(0, 0, 10, 0);
            indicator.setImageResource(R.drawable.view_pager_indicador_circle_empty);
            indicators.add(indicator);
            views.indicatorContainer.addView(indicator);
        }
    }

    /**
     * Finishes only for a non-null event whose getValue() is true.
     */
    @Subscribe
    public void destroyOnBoarding(FinishRequestEvent event)
    {
        if (event != null && event.getValue())
        {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Forwards each selected page number to updateIndicator.
     */
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener
    {
        @Override
        public void onPageSelected(int page)
        {
            updateIndicator(page);
        }
    }

    /**
     * Filled in bindViews and read by setupPager.
     */
    private class PagerViews
    {
        ViewPager pager;
        LinearLayout indicatorContainer;
        LinearLayout loginButton;
        LinearLayout registerButton;
    }
}
