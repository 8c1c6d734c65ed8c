/*
 * Shows one news article that arrives in the launching Intent under the "NEWS_ARTICLE" key.
 * onCreate reads the article, looks up the views into an ArticleViews holder and then fills them,
 * in that order, because populateArticle needs both the article and the views. The image is loaded
 * through Volley's NetworkImageView with the REST API's shared image loader. When there is no
 * image its container is hidden, and a blank subtitle is hidden too. Each link becomes an inflated
 * row that opens the web view activity with that link's title and URL.
 */
package pt.brarotor.eos.activities.options.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import libs.com.blissapplications.android.utils.StringUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.activities._base.BaseActivity;
import pt.brarotor.eos.activities._base.EOSBaseWebViewActivity;
import pt.brarotor.eos.data.models.EOSNewsArticle;
import pt.brarotor.eos.data.models.EOSNewsArticleImage;
import pt.brarotor.eos.data.models.EOSNewsArticleLink;
import pt.brarotor.eos.rest.EOSRestApi;
import pt.brarotor.eos.utils.TextViewPlus;

public class NewsArticleDetailActivity extends BaseActivity {

    private EOSNewsArticle article;

    private ArticleViews views;

    /**
     * Holds the views that bindViews looks up once, so populateArticle and its helpers need no
     * further findViewById calls.
     */
    private class ArticleViews {
        NetworkImageView image;

        TextViewPlus title;

        TextViewPlus subtitle;

        TextViewPlus text;

        LinearLayout linksWrapper;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.menu_news_article_detail;
    }

    @Override
    protected View createActionBar() {
        final View actionBar = View.inflate(this, R.layout.actionbar_generic_with_title, null);
        addDefaultBackButton(actionBar);

        TextView title = (TextView) actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus);
        title.setText(getString(R.string.menu_news_article_details_actionbar_lbl));

        actionBar.findViewById(R.id.actionbar_generic_notifications_ImageView).setVisibility(View.GONE);

        return actionBar;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This enter animation is paired with the reverse exit animation in onBackPressed.
        overridePendingTransition(R.anim.slide_left_from_100, R.anim.stay);

        // readArticle and bindViews must both run before populateArticle, which dereferences
        // article and every views field.
        readArticle();
        bindViews();
        populateArticle();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_right_from_0);
    }

    private void readArticle() {
        // The key matches the one NewsArticlesActivity puts on its Intent. An absent extra leaves
        // article null.
        article = (EOSNewsArticle) getIntent().getSerializableExtra("NEWS_ARTICLE");
    }

    private void bindViews() {
        views = new ArticleViews();

        views.image = (NetworkImageView) findViewById(R.id.menu_news_article_detail_image);
        views.title = (TextViewPlus) findViewById(R.id.menu_news_article_detail_title);
        views.subtitle = (TextViewPlus) findViewById(R.id.menu_news_article_detail_subtitle);
        views.text = (TextViewPlus) findViewById(R.id.menu_news_article_detail_text);
        views.linksWrapper = (LinearLayout) findViewById(R.id.menu_news_article_detail_links_wrapper);
    }

    private void populateArticle() {
        final EOSNewsArticleImage imageObject = article.getRegularImage();
        // An image object whose location is empty, such as "", counts as no image. The view's
        // parent is hidden rather than the image view, so the surrounding container collapses as
        // well.
        if (imageObject != null && !StringUtils.isEmpty(imageObject.getLocation())) {
            views.image.setImageUrl(imageObject.getLocation(), EOSRestApi.getInstance().getImageLoader());
            views.image.setVisibility(View.VISIBLE);
        } else {
            ((View)views.image.getParent()).setVisibility(View.GONE);
        }

        views.title.setText(article.getTitle());
        // Turning off font padding removes the extra space the font reserves above and below the
        // text.
        views.title.setIncludeFontPadding(false);

        // A subtitle of only spaces, such as "   ", trims to length 0, so it is treated like a
        // null subtitle and hidden.
        if (article.getSubtitle() != null && article.getSubtitle().trim().length() > 0) {
            views.subtitle.setText(article.getSubtitle());
            views.subtitle.setIncludeFontPadding(false);
        } else {
            views.subtitle.setVisibility(View.GONE);
        }

        views.text.setText(article.getText());

        // The wrapper is made visible inside the loop, so with zero links it keeps the visibility
        // set in the layout.
        for(final EOSNewsArticleLink link : article.getLinks()) {
            views.linksWrapper.setVisibility(View.VISIBLE);
            views.linksWrapper.addView(createLinkView(link));
        }
    }

    private LinearLayout createLinkView(final EOSNewsArticleLink link) {
        // The row is inflated with no parent. It is attached when populateArticle calls addView on
        // the links wrapper.
        final LinearLayout linkLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.menu_news_article_detail_link, null);
        final TextViewPlus linkTitle = (TextViewPlus) linkLayout.findViewById(R.id.menu_news_article_detail_link_title);
        linkTitle.setText(link.getTitle());

        // The listener captures this row's link, so each row opens its own URL.
        linkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewsArticleDetailActivity.this, EOSBaseWebViewActivity.class);
                // The extras carry the link title, the URL and a flag asking for a white action
                // bar to the web view screen.
                intent.putExtra("title", link.getTitle());
                intent.putExtra("url", link.getLink());
                intent.putExtra("use_white_action_bar", true);
                startActivity(intent);
            }
        });

        return linkLayout;
    }
}
