// Stand-in, written for this project's tests, for the transit operator's public NextBus-style
// XML feed (agency "ccny"). It serves made-up data (no real data) read from a line-based file
// (see ccnytransit-feed-data.txt) and computes schedules and predictions from it and the clock.
// Run from the repo root: java stubs/feed/CCNYTransitFeedServer.java <port> [dataFile]
// Answers GET <any path>?command=<c>&a=ccny[&r=..&s=..&t=..] with commands routeList, routeConfig,
// predictions, schedule and vehicleLocations; any refused call gets HTTP 200 with <Error>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.Executors;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CCNYTransitFeedServer {
    static final String AGENCY = "ccny";
    static final ZoneId ZONE = ZoneId.of("America/New_York");
    static final String DEFAULT_DATA = "stubs/feed/ccnytransit-feed-data.txt";
    static final int MAX_PREDICTIONS = 5;

    record Stop(String tag, String title, String lat, String lon, String stopId) {}
    /** Times in minutes since midnight of the service day. */
    record Sched(String serviceClass, String scheduleClass, int first, int last, int headway) {}
    record Vehicle(String id, String route, String dirTag, String lat, String lon, String heading,
                   String speed, String predictable, long secsSinceReport) {}
    record Trip(int number, String block, int startMin) {}
    record Departure(long epochMs, Trip trip) {}

    static final class Route {
        final String tag, title;
        final List<Dir> dirs = new ArrayList<>();
        final List<Vehicle> vehicles = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        Route(String tag, String title) { this.tag = tag; this.title = title; }

        List<Stop> allStops() {
            Map<String, Stop> byTag = new LinkedHashMap<>();
            for (Dir d : dirs) for (Stop s : d.stops) byTag.putIfAbsent(s.tag(), s);
            return new ArrayList<>(byTag.values());
        }
    }

    static final class Dir {
        final Route route;
        final String tag, title, name;
        final List<Stop> stops = new ArrayList<>();
        final List<Integer> offsets = new ArrayList<>(); // minutes from the first stop; null = never served
        final List<Sched> scheds = new ArrayList<>();
        Dir(Route route, String tag, String title, String name) {
            this.route = route; this.tag = tag; this.title = title; this.name = name;
        }

        /** One trip per headway within the span; trip numbers are unique within the route. */
        List<Trip> trips(Sched s) {
            List<Trip> out = new ArrayList<>();
            int base = (route.dirs.indexOf(this) + 1) * 1000;
            for (int m = s.first(), n = 1; m <= s.last(); m += s.headway(), n++)
                out.add(new Trip(base + n, route.tag + "_" + (base + n), m));
            return out;
        }

        /** The trip's vehicle: cycle through the route's vehicles of this direction (else of the route). */
        String vehicleFor(Trip t) {
            List<Vehicle> vs = route.vehicles.stream().filter(v -> v.dirTag().equals(tag)).toList();
            if (vs.isEmpty()) vs = route.vehicles;
            return vs.isEmpty() ? "" : vs.get((t.number() % 1000 - 1) % vs.size()).id();
        }

        int indexOf(String stopTag) {
            for (int i = 0; i < stops.size(); i++) if (stops.get(i).tag().equals(stopTag)) return i;
            return -1;
        }
    }

    /** A refused call: answered as {@code <Error shouldRetry="false">}. */
    static final class Fail extends RuntimeException { Fail(String m) { super(m); } }

    static final Map<String, Route> routes = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/feed/CCNYTransitFeedServer.java <port> [dataFile]");
            System.exit(2);
        }
        load(Path.of(args.length > 1 ? args[1] : DEFAULT_DATA));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.createContext("/", CCNYTransitFeedServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    // ---- data file ----

    static void load(Path file) throws IOException {
        Map<String, Dir> dirs = new HashMap<>();
        int n = 0;
        for (String raw : Files.readAllLines(file, UTF_8)) {
            n++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s*\\|\\s*", -1);
            try {
                switch (f[0]) {
                    case "route" -> routes.put(f[1], new Route(f[1], f[2]));
                    case "dir" -> {
                        Route r = need(routes, f[1]);
                        Dir d = new Dir(r, f[2], f[3], f[4]);
                        r.dirs.add(d);
                        dirs.put(d.tag, d);
                    }
                    case "stop" -> {
                        Dir d = need(dirs, f[1]);
                        d.stops.add(new Stop(f[2], f[3], f[4], f[5], f[6]));
                        d.offsets.add(f[7].equals("--") ? null : Integer.parseInt(f[7]));
                    }
                    case "sched" -> need(dirs, f[1]).scheds.add(
                            new Sched(f[2], f[3], minutes(f[4]), minutes(f[5]), Integer.parseInt(f[6])));
                    case "vehicle" -> need(routes, f[2]).vehicles.add(new Vehicle(
                            f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], Long.parseLong(f[9])));
                    case "message" -> need(routes, f[1]).messages.add(f[2]);
                    default -> throw new IllegalArgumentException("unknown record kind " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + ":" + n + ": " + e + ": " + raw);
            }
        }
    }

    static <T> T need(Map<String, T> map, String key) {
        T v = map.get(key);
        if (v == null) throw new IllegalArgumentException("unknown tag " + key);
        return v;
    }

    static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    // ---- HTTP ----

    static void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            body = answer(query(ex.getRequestURI().getRawQuery()), ZonedDateTime.now(ZONE));
        } catch (Fail e) {
            body = error(e.getMessage());
        } catch (RuntimeException e) {
            body = error("internal error: " + e);
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body>\n" + body + "</body>\n").getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            q.putIfAbsent(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), UTF_8));
        }
        return q;
    }

    static String answer(Map<String, String> q, ZonedDateTime now) {
        String cmd = q.get("command"), a = q.get("a");
        if (cmd == null) throw new Fail("command parameter \"command\" must be specified");
        if (a == null) throw new Fail("agency parameter \"a\" must be specified");
        if (!a.equals(AGENCY)) throw new Fail("Agency parameter \"a=" + a + "\" is not valid.");
        return switch (cmd) {
            case "routeList" -> routeList();
            case "routeConfig" -> routeConfig(q.containsKey("r") ? List.of(route(q)) : routes.values());
            case "predictions" -> predictions(route(q), q.get("s"), now);
            case "schedule" -> schedule(route(q));
            case "vehicleLocations" -> vehicleLocations(route(q), q.get("t"), now);
            default -> throw new Fail("command \"" + cmd + "\" is not valid");
        };
    }

    static Route route(Map<String, String> q) {
        String r = q.get("r");
        if (r == null) throw new Fail("route parameter \"r\" must be specified");
        Route route = routes.get(r);
        if (route == null) throw new Fail("Could not get route because route r=" + r + " is not valid");
        return route;
    }

    // ---- commands ----

    static String routeList() {
        StringBuilder sb = new StringBuilder();
        for (Route r : routes.values()) sb.append(el("route", "tag", r.tag, "title", r.title));
        return sb.toString();
    }

    static String routeConfig(Collection<Route> rs) {
        StringBuilder sb = new StringBuilder();
        for (Route r : rs) {
            // Routes here carry only tag and title, and stops only the attributes listed; the
            // public NextBus routeConfig also gives color, oppositeColor, latMin, latMax, lonMin,
            // lonMax and path elements.
            sb.append(open("route", "tag", r.tag, "title", r.title));
            for (Stop s : r.allStops())
                sb.append(el("stop", "tag", s.tag(), "title", s.title(), "lat", s.lat(), "lon", s.lon(), "stopId", s.stopId()));
            for (Dir d : r.dirs) {
                sb.append(open("direction", "tag", d.tag, "title", d.title, "name", d.name, "useForUI", "true"));
                for (Stop s : d.stops) sb.append(el("stop", "tag", s.tag()));
                sb.append("</direction>\n");
            }
            sb.append("</route>\n");
        }
        return sb.toString();
    }

    static String predictions(Route r, String stopTag, ZonedDateTime now) {
        if (stopTag == null) throw new Fail("stop parameter \"s\" must be specified");
        Stop stop = r.allStops().stream().filter(s -> s.tag().equals(stopTag)).findFirst()
                .orElseThrow(() -> new Fail("Stop s=" + stopTag + " is not on route r=" + r.tag));
        long nowMs = now.toInstant().toEpochMilli();
        StringBuilder sb = new StringBuilder(open("predictions", "routeTag", r.tag, "routeTitle", r.title,
                "stopTag", stop.tag(), "stopTitle", stop.title()));
        for (Dir d : r.dirs) {
            int i = d.indexOf(stopTag);
            if (i < 0) continue;
            List<Departure> deps = departures(d, i, now);
            if (deps.isEmpty()) { sb.append(el("direction", "title", d.title)); continue; }
            sb.append(open("direction", "title", d.title));
            for (Departure dep : deps) {
                long secs = (dep.epochMs() - nowMs) / 1000;
                sb.append(el("prediction", "epochTime", "" + dep.epochMs(), "seconds", "" + secs,
                        "minutes", "" + secs / 60, "isDeparture", "" + (i == 0), "dirTag", d.tag,
                        "vehicle", d.vehicleFor(dep.trip()), "block", dep.trip().block(),
                        "tripTag", "" + dep.trip().number()));
            }
            sb.append("</direction>\n");
        }
        for (String m : r.messages) sb.append(el("message", "text", m));
        return sb.append("</predictions>\n").toString();
    }

    /** The next departures at stop i of d from now on, over yesterday's, today's and tomorrow's service. */
    static List<Departure> departures(Dir d, int i, ZonedDateTime now) {
        Integer off = d.offsets.get(i);
        List<Departure> out = new ArrayList<>();
        if (off == null) return out;
        long nowMs = now.toInstant().toEpochMilli();
        for (int day = -1; day <= 1; day++) {
            LocalDate date = now.toLocalDate().plusDays(day);
            for (Sched s : d.scheds) {
                if (!s.serviceClass().equals(serviceClass(date))) continue;
                for (Trip t : d.trips(s)) {
                    // wall-clock time of the service day (may roll into the next day), then to an instant
                    long ms = date.atStartOfDay().plusMinutes(t.startMin() + off).atZone(ZONE).toInstant().toEpochMilli();
                    if (ms >= nowMs) out.add(new Departure(ms, t));
                }
            }
        }
        out.sort(Comparator.comparingLong(Departure::epochMs));
        return out.subList(0, Math.min(MAX_PREDICTIONS, out.size()));
    }

    static String serviceClass(LocalDate date) {
        DayOfWeek w = date.getDayOfWeek();
        return w == DayOfWeek.SATURDAY || w == DayOfWeek.SUNDAY ? "wkend" : "wkd";
    }

    static String schedule(Route r) {
        StringBuilder sb = new StringBuilder();
        for (Dir d : r.dirs) for (Sched s : d.scheds) {
            sb.append(open("route", "tag", r.tag, "title", r.title, "scheduleClass", s.scheduleClass(),
                    "serviceClass", s.serviceClass(), "direction", d.title));
            sb.append("<header>");
            for (Stop st : d.stops) sb.append(open("stop", "tag", st.tag()).strip()).append(esc(st.title())).append("</stop>");
            sb.append("</header>\n");
            for (Trip t : d.trips(s)) {
                sb.append(open("tr", "blockID", t.block()).strip());
                for (int i = 0; i < d.stops.size(); i++) {
                    Integer off = d.offsets.get(i);
                    long ms = off == null ? -1 : (t.startMin() + off) * 60_000L;
                    sb.append(open("stop", "tag", d.stops.get(i).tag(), "epochTime", "" + ms).strip())
                      .append(off == null ? "--" : hms(ms)).append("</stop>");
                }
                sb.append("</tr>\n");
            }
            sb.append("</route>\n");
        }
        return sb.toString();
    }

    static String vehicleLocations(Route r, String t, ZonedDateTime now) {
        long since;
        try { since = t == null || t.isEmpty() ? 0 : Long.parseLong(t); }
        catch (NumberFormatException e) { throw new Fail("time parameter \"t=" + t + "\" is not valid"); }
        long nowMs = now.toInstant().toEpochMilli();
        StringBuilder sb = new StringBuilder();
        for (Vehicle v : r.vehicles) {
            // Each vehicle's secsSinceReport is fixed by the data file and never ages, and an
            // empty or zero t lists every vehicle; the public NextBus feed reports the real age
            // and, for t of 0, only the last 15 minutes.
            if (nowMs - v.secsSinceReport() * 1000 <= since) continue;
            sb.append(el("vehicle", "id", v.id(), "routeTag", v.route(), "dirTag", v.dirTag(), "lat", v.lat(),
                    "lon", v.lon(), "secsSinceReport", "" + v.secsSinceReport(), "predictable", v.predictable(),
                    "heading", v.heading(), "speedKmHr", v.speed()));
        }
        return sb.append(el("lastTime", "time", "" + nowMs)).toString();
    }

    // ---- XML helpers ----

    static String error(String text) { return "<Error shouldRetry=\"false\">" + esc(text) + "</Error>\n"; }

    static String hms(long ms) {
        long s = ms / 1000; // hours may pass 24 for a trip that runs past midnight
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    static String open(String name, String... kv) { return "<" + name + attrs(kv) + ">\n"; }
    static String el(String name, String... kv) { return "<" + name + attrs(kv) + "/>\n"; }

    static String attrs(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) sb.append(' ').append(kv[i]).append("=\"").append(esc(kv[i + 1])).append('"');
        return sb.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
