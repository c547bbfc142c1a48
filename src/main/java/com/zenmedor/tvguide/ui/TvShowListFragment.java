/*
 * Fetches one channel's schedule page with jsoup on a worker thread, parses its table rows into
 * TvShow items and lists them in a RecyclerView, switching between loading, error and list
 * layouts. onAttach stores the context, onCreate reads the page link, and onCreateView builds the
 * views, gives each of seven weekday buttons a day of month and loads today. A weekday click
 * appends a dt query for that date and reloads. Each load takes a new number; only the latest
 * load's results or failures are acted on, and a failure retries up to twice before the error
 * shows.
 */
package com.zenmedor.tvguide.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zenmedor.tvguide.MainActivity;
import com.zenmedor.tvguide.common.TvGuideUtils;
import com.zenmedor.tvguide.common.TvShow;
import com.zenmedor.tvguide.adapter.TvShowAdapter;
import com.zenmedor.tvguide.ui.listener.ShowSelectionListener;
import com.zenmedor.tvguideuk.R;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TvShowListFragment extends Fragment implements ShowSelectionListener, View.OnClickListener {
    private static final String TAG = TvGuideUtils.makeLogTag(TvShowListFragment.class);
    /**
     * Set in onAttach and cleared in onDetach; the adapter, layout manager, toast and progress
     * dialog are built with it.
     */
    private Context context;
    /**
     * Base schedule URL from the arguments; onClick appends a dt query to it, while the first load
     * uses it as is.
     */
    private String showLink;
    /**
     * loadShows, showShows and showLoadError each make one of these visible and hide the others.
     */
    private RelativeLayout layoutList, loadingLayout, errorLayout;
    private View rootView;

    private TextView dateView;
    private AdView adView;

    /**
     * Index i is the weekday that Calendar.DAY_OF_WEEK - 1 gives, so 0 is Sunday and 6 is
     * Saturday; dayDates uses the same index.
     */
    private static final int[] dayButtonIds = new int[]{R.id.btnSunday, R.id.btnMonday, R.id.btnTuesday, R.id.btnWednesday, R.id.btnThursday, R.id.btnFriday, R.id.btnSaturday};
    /**
     * Day of month for each button, counted from today; it can pass the month's end, such as 30 +
     * 4 = 34, which the lenient Calendar in onClick rolls into the next month.
     */
    private int[] dayDates = new int[7];
    /**
     * Built once in onCreateView and only shown after a load's retries run out.
     */
    private Toast toast;
    /**
     * Main-looper handler through which the worker thread hands its results and failures back.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created by the first successful load and only given new lists afterwards.
     */
    private TvShowAdapter showAdapter;
    /**
     * Failures counted since the fragment was made or a weekday button was last clicked; neither a
     * success nor the retry button resets it.
     */
    private int retryCount = 0;
    private boolean resumed = false;
    /**
     * The link and currentDay of the latest load, which retries load again, and its number. A
     * load that is no longer the latest shows nothing.
     */
    private String loadLink;
    private boolean loadCurrentDay;
    /**
     * Read and incremented only on the main thread; each worker keeps the number it started with
     * and compares it there.
     */
    private int loadNumber = 0;

    private static final String ARG_SHOW_LINK = "argument_show_link";

    /**
     * Returns, from the first match of nodeName inside element, the absolute href for "a" (jsoup's
     * abs: prefix resolves it against the page URL), the raw src for "img", or the text for any
     * other tag. No match gives "", and any exception, such as from a null element, is logged and
     * also gives "", so callers only test for empty text.
     */
    private String readTagText(Element element, String nodeName) {
        try {
            Elements nodes = element.select(nodeName);
            String originalText = "";
            if (nodes != null && nodes.size() > 0) {

                if (nodeName.equals("a")) {
                    Element first = nodes.select("a").first();
                    originalText = first.attr("abs:href");
                } else if (nodeName.equals("img")) {
                    Element first = nodes.select("img").first();
                    originalText = first.attr("src");
                } else {
                    originalText = nodes.get(0).text();
                }
            } else {
                Log.e(TAG, "getTextFromTag: failed to retrieve element with tag = " + nodeName);
            }
            return originalText;
        } catch (Exception e) {
            Log.e(TAG, "getTextFromTag: exception = " + e.toString());
            return "";
        }
    }

    private void postToMainThread(Runnable runnable) {
        if (handler != null)
            handler.post(runnable);
    }

    /**
     * Runs on the main thread with a finished list. scrollPosition is -1 when no running show was
     * found, otherwise the index to scroll to.
     */
    private void showShows(List<TvShow> shows, int scrollPosition) {
        RecyclerView recyclerView = (RecyclerView) findView(R.id.list);
        if (recyclerView != null)
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        // The adapter is made once; later loads, such as another weekday, only hand it the new
        // list.
        if (showAdapter == null) {
            showAdapter = new TvShowAdapter(context, shows, this);
            if (recyclerView != null) {
                recyclerView.setRecycledViewPool(null);
                recyclerView.setAdapter(showAdapter);
            }
        } else {
            showAdapter.setShows(shows);
        }

        if (scrollPosition >= 0 && recyclerView != null)
            recyclerView.scrollToPosition(scrollPosition);

        layoutList.setVisibility(View.VISIBLE);
    }

    /**
     * The link travels in the arguments Bundle so onCreate can read it again when the system
     * recreates the fragment.
     */
    public static TvShowListFragment newInstance(String surl) {
        TvShowListFragment fragment = new TvShowListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOW_LINK, surl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called on the main thread, since it changes views and loadNumber. It records the
     * link and flag that retries reuse, shows the loading layout and fetches on a new thread,
     * which ends in showShows or showLoadError tagged with this load's number.
     */
    private void loadShows(String surl, boolean currentDay) {
        layoutList.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadLink = surl;
        loadCurrentDay = currentDay;
        int number = ++loadNumber;

        // The page is fetched off the main thread, where Android does not allow network calls.
        new Thread(() -> {
            List<TvShow> shows = new ArrayList<>();
            Log.e(TAG, "loadTVShows: url = " + surl);

            Element doc = null;
            try {
                Connection connection = Jsoup.connect(surl);
                // Error statuses and non-HTML content are parsed instead of throwing, so such a
                // page goes through the row parsing below and, with no matching rows, fails as an
                // empty list.
                connection.ignoreHttpErrors(true);
                connection.followRedirects(true);
                connection.ignoreContentType(true);
                connection.userAgent("Mozilla/5.0 (Android 4.4; Tablet; rv:41.0) Gecko/41.0 Firefox/41.0");
                connection.timeout(10000);
                // Network errors and the 10 second timeout throw IOException, which reports a
                // failure for this load's number and ends the thread.
                doc = connection.get();
            } catch (IOException e) {
                Log.e(TAG, "IOException = " + e.toString());
                showLoadError(number);
                return;
            }

            TvShow previousShow = null;
            int scrollPosition = -1;
            if (doc != null) {
                // Rows come from the body of each table with class table-hover; the first cell
                // holds the time and the second the name and link.
                Elements lines = doc.select("table.table-hover")
                        .select("tbody")
                        .select("tr");
                for (int j = 0; j < lines.size(); j++) {
                    Element line = lines.get(j);
                    Elements cells = line.select("td");
                    // Rows with fewer than two cells, such as separators, are skipped.
                    if (cells.size() < 2)
                        continue;
                    String showName = readTagText(cells.get(1), "h5");
                    if (TextUtils.isEmpty(showName)) {
                        Log.e(TAG, "loadTVShows: null name");
                        continue;
                    }
                    String showLink = readTagText(cells.get(1), "a");
                    String tvShowTime = readTagText(line.selectFirst("td"), "h5");
                    // When the name repeats the time and contains a dash, only the text after the
                    // first dash stays, untrimmed: name "7:30 pm - News" with time "7:30 pm"
                    // becomes " News".
                    if (!tvShowTime.isEmpty() && showName.contains(tvShowTime) && showName.contains("-")) {
                        showName = showName.split("-", 2)[1];
                    }

                    // convert a 12-hour pm time to 24-hour form
                    boolean pm = tvShowTime.contains("pm");
                    boolean am = tvShowTime.contains("am");
                    // For example, "7:30 pm" becomes "7:30" and then "19:30", while "12:15 pm"
                    // stays "12:15" and "12:15 am" becomes "0:15". Other times keep their hour.
                    // "7:30pm" loses its pm too, and "7pm" also gains ":00". Integer.valueOf throws
                    // NumberFormatException if the hour part is not a number.
                    if (tvShowTime.contains(" "))
                        tvShowTime = tvShowTime.split(" ")[0];
                    tvShowTime = tvShowTime.replace("pm", "").replace("am", "");
                    if (!tvShowTime.contains(":"))
                        tvShowTime += ":00";
                    if (pm) {
                        String[] timeParts = tvShowTime.split(":");
                        int hour = Integer.valueOf(timeParts[0]);
                        if (hour != 12)
                            tvShowTime = (hour + 12) + ":" + timeParts[1];
                    } else if (am && tvShowTime.startsWith("12:"))
                        tvShowTime = "0" + tvShowTime.substring(2);
                    Log.e(TAG, "loadTVShows: name = " + showName + " hour = " + tvShowTime + " link = " + showLink);
                    TvShow show = new TvShow(showName, tvShowTime, "", "");
                    if (!TextUtils.isEmpty(showLink))
                        show.setLink(showLink);
                    shows.add(show);

                    // Each show gets its successor before isInProgress is checked on it. shows.size()
                    // - 2 is the index of previousShow, and only the first running show sets the
                    // scroll position.
                    if (currentDay) {
                        if (previousShow != null) {
                            previousShow.setNextShow(show);
                            if (previousShow.isInProgress() && scrollPosition == -1)
                                scrollPosition = shows.size() - 2;
                        }
                        previousShow = show;
                    }


                }

            } else
                Log.e(TAG, "loadTVShows: null doc");


            // A missing table, a page of only skipped rows and a null document all end here as a
            // failure and go through the retry path.
            if (shows.isEmpty()) {
                showLoadError(number);
                Log.e(TAG, "loadTVShows: empty shows?");
            } else {
                final int scrollPos = scrollPosition;
                postToMainThread(() -> {
                    // A newer load started in the meantime wins, so this list is dropped.
                    if (number == loadNumber)
                        showShows(shows, scrollPos);
                });
            }
        }).start();
    }


    /**
     * Returns null before onCreateView sets rootView; showShows and onClick check for that.
     */
    private View findView(int id) {
        if (rootView == null)
            return null;
        return rootView.findViewById(id);
    }

    /**
     * Runs on the main thread, so retryCount is only changed there. The first two failures reload
     * the latest load's link and currentDay, and older loads' failures are dropped. The third
     * shows the toast and the error layout.
     */
    private void showLoadError(int number) {
        postToMainThread(() -> {
            if (number != loadNumber)
                return;
            retryCount++;
            if (retryCount <= 2) {
                loadShows(loadLink, loadCurrentDay);
            } else {
                toast.show();
                errorLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                layoutList.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Does nothing while resumed is false, so the call in onCreateView only requests an ad if onResume()
     * has already run. onResume() requests one otherwise.
     */
    private void reloadAds() {
        if (!resumed)
            return;
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        } else Log.e(TAG, "onResume: null adview");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    /**
     * Stops reloadAds from requesting, including a delayed retry that fires while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        reloadAds();
    }

    /**
     * ShowToast is suppressed because the toast is kept in a field and only shown later by
     * showLoadError.
     */
    @SuppressLint("ShowToast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tvshow_list, container, false);
        rootView = view;

        // loadShows below uses errorLayout and loadingLayout directly, so the layout must contain
        // both.
        errorLayout = (RelativeLayout) findView(R.id.errorLayout);
        layoutList = (RelativeLayout) findView(R.id.layoutList);
        if (layoutList != null)
            layoutList.setVisibility(View.GONE);
        adView = (AdView) findView(R.id.adView);
        if (adView != null)
            adView.setVisibility(View.GONE);
        loadingLayout = (RelativeLayout) findView(R.id.loadingLayout);

        toast = Toast.makeText(context, R.string.text_failed_load_tv_show_info, Toast.LENGTH_LONG);

        // 0 for Sunday to 6 for Saturday, matching the index of dayButtonIds.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        dayDates[today] = day;

        for (int i = 0; i < dayButtonIds.length; i++) {
            Button btn = view.findViewById(dayButtonIds[i]);
            btn.setOnClickListener(this);
            if (i == today)
                btn.setBackgroundColor(getResources().getColor(R.color.color_tvshow_running));
            else
                btn.setBackgroundColor(Color.TRANSPARENT);
        }

        // day of month for each weekday button; earlier weekdays point to next week
        int rem = dayButtonIds.length - 1 - today;
        // k counts the earlier weekdays, which fall after Saturday. With today Wednesday (3) on
        // day 10, rem is 3: Thursday to Saturday get 11 to 13, and Sunday gets 3 + 1 = 4 more, so
        // 14, then Monday 15 and Tuesday 16.
        int k = 0;
        for (int i = 0; i < dayButtonIds.length; i++) {

            int shift = 0;
            if (i < today) {
                ++k;
                shift = rem + k;
            } else if (i > today) {
                shift = i - today;
            }
            dayDates[i] = day + shift;
            Log.e(TAG, "~~~~ day = " + dayDates[i]);
        }

        dateView = (TextView) findView(R.id.dateView);
        if (dateView != null)
            dateView.setBackgroundColor(getResources().getColor(R.color.color_tvshow_running));
        // Shows the day, abbreviated month name and four-digit year in the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        String date = formatter.format(calendar.getTime());
        dateView.setText(date);

        // Today's page is the base link without a dt query; currentDay true lets the parser find
        // the show now running and scroll to it.
        loadShows(showLink, true);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }

            // A failed ad is asked for again after 10 seconds while resumed; reloadAds checks
            // resumed again when the delay ends, so a pause in between stops it.
            @Override
            public void onAdFailedToLoad(int errorCode) {

                Log.e(TAG, "onAdFailedToLoad: error = " + errorCode);
                if (resumed)
                    new Handler(Looper.getMainLooper()).postDelayed(() -> reloadAds(), 10000L);
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdLoaded() {
                Log.e(TAG, "onAdLoaded");
                // The ad view stays hidden from onCreateView until an ad has loaded.
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {

            }
        });
        reloadAds();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading_text));
        Button btnRetry = (Button) findView(R.id.btnRetry);
        if (btnRetry != null)
            btnRetry.setOnClickListener((v) -> loadShows(loadLink, loadCurrentDay));
        return view;
    }

    /**
     * Only a MainActivity host is accepted; anything else throws during attach.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (!(context instanceof MainActivity)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        this.context = context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof MainActivity)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        this.context = context;
    }

    private ProgressDialog progressDialog;

    @Override
    public void onShowSelected(TvShow show) {
    }

    /**
     * Runs after onAttach; without arguments showLink stays null.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            showLink = getArguments().getString(ARG_SHOW_LINK);
        }
    }


    /**
     * Maps the clicked button to the same 0 to 6 index as dayButtonIds and loads that date's page.
     */
    @Override
    public void onClick(View v) {
        String url = showLink;
        // A new day starts with a full retry budget.
        retryCount = 0;
        int day = -1;
        switch (v.getId()) {
            case R.id.btnSunday:
                day = 0;
                break;
            case R.id.btnMonday:
                day = 1;
                break;
            case R.id.btnTuesday:
                day = 2;
                break;
            case R.id.btnWednesday:
                day = 3;
                break;
            case R.id.btnThursday:
                day = 4;
                break;
            case R.id.btnFriday:
                day = 5;
                break;
            case R.id.btnSaturday:
                day = 6;
                break;
        }
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so a day past the month's end rolls over: 33 in a 31-day
        // month gives day 2 of the next month, and YEAR and MONTH below follow it.
        calendar.set(Calendar.DAY_OF_MONTH, dayDates[day]);
        String month = "";
        // MONTH is 0-based, hence the + 1, and it is padded to two digits while the day is not:
        // month 3, day 5 gives dt=year-03-5.
        int imonth = calendar.get(Calendar.MONTH) + 1;
        if (imonth < 10)
            month = "0" + imonth;
        else month += imonth;
        url += "?dt=" + calendar.get(Calendar.YEAR) + "-" + month + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        Log.e(TAG, "~~~~ surl = " + url);

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy");
        // A fresh Calendar gets the same day, so the shown date matches the one in the query.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, dayDates[day]);
        dateView.setText(formatter.format(calendar.getTime()));

        for (int i = 0; i < dayButtonIds.length; i++) {
            Button btn = (Button) findView(dayButtonIds[i]);
            if (btn != null) {
                if (i == day)
                    btn.setBackgroundColor(getResources().getColor(R.color.color_tvshow_running));
                else
                    btn.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // currentDay is true only for today's weekday, whose button holds today's date, so only
        // that page scrolls to the running show.
        loadShows(url, day == Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
    }
}
