/*
 * Shows parking and payment history as two pages of a ViewPager, with two tab buttons that
 * highlight the selected page. The "comes_from_dashboard" extra is read while the action bar is
 * built and picks the back icon plus the entry and exit animations. TabPageChangeListener keeps
 * the tab colours and underlines in step with the pager. Once the adapter has pages, it also asks
 * the adapter to fill the selected page's list. The adapter's confirmation callbacks show and
 * dismiss the shared loading dialog.
 */
package pt.brarotor.eos.activities.historic;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.FooterMenuActivity;
import pt.brarotor.eos.adapters.listeners.ConfirmationListener;
import pt.brarotor.eos.adapters.history.HistoryPagerAdapter;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.utils.TextViewPlus;

/**
 * Historic page -
 * <p/>
 * This activity shows the parking and payment history in two tabs
 */
public class HistoricActivity extends FooterMenuActivity {
    //DATA
    private int currentTab;

    //VIEWS
    private TabViews tabViews;

    //UTILS
    private boolean comesFromDashboard;
    /**
     * Kept in a field so onDestroy can clear its pages list.
     */
    private HistoryPagerAdapter pagerAdapter;

    /**
     * Returns the resource layout ID that will be associated with this activity.
     *
     * @return The layout ID associated.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.menu_historic;
    }

    /**
     * Creates the action bar associated with this activity.
     *
     * @return The content view of this action bar.
     */
    @Override
    protected View createActionBar() {
        // Checks if the page is opened coming from the Dashboard or the Menu.
        comesFromDashboard = getIntent() != null && getIntent().getBooleanExtra("comes_from_dashboard", false);

        // Inflate the action bar.
        View actionBar = View.inflate(this, R.layout.actionbar_generic_with_title, null);

        // Setup the back button.
        setupActionBar(actionBar);

        // Change the title of the actionbar.
        ((TextView) actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus))
                .setText(getString(R.string.historic_actionbar_lbl));

        // Hide the notifications button.
        actionBar.findViewById(R.id.actionbar_generic_notifications_ImageView).setVisibility(View.GONE);

        return actionBar;
    }

    /**
     * Opened from the dashboard, the back ImageView shows the dashboard icon instead of the back
     * arrow. Both cases use the same view.
     */
    private void setupActionBar(View actionBar) {
        // Setup the back button.
        if (comesFromDashboard)
            addPlainBackButtonWithIcon(actionBar, R.id.actionbar_generic_back_ImageView , R.drawable.icn_actionbar_dashboard);
        else
            addPlainBackButtonWithIcon(actionBar, R.id.actionbar_generic_back_ImageView , R.drawable.icn_actionbar_back);
    }

    @Override
    protected int getSelectedMenuItem() {
        return 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // comesFromDashboard is assigned only in createActionBar, so it must already be set when
        // the animation below reads it after super.onCreate.
        super.onCreate(savedInstanceState);

        // Run the entry animation.
        overridePendingTransition(comesFromDashboard ? R.anim.slide_up_from_100 : R.anim.slide_left_from_100, R.anim.stay);

        // Initialise the views.
        bindViews();

        // Confirming an action in a history page shows the loading dialog, and cancelling
        // dismisses it.
        pagerAdapter = new HistoryPagerAdapter(this, new ConfirmationListener() {
            @Override
            public void onConfirm() {
                showLoadingDialog();
            }

            @Override
            public void onCancel() {
                dismissLoadingDialog();
            }
        });
        // The adapter must be set before the listener is built, because the listener's constructor
        // calls updateTabs, which casts and reads the pager's adapter.
        tabViews.pager.setAdapter(pagerAdapter);
        tabViews.pager.setOnPageChangeListener(new TabPageChangeListener(currentTab));
        // currentTab starts at 0, so the parking page opens first.
        tabViews.pager.setCurrentItem(currentTab);
        tabViews.parkingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab buttons map to fixed page indexes: parking is 0 and payment is 1.
                tabViews.pager.setCurrentItem(0);
            }
        });
        tabViews.paymentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabViews.pager.setCurrentItem(1);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After the base teardown, clears the pager's views and the adapter's pages. Any later
        // updateTabs call then returns before populating.
        tabViews.pager.removeAllViews();
        pagerAdapter.pages.clear();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation mirrors the entry: it slides down when opened from the dashboard and
        // right otherwise. Only the dashboard case is tracked as a menu button tap.
        overridePendingTransition(R.anim.stay, comesFromDashboard ? R.anim.slide_down_from_0 : R.anim.slide_right_from_0);
        if (comesFromDashboard)
            MixpanelTracker.getInstance().trackMenuButtonTapped();
    }

    /**
     * Inits all the views used on this activity.
     */
    private void bindViews() {
        // Each view is cast to a fixed type, so the layout ids must point at widgets of those
        // types.
        tabViews = new TabViews();
        tabViews.parkingTab = (RelativeLayout) findViewById(R.id.menu_historic_tabs_parking_btn_RelativeLayout);
        tabViews.parkingLabel = (TextViewPlus) findViewById(R.id.menu_historic_tabs_parking_btn_TextViewPlus);
        tabViews.parkingFooter = findViewById(R.id.menu_historic_tabs_parking_btn_footer);
        tabViews.paymentTab = (RelativeLayout) findViewById(R.id.menu_historic_tabs_payment_btn_RelativeLayout);
        tabViews.paymentLabel = (TextViewPlus) findViewById(R.id.menu_historic_tabs_payment_btn_TextViewPlus);
        tabViews.paymentFooter = findViewById(R.id.menu_historic_tabs_payment_btn_footer);
        tabViews.pager = (ViewPager) findViewById(R.id.menu_historic_ViewPager);
    }

    /**
     * Holder for the tab and pager views found in bindViews.
     */
    private class TabViews {
        RelativeLayout parkingTab;
        TextViewPlus parkingLabel;
        View parkingFooter;
        RelativeLayout paymentTab;
        TextViewPlus paymentLabel;
        View paymentFooter;
        ViewPager pager;
    }

    private class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        /**
         * Applies the tab state for the starting index at once, before any page is selected.
         */
        public TabPageChangeListener(int index) {
            updateTabs(index);
        }

        /**
         * Only page selection matters here; scroll offsets and scroll state changes are ignored.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateTabs(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        private void updateTabs(int selectedIndex) {
            // Index 0 means parking, and every other index is treated as payment.
            boolean showParking = selectedIndex == 0;

            if (showParking) {
                tabViews.parkingLabel.setTextColor(getResources().getColor(R.color.default_orange));
                tabViews.paymentLabel.setTextColor(getResources().getColor(R.color.txt_dark_grey));
                tabViews.parkingFooter.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the underline's space, so the tab layout does
                // not shift.
                tabViews.paymentFooter.setVisibility(View.INVISIBLE);
            } else {
                tabViews.parkingLabel.setTextColor(getResources().getColor(R.color.txt_dark_grey));
                tabViews.paymentLabel.setTextColor(getResources().getColor(R.color.default_orange));
                tabViews.parkingFooter.setVisibility(View.INVISIBLE);
                tabViews.paymentFooter.setVisibility(View.VISIBLE);
            }

            HistoryPagerAdapter adapter = (HistoryPagerAdapter) tabViews.pager.getAdapter();
            // With no pages yet, the method returns before populating and before recording
            // currentTab. Selecting page 1 then, for example, leaves currentTab at its old value.
            if (adapter.pages == null || adapter.pages.size() == 0)
                return;
            if (showParking) adapter.populateParkingList();
            else adapter.populatePaymentList();

            currentTab = selectedIndex;
        }
    }
}
