/*
 * Binds news articles to rows that show a title and an optional subtitle. A row is inflated only
 * when no recycled view is given, and its two labels are cached in a holder kept in the view's
 * tag. getView inflates its own row layout instead of using the resource id passed to the
 * superclass.
 */
package pt.brarotor.eos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.data.models.EOSNewsArticle;
import pt.brarotor.eos.utils.TextViewPlus;

/**
 * Adapter for displaying news articles in a list
 */
public class NewsArticleAdapter extends ArrayAdapter<EOSNewsArticle> {
    private final Context context;
    /**
     * The same list reference is handed to ArrayAdapter, so getView indexes the list the
     * superclass counts.
     */
    private final List<EOSNewsArticle> articles;

    public NewsArticleAdapter(Context context, List<EOSNewsArticle> articles) {
        super(context, -1, articles);
        this.context = context;
        this.articles = articles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.menu_news_articles_list_row, parent, false);
            holder = new NewsArticleAdapter.ViewHolder();
            holder.title = (TextViewPlus) rowView.findViewById(R.id.menu_news_articles_list_row_tile);
            holder.subtitle = (TextViewPlus) rowView.findViewById(R.id.menu_news_articles_list_row_subtitle);
            rowView.setTag(holder);
        } else {
            holder = (NewsArticleAdapter.ViewHolder) rowView.getTag();
        }

        // A null entry leaves the row showing whatever it was last bound to.
        EOSNewsArticle data = articles.get(position);

        if (data != null) {
            holder.title.setText(data.getTitle());

            // Null, empty and whitespace-only subtitles all hide the view; GONE also gives its
            // space to the title.
            if (data.getSubtitle() == null || data.getSubtitle().trim().length() <= 0) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setText(data.getSubtitle());
                // Visibility is restored explicitly because a recycled row may have had its
                // subtitle hidden.
                holder.subtitle.setVisibility(View.VISIBLE);
            }
        }

        return rowView;
    }

    private class ViewHolder {
        TextViewPlus title;
        TextViewPlus subtitle;
    }
}
