/*
 * Supplies a fixed number of onboarding pages to a ViewPager, inflating each page once and caching
 * it by position so that later visits reuse the same layout. When localized text is on, each
 * page's background image, title and body strings are looked up by resource names. Those names are
 * built from the position and, for some backgrounds, an image suffix.
 */
package pt.brarotor.eos.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import libs.com.blissapplications.android.utils.ResourceUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.utils.TextViewPlus;

public class OnboardingPagerAdapter extends PagerAdapter {


    private final LayoutInflater inflater;
    /**
     * Pre-filled with pageCount nulls so that set(position) works for any position below
     * pageCount; a null slot means the page has not been built yet.
     */
    private final List<RelativeLayout> pages;
    private final Context context;
    private final boolean localizedText;
    private final int pageCount;
    private final String imageSuffix;

    public OnboardingPagerAdapter(Context context, boolean localizedText, int pageCount, String imageSuffix) {
        this.inflater = LayoutInflater.from(context);
        this.pages = new ArrayList<>(Collections.nCopies(pageCount, (RelativeLayout) null));

        this.context = context;
        this.localizedText = localizedText;
        this.pageCount = pageCount;
        this.imageSuffix = imageSuffix;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the cached layout stays in pages, so instantiateItem can add it
        // again later without reinflating.
        container.removeView((RelativeLayout)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object handed to the pager is the layout itself, so an identity check is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RelativeLayout pageLayout = null;

        if (pages.size() > position) {
            pageLayout = pages.get(position);
        }

        if (pageLayout == null) {
            pageLayout = (RelativeLayout)inflater.inflate(R.layout.home_view_pager_page, null, false);

            RelativeLayout bg = (RelativeLayout)pageLayout.findViewById(R.id.home_viewer_pager_page_bg);
            TextViewPlus title = (TextViewPlus)pageLayout.findViewById(R.id.home_viewer_pager_title);
            TextViewPlus body = (TextViewPlus)pageLayout.findViewById(R.id.home_viewer_pager_body);

            // With localized text off, pages keep only what the layout itself defines.
            if (localizedText) {
                // Only positions 0 to 2 get a background; any later page keeps the layout default.
                switch (position) {
                    case 0:
                        bg.setBackgroundDrawable(ContextCompat.getDrawable(context, this.resolveDrawableId("bg_onboard_1inicio_%s")));
                        break;
                    case 1:
                        bg.setBackgroundDrawable(ContextCompat.getDrawable(context, this.resolveDrawableId("bg_onboard_2sessao_%s")));
                        break;
                    case 2:
                        bg.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_onboard_3pagam));
                        break;
                }

                // Example: position 1 looks up view_pager_page_1_title and view_pager_page_1_body.
                String title_string_name = String.format("view_pager_page_%d_title", position);
                title.setText(ResourceUtils.getStringByName(context, title_string_name, context.getPackageName()));

                String body_string_name = String.format("view_pager_page_%d_body", position);
                body.setText(ResourceUtils.getStringByName(context, body_string_name, context.getPackageName()));
            }

            pages.set(position, pageLayout);
        }

        container.addView(pageLayout, 0);

        return pageLayout;
    }

    private int resolveDrawableId(String resourceNameFormat) {
        // Example: with suffix X, "bg_onboard_2sessao_%s" becomes bg_onboard_2sessao_X, and the
        // drawable id is then looked up by that name.
        final String imageName = String.format(resourceNameFormat, imageSuffix);
        return ResourceUtils.getDrawableId(context, imageName);
    }
}
