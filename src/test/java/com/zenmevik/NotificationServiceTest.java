package com.zenmevik;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;

import app.history.DedupKeyBuilder;
import app.history.SpeechRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    @ClassRule
    public static final StubServerRule stubServer = new StubServerRule();
    private Application ctx;
    private SharedPreferences prefs;
    private NotificationService service;
    private int id;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        QuotaManager.instance = null;
        DedupKeyBuilder.cachedDeviceId = null;
        AiGatewayClient.lastFailureTime = 0;
        NotificationService.recentIntents.clear();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-" + System.nanoTime());
        prefs = ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
        service = Robolectric.buildService(NotificationService.class).create().get();
    }

    /** Posts a notification as the system does and returns what TTS spoke (null: nothing). */
    private String post(String pkg, String text) throws Exception {
        Notification n = new Notification.Builder(ctx, "t").setContentTitle("张三").setContentText(text)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentIntent(PendingIntent.getActivity(ctx, id, new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .build();
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, id++, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        // An AI verdict comes back on the main thread: wait until the notification is counted.
        for (int i = 0; i < 100 && stat("broadcast") + stat("skipped") < stat("received"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        String spoken = shadowOf(tts).getLastSpokenText();
        shadowOf(tts).clearLastSpokenText();
        return spoken;
    }

    private int stat(String name) {
        return prefs.getInt("stats_week_" + name, 0);
    }

    private SpeechRule rule(String keyword, String mode) {
        SpeechRule r = new SpeechRule(null, "收款");
        if (keyword != null) r.keywords.add(keyword);
        r.speechMode = mode;
        new RulesManager(ctx).addRule(r);
        return r;
    }

    private JSONObject latest() throws Exception {
        return new JSONArray(prefs.getString("notification_history", "[]")).getJSONObject(0);
    }

    @Test
    public void keywordRuleSpeaksRecordsUnreadAndOpens() throws Exception {
        rule("到账", "");
        assertEquals("张三，收款到账100元", post("com.tencent.mm", "收款到账100元"));
        JSONObject rec = latest();
        assertEquals("收款到账100元", rec.getString("text"));
        assertEquals("com.tencent.mm", rec.getString("pkg"));
        assertEquals("rule", rec.getString("filter_mode"));
        assertEquals("收款", rec.getString("rule_name"));
        assertFalse(rec.getBoolean("read"));
        assertEquals(1, prefs.getInt("history_unread_count", 0));
        assertEquals(1, prefs.getInt("today_count", 0));
        assertEquals(NotificationService.getWeekStart(), prefs.getLong("stats_week_start", 0));
        assertEquals(1, stat("received"));
        assertEquals(1, stat("broadcast"));
        assertEquals(1, QuotaManager.getInstance(ctx).getPendingCount());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().get(0).number);

        assertTrue(NotificationService.tryOpenFromNotification("com.tencent.mm", "张三", "收款到账100元"));
        assertEquals(MainActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
        assertFalse(NotificationService.tryOpenFromNotification("com.tencent.mm", "张三", "别的"));
    }

    @Test
    public void filteredNotificationsAreSkipped() throws Exception {
        rule("到账", "");
        prefs.edit().putStringSet("allowed_apps", new HashSet<>(Arrays.asList("com.tencent.mm")))
                .putStringSet("blacklist", new HashSet<>(Arrays.asList("广告"))).apply();
        assertNull(post("com.tencent.mm", "到账 广告"));
        assertNull(post("com.other", "到账"));
        assertNull(post(ctx.getPackageName(), "到账"));
        assertNull(post("com.tencent.mm", "今天天气不错"));
        assertEquals(4, stat("skipped"));
        assertEquals(0, stat("broadcast"));
        assertEquals("[]", prefs.getString("notification_history", "[]"));

        prefs.edit().putBoolean("blacklist_enabled", false).apply();
        assertEquals("张三，到账 广告", post("com.tencent.mm", "到账 广告"));
    }

    @Test
    public void speechModes() throws Exception {
        SpeechRule r = rule("到账", "partial");
        r.contextRange = 2;
        new RulesManager(ctx).updateRule(r);
        assertEquals("收款到账10", post("com.tencent.mm", "今天收款到账100元谢谢"));

        r.speechMode = "fixed";
        r.fixedSpeech = "有钱到账";
        r.volume = 50;
        new RulesManager(ctx).updateRule(r);
        assertEquals("有钱到账", post("com.tencent.mm", "收款到账100元"));
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f);

        r.speechMode = "ringtone";
        new RulesManager(ctx).updateRule(r);
        assertNull(post("com.tencent.mm", "收款到账200元"));
        assertEquals(3, stat("broadcast"));
        assertEquals("收款到账200元", latest().getString("text"));
    }

    @Test
    public void aiRuleSpeaksOrSkipsByVerdict() throws Exception {
        SpeechRule r = rule(null, "");
        r.useAI = true;
        r.aiBusinessDesc = "订单";
        r.aiNegativeDesc = "广告";
        new RulesManager(ctx).updateRule(r);
        assertEquals("张三，新订单来了", post("com.taobao", "新订单来了"));
        assertEquals("ai", latest().getString("filter_mode"));
        // With the gateway out of reach the notification is spoken, but that is no verdict to keep.
        System.setProperty("zenmevik.server", "http://127.0.0.1:1");
        assertEquals("张三，广告促销", post("com.taobao", "广告促销"));
        System.setProperty("zenmevik.server", stubServer.server.url());
        AiGatewayClient.lastFailureTime = 0;
        assertNull(post("com.taobao", "广告促销"));
        assertEquals(1, stat("skipped"));

        // AI not allowed by the plan: the rule acts as a keyword rule.
        QuotaManager.getInstance(ctx).onEntitlementUpdate(new JSONObject("{\"planType\":\"free\",\"aiAllowed\":false}"));
        assertEquals("张三，广告促销", post("com.taobao", "广告促销"));
        assertEquals("rule", latest().getString("filter_mode"));
    }

    @Test
    public void speakingPausesOnceFreeQuotaIsSpent() throws Exception {
        rule("到账", "");
        for (int i = 1; i <= 200; i++) assertNotNull(post("com.tencent.mm", "到账" + i));
        // The 20th use reported the first 20 to the gateway, which answered the free plan.
        for (int i = 0; i < 100 && QuotaManager.getInstance(ctx).getEntitlement() == null; i++) Thread.sleep(50);
        assertTrue(QuotaManager.getInstance(ctx).isQuotaExceeded());
        assertNull(post("com.tencent.mm", "到账201"));
        assertEquals(1, stat("skipped"));

        // The other 180 uses wait for the throttle; the next start of the service sends them.
        Robolectric.buildService(NotificationService.class).create();
        QuotaManager quota = QuotaManager.getInstance(ctx);
        for (int i = 0; i < 100 && quota.getEntitlement().optInt("used") < 200; i++) Thread.sleep(50);
        assertEquals(200, quota.getEntitlement().optInt("used"));
        assertEquals(0, quota.getPendingCount());
    }
}
