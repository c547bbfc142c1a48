/*
 * Hosts the station list in one container and stacks a station's schedule on top of it. On a fresh
 * start the list mode comes from the stored show-favorites setting. On a recreated activity the
 * fragment manager restores the fragments itself, so nothing is added twice. The station list
 * calls back here when a station is picked or deleted. A pick adds a schedule fragment on the back
 * stack. A delete flips the stored favorite flag and drops the row from the list, which is found
 * by its tag.
 */
package com.zenmedor.tvguide;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.zenmedor.tvguide.common.TvGuideUtils;
import com.zenmedor.tvguide.common.TvStation;
import com.zenmedor.tvguide.ui.TvShowListFragment;
import com.zenmedor.tvguide.ui.TvStationListFragment;
import com.zenmedor.tvguideuk.R;

/**
 * Holds the station list, all stations or favorites as last chosen, and opens a station's
 * schedule over it.
 */
public class MainActivity extends AppCompatActivity implements TvStationListFragment.StationSelectionListener {
    private static final String TAG_STATIONS = "stations";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on first creation: a restored activity already has its fragments in the container,
        // and replacing them would rebuild the list from scratch.
        if (savedInstanceState == null)
            showStations(TvGuideUtils.isShowFavorites(this));
    }

    private void showStations(boolean favorites) {
        FragmentManager manager = getSupportFragmentManager();
        // A null name with the inclusive flag pops every back-stack entry, so an open schedule is
        // closed before the list under it is replaced.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The tag is how onStationDeleted finds this list later.
        manager.beginTransaction()
                .replace(R.id.fragment_container, TvStationListFragment.newInstance(favorites), TAG_STATIONS)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_all_stations) {
            showStations(false);
            return true;
        }
        if (item.getItemId() == R.id.action_favorites) {
            showStations(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStationSelected(TvStation station) {
        // Adds rather than replaces, so the station list stays underneath and comes back as it was
        // when Back pops this entry.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, TvShowListFragment.newInstance(station.getUrl()))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onStationDeleted(TvStation station) {
        // Toggles rather than clears: a favorite becomes a non-favorite, and a non-favorite
        // becomes a favorite.
        TvGuideUtils.setFavorite(this, station, !TvGuideUtils.isFavorite(this, station));
        TvStationListFragment stations = (TvStationListFragment) getSupportFragmentManager().findFragmentByTag(TAG_STATIONS);
        // No fragment carries the tag once the list has been replaced or removed, and then the row
        // removal is skipped.
        if (stations != null)
            stations.removeStation(station);
    }
}
