/*
 * Sends an AI-unavailable event as JSON to a remote endpoint, at most once per hour on this
 * install. reportAiHealth checks and updates a timestamp in SharedPreferences. It then builds a
 * payload from the Android ID, package name, provider, model and reason, and hands it to a single
 * daemon thread that runs postJson. Both methods log and swallow every exception, so callers never
 * see a failure.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * AI 不可用事件上报器。网络失败仅 Log，不向调用方抛异常。
 *
 * 节流：最多 1 小时上报 1 次（SharedPreferences 记录 last_report_ts）。
 */
public abstract class AiHealthReporter {

    private static final String WORKER_URL =
            "https://data-sync.example/sync-data";
    private static final String PREFS_NAME = "ai_health";
    private static final String KEY_LAST_REPORT = "last_report_ts";
    /**
     * This is 3,600,000 ms, one hour.
     */
    private static final long REPORT_INTERVAL_MS = 60L * 60 * 1000L;

    /**
     * One worker thread runs the posts one after another; it is a daemon thread, so it does not
     * keep the process alive.
     */
    public static final ExecutorService reportExecutor = Executors.newSingleThreadExecutor(
            AiHealthReporter::newReportThread);

    public static Thread newReportThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "AiHealthReport");
        thread.setDaemon(true);
        return thread;
    }

    public static void reportAiHealth(Context ctx, String provider, String model, String reason) {
        try {
            Context app = ctx.getApplicationContext();
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long nowTs = System.currentTimeMillis();
            // A missing key reads as 0, so the first call always passes. Example: a last report at
            // 1,000,000 ms and now at 2,000,000 ms differ by less than 3,600,000, so the call
            // returns.
            if (nowTs - prefs.getLong(KEY_LAST_REPORT, 0) < REPORT_INTERVAL_MS) {
                return;
            }
            // The timestamp is written before sending, so a failed post still uses up the hour.
            // The check and this write are not synchronized, so two concurrent calls can both
            // pass.
            prefs.edit().putLong(KEY_LAST_REPORT, nowTs).apply();
            String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            JSONObject payload = new JSONObject()
                    .put("action", "ai_health")
                    .put("deviceId", deviceId != null ? deviceId : "")
                    .put("pkg", app.getPackageName())
                    .put("provider", provider != null ? provider : "")
                    .put("model", model != null ? model : "")
                    .put("reason", reason != null ? reason : "");
            // The JSON is serialized on the caller's thread, so the lambda captures only a
            // finished string.
            String json = payload.toString();
            reportExecutor.execute(() -> postJson(json));
        } catch (Exception e) {
            Log.w("AiHealthReporter", "reportFailure error: " + e.getMessage());
        }
    }

    public static void postJson(String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(com.zenmevik.ServerUrls.resolve(WORKER_URL)).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes("UTF-8"));
            }
            // Reading the response code makes the request complete; the response body and status
            // are not inspected.
            conn.getResponseCode();
        } catch (Exception e) {
            Log.w("AiHealthReporter", "report failed: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
