package com.zenmevik;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.history.DeferredCallTask;
import app.history.DelayedNotifyTask;
import app.history.KeywordRule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * CustomSignalManager — 自定义信号类型（KeywordRule，id 带 custom_ 前缀）
 *
 * 类型列表从服务器同步，按 KeywordRule.toJson 的格式存于 ZenmeVikPrefs；超过同步间隔才重新拉取。
 */
public class CustomSignalManager {

    private static final String SIGNALS_URL = "https://api.example/custom-signals";
    private static final long SYNC_INTERVAL_MS = 6 * 60 * 60 * 1000L; // 6 小时
    private static final String KEY_TYPES = "custom_signal_types";
    private static final String KEY_SYNC_TS = "custom_signal_sync_ts";

    /** 同步结果：code 为同步到的类型数，失败为 -1 */
    public interface SyncListener { void onSyncResult(boolean synced, int code); }

    public final Context context;
    public final SharedPreferences prefs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CustomSignalManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
    }

    public static boolean isCustomKey(String key) {
        return key != null && key.startsWith("custom_");
    }

    public List<KeywordRule> getSignalTypes() {
        List<KeywordRule> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs.getString(KEY_TYPES, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                KeywordRule r = KeywordRule.fromJson(arr.getJSONObject(i));
                if (r != null) list.add(r);
            }
        } catch (Exception ignored) {}
        return list;
    }

    private KeywordRule findType(String key) {
        for (KeywordRule r : getSignalTypes()) {
            if (r.getId().equals(key)) return r;
        }
        return null;
    }

    /** 🔖 后显示的文字（类型名），未知时为 "" */
    public String getSignalDesc(String key) {
        KeywordRule r = findType(key);
        return r != null ? r.getName() : "";
    }

    public boolean matchesSignal(String lowerText, String key) {
        KeywordRule r = findType(key);
        return r != null && r.matchesText(lowerText);
    }

    /** 距上次同步超过间隔时排队同步 */
    public void syncIfStale() {
        if (System.currentTimeMillis() - prefs.getLong(KEY_SYNC_TS, 0) < SYNC_INTERVAL_MS) return;
        mainHandler.post(new DelayedNotifyTask(this, null));
    }

    /** 在后台线程拉取并保存类型列表，结果经 DeferredCallTask 回到主线程 */
    public static void runSync(CustomSignalManager manager, SyncListener listener) {
        new Thread(() -> {
            boolean synced = false;
            int code = -1;
            try {
                JSONObject res = new JSONObject(new CloudBackupManager(manager.context).httpGet(SIGNALS_URL));
                JSONArray data = res.optJSONArray("data");
                if (res.optBoolean("ok", false) && data != null) {
                    manager.prefs.edit().putString(KEY_TYPES, data.toString())
                            .putLong(KEY_SYNC_TS, System.currentTimeMillis()).apply();
                    synced = true;
                    code = data.length();
                }
            } catch (Exception ignored) {}
            manager.mainHandler.post(new DeferredCallTask(listener, synced, code));
        }).start();
    }

    public static void notifySyncResult(SyncListener listener, boolean synced, int code) {
        if (listener != null) listener.onSyncResult(synced, code);
    }

    /** 取消尚未执行的同步与回调 */
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
