package com.zenmevik;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private static stub.StubServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity act;

    @BeforeClass
    public static void startStub() {
        server = stub.StubServer.start(0);
    }

    @AfterClass
    public static void stopStub() {
        server.stop();
        System.clearProperty("zenmevik.server");
    }

    @Before
    public void openSettingsTab() {
        System.setProperty("zenmevik.server", server.url());
        QuotaManager.instance = null;
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-set-" + System.nanoTime());
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.findViewById(R.id.tab_settings).performClick();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String clip(Context ctx) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private int badgeColor() {
        return ((GradientDrawable) act.findViewById(R.id.tv_status_badge).getBackground()).getColor().getDefaultColor();
    }

    /** Leaves the settings tab and comes back, as the user does. */
    private void reshow() {
        act.findViewById(R.id.tab_history).performClick();
        act.findViewById(R.id.tab_settings).performClick();
    }

    /** Clicks a row and returns the dialog it opens (waits for one that comes from the network). */
    private AlertDialog dialogOf(int id) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        act.findViewById(id).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private String started() {
        Intent i = shadowOf(act).getNextStartedActivity();
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getData();
    }

    @Test
    public void planCardFollowsTheEntitlementAndCopies() throws Exception {
        waitFor(() -> text(R.id.tv_plan_detail).contains("已用"));
        assertEquals("免费试用中 · 已用 0 / 200 条", text(R.id.tv_plan_detail));
        assertEquals("试用中", text(R.id.tv_status_badge));
        assertEquals(ContextCompat.getColor(ctx, R.color.status_success), badgeColor());
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals("设备ID：" + id, text(R.id.tv_device_id));
        act.findViewById(R.id.tv_device_id_copy).performClick();
        assertEquals(id, clip(ctx));
        act.findViewById(R.id.tv_wechat).performClick();
        assertEquals("demo_wx_001", clip(ctx));

        // 200 local uses, reported to the gateway: the free plan locks there.
        QuotaManager qm = QuotaManager.getInstance(ctx);
        for (int i = 0; i < 200; i++) qm.countLocal("com.tencent.mm", "到账" + i, "kw", null);
        waitFor(() -> !qm.reporting.get());
        qm.flushPending(true);
        waitFor(() -> qm.getEntitlement().optBoolean("locked"));
        assertEquals(0, qm.getPendingCount());
        reshow();
        assertEquals("免费额度已用完（200 / 200 条），播报已暂停", text(R.id.tv_plan_detail));
        assertEquals("额度用完", text(R.id.tv_status_badge));
        assertEquals(ContextCompat.getColor(ctx, R.color.status_error), badgeColor());

        // Paid plans, as a test alone may set them.
        qm.onEntitlementUpdate(new JSONObject("{\"planType\":\"keyword\",\"planExpireDate\":\"2099-12-31\"}"));
        reshow();
        assertEquals("智能关键词套餐 · 有效期至 2099-12-31", text(R.id.tv_plan_detail));
        assertEquals("有效", text(R.id.tv_status_badge));
        assertEquals(ContextCompat.getColor(ctx, R.color.status_success), badgeColor());
        qm.onEntitlementUpdate(new JSONObject("{\"planType\":\"ai\",\"used\":5,\"total\":1000}"));
        reshow();
        assertEquals("AI 大模型套餐", text(R.id.tv_plan_detail));
        assertEquals("AI 判断已用 5 / 1000 条 · 客服微信 demo_wx_001", text(R.id.tv_plan_hint));
    }

    @Test
    public void rowsOpenTheirPagesAndConfirmBeforeClearing() throws Exception {
        act.findViewById(R.id.row_license_entry).performClick();
        assertEquals(LicenseActivity.class.getName(), started());
        act.findViewById(R.id.btn_support).performClick();
        assertEquals(SupportChatActivity.class.getName(), started());
        act.findViewById(R.id.btn_icp).performClick();
        assertEquals(Intent.ACTION_VIEW + " https://beian.miit.gov.cn/", started());
        act.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://speaker-site.example/xiaoitongzhi.apk"));

        act.findViewById(R.id.btn_privacy_policy).performClick();
        Intent web = shadowOf(act).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("隐私政策", ((TextView) page.findViewById(R.id.webview_title)).getText().toString());

        assertTrue(message(dialogOf(R.id.btn_version)).contains("版本号：v2.24.89"));
        assertTrue(message(dialogOf(R.id.btn_about)).startsWith("小i通知 - 智能通知播报助手 v2.24.89"));

        SharedPreferences prefs = ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("notification_history", "[{\"text\":\"到账\"}]").putInt("history_unread_count", 1).apply();
        ctx.sendBroadcast(new Intent("com.zenmevik.UPDATE_BADGE").setPackage(ctx.getPackageName()));
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = dialogOf(R.id.btn_clear_history);
        assertTrue(prefs.contains("notification_history"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("notification_history"));
        assertFalse(prefs.contains("history_unread_count"));
        ShadowLooper.idleMainLooper();
        assertEquals("历史", ((TextView) act.findViewById(R.id.tab_history)).getText().toString());

        assertEquals(1, new RulesManager(ctx).loadRules().size());
        press(dialogOf(R.id.btn_clear_rules), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new RulesManager(ctx).loadRules().size());

        prefs.edit().putBoolean("blacklist_enabled", false).apply();
        press(dialogOf(R.id.btn_reset_all), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("blacklist_enabled"));
    }

    @Test
    public void checkUpdateAnswersNewerSameOrNone() throws Exception {
        AlertDialog d = dialogOf(R.id.btn_check_update);
        assertEquals("🎉 发现新版本", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(message(d).startsWith("当前版本：v2.24.89\n最新版本：v2.25.0\n"));
        press(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://speaker-site.example/xiaoitongzhi-2.25.0.apk", clip(ctx));

        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "2.25.0";
        assertEquals("当前已是最新版本 v2.25.0 ✓", message(dialogOf(R.id.btn_check_update)));

        System.setProperty("zenmevik.server", "http://127.0.0.1:1");
        assertTrue(message(dialogOf(R.id.btn_check_update)).startsWith("暂时无法获取最新版本信息"));
    }
}
