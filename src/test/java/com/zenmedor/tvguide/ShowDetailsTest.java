/*
 * Checks how a show row fills from its own page. TestSite's schedule links Noon to /show/alpha/1,
 * and the page put there supplies the description and content-type labels that the row shows. The
 * expected texts show the reading: heading and duration joined by a comma, the paragraph on the
 * next line, and each btn-small link as a content type. The test also checks that Morning's
 * missing page is requested once, and that More and Less flip the text while the state stays on
 * the TvShow across a rebind.
 */
package com.zenmedor.tvguide;

import static android.os.Looper.getMainLooper;
import static com.zenmedor.tvguide.TestSite.list;
import static com.zenmedor.tvguide.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.zenmedor.tvguide.common.ExpandableTextView;
import com.zenmedor.tvguideuk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ShowDetailsTest {
    private static View noonRow(MainActivity activity) {
        // Position 1 is Noon, the middle of the three shows.
        return list(activity).findViewHolderForAdapterPosition(1).itemView;
    }

    private static ExpandableTextView description(MainActivity activity) {
        return noonRow(activity).findViewById(R.id.descriptionView);
    }

    @Test
    public void aShowsPageFillsItsDetailsAndMoreExpandsThem() throws Exception {
        try (TestSite site = new TestSite("Alpha")) {
            site.pages.put("/show/alpha/1", "<div class=\"tab-pane\">Alpha</div>"
                    + "<div class=\"tab-pane\"><h4>Noon</h4><h5>60 mins</h5><p>Lunchtime headlines.</p><a class=\"btn btn-small\">News</a></div>"
                    + "<div class=\"tab-pane\"><h4>Noon</h4><h5>60 mins</h5><a class=\"btn btn-small\">Talk</a></div>");
            MainActivity activity = ScheduleTest.openAlpha();
            waitFor(() -> description(activity).getText().toString().equals("Noon,60 mins\nLunchtime headlines."));
            assertEquals("News", ((TextView) noonRow(activity).findViewWithTag("contentType1")).getText().toString());
            assertEquals("Talk", ((TextView) noonRow(activity).findViewWithTag("contentType2")).getText().toString());
            // A third content-type view exists but stays hidden when only two types were found.
            assertEquals(View.GONE, noonRow(activity).findViewWithTag("contentType3").getVisibility());
            // A page without details (here none at all) is not asked for again after its answer.
            for (int i = 0; i < 3; i++) {
                Thread.sleep(200);
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            // /show/alpha/0 was never put, so TestSite answered 404; the three seconds of looper
            // time above give any repeat request the chance to appear.
            assertEquals(1, Collections.frequency(site.requests, "/show/alpha/0"));

            TextView more = noonRow(activity).findViewById(R.id.moreView);
            assertEquals("More", more.getText().toString());
            more.performClick();
            assertTrue(description(activity).isExpanded());
            assertEquals(Integer.MAX_VALUE, description(activity).getMaxLines());
            assertEquals("Less", more.getText().toString());

            // The state stays with the show when the rows are bound again.
            list(activity).getAdapter().notifyDataSetChanged();
            // waitFor, because the rebind happens on a later layout pass.
            waitFor(() -> description(activity).isExpanded());
            noonRow(activity).findViewById(R.id.moreView).performClick();
            assertFalse(description(activity).isExpanded());
            // 3 is the collapsed limit that the row layout gives the description.
            assertEquals(3, description(activity).getMaxLines());
            assertEquals("More", ((TextView) noonRow(activity).findViewById(R.id.moreView)).getText().toString());
        }
    }
}
