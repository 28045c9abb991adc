/*
 * Stand-in for the app's report server, used by runs and tests on this machine; it is NOT the real
 * server. JDK only (com.sun.net.httpserver). Start it from the repository root with
 *     java stubs/ReportServer.java <port> [dataDir]
 * (port 0 = a free port; dataDir defaults to "stubs"). It is also compiled with the tests (Maven adds
 * stubs/ as a test source root), so tests can start it in-process.
 * Data: dataDir/users.txt, dataDir/bills.csv (read once), dataDir/version.xml (read on each request).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class ReportServer {
    public static final String NO_SUBSCRIPTION = "Nuk keni abonim aktiv per kete raport";
    private static final DateTimeFormatter BILL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter LAST_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DOC_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Report calls with a fixed kompaniname suffix. */
    private static final Map<String, String> SUFFIXES = Map.of(
            "SalesByPointAndroid", "TurnoverByUnits", "SalesWaiterAndroid", "TurnoverByWaiters",
            "CategoryAndroid", "TurnoverByCategory", "SalesHoursAndroid", "SalesByHour",
            "SalesDateAndroid", "SalesByDate", "LastOrderNewAndroidV2", "LastOrders");
    private static final Set<String> OTHER_CALLS =
            Set.of("LoginAndroid", "ModifyPasswordV2", "VersionAndroid", "CustomReportAndroid");

    private static final class User { // password may change: guarded by the server's lock
        final String name, id, company;
        final List<String> reports;
        String password;
        User(String[] f) {
            name = f[0]; password = f[1]; id = f[2]; company = f[3]; reports = List.of(f).subList(4, f.length);
        }
    }

    private record Line(LocalDateTime time, long bill, String point, String waiter, String category,
                        String article, BigDecimal turnover) {}

    private final File dataDir;
    private final List<User> users = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /** Reads users.txt and bills.csv from dataDir. */
    public ReportServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String s : dataLines("users.txt")) {
            String[] f = s.split("\\|", -1);
            if (f.length < 4) throw new IOException("bad users.txt line: " + s);
            users.add(new User(f));
        }
        for (String s : dataLines("bills.csv")) {
            String[] f = Arrays.stream(s.split(";", -1)).map(String::trim).toArray(String[]::new);
            if (f.length != 8) throw new IOException("bad bills.csv line: " + s);
            lines.add(new Line(LocalDateTime.parse(f[0], BILL_TIME), Long.parseLong(f[1]), f[2], f[3], f[4], f[5],
                    new BigDecimal(f[6]).multiply(new BigDecimal(f[7]))));
        }
    }

    private List<String> dataLines(String name) throws IOException {
        return Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8).stream()
                .filter(s -> !s.isBlank() && !s.startsWith("#")).map(String::strip).toList();
    }

    /** Binds 127.0.0.1:port (0 = a free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A subscription is a purchase: never present here; only test code overrides this. */
    protected boolean hasSubscription(String kompaniname) {
        return false;
    }

    /** The text of dataDir/version.xml, read on each request. */
    protected String versionDocument() throws IOException {
        return Files.readString(new File(dataDir, "version.xml").toPath(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        ReportServer rs = new ReportServer(new File(args.length > 1 ? args[1] : "stubs"));
        rs.start(Integer.parseInt(args[0]));
        System.out.println(rs.baseUrl());
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String call = ex.getRequestURI().getPath().substring(1);
            if (!OTHER_CALLS.contains(call) && !SUFFIXES.containsKey(call)) {
                reply(ex, 404, null, "");
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // a POST form: sign-in and password change send the user name and passwords there alone
            Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (q.getOrDefault("ctl", "").isEmpty()) reply(ex, 403, null, "");
            else if (call.equals("VersionAndroid")) reply(ex, 200, "text/xml; charset=utf-8", versionDocument());
            else reply(ex, 200, "application/json; charset=utf-8", answer(call, q, form));
        } catch (IllegalArgumentException | DateTimeException e) { // bad parameter (or %-escape)
            reply(ex, 400, null, "");
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, null, "");
        } finally {
            ex.close();
        }
    }

    private String answer(String call, Map<String, String> q, Map<String, String> form) {
        if (call.equals("LoginAndroid")) return login(form.get("UserName"), form.get("Password"));
        if (call.equals("ModifyPasswordV2"))
            return modifyPassword(form.get("UserName"), form.get("OldPassword"), form.get("NewPassword"));
        String kompaniname = q.getOrDefault("kompaniname", "");
        if (!hasSubscription(kompaniname)) return "[" + obj("Mesazhi", NO_SUBSCRIPTION) + "]";
        String suffix = suffix(kompaniname);
        if (call.equals("CustomReportAndroid")) return suffix == null ? "[]" : custom(suffix, q);
        if (!SUFFIXES.get(call).equals(suffix)) return "[]";
        return switch (call) {
            case "SalesByPointAndroid" -> sums("Njesi", Line::point);
            case "SalesWaiterAndroid" -> sums("Kamarieri", Line::waiter);
            case "CategoryAndroid" -> sums("Kategoria", Line::category);
            case "SalesHoursAndroid" -> sums("Ora", l -> l.time().getHour());
            case "SalesDateAndroid" -> sums("Data", l -> l.time().toLocalDate().toString());
            default -> lastOrders(Integer.parseInt(q.getOrDefault("count", "").trim()),
                    LocalDateTime.parse(q.getOrDefault("lastdate", "").trim(), LAST_DATE));
        };
    }

    private synchronized String login(String name, String password) {
        for (User u : users)
            if (u.name.equals(name) && u.password.equals(password))
                return "[" + obj("UserId", u.id, "CompanyName", u.company, "Reports", u.reports) + "]";
        return "[]";
    }

    private synchronized String modifyPassword(String name, String oldPassword, String newPassword) {
        for (User u : users)
            if (u.name.equals(name) && u.password.equals(oldPassword) && newPassword != null) {
                u.password = newPassword;
                return "[" + obj("Message", "U Modifikua me sukses!") + "]";
            }
        return "[" + obj("Message", "Fjalekalimi i vjeter nuk eshte i sakte!") + "]";
    }

    /** The rest of kompaniname after the longest known company it starts with, or null. */
    private String suffix(String kompaniname) {
        return users.stream().map(u -> u.company).filter(kompaniname::startsWith)
                .max(Comparator.comparingInt(String::length)).map(c -> kompaniname.substring(c.length())).orElse(null);
    }

    /** Turnover per key, in key order. */
    private <K extends Comparable<K>> String sums(String keyName, Function<Line, K> key) {
        TreeMap<K, BigDecimal> totals = new TreeMap<>();
        for (Line l : lines) totals.merge(key.apply(l), l.turnover(), BigDecimal::add);
        List<String> rows = new ArrayList<>();
        totals.forEach((k, v) -> rows.add(row(keyName, k, "Xhiro", v)));
        return array(rows);
    }

    /** Up to count bills dated strictly before lastDate, newest (then highest number) first. */
    private String lastOrders(int count, LocalDateTime lastDate) {
        Map<Long, List<Line>> bills = new HashMap<>();
        for (Line l : lines)
            if (l.time().isBefore(lastDate)) bills.computeIfAbsent(l.bill(), b -> new ArrayList<>()).add(l);
        List<List<Line>> sorted = new ArrayList<>(bills.values());
        sorted.sort(Comparator.comparing((List<Line> b) -> b.get(0).time())
                .thenComparingLong(b -> b.get(0).bill()).reversed());
        List<String> rows = new ArrayList<>();
        for (List<Line> b : sorted.subList(0, Math.max(0, Math.min(count, sorted.size())))) {
            Line first = b.get(0);
            BigDecimal total = b.stream().map(Line::turnover).reduce(BigDecimal.ZERO, BigDecimal::add);
            rows.add(row("NrFatures", first.bill(), "Docdate", first.time().format(DOC_DATE),
                    "Pika", first.point(), "Kamarieri", first.waiter(), "Vlera", total));
        }
        return array(rows);
    }

    private String custom(String type, Map<String, String> q) {
        String category = q.getOrDefault("ReportName", "");
        Function<Line, String> key = switch (category) {
            case "Pika" -> Line::point;
            case "Kamarieri" -> Line::waiter;
            case "Kategoria" -> Line::category;
            case "Artikulli" -> Line::article;
            case "Data" -> l -> l.time().toLocalDate().toString();
            case "Ora" -> l -> String.valueOf(l.time().getHour());
            default -> null;
        };
        String chart = type.startsWith("Custom") ? type.substring(6).toLowerCase(Locale.ROOT)
                : type.startsWith("Multi") ? (type.equals("MultiLine") ? "mline" : "multicolumn")
                : type.startsWith("Top") ? "column" : null;
        if (key == null || chart == null) return "[]";
        String[] title = {type, type};
        users.stream().flatMap(u -> u.reports.stream()).map(r -> r.split(";", -1))
                .filter(f -> f.length == 6 && f[3].equals(type) && f[2].equals(category))
                .findFirst().ifPresent(f -> { title[0] = f[0]; title[1] = f[1]; });
        boolean sq = "sq".equals(q.get("lang"));
        Map<String, BigDecimal> y = new HashMap<>();
        Map<String, Set<Long>> z = new HashMap<>();
        for (Line l : lines) {
            String x = key.apply(l);
            y.merge(x, l.turnover(), BigDecimal::add);
            z.computeIfAbsent(x, k -> new HashSet<>()).add(l.bill());
        }
        List<String> xs = new ArrayList<>(y.keySet()); // by X; hours ("Ora") numerically
        xs.sort(Comparator.comparing((String x) -> x.matches("\\d{1,2}") ? Integer.parseInt(x) : 99)
                .thenComparing(Comparator.naturalOrder()));
        if (type.startsWith("Top")) {
            xs.sort(Comparator.comparing(y::get, Comparator.reverseOrder())); // stable: ties stay by X
            String count = q.getOrDefault("count", "").trim();
            xs = xs.subList(0, Math.min(count.matches("\\d{1,9}") ? Integer.parseInt(count) : 10, xs.size()));
        }
        List<String> rows = new ArrayList<>();
        for (String x : xs)
            rows.add(row("X", x, "Y", y.get(x), "Z", z.get(x).size(), "Type", chart, "Emri", title[0],
                    "EmriEn", title[1], "EmriY", sq ? "Xhiro" : "Turnover", "EmriZ", sq ? "Fatura" : "Bills"));
        return array(rows);
    }

    // ---- helpers ----

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes); // the caller closes the exchange
    }

    private static String array(List<String> jsonValues) {
        return "[" + String.join(",", jsonValues) + "]";
    }

    /** A report row: the name/value pairs plus "Mesazhi":"Ka Abonim". */
    private static String row(Object... namesAndValues) {
        Object[] all = Arrays.copyOf(namesAndValues, namesAndValues.length + 2);
        all[all.length - 2] = "Mesazhi";
        all[all.length - 1] = "Ka Abonim";
        return obj(all);
    }

    /** A JSON object from name/value pairs; values: String, BigDecimal, List, or a plain number. */
    private static String obj(Object... namesAndValues) {
        StringJoiner o = new StringJoiner(",", "{", "}");
        for (int i = 0; i < namesAndValues.length; i += 2)
            o.add(str((String) namesAndValues[i]) + ":" + value(namesAndValues[i + 1]));
        return o.toString();
    }

    private static String value(Object v) {
        if (v instanceof String s) return str(s);
        if (v instanceof BigDecimal d) return d.stripTrailingZeros().toPlainString();
        if (v instanceof List<?> l) return array(l.stream().map(ReportServer::value).toList());
        return String.valueOf(v);
    }

    /** A JSON string literal. */
    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
