/*
 * Drives a two-page pager that shows parking-session history on page 0 and payment history on page
 * 1. instantiateItem inflates each page once, caches it in pages and starts that page's service
 * call. The callback stores the loaded list, and the populate method then builds a sectioned list
 * or shows the empty view. On failure, an error view appears whose retry button reloads the page.
 * Loading is reported through the ConfirmationListener, with onConfirm when a request starts and
 * onCancel when it ends. Tapping a payment downloads its invoice on an AsyncTask and opens it, or
 * shows a toast.
 */
package pt.brarotor.eos.adapters.history;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import libs.com.blissapplications.android.utils.NetworkUtils;
import libs.com.blissapplications.android.views.sectionedlist.SectionListItem;
import libs.com.blissapplications.android.views.sectionedlist.SectionListView;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.listeners.ConfirmationListener;
import pt.brarotor.eos.callback.LoadCallback;
import pt.brarotor.eos.data.models.EOSHistoryParkingSession;
import pt.brarotor.eos.data.models.EOSPayment;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.EOSRestConstants;
import pt.brarotor.eos.rest.api.listeners.EOSParkingSessionHistoryListener;
import pt.brarotor.eos.rest.api.listeners.EOSPaymentListener;
import pt.brarotor.eos.utils.CountryHelper;
import pt.brarotor.eos.utils.DateTimeUtils;
import pt.brarotor.eos.utils.PdfInvoiceHelper;
import pt.brarotor.eos.utils.TextViewPlus;

public class HistoryPagerAdapter extends PagerAdapter {

    private final Context context;
    private final SparseArray<Object> emptyViews;
    private final ParkingPageHolder parkingPage;
    private final PaymentPageHolder paymentPage;
    private final SparseArray<EmptyHolder> emptyHolders;
    private final SparseArray<ErrorHolder> errorHolders;
    /**
     * These page indices also serve as keys in pages, emptyHolders and errorHolders.
     */
    private final int PAGE_PARKING = 0;
    private final int PAGE_PAYMENTS = 1;
    private final LayoutInflater inflater;
    private final ConfirmationListener listener;
    /**
     * Caches inflated pages by position and keeps them after destroyItem, so a returning page is
     * re-added without a new load. The service callbacks check this cache before touching a page.
     */
    public final SparseArray<RelativeLayout> pages;

    private ParkingSessionAdapter parkingAdapter;
    private PaymentAdapter paymentAdapter;
    private SectionHeaderAdapter parkingSectionAdapter;
    /**
     * Rebuilt on each successful populate. InvoiceClickListener reads paymentSectionAdapter to
     * resolve a tapped payment row.
     */
    private SectionHeaderAdapter paymentSectionAdapter;
    /**
     * Stays null until the first successful load, and the populate methods do nothing while it is
     * null.
     */
    private List<EOSHistoryParkingSession> parkingSessions;
    private List<EOSPayment> payments;

    public HistoryPagerAdapter(Context context, ConfirmationListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.pages = new SparseArray<>();
        this.context = context;
        this.listener = listener;
        this.emptyViews = new SparseArray<>();
        this.emptyHolders = new SparseArray<>();
        this.errorHolders = new SparseArray<>();

        parkingPage = new ParkingPageHolder();
        paymentPage = new PaymentPageHolder();
    }

    @Override public int getCount() {
        // Fixed at two pages: parking first, then payments.
        return 2;
    }

    /**
     * Only detaches the view; the page stays cached in pages for the next instantiateItem.
     */
    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        // A null result means this position was never inflated. In that case the page is built and
        // its history load starts, which happens only on that first visit.
        RelativeLayout page = (pages != null && pages.size() > position) ? pages.get(position) : null;
        if (page == null) {
            page = (RelativeLayout) inflater.inflate(R.layout.menu_historic_view_pager_page, null, false);
            pages.put(position, page);

            switch (position) {
                case PAGE_PARKING:
                    parkingPage.list = (SectionListView)  page.findViewById(R.id.list_view);
                    parkingPage.footer = (RelativeLayout) page.findViewById(R.id.footer_publicity);
                    loadParkingHistory();
                    break;

                case PAGE_PAYMENTS:
                    paymentPage.list = (SectionListView) page.findViewById(R.id.list_view);
                    paymentPage.footer = (RelativeLayout) page.findViewById(R.id.footer_publicity);
                    loadPaymentHistory();
                    break;
            }
        }

        // keep setting publicity
        if (paymentPage.footer != null) {
            CountryHelper.showIfPortugal(paymentPage.footer);
        }

