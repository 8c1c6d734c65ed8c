/*
 * Lists the articles of one news channel that arrives in the launching Intent under
 * "NEWS_CHANNEL". onCreate reads the channel, binds the list view and then requests that channel's
 * articles from the content manager by its token, with a loading dialog shown. On success the list
 * is sorted and shown through NewsArticleAdapter, and tapping a row opens
 * NewsArticleDetailActivity with that article. On error an error dialog appears, along with a
 * retry view that runs the whole load again.
 */
package pt.brarotor.eos.activities.options.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.adapters.NewsArticleAdapter;
import pt.brarotor.eos.data.models.EOSNewsArticle;
import pt.brarotor.eos.data.models.EOSNewsChannel;
import pt.brarotor.eos.rest.EOSContentManager;
import pt.brarotor.eos.rest.EOSError;
import pt.brarotor.eos.rest.api.listeners.EOSNewsArticlesListener;

public class NewsArticlesActivity extends BaseActivity {

    private EOSNewsChannel channel;

    private ArticlesViews views;

    /**
     * Holds the list view that bindViews looks up once, for showArticles to use.
     */
    private class ArticlesViews {
        ListView listView;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.menu_news_articles;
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

        // The order matters: loadArticles reads channel.getToken(), and showArticles, which runs
        // in the callback, uses views.listView.
        readChannel();
        bindViews();
        loadArticles();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
    }

    private void readChannel() {
        channel = (EOSNewsChannel) getIntent().getSerializableExtra("NEWS_CHANNEL");
    }

    private void bindViews() {
        views = new ArticlesViews();

        views.listView = (ListView) findViewById(R.id.menu_news_articles_ListView);
    }

    private void loadArticles() {
        // The dialog is dismissed at the start of handleArticles on both the success and the error
        // path.
        showLoadingDialog();
        EOSContentManager.getInstance().getNewsForChannel(channel.getToken(), new EOSNewsArticlesListener() {
            @Override
            public void onResult(final List<EOSNewsArticle> result, final EOSError error) {
                handleArticles(result, error);
            }

            // The dialog is dismissed before either branch, so a retry from the error view starts
            // with no dialog open and shows a fresh one.
            public void handleArticles(final List<EOSNewsArticle> articles, final EOSError error) {
                dismissLoadingDialog();
                if (error == null) {
                    showArticles(articles);
                } else {
                    showErrorDialog(error.getMessage());
                    // The retry listener calls loadArticles, which shows the loading dialog again
                    // and repeats the same token request.
                    showErrorView(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadArticles();
                        }
                    });
                }
            }
        });
    }

    private void showArticles(final List<EOSNewsArticle> articles) {
        if (articles != null && articles.isEmpty()) {
        }

        // The list is sorted in place by EOSNewsArticle's natural ordering. The adapter and the
        // click handler both hold this same list, so a row's position indexes the matching
        // article.
        Collections.sort(articles);
        final NewsArticleAdapter adapter = new NewsArticleAdapter(getApplicationContext(), articles);
        views.listView.setAdapter(adapter);
        views.listView.setVisibility(View.VISIBLE);
        views.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A position of -1 is AdapterView's invalid position, and such a click is ignored.
                if (position > -1) {
                    final EOSNewsArticle clickedArticle = articles.get(position);
                    Intent intent = new Intent(NewsArticlesActivity.this, NewsArticleDetailActivity.class);
                    // The key matches the one NewsArticleDetailActivity reads in readArticle.
                    intent.putExtra("NEWS_ARTICLE", clickedArticle);
                    startActivity(intent);
                }
            }
        });
    }
}
