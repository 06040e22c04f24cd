/*
 * Backs up the app's rule list and four string sets, all held in one SharedPreferences file, to a
 * sync endpoint, and restores them by account and PIN. Network work runs on a shared two-thread
 * daemon pool, and every result is posted to the main thread. backupAsync runs performBackup: it
 * debounces repeat requests for five minutes using a stored timestamp and batch id, builds the
 * request, posts it and records success. restoreAsync runs restoreWithAccount: it fetches the
 * backup by account and PIN, saves those credentials and passes the data to applyRestore, which
 * overwrites the local values. httpGet and httpPost share readResponse, which turns non-2xx
 * replies into exceptions that callers convert into failure messages through the report helpers.
 */
package com.zenmevik;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 规则与关键词的云端备份/恢复
 *
 * - 备份：上传规则、关键词、屏蔽词、允许的应用，附带设备ID、账号与 PIN
 * - 换机恢复：输「账号 + PIN」拉取云端数据，覆盖本机数据
 * - basicKeywords 字段：对应 SharedPreferences 的 basic_keywords
 */
public class CloudBackupManager {

    private static final String TAG = "CloudBackupManager";
    private static final String SYNC_URL = "https://api.example/sync-data";
    private static final String PREFS    = "ZenmeVikPrefs";
    private static final String KEY_ACC  = "backup_account";
    private static final String KEY_PIN  = "backup_pin";

