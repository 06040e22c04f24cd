package com.zenmevik;

import app.history.DedupKeyBuilder;
import app.history.NotificationBuilderFactory;
import app.history.NotificationChannels;
import app.history.NotificationFlushTask;
import app.history.NotifyUtils;
import app.history.SpeechRule;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import com.zenmevik.team.TeamBridge;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知监听服务：听到通知后按黑名单、允许的APP和规则决定是否播报，播报后写入历史记录。
 */
public class NotificationService extends NotificationListenerService {
    private static final int BADGE_ID = 1001;
    private static final int MAX_HISTORY = 500;

    /** 最近通知的点击意图，key = 包名|标题|内容，最多 100 条 */
    public static final LinkedHashMap<String, PendingIntent> recentIntents = new LinkedHashMap<String, PendingIntent>() {
        @Override public boolean removeEldestEntry(Map.Entry<String, PendingIntent> eldest) { return size() > 100; }
    };

    public SharedPreferences prefs;
    public TextToSpeech tts;
    public AiFilterEngine aiEngine;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
        aiEngine = new AiFilterEngine(this);
        // 启动时把上次未上报的用量发给网关
        QuotaManager.getInstance(this).flushPending(true);
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) tts.setLanguage(Locale.CHINESE);
        });
    }

    @Override
    public void onDestroy() {
        tts.shutdown();
        aiEngine.shutdown();
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String pkg = sbn.getPackageName();
        Notification n = sbn.getNotification();
        CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence x = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        String title = t == null ? "" : t.toString();
        String text = x == null ? "" : x.toString();
        if (text.trim().isEmpty()) return;
        if (n.contentIntent != null) recentIntents.put(pkg + "|" + title + "|" + text, n.contentIntent);

        long weekStart = getWeekStart();
        if (prefs.getLong("stats_week_start", -1) != weekStart) {
            prefs.edit().putLong("stats_week_start", weekStart).remove("stats_week_received")
                    .remove("stats_week_broadcast").remove("stats_week_skipped").apply();
        }
        countStat("stats_week_received");

        Set<String> allowed = prefs.getStringSet("allowed_apps", new HashSet<>());
        if (pkg.equals(getPackageName()) || (!allowed.isEmpty() && !allowed.contains(pkg))) {
            countStat("stats_week_skipped");
            return;
        }
        if (prefs.getBoolean("blacklist_enabled", true)) {
            for (String word : prefs.getStringSet("blacklist", new HashSet<>())) {
                if (!word.isEmpty() && text.contains(word)) {
                    countStat("stats_week_skipped");
                    return;
                }
            }
        }
        RulesManager.RuleMatch match = null;
        List<RulesManager.RuleMatch> matches = new RulesManager(this).findMatchingRules(text, aiEngine);
        for (RulesManager.RuleMatch m : matches) {
            if (m.rule.getAppPackages().isEmpty() || m.rule.getAppPackages().contains(pkg)) {
                match = m;
                break;
            }
        }
        QuotaManager quota = QuotaManager.getInstance(this);
        boolean paused = match != null && quota.isQuotaExceeded();
        // 额度用完时暂停播报；排队的用量在节流允许时发给网关
        if (paused) quota.flushPending(false);
        if (match == null || paused) {
            countStat("stats_week_skipped");
            return;
        }
        String appName = NotifyUtils.getAppLabel(this, pkg);
        if (match.rule.isUseAI() && quota.isAiAllowed()) {
            aiEngine.decideBroadcast(text, match.businessDesc, match.negativeDesc, new NotificationFlushTask(
                    this, false, match, pkg, appName, title, text, true, text.length(), match.rule, n.priority, 0, matches));
            return;
        }
        // 无 AI 规则，或 AI 不可用时已降级为关键词播报
        quota.countLocal(pkg, text, "kw", DedupKeyBuilder.buildKey(this, text, "kw", pkg, title));
        speakAndRecord(match, pkg, appName, title, text, "rule");
    }

    /**
     * AI 判定结果回调。
     */
    public static void applyAiDecision(NotificationService service, boolean silent, RulesManager.RuleMatch match,
            String pkg, String appName, String title, String text, boolean enabled, int textLength,
            SpeechRule rule, int priority, int delay, List matches, boolean decision) {
        if (decision) {
            service.speakAndRecord(match, pkg, appName, title, text, "ai");
        } else {
            service.countStat("stats_week_skipped");
        }
    }

    public final void countStat(String key) {
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    public final void speakAndRecord(RulesManager.RuleMatch match, String pkg, String appName, String title, String text, String filterMode) {
        speak(match, title, text);
        countStat("stats_week_broadcast");
        try {
            Date now = new Date();
            JSONObject rec = new JSONObject();
            rec.put("title", title);
            rec.put("text", text);
            rec.put("app", appName);
            rec.put("pkg", pkg);
            rec.put("date", new SimpleDateFormat("MM-dd", Locale.getDefault()).format(now));
            rec.put("time", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now));
            rec.put("filter_mode", filterMode);
            rec.put("rule_name", match.rule.getName());
            rec.put("read", false);
            JSONArray history = new JSONArray(prefs.getString("notification_history", "[]"));
            JSONArray newHistory = new JSONArray().put(rec);
            for (int i = 0; i < history.length() && i < MAX_HISTORY - 1; i++) newHistory.put(history.get(i));
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now);
            int todayCount = today.equals(prefs.getString("today_date", "")) ? prefs.getInt("today_count", 0) : 0;
            prefs.edit().putString("notification_history", newHistory.toString())
                    .putInt("history_unread_count", prefs.getInt("history_unread_count", 0) + 1)
                    .putInt("today_count", todayCount + 1).putString("today_date", today).apply();
        } catch (Exception ignored) {}
        sendBroadcast(new Intent("com.zenmevik.NEW_NOTIFICATION_SAVED").setPackage(getPackageName()));
        updateUnreadBadge(this);
        TeamBridge bridge = TeamBridge.getInstance(this);
        if (bridge.isInTeam()) bridge.enqueueEvent(appName, pkg, title, text, match.rule.getName());
    }

    /**
     * 按规则的播报方式朗读："" / all 标题和内容，partial 关键词前后 contextRange 个字，fixed 固定语音，
     * ringtone 只响铃。音量、语速、音调为百分比，-1 为默认。
     */
    public final void speak(RulesManager.RuleMatch match, String title, String text) {
        SpeechRule rule = match.rule;
        String mode = rule.getSpeechMode() == null ? "" : rule.getSpeechMode();
        if ("ringtone".equals(mode)) {
            Uri uri = rule.getRingtoneUri().isEmpty()
                    ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(rule.getRingtoneUri());
            Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
            if (ringtone != null) ringtone.play();
            return;
        }
        String speech = title.isEmpty() ? text : title + "，" + text;
        if ("fixed".equals(mode)) {
            speech = rule.getFixedSpeech();
        } else if ("partial".equals(mode)) {
            String kw = match.matchedKeyword == null ? "" : match.matchedKeyword.split("/")[0];
            int idx = kw.isEmpty() ? -1 : text.toLowerCase().indexOf(kw.toLowerCase());
            int range = rule.getContextRange() < 0 ? 10 : rule.getContextRange();
            speech = idx < 0 ? text
                    : text.substring(Math.max(0, idx - range), Math.min(text.length(), idx + kw.length() + range));
        }
        tts.setSpeechRate(rule.getRate() < 0 ? 1f : rule.getRate() / 100f);
        tts.setPitch(rule.getPitch() < 0 ? 1f : rule.getPitch() / 100f);
        Bundle params = new Bundle();
        if (rule.getVolume() >= 0) params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, rule.getVolume() / 100f);
        tts.speak(speech, TextToSpeech.QUEUE_ADD, params, String.valueOf(System.currentTimeMillis()));
    }

    public static boolean tryOpenFromNotification(String pkg, String title, String text) {
        PendingIntent intent = recentIntents.get(pkg + "|" + title + "|" + text);
        if (intent == null) return false;
        try {
            intent.send();
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }

    /** 以一条静默通知的数字显示未读数（APP 角标），为 0 时移除；并通知主界面刷新历史标签 */
    public static void updateUnreadBadge(Context context) {
        context.sendBroadcast(new Intent("com.zenmevik.UPDATE_BADGE").setPackage(context.getPackageName()));
        int count = context.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE).getInt("history_unread_count", 0);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (count <= 0) {
            nm.cancel(BADGE_ID);
            return;
        }
        nm.createNotificationChannel(NotificationChannels.newChannel("unread_badge", "未读角标", NotificationManager.IMPORTANCE_MIN));
        // 只设标题不设内容，本服务听到这条通知时按空内容忽略
        nm.notify(BADGE_ID, NotificationBuilderFactory.create(context, "unread_badge")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(count + " 条未读播报")
                .setNumber(count)
                .setOnlyAlertOnce(true)
                .build());
    }

    /** 本周一 00:00（本地时间）的毫秒数 */
    public static long getWeekStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return c.getTimeInMillis();
    }
}
