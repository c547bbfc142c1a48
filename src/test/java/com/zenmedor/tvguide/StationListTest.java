package com.zenmedor.tvguide;

import static com.zenmedor.tvguide.TestSite.list;
import static com.zenmedor.tvguide.TestSite.texts;
import static com.zenmedor.tvguide.TestSite.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zenmedor.tvguideuk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {
    @Test
    public void listsStationsByNameWithTheShowOnAir() throws Exception {
        try (TestSite site = new TestSite("Zulu", "Alpha", "Mike")) {
            MainActivity activity = TestSite.start();
            waitFor(() -> !texts(list(activity), R.id.labelName).contains(""));

            assertEquals(Arrays.asList("Alpha", "Mike", "Zulu"), texts(list(activity), R.id.labelStationName));
            assertEquals(Arrays.asList("Noon", "Noon", "Noon"), texts(list(activity), R.id.labelName));
            assertEquals(Arrays.asList("12:00", "12:00", "12:00"), texts(list(activity), R.id.hourView));
            assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        }
    }

    @Test
    public void brokenOrIncompleteJsonShowsErrorAndRetryLoads() throws Exception {
        try (TestSite site = new TestSite("Alpha")) {
            String json = site.pages.put("/stations.json", "{\"programe\": [");
            MainActivity activity = TestSite.start();
            View error = activity.findViewById(R.id.errorLayout);
            waitFor(() -> error.getVisibility() == View.VISIBLE);

            site.pages.put("/stations.json", json.replace("\"link\"", "\"href\""));
            activity.findViewById(R.id.btnRetry).performClick();
            assertEquals(View.GONE, error.getVisibility());
            waitFor(() -> error.getVisibility() == View.VISIBLE);

            site.pages.put("/stations.json", json);
            activity.findViewById(R.id.btnRetry).performClick();
            waitFor(() -> texts(list(activity), R.id.labelStationName).equals(Arrays.asList("Alpha")));
            assertEquals(View.GONE, error.getVisibility());
        }
    }
}
