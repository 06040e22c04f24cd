/*
 * Fetches industry templates from a backend as JSON, keeps the last fetched list in memory for ten
 * minutes, and turns a chosen template into local configuration. Its blacklist words join a global
 * SharedPreferences set, and its keywords and signal words go into one SpeechRule whose id is the
 * template id plus "-rule". Network and storage work runs on a two-thread daemon pool, and results
 * reach callers through a Handler on the main looper. Loading runs loadTemplatesOrRefresh, then
 * the cache check, then fetchTemplates, httpGet and parseTemplate per item; importing ends with a
 * POST that counts the import. Cache fields are static and guarded by CACHE_LOCK, so every
 * instance shares them, while import and disable lock only their own instance.
 */
package com.zenmevik;

import app.history.SpeechRule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 行业模板管理器。
 *
 * 只负责业务：从后台拉模板 / 导入模板到本地配置 / 上报导入次数。
 *
 * 所有异步方法从主线程调用；回调保证在主线程 deliver（方便直接改 UI）。
 */
public class TemplateManager {

    /** 模板加载回调 */
    public interface TemplatesCallback {
        /**
         * Runs on the main thread; on failure the list is empty rather than null and errorMessage
         * holds the reason, on success it carries a count text such as "已加载 3 个模板".
         */
        void onTemplatesLoaded(boolean success, List<TemplateInfo> templates, String errorMessage);
    }

    /** 通用操作结果回调（导入 / 启用 / 停用） */
    public interface ResultCallback {
        /**
         * Runs on the main thread; message is user-facing text, and failures from import or
         * disable start with "启用失败：" or "取消失败：".
         */
        void onResult(boolean success, String message);
    }

    // ── 静态辅助类 ───────────────────────────────────────────────────────────

    /** 行业模板信息 */
    public static class TemplateInfo {
        /**
         * Defaults to "" when the JSON lacks it; it also forms the local rule id "<id>-rule" and
         * the entry kept in imported_template_ids.
         */
        public String id;
        public String name;
        public String industry;
        public String description;
        public int useCount;
        public long createdAt;
        public List<String> industryKeywords = new ArrayList<>(); // → 规则 keywords
        public List<String> blacklist        = new ArrayList<>(); // → 全局 blacklist
        public List<String> signals          = new ArrayList<>(); // → 规则信号词
        public List<String> rules            = new ArrayList<>(); // 关联规则名（仅展示）
    }

    // ── 线程池 ───────────────────────────────────────────────────────────────

    private static final ExecutorService EXECUTOR =
        Executors.newFixedThreadPool(2, r -> createDaemonThread(r));

    /** 主线程 Handler，所有回调投递到主线程 */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 模板列表缓存（按行业） */
    private static final Object CACHE_LOCK = new Object();
    /**
     * Null until the first successful fetch; only one industry's list is held, so loading a
     * different industry replaces it.
     */
    private static List<TemplateInfo> sCachedTemplates    = null;
    private static long              sCacheTimeMs         = 0;
    /**
     * Holds "" for a null industry, matching the cacheKey built in loadTemplatesOrRefresh.
     */
    private static String            sCacheIndustry       = null;
    private static final long         CACHE_TTL_MS        = 10 * 60 * 1000L; // 10 分钟
    public TemplateManager() { /* stateless */ }

    // ── 公开 API ─────────────────────────────────────────────────────────────

    /**
     * 从后台加载模板。
     * @param industry 为空返回全部，否则按行业过滤
     */
    public void loadTemplates(final String industry, final TemplatesCallback callback) {
        loadTemplatesOrRefresh(industry, callback, false);
    }

