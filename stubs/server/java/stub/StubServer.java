// Stub: a stand-in for the app's servers, for local runs and tests. It answers every endpoint of
// shared/SERVER.md from state kept in memory (users from data/users.csv, daily records, feedback,
// leader messages) and serves the placeholder files under media/. The first path segment is the
// host the app names (app.network.ServerConfig.url keeps it), e.g. /backend.example/api/week.php.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer {

    private static final int SKL1 = 0, SKL2 = 1, ENERG = 2, INTR = 3;
    /** URL prefix (host + path) of each file folder the app downloads from, and its folder under media/. */
    private static final String[][] FILES = {
            {"app.example/media/audio/", "audio/"},
            {"api.meditation.example/service/special/", "special/"},
            {"app.provider.example/api/special/", "special/"},
            {"api.portal.example/service/inspire/", "inspire/"}};
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]*))");
    private static final Pattern LEADING_INT = Pattern.compile("^\\s*(-?\\d+)");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path dir;
    /** uniqueId -> {password, display name, status, SKL1Target, SKL2Target, EnergizationTarget} */
    private final Map<String, String[]> users = new HashMap<>();
    /** uniqueId -> day -> {SKL1, SKL2, Energization, interruption} */
    private final Map<String, TreeMap<LocalDate, int[]>> records = new HashMap<>();
    private final List<String[]> feedback = new ArrayList<>();
    private final List<String[]> leaderMessages = new ArrayList<>();

    private StubServer(int port) throws IOException {
        dir = Paths.get(System.getProperty("stub.dir", "stubs/server"));
        for (String line : Files.readAllLines(dir.resolve("data/users.csv"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",", -1);
            users.put(f[0].trim(), new String[]{f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(), f[5].trim(), f[6].trim()});
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start: " + e, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stub server at " + s.baseUrl() + " (run the app with -Dapp.server=" + s.baseUrl() + ")");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            for (String[] f : FILES) {
                if (path.startsWith(f[0]) && "GET".equals(ex.getRequestMethod())) {
                    Path root = dir.resolve("media/" + f[1]).normalize();
                    Path file = root.resolve(path.substring(f[0].length())).normalize();
                    if (file.startsWith(root) && Files.isRegularFile(file)) {
                        String type = file.toString().endsWith(".png") ? "image/png" : "audio/mpeg";
                        send(ex, 200, type, Files.readAllBytes(file));
                        return;
                    }
                }
            }
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
            String reply;
            try {
                synchronized (this) {
                    reply = answer(path, p);
                }
            } catch (RuntimeException e) {
                send(ex, 500, "text/plain; charset=utf-8", ("Stub error: " + e).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (reply == null) {
                send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The reply for one endpoint, or null when the path names none. */
    private String answer(String path, Map<String, String> p) {
        LocalDate today = LocalDate.now();
        LocalDate monthStart = today.withDayOfMonth(1);
        LocalDate lastMonth = monthStart.minusMonths(1);
        LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        String id = p.getOrDefault("uniqueId", "");
        String[] user = users.get(id);
        switch (path) {
            case "app.service.example/api/kavita1/sk_login_new_v2.php":
                if (user == null || !user[0].equals(p.get("password"))) return "{\"result\":\"failure\"}";
                if (user[2].equalsIgnoreCase("deactivated")) return "{\"result\":\"deactivated\"}";
                return "{\"result\":\"success\",\"username\":" + quote(user[1]) + "}";
            case "backend.example/api/fetch_session_details_from_user_login_v2.php":
                if (user == null) return "{\"result\":[]}";
                if (user[2].equalsIgnoreCase("deactivated")) return "{\"result\":\"deactivated\"}";
                return "{\"result\":[{\"SKL1Target\":" + quote(user[3]) + ",\"SKL2Target\":" + quote(user[4])
                        + ",\"EnergizationTarget\":" + quote(user[5]) + "}]}";

            case "backend.example/api/fetch_all_data_for_existing_installer.php":
                return rows(id, monthStart, monthStart.plusMonths(1).minusDays(1), false);
            case "backend.example/api/fetch_all_data_for_existing_installer_prev_month.php":
                return rows(id, lastMonth, monthStart.minusDays(1), false);
            case "backend.example/api/fetch_all_data_for_existing_installer_weekly.php":
                return rows(id, weekStart, weekStart.plusDays(6), true);
            case "backend.example/api/week.php": {
                int[] s = sum(id, weekStart, weekStart.plusDays(6));
                return "{\"result\":[{\"SKL1\":\"" + s[SKL1] + "\",\"SKL2\":\"" + s[SKL2] + "\",\"Energization\":\"" + s[ENERG] + "\"}]}";
            }
            case "backend.example/api/upload_offline_data_new.php":
            case "api.meditation.example/service/kavita1/upload_offline_data_new.php": {
                int stored = 0;
                Matcher o = OBJECT.matcher(p.getOrDefault("jsonString", ""));
                while (o.find()) {
                    Map<String, String> row = new HashMap<>();
                    Matcher m = PAIR.matcher(o.group());
                    while (m.find()) {
                        row.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
                    }
                    LocalDate day = day(row.get("tableName"), row.get("date"));
                    if (day == null || row.getOrDefault("uniqueId", "").isEmpty()) continue;
                    int[] r = record(row.get("uniqueId"), day);
                    r[SKL1] = num(row.get("SKL1"));
                    r[SKL2] = num(row.get("SKL2"));
                    r[ENERG] = num(row.get("Energization"));
                    r[INTR] = num(row.get("interruption"));
                    stored++;
                }
                return stored > 0 ? "success: " + stored + " rows stored" : "failure: no rows stored";
            }
            case "backend.example/api/upload_interruption.php": {
                int[] r = record(id, today);
                r[INTR] += num(p.get("interruption"));
                return "Interruption recorded: " + r[INTR] + " today";
            }
            case "app.example/api/kavita1/upload_audio_after_complete.php": {
                LocalDate day = day(p.get("tableName"), p.get("date"));
                if (day == null) return "Could not update: bad tableName or date";
                int[] r = add(id, day, p);
                return "Updated " + p.get("date") + " " + p.get("tableName") + ": SKL1 " + r[SKL1] + ", SKL2 " + r[SKL2] + ", Energization " + r[ENERG];
            }
            case "app.example/api/kavita1/update_date_12.php": {
                // No tableName is sent: the date is a day of this month.
                String date = p.getOrDefault("date", "");
                LocalDate day = date.isEmpty() ? today : today.withDayOfMonth(num(date));
                TreeMap<LocalDate, int[]> byDay = records.get(id);
                if (byDay != null && byDay.containsKey(day)) return "Could not insert: date " + day.getDayOfMonth() + " already stored";
                int[] r = add(id, day, p);
                r[INTR] += num(p.get("interruption"));
                return "Record inserted for date " + day.getDayOfMonth();
            }
            case "app.example/api/kavita1/check_existence_prev_month.php":
                return (sum(id, lastMonth, monthStart.minusDays(1))[4] > 0 ? "exists" : "none");
            case "api.portal.example/service/kavita1/upload_logs_after_complete.php": {
                int[] r = add(id, today, p);
                return "Logs added for today: SKL1 " + r[SKL1] + ", SKL2 " + r[SKL2] + ", Energization " + r[ENERG];
            }

            case "app.example/api/fixed_final_monthly.php": {
                LocalDate m = month(p);
                if (m == null) return "Notice: unknown month " + p.get("month");
                int[] s = sum(id, m, m.plusMonths(1).minusDays(1));
                return s[SKL1] + "_" + s[SKL2] + "_" + s[ENERG];
            }
            case "app.example/api/fetch_interruption.php":
                return String.valueOf(sum(id, monthStart, monthStart.plusMonths(1).minusDays(1))[INTR]);
            case "app.example/api/insert_message_to_leader.php":
                leaderMessages.add(new String[]{id, p.getOrDefault("message", "")});
                return "Message sent to your leader (" + leaderMessages.size() + " stored)";
            case "app.example/api/kavita1/review_fetch_last_month.php": {
                int[] s = sum(id, lastMonth, monthStart.minusDays(1));
                return s[SKL1] + "_" + s[SKL2] + "_" + s[ENERG];
            }
            case "app.example/api/kavita1/fetch_last_month_missed_days.php": {
                int missed = 0;
                for (LocalDate d = lastMonth; d.isBefore(monthStart); d = d.plusDays(1)) {
                    int[] r = records.getOrDefault(id, new TreeMap<>()).get(d);
                    if (r == null || r[SKL1] + r[SKL2] + r[ENERG] == 0) missed++;
                }
                return String.valueOf(missed);
            }
            case "app.example/api/kavita1/fetch_last_month_interruption.php":
                return String.valueOf(sum(id, lastMonth, monthStart.minusDays(1))[INTR]);
            case "app.example/api/kavita1/fixed_final_monthly.php":
            case "api.practice.example/review/fixed_final_monthly.php": {
                LocalDate m = month(p);
                if (m == null) return "Notice: unknown month " + p.get("month");
                LocalDate end = m.plusMonths(1).minusDays(1);
                List<String> weeks = new ArrayList<>();
                for (LocalDate from = m; !from.isAfter(end); ) {
                    LocalDate to = from.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
                    if (to.isAfter(end)) to = end;
                    int[] s = sum(id, from, to);
                    weeks.add("Week " + (weeks.size() + 1) + "@" + from.getDayOfMonth() + "-" + to.getDayOfMonth() + "@" + (s[SKL1] + s[SKL2] + s[ENERG]));
                    from = to.plusDays(1);
                }
                return monthName(m) + ":" + String.join("_", weeks);
            }
            case "api.portal.example/service/kavita1/yearly.php":
            case "api.practice.example/review/yearly.php": {
                List<String> months = new ArrayList<>();
                for (LocalDate m = today.withDayOfYear(1); !m.isAfter(today); m = m.plusMonths(1)) {
                    int[] s = sum(id, m, m.plusMonths(1).minusDays(1));
                    months.add(monthName(m).toLowerCase(Locale.ENGLISH) + ":" + s[SKL1] + "_" + s[SKL2] + "_" + s[ENERG] + "_" + s[INTR]);
                }
                return String.join(",", months);
            }
            case "backend.example/api/submit_feedback.php":
                feedback.add(new String[]{id, p.getOrDefault("message", "")});
                return "Feedback submitted, thank you (" + feedback.size() + " stored)";

            case "backend.example/api/special_meditation_v2.php":
            case "app.provider.example/api/kavita1/special_meditation.php":
                return specialList();
            case "api.portal.example/service/kavita1/inspire_tab.php":
                try (Stream<Path> files = Files.list(dir.resolve("media/inspire"))) {
                    return "{\"result\":[" + files.map(f -> f.getFileName().toString()).sorted()
                            .map(n -> "{\"Path\":" + quote("inspire/" + n) + "}").collect(Collectors.joining(",")) + "]}";
                } catch (IOException e) {
                    return "{\"result\":[]}";
                }
            default:
                return null;
        }
    }

    /** Rows of data/special.txt as path*imagePath*name*length*description*sizeKB, joined by '#'. */
    private String specialList() {
        StringBuilder out = new StringBuilder();
        try {
            for (String line : Files.readAllLines(dir.resolve("data/special.txt"))) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|");
                long kb = Math.round(Files.size(dir.resolve("media/" + f[0])) / 1024.0);
                out.append('#').append(String.join("*", f[0], f[1], f[2], f[3], f[4])).append('*').append(kb);
            }
        } catch (IOException e) {
            return "";
        }
        return out.toString();
    }

    /** {"result":[rows]} of the stored days from..to, or "false" when none. */
    private String rows(String id, LocalDate from, LocalDate to, boolean withMonth) {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<LocalDate, int[]> e : records.getOrDefault(id, new TreeMap<>()).subMap(from, true, to, true).entrySet()) {
            int[] r = e.getValue();
            rows.add("{\"date\":\"" + e.getKey().getDayOfMonth() + "\",\"SKL1\":\"" + r[SKL1] + "\",\"SKL2\":\"" + r[SKL2]
                    + "\",\"Energization\":\"" + r[ENERG] + "\",\"interruption\":\"" + r[INTR] + "\""
                    + (withMonth ? ",\"month\":\"" + monthName(e.getKey()) + "\",\"year\":\"" + e.getKey().getYear() + "\"" : "") + "}");
        }
        return rows.isEmpty() ? "false" : "{\"result\":[" + String.join(",", rows) + "]}";
    }

    /** Sums {SKL1, SKL2, Energization, interruption, stored days} over from..to. */
    private int[] sum(String id, LocalDate from, LocalDate to) {
        int[] s = new int[5];
        for (int[] r : records.getOrDefault(id, new TreeMap<>()).subMap(from, true, to, true).values()) {
            for (int i = 0; i < 4; i++) s[i] += r[i];
            s[4]++;
        }
        return s;
    }

    private int[] record(String id, LocalDate day) {
        return records.computeIfAbsent(id, k -> new TreeMap<>()).computeIfAbsent(day, k -> new int[4]);
    }

    /** Adds the SKL1, SKL2 and Energization fields to the day's record. */
    private int[] add(String id, LocalDate day, Map<String, String> p) {
        int[] r = record(id, day);
        r[SKL1] += num(p.get("SKL1"));
        r[SKL2] += num(p.get("SKL2"));
        r[ENERG] += num(p.get("Energization"));
        return r;
    }

    /** "march_2025" and "5" -> 2025-03-05; null when they name no day. */
    private static LocalDate day(String tableName, String date) {
        try {
            int cut = tableName.lastIndexOf('_');
            int year = Integer.parseInt(tableName.substring(cut + 1).trim());
            Month month = Month.valueOf(tableName.substring(0, cut).trim().toUpperCase(Locale.ROOT));
            return LocalDate.of(year < 100 ? 2000 + year : year, month, Integer.parseInt(date.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** First day of the month named by the "month" (English name or number) and "year" fields. */
    private static LocalDate month(Map<String, String> p) {
        try {
            String m = p.getOrDefault("month", "").trim();
            Month month = m.matches("\\d+") ? Month.of(Integer.parseInt(m)) : Month.valueOf(m.toUpperCase(Locale.ROOT));
            return LocalDate.of(num(p.getOrDefault("year", String.valueOf(LocalDate.now().getYear()))), month, 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String monthName(LocalDate d) {
        return d.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    /** The leading integer of a field ("2", "3 times"); 0 when there is none. */
    private static int num(String s) {
        Matcher m = LEADING_INT.matcher(s == null ? "" : s);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
