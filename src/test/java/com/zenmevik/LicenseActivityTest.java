package com.zenmevik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static com.zenmevik.SettingsFragmentTest.clip;
import static com.zenmevik.SettingsFragmentTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void clearServer() {
        System.clearProperty("zenmevik.server");
    }

    /** The view whose whole text is the given one. */
    private static TextView view(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
        throw new AssertionError("no view with text " + text);
    }

    private static String refreshStatus(LicenseActivity a) throws InterruptedException {
        a.btnRefresh.performClick();
        assertFalse(a.btnRefresh.isEnabled());
        waitFor(a.btnRefresh::isEnabled);
        return a.tvStatus.getText().toString();
    }

    @Test
    public void licencePageRefusesAndRefreshesThePlan() throws Exception {
        stub.StubServer server = stub.StubServer.start(0);
        System.setProperty("zenmevik.server", server.url());
        QuotaManager.instance = null;
        String id = "dev-lic-" + System.nanoTime();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        LicenseActivity act = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        assertEquals(id, act.tvDeviceId.getText().toString());
        assertEquals(0xFF888888, view(act, "查看设备ID / 联系客服开通").getCurrentTextColor());
        view(act, "正在同步…");
        view(act, "复制设备ID").performClick();
        assertEquals(id, clip(ctx));
        view(act, "联系客服（复制微信号）").performClick();
        assertEquals("support_demo", clip(ctx));

        // The licence server refuses: the page stays, with the refusal in red.
        assertEquals("暂未查到套餐信息，请重试；仍不行请联系客服", refreshStatus(act));
        assertEquals(0xFFE53935, act.tvStatus.getCurrentTextColor());
        assertFalse(act.isFinishing());

        // 刷新套餐信息 asks the gateway and reopens the page with the free plan.
        view(act, "刷新套餐信息").performClick();
        waitFor(act::isFinishing);
        assertEquals("套餐信息已刷新", ShadowToast.getTextOfLatestToast());
        Intent again = shadowOf(act).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), again.getComponent().getClassName());
        LicenseActivity page = Robolectric.buildActivity(LicenseActivity.class, again).setup().get();
        assertEquals(0xFF2E7D32, view(page, "免费试用中").getCurrentTextColor());
        view(page, "关键词与 AI 判断共用额度：已用 0 / 200 条");
        assertEquals(View.VISIBLE, page.tvFreeHint.getVisibility());

        // Server down: the network text, in orange.
        server.stop();
        assertTrue(refreshStatus(page).startsWith("网络连接失败，请检查网络后重试\n（ConnectException"));
        assertEquals(0xFFFF6F00, page.tvStatus.getCurrentTextColor());
    }
}
