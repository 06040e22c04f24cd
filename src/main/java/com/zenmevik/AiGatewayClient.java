/*
 * Sends a block-or-allow judgement request for an app's text to a remote gateway as a blocking
 * JSON POST and reports the verdict through a callback. It falls back to allow whenever the device
 * id, the payload, the network or the reply fails. aiJudge builds the payload on top of
 * createAction, masks and truncates the text and prompt, then calls postJsonSync. Entitlement data
 * in a successful reply goes to the quota manager. The two static timestamps form a circuit
 * breaker shared by all callers: a failure recorded by aiJudge short-circuits calls for the next
 * 15 seconds, and a 2xx reply read by postJsonSync clears it. All network work runs on the calling
 * thread.
 */
package com.zenmevik;

import app.history.HistoryFragment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * AI 代理网关客户端 —— ai_judge 同步 POST（需在后台线程调用）
 */
public abstract class AiGatewayClient {

    private static final String TAG = "AiGatewayClient";
    private static final String GATEWAY_URL = "https://api.example/ai-judge";
    /**
     * These two timeouts are used only by aiJudge; postJson and direct postJsonSync callers pass
     * their own.
     */
    private static final int    CONN_TIMEOUT_MS = 5000;
    private static final int    READ_TIMEOUT_MS = 20000;

    // ── Circuit Breaker ──
    public static volatile long lastFailureTime;
    /**
     * Volatile so a timestamp written on one request thread is seen by others checking the
     * breaker. A lastFailureTime of 0 means no recent failure, because now minus 0 is far above 15
     * s.
     */
    public static volatile long lastSuccessTime;

    /** ai_judge 回调接口 */
    public interface AiJudgeCallback {
        /**
         * @param allow   true=放行, false=拦截
         * @param aiOff   true=服务端标记 AI 已关闭
         * @param reason  拦截/放行原因
         */
        void onResult(boolean allow, boolean aiOff, String reason);
    }

