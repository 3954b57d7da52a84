package com.velrotor.reader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * A stand-in for the publisher's server (issue lists, authentication, page files, catalog content,
 * edition structure, RSS feeds, video playlist, pull notifications and user validation). It is not
 * the real service: every answer is computed from the plain data files in {@code stubs/data/} (or
 * the folder named by the system property {@code stubs.data}) and the request's parameters. Images
 * are generated plain PNGs. It listens on 127.0.0.1:8765, the address the app's URL strings name.
 * Run it standalone with {@code main}, or from the JVM of a test or the start program with {@link #start()}.
 */
public class PublisherServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8765;
    public static final String BASE = "http://" + HOST + ":" + PORT;

    /**
     * Robolectric may load this class once per sandbox class loader; the running server and the
     * pull-notification report counts live in the system properties so that every copy shares them.
     */
    private static final Properties SHARED = System.getProperties();
    private static final String SERVER_KEY = "com.velrotor.reader.stubs.server";
    private static final String COUNTS_KEY = "com.velrotor.reader.stubs.pull_counts";

    private static PublisherServer running;

    private final HttpServer http;

    private PublisherServer(HttpServer http) {
        this.http = http;
    }

    /** Starts the server once (binding 127.0.0.1:8765) and returns the running one on later calls. */
    public static synchronized PublisherServer start() {
        synchronized (SHARED) {
            HttpServer http = (HttpServer) SHARED.get(SERVER_KEY);
            if (http == null) {
                try {
                    http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot bind " + BASE + " (is another server running there?)", e);
                }
                http.createContext("/", PublisherServer::handle);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "publisher-server");
                    t.setDaemon(true);
                    return t;
                }));
                http.start();
                SHARED.put(SERVER_KEY, http);
            }
            if (running == null || running.http != http) {
                running = new PublisherServer(http);
            }
            return running;
        }
    }

    public void stop() {
        synchronized (PublisherServer.class) {
            synchronized (SHARED) {
                if (SHARED.get(SERVER_KEY) == http) {
                    SHARED.remove(SERVER_KEY);
                }
                http.stop(0);
                running = null;
            }
        }
    }

    /** How many receivers reported the pull notification with this id (kept in memory). */
    public static int getPullNotificationReports(int id) {
        return counts().getOrDefault(String.valueOf(id), 0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> counts() {
        return (Map<String, Integer>) SHARED.computeIfAbsent(COUNTS_KEY, k -> new ConcurrentHashMap<String, Integer>());
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Publisher server stand-in on " + BASE + " (data: " + dataDir().toAbsolutePath() + ")");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath()) {
                case "/provisionals": json(exchange, provisionals(q)); break;
                case "/demo": json(exchange, demo(q)); break;
                case "/authenticate": json(exchange, authenticate(q)); break;
                case "/page": page(exchange, q); break;
                case "/content": content(exchange, q); break;
                case "/frontpage": frontPage(exchange, q); break;
                case "/pull_notification": json(exchange, pullNotification(q)); break;
                case "/validate_user": json(exchange, validateUser(q)); break;
                case "/rss": send(exchange, 200, "application/rss+xml; charset=utf-8", utf8(rss(false))); break;
                case "/rss_image": send(exchange, 200, "application/rss+xml; charset=utf-8", utf8(rss(true))); break;
                case "/editions": json(exchange, editions(q.get("customer"))); break;
                case "/youtube": json(exchange, new String(Files.readAllBytes(data("youtube.json")), StandardCharsets.UTF_8)); break;
                case "/info": html(exchange, "About", "Velrotor Reader version " + esc(q.get("version")) + ". Newspapers of the regions north, south and east."); break;
                case "/help": html(exchange, "Help", "Tap an issue in the kiosk to download and read it. Long-press to delete it."); break;
                case "/contact": html(exchange, "Contact", "Velrotor readers' service, service@velrotor.example"); break;
                case "/webtv": html(exchange, "Web TV", "Today's videos from the newsrooms."); break;
                case "/article": article(exchange, q); break;
                case "/live.mp4": send(exchange, 200, "video/mp4", liveBytes()); break;
                case "/image":
                    png(exchange, number(q.get("w"), 100), number(q.get("h"), 100), colour(q.get("color"), 0xcccccc));
                    break;
                default: notFound(exchange, "no such page");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=utf-8", utf8(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- issues

    private static List<Map<String, String>> issues() throws IOException {
        return table("issues.txt");
    }

    private static Map<String, String> issue(String customer, String catalog) throws IOException {
        for (Map<String, String> issue : issues()) {
            if (issue.get("catalog").equals(catalog) && (empty(customer) || issue.get("customer").equals(customer))) {
                return issue;
            }
        }
        return null;
    }

    private static boolean isDemo(Map<String, String> issue) {
        return "true".equals(issue.get("demo"));
    }

    private static boolean isArchive(Map<String, String> issue) {
        return "archive".equals(issue.get("type"));
    }

    private static int num(Map<String, String> issue, String key) {
        return Integer.parseInt(issue.get(key));
    }

    /** Sections as {page, name} pairs from the "sections" field, e.g. "1:Front;3:Local". */
    private static List<String[]> sections(Map<String, String> issue) {
        List<String[]> list = new ArrayList<>();
        for (String s : issue.get("sections").split(";")) {
            list.add(s.split(":", 2));
        }
        return list;
    }

    private static String provisionalJson(Map<String, String> issue) {
        StringBuilder frontPages = new StringBuilder();
        for (String[] section : sections(issue)) {
            frontPages.append(frontPages.length() == 0 ? "" : ",").append("{\"page\":").append(section[0])
                    .append(",\"url\":").append(q(frontPageUrl(issue, Integer.parseInt(section[0])))).append('}');
        }
        return "{\"customer\":" + q(issue.get("customer")) + ",\"catalog\":" + issue.get("catalog")
                + ",\"published\":" + q(issue.get("published")) + ",\"pages\":" + issue.get("pages")
                + ",\"version\":" + issue.get("version") + ",\"width\":" + issue.get("width")
                + ",\"height\":" + issue.get("height") + ",\"bytes\":" + bytes(issue)
                + ",\"folderID\":" + q(issue.get("folderID")) + ",\"type\":" + q(issue.get("type"))
                + ",\"edition\":" + q(issue.get("edition")) + ",\"title\":" + q(issue.get("title"))
                + ",\"demo\":" + isDemo(issue) + ",\"frontpages\":[" + frontPages + "]}";
    }

    private static int bytes(Map<String, String> issue) {
        return num(issue, "pages") * 12000;
    }

    private static String frontPageUrl(Map<String, String> issue, int page) {
        return BASE + "/frontpage?customer=" + issue.get("customer") + "&catalog=" + issue.get("catalog") + "&page=" + page;
    }

    private static String items(List<Map<String, String>> issues) {
        StringBuilder sb = new StringBuilder("{\"items\":[");
        for (int i = 0; i < issues.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(provisionalJson(issues.get(i)));
        }
        return sb.append("]}").toString();
    }

    /** The issue list (demo issues are served by /demo only); see the date and bias rules in the SPEC. */
    private static String provisionals(Map<String, String> q) throws IOException {
        String customer = q.get("customer"), folder = q.get("folder"), date = q.get("date"), bias = q.get("bias");
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> issue : issues()) {
            if (isDemo(issue) || (!empty(customer) && !issue.get("customer").equals(customer))
                    || (!empty(folder) && !issue.get("folderID").equals(folder))) {
                continue;
            }
            String published = issue.get("published");
            if (empty(date) || ("future".equals(bias) ? published.compareTo(date) > 0
                    : "past".equals(bias) ? published.compareTo(date) < 0 : published.compareTo(date) <= 0)) {
                list.add(issue);
            }
        }
        Comparator<Map<String, String>> oldestFirst = Comparator.<Map<String, String>, String>comparing(i -> i.get("published"))
                .thenComparing(i -> Integer.parseInt(i.get("catalog")));
        list.sort(!empty(date) && "future".equals(bias) ? oldestFirst : oldestFirst.reversed());
        return items(list.subList(0, Math.min(10, list.size())));
    }

    private static String demo(Map<String, String> q) throws IOException {
        Map<String, String> newest = null;
        for (Map<String, String> issue : issues()) {
            if (isDemo(issue) && issue.get("customer").equals(q.get("customer"))
                    && (newest == null || issue.get("published").compareTo(newest.get("published")) > 0)) {
                newest = issue;
            }
        }
        List<Map<String, String>> list = new ArrayList<>();
        if (newest != null) {
            list.add(newest);
        }
        return items(list);
    }

    private static String authenticate(Map<String, String> q) throws IOException {
        Map<String, String> issue = issue(q.get("customer"), q.get("catalog"));
        if (issue == null) {
            return "{\"error\":" + q("Unknown catalog " + q.get("catalog") + " for customer " + q.get("customer"))
                    + ",\"message\":null,\"reason\":null,\"vector\":\"\",\"backdrop\":\"\",\"teaser\":\"\",\"archive\":\"\"}";
        }
        boolean archive = isArchive(issue);
        return "{\"error\":null,\"message\":null,\"reason\":" + q(isDemo(issue) ? "demo" : "free")
                + ",\"vector\":" + q(archive ? "" : pageFormat(issue, "vector"))
                + ",\"backdrop\":" + q(archive ? "" : pageFormat(issue, "backdrop"))
                + ",\"teaser\":" + q(pageFormat(issue, "teaser"))
                + ",\"archive\":" + q(archive ? pageFormat(issue, "archive") : "") + "}";
    }

    private static String pageFormat(Map<String, String> issue, String kind) {
        return BASE + "/page?customer=" + issue.get("customer") + "&catalog=" + issue.get("catalog") + "&kind=" + kind + "&page=%d";
    }

    /** Page files: vector is a small XML text, the other kinds are PNGs (teaser a quarter size). */
    private static void page(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<String, String> issue = issue(q.get("customer"), q.get("catalog"));
        int page = number(q.get("page"), 0);
        String kind = String.valueOf(q.get("kind"));
        boolean archive = issue != null && isArchive(issue);
        if (issue == null || page < 1 || page > num(issue, "pages")
                || !(kind.equals("teaser") || (archive ? kind.equals("archive") : kind.equals("vector") || kind.equals("backdrop")))) {
            notFound(exchange, "no such page");
            return;
        }
        int w = num(issue, "width"), h = num(issue, "height");
        if (kind.equals("vector")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<page number=\"" + page
                    + "\" width=\"" + w + "\" height=\"" + h + "\">\n");
            for (int k = 2 * page - 1; k <= 2 * page; k++) {
                sb.append("  <text x=\"0.1\" y=\"").append(k % 2 == 1 ? "0.1" : "0.55").append("\">")
                        .append(esc(articleTitle(issue, k))).append("</text>\n");
            }
            send(exchange, 200, "text/xml; charset=utf-8", utf8(sb.append("</page>\n").toString()));
        } else if (kind.equals("teaser")) {
            png(exchange, w / 4, h / 4, pageColour(issue, page));
        } else {
            png(exchange, w, h, pageColour(issue, page));
        }
    }

    private static void frontPage(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<String, String> issue = issue(q.get("customer"), q.get("catalog"));
        int page = number(q.get("page"), 1);
        if (issue == null || page < 1 || page > num(issue, "pages")) {
            notFound(exchange, "no such front page");
        } else {
            png(exchange, num(issue, "width") / 2, num(issue, "height") / 2, pageColour(issue, page));
        }
    }

    /** The index of the section a page belongs to: the last section starting at or before it. */
    private static int sectionOf(List<String[]> sections, int page) {
        int found = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (Integer.parseInt(sections.get(i)[0]) <= page) {
                found = i;
            }
        }
        return found;
    }

    /** Article k (1-based) is on page (k + 1) / 2: two articles a page. */
    private static String articleTitle(Map<String, String> issue, int k) {
        int page = (k + 1) / 2;
        List<String[]> sections = sections(issue);
        return issue.get("title") + ": " + sections.get(sectionOf(sections, page))[1] + " story " + k + " (page " + page + ")";
    }

    private static String articleText(Map<String, String> issue, int k) {
        return "Report " + k + " of the " + issue.get("edition") + " " + issue.get("folderID") + " edition for "
                + issue.get("customer") + ", published " + issue.get("published") + ".";
    }

    private static void content(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<String, String> issue = issue(q.get("customer"), q.get("catalog"));
        if (issue == null) {
            notFound(exchange, "unknown catalog");
            return;
        }
        String customer = issue.get("customer"), catalog = issue.get("catalog");
        String folder = issue.get("folderID");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog");
        for (String key : new String[]{"customer", "catalog", "published", "pages", "version", "width", "height"}) {
            sb.append(' ').append(key).append("=\"").append(esc(issue.get(key))).append('"');
        }
        sb.append(" bytes=\"").append(bytes(issue)).append("\" folderID=\"").append(esc(folder)).append("\" type=\"")
                .append(esc(issue.get("type"))).append("\" edition=\"").append(esc(issue.get("edition"))).append("\">\n");
        sb.append("  <category id=\"1\" name=\"").append(esc(folder.substring(0, 1).toUpperCase() + folder.substring(1))).append("\"/>\n");
        List<String[]> sections = sections(issue);
        for (int i = 0; i < sections.size(); i++) {
            sb.append("  <section id=\"").append(i + 1).append("\" name=\"").append(esc(sections.get(i)[1]))
                    .append("\" page=\"").append(sections.get(i)[0]).append("\" category=\"1\"/>\n");
        }
        int pages = num(issue, "pages");
        for (int k = 1; k <= 2 * pages; k++) {
            int page = (k + 1) / 2;
            String id = catalog + "-" + k;
            sb.append("  <article id=\"").append(id).append("\" refid=\"").append(customer).append('/').append(page).append('/').append(id)
                    .append("\" page=\"").append(page).append("\" section=\"").append(sectionOf(sections, page) + 1)
                    .append("\" title=\"").append(esc(articleTitle(issue, k))).append("\" link=\"")
                    .append(esc(BASE + "/article?customer=" + customer + "&catalog=" + catalog + "&id=" + id)).append("\">\n")
                    .append("    <text>").append(esc(articleText(issue, k))).append("</text>\n")
                    .append("    <image url=\"").append(esc(BASE + "/image?w=300&h=200&color=" + hex(pageColour(issue, page))))
                    .append("\" caption=\"").append(esc("Picture for story " + k)).append("\"/>\n")
                    .append("    <hitzone x=\"0.1\" y=\"").append(k % 2 == 1 ? "0.1" : "0.55").append("\" width=\"0.8\" height=\"0.35\"/>\n")
                    .append("  </article>\n");
        }
        if (pages >= 2) {
            sb.append("  <enrichment id=\"e1\" page=\"2\" type=\"video\" url=\"").append(BASE).append("/live.mp4\"/>\n");
        }
        send(exchange, 200, "text/xml; charset=utf-8", utf8(sb.append("</catalog>\n").toString()));
    }

    private static void article(HttpExchange exchange, Map<String, String> q) throws IOException {
        if (q.get("rss") != null) {
            List<Map<String, String>> rss = table("rss.txt");
            int i = number(q.get("rss"), 0);
            if (i >= 1 && i <= rss.size()) {
                html(exchange, rss.get(i - 1).get("title"), rss.get(i - 1).get("description"));
                return;
            }
        } else {
            Map<String, String> issue = issue(q.get("customer"), q.get("catalog"));
            String id = String.valueOf(q.get("id"));
            if (issue != null && id.startsWith(issue.get("catalog") + "-")) {
                int k = number(id.substring(id.indexOf('-') + 1), 0);
                if (k >= 1 && k <= 2 * num(issue, "pages")) {
                    html(exchange, articleTitle(issue, k), articleText(issue, k));
                    return;
                }
            }
        }
        notFound(exchange, "no such article");
    }

    // ---------------------------------------------------------------- notifications, users

    private static String pullNotification(Map<String, String> q) throws IOException {
        Map<String, String> current = table("notification.txt").get(0);
        String id = q.get("id");
        if (empty(id)) {
            return "{\"id\":" + current.get("id") + ",\"message\":" + q(current.get("message")) + "}";
        }
        int count = counts().merge(String.valueOf(number(id, 0)), 1, Integer::sum);
        return "{\"id\":" + number(id, 0) + ",\"count\":" + count + "}";
    }

    /** Grants access when e-mail and password (and the user's subscription number, if any) match a user of the region. */
    private static String validateUser(Map<String, String> q) throws IOException {
        String email = q.get("email"), password = q.get("password"), subscription = q.get("subscription");
        String message;
        if (empty(email) || empty(password)) {
            message = "Please enter your e-mail and password.";
        } else {
            message = "Unknown e-mail or wrong password.";
            for (Map<String, String> user : table("users.txt")) {
                if (user.get("email").equalsIgnoreCase(email) && user.get("password").equals(password)) {
                    if (!user.get("subscription").isEmpty() && !user.get("subscription").equals(subscription)) {
                        message = "Please enter your subscription number.";
                    } else if (!user.get("customer").isEmpty() && !user.get("customer").equals(q.get("customer"))) {
                        message = "Your subscription is for the region " + user.get("customer") + ".";
                    } else {
                        return "{\"access_granted\":true,\"reason\":\"subscriber\",\"message\":" + q(user.get("message")) + "}";
                    }
                }
            }
        }
        return "{\"access_granted\":false,\"reason\":\"refused\",\"message\":" + q(message) + "}";
    }

    // ---------------------------------------------------------------- feeds, editions

    private static String rss(boolean images) throws IOException {
        List<Map<String, String>> items = table(images ? "rss_image.txt" : "rss.txt");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("  <title>").append(images ? "Velrotor pictures" : "Velrotor news").append("</title>\n")
                .append("  <link>").append(BASE).append("/webtv</link>\n  <description>Latest from the newsrooms</description>\n");
        for (int i = 0; i < items.size(); i++) {
            Map<String, String> item = items.get(i);
            String image = BASE + "/image?w=" + (images ? item.get("width") : "320") + "&h=" + (images ? item.get("height") : "180")
                    + "&color=" + item.get("color");
            sb.append("  <item>\n    <title>").append(esc(item.get("title"))).append("</title>\n")
                    .append("    <link>").append(esc(images ? image : BASE + "/article?rss=" + (i + 1))).append("</link>\n")
                    .append("    <description>").append(esc(item.get("description"))).append("</description>\n")
                    .append("    <pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(LocalDateTime.parse(item.get("published"),
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atOffset(ZoneOffset.UTC))).append("</pubDate>\n")
                    .append("    <enclosure url=\"").append(esc(image)).append("\" type=\"image/png\" length=\"0\"/>\n  </item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    /**
     * The edition tree of editions.txt (two spaces of indent a level: id|folderID|title); each node's
     * date and image come from the customer's newest issue in its folder (any folder when it has none;
     * a folder without issues gets the newest date of any folder and a grey picture).
     */
    private static String editions(String customer) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(data("editions.txt"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                lines.add(line);
            }
        }
        StringBuilder sb = new StringBuilder();
        editionNode(lines, 0, customer, sb);
        return sb.toString();
    }

    /** Writes the node at lines[index] with its children; returns the index after its subtree. */
    private static int editionNode(List<String> lines, int index, String customer, StringBuilder sb) throws IOException {
        String line = lines.get(index);
        int depth = indent(line);
        String[] f = line.trim().split("\\|", -1);
        Map<String, String> newest = newest(customer, f[1]);
        Map<String, String> dated = newest != null ? newest : newest(customer, "");
        sb.append("{\"id\":").append(f[0]).append(",\"folderID\":").append(q(f[1])).append(",\"title\":").append(q(f[2]))
                .append(",\"date\":").append(q(dated == null ? "" : dated.get("published").replace("-", "")))
                .append(",\"image\":").append(q(newest == null ? BASE + "/image?w=300&h=400&color=999999" : frontPageUrl(newest, 1)))
                .append(",\"editions\":[");
        int next = index + 1;
        boolean first = true;
        while (next < lines.size() && indent(lines.get(next)) > depth) {
            sb.append(first ? "" : ",");
            first = false;
            next = editionNode(lines, next, customer, sb);
        }
        sb.append("]}");
        return next;
    }

    /** The customer's (any customer's when empty) newest issue in the folder (any folder when empty), or null. */
    private static Map<String, String> newest(String customer, String folder) throws IOException {
        Map<String, String> newest = null;
        for (Map<String, String> issue : issues()) {
            if (!isDemo(issue) && (empty(customer) || issue.get("customer").equals(customer))
                    && (folder.isEmpty() || issue.get("folderID").equals(folder))
                    && (newest == null || issue.get("published").compareTo(newest.get("published")) > 0)) {
                newest = issue;
            }
        }
        return newest;
    }

    private static int indent(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == ' ') {
            i++;
        }
        return i;
    }

    // ---------------------------------------------------------------- data files

    private static Path dataDir() {
        return Paths.get(System.getProperty("stubs.data", "stubs/data"));
    }

    private static Path data(String name) {
        return dataDir().resolve(name);
    }

    /** A '|'-separated table with a header line; blank lines and lines starting with '#' are skipped. */
    private static List<Map<String, String>> table(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(data(name), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\\|", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
            }
            rows.add(row);
        }
        return rows;
    }

    // ---------------------------------------------------------------- HTTP and formats

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                } else if (!pair.isEmpty()) {
                    q.put(decode(pair), "");
                }
            }
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Missing, empty and the text "null" (a null formatted into a URL) all count as empty. */
    private static boolean empty(String s) {
        return s == null || s.isEmpty() || s.equals("null");
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", utf8(body));
    }

    private static void html(HttpExchange exchange, String title, String text) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", utf8("<!DOCTYPE html>\n<html><head><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1><p>" + esc(text) + "</p></body></html>\n"));
    }

    private static void notFound(HttpExchange exchange, String why) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", utf8(why));
    }

    /** Just an MP4 "ftyp" box: the app only hands the URL to a player. */
    private static byte[] liveBytes() {
        return utf8("\0\0\0\u0014ftypisom\0\0\0\u0001isom");
    }

    // ---------------------------------------------------------------- colours and PNGs

    private static int colour(String hex, int fallback) {
        try {
            return Integer.parseInt(hex, 16) & 0xffffff;
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    private static String hex(int rgb) {
        return String.format("%06x", rgb);
    }

    /** The customer's colour (issues.txt "color"), lighter for each following page. */
    private static int pageColour(Map<String, String> issue, int page) {
        int rgb = colour(issue.get("color"), 0x777777);
        int lighten = ((page - 1) % 4) * 40;
        int r = Math.min(255, (rgb >> 16) + lighten), g = Math.min(255, ((rgb >> 8) & 0xff) + lighten), b = Math.min(255, (rgb & 0xff) + lighten);
        return (r << 16) | (g << 8) | b;
    }

    private static void png(HttpExchange exchange, int w, int h, int rgb) throws IOException {
        send(exchange, 200, "image/png", png(Math.max(1, Math.min(w, 2000)), Math.max(1, Math.min(h, 2000)), rgb));
    }

    /** A plain RGB PNG of one colour (written with java.util.zip, no java.awt). */
    public static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(body.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        data.write(typeBytes);
        data.write(body);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        data.writeInt((int) crc.getValue());
    }
}
