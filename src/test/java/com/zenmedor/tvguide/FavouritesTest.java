/*
 * Checks favorites end to end against the local TestSite. Tapping a row's star stores the
 * favorite, and the favorites view shows only starred stations, still after a restart. Tapping a
 * star there removes the row. The second test calls SwipeCallback directly instead of simulating
 * gestures. It checks that a dragged order survives a reload of the favorites list, and that a
 * swipe after a drag removes the row now at that position. Shared preferences outlive each
 * activity within one test, which the restart check relies on.
 */
package com.zenmedor.tvguide;

import static com.zenmedor.tvguide.TestSite.list;
import static com.zenmedor.tvguide.TestSite.texts;
import static com.zenmedor.tvguide.TestSite.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.tvguide.adapter.NowPlayingAdapter;
import com.zenmedor.tvguide.common.SwipeCallback;
import com.zenmedor.tvguideuk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The tall screen matters because findViewHolderForAdapterPosition gives null for rows not laid
 * out, and the helpers below would then keep throwing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // room for five rows
public class FavouritesTest {
    private static List<String> names(MainActivity activity) {
        return texts(list(activity), R.id.labelStationName);
    }

    private static ImageView star(MainActivity activity, String name) {
        RecyclerView list = list(activity);
        // An unknown name gives index -1 and a null holder; the resulting NullPointerException
        // makes waitFor try again.
        return list.findViewHolderForAdapterPosition(names(activity).indexOf(name)).itemView.findViewById(R.id.more);
    }

    @Test
    public void starMarksFavouritesAndTheFavouritesListUnmarksThem() throws Exception {
        try (TestSite site = new TestSite("Alpha", "Bravo", "Charlie")) {
            MainActivity activity = TestSite.start();
            waitFor(() -> names(activity).size() == 3);
            // Wrapped in waitFor because star throws until the row is bound; performClick returns
            // true once a click listener has run.
            waitFor(() -> star(activity, "Alpha").performClick());
            waitFor(() -> star(activity, "Charlie").performClick());
            // A marked star shows the platform's btn_star_big_on drawable.
            waitFor(() -> shadowOf(star(activity, "Alpha").getDrawable()).getCreatedFromResId() == android.R.drawable.btn_star_big_on);

            shadowOf(activity).clickMenuItem(R.id.action_favorites);
            waitFor(() -> names(activity).equals(asList("Alpha", "Charlie")));
            // A fresh activity is expected to open straight on favorites, so the menu choice has
            // to have been stored.
            MainActivity restarted = TestSite.start();
            waitFor(() -> names(restarted).equals(asList("Alpha", "Charlie")));

            // In the favorites view the same star takes the row out of the list.
            waitFor(() -> star(activity, "Alpha").performClick());
            waitFor(() -> names(activity).equals(asList("Charlie")));
            waitFor(() -> star(activity, "Charlie").performClick());
            waitFor(() -> names(activity).isEmpty());
            // With no rows left, the empty-state layout shows.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataLayout).getVisibility());
        }
    }

    @Test
    public void dragStoresTheOrderShownAndRemovalAfterADragTakesTheDraggedRow() throws Exception {
        try (TestSite site = new TestSite("Alpha", "Bravo", "Charlie", "Delta", "Echo")) {
            MainActivity activity = TestSite.start();
            waitFor(() -> names(activity).size() == 5);
            for (String name : asList("Charlie", "Delta", "Echo"))
                waitFor(() -> star(activity, name).performClick());
            shadowOf(activity).clickMenuItem(R.id.action_favorites);
            waitFor(() -> names(activity).equals(asList("Charlie", "Delta", "Echo")));

            // Moving position 2 onto 1 swaps Delta and Echo.
            drag(activity, 2, 1);
            waitFor(() -> names(activity).equals(asList("Charlie", "Echo", "Delta")));
            // Choosing favorites again rebuilds the list, and the dragged order must survive it.
            shadowOf(activity).clickMenuItem(R.id.action_favorites);
            waitFor(() -> names(activity).equals(asList("Charlie", "Echo", "Delta")));

            // Dragging back restores Charlie, Delta, Echo. The swipe at position 1 must then
            // remove Delta, the row there now, and not Echo, which held that position before.
            drag(activity, 2, 1);
            waitFor(() -> names(activity).equals(asList("Charlie", "Delta", "Echo")));
            RecyclerView list = list(activity);
            // The direction argument is passed for completeness; SwipeCallback dismisses the same
            // way for any direction.
            new SwipeCallback((NowPlayingAdapter) list.getAdapter())
                    .onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
            waitFor(() -> names(activity).equals(asList("Charlie", "Echo")));
        }
    }

    private static void drag(MainActivity activity, int from, int to) {
        RecyclerView list = list(activity);
        // The value returned by onMove is not checked; the tests check the order the list then
        // shows.
        new SwipeCallback((NowPlayingAdapter) list.getAdapter()).onMove(list,
                list.findViewHolderForAdapterPosition(from), list.findViewHolderForAdapterPosition(to));
    }
}
