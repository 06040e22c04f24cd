package com.zenmevik;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * LicenseManager — 设备ID、授权校验与最新版本查询
 *
 * 授权结果缓存在 LicensePrefs（cached_valid / cached_expire / last_check_ts），5 分钟内直接返回缓存。
 * 所有回调都在主线程。
 */
public class LicenseManager {

    private static final String CHECK_URL = "https://license.example/license-check";
    private static final String VERSION_URL = "https://api.example/app-version";
    private static final long CACHE_MS = 5 * 60 * 1000L;

    public interface LicenseCallback { void onResult(boolean valid, String expireDate); }

    public interface VersionCallback { void onResult(String latestVersion, int latestCode, String downloadUrl, String updateNotes); }

    public final Context context;
    public final SharedPreferences prefs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String lastError = "";
    private volatile String reason = "";

    public LicenseManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("LicensePrefs", Context.MODE_PRIVATE);
    }

    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /** 缓存 5 分钟内直接回调，否则向服务器查询 */
    public void checkLicense(LicenseCallback cb) {
        long ts = prefs.getLong("last_check_ts", 0);
        if (ts > 0 && System.currentTimeMillis() - ts < CACHE_MS) {
            boolean valid = prefs.getBoolean("cached_valid", false);
            String expire = prefs.getString("cached_expire", "");
            mainHandler.post(() -> cb.onResult(valid, expire));
            return;
        }
        forceCheck(cb);
    }

    /** 向授权服务器查询并缓存结果；网络失败时不写缓存，结果为未授权 */
    public void forceCheck(LicenseCallback cb) {
        new Thread(() -> {
            boolean valid = false;
            String expire = "";
            lastError = "";
            reason = "";
            try {
                JSONObject body = new JSONObject().put("deviceId", getDeviceId()).put("pkg", context.getPackageName());
                JSONObject res = new JSONObject(new CloudBackupManager(context).httpPost(CHECK_URL, body.toString()));
                valid = res.optBoolean("ok", false) && res.optBoolean("allowed", false);
                expire = res.optString("expireDate", "");
                reason = res.optString("reason", "");
                prefs.edit().putBoolean("cached_valid", valid).putString("cached_expire", expire)
                        .putLong("last_check_ts", System.currentTimeMillis()).apply();
            } catch (Exception e) {
                String m = String.valueOf(e.getMessage());
                lastError = m.startsWith("HTTP ") ? m : e.getClass().getSimpleName() + ": " + m;
            }
            boolean v = valid;
            String ex = expire;
            mainHandler.post(() -> cb.onResult(v, ex));
        }).start();
    }

    public void clearCache() {
        prefs.edit().remove("cached_valid").remove("cached_expire").remove("last_check_ts").apply();
    }

    public String getLastError() { return lastError; }

    public String getReason() { return reason; }

    /** 查询最新版本；失败时 latestVersion 为 null */
    public void fetchLatestVersionAsync(VersionCallback cb) {
        new Thread(() -> {
            JSONObject res = null;
            try {
                res = new JSONObject(new CloudBackupManager(context).httpGet(VERSION_URL));
            } catch (Exception ignored) {}
            JSONObject r = res != null && res.optBoolean("ok", false) ? res : new JSONObject();
            String version = r.optString("latestVersion", null);
            mainHandler.post(() -> cb.onResult(version, r.optInt("latestCode", 0),
                    r.optString("downloadUrl", ""), r.optString("updateNotes", "")));
        }).start();
    }
}
