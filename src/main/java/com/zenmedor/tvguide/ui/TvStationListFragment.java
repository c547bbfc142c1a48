/*
 * Lists TV stations from the JSON object TvGuideUtils.loadStationsJson returns, either all of them
 * or only favorites, as chosen by a Bundle flag. loadStations shows the loading layout and fetches
 * on a worker thread; parseStations then rebuilds the list on the main thread, sorts it and binds
 * it to a NowPlayingAdapter, adding swipe handling in favorites mode. The host must be a
 * MainActivity and serves as the StationSelectionListener given to the adapter. removeStation
 * keeps the favorites list and adapter in step after a removal, and ads are requested on creation
 * and resume, with a delayed retry while resumed.
 */
package com.zenmedor.tvguide.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.card.MaterialCardView;
import com.zenmedor.tvguide.MainActivity;
import com.zenmedor.tvguide.common.SwipeCallback;
import com.zenmedor.tvguide.common.TvGuideUtils;
import com.zenmedor.tvguide.common.TvStation;
import com.zenmedor.tvguide.adapter.NowPlayingAdapter;
import com.zenmedor.tvguideuk.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvStationListFragment extends Fragment {
    private static final String TAG = TvGuideUtils.makeLogTag(TvStationListFragment.class);
    /**
     * The host activity, set in onAttach and handed to the adapter.
     */
    private StationSelectionListener listener;
    private Context context;
    /**
     * Read from the arguments in onCreate; decides filtering, sort order, swipe support and which
     * layout an empty list shows.
     */
    private boolean showFavorites = false;
    /**
     * Cleared and refilled by each parseStations call; removeStation also removes from it in
     * favorites mode.
     */
    private ArrayList<TvStation> stations = new ArrayList<>();
    private RecyclerView recyclerView;
    private NowPlayingAdapter stationAdapter;
    private View rootView;

    /**
     * Built at most once per fragment, only in favorites mode, and attached to each new
     * RecyclerView.
     */
    private ItemTouchHelper itemTouchHelper;
    private RelativeLayout layoutList, loadingLayout, noDataLayout, errorLayout;
    private AdView adView;
    private boolean resumed = false;

    private static final String ARG_FAVORITES = "arg.show.favorites";


    private void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs on the main thread. Parsed stations replace those of an earlier load, so the list is
     * cleared here. In favorites mode only stations that TvGuideUtils reports as favorite are
     * kept. Any JSONException, such as a missing key, shows the error layout and leaves the list
     * views as they were.
     */
    private void parseStations(JSONObject object) {
        Log.e(TAG, "object = " + object.toString());
        try {
            stations.clear();
            // org.json's getJSONArray throws JSONException when the key is missing or not an
            // array, which the catch below turns into the error layout.
            JSONArray array = object.getJSONArray("programe");
            if (array == null) {
                showError();
                return;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Every entry needs name, logo and link strings; one missing field stops the whole
                // parse, leaving stations partly filled but the views unchanged.
                String name = o.getString("name");
                String logoUrl = o.getString("logo");
                String url = o.getString("link");

                TvStation station = new TvStation(url, name, logoUrl);
                station.setEnabled(true);
                if (showFavorites) {
                    if (TvGuideUtils.isFavorite(context, station)) {
                        stations.add(station);
                    }
                } else
                    stations.add(station);
            }

            // String.compareTo is case-sensitive, so "Zed" sorts before "abc".
            Collections.sort(stations, (lhs, rhs) -> lhs.getName().compareTo(rhs.getName()));
            // stations without a stored position get their alphabetical index
            for (int i = 0; i < stations.size(); i++)
                if (TvGuideUtils.getStationPosition(context, stations.get(i)) == -1)
                    TvGuideUtils.setStationPosition(context, stations.get(i), i);
            // Favorites are then ordered by stored position. Collections.sort is stable, so
            // stations with equal positions keep their alphabetical order.
            if (showFavorites)
                Collections.sort(stations, (lhs, rhs) -> {
                    int ind1 = TvGuideUtils.getStationPosition(context, lhs);
                    int ind2 = TvGuideUtils.getStationPosition(context, rhs);
                    return Integer.compare(ind1, ind2);
                });

        } catch (JSONException e) {
            e.printStackTrace();
            showError();
            return;
        }

        loadingLayout.setVisibility(View.GONE);
        // An empty favorites list is a normal state with its own layout, while an empty full list
        // counts as an error.
        if (showFavorites && stations.isEmpty())
            noDataLayout.setVisibility(View.VISIBLE);
        else {
            if (stations.isEmpty()) {
                showError();
                return;
            }

            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            if (layoutList != null)
                layoutList.setVisibility(View.VISIBLE);
            // Created by the first successful parse; later parses only hand it the refreshed list.
            if (stationAdapter == null) {
                stationAdapter = new NowPlayingAdapter(context, stations, listener);
            } else {
                stationAdapter.setItems(stations);
            }
            // A new view of this fragment gets the same adapter and swipe helper.
            recyclerView.setAdapter(stationAdapter);
            // Swiping is only attached in favorites mode, made at most once per fragment instance
            // and moved to a new view.
            if (itemTouchHelper == null && showFavorites) {
                SwipeCallback callback = new SwipeCallback(stationAdapter);
                itemTouchHelper = new ItemTouchHelper(callback);
            }
            if (itemTouchHelper != null)
                itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    private View findView(int id) {
        if (rootView == null)
            return null;
        return rootView.findViewById(id);
    }

    /**
     * The flag goes in the arguments so onCreate sees it again after the system recreates the
     * fragment.
     */
    public static TvStationListFragment newInstance(boolean showFavorites) {
        TvStationListFragment fragment = new TvStationListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FAVORITES, showFavorites);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves the list and no-data layouts as they are; loadStations hides the list before
     * fetching.
     */
    private void showError() {
        errorLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Unlike the delayed retry, this does not check resumed, so onCreateView requests an ad and
     * onResume then requests another.
     */
    private void reloadAds() {
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        } else Log.e(TAG, "reloadAds: null adview");
    }

    private void loadStations() {
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        if (layoutList != null)
            layoutList.setVisibility(View.GONE);

        // loadStationsJson runs off the main thread. A null result shows the error layout.
        // The stations are dropped if the fragment has been detached meanwhile.
        new Thread(() -> {
            JSONObject object = TvGuideUtils.loadStationsJson(context);
            if (object == null) {
                postToMainThread(() -> showError());
                return;
            }
            postToMainThread(() -> {
                if (context != null)
                    parseStations(object);
            });
        }).start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With context null, a load that finishes after detaching is not parsed.
        context = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending ad retry checks this when it fires and does nothing while paused.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        reloadAds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // noDataLayout, loadingLayout, errorLayout, recyclerView and adView are used below without
        // null checks, so the layout must contain them.
        rootView = inflater.inflate(R.layout.fragment_tvstation_list, container, false);

        noDataLayout = (RelativeLayout) findView(R.id.noDataLayout);
        errorLayout = (RelativeLayout) findView(R.id.errorLayout);
        layoutList = (RelativeLayout) findView(R.id.layoutList);
        if (layoutList != null)
            layoutList.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);

        adView = (AdView) findView(R.id.adView);
        if (adView != null)
            adView.setVisibility(View.GONE);

        loadingLayout = (RelativeLayout) findView(R.id.loadingLayout);
        recyclerView = (RecyclerView) findView(R.id.list);

        // This screen has no dates, so the date view and day picker in the shared layout are
        // hidden.
        TextView dateView = (TextView) findView(R.id.dateView);
        if (dateView != null) dateView.setVisibility(View.GONE);
        MaterialCardView daysLayout = (MaterialCardView) findView(R.id.daysLayout);
        if (daysLayout != null) daysLayout.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                Log.e(TAG, "onAdFailedToLoad: error = " + errorCode);
                // Retries 10 seconds after a failure only while resumed, and checks again when the
                // delay ends.
                if (resumed)
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (resumed)
                            reloadAds();
                    }, 10000L);
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdLoaded() {
                Log.e(TAG, "onAdLoaded");
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {

            }
        });
        reloadAds();

        Button btnRetry = (Button) findView(R.id.btnRetry);
        if (btnRetry != null)
            btnRetry.setOnClickListener((v) -> loadStations());
        // Runs after every view and listener is set up, since it changes the layouts' visibility.
        loadStations();
        return rootView;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Only a MainActivity host is accepted, and the cast below needs it to implement
        // StationSelectionListener.
        if (!(context instanceof MainActivity)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        this.context = context;
        this.listener = (StationSelectionListener) context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof MainActivity)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        this.context = context;
        this.listener = (StationSelectionListener) context;
    }

    /**
     * In favorites mode, removed must be in stations: indexOf would return -1, and remove(-1)
     * throws IndexOutOfBoundsException. The adapter row is found by the adapter's own index, which
     * a drag may have moved away from the list's, and stationAdapter must already exist.
     */
    public void removeStation(TvStation removed) {
        if (showFavorites) {
            int position = stations.indexOf(removed);
            stations.remove(position);
            if (stations.isEmpty()) {
                noDataLayout.setVisibility(View.VISIBLE);
            }
            stationAdapter.removeItem(stationAdapter.indexOf(removed));
        } else {
            // In the full list nothing is removed; the rows are only rebound.
            if (stationAdapter != null)
                stationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Implemented by the host activity, which onAttach casts to it.
     */
    public interface StationSelectionListener {
        void onStationSelected(TvStation station);
        void onStationDeleted(TvStation station);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            showFavorites = getArguments().getBoolean(ARG_FAVORITES, false);
        }
        // onAttach runs before onCreate, so context is already set when the chosen mode is stored
        // through TvGuideUtils.
        TvGuideUtils.setShowFavorites(context, showFavorites);

    }
}
