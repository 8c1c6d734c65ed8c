/*
 * Shows the user's active parking sessions and keeps their rows redrawn every second while the
 * screen is in front. Each resume calls refreshData, which first asks for the stored payment card
 * to set hasPaymentMethod and then loads the sessions. With no sessions, the parking history is
 * also fetched to decide whether the "take me" row appears. showContent then builds the list or
 * the empty state and starts the refresh timer, which onPause stops. The footer button checks the
 * card again and opens either parking setup or the payment-method screen, and a successful
 * payment-method result leads straight on to setup.
 */
package pt.brarotor.eos.activities.parking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.ParkingSessionAdapter;
import pt.brarotor.eos.activities._base.FooterMenuActivity;
import pt.brarotor.eos.activities.account.paymentmethod.PaymentMethodDetailActivity;
import pt.brarotor.eos.activities.parking.session.ParkingSessionInfo;
import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSCardInfoData;
import pt.brarotor.eos.data.models.EOSHistoryParkingSession;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.storage.analytics.MixpanelTracker;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSBasePositionInfoDataListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionHistoryListener;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionsListener;
import pt.brarotor.eos.rest.api.listeners.EOSPaymentsCardInfoListener;
import pt.brarotor.eos.utils.BusProvider;
import pt.brarotor.eos.utils.TextViewPlus;

/**
 * The REST callbacks and the timer's UI runnable all read and write the fields below, so the
 * sessions list, adapter and hasPaymentMethod together make up this screen's shared state.
 */
public class ParkingSessionsActivity extends FooterMenuActivity
{
	// ==========
	// Fields
	// ==========
	
	private LinearLayout takeMeLayout;
	/**
	 * The list has one header row, so an item's position is one more than its index in sessions.
	 */
	private ListView sessionList;
	/**
	 * Null until the first load that returns sessions; onLocaleChanged and the timer runnable use
	 * null to mean there are no rows yet.
	 */
	private ParkingSessionAdapter adapter;
	/**
	 * Holds a fresh copy after each successful load. The adapter and the item click handler both
	 * read from it.
	 */
	private List<EOSParkingSession> sessions;
	/**
	 * Created together with refreshTimer in startRefreshTimer and cleared in onPause; both null
	 * means no refresh is running.
	 */
	private TimerTask refreshTask;
	private Timer refreshTimer;
	private LinearLayout listHeader, listFooter;
    /**
     * Stays false until a card lookup succeeds, and a failed lookup leaves it unchanged.
     */
    private boolean hasPaymentMethod=false;
	
