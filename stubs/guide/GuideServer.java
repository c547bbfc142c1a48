// Stand-in for the TV listings website that the app reads its stations, schedules, show pages and
// logos from, which can't be had here. It builds every answer from a plain listings file and the
// request, with links to its own host and port.
//
// Run: java stubs/guide/GuideServer.java <listings file> [port]   (port 8080 by default)
//
// The listings file: "station <name> | <#rrggbb>" starts a station; each line under it is a show,
// "<days> | <H:mm> | <title> | <content types, comma separated> | <description>", where <days> is
// "daily" or days and ranges such as "Mon-Fri,Sun". Lines starting with # are comments.
//
// GET /stations.json                the stations: {"programe":[{"name","logo","link"}]}
// GET /station/<id>[?dt=YYYY-MM-D]  the schedule of today, or of that date
// GET /show/<id>/<n>                the page of the station's n-th show
// GET /logo/<id>.png                a logo of one solid colour
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.imageio.ImageIO;

public class GuideServer {
    /**
     * Formats a start such as 19:05 as "7:05 PM", which callers lowercase to "7:05 pm";
     * Locale.ENGLISH keeps the AM/PM markers in English whatever the machine's locale is.
     */
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);

    /**
     * days keeps the spec text as written, for show pages, while on is the parsed set that
     * schedules filter by; types may be empty.
     */
    record Show(String days, Set<DayOfWeek> on, LocalTime start, String title, List<String> types,
                String description) {
    }

    /**
     * id comes from the name and appears in every URL; shows stay in file order, and a show's
     * index in that list is its number in /show links.
     */
    record Station(String id, String name, Color colour, List<Show> shows) {
    }

    public static void main(String[] args) throws IOException {
        // Set before the listings are read and any logo is drawn, so images can be made on a
        // machine with no display.
        System.setProperty("java.awt.headless", "true");
        // args[0] is required; a file that can't be read or parsed ends the program before the
        // server starts.
        List<Station> stations = read(Path.of(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        // A backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        // One handler serves every path and answer picks the response; try-with-resources closes
        // the exchange after each request, even when answer throws, and a RuntimeException is only
        // printed.
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange, stations);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println(stations.size() + " stations at http://localhost:" + port + "/stations.json");
    }

    static List<Station> read(Path file) throws IOException {
        List<Station> stations = new ArrayList<>();
        // A show line is added to the most recent station line, so one that comes before any
        // station line throws IndexOutOfBoundsException.
        for (String line : Files.readAllLines(file)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            // The -1 limit keeps trailing empty fields, so a show with an empty description still
            // has f[4]; a show line with fewer than five fields throws.
            String[] f = line.split("\\|", -1);
            if (line.startsWith("station ")) {
                String name = f[0].substring("station ".length()).trim();
                // Runs of anything but lowercase letters and digits become one dash, so "Channel
                // One HD" gives "channel-one-hd".
                String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
                // Color.decode takes "#rrggbb"; a malformed colour throws NumberFormatException.
                stations.add(new Station(id, name, Color.decode(f[1].trim()), new ArrayList<>()));
            } else {
                // Blank entries are dropped, so "Film, ,Drama" gives [Film, Drama].
                List<String> types = new ArrayList<>();
                for (String type : f[3].split(","))
                    if (!type.isBlank())
                        types.add(type.trim());
                // "H:mm" takes one- or two-digit hours, so both "7:05" and "19:05" parse, but
                // minutes need two digits.
                stations.get(stations.size() - 1).shows().add(new Show(f[0].trim(), days(f[0]),
                        LocalTime.parse(f[1].trim(), DateTimeFormatter.ofPattern("H:mm")), f[2].trim(), types,
                        f[4].trim()));
            }
        }
        return stations;
    }

    /**
     * "Mon-Fri,Sun" gives Monday to Friday plus Sunday; a single day is a range whose two ends are
     * equal, and because plus(1) wraps Sunday to Monday, "Sat-Mon" gives Saturday, Sunday and
     * Monday.
     */
    static Set<DayOfWeek> days(String spec) {
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        if (spec.trim().equalsIgnoreCase("daily"))
            return EnumSet.allOf(DayOfWeek.class);
        for (String part : spec.split(",")) {
            String[] range = part.trim().split("-");
            DayOfWeek from = day(range[0]), to = day(range[range.length - 1]);
            for (DayOfWeek d = from; ; d = d.plus(1)) {
                days.add(d);
                if (d == to)
                    break;
            }
        }
        return days;
    }

    /**
     * Matches a case-insensitive prefix in enum order, Monday first, so "T" gives Tuesday, not
     * Thursday, and "S" gives Saturday.
     */
    static DayOfWeek day(String name) {
        for (DayOfWeek d : DayOfWeek.values())
            if (d.name().startsWith(name.trim().toUpperCase(Locale.ROOT)))
                return d;
        throw new IllegalArgumentException("not a day: " + name);
    }

    static void answer(HttpExchange exchange, List<Station> stations) throws IOException {
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        // "/station/abc" splits to ["", "station", "abc"], which is why the first segment is
        // path[1] and the routes test lengths 2, 3 and 4.
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = exchange.getRequestURI().getQuery();
        if (path.length == 2 && path[1].equals("stations.json")) {
            StringBuilder json = new StringBuilder("{\"programe\":[");
            for (Station s : stations)
                json.append(s == stations.get(0) ? "" : ",").append("{\"name\":").append(quote(s.name()))
                        .append(",\"logo\":").append(quote(host + "/logo/" + s.id() + ".png"))
                        .append(",\"link\":").append(quote(host + "/station/" + s.id())).append('}');
            send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Station station = null;
        // path[2] may be the id or the id plus ".png" for any route, and when two stations share
        // an id the later one wins.
        for (Station s : stations)
            if (path.length > 2 && (s.id().equals(path[2]) || (s.id() + ".png").equals(path[2])))
                station = s;
        // An unknown station gives 404 before the route is looked at.
        if (station == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 3 && path[1].equals("station")) {
            // A malformed dt makes date throw, and main's handler prints the exception.
            sendHtml(exchange, schedule(station, date(query), host));
        } else if (path.length == 4 && path[1].equals("show") && path[3].matches("\\d+")
                && Integer.parseInt(path[3]) < station.shows().size()) {
            sendHtml(exchange, showPage(station, station.shows().get(Integer.parseInt(path[3]))));
        } else if (path.length == 3 && path[1].equals("logo")) {
            // A 64 by 64 image filled pixel by pixel with the station colour; TYPE_INT_RGB ignores
            // the alpha byte of getRGB.
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < 64; y++)
                    image.setRGB(x, y, station.colour().getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The date of "dt=YYYY-MM-D" in the query, or today. */
    static LocalDate date(String query) {
        // The value is not URL-decoded; month and day need no leading zeros, and numbers out of
        // range throw DateTimeException. Without dt, today is taken in the system's default zone.
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith("dt=")) {
                    String[] ymd = pair.substring(3).split("-");
                    return LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
                }
        return LocalDate.now();
    }

    static String schedule(Station station, LocalDate date, String host) {
        StringBuilder html = new StringBuilder("<html><body><h2>").append(escape(station.name())).append(", ")
                .append(date).append("</h2><table class=\"table table-hover\"><tbody>\n");
        // Only shows whose day set holds the date's weekday are listed, sorted by start; the
        // Details link uses the index in the file-ordered list, not the sorted position, so it is
        // the index that answer's /show route looks up.
        station.shows().stream().filter(show -> show.on().contains(date.getDayOfWeek()))
                .sorted(Comparator.comparing(Show::start))
                .forEach(show -> html.append("<tr><td><h5>").append(show.start().format(HOUR).toLowerCase(Locale.ROOT))
                        .append("</h5></td><td><h5>").append(escape(show.title())).append("</h5><a href=\"")
                        .append(host).append("/show/").append(station.id()).append('/')
                        .append(station.shows().indexOf(show)).append("\">Details</a></td></tr>\n"));
        return html.append("</tbody></table></body></html>").toString();
    }

    /** The first tab pane names the station; the next carry the show, one content type each. */
    static String showPage(Station station, Show show) {
        // The days spec and start time head every pane of the show, so each type pane repeats
        // them.
        String info = "<h4>" + escape(show.title()) + "</h4><h5>" + escape(show.days()) + " "
                + show.start().format(HOUR).toLowerCase(Locale.ROOT) + "</h5>";
        StringBuilder html = new StringBuilder("<html><body><div class=\"tab-content\">\n<div class=\"tab-pane active\"><h3>")
                .append(escape(station.name())).append("</h3></div>\n<div class=\"tab-pane\">").append(info)
                .append("<p>").append(escape(show.description())).append("</p>");
        // The first type goes into the pane with the description, and each later type opens a new
        // pane: types [Film, Drama] give the station pane, then info, description and Film, then
        // info and Drama. With no types, only the description pane follows the station.
        for (int i = 0; i < show.types().size(); i++)
            html.append(i == 0 ? "" : "</div>\n<div class=\"tab-pane\">" + info)
                    .append("<a class=\"btn btn-small\">").append(escape(show.types().get(i))).append("</a>");
        return html.append("</div>\n</div></body></html>").toString();
    }

    static String escape(String text) {
        // & is replaced first, or the ampersands of the entities added after it would be escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String quote(String text) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void sendHtml(HttpExchange exchange, String html) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Headers go out with this call, so Content-Type must be set before it; the length comes
        // from the byte array, and closing the body stream ends the response.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
