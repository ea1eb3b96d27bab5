// Server replacement (stubs/): the app's delivery server, which can't be had, answered on 127.0.0.1.
package com.evsanor.pressreader.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Server replacement (stubs/): the app's delivery server can't be had, so this small HTTP server on
 * 127.0.0.1 answers the app's XML POSTs, JSON online services and file GETs, computing each answer
 * from the request, the data files in stubs/server/data and the registrations made since start.
 * It also answers HTTPS on 127.0.0.1:443, where the JVM's hosts file (data/hosts) points the app's
 * built-in delivery address, with the key that the JVM trusts (javax.net.ssl.trustStore, made by the build).
 */
public final class StubServer {

    static final File DATA = new File("stubs/server/data");
    static final Properties PROPS = new Properties();
    /** Titles: cid|title|parent-cid|supplement|lang iso|language|country iso|country|categories|type|schedule|is-free|rtl|colour. */
    static final Map<String, String[]> TITLES = new java.util.LinkedHashMap<>();
    /** cid -> issue date (yyyyMMdd) -> issue file. */
    static final Map<String, TreeMap<String, File>> ISSUES = new ConcurrentHashMap<>();
    static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    static final Map<String, Account> ACTIVATIONS = new ConcurrentHashMap<>();
    static final Map<String, Account> TICKETS = new ConcurrentHashMap<>();
    /** The reading statistics that devices sent (ReadArticles/Add), in the order they came. */
    public static final List<String> READ_ARTICLES = new CopyOnWriteArrayList<>();
    private static HttpServer sServer;
    private static HttpsServer sSecure;
    /** The delivery-service URL that the request being answered came to. */
    private static final ThreadLocal<String> SELF = new ThreadLocal<>();
    private static String sBase;

    /** An account from accounts.txt, or the implicit one of a registered device. */
    static final class Account {
        String name, password, plan = "", card = "";
        boolean device;
        int credits;
        long trialUntil, paidUntil;
        final Set<String> favourites = new LinkedHashSet<>();
        /** Issues delivered, messages waiting in the delivery queue (id -> issue id), auto-delivery orders (id -> cid). */
        final Set<String> issues = new LinkedHashSet<>();
        final Map<Long, String> messages = new TreeMap<>(), orders = new TreeMap<>();
        final Map<String, Integer> votes = new HashMap<>();

        boolean subscribed() {
            long now = System.currentTimeMillis();
            return trialUntil > now || paidUntil > now;
        }
    }

    private StubServer() {
    }

