/*
 * Checks how TvShow measures its time on air against the clock that TestSite.useNoon() sets: a
 * show runs from its own hour to the hour of the show set after it, and getProgress gives the
 * elapsed share as a whole percentage.
 */
package com.zenmedor.tvguide.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenmedor.tvguide.TestSite;

import org.junit.After;
import org.junit.Test;

import java.util.TimeZone;

public class TvShowTest {
    /**
     * JUnit makes a new instance for each test, so this holds the zone from before that test,
     * which restoreZone puts back afterwards.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static TvShow show(String hour, String nextHour) {
        TvShow show = new TvShow("Show", hour, "", "");
        if (nextHour != null)
            show.setNextShow(new TvShow("Next", nextHour, "", ""));
        return show;
    }

    @Test
    public void inProgressFromItsHourToTheNextShowsHour() {
        TestSite.useNoon();
        TvShow onAir = show("11:00", "13:00");
        assertTrue(onAir.isInProgress());
        assertEquals(50, onAir.getProgress());

        TvShow notYet = show("12:30", "13:00");
        assertFalse(notYet.isInProgress());
        assertEquals(0, notYet.getProgress());

        TvShow over = show("10:00", "12:00");
        assertFalse(over.isInProgress());
        assertEquals(100, over.getProgress());

        // A next hour at or before its own is on the next day.
        TvShow overMidnight = show("11:00", "10:00");
        assertTrue(overMidnight.isInProgress());
        // From 11:00 to 10:00 the next day is 23 hours and one has passed, so 6000 / 1380
        // truncates to 4.
        assertEquals(60 * 100 / (23 * 60), overMidnight.getProgress());
        // This one runs from 23:00 to 1:00 the next day, so at noon it has not begun.
        assertFalse(show("23:00", "1:00").isInProgress());

        TvShow last = show("11:00", null);
        assertFalse(last.isInProgress());
        assertEquals(0, last.getProgress());
    }
}
