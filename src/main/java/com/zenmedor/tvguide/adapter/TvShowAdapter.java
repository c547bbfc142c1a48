/*
 * Binds each TvShow to a card with its name, start hour, a progress bar while it is on air, and an
 * expandable description with up to eight content-type labels. Binding a show whose description is
 * still empty calls loadShowInfo. That method downloads the show's link page, collects text from
 * its tab panes into an info block, a description and content types, and on the UI thread stores
 * them on the show and refreshes its row. The next bind then fills the expandable part. The
 * expanded state is saved on the TvShow, so it survives view recycling. The context must be a
 * MainActivity, because loadShowInfo casts it.
 */
package com.zenmedor.tvguide.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.zenmedor.tvguide.MainActivity;
import com.zenmedor.tvguide.common.ExpandableTextView;
import com.zenmedor.tvguide.common.TvGuideUtils;
import com.zenmedor.tvguide.common.TvShow;
import com.zenmedor.tvguide.ui.listener.ShowSelectionListener;
import com.zenmedor.tvguideuk.R;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the shows of one station. Rows whose show has no description yet get their details fetched
 * on a background thread.
 */
public class TvShowAdapter extends RecyclerView.Adapter<TvShowAdapter.TvShowViewHolder> {
    private static final String TAG = TvGuideUtils.makeLogTag(TvShowAdapter.class);
    /**
     * A copy owned by the adapter: the constructor and setShows copy the caller's entries into it.
     */
    private final List<TvShow> shows = new ArrayList<>();
    /**
     * May be null. The row click handler checks it.
     */
    private final ShowSelectionListener listener;
    private Context context;

    public TvShowAdapter(Context context, List<TvShow> shows, ShowSelectionListener showSelectionListener) {
        this.shows.addAll(shows);
        this.listener = showSelectionListener;
        this.context = context;
    }