	// ==========
	// Init
	// ==========
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.menu_parking;
	}
	
	@Override
	protected int getSelectedMenuItem()
	{
		return 0;
	}
	
	@Override
	protected View createActionBar()
	{
		View titleView = View.inflate(this, R.layout.actionbar_generic_with_title, null);
		
		addPlainBackButtonWithIcon(titleView, R.id.actionbar_generic_back_ImageView, R.drawable.icn_actionbar_dashboard);
		
		TextView title = (TextView)titleView.findViewById(R.id.actionbar_generic_title_TextViewPlus);
		title.setText(getString(R.string.parking_actionbar_lbl));
		
		titleView.findViewById(R.id.actionbar_generic_notifications_ImageView).setVisibility(View.GONE);
		
		return titleView;
	}

	// ==========
	// Lifecycle
	// ==========
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Pairs with the slide-down exit animation in onBackPressed.
		overridePendingTransition(R.anim.slide_up_from_100, R.anim.stay);
		// Subscribe to Bus
		BusProvider.getBus().register(this);
		
		// Create model
		this.sessions = new ArrayList<EOSParkingSession>();
		
		// Get view references
		this.sessionList = (ListView)findViewById(R.id.menu_parking_ListView);
		// Kept hidden until the first load result chooses between the list and the empty state.
		this.sessionList.setVisibility(View.INVISIBLE);
		this.takeMeLayout = (LinearLayout)findViewById(R.id.menu_parking_take_me_LinearLayout);
		// Shown only when the parking history holds coordinates.
		this.takeMeLayout.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Both task and timer are cancelled so no ticks reach the adapter while paused. Nulling
		// them lets startRefreshTimer build new ones after the next resume.
		if (this.refreshTask != null)
		{
			this.refreshTask.cancel();
			this.refreshTask = null;
		}
		if (this.refreshTimer != null)
		{
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 1 is parking setup, 2 is session detail and 3 is the payment-method screen. Codes 1
		// and 2 need no work because every return passes through onResume, which reloads.
		if (requestCode == 1
            || requestCode == 2)
		{
			// Sessions are reloaded in onResume
		}
		else if (requestCode == 3) {
                  // Once a payment method has been added, the user goes straight on to parking
                  // setup under code 1, so the return is handled like any other setup result.
                  if (resultCode==Activity.RESULT_OK){
                      startActivityForResult(new Intent(this,ParkingSetupActivity.class),  1);
                  }
        }
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Both the empty view and the list are hidden while loading, so stale content isn't shown
		// under the loading dialog.
		this.findViewById(R.id.menu_parking_empty_LinearLayout).setVisibility(View.INVISIBLE);
		this.sessionList.setVisibility(View.INVISIBLE);
		
		this.refreshData();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		this.overridePendingTransition(R.anim.stay, R.anim.slide_down_from_0);
		MixpanelTracker.getInstance().trackMenuButtonTapped();
	}
	
	@Override
	protected void onLocaleChanged()
	{
		super.onLocaleChanged();
		
		TextView title = (TextView)this.getActionBarView().findViewById(R.id.actionbar_generic_title_TextViewPlus);
		title.setText(this.getString(R.string.parking_actionbar_lbl));
		
		TextView lbl = (TextView)this.findViewById(R.id.menu_parking_empty_lbl_TextViewPlus);
		lbl.setText(this.getString(R.string.parking_empty_list_lbl));
		
		// The list footer, like the adapter, exists only after sessions have been shown once.
		if (this.listFooter != null)
		{
			lbl = (TextView)this.listFooter.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus);
			lbl.setText(this.getString(R.string.parking_btn_lbl));
		}
		
		if (this.adapter != null)
		{
			// Redraws the rows so they pick up strings in the new locale.
			this.adapter.notifyDataSetChanged();
		}
	}

	// ==========
	// REST API Listeners
	// ==========
	
	private void loadSessions()
	{
        EOSContentManager.getInstance().getParkingSessions(new EOSParkingSessionsListener() {
            @Override
            public void onResult(List<EOSParkingSession> result, EOSError error) {
                onParkingSessions(result, error);
            }

            public void onParkingSessions(List<EOSParkingSession> sessions, EOSError error) {
                // Taken from the result even when error is set. For example, an error with a null
                // result gives false and goes down the history path, keeping the previous sessions
                // list.
                boolean hasSessions = (sessions != null && sessions.isEmpty() == false);

                if (error == null) {
                    // The list is copied, and a null result becomes an empty list, so the click
                    // handler can always index into it.
                    ParkingSessionsActivity.this.sessions = sessions != null ? new ArrayList<EOSParkingSession>(sessions) : new ArrayList<EOSParkingSession>();
                } else {
                    ParkingSessionsActivity.this.showErrorDialog(error.getMessage());
                }

                // With no active sessions the loading dialog stays up until the history answers.
                // With sessions, the take-me row keeps whatever visibility it already had.
                if (hasSessions == false) {
                    loadSessionHistory(hasSessions);
                } else {
                    ParkingSessionsActivity.this.dismissLoadingDialog();
                    ParkingSessionsActivity.this.showContent(hasSessions);
                }
            }
        });
	}
	
	private void showContent(boolean hasSessions)
	{
		this.updateListState(hasSessions);
		
		// Start timer
		this.startRefreshTimer();
	}
	
	/**
	 * The only call passes false, so the list built after the history loads is always the empty
	 * state.
	 */
	private void loadSessionHistory(final boolean hasSessions)
	{
		
		EOSContentManager.getInstance().getParkingSessionHistory(new EOSParkingSessionHistoryListener()
		{	
			@Override
			public void onResult(List<EOSHistoryParkingSession> result, EOSError error)
			{
				onParkingSessionHistory(result, error);
			}

			public void onParkingSessionHistory(List<EOSHistoryParkingSession> history, EOSError error)
			{
				// Dismissed before both branches, so an error never leaves the dialog up.
				ParkingSessionsActivity.this.dismissLoadingDialog();
				if (error == null)
				{
					// Show list
					ParkingSessionsActivity.this.showContent(hasSessions);
					
					// Only the first history entry is checked. The row shows only when that entry
					// has coordinates, and ParkingLocationActivity is started without extras.
					if (history != null && history.isEmpty() == false && history.get(0).coordinates != null)
					{
						ParkingSessionsActivity.this.takeMeLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								startActivity(new Intent(ParkingSessionsActivity.this, ParkingLocationActivity.class ));
							}
						});
						ParkingSessionsActivity.this.takeMeLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						ParkingSessionsActivity.this.takeMeLayout.setVisibility(View.GONE);
					}
				}
				else
				{
					// Show error
					ParkingSessionsActivity.this.showErrorDialog(error.getMessage());
				}
			}
		});
	}
	
	/**
	 * Safe to call on every load. An existing task or timer is reused, so repeated loads don't
	 * stack timers.
	 */
	private void startRefreshTimer()
	{
		if (this.refreshTask == null)
		{
			this.refreshTask = new TimerTask() {
				
				@Override
				public void run()
				{
					// TimerTask runs on the Timer's background thread, and adapter changes must
					// happen on the UI thread, so the work is posted there.
					Runnable timerRun = new Runnable() {
						
						@Override
						public void run()
						{
							if (ParkingSessionsActivity.this.adapter != null && ParkingSessionsActivity.this.adapter.getCount() != 0)
							{
								ParkingSessionsActivity.this.adapter.notifyDataSetChanged();
							}
							else
							{
								// Ticks stop once there is no adapter or no rows, but the timer
								// object stays set. The task cancels itself, as onPause may
								// have cleared the field already.
								cancel();
							}
						}
					};
					
					ParkingSessionsActivity.this.runOnUiThread(timerRun);
				}
			};
		}
		
		if (this.refreshTimer == null)
		{
			this.refreshTimer = new Timer();
			// No initial delay and a 1000 ms period: the first redraw runs at once, then one runs
			// every second.
			this.refreshTimer.scheduleAtFixedRate(this.refreshTask, 0, 1000);
		}
	}
	
	// ==========
	// Utils
	// ==========

	private void updateListState(boolean hasSessions)
	{
		// Setup content views
		this.findViewById(R.id.menu_parking_empty_LinearLayout).setVisibility(hasSessions ? View.GONE : View.VISIBLE);
		// The list and the empty view are exclusive: exactly one is visible.
		this.sessionList.setVisibility(hasSessions ? View.VISIBLE : View.GONE);
		// This runs before the empty-state branch below. That lets the "activate payment method"
		// text replace the label that setupFooterButton sets.
		this.setupFooterButton(this.findViewById(R.id.menu_parking_footer_LinearLayout));
		
		// Setup listview
		if (hasSessions)
		{
			// Header and footer are added once, before setAdapter, so later reloads don't add more
			// rows.
			if (this.adapter == null)
			{
				// Setup listview header
				this.listHeader = (LinearLayout)View.inflate(this, R.layout.menu_parking_list_header, null);
				this.sessionList.addHeaderView(this.listHeader);
				
				// Setup listview footer
				this.listFooter = (LinearLayout)View.inflate(this, R.layout.global_menu_list_footer_orange, null);
				this.sessionList.addFooterView(this.listFooter);
				this.setupFooterButton(this.listFooter);
				
				// Setup listview adapter
				this.adapter = new ParkingSessionAdapter(this, this.sessions);
				this.sessionList.setAdapter(this.adapter);
			}
			else
			{
				// Later loads only hand the new list to the existing adapter.
				this.adapter.setSessions(this.sessions);
			}
			
			// Listview listeners
			this.sessionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					// Header and footer rows report id -1, so taps on them are ignored.
					if (id > -1)
					{
						// Position is offset by one because of the list header
						final EOSParkingSession session = ParkingSessionsActivity.this.sessions.get(position-1);
						// Position info is fetched on demand and stored on the session, so later
						// taps on the same session object open the detail directly.
						if (session.getPositionInfoData() == null)
						{
							ParkingSessionsActivity.this.showLoadingDialog();
							
							EOSContentManager.getInstance().getBasePositionInfoDataByToken(session.getPositionToken(), new EOSBasePositionInfoDataListener() {

                                @Override
                                public void onResult(EOSBasePositionInfoData result, EOSError error) {
                                    onBasePositionInfoData(result, error);
                                }

                                public void onBasePositionInfoData(EOSBasePositionInfoData basePositionInfoData, EOSError error) {
                                    ParkingSessionsActivity.this.dismissLoadingDialog();

                                    session.setPositionInfo(basePositionInfoData);
                                    ParkingSessionsActivity.this.openSessionDetail(new ParkingSessionInfo(session));
                                }
                            });
						}
						else
						{
							ParkingSessionsActivity.this.openSessionDetail(new ParkingSessionInfo(session));
						}
					}
				}
			});
		}
		else
		{
			// In the empty state exactly one of the payment-method prompt and the empty label is
			// visible, chosen by hasPaymentMethod.
			this.findViewById(R.id.menu_parking_create_payment_method_lbl_TextViewPlus).setVisibility(hasPaymentMethod?View.GONE:View.VISIBLE);
            ((TextView)this.findViewById(R.id.menu_parking_empty_lbl_TextViewPlus)).setVisibility(hasPaymentMethod?View.VISIBLE:View.GONE);
            if (!hasPaymentMethod){
                ((TextViewPlus)this.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus)).setText(R.string.parking_sessions_activate_payment_method);
            }
		}
	}

	/**
	 * The click checks the card at tap time rather than trusting hasPaymentMethod, so a card added
	 * elsewhere is picked up.
	 */
	private void setupFooterButton(View footer)
	{
		footer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EOSContentManager.getInstance().getPaymentsCardInfo(new EOSPaymentsCardInfoListener() {
                    @Override
                    public void onResult(EOSCardInfoData result, EOSError error) {
                        onCardInfo(result, error);
                    }

                    public void onCardInfo(EOSCardInfoData info, EOSError error) {
                        if (error == null) {
                            // On error the field keeps its last value, and the decision below
                            // falls back to it.
                            hasPaymentMethod = (info != null);
                        }

                        // With a card, setup opens under code 1. Without one, the payment-method
                        // screen opens under code 3, which onActivityResult handles.
                        if (hasPaymentMethod) {
                            ParkingSessionsActivity.this.startActivityForResult(new Intent(ParkingSessionsActivity.this, ParkingSetupActivity.class), 1);
                        } else {
                            ParkingSessionsActivity.this.startActivityForResult(new Intent(ParkingSessionsActivity.this, PaymentMethodDetailActivity.class), 3);
                        }
                    }
                });
            }
        });
		// The label is reset on each call. updateListState relies on this, overwriting it
		// afterwards for the no-payment case.
		TextView lbl = (TextView)footer.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus);
		lbl.setText(this.getString(R.string.parking_btn_lbl));
	}
	
	private void openSessionDetail(ParkingSessionInfo info)
	{
		Intent intent = new Intent(this, ParkingDetailActivity.class);
		// The detail screen gets the session under this key and is started under code 2, whose
		// return is handled by the reload in onResume.
		intent.putExtra("parking_session", info);
		this.startActivityForResult(intent, 2);
	}
	
	/**
	 * The card check runs first so hasPaymentMethod is known before the empty state is built.
	 */
	private void refreshData() {
        this.showLoadingDialog();
        EOSContentManager.getInstance().getPaymentsCardInfo(new EOSPaymentsCardInfoListener() {
            @Override
            public void onResult(EOSCardInfoData result, EOSError error) {
                onCardInfo(result, error);
            }

            public void onCardInfo(EOSCardInfoData info, EOSError error) {
                // On a card error the sessions aren't loaded, so the list and empty view stay
                // hidden from onResume.
                if (error != null) {
                    ParkingSessionsActivity.this.dismissLoadingDialog();
                    ParkingSessionsActivity.this.showErrorDialog(error.getMessage());
                } else {
                    hasPaymentMethod =  (info != null);
                    ParkingSessionsActivity.this.loadSessions();
                }
            }
        });
    }

}
