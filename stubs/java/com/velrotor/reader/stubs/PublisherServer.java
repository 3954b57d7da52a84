package com.velrotor.reader.stubs;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;
import java.util.zip.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the publisher's server, not the real service: answers the app's URLs on 127.0.0.1:8765
 * from the data files in stubs/data/ and the request's parameters.
 */
public class PublisherServer {

    public static final String BASE = "http://127.0.0.1:8765";
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", KEY = "com.velrotor.reader.stubs.",
            FIELDS = "customer catalog published pages version width height bytes folderID type edition";
    /** Shared by the copies Robolectric's class loaders make of this class. */
    static final Properties SHARED = System.getProperties();

    final HttpServer http;

    PublisherServer(HttpServer http) {
        this.http = http;
    }

    public static PublisherServer start() {
        synchronized (SHARED) {
            HttpServer http = (HttpServer) SHARED.get(KEY + "server");
            if (http == null) {
                try {
                    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot bind " + BASE, e);
                }
                http.createContext("/", PublisherServer::handle);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "publisher-server");
                    t.setDaemon(true);
                    return t;
                }));
                http.start();
                SHARED.put(KEY + "server", http);
            }
            return new PublisherServer(http);
        }
    }

    public void stop() {
        synchronized (SHARED) {
            SHARED.remove(KEY + "server", http);
            http.stop(0);
        }
    }

    public static int getPullNotificationReports(int id) {
        return counts().getOrDefault(String.valueOf(id), 0);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Integer> counts() {
        return (Map<String, Integer>) SHARED.computeIfAbsent(KEY + "pull_counts", k -> new ConcurrentHashMap<String, Integer>());
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Publisher server stand-in on " + BASE);
        new CountDownLatch(1).await();
    }

    static class NotFound extends RuntimeException {
        NotFound(String why) {
            super(why);
        }
    }

    /** The query, or a row of a data file. */
    static class Row extends HashMap<String, String> {
        int getInt(String key) {
            return Integer.parseInt(get(key));
        }

        boolean demo() {
            return "true".equals(get("demo"));
        }
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), plain = "text/plain; charset=utf-8";
        try {
            Row q = new Row();
            for (String pair : Objects.toString(x.getRequestURI().getRawQuery(), "").split("&")) {
                String[] kv = pair.split("=", 2);
                if (!pair.isEmpty()) q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            String customer = q.get("customer");
            Object body = switch (path) {
                case "/provisionals" -> provisionals(q);
                case "/demo" -> items(empty(customer) ? List.of() : select(true, customer, null).stream().limit(1).toList());
                case "/authenticate" -> authenticate(q);
                case "/page", "/frontpage" -> page(q, path.equals("/frontpage"));
                case "/content" -> content(issue(q, 1, "unknown catalog"));
                case "/pull_notification" -> pullNotification(customer, q.get("id"));
                case "/validate_user" -> validateUser(q);
                case "/rss", "/rss_image" -> rss(path.equals("/rss_image"));
                case "/editions" -> edition(lines("editions.txt"), 0, customer);
                case "/youtube" -> Files.readString(Path.of("stubs/data/youtube.json"));
                case "/info", "/help", "/contact", "/webtv" -> {
                    Row page = webPage(path, q.get("version"));
                    yield html(page.get("title"), page.get("text"));
                }
                case "/article" -> article(q);
                case "/live.mp4" -> "\0\0\0\u0014ftypisom\0\0\0\u0001isom".getBytes(UTF_8); // an MP4 "ftyp" box
                case "/image" -> png(number(q.get("w"), 10, 100), number(q.get("h"), 10, 100), number(q.get("color"), 16, 0xcccccc) & 0xffffff);
                default -> throw new NotFound("no such page");
            };
            // a text answer's type (HTML, XML or JSON) follows from its first characters
            send(x, HttpURLConnection.HTTP_OK, body instanceof String s ? (s.startsWith("<!") ? "text/html" : !s.startsWith("<") ? "application/json"
                    : path.startsWith("/rss") ? "application/rss+xml" : "text/xml") + "; charset=utf-8"
                    : path.endsWith(".mp4") ? "video/mp4" : "image/png", body);
        } catch (NotFound e) {
            send(x, HttpURLConnection.HTTP_NOT_FOUND, plain, e.getMessage());
        } catch (RuntimeException e) {
            send(x, HttpURLConnection.HTTP_INTERNAL_ERROR, plain, String.valueOf(e));
        } finally {
            x.close();
        }
    }

    static void send(HttpExchange x, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] bytes ? bytes : body.toString().getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    /** The customer's issues in the folder (empty: any), newest first. */
    static List<Row> select(boolean demo, String customer, String folder) {
        return table("issues.txt").stream().filter(i -> i.demo() == demo && matches(customer, i.get("customer")) && matches(folder, i.get("folderID")))
                .sorted(Comparator.comparing((Row i) -> i.get("published")).reversed()).toList();
    }

    static boolean matches(String wanted, String value) {
        return empty(wanted) || wanted.equals(value);
    }

    /** The query's issue if it has the page; else a 404 saying why, or null. */
    static Row issue(Row q, int page, String why) {
        Row i = table("issues.txt").stream().filter(r -> r.get("catalog").equals(q.get("catalog")) && matches(q.get("customer"), r.get("customer")))
                .findFirst().filter(r -> page >= 1 && page <= r.getInt("pages")).orElse(null);
        if (i == null && why != null) throw new NotFound(why);
        return i;
    }

    static String url(Row i, String path) {
        return BASE + path + "?customer=" + i.get("customer") + "&catalog=" + i.get("catalog");
    }

    static String items(List<Row> issues) {
        List<String> items = new ArrayList<>();
        for (Row i : issues) {
            List<Object> kv = new ArrayList<>(), fronts = new ArrayList<>();
            for (String key : (FIELDS + " title").split(" ")) {
                kv.addAll(List.of(key, key.matches("catalog|pages|version|width|height|bytes") ? i.getInt(key) : i.get(key)));
            }
            for (String[] s : sections(i)) fronts.add(obj("page", Integer.valueOf(s[0]), "url", url(i, "/frontpage") + "&page=" + s[0]));
            kv.addAll(List.of("demo", i.demo(), "frontpages", fronts));
            items.add(obj(kv.toArray()));
        }
        return obj("items", items);
    }

    /**
     * A page of 10 issues, newest first: without a date the newest; with one, that date's issues, then the
     * nearest older ones and after them the nearest newer ("past"), the nearest newer and then older ("future")
     * or, without a bias, up to 5 newer, the older ones and then the rest of the newer.
     */
    static String provisionals(Row q) {
        String date = q.get("date"), bias = String.valueOf(q.get("bias"));
        List<Row> issues = select(false, q.get("customer"), q.get("folder"));
        if (!empty(date)) {
            List<Row> answer = new ArrayList<>(issues.stream().filter(i -> i.get("published").equals(date)).toList());
            List<Row> newer = new ArrayList<>(issues.stream().filter(i -> i.get("published").compareTo(date) > 0).toList());
            List<Row> older = issues.stream().filter(i -> i.get("published").compareTo(date) < 0).toList();
            Collections.reverse(newer);
            int first = bias.equals("past") ? 0 : bias.equals("future") ? newer.size() : Math.min(newer.size(), 5);
            answer.addAll(newer.subList(0, first));
            answer.addAll(older);
            answer.addAll(newer.subList(first, newer.size()));
            issues = answer.stream().limit(10).sorted(Comparator.comparing((Row i) -> i.get("published")).reversed()).toList();
        }
        return items(issues.stream().limit(10).toList());
    }

    static String authenticate(Row q) {
        Row i = issue(q, 1, null);
        String error = i != null ? null : "Unknown catalog " + q.get("catalog") + " for customer " + q.get("customer");
        List<Object> kv = new ArrayList<>(Arrays.asList("error", error, "message", error, "reason", i == null ? null : i.demo() ? "demo" : "free"));
        for (String kind : List.of("vector", "backdrop", "teaser", "archive")) {
            kv.addAll(List.of(kind, i != null && hasKind(i, kind) ? url(i, "/page") + "&kind=" + kind + "&page=%d" : ""));
        }
        return obj(kv.toArray());
    }

    static boolean hasKind(Row i, String kind) {
        return kind.equals("teaser") || ("archive".equals(i.get("type")) ? kind.equals("archive") : kind.matches("vector|backdrop"));
    }

    static Object page(Row q, boolean front) throws IOException {
        int page = number(q.get("page"), 10, front ? 1 : 0);
        Row i = issue(q, page, front ? "no such front page" : "no such page");
        String kind = front ? "front" : String.valueOf(q.get("kind"));
        if (!front && !hasKind(i, kind)) throw new NotFound("no such page");
        int w = i.getInt("width"), h = i.getInt("height"), scale = front ? 2 : kind.equals("teaser") ? 4 : 1;
        if (!kind.equals("vector")) return png(w / scale, h / scale, pageColour(i, page));
        StringBuilder sb = new StringBuilder(XML + "<page" + attrs("number", page, "width", w, "height", h) + ">\n");
        for (int k = 2 * page - 1; k <= 2 * page; k++) {
            sb.append("  <text x=\"0.1\" y=\"" + (k % 2 == 1 ? "0.1" : "0.55") + "\">" + esc(title(i, k)) + "</text>\n");
        }
        return sb + "</page>\n";
    }

    static List<String[]> sections(Row i) {
        return Stream.of(i.get("sections").split(";")).map(s -> s.split(":", 2)).toList();
    }

    static int section(Row i, int page) {
        int n = sections(i).size() - 1;
        while (n > 0 && Integer.parseInt(sections(i).get(n)[0]) > page) n--;
        return n;
    }

    /** Article k (from 1) is on page (k + 1) / 2, in the last section starting at or before it. */
    static String title(Row i, int k) {
        int page = (k + 1) / 2;
        return i.get("title") + ": " + sections(i).get(section(i, page))[1] + " story " + k + " (page " + page + ")";
    }

    static String text(Row i, int k) {
        return "Report " + k + " of the " + i.get("edition") + " " + i.get("folderID") + " edition for " + i.get("customer")
                + ", published " + i.get("published") + ".";
    }

    static String content(Row i) {
        String folder = i.get("folderID");
        StringBuilder sb = new StringBuilder(XML + "<catalog");
        for (String key : FIELDS.split(" ")) sb.append(attrs(key, i.get(key)));
        sb.append(">\n  <category" + attrs("id", 1, "name", folder.substring(0, 1).toUpperCase() + folder.substring(1)) + "/>\n");
        List<String[]> sections = sections(i);
        for (int n = 0; n < sections.size(); n++) {
            sb.append("  <section" + attrs("id", n + 1, "name", sections.get(n)[1], "page", sections.get(n)[0], "category", 1) + "/>\n");
        }
        for (int k = 1; k <= 2 * i.getInt("pages"); k++) {
            int page = (k + 1) / 2;
            String id = i.get("catalog") + "-" + k;
            sb.append("  <article" + attrs("id", id, "refid", i.get("customer") + "/" + page + "/" + id, "page", page, "section", section(i, page) + 1,
                    "title", title(i, k), "link", url(i, "/article") + "&id=" + id) + ">\n    <text>" + esc(text(i, k)) + "</text>\n    <image"
                    + attrs("url", BASE + "/image?w=300&h=200&color=" + String.format("%06x", pageColour(i, page)), "caption", "Picture for story " + k)
                    + "/>\n    <hitzone x=\"0.1\" y=\"" + (k % 2 == 1 ? "0.1" : "0.55") + "\" width=\"0.8\" height=\"0.35\"/>\n  </article>\n");
        }
        if (i.getInt("pages") >= 2) sb.append("  <enrichment id=\"e1\" page=\"2\" type=\"video\" url=\"" + BASE + "/live.mp4\"/>\n");
        return sb + "</catalog>\n";
    }

    /** RSS item n (rss=n) or an issue's article (id=catalog-k). */
    static String article(Row q) {
        if (q.get("rss") != null) {
            List<Row> rss = table("rss.txt");
            int n = number(q.get("rss"), 10, 0);
            if (n < 1 || n > rss.size()) throw new NotFound("no such article");
            return html(rss.get(n - 1).get("title"), rss.get(n - 1).get("description"));
        }
        String id = String.valueOf(q.get("id")), prefix = q.get("catalog") + "-";
        int k = id.startsWith(prefix) ? number(id.substring(prefix.length()), 10, 0) : 0;
        Row i = issue(q, (k + 1) / 2, "no such article");
        return html(title(i, k), text(i, k));
    }

    /** The customer's current notice, or (with an id) a report that the notice was seen. */
    static String pullNotification(String customer, String id) {
        if (empty(id)) {
            Row current = table("notification.txt").stream().filter(r -> r.get("customer").equals(customer)).findFirst()
                    .orElseThrow(() -> new NotFound("no notice"));
            return obj("id", current.getInt("id"), "message", current.get("message"));
        }
        int n = number(id, 10, 0);
        return obj("id", n, "count", counts().merge(String.valueOf(n), 1, Integer::sum));
    }

    static String validateUser(Row q) {
        String email = q.get("email"), password = q.get("password"), message = "Please enter your e-mail and password.";
        if (!empty(email) && !empty(password)) {
            message = "Unknown e-mail or wrong password.";
            for (Row u : table("users.txt")) {
                if (!u.get("email").equalsIgnoreCase(email) || !u.get("password").equals(password)) continue;
                if (!matches(u.get("subscription"), q.get("subscription"))) {
                    message = "Please enter your subscription number.";
                } else if (!matches(u.get("customer"), q.get("customer"))) {
                    message = "Your subscription is for the region " + u.get("customer") + ".";
                } else {
                    return obj("access_granted", true, "reason", "subscriber", "message", u.get("message"));
                }
            }
        }
        return obj("access_granted", false, "reason", "refused", "message", message);
    }

    static String rss(boolean images) {
        List<Row> items = table(images ? "rss_image.txt" : "rss.txt");
        Row channel = webPage(images ? "/rss_image" : "/rss", null);
        StringBuilder sb = new StringBuilder(XML + "<rss version=\"2.0\">\n<channel>\n  <title>" + esc(channel.get("title"))
                + "</title>\n  <link>" + BASE + "/webtv</link>\n  <description>" + esc(channel.get("text")) + "</description>\n");
        for (int n = 0; n < items.size(); n++) {
            Row it = items.get(n);
            String image = BASE + "/image?w=" + it.getOrDefault("width", "320") + "&h=" + it.getOrDefault("height", "180") + "&color=" + it.get("color");
            sb.append("  <item>\n    <title>" + esc(it.get("title")) + "</title>\n    <link>" + esc(images ? image : BASE + "/article?rss=" + (n + 1))
                    + "</link>\n    <description>" + esc(it.get("description")) + "</description>\n    <pubDate>"
                    + java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            LocalDateTime.parse(it.get("published").replace(' ', 'T')).atOffset(ZoneOffset.UTC))
                    + "</pubDate>\n    <enclosure" + attrs("url", image, "type", "image/png", "length", 0) + "/>\n  </item>\n");
        }
        return sb + "</channel>\n</rss>\n";
    }

    /** The path's row of pages.txt, with the request's version in place of {version}. */
    static Row webPage(String path, String version) {
        Row page = table("pages.txt").stream().filter(r -> r.get("path").equals(path)).findFirst().orElseThrow(() -> new NotFound("no such page"));
        page.put("text", page.get("text").replace("{version}", String.valueOf(version)));
        return page;
    }

    /** The edition tree node on lines[at]; its children are indented one level (2 spaces) more (see editions.txt). */
    static String edition(List<String> lines, int at, String customer) {
        String[] f = lines.get(at).trim().split("\\|", -1);
        List<String> children = new ArrayList<>();
        for (int n = at + 1, depth = indent(lines.get(at)); n < lines.size() && indent(lines.get(n)) > depth; n++) {
            if (indent(lines.get(n)) == depth + 2) children.add(edition(lines, n, customer));
        }
        List<Row> newest = select(false, customer, f[1]), any = newest.isEmpty() ? select(false, customer, "") : newest;
        return obj("id", Integer.valueOf(f[0]), "folderID", f[1], "title", f[2],
                "date", any.isEmpty() ? "" : any.get(0).get("published").replace("-", ""),
                "image", newest.isEmpty() ? BASE + "/image?w=300&h=400&color=999999" : url(newest.get(0), "/frontpage") + "&page=1", "editions", children);
    }

    static int indent(String line) {
        return line.length() - line.stripLeading().length();
    }

    static List<String> lines(String name) {
        try {
            return Files.readAllLines(Path.of("stubs/data", name)).stream().filter(line -> !line.trim().matches("(#.*)?")).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A '|'-separated table whose first line names the fields. */
    static List<Row> table(String name) {
        List<String> lines = lines(name);
        String[] header = lines.get(0).split("\\|", -1);
        List<Row> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\\|", -1);
            Row row = new Row();
            for (int n = 0; n < header.length; n++) row.put(header[n].trim(), n < cells.length ? cells[n].trim() : "");
            if (row.containsKey("pages")) row.put("bytes", String.valueOf(row.getInt("pages") * 12000));
            rows.add(row);
        }
        return rows;
    }

    /** Missing, empty and "null" (a null formatted into a URL) all count as empty. */
    static boolean empty(String s) {
        return s == null || s.isEmpty() || s.equals("null");
    }

    static int number(String s, int radix, int fallback) {
        try {
            return Integer.parseInt(s, radix);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** JSON of key/value pairs: Strings quoted, Lists of JSON as arrays, the rest as is. */
    static String obj(Object... kv) {
        StringJoiner json = new StringJoiner(",", "{", "}");
        for (int n = 0; n < kv.length; n += 2) {
            Object v = kv[n + 1];
            json.add(quote(kv[n]) + ":" + (v instanceof String s ? quote(s)
                    : v instanceof List<?> l ? l.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]")) : v));
        }
        return json.toString();
    }

    static String quote(Object s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toString().toCharArray()) sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
        return sb.append('"').toString();
    }

    static String attrs(Object... kv) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < kv.length; n += 2) sb.append(" " + kv[n] + "=\"" + esc(String.valueOf(kv[n + 1])) + "\"");
        return sb.toString();
    }

    static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String html(String title, String text) {
        return "<!DOCTYPE html>\n<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><p>" + esc(text)
                + "</p></body></html>\n";
    }

    static int pageColour(Row i, int page) {
        int rgb = number(i.get("color"), 16, 0x777777) & 0xffffff, result = 0;
        for (int shift = 0; shift <= 16; shift += 8) result |= Math.min(255, ((rgb >> shift) & 0xff) + (page - 1) % 4 * 40) << shift;
        return result;
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        w = Math.max(1, Math.min(w, 2000));
        h = Math.max(1, Math.min(h, 2000));
        byte[] row = new byte[1 + 3 * w];
        for (int n = 0; n < 3 * w; n++) row[1 + n] = (byte) (rgb >> (16 - 8 * (n % 3)));
        ByteArrayOutputStream pixels = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) z.write(row);
        }
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(body);
        out.writeBytes(ByteBuffer.allocate(12 + body.length).putInt(body.length).put(type.getBytes(UTF_8)).put(body)
                .putInt((int) crc.getValue()).array());
    }
}
