/*
 * Holds one listing and works out, from the wall clock and the next listing's start, whether it is
 * on air and how far through it is. Callers must link each show to the following one with
 * setNextShow. Without that link a show is never in progress and reports zero progress. Times are
 * counted in minutes since midnight. A next start at or before this one is moved a day later, so
 * the span stays positive.
 */
package com.zenmedor.tvguide.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One show of a schedule. Its hour is "H:mm" in 24-hour form; it runs until the next show's hour,
 * which is on the next day when it is at or before its own.
 */
public class TvShow {
    private static final int MINUTES_PER_DAY = 24 * 60;
    private final String name;
    private final String hour;
    private String link;
    private String description;
    private TvShow nextShow;
    /**
     * setContentTypes replaces null with an empty list, so this field is never null.
     */
    private List<String> contentTypes = new ArrayList<>();
    /**
     * Kept on the model so that a rebound row can restore its expanded or collapsed text.
     */
    private boolean expanded;

    public TvShow(String name, String hour, String link, String description) {
        this.name = name;
        this.hour = hour;
        this.link = link;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getHour() {
        return hour;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNextShow(TvShow nextShow) {
        this.nextShow = nextShow;
    }

    public List<String> getContentTypes() {
        return contentTypes;
    }

    public void setContentTypes(List<String> contentTypes) {
        this.contentTypes = contentTypes == null ? new ArrayList<>() : contentTypes;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** Now is at or after this show's hour and before the next show's; never without a next show. */
    public boolean isInProgress() {
        if (nextShow == null)
            return false;
        int now = minutesOfDay(Calendar.getInstance());
        // Example: 12:00 followed by 19:30 gives the range 720 to 1170, so at 12:00 (720) the show
        // is on air, and at 19:30 it is not.
        return now >= minutes(hour) && now < end();
    }

    /** The share of the span to the next show that has gone, from 0 to 100. */
    public int getProgress() {
        if (nextShow == null)
            return 0;
        int start = minutes(hour);
        int gone = minutesOfDay(Calendar.getInstance()) - start;
        // Integer percent. From 11:00 to 12:00 at 11:30, gone is 30, so 30 * 100 / 60 = 50. A
        // negative gone before the start clamps to 0, and anything past the end clamps to 100.
        // end() is always greater than start, so the divisor is never zero.
        return Math.max(0, Math.min(100, gone * 100 / (end() - start)));
    }

    private int end() {
        int start = minutes(hour);
        int end = minutes(nextShow.hour);
        // Equal hours also count as a day later: 19:30 followed by 19:30 gives 1170 to 2610, a
        // span of 1440 minutes rather than zero.
        return end <= start ? end + MINUTES_PER_DAY : end;
    }

    private static int minutesOfDay(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    private static int minutes(String hour) {
        // Requires "H:mm". A value without a colon makes parts[1] throw
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException; neither
        // is caught here.
        String[] parts = hour.trim().split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }
}