    /**
     * 加载模板，支持强制刷新（forceRefresh=true 时跳过缓存）
     */
    public void loadTemplatesOrRefresh(final String industry, final TemplatesCallback callback, boolean forceRefresh) {
        // Null and "" share the key "", and fetchTemplates treats both as "all industries", so
        // they hit the same cache entry.
        final String cacheKey = industry == null ? "" : industry;

        // 检查缓存命中（非强制刷新且未过期）
        if (!forceRefresh) {
            synchronized (CACHE_LOCK) {
                // Example: a list cached at t=0 for "餐饮" serves another "餐饮" request at t=9 min
                // (540000 < 600000 ms) but is refetched at t=10 min; a request for any other
                // industry always refetches.
                if (sCachedTemplates != null && cacheKey.equals(sCacheIndustry)
                    && System.currentTimeMillis() - sCacheTimeMs < CACHE_TTL_MS) {
                    // The copy is taken inside the lock so a fetch finishing at the same moment
                    // cannot swap the list mid-read; the answer is still posted, so even a cache
                    // hit reaches the callback asynchronously.
                    List<TemplateInfo> cached = new ArrayList<>(sCachedTemplates);
                    MAIN.post(() -> deliverCachedTemplates(callback, cached));
                    return;
                }
            }
        }

        // Reached on a forced refresh or any cache miss; each call starts its own request.
        fetchTemplates(industry, callback, cacheKey);
    }