    /** Starts the server on 127.0.0.1 (the configured port, or a free one) and returns its base URL (ends with '/'). */
    public static synchronized String start() throws Exception {
        if (sServer == null) {
            System.setProperty("java.awt.headless", "true");
            load();
            try {
                sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(PROPS.getProperty("port", "0"))), 0);
            } catch (java.net.BindException e) {
                sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            }
            sServer.createContext("/", StubServer::handle);
            sServer.setExecutor(Executors.newCachedThreadPool());
            sServer.start();
            sBase = "http://127.0.0.1:" + sServer.getAddress().getPort() + "/";
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), pass), pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            sSecure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            sSecure.setHttpsConfigurator(new HttpsConfigurator(tls));
            sSecure.createContext("/", StubServer::handle);
            sSecure.setExecutor(sServer.getExecutor());
            sSecure.start();
        }
        return sBase;
    }

    static String base() {
        return sBase;
    }

    /** The delivery-service URL the app is pointed at. */
    public static String url() {
        return sBase + "epaper/services/deliveryqueue.ashx";
    }

    /** Stops the server; the next start begins again from the data files, with no registrations. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sSecure.stop(0);
            sServer = null;
        }
    }

    /** Changes a server.properties value while running, as the operator editing the file would. */
    public static void set(String key, String value) {
        PROPS.setProperty(key, value);
    }

    private static void load() throws IOException {
        PROPS.clear();
        ACTIVATIONS.clear();
        TICKETS.clear();
        READ_ARTICLES.clear();
        Reading.VOTES.clear();
        ACCOUNTS.clear();
        try (Reader r = Files.newBufferedReader(new File(DATA, "server.properties").toPath())) {
            PROPS.load(r);
        }
        TITLES.clear();
        for (String[] t : rows("titles.txt")) {
            TITLES.put(t[0], t);
        }
        ISSUES.clear();
        File[] dirs = new File(DATA, "issues").listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            issues(dir.getName());
        }
        for (String[] a : rows("accounts.txt")) {
            Account acc = new Account();
            acc.name = a[0];
            acc.password = a[1];
            acc.plan = a[2];
            acc.paidUntil = a[3].isEmpty() ? 0 : parse("yyyy-MM-dd", a[3]).getTime();
            acc.credits = Integer.parseInt(a[4]);
            acc.card = a[5];
            ACCOUNTS.put(acc.name.toLowerCase(Locale.US), acc);
        }
    }

    /** Reads a title's issue folder into ISSUES (again: the operator may add issue files while the server runs). */
    static TreeMap<String, File> issues(String cid) {
        TreeMap<String, File> dates = new TreeMap<>();
        File[] files = new File(DATA, "issues/" + cid).listFiles();
        for (File f : files == null ? new File[0] : files) {
            dates.put(f.getName().replace(".txt", ""), f);
        }
        ISSUES.put(cid, dates);
        return dates;
    }

    /** Lines of a '|' separated data file, '#' lines left out. */
    static List<String[]> rows(String file) throws IOException {
        List<String[]> out = new ArrayList<>();
        File f = new File(DATA, file);
        if (f.exists()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    out.add(line.split("\\|", -1));
                }
            }
        }
        return out;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.toLowerCase(Locale.US).endsWith("deliveryqueue.ashx")) {
                SELF.set((ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host") + path);
                Element nd = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(ex.getRequestBody()).getDocumentElement();
                Element req = (Element) nd.getElementsByTagName("request").item(0);
                send(ex, 200, "text/xml; charset=utf-8", ("<nd><response>" + rpc(req) + "</response></nd>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/res/") && path.endsWith(".zip")) {
                File dir = bundles().get(path.substring(5, path.length() - 4));
                send(ex, dir == null ? 404 : 200, "application/zip", dir == null ? new byte[0] : zip(dir));
            } else if (path.startsWith("/images/flags/")) {
                String iso = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
                send(ex, 200, "image/png", Issues.flag(iso));
            } else if (path.equals("/thumb")) {
                File issue = issueFile(q.get("cid"), q.get("date"));
                send(ex, issue == null ? 404 : 200, "image/png", issue == null ? new byte[0]
                        : Issues.page(q.get("cid"), issue, Integer.parseInt(q.getOrDefault("page", "1")),
                        Integer.parseInt(q.getOrDefault("width", "180"))));
            } else if (path.equals("/license")) {
                Account acc = ACTIVATIONS.get(q.getOrDefault("activation", ""));
                String id = q.getOrDefault("issue", "");
                boolean ok = acc != null && acc.issues.contains(id);
                send(ex, ok ? 200 : 403, "text/xml; charset=utf-8", ok ? Issues.license(id, acc).getBytes(StandardCharsets.UTF_8) : new byte[0]);
            } else if (path.startsWith("/issue/") && path.endsWith(".zip")) {
                String[] p = path.split("/");
                boolean ok = issueFile(p[2]) != null;
                send(ex, ok ? 200 : 404, "application/zip", ok ? Issues.zip(p[2], p[3].replace(".zip", "")) : new byte[0]);
            } else if (path.equals("/audio")) {
                String[] article = Issues.article(q.get("issue"), q.get("article"));
                send(ex, article == null ? 404 : 200, "audio/wav", article == null ? new byte[0] : Reading.audio(article));
            } else if (path.equals("/bookmark")) {
                String[] article = Issues.article(q.getOrDefault("cid", "") + q.getOrDefault("date", "").replace("-", ""), q.get("article"));
                send(ex, article == null ? 404 : 200, "text/html; charset=utf-8", article == null ? new byte[0]
                        : ("<html><body><h1>" + esc(article[0]) + "</h1><p>" + esc(article.length > 1 ? article[1] : "")
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/rss.xml")) {
                send(ex, 200, "text/xml; charset=utf-8", Issues.rss().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/rss/")) {
                String[] p = path.split("/");
                File issue = issueFile(p[5].replace(".png", ""), p[2] + p[3] + p[4]);
                send(ex, issue == null ? 404 : 200, "image/png", issue == null ? new byte[0] : Issues.page(p[5].replace(".png", ""), issue, 1, 200));
            } else if (path.equals("/terms.html") || path.equals("/privacy.html")) {
                send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(new File(DATA, path.substring(1)).toPath()));
            } else if (path.startsWith("/online/")) {
                online(ex, path.substring(8), q);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) {
                q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    /** The JSON online services: token for a ticket, favourites, smart-flow config. */
    private static void online(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String json = null;
        if (path.startsWith("auth")) {
            Account acc = TICKETS.get(q.getOrDefault("ticket", ""));
            if (acc != null) {
                String token = UUID.randomUUID().toString().replace("-", "");
                TICKETS.put(token, acc);
                json = "{\"Token\":\"" + token + "\",\"ExpiresIn\":" + 60 * minutes() + "}";
            }
        } else if (path.startsWith("pagesmetadata") && TICKETS.containsKey(q.getOrDefault("authToken", ""))) {
            String id = q.getOrDefault("issue", "");
            File f = issueFile(id);
            List<Issues.Page> pages = f == null ? new ArrayList<>() : Issues.pages(f);
            StringBuilder sb = new StringBuilder("[");
            for (String n : q.getOrDefault("pagenumbers", "").split(",")) {
                int page = n.matches("\\d+") ? Integer.parseInt(n) : 0;
                sb.append(sb.length() > 1 ? "," : "").append("{\"Articles\":[");
                for (int i = 0; page > 0 && page <= pages.size() && i < pages.get(page - 1).articles.size(); i++) {
                    int[] v = Reading.VOTES.getOrDefault(Issues.aid(id, page, i).toString(), new int[2]);
                    sb.append(i > 0 ? "," : "").append("{\"RegionId\":\"r").append(page * 100 + i).append("\",\"ArticleId\":\"")
                            .append(page * 100 + i).append("\",\"Comments\":0,\"LikeIt\":").append(v[0]).append(",\"HateIt\":").append(v[1]).append('}');
                }
                sb.append("]}");
            }
            json = sb.append("]").toString();
        } else {
            String[] parts = path.split("/", 2);
            if (TICKETS.containsKey(parts[0]) && parts.length > 1 && parts[1].startsWith("ReadArticles/Add")) {
                READ_ARTICLES.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 204, "application/json", new byte[0]);
                return;
            }
            Account acc = TICKETS.get(parts[0]);
            if (acc != null && parts.length > 1 && parts[1].equals("mynewspapers")) {
                StringBuilder sb = new StringBuilder("[");
                for (String cid : acc.favourites) {
                    sb.append(sb.length() > 1 ? "," : "").append("{\"CID\":\"").append(cid).append("\"}");
                }
                json = sb.append("]").toString();
            } else if (acc != null && parts.length > 1 && parts[1].equals("config")) {
                Set<String> langs = new LinkedHashSet<>();
                for (String[] t : TITLES.values()) {
                    langs.add(t[4]);
                }
                StringBuilder sb = new StringBuilder();
                for (String l : langs) {
                    List<String> pairs = new ArrayList<>(langs);
                    pairs.remove(l);
                    sb.append(sb.length() > 0 ? "," : "").append('"').append(l).append("\":{\"pairs\":[\"")
                            .append(String.join("\",\"", pairs)).append("\"]}");
                }
                json = "{\"config\":{\"translation\":{\"enable\":\"true\",\"languages\":{" + sb + "}}}}";
            }
        }
        send(ex, json == null ? 401 : 200, "application/json", json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
    }

    static int minutes() {
        return Integer.parseInt(PROPS.getProperty("ticket-minutes", "60"));
    }

    /** Request types answered without an activation (they create one or carry their own credentials). */
    private static final Set<String> OPEN = new java.util.HashSet<>(java.util.Arrays.asList("get-service-info",
            "register-device", "universal-register", "register-account", "get-allowed-credit-cards",
            "get-subscriptions-list", "update-credit-card", "validate-account", "get-userprofile-info",
            "check-linked-account"));

    /** Answers one XML request; the reply is the children of response. */
    static String rpc(Element req) throws Exception {
        String type = req.getAttribute("type");
        Account acc = ACTIVATIONS.get(String.valueOf(text(req, "activation-number")));
        StringBuilder r = new StringBuilder();
        if (acc == null && !OPEN.contains(type)) {
            return error(203, "Unable to find activation");
        }
        String service = PROPS.getProperty("service-name");
        switch (type) {
            case "get-service-info":
                r.append(el("servicename", service)).append(el("authorizedRequire", PROPS.getProperty("authorized-require", "0")));
                break;
            case "register-device": {
                if (!service.equalsIgnoreCase(text(req, "service-name"))) {
                    return error(101, "Unknown service");
                }
                String user = text(req, "user-name");
                if (!md5(PROPS.getProperty("device-secret") + user).equals(text(req, "user-password"))) {
                    return error(202, "Invalid device password");
                }
                Account device = ACCOUNTS.computeIfAbsent(user.toLowerCase(Locale.US), k -> {
                    Account a = new Account();
                    a.name = user;
                    a.device = true;
                    a.credits = Integer.parseInt(PROPS.getProperty("device-credits", "0"));
                    // A new device's library is advised the latest issue of each title (purchase advice).
                    for (String id : latestIssues().keySet()) {
                        a.messages.put(nextId(), id);
                    }
                    return a;
                });
                r.append(activate(device, service));
                break;
            }
            case "get-base-urls":
                for (File dir : bundles().values()) {
                    r.append("<service name=\"").append(dir.getName()).append("\" version=\"").append(PROPS.getProperty("bundle-version"))
                            .append("\">").append(el("url", sBase + "res/" + dir.getName() + ".zip")).append("</service>");
                }
                r.append("<service name=\"online-view-url\" version=\"1\">").append(el("url", sBase + "online/")).append("</service>");
                break;
            case "get-titles":
                for (String[] t : TITLES.values()) {
                    r.append(newspaper(t, acc));
                }
                break;
            case "get-latest-issue-info":
                r.append("<cids>");
                for (String cid : texts(req, "cid")) {
                    TreeMap<String, File> dates = ISSUES.get(cid);
                    if (dates != null && !dates.isEmpty()) {
                        String d = dates.lastKey();
                        r.append("<item cid=\"").append(cid).append("\" date=\"").append(day(d))
                                .append("\" activated=\"").append(day(d)).append(" 05:00:00\" layout-version=\"1\"/>");
                    }
                }
                r.append("</cids>");
                break;
            case "get-thumbnail-urls":
                r.append("<thumbnailUrls>").append(el("thumbnailUrl", sBase + "thumb")).append("</thumbnailUrls>");
                break;
            case "get-images-url":
                r.append(el("images-url", sBase + "images/")).append(el("images-version", PROPS.getProperty("images-version", "1")));
                break;
            case "get-account-status":
                r.append(accountStatus(acc));
                break;
            case "get-free-trial-dialog":
                // alert1.html offers the trial to a device that never had one.
                r.append(el("dialog-to-show", acc.device && acc.trialUntil == 0 && trialHours() > 0 ? "1" : "0"));
                break;
            case "activate-free-trial":
                if (acc.device && acc.trialUntil == 0) {
                    acc.trialUntil = System.currentTimeMillis() + trialHours() * 3600_000L;
                }
                break;
            case "manage-favorites": {
                String cid = text(req, "CID");
                if (!TITLES.containsKey(cid)) {
                    return error(301, "Unknown title");
                }
                if ("1".equals(text(req, "add-favorites"))) {
                    acc.favourites.add(cid);
                } else {
                    acc.favourites.remove(cid);
                }
                for (String f : acc.favourites) {
                    r.append(el("cid", f));
                }
                break;
            }
            case "get-auth-ticket": {
                String ticket = UUID.randomUUID().toString();
                TICKETS.put(ticket, acc);
                r.append(el("auth-ticket", ticket)).append(el("expiration-date",
                        gmt(System.currentTimeMillis() + minutes() * 60_000L)));
                break;
            }
            case "universal-register": {
                if (!service.equalsIgnoreCase(text(req, "service-name"))) {
                    return error(101, "Unknown service");
                }
                Account user = ACCOUNTS.get(String.valueOf(text(req, "user-name")).toLowerCase(Locale.US));
                if (user == null || user.device || !user.password.equals(text(req, "user-password"))) {
                    return error(200, "Invalid user name or password");
                }
                r.append(activate(user, service));
                break;
            }
            case "unregister":
                ACTIVATIONS.remove(text(req, "activation-number"));
                break;
            case "register-account":
                return Accounts.register(req);
            case "get-subscriptions-list":
                for (String[] p : rows("plans.txt")) {
                    r.append("<subscription>").append(el("product-id", p[0])).append(el("subscription-name", p[1]))
                            .append(el("price", "$" + p[2])).append(el("additional-issue-price", "$" + p[3]))
                            .append(el("archive-issue-price", "$" + p[3])).append(el("issue-balance", p[4]))
                            .append(el("back-issues", p[5])).append(el("max-auto-downloads", p[6]))
                            .append(el("max-monitoring-alerts", p[7])).append(el("reading-map-option", p[8])).append("</subscription>");
                }
                break;
            case "change-user-subscription":
                r.append(el("status", Accounts.changePlan(acc, text(req, "subscription-product-id"), text(req, "promocode"))));
                break;
            case "get-allowed-credit-cards":
                for (String c : PROPS.getProperty("credit-cards", "").split(",")) {
                    r.append(el("name", c));
                }
                break;
            case "update-credit-card":
                r.append(el("status", Accounts.updateCard(acc, req)));
                break;
            case "change-password":
                if (acc.device || !acc.password.equals(text(req, "old-password"))) {
                    r.append(el("status", "Wrong password"));
                } else {
                    acc.password = text(req, "new-password");
                    r.append(el("status", "OK"));
                }
                break;
            case "get-subscriptions":
                for (Map.Entry<Long, String> o : acc.orders.entrySet()) {
                    String[] t = TITLES.get(o.getValue());
                    r.append("<subscription item-id=\"").append(o.getKey()).append("\" cid=\"").append(t[0])
                            .append("\" title=\"").append(esc(t[1])).append("\" country=\"").append(esc(t[7]))
                            .append("\" language=\"").append(esc(t[5])).append("\"/>");
                }
                break;
            case "create-order2": {
                String cid = text(req, "CID");
                if (!TITLES.containsKey(cid)) {
                    return error(301, "Unknown title");
                }
                if (!acc.orders.containsValue(cid)) {
                    acc.orders.put(nextId(), cid);
                }
                Accounts.subscription(acc, cid);
                break;
            }
            case "delete-order":
                if (acc.orders.remove(Long.parseLong(text(req, "item-id"))) == null) {
                    return error(302, "Unknown order");
                }
                break;
            case "get-issue-dates": {
                TreeMap<String, File> dates = ISSUES.getOrDefault(text(req, "CID"), new TreeMap<>());
                for (String d : dates.subMap(text(req, "start-date").replace("-", ""), true,
                        text(req, "end-date").replace("-", ""), true).keySet()) {
                    r.append(el("date", day(d)));
                }
                break;
            }
            case "get-issues":
                r.append(Accounts.order(acc, text(req, "CID"), text(req, "issueDate"),
                        "1".equals(text(req, "enable-purchase-confirmed"))));
                break;
            case "get-messages":
                for (String cid : new ArrayList<>(acc.orders.values())) {
                    Accounts.subscription(acc, cid);
                }
                for (Map.Entry<Long, String> m : acc.messages.entrySet()) {
                    r.append(message(m.getKey(), m.getValue(), text(req, "activation-number"), !acc.issues.contains(m.getValue())));
                }
                break;
            case "delete-messages": {
                NodeList ids = req.getElementsByTagName("message");
                for (int i = 0; i < ids.getLength(); i++) {
                    acc.messages.remove(Long.parseLong(((Element) ids.item(i)).getAttribute("id")));
                }
                break;
            }
            case "get-newspaper-radio":
            case "get-article-audio-url":
            case "vote":
            case "create-bookmark":
            case "share":
                return Reading.answer(type, req, acc);
            default:
                // Requests whose answer the app does not read (ads, hotzone, analytics...) get an empty response.
                break;
        }
        return r.toString();
    }

    private static long sLastId = 1000;

    static synchronized long nextId() {
        return ++sLastId;
    }

    /** A delivery-queue message: the issue, whether it is only advised, and where its licence document is. */
    static String message(long id, String issueId, String activation, boolean advice) {
        String[] t = TITLES.get(issueId.substring(0, 4));
        int pages;
        try {
            pages = Issues.pages(issueFile(issueId)).size();
        } catch (IOException e) {
            pages = 0;
        }
        return "<message id='" + id + "'>" + el("issue-id", issueId) + el("title", t[1]) + el("parent-name", TITLES.get(t[2])[1])
                + el("country", t[7]) + el("language", t[5]) + el("enable-smart", "true") + el("smartflow-disabled", "0")
                + el("pages-count", String.valueOf(pages)) + el("advice", advice ? "1" : "0")
                + el("license-url", sBase + "license?issue=" + issueId + "&activation=" + activation) + "</message>";
    }

    /** The resource bundles: the server's own, then those the app ships as its fallback (src/main/assets/resources), which win. */
    static Map<String, File> bundles() {
        Map<String, File> out = new TreeMap<>();
        for (File root : new File[]{new File(DATA, "resources"), new File("src/main/assets/resources")}) {
            File[] dirs = root.listFiles(File::isDirectory);
            for (File dir : dirs == null ? new File[0] : dirs) {
                out.put(dir.getName(), dir);
            }
        }
        return out;
    }

    static String activate(Account acc, String service) {
        String number = null;
        for (Map.Entry<String, Account> e : ACTIVATIONS.entrySet()) {
            if (e.getValue() == acc) {
                number = e.getKey();
            }
        }
        if (number == null) {
            number = String.valueOf(100000 + ACTIVATIONS.size());
            ACTIVATIONS.put(number, acc);
        }
        return el("service-name", service) + el("activation-number", number) + el("activation-id", number)
                + el("service-url", SELF.get());
    }

    static String newspaper(String[] t, Account acc) {
        StringBuilder r = new StringBuilder("<newspaper");
        String[][] attrs = {{"cid", t[0]}, {"title", t[1]}, {"parent-cid", t[2]},
                {"parent-name", TITLES.get(t[2])[1]}, {"supplement-name", t[3]}, {"languageISOCode", t[4]},
                {"language", t[5]}, {"countryISOCode", t[6]}, {"type", t[9]}, {"media", t[9]},
                {"schedule", t[10]}, {"is-free", t[11]}, {"is-right-to-left", t[12]},
                {"image-background-color", t[13]}, {"is-favorite", acc.favourites.contains(t[0]) ? "1" : "0"}};
        for (String[] a : attrs) {
            r.append(' ').append(a[0]).append("=\"").append(esc(a[1])).append('"');
        }
        r.append(" reading-allowed=\"1\" printing-allowed=\"1\" export-allowed=\"1\" enable-smart=\"1\" rate=\"0\""
                + " subscribed=\"0\" is-language-supported=\"1\" regional-parent-cid=\"\" regional-parent-name=\"\">");
        r.append("<countries><country ISOCode=\"").append(t[6]).append("\" name=\"").append(esc(t[7]))
                .append("\"/></countries><categories>");
        for (String c : t[8].split(",")) {
            r.append("<category name=\"").append(esc(c)).append("\" display-name=\"").append(esc(c)).append("\"/>");
        }
        return r.append("</categories></newspaper>").toString();
    }

    /** Subscription from the account's plan and paid date, or the device's trial (also as a free-trial bundle); credits as the data gives them. */
    static String accountStatus(Account acc) throws IOException {
        long now = System.currentTimeMillis();
        boolean trial = acc.trialUntil > now;
        long until = trial ? acc.trialUntil : acc.paidUntil;
        String price = issuePrice();
        String[] plan = Accounts.find("plans.txt", acc.plan);
        return "<account-status subscription-plan=\"" + esc(trial ? "Trial" : plan == null ? "" : plan[1]) + "\" subscription-id=\""
                + esc(trial ? "trial" : acc.plan) + "\" subscription-status=\"" + (acc.subscribed() ? 1 : 0)
                + "\" has-read-issues=\"0\" is-free=\"0\" remaining-free-credits=\"" + acc.credits
                + "\" additional-newspaper-price=\"" + price + "\" additional-newspaper-price-formatted=\"$" + price
                + "\" additional-newspaper-price-currency=\"USD\"" + (until > 0 ? " expiration-date=\""
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(until)) + "\"" : "")
                + " is-renewed=\"" + (acc.paidUntil > now ? 1 : 0) + "\" show-remaining-free-credits=\"1\" logon-name=\""
                + esc(acc.name) + "\" trial=\"" + (trial ? 1 : 0) + "\" sponsorship=\"0\"/>" + (trial ? "<bundles><bundle bundle-id=\"trial\""
                + " user-bundle-id=\"trial\" issue-finish-date=\"" + gmt(until) + "\" current-server-time=\""
                + gmt(now) + "\" is-free-trial-bundle=\"1\"/></bundles>" : "");
    }

    /** The latest issue of each main title: issue id -> title row. */
    static Map<String, String[]> latestIssues() {
        Map<String, String[]> out = new java.util.LinkedHashMap<>();
        for (String[] t : TITLES.values()) {
            TreeMap<String, File> dates = ISSUES.get(t[0]);
            if (t[0].equals(t[2]) && dates != null && !dates.isEmpty()) {
                out.put(t[0] + dates.lastKey(), t);
            }
        }
        return out;
    }

    static String issuePrice() {
        return PROPS.getProperty("issue-price", "0.99");
    }

    static int trialHours() {
        return Integer.parseInt(PROPS.getProperty("trial-hours", "0"));
    }

    /** The file of an issue id (cid then yyyyMMdd), or null. */
    static File issueFile(String id) {
        return id == null || id.length() < 12 ? null : issueFile(id.substring(0, 4), id.substring(4, 12));
    }

    static File issueFile(String cid, String yyyyMMdd) {
        TreeMap<String, File> dates = cid == null ? null : ISSUES.get(cid);
        return dates == null || yyyyMMdd == null ? null : dates.get(yyyyMMdd.replace("-", ""));
    }

    static String gmt(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }

    static String day(String yyyyMMdd) {
        return yyyyMMdd.substring(0, 4) + "-" + yyyyMMdd.substring(4, 6) + "-" + yyyyMMdd.substring(6);
    }

    static Date parse(String format, String s) {
        try {
            return new SimpleDateFormat(format, Locale.US).parse(s);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    static String error(int code, String message) {
        return el("error-code", String.valueOf(code)) + el("error-message", message);
    }

    static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    static List<String> texts(Element e, String tag) {
        List<String> out = new ArrayList<>();
        NodeList l = e.getElementsByTagName(tag);
        for (int i = 0; i < l.getLength(); i++) {
            out.add(l.item(i).getTextContent());
        }
        return out;
    }

    static String el(String tag, String text) {
        return "<" + tag + ">" + esc(text) + "</" + tag + ">";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    /** Zip of a folder's files (entries relative to it), or of named entries. */
    static byte[] zip(File dir) throws IOException {
        Map<String, byte[]> entries = new TreeMap<>();
        collect(dir, "", entries);
        return zip(entries);
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(0);
                z.putNextEntry(entry);
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void collect(File dir, String prefix, Map<String, byte[]> out) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", out);
            } else {
                out.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
    }
}
