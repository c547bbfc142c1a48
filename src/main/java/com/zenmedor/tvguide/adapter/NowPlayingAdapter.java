/*
 * Shows one row per TV station with its name, logo, a star icon, and the show now on air with a
 * progress bar. When a station has no current show at bind time, loadTvShows downloads the
 * station's schedule page on a new thread. It parses the table rows into TvShow objects with
 * 24-hour start times and links each one to the next. The first show found in progress is handed
 * to the main thread, stored on the station, and its row is refreshed, so the next bind takes the
 * other branch. Row taps and star taps go to the StationSelectionListener, and drag moves save
 * every station's position.
 */
package com.zenmedor.tvguide.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenmedor.tvguide.common.TvGuideUtils;
import com.zenmedor.tvguide.common.TvShow;
import com.zenmedor.tvguide.common.TvStation;
import com.zenmedor.tvguide.ui.TvStationListFragment;
import com.zenmedor.tvguideuk.R;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NowPlayingAdapter extends RecyclerView.Adapter<NowPlayingAdapter.NowPlayingViewHolder> {
    private static final String TAG = TvGuideUtils.makeLogTag(NowPlayingAdapter.class);
    /**
     * The adapter's own list: the constructor and setItems copy the caller's entries into it, so
     * later changes to the caller's list are not seen here.
     */
    private final List<TvStation> items = new ArrayList<>();
    /**
     * May be null. The row and star click handlers check it before calling.
     */
    private TvStationListFragment.StationSelectionListener listener;
    private Context context;

    public NowPlayingAdapter(Context context, List<TvStation> items, TvStationListFragment.StationSelectionListener listener) {
        this.items.addAll(items);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public NowPlayingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_now_playing_item, parent, false);
        return new NowPlayingViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(final NowPlayingViewHolder holder, int position) {
        // The station is kept on the holder, and the click lambdas read holder.item when clicked,
        // so a recycled holder always reports the station it shows now.
        holder.item = items.get(position);
        holder.stationNameView.setText(holder.item.getName());
        // Each bind of a station that still has no current show starts another fetch thread, and
        // the info area stays hidden until a show is published.
        if (holder.item.hasCurrentShow()){
            TvShow show = holder.item.getCurrentShow();
            holder.progressBar.setProgress(show.getProgress());
            holder.nameView.setText(show.getName());
            holder.hourView.setText(show.getHour());
            holder.infoLayout.setVisibility(View.VISIBLE);
        } else {
            loadTvShows(holder.item);
            holder.infoLayout.setVisibility(View.GONE);
        }
        Glide.with(context).load(holder.item.getLogoUrl()).into(holder.logoView);
        holder.root.setOnClickListener(view -> {
            if (listener != null) {
                listener.onStationSelected(holder.item);
            }
        });
        if (TvGuideUtils.isFavorite(context, holder.item)) {
            holder.favoriteButton.setImageResource(android.R.drawable.btn_star_big_on);
        } else {
            holder.favoriteButton.setImageResource(android.R.drawable.btn_star_big_off);
        }
        holder.favoriteButton.setOnClickListener(view -> {
            if (listener != null) {
                listener.onStationDeleted(holder.item);
            }
        });
    }

    /**
     * Runs network and parsing off the main thread. A show is tested with isInProgress only after
     * its successor is set with setNextShow. The last row therefore never becomes the current
     * show.
     */
    private void loadTvShows(TvStation station){
        new Thread(()->{
            Log.e(TAG, "loadTVShows: url = "+station.getUrl());
            Element doc;
            try {
                Connection conn = Jsoup.connect(station.getUrl());
                // HTTP error pages are accepted and parsed rather than thrown; such a page
                // normally has no matching rows, so nothing is published. The timeout is 10000 ms.
                conn.ignoreHttpErrors(true);
                conn.followRedirects(true);
                conn.ignoreContentType(true);
                conn.userAgent("Mozilla/5.0 (Android 4.4; Tablet; rv:41.0) Gecko/41.0 Firefox/41.0");
                conn.timeout(10000);
                doc = conn.get();
            } catch (IOException e) {
                Log.e(TAG, "IOException = "+e.toString());
                return;
            }
            if (doc != null) {
                // Rows come from the table bodies of tables with class "table-hover". The first
                // cell holds the start hour in an h5, and the second cell holds the name in an h5
                // and the link in an anchor.
                ArrayList<Element> rows = doc.select("table.table-hover").select("tbody").select("tr");
                TvShow prevShow  = null;
                for (int i = 0; i < rows.size(); i++) {
                    Element row = rows.get(i);
                    // Rows with fewer than two cells, such as separators, are skipped.
                    if (row.select("td").size() < 2)
                        continue;
                    String name = extractTagText(row.select("td").get(1), "h5");
                    if (TextUtils.isEmpty(name)){
                        Log.e(TAG, "loadTVShows: null name");
                    } else {
                        // The anchor's href is resolved to an absolute URL against the page
                        // address ("abs:href").
                        String link = extractTagText(row.select("td").get(1), "a");
                        String hour = extractTagText(row.selectFirst("td"), "h5");
                        // When the name repeats the hour and has a dash, only the text after the
                        // first dash is kept. For example, "8:30 pm - News" becomes " News",
                        // keeping its leading space.
                        if (!hour.isEmpty() && name.contains(hour)) {
                            if (name.contains("-")){
                                name = name.split("-", 2)[1];
                            }
                        }
                        // The am/pm flags are read before the suffix is removed below.
                        boolean isPm = hour.contains("pm");
                        boolean isAm = hour.contains("am");
                        // Only the text before the first space is kept: "8:30 pm" becomes "8:30".
                        if (hour.contains(" ")) {
                            hour = hour.split(" ")[0];
                        }
                        // An am or pm without a space is dropped too, and an hour alone gains
                        // ":00": "8:30pm" becomes "8:30" and "8pm" becomes "8:00".
                        hour = hour.replace("pm", "").replace("am", "");
                        if (!hour.contains(":")) {
                            hour += ":00";
                        }
                        // Convert afternoon hours to 24-hour format
                        if (isPm) {
                            String[] parts = hour.split(":");
                            // Only pm hours other than 12 gain 12: "8:30 pm" becomes "20:30" and
                            // "12:15 pm" stays "12:15". Am hours are left as given, but for "12:15
                            // am", which becomes "0:15".
                            if (Integer.valueOf(parts[0]) != 12) {
                                hour = Integer.valueOf(parts[0]) + 12 + ":" + parts[1];
                            }
                        } else if (isAm && hour.startsWith("12:")) {
                            // substring(2) drops the leading "12", so "12:15" becomes ":15" and
                            // then "0:15".
                            hour = "0" + hour.substring(2);
                        }
                        Log.e(TAG, "loadTVShows: name = "+name+" hour = "+hour+" link = "+link);
                        TvShow currentShow = new TvShow(name, hour, "", "");
                        if (!TextUtils.isEmpty(link)) {
                            currentShow.setLink(link);
                        }
                        // Once the show on air is found, publish it on the main thread and stop
                        if (prevShow != null) {
                            prevShow.setNextShow(currentShow);
                            if (prevShow.isInProgress()) {
                                // A copy is made because the lambda may only capture a variable
                                // that never changes, and prevShow is reassigned in the loop.
                                TvShow finalPrev = prevShow;
                                // View updates must run on the main looper. The station's row is
                                // found then, as it may have moved since the bind.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    station.setCurrentShow(finalPrev);
                                    int position = items.indexOf(station);
                                    if (position >= 0)
                                        notifyItemChanged(position);
                                });
                                // Ends the thread after the first show in progress; the remaining
                                // rows are not parsed.
                                return;
                            }
                        }
                        // Rows with an empty name never become prevShow, so the next named row
                        // links to the last named one.
                        prevShow = currentShow;
                    }
                }
            } else {
                Log.e(TAG, "loadTVShows: null doc");
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces all entries and redraws every row. Stations without a current show start a fetch
     * again when rebound.
     */
    public void setItems(List<TvStation> items) {
       this.items.clear();
       this.items.addAll(items);
       notifyDataSetChanged();
    }

    /**
     * Holds the row's views, looked up once per inflated layout. The star is the view with id
     * "more", and item is the station bound last.
     */
    class NowPlayingViewHolder extends RecyclerView.ViewHolder {
        View root;
        private ImageView favoriteButton;
        private LinearLayout infoLayout;
        private TextView stationNameView;
        private ImageView logoView;
        TextView nameView;
        TextView hourView;
        ProgressBar progressBar;
        private TvStation item;

        NowPlayingViewHolder(View view) {
            super(view);
            root = view;
            favoriteButton = view.findViewById(R.id.more);
            infoLayout = view.findViewById(R.id.layoutInfo);
            stationNameView = view.findViewById(R.id.labelStationName);
            logoView = view.findViewById(R.id.logo);
            nameView = view.findViewById(R.id.labelName);
            hourView = view.findViewById(R.id.hourView);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Every station stores its position after the swap, so saved order matches the list. An index
     * out of range makes Collections.swap throw.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // Saves the new index of each station, not only the two swapped ones. A drag across
        // several rows therefore rewrites them all on every step.
        for (int i = 0; i < items.size(); i++)
            TvGuideUtils.setStationPosition(context, items.get(i), i);
        return true;
    }

    /**
     * Only reports the station to the listener. The row stays in the list until removeItem is
     * called. A null listener here throws.
     */
    public void onItemDismiss(int position) {
        listener.onStationDeleted(items.get(position));
    }

    public int indexOf(TvStation station) {
        return items.indexOf(station);
    }

    public void removeItem(int position) {
        // A position past the end is ignored. A negative one passes this check and makes
        // ArrayList.remove throw.
        if (items.size() > position) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Returns "" when nothing matches or when any exception is thrown. For "a" it gives the first
     * anchor's absolute href, for "img" the first image's src, and for any other tag the text of
     * the first match.
     */
    private String extractTagText(Element doc, String tag) {
        String result = "";
        try {
            Elements elements = doc.select(tag);
            if (elements != null && elements.size() > 0) {
                if (tag.equals("a")) {
                    result = elements.select("a").first().attr("abs:href");
                } else if (tag.equals("img")) {
                    result = elements.select("img").first().attr("src");
                }
                else {
                    result = elements.get(0).text();
                }
            } else {
                Log.e(TAG, "getTextFromTag: failed to retrieve element with tag = " + tag);
            }
        } catch (Exception e) {
            Log.e(TAG, "getTextFromTag: exception = " + e.toString());
        }
        return result;
    }
}
