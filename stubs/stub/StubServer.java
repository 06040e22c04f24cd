/*
 * Stand-in for the app's servers (hosts *.example), which cannot be reached here. Point the app at it
 * with the JVM property zenmevik.server=http://127.0.0.1:<port> (com.zenmevik.ServerUrls); only the
 * path of each request is used. JDK only (com.sun.net.httpserver), JSON in and out, state in memory,
 * seeded from stubs/stub-data.json (or the file named by the property stub.data):
 *   POST /ai-judge            get_quota, report_usage, ai_judge, submit_ai_sample (free plan, total 200;
 *                             ai_judge computes its verdict from the prompt's 通知内容 line against its
 *                             需要播报的情况 / 不需要播报的情况 lines: there is no model here)
 *   POST /sync-data           ai_health report, or a cloud backup (account + PIN; shared ones become templates)
 *   GET  /sync-data           restore: ?account=&pin=
 *   GET  /industry-templates  [?industry=]; POST ?id= counts one more use
 *   POST /ai-support          chat (answer from the data file's keyword table), feedback
 *   POST /license-check       always refuses
 *   GET  /app-version, GET /custom-signals   from the data file
 *   POST /team                create, join, leave, info, members, upload_events, events, publish_rules, rules
 *                             (rules carry the version of the owner's last publish; each team's flush
 *                             interval, from the data file's teamFlushIntervalMin, is in its team info)
 * Start: java stub.StubServer [port]   (default 8765). Tests: StubServer.start(0), url(), stop().
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class StubServer {
    static final int FREE_TOTAL = 200;

    private HttpServer server;
    // Seed data (mutable: useCount grows, shared backups join the templates)
    private List<Object> templates;
    private List<Object> customSignals;
    private Map<String, Object> appVersion;
    private Map<String, Object> supportAnswers;
    private String supportFallback;
    private int teamFlushIntervalMin;
    // State
    private final Map<String, Long> used = new HashMap<>();
    private final Set<String> seenDigests = new HashSet<>();
    private final List<Object> aiSamples = new ArrayList<>();
    private final List<Object> healthReports = new ArrayList<>();
    private final Map<String, Map<String, Object>> backups = new HashMap<>();
    private final Map<String, String> sharedTemplateIds = new HashMap<>();
    private final List<Object> chatFeedback = new ArrayList<>();
    private final Map<String, Team> teams = new HashMap<>();
    private final Random random = new Random();
    private int nextMsgId = 1;

    static class Team {
        String code, name, owner;
        long totalCount, rulesVersion;
        int flushIntervalMin;
        final Map<String, Map<String, Object>> members = new LinkedHashMap<>();
        final List<Map<String, Object>> events = new ArrayList<>();
        List<Object> rules = new ArrayList<>();
    }

    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            String text = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/stub-data.json"))),
                    StandardCharsets.UTF_8);
            Map<String, Object> data = map(parse(text));
            s.templates = list(data.get("templates"));
            s.customSignals = list(data.get("customSignals"));
            s.appVersion = map(data.get("appVersion"));
            s.supportAnswers = map(data.get("supportAnswers"));
            s.supportFallback = str(data, "supportFallback");
            s.teamFlushIntervalMin = (int) num(data.get("teamFlushIntervalMin"));
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stub server at " + s.url());
    }

    // ===== HTTP =====

    // The default executor runs one exchange at a time, so the state needs no locking.
    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Map<String, Object> req = body.isEmpty() ? new LinkedHashMap<>() : map(parse(body));
            out = route(ex.getRequestURI().getPath(), "POST".equals(ex.getRequestMethod()), query, req);
            if (out == null) {
                code = 404;
                out = error("not found");
            }
        } catch (RuntimeException e) {
            out = error("bad request: " + e);
        }
        byte[] bytes = write(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object route(String path, boolean post, Map<String, String> query, Map<String, Object> req) {
        String action = str(req, "action");
        boolean needsDevice = post && !"feedback".equals(action)
                && List.of("/ai-judge", "/sync-data", "/ai-support", "/license-check", "/team").contains(path);
        if (needsDevice && req.get("deviceId") == null) return error("缺少 deviceId");
        String dev = str(req, "deviceId");
        switch (path) {
            case "/ai-judge": return gateway(action, dev, req);
            case "/sync-data": return post ? syncData(action, dev, req) : restore(query);
            case "/industry-templates": return post ? countTemplateUse(query.get("id")) : listTemplates(query.get("industry"));
            case "/ai-support": return support(action, req);
            case "/license-check": return obj("ok", true, "allowed", false, "reason", "not_found");
            case "/app-version": {
                Map<String, Object> r = obj("ok", true);
                r.putAll(appVersion);
                return r;
            }
            case "/custom-signals": return obj("ok", true, "data", customSignals);
            case "/team": return team(action, dev, req);
            default: return null;
        }
    }

    // ===== Gateway: quota, usage, ai_judge, samples =====

    private Object gateway(String action, String dev, Map<String, Object> req) {
        switch (action) {
            case "get_quota":
                return obj("ok", true, "ent", ent(dev));
            case "report_usage":
                for (Object item : list(req.get("items"))) countUse(dev, str(map(item), "d"));
                return obj("ok", true, "ent", ent(dev));
            case "ai_judge": {
                countUse(dev, str(req, "dkey"));
                String[] reason = new String[1];
                boolean allow = judge(str(req, "prompt"), reason);
                return obj("ok", true, "allow", allow, "aiOff", false, "reason", reason[0], "ent", ent(dev));
            }
            case "submit_ai_sample":
                aiSamples.add(req);
                return obj("ok", true);
            default:
                return error("未知操作：" + action);
        }
    }

    /** One use of the device's quota; a 32-character digest counts only once. */
    private void countUse(String dev, String digest) {
        if (digest.length() == 32 && !seenDigests.add(dev + "|" + digest)) return;
        used.merge(dev, 1L, Long::sum);
    }

    /** The unpaid free plan, as QuotaManager reads it. */
    private Map<String, Object> ent(String dev) {
        long n = used.getOrDefault(dev, 0L);
        boolean locked = n >= FREE_TOTAL;
        return obj("planType", "free", "total", FREE_TOTAL, "used", n, "freeUsed", n, "aiAllowed", true,
                "locked", locked, "reason", locked ? "free_quota_used_up" : "free_trial");
    }

    /**
     * No model: the last 通知内容 of the prompt (the examples come before it) is matched against the
     * terms of the 不需要播报的情况 line first, then of the 需要播报的情况 line; no match skips.
     */
    static boolean judge(String prompt, String[] reason) {
        int at = prompt.lastIndexOf("通知内容：");
        String section = at < 0 ? "" : prompt.substring(at + "通知内容：".length());
        int end = section.length();
        for (String mark : new String[]{"\n需要播报的情况：", "\n不需要播报的情况：", "\n回答："}) {
            int i = section.indexOf(mark);
            if (i >= 0 && i < end) end = i;
        }
        String text = section.substring(0, end).toLowerCase();
        String hit = firstTerm(text, line(section, "\n不需要播报的情况："));
        if (hit != null) {
            reason[0] = "命中不需要播报的情况：" + hit;
            return false;
        }
        hit = firstTerm(text, line(section, "\n需要播报的情况："));
        reason[0] = hit != null ? "命中需要播报的情况：" + hit : "未命中需要播报的情况";
        return hit != null;
    }

    private static String line(String section, String label) {
        int i = section.indexOf(label);
        if (i < 0) return "";
        int end = section.indexOf('\n', i + label.length());
        return section.substring(i + label.length(), end < 0 ? section.length() : end);
    }

    private static String firstTerm(String text, String terms) {
        for (String t : terms.split("[、，,\\s]+")) {
            if (!t.isEmpty() && text.contains(t.toLowerCase())) return t;
        }
        return null;
    }

    // ===== Cloud backup and AI health =====

    private Object syncData(String action, String dev, Map<String, Object> req) {
        if ("ai_health".equals(action)) {
            healthReports.add(req);
            return obj("ok", true);
        }
        if (!action.isEmpty()) return error("未知操作：" + action);
        String account = str(req, "account");
        backups.put(account, req);
        if (Boolean.TRUE.equals(req.get("sharedToCloud"))) shareAsTemplate(account.isEmpty() ? dev : account, account, map(req.get("data")));
        return obj("ok", true);
    }

    private Object restore(Map<String, String> query) {
        Map<String, Object> b = backups.get(query.getOrDefault("account", ""));
        if (b == null) return obj("found", false);
        if (!str(b, "pin").equals(query.getOrDefault("pin", ""))) return obj("found", false, "error", "PIN不正确");
        return obj("found", true, "data", b.get("data"));
    }

    /** A backup shared to the cloud appears among the templates: its rules' keywords, its blacklist. */
    private void shareAsTemplate(String owner, String account, Map<String, Object> data) {
        String id = sharedTemplateIds.computeIfAbsent(owner, k -> "shared-" + (sharedTemplateIds.size() + 1));
        Set<Object> keywords = new LinkedHashSet<>();
        List<Object> ruleNames = new ArrayList<>();
        for (Object r : list(data.get("rules"))) {
            keywords.addAll(list(map(r).get("keywords")));
            ruleNames.add(str(map(r), "name"));
        }
        String who = account.length() < 7 ? account : account.substring(0, 3) + "****" + account.substring(account.length() - 4);
        Map<String, Object> t = obj("id", id, "name", "用户共享规则" + (who.isEmpty() ? "" : " " + who), "industry", "其他",
                "desc", "来自用户共享的云备份（" + ruleNames.size() + " 条规则）", "useCount", 0, "createdAt", System.currentTimeMillis(),
                "industryKeywords", new ArrayList<>(keywords), "blacklist", list(data.get("blacklist")),
                "signals", new ArrayList<>(), "rules", ruleNames);
        Map<String, Object> old = findTemplate(id);
        if (old != null) t.put("useCount", old.get("useCount"));
        templates.remove(old);
        templates.add(t);
    }

    // ===== Industry templates =====

    private Object listTemplates(String industry) {
        List<Object> out = new ArrayList<>();
        for (Object t : templates) {
            if (industry == null || industry.isEmpty() || industry.equals(str(map(t), "industry"))) out.add(t);
        }
        return obj("ok", true, "data", out);
    }

    private Object countTemplateUse(String id) {
        Map<String, Object> t = findTemplate(id);
        if (t == null) return error("模板不存在");
        t.put("useCount", ((Number) t.getOrDefault("useCount", 0L)).longValue() + 1);
        return obj("ok", true);
    }

    private Map<String, Object> findTemplate(String id) {
        for (Object t : templates) if (str(map(t), "id").equals(id)) return map(t);
        return null;
    }

    // ===== Support chat =====

    private Object support(String action, Map<String, Object> req) {
        if ("feedback".equals(action)) {
            chatFeedback.add(obj("sessionId", str(req, "sessionId"), "msgId", str(req, "msgId"), "rating", str(req, "rating")));
            return obj("ok", true);
        }
        if (!"chat".equals(action)) return error("未知操作：" + action);
        String message = str(req, "message").toLowerCase();
        String reply = null;
        for (Map.Entry<String, Object> e : supportAnswers.entrySet()) {
            if (message.contains(e.getKey().toLowerCase())) {
                reply = String.valueOf(e.getValue());
                break;
            }
        }
        boolean suggestHuman = reply == null || message.contains("人工");
        return obj("ok", true, "reply", reply != null ? reply : supportFallback, "msgId", "m" + nextMsgId++,
                "suggestHuman", suggestHuman);
    }

    // ===== Team =====

    private Object team(String action, String dev, Map<String, Object> req) {
        String deviceName = str(req, "deviceName");
        if ("create".equals(action)) {
            String name = str(req, "teamName").trim();
            if (name.isEmpty()) return error("团队名称不能为空");
            Team t = new Team();
            do {
                StringBuilder c = new StringBuilder();
                for (int i = 0; i < 6; i++) c.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
                t.code = c.toString();
            } while (teams.containsKey(t.code));
            t.name = name;
            t.owner = dev;
            t.flushIntervalMin = teamFlushIntervalMin;
            t.members.put(dev, obj("deviceId", dev, "deviceName", deviceName, "role", "owner"));
            teams.put(t.code, t);
            return teamInfo(t, dev);
        }
        Team t = teams.get(str(req, "teamCode").trim().toUpperCase());
        if (t == null) return error("团队码不存在");
        Map<String, Object> me = t.members.get(dev);
        if ("join".equals(action)) {
            if (me == null) t.members.put(dev, obj("deviceId", dev, "deviceName", deviceName, "role", "member"));
            else me.put("deviceName", deviceName);
            return teamInfo(t, dev);
        }
        if ("leave".equals(action)) {
            t.members.remove(dev);
            return obj("ok", true);
        }
        if (me == null) return error("本设备不在该团队中");
        if (!deviceName.isEmpty()) me.put("deviceName", deviceName);
        switch (action) {
            case "info":
                return teamInfo(t, dev);
            case "members":
                return obj("ok", true, "data", new ArrayList<>(t.members.values()));
            case "upload_events": {
                List<Object> events = list(req.get("events"));
                for (Object e : events) {
                    Map<String, Object> ev = new LinkedHashMap<>(map(e));
                    ev.put("deviceName", me.get("deviceName"));
                    t.events.add(ev);
                }
                t.totalCount += events.size();
                return obj("ok", true, "accepted", events.size());
            }
            case "events": {
                List<Map<String, Object>> out = new ArrayList<>(t.events);
                Collections.reverse(out);
                out.sort((a, b) -> Long.compare(num(b.get("ts")), num(a.get("ts"))));
                return obj("ok", true, "data", out);
            }
            case "publish_rules":
                if (!dev.equals(t.owner)) return error("只有创建者可以发布规则");
                t.rules = list(req.get("rules"));
                t.rulesVersion = Math.max(System.currentTimeMillis(), t.rulesVersion + 1);
                return obj("ok", true);
            case "rules":
                return obj("ok", true, "data", t.rules, "version", t.rulesVersion);
            default:
                return error("未知操作：" + action);
        }
    }

    private Map<String, Object> teamInfo(Team t, String dev) {
        return obj("ok", true, "teamCode", t.code, "teamName", t.name, "role", t.members.get(dev).get("role"),
                "memberCount", t.members.size(), "totalCount", t.totalCount, "eventsViewEnabled", false,
                "flushIntervalMin", t.flushIntervalMin);
    }

    // ===== JSON (objects are LinkedHashMap, arrays ArrayList, numbers Long or Double) =====

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> error(String message) {
        return obj("ok", false, "error", message);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0L;
    }

    static Object parse(String s) {
        int[] p = {0};
        Object v = value(s, p);
        skipSpace(s, p);
        if (p[0] != s.length()) throw new IllegalArgumentException("trailing text in JSON");
        return v;
    }

    private static void skipSpace(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }

    private static void expect(String s, int[] p, char c) {
        skipSpace(s, p);
        if (s.charAt(p[0]++) != c) throw new IllegalArgumentException("expected '" + c + "' at " + (p[0] - 1));
    }

    private static Object value(String s, int[] p) {
        skipSpace(s, p);
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            p[0]++;
            skipSpace(s, p);
            if (s.charAt(p[0]) == '}') { p[0]++; return m; }
            do {
                skipSpace(s, p);
                if (s.charAt(p[0]) != '"') throw new IllegalArgumentException("expected a key at " + p[0]);
                String key = (String) value(s, p);
                expect(s, p, ':');
                m.put(key, value(s, p));
                skipSpace(s, p);
            } while (s.charAt(p[0]++) == ',');
            if (s.charAt(p[0] - 1) != '}') throw new IllegalArgumentException("expected '}' at " + (p[0] - 1));
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            p[0]++;
            skipSpace(s, p);
            if (s.charAt(p[0]) == ']') { p[0]++; return l; }
            do {
                l.add(value(s, p));
                skipSpace(s, p);
            } while (s.charAt(p[0]++) == ',');
            if (s.charAt(p[0] - 1) != ']') throw new IllegalArgumentException("expected ']' at " + (p[0] - 1));
            return l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            p[0]++;
            for (char ch; (ch = s.charAt(p[0]++)) != '"'; ) {
                if (ch != '\\') { b.append(ch); continue; }
                ch = s.charAt(p[0]++);
                if (ch == 'u') {
                    b.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16));
                    p[0] += 4;
                } else {
                    b.append("nrtbf".indexOf(ch) >= 0 ? "\n\r\t\b\f".charAt("nrtbf".indexOf(ch)) : ch);
                }
            }
            return b.toString();
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, p[0])) {
                p[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        String n = s.substring(start, p[0]);
        if (n.matches("-?\\d{1,18}")) return Long.parseLong(n);
        return Double.parseDouble(n);
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                sep = ",";
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) {
                b.append(sep);
                sep = ",";
                write(b, o);
            }
            b.append(']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }
}
