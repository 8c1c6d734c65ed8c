/*
 * Lists the news channels fetched from the content manager, showing a loading dialog during the
 * fetch and a retry view on error, as the articles screen does. Tapping a channel opens
 * NewsArticlesActivity for that channel. It then sets the channel's last-seen date to the current
 * time, saves the channel through the content manager and notifies the adapter, so the tapped row
 * redraws with its new date.
 */
package pt.brarotor.eos.activities.options.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.adapters.NewsChannelAdapter;
import pt.brarotor.eos.data.models.EOSNewsChannel;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSNewsChannelsListener;
import pt.brarotor.eos.utils.DateTimeUtils;
import pt.brarotor.eos.utils.TextViewPlus;

public class NewsChannelsActivity extends BaseActivity {

    private ChannelsViews views;

    /**
     * Holds the title and list views that bindViews looks up once.
     */
    private class ChannelsViews {
        TextViewPlus title;

        ListView list;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.menu_news_channels;
    }

    @Override
    protected View createActionBar() {
        final View actionBar = View.inflate(this, R.layout.actionbar_generic_with_title, null);
        addDefaultBackButton(actionBar);

        TextView title = (TextView) actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        title.setText(getString(R.string.menu_news_actionbar_lbl));

        actionBar.findViewById(R.id.actionbar_generic_notifications_ImageView).setVisibility(View.GONE);

        return actionBar;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_left_from_100, R.anim.stay);

        // bindViews here only looks up the views, and loadChannels starts the fetch. The
        // views must exist first, because showChannels uses the list view.
        bindViews();
        loadChannels();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
    }

    private void bindViews() {
        views = new ChannelsViews();

        views.title = (TextViewPlus) findViewById(R.id.menu_news_channels_title);
        views.list = (ListView) findViewById(R.id.menu_news_channels_ListView);
    }

    private void loadChannels() {
        showLoadingDialog();
        // The listener runs once the request finishes. Its outcome is handled in handleChannels.
        EOSContentManager.getInstance().getNewsChannels(new EOSNewsChannelsListener() {
            @Override
            public void onResult(final List<EOSNewsChannel> result, final EOSError error) {
                handleChannels(result, error);
            }

            // The loading dialog is dismissed first on both paths, so the retry below can show its
            // own dialog.
            public void handleChannels(final List<EOSNewsChannel> channels, final EOSError error) {
                dismissLoadingDialog();
                if (error == null) {
                    showChannels(channels);
                } else {
                    showErrorDialog(error.getMessage());
                    // Retrying calls loadChannels again, which repeats the loading dialog and the
                    // fetch.
                    showErrorView(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadChannels();
                        }
                    });
                }
            }
        });
    }

    private void showChannels(final List<EOSNewsChannel> channels) {
        // The adapter is final because the click listener calls notifyDataSetChanged on it after
        // updating a channel.
        final NewsChannelAdapter adapter = new NewsChannelAdapter(getApplicationContext(), channels);
        views.list.setAdapter(adapter);
        views.list.setVisibility(View.VISIBLE);
        views.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position > -1) {
                    // The adapter holds this same list object, so position indexes the tapped
                    // channel directly.
                    final EOSNewsChannel clickedChannel = channels.get(position);
                    Intent intent = new Intent(NewsChannelsActivity.this, NewsArticlesActivity.class);
                    // The key matches the one NewsArticlesActivity reads in readChannel.
                    intent.putExtra("NEWS_CHANNEL", clickedChannel);
                    startActivity(intent);

                    // startActivity returns at once, so this update runs while the next screen
                    // opens. The channel object is the one in the adapter's list, so
                    // notifyDataSetChanged redraws that row with the new last-seen date.
                    clickedChannel.setLastSeenDate(DateTimeUtils.getInstance().getCurrentTime());
                    EOSContentManager.getInstance().updateNewsChannel(clickedChannel);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