    private void fetchTemplates(final String industry, final TemplatesCallback callback, final String cacheKey) {
        // Any exception in this block, including a body that is not valid JSON, falls to the catch
        // and is reported as "网络异常：" plus its message.
        EXECUTOR.execute(() -> {
            try {
                // The industry is URL-encoded as UTF-8, so "餐饮" is sent as %E9%A4%90%E9%A5%AE.
                String url = industry == null || industry.isEmpty()
                        ? "https://api.example/industry-templates"
                        : "https://api.example/industry-templates" + "?industry="
                                + URLEncoder.encode(industry, "UTF-8");

                // httpGet throws on any non-2xx status, so a body reaching this line came from a
                // 2xx response.
                String body = httpGet(url);
                JSONObject json = new JSONObject(body);
                // A reply without "ok": true fails even with HTTP 200; the server's "error" text
                // is passed on, defaulting to "加载失败", and the cache is left untouched.
                if (!json.optBoolean("ok", false)) {
                    postLoadFailure(callback, json.optString("error", "加载失败"));
                    return;
                }

                JSONArray arr = json.optJSONArray("data");
                List<TemplateInfo> list = new ArrayList<>();
                // A missing "data" array yields an empty list, which still counts as success and
                // is cached.
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.optJSONObject(i);
                        if (item == null) continue;
                        // Non-object entries and items whose parsing failed are skipped, so the
                        // list can be shorter than the array.
                        TemplateInfo t = parseTemplate(item);
                        if (t != null) list.add(t);
                    }
                }

                synchronized (CACHE_LOCK) {
                    // The cache keeps its own list object, so a caller adding or removing items in
                    // the delivered list does not change later cache hits.
                    sCachedTemplates = new ArrayList<>(list);
                    sCacheTimeMs     = System.currentTimeMillis();
                    sCacheIndustry   = cacheKey;
                }

                MAIN.post(() -> deliverLoadedTemplates(callback, list));
            } catch (Exception e) {
                Log.w("TemplateManager", "loadTemplates error: " + e.getMessage());
                postLoadFailure(callback, "网络异常：" + e.getMessage());
            }
        });
    }

    /**
     * Every field has a default, so an object with no keys still parses to empty strings, industry
     * "其他" and zero counts; null comes back only if an exception escapes the reads.
     */
    private TemplateInfo parseTemplate(JSONObject o) {
        try {
            TemplateInfo t = new TemplateInfo();
            t.id          = o.optString("id", "");
            t.name        = o.optString("name", "");
            t.industry    = o.optString("industry", "其他");
            t.description = o.optString("desc", "");
            t.useCount    = o.optInt("useCount", 0);
            t.createdAt   = o.optLong("createdAt", 0L);

            JSONArray kw = o.optJSONArray("industryKeywords");
            // Falls back to "keywords" when "industryKeywords" is absent or not an array.
            if (kw == null) kw = o.optJSONArray("keywords");
            if (kw != null) for (int k = 0; k < kw.length(); k++) {
                String s = kw.optString(k, "");
                // Empty strings are dropped here and in each list below.
                if (!s.isEmpty()) t.industryKeywords.add(s);
            }

            JSONArray bl = o.optJSONArray("blacklist");
            if (bl != null) for (int k = 0; k < bl.length(); k++) {
                String s = bl.optString(k, "");
                if (!s.isEmpty()) t.blacklist.add(s);
            }

            JSONArray sg = o.optJSONArray("signals");
            if (sg != null) for (int k = 0; k < sg.length(); k++) {
                String s = sg.optString(k, "");
                if (!s.isEmpty()) t.signals.add(s);
            }

            JSONArray rs = o.optJSONArray("rules");
            if (rs != null) for (int k = 0; k < rs.length(); k++) {
                String s = rs.optString(k, "");
                if (!s.isEmpty()) t.rules.add(s);
            }

            return t;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 上报导入次数。
     */
    public void reportImportAsync(final String templateId, final ResultCallback callback) {
        // Sends an empty JSON object with the id as a query parameter; httpPost does not throw on
        // non-2xx, so only connection or encoding errors reach the catch, and the reply is
        // ignored.
        EXECUTOR.execute(() -> {
            try {
                String url = "https://api.example/industry-templates"
                        + "?id=" + URLEncoder.encode(templateId, "UTF-8");
                httpPost(url, "{}");
            } catch (Exception e) {
                Log.w("TemplateManager", "reportImport error: " + e.getMessage());
            } finally {
                // The callback, when given, always receives success with "已启用", whatever happened
                // above.
                if (callback != null) MAIN.post(() -> notifyEnabled(callback));
            }
        });
    }

    /**
     * 导入模板：
     *   - 关键词、信号词自动启用
     *   - 黑名单作为全局配置追加 SP "blacklist" 集合
     */
    public void importTemplateAsync(final Context context, final TemplateInfo template,
                                    final ResultCallback callback) {
        // Runs the synchronized importTemplate on the pool; the callback must be non-null, since
        // the notify methods call it without a check.
        EXECUTOR.execute(() -> importTemplate(context, template, callback));
    }

    public boolean isTemplateEnabled(Context context, String templateId) {
        try {
            // Runs on the caller's thread. A template counts as enabled when its "<id>-rule" rule
            // exists; imported_template_ids is not consulted, and any exception reads as not
            // enabled.
            RulesManager rm = new RulesManager(context);
            return rm.findRuleById(templateId + "-rule") != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 取消启用模板：
     *   - 删除关键词规则（templateId-rule）
     *   - 从 imported_template_ids 中移除
     *   - 黑名单保留
     */
    public void disableTemplateAsync(final Context context, final TemplateInfo template,
                                     final ResultCallback callback) {
        // Runs the synchronized disableTemplate on the pool, sharing the instance lock with
        // importTemplate.
        EXECUTOR.execute(() -> disableTemplate(context, template, callback));
    }

    // ── 内部实现 ─────────────────────────────────────────────────────────────

    // synchronized: a screen's imports and disables run one at a time on the two-thread pool, so
    // one's read-modify-write of the blacklist, rules or imported_template_ids loses no other's.
    private synchronized void importTemplate(Context context, TemplateInfo template, ResultCallback callback) {
        try {
            SharedPreferences sp = context.getSharedPreferences(
                "ZenmeVikPrefs", Context.MODE_PRIVATE);
            RulesManager rm = new RulesManager(context);

            // Same id format as isTemplateEnabled and disableTemplate, so re-importing finds the
            // earlier rule and merges into it.
            String ruleId = template.id + "-rule";

            // 1) 黑名单作为全局追加
            int blAdded = 0;
            if (!template.blacklist.isEmpty()) {
                // The stored set is copied first; SharedPreferences does not promise to persist
                // edits made to the instance getStringSet returns.
                Set<String> bl = new HashSet<>(sp.getStringSet("blacklist", new HashSet<>()));
                for (String s : template.blacklist) {
                    // add returns false for words already present, so blAdded counts only new
                    // ones: importing [a, b] over a stored {a} gives 1.
                    if (s != null && !s.isEmpty() && bl.add(s)) blAdded++;
                }
                sp.edit().putStringSet("blacklist", bl).apply();
            }

            // 2) 关键词规则（已有则沿用，否则新建）
            SpeechRule existing = rm.findRuleById(ruleId);
            // An existing rule keeps its name, match strategy and source fields; only keywords and
            // signals are merged into it.
            SpeechRule rule = existing != null ? existing : new SpeechRule();
            if (existing == null) {
                rule.setId(ruleId);
                rule.setName("☁ " + template.name);
                rule.setEnabled(true);
                rule.setMatchStrategy("broad");
                rule.setSourceType("official_template");
                rule.setSourceId(template.id);
                rule.setSourceLabel(template.name);
            }
            int kwAdded = 0;
            // Covers a rule that was read back without a keyword set.
            if (rule.getKeywords() == null) rule.setKeywords(new HashSet<>());
            for (String s : template.industryKeywords) {
                // Counts only newly added keywords, so importing the same template again gives 0
                // and the message omits that line.
                if (s != null && !s.isEmpty() && rule.getKeywords().add(s)) kwAdded++;
            }

            // 3) 信号词
            if (!template.signals.isEmpty()) {
                // Any non-empty signal list turns signal matching on; an empty one leaves the
                // rule's setting as it was.
                rule.setUseSignal(true);
                if (rule.getSignals() == null) rule.setSignals(new HashSet<>());
                for (String s : template.signals) {
                    if (s != null && !s.isEmpty()) rule.getSignals().add(s);
                }
            }

            // 4) 关联规则名仅用于展示，不写入规则

            rule.setEnabled(true);
            // The rule was re-enabled just above, even if the user had turned it off, then it is
            // updated or added depending on whether it already existed.
            if (existing != null) rm.updateRule(rule);
            else                  rm.addRule(rule);
            // Copied before editing for the same reason as the blacklist set; adding an id already
            // present changes nothing.
            Set<String> importedIds = new HashSet<>(sp.getStringSet("imported_template_ids", new HashSet<>()));
            importedIds.add(template.id);
            sp.edit().putStringSet("imported_template_ids", importedIds).apply();

            // 5) 构造结果提示
            StringBuilder msg = new StringBuilder();
            msg.append("已启用模板「").append(template.name).append("」\n");
            // For 2 new keywords, no new blacklist words and 3 signals the lines are "已启用模板「X」",
            // "· 新增 2 个行业关键词", "· 已启用 3 个专业关键词"; the signal count is the template's total, not the
            // number newly added.
            if (kwAdded > 0)     msg.append("· 新增 ").append(kwAdded).append(" 个行业关键词\n");
            if (blAdded > 0)     msg.append("· 新增 ").append(blAdded).append(" 个屏蔽词\n");
            if (!template.signals.isEmpty())
                msg.append("· 已启用 ").append(template.signals.size()).append(" 个专业关键词\n");
            if (template.rules != null && !template.rules.isEmpty()) {
                msg.append("· 关联规则名：").append(template.rules.size()).append(" 个\n");
            }
            // trim drops the trailing newline left by the last appended line.
            final String message = msg.toString().trim();

            // Success is posted before the report is queued, and the report gets a null callback,
            // so its outcome never reaches this caller.
            MAIN.post(() -> notifyEnableSuccess(callback, message));
            // 6) 上报导入次数
            reportImportAsync(template.id, null);

        } catch (Exception e) {
            // Steps completed before the exception, such as the blacklist write, stay applied.
            Log.w("TemplateManager", "importTemplate error: " + e.getMessage());
            // A null message becomes "未知错误" in notifyEnableFailed.
            MAIN.post(() -> notifyEnableFailed(callback, e.getMessage()));
        }
    }

    /**
     * Both timeouts are 15 s; lines are joined without separators, which keeps JSON intact. On a
     * non-2xx status the error stream is read and a RuntimeException such as "HTTP 500 <body>" is
     * thrown.
     */
    private String httpGet(String urlStr) throws java.io.IOException {
        URL url = new URL(ServerUrls.resolve(urlStr));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
            }
            if (code < 200 || code >= 300) {
                throw new RuntimeException("HTTP " + code + " " + sb);
            }
            return sb.toString();
        } finally {
            // Runs on every path, including the throw for a non-2xx status.
            conn.disconnect();
        }
    }

    /**
     * Unlike httpGet, returns the body for any status, so a failed request only shows in the
     * returned text.
     */
    private String httpPost(String urlStr, String body) throws java.io.IOException {
        URL url = new URL(ServerUrls.resolve(urlStr));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);

            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            // Sends Content-Length up front instead of buffering the body; it has to be set before
            // getOutputStream.
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
                os.flush();
            }

            int code = conn.getResponseCode();
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
            }
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    private void notifyEnableSuccess(ResultCallback callback, String message) {
        callback.onResult(true, message);
    }

    private void notifyEnableFailed(ResultCallback callback, String errorMsg) {
        callback.onResult(false, "启用失败：" + (errorMsg == null ? "未知错误" : errorMsg));
    }

    private void notifyDisableSuccess(ResultCallback callback, String message) {
        callback.onResult(true, message);
    }

    /**
     * Same null fallback as the enable path, with the "取消失败：" prefix.
     */
    private void notifyDisableFailed(ResultCallback callback, String errorMsg) {
        callback.onResult(false, "取消失败：" + (errorMsg == null ? "未知错误" : errorMsg));
    }

    /** UI 回调：主线程投递加载失败 */
    private void postLoadFailure(TemplatesCallback callback, String errorMessage) {
        // Builds a fresh main-looper Handler on each call, so it works from the worker thread and
        // delivers just like MAIN.
        new Handler(Looper.getMainLooper()).post(() ->
            callback.onTemplatesLoaded(false, new ArrayList<>(), errorMessage));
    }

    /** 启用按钮回调 */
    private void notifyEnabled(ResultCallback callback) {
        // Used only by reportImportAsync, which passes it a non-null callback.
        callback.onResult(true, "已启用");
    }

    private static Thread createDaemonThread(Runnable r) {
        // Daemon threads do not keep the process's JVM from exiting.
        Thread t = new Thread(r, "TemplateManager");
        t.setDaemon(true);
        return t;
    }

    /**
     * Gives the same text as a network load, so callers cannot tell a cache hit from a fetch.
     */
    private static void deliverCachedTemplates(TemplatesCallback cb, List<TemplateInfo> list) {
        cb.onTemplatesLoaded(true, list, "已加载 " + list.size() + " 个模板");
    }

    private static void deliverLoadedTemplates(TemplatesCallback cb, List<TemplateInfo> list) {
        cb.onTemplatesLoaded(true, list, "已加载 " + list.size() + " 个模板");
    }

    // ── 取消启用 ─────────────────────────────────────────────────────────────

    private synchronized void disableTemplate(Context context, TemplateInfo template, ResultCallback callback) {
        try {
            SharedPreferences sp = context.getSharedPreferences(
                "ZenmeVikPrefs", Context.MODE_PRIVATE);
            RulesManager rm = new RulesManager(context);

            // Matches the id importTemplate builds.
            String ruleId = template.id + "-rule";

            // 1) 删除关键词规则
            SpeechRule rule = rm.findRuleById(ruleId);
            // Only the rule goes; blacklist words stay, as the global set does not record which
            // template added each word.
            if (rule != null) rm.removeRule(rule.getId());

            // 2) 从 imported_template_ids 中移除（撤销启用状态）
            Set<String> importedIds = new HashSet<>(
                sp.getStringSet("imported_template_ids", new HashSet<>()));
            // Removing an id not in the set changes nothing, so disabling a template twice still
            // succeeds.
            importedIds.remove(template.id);
            sp.edit().putStringSet("imported_template_ids", importedIds).apply();

            // 3) 构造结果提示
            String msg = "已取消启用「" + template.name + "」";

            // Success is posted even when no rule existed to remove.
            new Handler(Looper.getMainLooper()).post(() -> notifyDisableSuccess(callback, msg));

        } catch (Exception e) {
            Log.w("TemplateManager", "disableTemplate error: " + e.getMessage());
            new Handler(Looper.getMainLooper()).post(() -> notifyDisableFailed(callback, e.getMessage()));
        }
    }
}
