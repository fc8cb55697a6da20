/*
 * Stand-in for the data backend of the app (app config, home rows, calendar, imprint/privacy/contact pages,
 * images, promotion video) and for the player library's media service (app data colours, movie token, poster,
 * subtitle and MPD files, licence endpoint), which can't be had here. It also answers the connectivity probe
 * that httpx sends after failures. JDK only; its data lives in stubs/server/data; paths in stubs/server/PATHS.md.
 * Broadcast times are kept as minute offsets from now and written relative to the current time.
 * The licence endpoint always refuses.
 *
 * Start: java stubs/server/stubserver/StubServer.java [port] [--data DIR] [--no-auth]
 * In-process: StubServer.start(port, dataDir) (returns the running HttpServer; stop it with stop(0)).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    public static final int DEFAULT_PORT = 8765;
    /** Must match the app's strings broadcastDataAuthName / broadcastDataAuthPass. */
    public static final String AUTH_NAME = "wse";
    public static final String AUTH_PASS = "stub-pass";

    /** The pattern the app reads first (DataVault.POSSIBLE_TIME_FORMATS), written in UTC. */
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX").withZone(ZoneOffset.UTC);
    private static final Pattern ROW = Pattern.compile("/data/rows/(\\d+)\\.json");
    private static final Pattern FILE = Pattern.compile("/(img|video|html|pit/mpd)/([A-Za-z0-9_-][A-Za-z0-9._-]*)");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    private final Path data;
    private final String authHeader;

    private StubServer(Path data, String authName, String authPass) {
        this.data = data;
        this.authHeader = authName == null || authPass == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((authName + ":" + authPass).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with Basic auth wse / stub-pass on the broadcast data. */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        return start(port, dataDir, AUTH_NAME, AUTH_PASS);
    }

    /** As above; a null name or pass turns the Basic auth check off. */
    public static HttpServer start(int port, Path dataDir, String authName, String authPass) throws IOException {
        StubServer stub = new StubServer(dataDir, authName, authPass);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        Path dir = Files.isDirectory(Paths.get("stubs/server/data")) ? Paths.get("stubs/server/data") : Paths.get("data");
        boolean auth = true;
        for (int i = 0; i < args.length; i++) {
            if ("--no-auth".equals(args[i])) auth = false;
            else if ("--data".equals(args[i]) && i + 1 < args.length) dir = Paths.get(args[++i]);
            else port = Integer.parseInt(args[i]);
        }
        HttpServer server = auth ? start(port, dir) : start(port, dir, null, null);
        System.out.println("Stub server on http://localhost:" + server.getAddress().getPort() + "/ data "
                + dir.toAbsolutePath() + (auth ? " auth " + AUTH_NAME + ":" + AUTH_PASS : " no auth"));
    }

    ////////////////////////////////////////////////////////////////////////
    /// requests
    ////////////////////////////////////////////////////////////////////////

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "method not allowed");
                return;
            }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                    ? ex.getRequestHeaders().getFirst("Host") : "localhost:" + ex.getLocalAddress().getPort()) + "/";
            Matcher m;
            if ("/generate_204".equals(path)) {
                ex.sendResponseHeaders(204, -1);
                ex.close();
            } else if ("/data/config.json".equals(path) || "/data/config-test.json".equals(path)) {
                send(ex, 200, "application/json", text(path.substring("/data/".length())).replace("${base}", base));
            } else if ((m = ROW.matcher(path)).matches()) {
                if (authorized(ex)) rowAssets(ex, Long.parseLong(m.group(1)), base);
            } else if ("/data/calendar.json".equals(path)) {
                if (authorized(ex)) calendarAssets(ex, query, base);
            } else if ("/pit/appdata".equals(path)) {
                send(ex, 200, "application/json", text("pit/appdata.json"));
            } else if ("/pit/token".equals(path)) {
                movieToken(ex, query.get("token"), base);
            } else if ("/pit/poster".equals(path) || "/pit/subtitle".equals(path)) {
                String id = query.get("id");
                if (id == null || !ID.matcher(id).matches()) send(ex, 400, "text/plain", "bad id");
                else file(ex, path.endsWith("poster") ? "pit/posters/" + id + ".png" : "pit/subtitles/" + id + ".srt");
            } else if ("/pit/license".equals(path)) {
                // The content licence check stays in force: this licence server never grants one.
                send(ex, 403, "text/plain", "licence refused");
            } else if ((m = FILE.matcher(path)).matches()) {
                if ("html".equals(m.group(1))) {
                    html(ex, m.group(2), base, query.get("feedbackData"));
                } else {
                    file(ex, m.group(1) + "/" + m.group(2));
                }
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (IllegalArgumentException | DateTimeParseException e) {
            send(ex, 400, "text/plain", "bad request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error: " + e);
        }
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        if (authHeader == null || authHeader.equals(ex.getRequestHeaders().getFirst("Authorization")))
            return true;
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"wse\"");
        send(ex, 401, "text/plain", "unauthorized");
        return false;
    }

    /** The broadcasts listed in the row, by start time, as [{"asset":{…}}]. */
    private void rowAssets(HttpExchange ex, long rowId, String base) throws IOException {
        List<Object> result = new ArrayList<>();
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        for (Map<String, Object> b : broadcasts(base)) {
            for (Object r : (List<?>) b.get("rows")) {
                if (((Number) r).longValue() == rowId) {
                    result.add(asset(b, now));
                }
            }
        }
        if (!rowIds().contains(rowId)) send(ex, 404, "text/plain", "unknown row " + rowId);
        else send(ex, 200, "application/json", Json.write(result));
    }

    /** The ids of the rows that the two config documents name. */
    private List<Long> rowIds() throws IOException {
        List<Long> ids = new ArrayList<>();
        for (String config : new String[] {"config.json", "config-test.json"}) {
            Map<?, ?> home = (Map<?, ?>) ((Map<?, ?>) Json.parse(text(config))).get("homescreen");
            for (Object row : (List<?>) home.get("slider")) ids.add(((Number) ((Map<?, ?>) row).get("id")).longValue());
        }
        return ids;
    }

    /**
     * The broadcasts available within windowOfAvailabilityStart..End (UTC, yyyy-MM-ddTHH:mm:ss; either may be
     * missing), by start time, cut to numberOfItems, then the page paginationOffset / paginationLimit.
     */
    private void calendarAssets(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        Instant from = q.containsKey("windowOfAvailabilityStart")
                ? LocalDateTime.parse(q.get("windowOfAvailabilityStart")).toInstant(ZoneOffset.UTC) : Instant.MIN;
        Instant to = q.containsKey("windowOfAvailabilityEnd")
                ? LocalDateTime.parse(q.get("windowOfAvailabilityEnd")).toInstant(ZoneOffset.UTC) : Instant.MAX;
        int count = number(q, "numberOfItems", Integer.MAX_VALUE), offset = number(q, "paginationOffset", 0),
                limit = number(q, "paginationLimit", Integer.MAX_VALUE);
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);

        List<Object> result = new ArrayList<>();
        for (Map<String, Object> b : broadcasts(base)) {
            Instant start = now.plus(((Number) b.get("start")).longValue(), ChronoUnit.MINUTES);
            Instant end = now.plus(((Number) b.get("end")).longValue(), ChronoUnit.MINUTES);
            if (end.isAfter(from) && start.isBefore(to)) result.add(asset(b, now));
        }
        result = result.subList(0, Math.min(result.size(), count));
        int first = Math.min(result.size(), offset);
        result = result.subList(first, (int) Math.min(result.size(), (long) first + limit));
        send(ex, 200, "application/json", Json.write(result));
    }

    /** A query number ≥ 0, or the default when it is missing. */
    private static int number(Map<String, String> q, String name, int def) {
        String v = q.get(name);
        if (v == null) return def;
        int n = Integer.parseInt(v);
        if (n < 0) throw new IllegalArgumentException(name + " < 0");
        return n;
    }

    /** Broadcasts from data/broadcasts.json, sorted by their start offset. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> broadcasts(String base) throws IOException {
        List<Map<String, Object>> list = (List<Map<String, Object>>) Json.parse(text("broadcasts.json").replace("${base}", base));
        list.sort(Comparator.comparingLong(b -> ((Number) b.get("start")).longValue()));
        return list;
    }

    /** {"asset": {…}} with the availability times written relative to now. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> asset(Map<String, Object> b, Instant now) {
        long start = ((Number) b.get("start")).longValue(), end = ((Number) b.get("end")).longValue();
        Map<String, Object> asset = new LinkedHashMap<>((Map<String, Object>) b.get("asset"));
        asset.put("availabilityStartTime", ISO.format(now.plus(start, ChronoUnit.MINUTES)));
        asset.put("availabilityEndTime", ISO.format(now.plus(end, ChronoUnit.MINUTES)));
        asset.put("durationSeconds", (end - start) * 60);
        Map<String, Object> wrap = new LinkedHashMap<>();
        wrap.put("asset", asset);
        return wrap;
    }

    /** Known hash → video url, encrypted flag, poster and subtitle urls from data/pit/movies.json; else 404. */
    @SuppressWarnings("unchecked")
    private void movieToken(HttpExchange ex, String token, String base) throws IOException {
        Map<String, Object> movie = token == null ? null
                : (Map<String, Object>) ((Map<String, Object>) Json.parse(text("pit/movies.json"))).get(token);
        if (movie == null) {
            send(ex, 404, "text/plain", "unknown token");
            return;
        }
        Map<String, Object> video = new LinkedHashMap<>();
        video.put("url", base + movie.get("video"));
        video.put("encrypted", Boolean.TRUE.equals(movie.get("encrypted")));
        if (movie.get("poster") != null) video.put("poster", base + "pit/poster?id=" + movie.get("poster"));
        video.put("title", movie.get("title"));
        List<Object> subtitles = new ArrayList<>();
        for (Map<String, Object> s : (List<Map<String, Object>>) movie.getOrDefault("subtitles", List.of())) {
            Map<String, Object> sub = new LinkedHashMap<>();
            sub.put("url", base + "pit/subtitle?id=" + s.get("id"));
            sub.put("language", s.get("language"));
            subtitles.add(sub);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("video", video);
        result.put("subtitles", subtitles);
        send(ex, 200, "application/json", Json.write(result));
    }

    /** An HTML page; the contact page shows the feedbackData the app sends. */
    private void html(HttpExchange ex, String name, String base, String feedback) throws IOException {
        if (!Files.isRegularFile(data.resolve("html").resolve(name))) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String fb = feedback == null ? "" : feedback.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
        send(ex, 200, "text/html", text("html/" + name).replace("${base}", base).replace("${feedbackData}", fb));
    }

    /** A binary file, with a single "bytes=a-b" range honoured (206). */
    private void file(HttpExchange ex, String name) throws IOException {
        Path p = data.resolve(name);
        if (!Files.isRegularFile(p)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        byte[] body = Files.readAllBytes(p);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".mpd") ? "application/dash+xml" : name.endsWith(".srt") ? "application/x-subrip"
                : "application/octet-stream";
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(ex, 416, "text/plain", "bad range");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(body, from, part, 0, part.length);
            send(ex, 206, type, part);
        } else {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            send(ex, 200, type, body);
        }
    }

    private String text(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    ////////////////////////////////////////////////////////////////////////
    /// JSON: objects → LinkedHashMap, arrays → ArrayList, numbers → Long or Double
    ////////////////////////////////////////////////////////////////////////

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.error("trailing data");
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                ws();
                if (peek('}')) return map;
                do {
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    map.put(key, value());
                    ws();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                ws();
                if (peek(']')) return list;
                do {
                    list.add(value());
                    ws();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw error("unexpected '" + c + "'");
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error("expected '" + c + "'");
        }

        private IllegalStateException error(String msg) {
            return new IllegalStateException("JSON: " + msg + " at " + i);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(e.getKey(), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(o, b);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(v);
            }
        }
    }
}
