/*
 * Runs the app once under Robolectric through a launcher intent and prints a text snapshot of the
 * screen, without asserting anything. It advances the main looper in 100 ms steps while also
 * sleeping real time, so background threads can finish. It stops when the snapshot has stayed the
 * same for 20 turns, or after 300 turns. Only shown views are walked, so hidden error or loading
 * layouts add nothing to the output.
 */
package com.zenmedor.tvguide;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as Android's launcher does, keeps the main looper
 * turning until the background loads have landed, and prints the text that the screen shows.
 * Start the stand-in listings website first; then run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        View screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getWindow().getDecorView();
        // Starts empty, so the first non-empty snapshot resets the counter to zero.
        String shown = "";
        // The screen has settled once its text stays the same for two seconds (at most 30 s).
        for (int same = 0, turns = 0; same < 20 && turns < 300; turns++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // Idling only moves Robolectric's clock; the real sleep gives network threads time to
            // deliver.
            Thread.sleep(100);
            String now = text(screen, new StringBuilder()).toString();
            // 20 equal snapshots at 100 ms apart make the two seconds; any change starts the count
            // again.
            same = now.equals(shown) ? same + 1 : 0;
            shown = now;
        }
        System.out.println(shown);
    }

    /** The text of the shown views, one line for each row of a list. */
    private static StringBuilder text(View view, StringBuilder out) {
        if (!view.isShown())
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append("  ");
        // Only bars with a maximum of 100 are printed, as e.g. "[50%]"; other bars are left out.
        if (view instanceof ProgressBar && ((ProgressBar) view).getMax() == 100)
            out.append('[').append(((ProgressBar) view).getProgress()).append("%]  ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text(((ViewGroup) view).getChildAt(i), out);
                // A newline after each child of a RecyclerView puts every row on its own line.
                if (view instanceof RecyclerView)
                    out.append('\n');
            }
        return out;
    }
}
