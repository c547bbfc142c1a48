/*
 * Carries one station as read from the stations JSON. URL, name and logo are fixed at
 * construction; the enabled flag and the show on air are set afterwards. The name also keys the
 * station's favorite and position settings in TvGuideUtils.
 */
package com.zenmedor.tvguide.common;

/**
 * A TV station from the stations JSON: its schedule page, name and logo, and the show on air once
 * it is known.
 */
public class TvStation {
    private final String url;
    private final String name;
    private final String logoUrl;
    private boolean enabled;
    /**
     * Null until a schedule has loaded and a show has been set; hasCurrentShow is the null check
     * callers use before reading it.
     */
    private TvShow currentShow;

    public TvStation(String url, String name, String logoUrl) {
        this.url = url;
        this.name = name;
        this.logoUrl = logoUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean hasCurrentShow() {
        return currentShow != null;
    }

    public TvShow getCurrentShow() {
        return currentShow;
    }

    public void setCurrentShow(TvShow currentShow) {
        this.currentShow = currentShow;
    }
}