        container.addView(page, 0);
        return page;
    }

    public void populateParkingList () {
        final boolean notPortugal = CountryHelper.isNotPortugal();
        if (parkingSessions != null) {
            // A loaded but empty list shows the empty view and ends the loading state at once.
            if (parkingSessions.isEmpty()) {
                showEmpty(PAGE_PARKING);
                onPageLoaded(PAGE_PARKING);
            } else {
                hideEmpty(PAGE_PARKING);
                // The parking page must already be cached here. The load callback calls this
                // method only after checking that it is.
                FrameLayout wrapper = (FrameLayout) pages.get(PAGE_PARKING).findViewById(R.id.list_view_wrapper);
                wrapper.setVisibility(View.VISIBLE);

                final SectionListView listView = (SectionListView) pages.get(PAGE_PARKING).findViewById(R.id.list_view);
                ArrayList<SectionListItem> sectionItems = new ArrayList<SectionListItem>();
                final SimpleDateFormat dateFormat = DateTimeUtils.getInstance().getIsoDateFormat();
                final SimpleDateFormat longDateFormat = DateTimeUtils.getInstance().getLongDateFormat();

                for (EOSHistoryParkingSession session : parkingSessions) {

                    // Formats the session start date as the section title for that row.
                    String date = longDateFormat.format(session.getStartDate(dateFormat));
                    // Uppercases the character at index 3, and the length > 4 guard keeps that
                    // index in range. For example, a ten-character date has its fourth character
                    // uppercased and the other nine kept.
                    if (date != null && date.length() > 4) {
                        char[] dateStr = date.toCharArray();
                        dateStr[3] = Character.toUpperCase(dateStr[3]);
                        date = String.valueOf(dateStr);
                    }

                    SectionListItem sectionItem = new SectionListItem(session, date);
                    sectionItems.add(sectionItem);
                }

                parkingAdapter = new ParkingSessionAdapter(context, sectionItems);
                // The section adapter is created and attached only after loadBasePositions reports
                // completion through this callback.
                parkingAdapter.loadBasePositions(new LoadCallback() {
                    @Override
                    public void onComplete() {
                        parkingSectionAdapter = new SectionHeaderAdapter(inflater, parkingAdapter);
                        listView.setAdapter(parkingSectionAdapter);
                        // Posting defers the footer check until the list has been laid out, so
                        // getMeasuredHeight reports real sizes rather than zero.
                        parkingPage.list.post(new Runnable() {
                            @Override
                            public void run() {
                                if (parkingPage.list.getAdapter().getCount() == 0) {
                                    if (notPortugal) {
                                        parkingPage.footer.setVisibility(View.INVISIBLE);
                                    } else {
                                        parkingPage.footer.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    int listHeight = parkingPage.list.getMeasuredHeight();
                                    int contentHeight;
                                    {
                                        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                        // Estimates the content height from a single row. The view
                                        // at adapter position 1 is measured with no size limits
                                        // and multiplied by the session count, so every row is
                                        // assumed to match that one.
                                        View view = parkingPage.list.getAdapter().getView(1, null , parkingPage.list);
                                        view.measure(w, h);
                                        contentHeight = view.getMeasuredHeight() * parkingSessions.size();
                                    }

                                    // Worked example: a 1000px list with 100px rows and 5 sessions
                                    // leaves 500px, which is more than a 120px footer, so the
                                    // footer is kept; outside Portugal it is INVISIBLE, holding
                                    // its space. With 9 sessions only 100px remains, and 100 <=
                                    // 120, so the footer is GONE.
                                    boolean shouldHideFooter = listHeight - contentHeight <= parkingPage.footer.getMeasuredHeight();

                                    if (shouldHideFooter) {
                                        parkingPage.footer.setVisibility(View.GONE);
                                    } else {
                                        if (notPortugal) {
                                            parkingPage.footer.setVisibility(View.INVISIBLE);
                                        } else {
                                            parkingPage.footer.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    // Ends the loading state once the footer visibility is
                                    // settled.
                                    onPageLoaded(PAGE_PARKING);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    public void populatePaymentList(){
        final boolean notPortugal = CountryHelper.isNotPortugal();
        if (payments != null) {
            if (payments.isEmpty()) {
                showEmpty(PAGE_PAYMENTS);
                onPageLoaded(PAGE_PAYMENTS);
            } else {
                hideEmpty(PAGE_PAYMENTS);
                FrameLayout wrapper = (FrameLayout) pages.get(PAGE_PAYMENTS).findViewById(R.id.list_view_wrapper);
                wrapper.setVisibility(View.VISIBLE);

                final SectionListView listView = (SectionListView) pages.get(PAGE_PAYMENTS).findViewById(R.id.list_view);
                ArrayList<SectionListItem> sectionItems = new ArrayList<SectionListItem>();
                final SimpleDateFormat dateFormat = DateTimeUtils.getInstance().getIsoDateFormat();
                final SimpleDateFormat monthAndYearFormat = DateTimeUtils.getInstance().getMonthYearFormat();

                for (EOSPayment payment : payments) {
                    String date = monthAndYearFormat.format(payment.getDateTime(dateFormat));

                    // Here the first character of the month-and-year title is uppercased. The
                    // length > 1 guard leaves one-character or empty titles unchanged.
                    if (date != null && date.length() > 1) {
                        char[] dateStr = date.toCharArray();
                        dateStr[0] = Character.toUpperCase(dateStr[0]);
                        date = String.valueOf(dateStr);
                    }

                    SectionListItem sectionItem = new SectionListItem(payment, date);
                    sectionItems.add(sectionItem);
                }

                paymentAdapter = new PaymentAdapter(context, sectionItems);
                // Unlike the parking page, the payment section adapter is built straight away,
                // with no base-position step.
                paymentSectionAdapter = new SectionHeaderAdapter(inflater, paymentAdapter);
                listView.setAdapter(paymentSectionAdapter);
                // Each tap on a payment row starts an invoice download through
                // InvoiceClickListener.
                listView.setOnItemClickListener(new InvoiceClickListener());

                paymentPage.list.post(new Runnable() {
                    @Override
                    public void run() {
                        if (paymentPage.list.getAdapter().getCount() == 0) {
                            if (notPortugal) {
                                paymentPage.footer.setVisibility(View.INVISIBLE);
                            } else {
                                paymentPage.footer.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // This uses the same footer estimate as the parking page, with
                            // payments.size() as the row count.
                            int listHeight = paymentPage.list.getMeasuredHeight();
                            int contentHeight;
                            {
                                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                View view = paymentPage.list.getAdapter().getView(1, null , paymentPage.list);
                                view.measure(w, h);
                                contentHeight = view.getMeasuredHeight() * payments.size();
                            }

                            boolean shouldHideFooter = listHeight - contentHeight <= paymentPage.footer.getMeasuredHeight();

                            if (shouldHideFooter) {
                                paymentPage.footer.setVisibility(View.GONE);
                            } else {
                                if (notPortugal) {
                                    paymentPage.footer.setVisibility(View.INVISIBLE);
                                } else {
                                    paymentPage.footer.setVisibility(View.VISIBLE);
                                }
                            }
                            onPageLoaded(PAGE_PAYMENTS);
                        }
                    }
                });
            }
        }
    }

    /**
     * Empty view stuff
     */

    private void buildEmptyView(int index) {
        EmptyHolder holder = new EmptyHolder();
        // Needs the page at index to be inflated already. The finished holder is cached, so later
        // show and hide calls reuse it.
        holder.view = (RelativeLayout) pages.get(index).findViewById(R.id.history_empty);
        holder.text = (TextViewPlus) holder.view.findViewById(R.id.history_text);
        switch (index) {
            case PAGE_PARKING:
                holder.text.setText(R.string.history_parking_empty);
                break;
            case PAGE_PAYMENTS:
                holder.text.setText(R.string.history_payment_empty);
                break;
        }

        emptyHolders.put(index, holder);
    }

    /**
     * The index is not used; loading is reported for the whole adapter through listener.onConfirm.
     */
    private void showLoading(int index) {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    private void hideLoading() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Success, an empty result and each invoice outcome all end here in hideLoading, whatever the
     * page index.
     */
    private void onPageLoaded(int index) {
        hideLoading();
    }

    private void showEmpty(int index) {
        // The holder is built on first use, so both showEmpty and hideEmpty work before any empty
        // holder exists.
        if (emptyHolders.get(index) == null) {
            buildEmptyView(index);
        }
        emptyHolders.get(index).view.setVisibility(View.VISIBLE);
    }

    private void hideEmpty(int index) {
        if (emptyHolders.get(index) == null) {
            buildEmptyView(index);
        }
        emptyHolders.get(index).view.setVisibility(View.GONE);
    }

    private void showError(int index, String message) {
        // The error holder is created the first time this page shows an error; the message and
        // retry listener are bound on every error.
        if (errorHolders.get(index) == null) {
            buildErrorView(index);
        }
        bindError(index, message);

        errorHolders.get(index).view.setVisibility(View.VISIBLE);
    }

    private void buildErrorView(int index) {
        ErrorHolder holder = new ErrorHolder();
        holder.view = (RelativeLayout) pages.get(index).findViewById(R.id.error);
        holder.message = (TextViewPlus) holder.view.findViewById(R.id.text);
        holder.retryButton = (LinearLayout) holder.view.findViewById(R.id.button);
        errorHolders.put(index, holder);
    }

    private void bindError(final int index, String message) {
        ErrorHolder holder = errorHolders.get(index);
        holder.message.setText(message);
        // Replaces any earlier listener on each error. A tap restarts that page's load, which
        // reports loading again, and then hides the error view.
        holder.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index == PAGE_PARKING) {
                    loadParkingHistory();
                } else if (index == PAGE_PAYMENTS) {
                    loadPaymentHistory();
                }

                hideError(index);
            }
        });
    }

    private void hideError(int index) {
        // The null check covers pages that have never shown an error, so retry and reload paths
        // can call this freely.
        if (errorHolders.get(index) != null) {
            errorHolders.get(index).view.setVisibility(View.GONE);
        }
    }

    /**
     * Service calls
     */

    private void loadParkingHistory() {
        showLoading(PAGE_PARKING);
        EOSContentManager.getInstance().getParkingSessionHistory(new EOSParkingSessionHistoryListener() {
            @Override
            public void onResult(List<EOSHistoryParkingSession> loadedSessions, EOSError error) {
                // A result that arrives while the parking page is not in the cache is dropped, and
                // loading is not ended for it.
                if (pages != null && pages.get(PAGE_PARKING) != null) {
                    if (error == null) {
                        // Stored before populating, because populateParkingList and its posted
                        // runnable both read this field.
                        parkingSessions = loadedSessions;
                        populateParkingList();
                    } else {
                        showError(PAGE_PARKING, error.getMessage());
                        // The error path ends loading here, since no populate call runs to do it.
                        hideLoading();
                    }
                }
            }
        });
    }

    private void loadPaymentHistory() {
        showLoading(PAGE_PAYMENTS);
        EOSContentManager.getInstance().getPaymentHistory(new EOSPaymentListener() {
            @Override
            public void onResult(List<EOSPayment> loadedPayments, EOSError error) {
                if (pages != null && pages.get(PAGE_PAYMENTS) != null) {
                    if (error == null) {
                        payments = loadedPayments;
                        populatePaymentList();
                    } else {
                        showError(PAGE_PAYMENTS, error.getMessage());
                        hideLoading();
                    }
                }
            }
        });
    }

    public class InvoiceClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            // InvoiceTask.onPostExecute hides the loading state again, on both success and
            // failure.
            showLoading(PAGE_PAYMENTS);
            // The click position is resolved through paymentSectionAdapter, the adapter set on the
            // list. The result is cast to SectionListItem, whose item holds the EOSPayment.
            SectionListItem item = (SectionListItem) paymentSectionAdapter.getItem(index);
            EOSPayment payment = (EOSPayment) item.item;

            String token = payment.getToken();
            String url = EOSRestConstants.INVOICE;

            // String.replace swaps every [payment_token] placeholder in the invoice URL template
            // for this payment's token.
            url = url.replace("[payment_token]", token);

            final Context context = HistoryPagerAdapter.this.context;
            new InvoiceTask(url, token, context, PAGE_PAYMENTS).execute();
        }
    }


    /**
     * Downloads the invoice off the main thread, then on the main thread either opens it or shows
     * an error toast.
     */
    protected class InvoiceTask extends AsyncTask<Void, Void, Boolean> {
        private final String url;
        private final String token;
        private final Context context;
        private final int page;

        public InvoiceTask(String url, String token, Context context, int page) {
            this.url = url;
            this.token = token;
            this.context = context;
            this.page = page;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = false;
            try {
                // Any exception counts as a failure: it is printed and isSuccess stays false.
                isSuccess = PdfInvoiceHelper.downloadInvoice(url, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isSuccess;
        }

        @Override protected void onPostExecute(Boolean isSuccess) {
            // Loading is hidden before either outcome is handled.
            onPageLoaded(page);
            if (isSuccess) {
                PdfInvoiceHelper.openInvoice(context, token);
            } else {
                Toast.makeText(context, errorMessage(context), Toast.LENGTH_SHORT).show();
            }
        }

        private String errorMessage(Context context) {
            // Chooses the no-connection message when the device is offline and the general error
            // message otherwise.
            if (!NetworkUtils.isConnected(context)) {
                return context.getString(R.string.error_no_connection);
            } else {
                return context.getString(R.string.error_general);
            }
        }
    }

    /**
     * Filled when the page is first inflated, and read later by the posted footer check.
     */
    private class ParkingPageHolder {
        SectionListView list;
        RelativeLayout footer;
    }

    private class PaymentPageHolder {
        SectionListView list;
        RelativeLayout footer;
    }

    private class ErrorHolder {
        RelativeLayout view;
        TextViewPlus message;
        LinearLayout retryButton;
    }

    private class EmptyHolder {
        RelativeLayout view;
        TextViewPlus text;
    }
}