    @Override
    public TvShowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tvshow_item, parent, false);
        return new TvShowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TvShowViewHolder holder, int position) {
        holder.setIsRecyclable(true);
        holder.show = shows.get(position);
        holder.nameView.setText(holder.show.getName());
        holder.hourView.setText(holder.show.getHour());
        // An empty description hides the view entirely instead of leaving a blank line.
        holder.descriptionView.setVisibility(!TextUtils.isEmpty(holder.show.getDescription())  ? View.VISIBLE : View.GONE);
        holder.descriptionView.setText(holder.show.getDescription());
        if (holder.show.isInProgress()) {
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(holder.show.getProgress());
        } else {
            holder.progressLayout.setVisibility(View.GONE);
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        }
        // The lambda reads holder.show when clicked, so after recycling it reports the show bound
        // last, not the one bound first.
        holder.root.setOnClickListener(view -> {
            if (listener != null) {
                listener.onShowSelected(holder.show);
            }
        });

        // Without a description yet, fetch it in the background
        if (TextUtils.isEmpty(holder.show.getDescription())) {
            // With no text yet there is nothing to expand, so the label is hidden and the view is
            // limited to two lines.
            holder.descriptionView.setMaxLines(2);
            holder.moreLabel.setVisibility(View.GONE);
            loadShowInfo(position);
        } else {
            // This first label comes from the recycled view's state. It is set again below from
            // the show's saved state.
            holder.moreLabel.setText(holder.descriptionView.isExpanded() ? R.string.less_text : R.string.more_text);
            holder.moreLabel.setVisibility(View.VISIBLE);
            // The listener is replaced on each bind, so it always updates this holder's label.
            holder.descriptionView.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                @Override
                public void onCollapsed(ExpandableTextView view) {
                    holder.moreLabel.setText(R.string.more_text);
                }

                @Override
                public void onExpanded(ExpandableTextView view) {
                    holder.moreLabel.setText(R.string.less_text);
                }
            });
            List<String> contentTypes = holder.show.getContentTypes();
            // Fills the views tagged "contentType1" to "contentType8". For example, three types
            // show labels 1 to 3 and hide 4 to 8. Types past the eighth are not shown, and a
            // missing tag is skipped.
            for (int i = 0; i < 8; i++) {
                TextView contentTypeView = holder.root.findViewWithTag("contentType"+(i+1));
                if (contentTypeView != null) {
                    if (i < contentTypes.size()) {
                        contentTypeView.setText(contentTypes.get(i));
                        contentTypeView.setVisibility(View.VISIBLE);
                    } else {
                        contentTypeView.setVisibility(View.GONE);
                    }
                }
            }
            // Restores the state from the TvShow, because the view may last have shown another row
            // expanded.
            if (holder.show.isExpanded()) {
                holder.descriptionView.expand();
                holder.moreLabel.setText(R.string.less_text);
            } else {
                holder.descriptionView.collapse();
                holder.moreLabel.setText(R.string.more_text);
            }
        }

        // Toggles the view first, then copies its new state to the show, so a rebind restores the
        // same state.
        holder.moreLabel.setOnClickListener(v -> {
            holder.descriptionView.toggle();
            holder.show.setExpanded(holder.descriptionView.isExpanded());
        });
    }

    private void loadShowInfo(int position) {
        Log.d(TAG, "loadTVShowInfo: called");
        // The show is looked up by the position at bind time, on the UI thread.
        TvShow show = shows.get(position);
        new Thread(()-> {
            // The cast runs on the worker thread. A context that is not a MainActivity throws
            // ClassCastException there and ends the thread.
            MainActivity activity = (MainActivity) context;
            Element doc;

            try {
                Connection conn = Jsoup.connect(show.getLink());
                conn.ignoreHttpErrors(true);
                conn.followRedirects(true);
                conn.ignoreContentType(true);
                conn.userAgent("Mozilla/5.0 (Android 4.4; Tablet; rv:41.0) Gecko/41.0 Firefox/41.0");
                conn.timeout(10000);
                doc = conn.get();
            } catch (IOException | IllegalArgumentException e) {
                // An empty link is refused with IllegalArgumentException.
                Log.e(TAG, "loadTVShowInfo: exception = "+e.toString());
                return;
            }

            if (doc == null) {
                Log.e(TAG, "loadTVShowInfo: Null document while retrieving video info");
                return;
            }

            final StringBuilder sbInfo = new StringBuilder("");
            final StringBuilder sbDescription = new StringBuilder("");

            ArrayList<Element> elements = null;
            try {
                elements = doc.select("div.tab-pane");
            } catch (Exception e) {
                Log.e(TAG, "loadTVShowInfo: exception = "+e.toString());
            }
            if (elements == null) {
                return;
            }
            Log.e(TAG, "####################################################################");
            ArrayList<String> contentTypes = new ArrayList<>();
            boolean isDescription = false;
            // The loop starts at 1, so the first tab pane is skipped. Once a pane with the
            // "page-description sub" block is seen, isDescription stays true, so bold text from
            // every later pane is added too.
            for (int i = 1; i < elements.size(); i++) {
                Element element = elements.get(i);
                Log.e(TAG, "################ element = "+element.toString());
                String text = TvGuideUtils.getTextFromTag(element, "p");
                if (!TextUtils.isEmpty(text)) {
                    sbDescription.append(text);
                    sbDescription.append("\n");
                }
                text = TvGuideUtils.getTextFromTag(element, "br");
                if (!TextUtils.isEmpty(text)) {
                    sbDescription.append(text);
                    sbDescription.append("\n");
                }
                text = TvGuideUtils.getTextFromTag(element, "h4");
                // Headings are added only if their text does not already appear in the info, even
                // as part of a longer string; this avoids repeats across panes.
                if (!TextUtils.isEmpty(text) && !sbInfo.toString().contains(text)) {
                    sbInfo.append(text);
                }
                text = TvGuideUtils.getTextFromTag(element, "h5");
                Log.e(TAG, "loadTVShowInfo: text = "+text);
                if (!TextUtils.isEmpty(text) && !sbInfo.toString().contains(text)) {
                    sbInfo.append(",");
                    sbInfo.append(text);
                    sbInfo.append("\n");
                    sbInfo.append("\n");
                }
                // Matching is done on the pane's HTML text. Each pane containing that class adds
                // one entry to the content types.
                if (element.toString().contains("btn btn-small")) {
                    contentTypes.add(TvGuideUtils.getTextFromTag(element, ".btn.btn-small"));
                    Log.e(TAG, "##### added content type = "+contentTypes.get(contentTypes.size() - 1));
                }
                if (element.toString().contains("<div class=\"page-description sub\">")) {
                    sbInfo.append(element.select("div.page-description").text());
                    sbInfo.append("\n");
                    isDescription = true;
                }
                if (isDescription && element.toString().contains("<b>")) {
                    sbInfo.append(TvGuideUtils.getTextFromTag(element, "b"));
                    sbInfo.append("\n");
                    sbInfo.append("\n");
                }
            }

            // The activity is null only when the adapter was given a null context.
            if (activity == null) {
                Log.e(TAG, "loadTVShowInfo: null activity");
                return;
            }

            // Both parts are trimmed and joined with a newline. For example, h4 "Drama" and h5
            // "S1" give the info ",S1" appended to "Drama", which trims to "Drama,S1"; with
            // description "A plot" the result is "Drama,S1\nA plot".
            String description = sbDescription.toString().trim();
            String info = sbInfo.toString().trim();
            if (!TextUtils.isEmpty(info)) {
                info = info + "\n" + description;
            } else {
                info = description;
            }
            Log.e(TAG, "loadTVShowInfo: new info = "+info);
            // A page without details leaves the show as it was, so its row does not fetch again
            // at once.
            if (TextUtils.isEmpty(info))
                return;
            // A copy is made because the lambda may only capture a variable that never changes,
            // and info was reassigned.
            String finalInfo = info;

            // Show fields and the row refresh change only on the UI thread. They are skipped if
            // the activity is finishing.
            // The show's row is found then, as the list may have changed since the bind.
            activity.runOnUiThread(()-> {
                if (!activity.isFinishing()) {
                    // The show object is updated even when it is no longer in the list. Only the
                    // row refresh depends on finding it.
                    show.setContentTypes(contentTypes);
                    show.setDescription(finalInfo);
                    int row = shows.indexOf(show);
                    if (row >= 0)
                        notifyItemChanged(row);
                } else {
                    Log.e(TAG, "loadTVShowInfo: activity is finishing");
                }
            });
        }).start();
    }

    @Override
    public int getItemCount() {
        return shows.size();
    }

    /**
     * Replaces all shows and redraws every row. A fetch still running for a show that was removed
     * updates that object but refreshes no row.
     */
    public void setShows(List<TvShow> shows) {
        this.shows.clear();
        this.shows.addAll(shows);
        notifyDataSetChanged();
    }

    /**
     * Holds the row's views, looked up once per inflated layout. The show field is the TvShow
     * bound last, read by the click and expand handlers.
     */
    class TvShowViewHolder extends RecyclerView.ViewHolder {
        TvShow show;
        TextView nameView, hourView;
        LinearLayout progressLayout;
        ProgressBar progressBar;
        ImageView moreButton;
        MaterialCardView card;
        TextView moreLabel;
        ExpandableTextView descriptionView;
        final View root;

        TvShowViewHolder(View view) {
            super(view);
            root = view;
            nameView = view.findViewById(R.id.labelName);
            hourView = view.findViewById(R.id.hourView);
            progressLayout = view.findViewById(R.id.layoutProgress);
            progressBar = view.findViewById(R.id.progressBar);
            card = view.findViewById(R.id.container);
            moreButton = view.findViewById(R.id.more);
            descriptionView = view.findViewById(R.id.descriptionView);
            moreLabel = view.findViewById(R.id.moreView);
        }
    }
}
