package com.zenmevik;

import app.history.ActivityHelper;
import app.history.HistoryFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuotaManager {
    public static final int DEFAULT_FREE_QUOTA = 200;
    private static final String KEY_ENT = "quota_ent";
    private static final String KEY_LAST_REPORT_TS = "quota_last_report_ts";
    private static final String KEY_PENDING = "quota_pending";
    private static final String KEY_TS = "quota_ts";
    private static final String KEY_WARN_LEVEL = "quota_warn_level";
    private static final String PREFS_NAME = "ZenmeVikPrefs";
    public static volatile QuotaManager instance;
    public final Context appContext;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile JSONObject entitlement = null;
    public final AtomicBoolean reporting = new AtomicBoolean(false);
    public final SharedPreferences prefs;

    public interface QuotaCallback {
        void onResult(boolean success, JSONObject entitlement);
    }

    public QuotaManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = this.appContext.getSharedPreferences(PREFS_NAME, 0);
    }

    public static QuotaManager getInstance(Context context) {
        if (instance == null) {
            synchronized (QuotaManager.class) {
                if (instance == null) {
                    instance = new QuotaManager(context);
                }
            }
        }
        return instance;
    }

    public void onEntitlementUpdate(JSONObject entitlementJson) {
        saveEntitlement(entitlementJson);
    }

    public int getTotalQuota() {
        JSONObject entitlement = getEntitlement();
        return entitlement != null ? entitlement.optInt("total", DEFAULT_FREE_QUOTA) : DEFAULT_FREE_QUOTA;
    }

    public int getUsedCount() {
        JSONObject entitlement = getEntitlement();
        if (entitlement == null) {
            return 0;
        }
        String planType = entitlement.optString("planType", "free");
        if ("ai".equals(planType) || "keyword".equals(planType)) {
            return entitlement.optInt("used", 0);
        }
        // On free plans freeUsed wins and used is only the fallback.
        return entitlement.optInt("freeUsed", entitlement.optInt("used", 0));
    }

    public final int totalUsed(JSONObject entitlement) {
        int used = entitlement.optInt("freeUsed", entitlement.optInt("used", 0));
        return used + getPendingCount();
    }

    public boolean isQuotaExceeded() {
        JSONObject entitlement = getEntitlement();
        if (entitlement == null) {
            return false;
        }
        if (entitlement.optBoolean("locked", false)) {
            return true;
        }
        String planType = entitlement.optString("planType", "");
        if (!"free".equals(planType)) {
            return false;
        }
        int total = entitlement.optInt("total", DEFAULT_FREE_QUOTA);
        // Pending local counts are added to the server count so usage since the last report is not
        // missed; a total of zero or less never counts as exceeded.
        return total > 0 && totalUsed(entitlement) >= total;
    }

    public boolean isAiAllowed() {
        JSONObject entitlement = getEntitlement();
        if (entitlement == null) {
            // With no stored entitlement, AI is allowed and the quota is never treated as
            // exceeded.
            return true;
        }
        if (!entitlement.optBoolean("aiAllowed", true)) {
            return false;
        }
        String planType = entitlement.optString("planType", "");
        if (!"ai".equals(planType)) {
            return true;
        }
        int aiTotal = entitlement.optInt("aiTotal", 0);
        int aiUsed = entitlement.optInt("aiUsed", 0);
        int pendingAi = countPendingByKind("ai");
        // A plan of ai with no aiTotal denies AI, while any other plan allows it unless aiAllowed
        // is false.
        return aiTotal > 0 && aiUsed + pendingAi < aiTotal;
    }

    public long getLastSyncTime() {
        return this.prefs.getLong(KEY_TS, 0L);
    }

    public String getReason() {
        JSONObject entitlement = getEntitlement();
        return entitlement == null ? "" : entitlement.optString("reason", "");
    }

    public void countLocal(String pkg, String text, String kind, String digest) {
        try {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            String textToStore = text;
            String masked = HistoryFragment.maskSensitive(text);
            if (masked != null) {
                textToStore = masked;
            }
            JSONArray pending = loadPending();
            JSONObject obj = new JSONObject();
            obj.put("pkg", pkg != null ? pkg : "");
            String text2 = textToStore;
            // Stored text is capped at 500 characters after masking, so the cap never cuts into
            // unmasked text.
            if (textToStore.length() > 500) {
                text2 = text2.substring(0, 500);
            }
            obj.put("t", text2);
            // Any kind other than ai is recorded as kw; countPendingByKind matches on these short
            // codes.
            obj.put("k", "ai".equals(kind) ? "ai" : "kw");
            // Only a 32-character digest is kept; other values are left out without error.
            if (digest != null && digest.length() == 32) {
                obj.put("d", digest);
            }
            pending.put(obj);
            // Cap the queue by dropping the oldest entries.
            while (pending.length() > 200) {
                JSONArray trimmed = new JSONArray();
                for (int i = pending.length() - 200; i < pending.length(); i++) {
                    trimmed.put(pending.get(i));
                }
                pending = trimmed;
            }
            this.prefs.edit().putString(KEY_PENDING, pending.toString()).apply();
            // Twenty queued items trigger a flush, but flushPending still applies its time
            // throttle.
            if (pending.length() >= 20) {
                flushPending(false);
            }
        } catch (Exception e) {
            Log.w("QuotaManager", "countLocal failed: " + e.getMessage());
        }
    }

    public void flushPending(boolean force) {
        JSONArray pending = loadPending();
        if (pending.length() == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // The five-minute throttle applies only to unforced flushes; a full queue still waits for
        // it.
        if (!force && now - this.prefs.getLong(KEY_LAST_REPORT_TS, 0L) < 300000) {
            return;
        }
        // Only one report may be in flight; every early return after this point must reset the
        // flag, as the missing device id branch does.
        if (!this.reporting.compareAndSet(false, true)) {
            return;
        }
        LicenseManager licenseManager = new LicenseManager(this.appContext);
        String deviceId = licenseManager.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            this.reporting.set(false);
            return;
        }
        // The queue is cleared before the upload starts, so items counted meanwhile start a fresh
        // queue; uploadUsage puts the reported items back in front of them if the report fails.
        this.prefs.edit().putString(KEY_PENDING, "").apply();
        this.prefs.edit().putLong(KEY_LAST_REPORT_TS, System.currentTimeMillis()).apply();
        this.executor.execute(() -> QuotaManager.this.uploadUsage(deviceId, pending));
    }

    public final void uploadUsage(String deviceId, JSONArray itemsToReport) {
        JSONObject res = AiGatewayClient.postJson("https://ai-gateway.example/ai-judge", AiGatewayClient.createPayload("report_usage", "deviceId", deviceId, "items", itemsToReport), 10000);
        if (res != null && res.optBoolean("ok", false)) {
            JSONObject ent = res.optJSONObject("ent");
            if (ent != null) {
                saveEntitlement(ent);
            }
        } else {
            // Report failed: put the items back in front of anything queued meanwhile.
            try {
                JSONArray current = loadPending();
                JSONArray merged = new JSONArray();
                for (int i = 0; i < itemsToReport.length(); i++) {
                    merged.put(itemsToReport.get(i));
                }
                for (int i = 0; i < current.length(); i++) {
                    merged.put(current.get(i));
                }
                JSONArray trimmed = merged;
                // Keep only the newest 200 entries; with 150 failed items and 80 queued since, the
                // first 30 failed items are dropped.
                while (trimmed.length() > 200) {
                    JSONArray next = new JSONArray();
                    for (int i = trimmed.length() - 200; i < trimmed.length(); i++) {
                        next.put(trimmed.get(i));
                    }
                    trimmed = next;
                }
                this.prefs.edit().putString(KEY_PENDING, trimmed.toString()).apply();
            } catch (Exception ignored) {
            }
        }
        // Cleared on both outcomes so the next flush can run; an exception thrown before this line
        // would leave reporting stuck true.
        this.reporting.set(false);
    }

    public void fetchEntitlement(boolean force, QuotaCallback callback) {
        long now = System.currentTimeMillis();
        // Within five minutes of the last sync the cached entitlement is returned as a success
        // without a network call.
        if (!force && now - getLastSyncTime() < 300000) {
            if (callback != null) {
                callback.onResult(true, getEntitlement());
                return;
            }
            return;
        }
        LicenseManager licenseManager = new LicenseManager(this.appContext);
        String deviceId = licenseManager.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            if (callback != null) {
                callback.onResult(false, getEntitlement());
            }
        } else {
            this.executor.execute(() -> refreshEntitlement(deviceId, callback));
        }
    }

    public final void refreshEntitlement(String deviceId, QuotaCallback callback) {
        boolean success;
        JSONObject res = AiGatewayClient.postJson("https://ai-gateway.example/ai-judge", AiGatewayClient.createPayload("get_quota", "deviceId", deviceId), 8000);
        success = res != null && res.optBoolean("ok", false);
        if (success && res.optJSONObject("ent") != null) {
            saveEntitlement(res.optJSONObject("ent"));
            updateWarnLevel();
        }
        if (callback != null) {
            boolean s = success;
            // Callbacks reach the main thread; the entitlement is read there, when the post runs.
            new Handler(Looper.getMainLooper()).post(() -> QuotaManager.this.dispatchCallback(callback, s));
        }
    }

    public final void dispatchCallback(QuotaCallback callback, boolean success) {
        callback.onResult(success, getEntitlement());
    }

    /**
     * Lazily loads the stored JSON once; unparsable data leaves it null, and a later call tries
     * again.
     */
    public JSONObject getEntitlement() {
        if (this.entitlement != null) {
            return this.entitlement;
        }
        synchronized (this) {
            if (this.entitlement == null) {
                String raw = this.prefs.getString(KEY_ENT, "");
                if (!TextUtils.isEmpty(raw)) {
                    try {
                        this.entitlement = new JSONObject(raw);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return this.entitlement;
    }

    public final void saveEntitlement(JSONObject entitlementJson) {
        if (entitlementJson == null) {
            return;
        }
        // Memory is updated first so readers see the new value even if the write to prefs fails.
        this.entitlement = entitlementJson;
        try {
            this.prefs.edit().putString(KEY_ENT, entitlementJson.toString()).putLong(KEY_TS, System.currentTimeMillis()).apply();
        } catch (Exception ignored) {
        }
        try {
            // Any entitlement without locked set to true triggers the unlock hook, and errors
            // there are swallowed.
            if (!entitlementJson.optBoolean("locked", false)) {
                ActivityHelper.onUnlocked(this.appContext);
            }
        } catch (Throwable ignored2) {
        }
    }

    public int getPendingCount() {
        return loadPending().length();
    }

    public final JSONArray loadPending() {
        String raw = this.prefs.getString(KEY_PENDING, "");
        if (TextUtils.isEmpty(raw)) {
            return new JSONArray();
        }
        try {
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public final void updateWarnLevel() {
        try {
            int total = getTotalQuota();
            int used = getUsedCount();
            if (total <= 0) {
                return;
            }
            // 0 = normal, 1 = at least 80% used, 2 = quota used up; the stored level only rises.
            int percent = (used * 100) / total;
            int newLevel = used >= total ? 2 : percent >= 80 ? 1 : 0;
            // The level only rises; a smaller level from a later sync leaves the stored one in
            // place.
            if (newLevel > this.prefs.getInt(KEY_WARN_LEVEL, 0)) {
                this.prefs.edit().putInt(KEY_WARN_LEVEL, newLevel).apply();
            }
        } catch (Exception ignored) {
        }
    }

    public final int countPendingByKind(String kind) {
        try {
            JSONArray pending = loadPending();
            int count = 0;
            for (int i = 0; i < pending.length(); i++) {
                JSONObject value = pending.optJSONObject(i);
                if (value != null && kind.equals(value.optString("k", ""))) {
                    count++;
                }
            }
            return count;
        } catch (Throwable t) {
            return 0;
        }
    }
}
