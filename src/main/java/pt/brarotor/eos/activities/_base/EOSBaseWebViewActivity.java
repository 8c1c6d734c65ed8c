/*
 * Shows a web page in a screen configured by intent extras: url, title or title_id,
 * use_white_action_bar, allow_javascript and show_accept_button. createActionBar, which
 * BaseActivity.onCreate calls before the content exists, reads the bar style and title and sets
 * the theme. onCreate then loads the url behind the loading overlay. When each page finishes, the
 * overlay is dismissed and an accept button that goes back may appear.
 */
package pt.brarotor.eos.activities._base;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import libs.com.blissapplications.android.utils.StringUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.utils.TextViewPlus;

/**
 * Can be opened without a stored account, because BaseActivity's login check excludes this class.
 */
public class EOSBaseWebViewActivity extends BaseActivity
{
    private String url;
    private boolean showAcceptButton;
    private boolean useWhiteActionBar;

    @Override protected int getLayoutId()
    {
        return R.layout.global_web_view;
    }

    @Override protected View createActionBar()
    {
        // A non-empty title extra takes precedence over title_id; with neither extra, the
        // empty-title string is shown.
        int title = getIntent().getIntExtra("title_id", R.string.title_empty);
        String titleStr = getIntent().getStringExtra("title");

        // Kept in a field because createActionBar runs before this class's onCreate body, which
        // reads the flag again to pick the enter animation.
        useWhiteActionBar = getIntent() != null && getIntent().getBooleanExtra("use_white_action_bar", false);
        if(useWhiteActionBar)
        {
            // The theme is set before BaseActivity calls super.onCreate and setContentView, so it
            // applies to the whole screen.
            setTheme(R.style.TelpakTheme_ActionBar_White);

            View actionBar = View.inflate(this, R.layout.actionbar_generic_with_title_alt, null);
            // The white bar gets an orange-tinted back icon; the orange bar below uses the
            // untinted default.
            addBackButton(actionBar, getResources().getColor(R.color.default_orange));
            ((TextView) actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus)).setText(StringUtils.isEmpty(titleStr) ? getString(title) : titleStr);
            return actionBar;
        }
        else
        {
            setTheme(R.style.TelpakTheme_ActionBar_Orange);

            View actionBar = View.inflate(this, R.layout.actionbar_generic_with_title, null);
            addDefaultBackButton(actionBar);
            ((TextView) actionBar.findViewById(R.id.actionbar_generic_title_TextViewPlus)).setText(StringUtils.isEmpty(titleStr) ? getString(title) : titleStr);
            return actionBar;
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // White-bar screens slide up and the others slide in from the right; onBackPressed plays
        // the matching reverse animation.
        overridePendingTransition(useWhiteActionBar ? R.anim.slide_up_from_100 : R.anim.slide_left_from_100, R.anim.stay);

        // The overlay stays until the first onPageFinished.
        showLoadingDialog();
        url = getIntent().getStringExtra("url");
        showAcceptButton = getIntent().getBooleanExtra("show_accept_button", false);

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loading the link here and returning true keeps navigation inside this web view
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Runs for every finished page, including pages reached through links, so the
                // accept button is set up again each time.
                showAcceptButtonIfNeeded();
                dismissLoadingDialog();
            }
        });

        // JavaScript stays off unless the caller opts in.
        if(getIntent() != null && getIntent().getBooleanExtra("allow_javascript", false))
        {
            webView.getSettings().setJavaScriptEnabled(true);
        }

        webView.loadUrl(this.url);
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();

        // Called after super, which starts finishing, so it replaces the default exit animation.
        overridePendingTransition(R.anim.stay, useWhiteActionBar ? R.anim.slide_down_from_0 : R.anim.slide_right_from_0);
    }

    public void showAcceptButtonIfNeeded()
    {
        // The accept button only closes the screen through onBackPressed and passes no result
        // back.
        if(showAcceptButton)
        {
            LinearLayout acceptButton = (LinearLayout) findViewById(R.id.global_web_view_accept_btn);
            acceptButton.setVisibility(View.VISIBLE);
            acceptButton.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    onBackPressed();
                }
            });

            TextViewPlus submitLbl = (TextViewPlus) acceptButton.findViewById(R.id.global_menu_list_footer_submit_btn_TextViewPlus);
            submitLbl.setText(getString(R.string.generic_accept));
        }
    }
}