    // ===== 后台线程 / 主线程 =====
    public static final ExecutorService executor = Executors.newFixedThreadPool(2,
            r -> newBackupThread(r));
    /**
     * Holds the application context taken in the constructor, so tasks queued on the static pool
     * refer to it and not to the context the caller passed.
     */
    public final Context context;
    /**
     * All callback invocations are posted here, so BackupCallback implementations run on the main
     * thread and may update views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface BackupCallback {
        /** @param success 是否成功  @param message 给用户看的提示文字 */
        void onResult(boolean success, String message);
    }

    public CloudBackupManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Daemon threads named "CloudBackup" do not keep the process alive on their own. The pool has
     * two of them, so at most two backup or restore jobs run at once and the rest queue.
     */
    public static Thread newBackupThread(Runnable r) {
        Thread t = new Thread(r, "CloudBackup");
        t.setDaemon(true);
        return t;
    }

    // ===== 备份（不等待结果，立即返回） =====
    public void backupAsync(boolean sharedToCloud, BackupCallback callback) {
        // Returns at once; the result arrives later through the callback on the main thread.
        executor.execute(() -> performBackup(callback, sharedToCloud));
    }

    public final void performBackup(BackupCallback callback, boolean sharedToCloud) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

            // ===== 防抖：5 分钟内同设备重复请求不发云端，回复"已处理过" =====
            long nowTs = System.currentTimeMillis();
            long lastTs = prefs.getLong("last_backup_request_ts", 0L);
            long elapsed = nowTs - lastTs;
            String lastBatchId = prefs.getString("last_backup_batch_id", "");
            // Example: the last request was at time t and this one is at t+120000. Then elapsed is
            // 120000 < 300000 and the batch id is non-empty, so the user is told it was handled
            // "120 秒前", reported as success, and no network call is made.
            if (lastTs > 0 && elapsed < 5 * 60 * 1000L && !lastBatchId.isEmpty()) {
                String msg = "本次请求已在 " + (elapsed/1000) + " 秒前处理过\n（为节省云端资源，5 分钟内不重复请求）";
                mainHandler.post(() -> reportDuplicateRequest(callback, msg));
                return;
            }
            // 生成新批次 ID（写当次，下次过 5 分钟才会再发新；失败时清掉，重试立即再发）
            String batchId = UUID.randomUUID().toString() + "-" + nowTs;
            prefs.edit()
                 .putLong("last_backup_request_ts", nowTs)
                 .putString("last_backup_batch_id", batchId)
                 .apply();
            // 组装 data 对象
            JSONObject data = new JSONObject();
            String rulesJson = prefs.getString("broadcast_rules", "[]");
            // A stored rules value that is not a valid JSON array is backed up as an empty array
            // instead of failing the whole backup.
            try { new JSONArray(rulesJson); } catch (Exception e) { rulesJson = "[]"; }
            data.put("rules", new JSONArray(rulesJson));
            // Null sets and null or empty strings are dropped by toJsonArray, so the counts below
            // reflect the filtered arrays.
            data.put("basicKeywords", toJsonArray(prefs.getStringSet("basic_keywords", new HashSet<>())));
            data.put("aiKeywords", toJsonArray(prefs.getStringSet("ai_keywords", new HashSet<>())));
            data.put("blacklist", toJsonArray(prefs.getStringSet("blacklist", new HashSet<>())));
            data.put("allowedApps", toJsonArray(prefs.getStringSet("allowed_apps", new HashSet<>())));
            data.put("ts", System.currentTimeMillis());

            // 顶层请求体
            JSONObject req = new JSONObject();
            req.put("deviceId", getDeviceId());
            req.put("batchId", batchId);
            req.put("account", getAccount());
            req.put("pin", getPin());
            req.put("sharedToCloud", sharedToCloud);
            req.put("data", data);

            // httpPost throws on a non-2xx status, which lands in the catch below. A 2xx body that
            // is not JSON also throws in the next line.
            String resp = httpPost(SYNC_URL, req.toString());
            JSONObject r = new JSONObject(resp);
            // cloud_backup_ts is written only when the server answers ok=true. The keyword count
            // shown to the user counts basicKeywords only.
            if (r.optBoolean("ok", false)) {
                prefs.edit().putLong("cloud_backup_ts", System.currentTimeMillis()).apply();
                int rc = data.getJSONArray("rules").length();
                int kc = data.getJSONArray("basicKeywords").length();
                int bc = data.getJSONArray("blacklist").length();
                // The hint depends on whether an account is saved; a saved account is shown
                // masked, for example "abc****hijk".
                String tip = getAccount().isEmpty()
                        ? "\n（提示：未设置备份账号，换机后无法迁移，建议在「备份账号」中设置）"
                        : "\n（账号 " + maskAccount(getAccount()) + " 可跨设备恢复）";
                String shareTip = sharedToCloud
                        ? "\n（已共享到云，其他用户可在「共享云规则」中看到）" : "";
                String msg = "已备份：规则 " + rc + " 条、关键词 " + kc + " 个、屏蔽词 "
                        + bc + " 个" + tip + shareTip;
                mainHandler.post(() -> reportBackupSuccess(callback, msg));
            } else {
                String err = r.optString("error", "云端返回失败");
                // Removing the batch id disables the five-minute debounce, so the user can retry
                // immediately after a rejected backup.
                prefs.edit().remove("last_backup_batch_id").apply();
                mainHandler.post(() -> reportBackupFailure(callback, err));
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "backup error: " + e.getMessage());
            String em = e.getMessage();
            // Same debounce reset as the server-failure branch, applied to network, HTTP and JSON
            // errors.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("last_backup_batch_id").apply();
            mainHandler.post(() -> reportBackupException(callback, em));
        }
    }

    // ===== 恢复（账号+PIN）=====
    public void restoreAsync(String account, String pin, BackupCallback callback) {
        // Note the argument order differs from restoreWithAccount's signature (account, callback,
        // pin).
        executor.execute(() -> restoreWithAccount(account, callback, pin));
    }

    public final void restoreWithAccount(String account, BackupCallback callback, String pin) {
        try {
            // The account is trimmed, and a blank account is rejected before any network call.
            account = account == null ? "" : account.trim();
            if (account.isEmpty()) {
                mainHandler.post(() -> reportMissingAccount(callback));
                return;
            }
            // Both values are URL-encoded into the query of a GET to the same sync endpoint; a
            // null PIN is sent as an empty string.
            String url = SYNC_URL
                    + "?account=" + URLEncoder.encode(account, "UTF-8")
                    + "&pin=" + URLEncoder.encode(pin == null ? "" : pin.trim(), "UTF-8");
            String resp = httpGet(url);
            JSONObject r = new JSONObject(resp);
            // Only the exact error text "PIN不正确" selects the wrong-PIN message; any other
            // not-found reply is reported as having no cloud backup.
            if (!r.optBoolean("found", false)) {
                if ("PIN不正确".equals(r.optString("error", ""))) {
                    mainHandler.post(() -> reportWrongPin(callback));
                } else {
                    mainHandler.post(() -> reportNoCloudBackup(callback));
                }
                return;
            }
            // The credentials are saved once the server finds a backup and before the data is
            // applied, so they stay saved even if applying fails.
            saveAccount(account, pin);
            applyRestore(r.optJSONObject("data"), callback);
        } catch (Exception e) {
            android.util.Log.w(TAG, "restoreWithAccount error: " + e.getMessage());
            String em = e.getMessage();
            mainHandler.post(() -> reportRestoreFailure(callback, em));
        }
    }

    public final void applyRestore(JSONObject data, BackupCallback callback) {
        // A found reply without a data object writes nothing and reports an empty backup.
        if (data == null) { mainHandler.post(() -> reportEmptyBackup(callback)); return; }
        try {
            SharedPreferences.Editor e = context
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            JSONArray rulesArr = data.optJSONArray("rules");
            String rulesJson = rulesArr != null ? rulesArr.toString() : "[]";
            try { new JSONArray(rulesJson); } catch (Exception ex) { rulesJson = "[]"; }
            // Overwrite mode: each key is replaced wholesale, and a missing array becomes an empty
            // set, so local entries absent from the backup are cleared.
            e.putString("broadcast_rules", rulesJson);
            e.putStringSet("basic_keywords", toStringSet(data.optJSONArray("basicKeywords")));
            e.putStringSet("ai_keywords", toStringSet(data.optJSONArray("aiKeywords")));
            e.putStringSet("blacklist", toStringSet(data.optJSONArray("blacklist")));
            e.putStringSet("allowed_apps", toStringSet(data.optJSONArray("allowedApps")));
            // The writes go through one editor and are applied together, asynchronously, in a
            // single apply.
            e.apply();
            int rc = new JSONArray(rulesJson).length();
            // As in the backup message, only basicKeywords is counted as keywords.
            int kc = data.optJSONArray("basicKeywords") != null ? data.optJSONArray("basicKeywords").length() : 0;
            String msg = "已恢复：规则 " + rc + " 条、关键词 " + kc + " 个"
                       + "\n（覆盖模式：本机旧数据已被云端版本替换）";
            mainHandler.post(() -> reportRestoreSuccess(callback, msg));
        } catch (Exception e) {
            android.util.Log.w(TAG, "applyRestore error: " + e.getMessage());
            String em = e.getMessage();
            mainHandler.post(() -> reportRestoreError(callback, em));
        }
    }

    // ===== HTTP =====
    public final String httpGet(String urlStr) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(ServerUrls.resolve(urlStr)).openConnection();
        try {
            conn.setRequestMethod("GET");
            // Both HTTP helpers use fixed 15-second connect and read timeouts.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            return readResponse(conn);
        } finally { conn.disconnect(); }
    }

    public final String httpPost(String urlStr, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(ServerUrls.resolve(urlStr)).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // A fixed length sends a Content-Length header and streams the body instead of
            // buffering it.
            conn.setFixedLengthStreamingMode(out.length);
            // The output stream is closed by try-with-resources before readResponse asks for the
            // status code.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
                os.flush();
            }
            return readResponse(conn);
        } finally { conn.disconnect(); }
    }

    /**
     * Reads whichever stream matches the status code. A non-2xx status becomes a RuntimeException
     * with text like "HTTP 404 {…}". Exceptions from the connection, such as an IOException, are
     * rethrown unchanged through sneakyThrow instead of being wrapped.
     */
    public final String readResponse(HttpURLConnection conn) {
        try {
            int code = conn.getResponseCode();
            InputStream is = (code >= 200 && code < 300)
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
            }
            String body = sb.toString();
            if (code < 200 || code >= 300) {
                throw new RuntimeException("HTTP " + code + (body.isEmpty() ? "" : " " + body));
            }
            return body;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 不声明受检异常地原样抛出 t
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast is erased at run time, so t is thrown as it is. The declared return
        // value is never produced; it only lets callers write "throw sneakyThrow(t)".
        throw (T) t;
    }

    // ===== 工具 =====
    public final String getDeviceId() {
        try {
            // A null id or any exception yields an empty string, which is then sent as the
            // deviceId.
            String id = android.provider.Settings.Secure.getString(
                    context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Exception e) { return ""; }
    }

    public final String getPref(String key, String def) {
        try {
            // Returns the default when the preferences cannot be read.
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(key, def);
        } catch (Exception e) { return def; }
    }

    public String getAccount() { return getPref(KEY_ACC, ""); }
    public String getPin()     { return getPref(KEY_PIN, ""); }

    public void saveAccount(String account, String pin) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ACC, account == null ? "" : account.trim())
            .putString(KEY_PIN, pin != null ? pin.trim() : "")
            .apply();
    }

    public static String maskAccount(String a) {
        // Example: "abcdefghijk" has 11 characters and becomes "abc****hijk". Strings shorter than
        // 7 are returned unchanged, and null stays null.
        if (a == null || a.length() < 7) return a;
        return a.substring(0, 3) + "****" + a.substring(a.length() - 4);
    }

    public static JSONArray toJsonArray(java.util.Set<String> set) {
        JSONArray arr = new JSONArray();
        // A null set gives an empty array, and null or empty entries are skipped.
        if (set != null) for (String s : set) if (s != null && !s.isEmpty()) arr.put(s);
        return arr;
    }

    public static HashSet<String> toStringSet(JSONArray arr) {
        HashSet<String> set = new HashSet<>();
        if (arr == null) return set;
        for (int i = 0; i < arr.length(); i++) {
            // Non-string elements are converted to text, null elements become "" and are skipped,
            // and duplicates collapse in the set.
            String v = arr.optString(i, "");
            if (!v.isEmpty()) set.add(v);
        }
        return set;
    }

    // ===== 用户友好的反馈 =====
    public static void reportDuplicateRequest(BackupCallback cb, String msg) {
        // A debounced request is reported as a success, with the timing message as the text.
        cb.onResult(true, msg);
    }
    public static void reportBackupSuccess(BackupCallback cb, String msg) {
        cb.onResult(true, msg);
    }
    public static void reportBackupFailure(BackupCallback cb, String err) {
        // err is the server's "error" field, or a default text when the field is missing.
        cb.onResult(false, "备份失败：" + err);
    }
    public static void reportBackupException(BackupCallback cb, String em) {
        // An exception without a message falls back to a generic network-error text.
        cb.onResult(false, "备份失败：" + (em == null ? "网络异常" : em));
    }
    public static void reportMissingAccount(BackupCallback cb) {
        cb.onResult(false, "请输入备份账号");
    }
    public static void reportWrongPin(BackupCallback cb) {
        cb.onResult(false, "PIN 码不正确，请重试");
    }
    public static void reportNoCloudBackup(BackupCallback cb) {
        // Used for every not-found reply except the exact wrong-PIN error.
        cb.onResult(false, "该账号没有云端备份，请先在旧手机备份");
    }
    public static void reportRestoreFailure(BackupCallback cb, String em) {
        cb.onResult(false, "恢复失败：" + (em == null ? "网络异常" : em));
    }
    public static void reportEmptyBackup(BackupCallback cb) {
        cb.onResult(false, "云端备份内容为空");
    }
    public static void reportRestoreSuccess(BackupCallback cb, String msg) {
        cb.onResult(true, msg);
    }
    public static void reportRestoreError(BackupCallback cb, String em) {
        // Same wording as reportRestoreFailure, but raised for errors while writing the restored
        // data locally.
        cb.onResult(false, "恢复失败：" + (em == null ? "网络异常" : em));
    }
}
