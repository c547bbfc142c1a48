/*
 * Checks the stations screen against TestSite. Stations are listed sorted by name with Noon on
 * air, and the ad view is hidden. The rows are not duplicated when the fragment's view is rebuilt.
 * Broken or incomplete JSON shows the error, and retry reloads. Finishing the activity while the
 * list is still loading must not fail.
 */
package com.zenmedor.tvguide;

import static android.os.Looper.getMainLooper;
import static com.zenmedor.tvguide.TestSite.list;
import static com.zenmedor.tvguide.TestSite.texts;
import static com.zenmedor.tvguide.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.zenmedor.tvguideuk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {
    @Test
    public void listsStationsByNameWithTheShowOnAir() throws Exception {
        try (TestSite site = new TestSite("Zulu", "Alpha", "Mike")) {
            MainActivity activity = TestSite.start();
            // Waits until no row's show label is empty, which happens once each station's schedule
            // has loaded.
            waitFor(() -> !texts(list(activity), R.id.labelName).contains(""));

            // The JSON lists Zulu, Alpha, Mike in that order; the screen is expected sorted by
            // name.
            assertEquals(Arrays.asList("Alpha", "Mike", "Zulu"), texts(list(activity), R.id.labelStationName));
            assertEquals(Arrays.asList("Noon", "Noon", "Noon"), texts(list(activity), R.id.labelName));
            assertEquals(Arrays.asList("12:00", "12:00", "12:00"), texts(list(activity), R.id.hourView));
            assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

            // A new view of the same fragment lists each station once.
            Fragment stations = TestSite.top(activity);
            // Detach and attach destroy and recreate the fragment's view while keeping the
            // fragment, the point where rows could be added a second time.
            activity.getSupportFragmentManager().beginTransaction().detach(stations).commitNow();
            activity.getSupportFragmentManager().beginTransaction().attach(stations).commitNow();
            waitFor(() -> texts(list(activity), R.id.labelStationName).equals(Arrays.asList("Alpha", "Mike", "Zulu")));
        }
    }

    @Test
    public void brokenOrIncompleteJsonShowsErrorAndRetryLoads() throws Exception {
        try (TestSite site = new TestSite("Alpha", "Bravo")) {
            // put returns the previous value, so json keeps the full document while the page now
            // holds a cut-off one.
            String json = site.pages.put("/stations.json", "{\"programe\": [");
            MainActivity activity = TestSite.start();
            View error = activity.findViewById(R.id.errorLayout);
            waitFor(() -> error.getVisibility() == View.VISIBLE);

            // Bravo lacks its link after Alpha has been read.
            site.pages.put("/stations.json", json.replace(",\"link\":\"" + site.url("/station/bravo"), ",\"href\":\""));
            activity.findViewById(R.id.btnRetry).performClick();
            // The error hides as soon as retry is tapped, before the load finishes.
            assertEquals(View.GONE, error.getVisibility());
            waitFor(() -> error.getVisibility() == View.VISIBLE);

            site.pages.put("/stations.json", json);
            activity.findViewById(R.id.btnRetry).performClick();
            waitFor(() -> texts(list(activity), R.id.labelStationName).equals(Arrays.asList("Alpha", "Bravo")));
            assertEquals(View.GONE, error.getVisibility());
        }
    }

    @Test
    public void leavingTheAppWhileStationsLoadDropsThem() throws Exception {
        try (TestSite site = new TestSite("Alpha")) {
            site.slow = "/stations.json";
            // The whole activity life runs while the JSON answer is held back a second.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            // By now the answer has come; idling delivers it to the destroyed activity, and the
            // test passes as long as nothing throws.
            Thread.sleep(2000);
            shadowOf(getMainLooper()).idle();
        }
    }
}
