/*
 * Serves a station listing over HTTP on a free local port with the JDK's HttpServer, and points
 * the app's stations_url preference at it. The constructor builds stations.json in the "programe"
 * shape the app reads, plus one schedule page per station. Tests then change pages or set slow
 * while the server runs, hence the concurrent map, copy-on-write list and volatile field. It also
 * fixes local time at noon through the time zone. The static helpers start the activity, pump the
 * main looper and read list rows. close stops the server and restores the zone.
 */
package com.zenmedor.tvguide;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.zenmedor.tvguide.common.TvGuideUtils;
import com.zenmedor.tvguideuk.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The tests' own listings site on a local port: the pages that a test puts by path (others
 * answer 404; a page put by path and query is served for that query) and the requests made, the
 * slow one answered a second late. Each station gets a schedule at /station/<name> with shows at
 * 11:00 am, 12 pm and 7:30pm around a one-cell row, linked to /show/<name>/0 to 2. While it runs,
 * the local time is made noon, so the 12 pm show is on air.
 */
public class TestSite implements AutoCloseable {
    public final Map<String, String> pages = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Compared with the full request URI, path plus query, so one dated request can be slowed
     * alone.
     */
    public volatile String slow;
    private final HttpServer server;
    /**
     * Captured before useNoon replaces the default zone; close puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    public TestSite(String... stations) throws IOException {
        // Before anything reads the clock, so every Calendar in the test sees noon.
        useNoon();
        // Port 0 lets the system pick a free port; url reads the real one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            if (uri.equals(slow))
                LockSupport.parkNanos(Duration.ofSeconds(1).toNanos());
            // The exact URI wins, then the path alone, so "/station/alpha?dt=…" gets the plain
            // schedule unless that query has a page of its own.
            String page = pages.getOrDefault(uri, pages.get(exchange.getRequestURI().getPath()));
            byte[] body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
            // The length is in bytes of the UTF-8 body, not characters.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        StringBuilder json = new StringBuilder("{\"programe\":[");
        for (String name : stations) {
            String path = "/station/" + name.toLowerCase();
            // No comma before the first entry, so the array stays valid JSON.
            json.append(name.equals(stations[0]) ? "" : ",").append("{\"name\":\"").append(name)
                    .append("\",\"logo\":\"").append(url("/logo.png")).append("\",\"link\":\"").append(url(path)).append("\"}");
            pages.put(path, schedule(name.toLowerCase()));
        }
        pages.put("/stations.json", json.append("]}").toString());
        // commit rather than apply, so the URL is written before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(TvGuideUtils.KEY_STATIONS_URL, url("/stations.json")).commit();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static String schedule(String id) {
        // Each show row holds the hour in the first cell's h5, and the name plus a relative "more"
        // link in the second.
        StringBuilder html = new StringBuilder("<table class=\"table table-hover\"><tbody>");
        String[][] shows = {{"11:00 am", "Morning"}, {"12 pm", "Noon"}, {"7:30pm", "Evening"}};
        for (int i = 0; i < shows.length; i++) {
            // A single spanning cell sits before the third show.
            if (i == 2)
                html.append("<tr><td colspan=\"2\">Tonight</td></tr>");
            html.append("<tr><td><h5>").append(shows[i][0]).append("</h5></td><td><h5>").append(shows[i][1])
                    .append("</h5><a href=\"/show/").append(id).append('/').append(i).append("\">more</a></td></tr>");
        }
        return html.append("</tbody></table>").toString();
    }

    /**
     * Makes the default time zone one in which it is now 12:00. The clock is read through Instant,
     * as Robolectric turns System.currentTimeMillis in test code to its own clock.
     */
    public static void useNoon() {
        // Milliseconds since midnight UTC, read from the real clock.
        long now = Instant.now().toEpochMilli() % Duration.ofDays(1).toMillis();
        // At 09:00 UTC, now is 32400000 and the offset 43200000 - 32400000 = 10800000 (+3 h), so
        // local time reads 12:00. After noon UTC the offset is negative, never reaching -12 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (Duration.ofHours(12).toMillis() - now), "Noon"));
    }

    @Override
    public void close() {
        server.stop(0);
        TimeZone.setDefault(zone);
    }

    public static MainActivity start() {
        // setup runs create, start and resume and makes the window visible, so the fragments'
        // views exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Turns the main looper while background loads land, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The 15-second limit is real time, not Robolectric's clock.
        for (Instant end = Instant.now().plusSeconds(15); Instant.now().isBefore(end); ) {
            // Advances Robolectric's clock 50 ms and runs the main-thread tasks due by then, such
            // as results posted by background loads.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                if (condition.getAsBoolean())
                    return;
                Thread.sleep(20);
            } catch (RuntimeException | InterruptedException e) {
                // not there yet
            }
        }
        fail("timed out");
    }

    /** The fragment shown on top. */
    public static Fragment top(MainActivity activity) {
        // With several fragments in the container, findFragmentById returns the one added last,
        // e.g. a schedule over the list.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static RecyclerView list(MainActivity activity) {
        return top(activity).getView().findViewById(R.id.list);
    }

    /** The text of the view with that id in each row of the list, in order. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Every row must be laid out; an off-screen row gives a null holder and a
        // NullPointerException, which waitFor treats as not yet.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        return texts;
    }
}