    /**
     * 构建基础 POST payload
     */
    public static JSONObject createAction(String action) {
        // A fresh object is built on each call, and any exception from put is swallowed, so
        // callers always get a non-null object.
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", action);
        } catch (Exception e) { /* ignore */ }
        return obj;
    }

    /**
     * 构建 payload：fields 按 key/value 成对填入，出错即停止
     */
    public static JSONObject createPayload(String action, Object... fields) {
        JSONObject payload = createAction(action);
        try {
            // The i + 1 bound ignores an odd trailing key, so ("a", 1, "b") adds only a=1. Keys go
            // through String.valueOf, so a null key becomes the text "null". An exception from put
            // ends the loop but keeps the pairs already added.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                payload.put(String.valueOf(fields[i]), fields[i + 1]);
            }
        } catch (Exception e) { /* ignore */ }
        return payload;
    }

    // ======== ai_judge (同步, 网关单次调用) ========

    /**
     * 同步 ai_judge —— 自动带 deviceId, 网关不可用时默认放行
     *
     * @param prompt AI 提示词
     * @param dkey   可选, 长度为 32 时才携带
     */
    public static void aiJudge(Context context, String pkg, String text, String aiMode,
                                String prompt, String dkey, AiJudgeCallback callback) {
        // With no callback there is nowhere to report, so no request is made at all.
        if (callback == null) return;

        // Circuit breaker: 15s 内有过失败则直接 fail-open
        if (System.currentTimeMillis() - lastFailureTime < 15000) {
            callback.onResult(true, false, "breaker_open");
            return;
        }

        // 设备 ID
        String deviceId = "";
        // Any exception while reading the id leaves it empty, which takes the no_device_id
        // fail-open path below.
        try { deviceId = new LicenseManager(context).getDeviceId(); } catch (Exception ignored) {}
        if (TextUtils.isEmpty(deviceId)) {
            callback.onResult(true, false, "no_device_id");
            return;
        }

        // 输入过滤 + 截断
        String safeText = HistoryFragment.maskSensitive(text);
        // Truncation runs on the masked result, so the 500 limit counts masked characters. The
        // null checks cover a null input or a null mask result.
        if (safeText != null && safeText.length() > 500) {
            safeText = safeText.substring(0, 500);
        }
        // prompt 同样过滤 + 截断 (4000 字符上限)
        String safePrompt = HistoryFragment.maskSensitive(prompt);
        if (safePrompt != null && safePrompt.length() > 4000) {
            safePrompt = safePrompt.substring(0, 4000);
        }

        JSONObject payload = createAction("ai_judge");
        try {
            payload.put("deviceId", deviceId);
            payload.put("pkg", pkg != null ? pkg : "");
            payload.put("text", safeText != null ? safeText : "");
            // Only the exact string "kw" keeps keyword mode; null or any other value is sent as
            // "ai".
            payload.put("kind", "kw".equals(aiMode) ? "kw" : "ai");
            payload.put("prompt", safePrompt != null ? safePrompt : "");
            // dkey 仅在长度为 32 时携带
            if (dkey != null && dkey.length() == 32) {
                payload.put("dkey", dkey);
            }
        } catch (Exception e) {
            // If the payload cannot be built, the call fails open rather than blocking.
            callback.onResult(true, false, "build_failed");
            return;
        }

        // 执行网络请求（同步）
        JSONObject resp = postJsonSync(GATEWAY_URL, payload, CONN_TIMEOUT_MS, READ_TIMEOUT_MS);

        // A null reply covers exceptions, a missing response stream and an empty body. Recording
        // the time here opens the breaker for the next 15 s.
        if (resp == null) {
            // 网络错误 / 超时 → fail-open 默认放行
            lastFailureTime = System.currentTimeMillis();
            Log.w(TAG, "gateway unavailable → safe pass");
            callback.onResult(true, false, "gateway_unavailable");
            return;
        }

        // This branch covers replies without ok=true, including JSON bodies of non-2xx replies.
        // postJsonSync has already cleared lastFailureTime for a 2xx reply, but the write below
        // sets it again, so this branch also opens the breaker. The server's error text becomes
        // the reason.
        if (!resp.optBoolean("ok", false)) {
            lastFailureTime = System.currentTimeMillis();
            String err = resp.optString("error", "gateway_error");
            callback.onResult(true, false, err);
            return;
        }

        // 提取 entitlement 并更新配额
        JSONObject ent = resp.optJSONObject("ent");
        // A quota update failure is ignored, so the verdict is still delivered.
        if (ent != null) {
            try {
                QuotaManager.getInstance(context).onEntitlementUpdate(ent);
            } catch (Exception ignored) {}
        }

        // 服务端是否关闭 AI
        boolean aiOff = resp.optBoolean("aiOff", false);

        // A reply missing "allow" counts as allowed, and a missing reason becomes an empty string.
        boolean allow = resp.optBoolean("allow", true);
        String reason = resp.optString("reason", "");
        callback.onResult(allow, aiOff, reason);
    }

    /**
     * 通用 POST (连接与读取超时相同)
     */
    public static JSONObject postJson(String urlStr, JSONObject payload, int timeoutMs) {
        // Uses the single timeout for both connecting and reading.
        return postJsonSync(urlStr, payload, timeoutMs, timeoutMs);
    }

    public static JSONObject postJsonSync(String urlStr, JSONObject payload, int connTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            // The address is passed through ServerUrls.resolve before the connection is opened.
            URL url = new URL(ServerUrls.resolve(urlStr));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            // Non-2xx replies are read from the error stream, so a JSON error body still reaches
            // the caller. If no stream is available, the method returns null.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            String json = sb.toString();
            // An empty body returns null, which callers treat the same as a network failure.
            if (json.isEmpty()) return null;

            JSONObject result = new JSONObject(json);
            // HTTP 2xx 即重置熔断; 业务 ok=false 仍视为网关健康
            if (code >= 200 && code < 300) {
                lastSuccessTime = System.currentTimeMillis();
                lastFailureTime = 0;
            }
            return result;

        } catch (Exception e) {
            // Any exception returns null, including timeouts, I/O errors and a body that is not
            // valid JSON.
            Log.w(TAG, "postSync failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
            return null;
        } finally {
            // Disconnect runs on every path, including the early null returns and the exceptions.
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }
}
