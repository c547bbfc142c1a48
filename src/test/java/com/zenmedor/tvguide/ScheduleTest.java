/*
 * Checks the schedule screen opened from a station row. Today's shows appear, with progress shown
 * only for the one on air. The day buttons fetch their date with a dt query. A day that fails
 * three times shows the error, and retry asks for that day again. A late answer for an earlier tap
 * must not replace the day tapped last. Timing comes from TestSite, which makes local time noon
 * and can answer one URI a second late.
 */
package com.zenmedor.tvguide;

import static com.zenmedor.tvguide.TestSite.list;
import static com.zenmedor.tvguide.TestSite.texts;
import static com.zenmedor.tvguide.TestSite.top;
import static com.zenmedor.tvguide.TestSite.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.zenmedor.tvguide.ui.TvStationListFragment;
import com.zenmedor.tvguideuk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Ordered as Calendar.DAY_OF_WEEK counts, Sunday 1 to Saturday 7, so index DAY_OF_WEEK - 1
     * picks the button.
     */
    private static final int[] DAY_BUTTONS = {R.id.btnSunday, R.id.btnMonday, R.id.btnTuesday, R.id.btnWednesday,
            R.id.btnThursday, R.id.btnFriday, R.id.btnSaturday};

    /** Starts the app, waits for the station Alpha and taps it. */
    static MainActivity openAlpha() {
        MainActivity activity = TestSite.start();
        // The list's show label reads Noon only after the stations and Alpha's schedule have both
        // loaded, so the row is bound and can be clicked.
        waitFor(() -> texts(list(activity), R.id.labelName).equals(asList("Noon")));
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        return activity;
    }

    @Test
    public void tappingAStationShowsTodayAndADayButtonLoadsThatDate() throws Exception {
        try (TestSite site = new TestSite("Alpha")) {
            MainActivity activity = openAlpha();
            // TestSite writes "11:00 am", "12 pm" and "7:30pm"; the rows are expected as 24-hour
            // H:mm, and the one-cell "Tonight" row is not a show.
            waitFor(() -> texts(list(activity), R.id.hourView).equals(asList("11:00", "12:00", "19:30")));
            assertEquals(asList("Morning", "Noon", "Evening"), texts(list(activity), R.id.labelName));
            List<Integer> onAir = new ArrayList<>();
            for (int i = 0; i < 3; i++)
                onAir.add(list(activity).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.layoutProgress).getVisibility());
            // At noon only Noon (12:00 to 19:30) is on air: Morning ends at 12:00, and Evening has
            // no next show.
            assertEquals(asList(View.GONE, View.VISIBLE, View.GONE), onAir);
            TextView dateView = top(activity).getView().findViewById(R.id.dateView);
            SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yyyy");
            Calendar day = Calendar.getInstance();
            // The date label uses the default locale's month abbreviation, which this formatter
            // matches.
            assertEquals(format.format(day.getTime()), dateView.getText().toString());

            day.add(Calendar.DAY_OF_MONTH, 1);
            String date = tap(activity, 1);
            // The request carries the date from date(1) in the query; the label must follow to
            // tomorrow.
            waitFor(() -> site.requests.contains("/station/alpha?dt=" + date));
            assertEquals(format.format(day.getTime()), dateView.getText().toString());

            // Back pops the schedule, and the station list underneath returns with its rows
            // intact.
            activity.getOnBackPressedDispatcher().onBackPressed();
            waitFor(() -> top(activity) instanceof TvStationListFragment);
            assertEquals(asList("Noon"), texts(list(activity), R.id.labelName));
        }
    }

    @Test
    public void aDayThatFailsThreeTimesShowsTheErrorAndRetryLoadsThatDay() throws Exception {
        try (TestSite site = new TestSite("Alpha")) {
            MainActivity activity = openAlpha();
            waitFor(() -> texts(list(activity), R.id.labelName).size() == 3);
            // With the path's page gone, every dated request falls back to nothing and answers
            // 404; the saved copy is put back later.
            String schedule = site.pages.remove("/station/alpha");
            String tomorrow = "/station/alpha?dt=" + tap(activity, 1);
            waitFor(() -> top(activity).getView().findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
            // Exactly three requests for that date before the error shows, with a toast naming the
            // failure.
            assertEquals(3, Collections.frequency(site.requests, tomorrow));
            assertEquals(activity.getString(R.string.text_failed_load_tv_show_info), ShadowToast.getTextOfLatestToast());

            // Restoring the page lets the retry succeed; a fourth request for tomorrow shows that
            // retry asks for the day last tapped, not today.
            site.pages.put("/station/alpha", schedule);
            top(activity).getView().findViewById(R.id.btnRetry).performClick();
            waitFor(() -> top(activity).getView().findViewById(R.id.layoutList).getVisibility() == View.VISIBLE);
            assertEquals(4, Collections.frequency(site.requests, tomorrow));
        }
    }

    @Test
    public void theLastDayTappedStaysWhenAnEarlierLoadLandsLater() throws Exception {
        try (TestSite site = new TestSite("Alpha")) {
            MainActivity activity = openAlpha();
            waitFor(() -> texts(list(activity), R.id.labelName).size() == 3);
            // Tomorrow's page answers a second late and names its first show Late, so a wrong
            // arrival would be visible.
            site.slow = "/station/alpha?dt=" + date(1);
            site.pages.put(site.slow, site.pages.get("/station/alpha").replace("Morning", "Late"));
            tap(activity, 1);
            // Today is tapped while tomorrow's answer is still held back.
            tap(activity, 0);
            // Two seconds lets the held answer arrive; the list must still hold today's shows
            // afterwards.
            Thread.sleep(2000);
            waitFor(() -> top(activity).getView().findViewById(R.id.layoutList).getVisibility() == View.VISIBLE);
            assertEquals(asList("Morning", "Noon", "Evening"), texts(list(activity), R.id.labelName));
        }
    }

    /** Taps the button of the day that many days from today and gives its date as ?dt= writes it. */
    private static String tap(MainActivity activity, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // The button comes from the weekday of the target date, so 1 taps tomorrow's weekday, not
        // the second button.
        top(activity).getView().findViewById(DAY_BUTTONS[day.get(Calendar.DAY_OF_WEEK) - 1]).performClick();
        return date(days);
    }

    private static String date(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // Month is zero-padded to two digits and the day is not, matching the query the app sends.
        return String.format("%d-%02d-%d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }
}
