/*
 * Static helpers around the default shared preferences and the network. Per-station flags and
 * positions are stored under a fixed prefix plus the station's name, so two stations with the same
 * name share one flag and one position. The stations JSON is fetched with Jsoup from a URL held in
 * preferences, falling back to a string resource, and any failure comes back as null.
 * getTextFromTag likewise turns any failure into an empty string.
 */
package com.zenmedor.tvguide.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenmedor.tvguideuk.R;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Static helpers: log tags, the settings kept in the default shared preferences (favorites and
 * positions keyed by station name, which list to show, the stations URL), loading the stations
 * JSON and reading text out of parsed pages.
 */
public final class TvGuideUtils {
    private static final String TAG = makeLogTag(TvGuideUtils.class);
    /**
     * The prefix and the station name form the key, e.g. "favorite.Alpha"; KEY_POSITION works the
     * same way.
     */
    private static final String KEY_FAVORITE = "favorite.";
    private static final String KEY_POSITION = "position.";
    private static final String KEY_SHOW_FAVORITES = "show.favorites";
    /** The preference that, where set, overrides the string resource of the same name. */
    public static final String KEY_STATIONS_URL = "stations_url";

    /**
     * No instances; every member is static.
     */
    private TvGuideUtils() {
    }

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isFavorite(Context context, TvStation station) {
        return preferences(context).getBoolean(KEY_FAVORITE + station.getName(), false);
    }

    public static void setFavorite(Context context, TvStation station, boolean favorite) {
        // apply writes to disk in the background but updates the in-memory map at once, so an
        // isFavorite call right after sees the new value.
        preferences(context).edit().putBoolean(KEY_FAVORITE + station.getName(), favorite).apply();
    }

    /** The stored position of the station, or -1 when none is stored. */
    public static int getStationPosition(Context context, TvStation station) {
        // A station whose position was never stored reads -1.
        return preferences(context).getInt(KEY_POSITION + station.getName(), -1);
    }

    public static void setStationPosition(Context context, TvStation station, int position) {
        preferences(context).edit().putInt(KEY_POSITION + station.getName(), position).apply();
    }

    public static boolean isShowFavorites(Context context) {
        return preferences(context).getBoolean(KEY_SHOW_FAVORITES, false);
    }

    public static void setShowFavorites(Context context, boolean showFavorites) {
        preferences(context).edit().putBoolean(KEY_SHOW_FAVORITES, showFavorites).apply();
    }

    /** Reads the stations JSON from the stations URL; null on any failure. */
    public static JSONObject loadStationsJson(Context context) {
        // A stored stations_url wins over the build's string resource; TestSite sets this key to
        // its local server before each test.
        String url = preferences(context).getString(KEY_STATIONS_URL, context.getString(R.string.stations_url));
        try {
            // ignoreContentType lets Jsoup return a JSON body instead of rejecting it as not HTML.
            // The 10000 ms timeout bounds the request. A 404 makes execute throw, and a cut-off
            // body makes the JSONObject constructor throw; both end in the catch.
            return new JSONObject(Jsoup.connect(url).ignoreContentType(true).timeout(10000).execute().body());
        } catch (Exception e) {
            Log.e(TAG, "loadStationsJson: " + e);
            return null;
        }
    }

    /**
     * For "a" the "abs:href" of the first link, for "img" the "src" of the first image, otherwise
     * the text of the first match; "" when nothing matches or anything throws.
     */
    public static String getTextFromTag(Element element, String tag) {
        try {
            // select takes a CSS query, so tag may be any selector; only the exact strings "a" and
            // "img" get the attribute treatment below.
            Elements found = element.select(tag);
            if (found.isEmpty())
                return "";
            if (tag.equals("a"))
                return found.select("a").first().attr("abs:href");
            if (tag.equals("img"))
                return found.select("img").first().attr("src");
            return found.get(0).text();
        } catch (Exception e) {
            Log.e(TAG, "getTextFromTag: exception = " + e);
            return "";
        }
    }
}
