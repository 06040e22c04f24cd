package app.history;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmevik.MainActivity;
import com.zenmevik.NotificationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history tab as MainActivity hosts it, on records stored the way NotificationService stores them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HistoryFragmentTest.ShadowPdfDocument.class)
public class HistoryFragmentTest {

    /** Robolectric has no PdfDocument natives: these count the finished pages and write a stand-in body. */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        private int pages;
        @Implementation protected long nativeCreateDocument() { return 1; }
        @Implementation protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) { return 1; }
        @Implementation protected void nativeFinishPage(long doc) { pages++; }
        @Implementation protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            out.write(("%PDF pages=" + pages).getBytes());
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;

    private static String day(int back) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -back);
        return String.format(Locale.getDefault(), "%02d-%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 45 records, newest first: 微信 on even rows, 支付宝 on odd; 15 each today, yesterday and 3 days ago;
     * every third one AI; rule 快递 on every fourth (so only 微信), else 收款; the first three unread.
     */
    private void start() throws Exception {
        JSONArray h = new JSONArray();
        for (int i = 0; i < 45; i++) {
            boolean wx = i % 2 == 0;
            h.put(new JSONObject().put("title", "通知" + i).put("text", i == 0 ? "客户13812345678已付款" : "到账" + i + "元")
                    .put("app", wx ? "微信" : "支付宝").put("pkg", wx ? "com.tencent.mm" : "com.eg.android.AlipayGphone")
                    .put("date", day(i < 15 ? 0 : i < 30 ? 1 : 3)).put("time", "10:00")
                    .put("filter_mode", i % 3 == 0 ? "ai" : "rule").put("rule_name", i % 4 == 0 ? "快递" : "收款")
                    .put("read", i >= 3));
        }
        prefs.edit().putString("notification_history", h.toString()).putInt("history_unread_count", 3)
                .putLong("stats_week_start", NotificationService.getWeekStart()).putInt("stats_week_received", 60)
                .putInt("stats_week_broadcast", 45).putInt("stats_week_skipped", 15).apply();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    private View view(int id) { return controller.get().findViewById(id); }
    private String text(int id) { return ((TextView) view(id)).getText().toString(); }
    private RecyclerView list() { return (RecyclerView) view(R.id.recyclerView); }
    private int rows() { return list().getAdapter().getItemCount(); }
    private AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    private JSONArray stored() throws Exception { return new JSONArray(prefs.getString("notification_history", "[]")); }

    private View row(int pos) {
        ShadowLooper.idleMainLooper();
        list().scrollToPosition(pos);
        ShadowLooper.idleMainLooper();
        return list().findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Through the filter dialog: kind 0 time, 1 app, 2 rule; then the named choice. */
    private void filter(int kind, String choice) {
        view(R.id.filterButton).performClick();
        shadowOf(dialog()).clickOnItem(kind);
        AlertDialog d = dialog();
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(choice));
        ShadowLooper.idleMainLooper();
    }

    private void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void search(String q) {
        ((EditText) view(R.id.searchInput)).setText(q);
        ShadowLooper.idleMainLooper();
    }

    private String shared(String type) throws Exception {
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zenmevik.fileprovider", uri.getAuthority());
        return new String(Files.readAllBytes(new File(ctx.getCacheDir(), uri.getPath()).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void listStatsTabsFiltersSearchAndPaging() throws Exception {
        start();
        assertEquals("60 45 15", text(R.id.statReceived) + " " + text(R.id.statBroadcast) + " " + text(R.id.statSkipped));
        assertEquals(41, rows());
        assertEquals("通知0: 客户13812345678已付款", ((TextView) row(0).findViewById(R.id.itemTitle)).getText().toString());
        assertEquals("点击加载更多（已显示 40 / 45）", ((TextView) row(40).findViewById(R.id.loadMoreText)).getText().toString());
        list().scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        list().scrollBy(0, 100000);
        ShadowLooper.idleMainLooper();
        assertEquals(45, rows());
        assertEquals("通知44: 到账44元", ((TextView) row(44).findViewById(R.id.itemTitle)).getText().toString());

        view(R.id.tabAi).performClick();
        assertEquals(15, rows());
        view(R.id.tabNormal).performClick();
        assertEquals(30, rows());
        view(R.id.tabAll).performClick();
        assertEquals(41, rows());

        filter(0, "昨天");
        assertEquals(15, rows());
        filter(1, "微信");
        assertEquals(7, rows());
        filter(2, "快递");
        assertEquals(4, rows());
        assertEquals("昨天 微信 快递", text(R.id.timeChip) + " " + text(R.id.appChip) + " " + text(R.id.ruleChip));
        filter(1, "支付宝");
        assertEquals(View.VISIBLE, view(R.id.emptyView).getVisibility());
        assertEquals("该筛选条件下无记录", text(R.id.emptyTitle));
        view(R.id.clearFilterButton).performClick();
        assertEquals(View.GONE, view(R.id.filterBar).getVisibility());
        assertEquals(41, rows());
        filter(0, "最近7天");
        assertEquals(41, rows());
        filter(0, "今天");
        assertEquals(15, rows());
        view(R.id.clearFilterButton).performClick();

        search("付款");
        assertEquals(1, rows());
        search("支付宝");
        assertEquals(22, rows());
        search("到账44");
        assertEquals(1, rows());
        search("没有这个");
        assertEquals("未找到相关内容", text(R.id.emptyTitle));

        prefs.edit().putLong("stats_week_start", NotificationService.getWeekStart() - 7L * 24 * 3600 * 1000).apply();
        search("");
        assertEquals(41, rows());
        assertEquals("0 0 0", text(R.id.statReceived) + " " + text(R.id.statBroadcast) + " " + text(R.id.statSkipped));
    }

    @Test
    public void detailMarksReadCopiesOpensDeletesThenClears() throws Exception {
        start();
        TextView tab = controller.get().findViewById(com.zenmevik.R.id.tab_history);
        assertEquals("历史 (3)", tab.getText().toString());
        row(0).performClick();
        String msg = shadowOf(dialog()).getMessage().toString();
        assertEquals("来源APP：微信\n通知类型：AI关键词通知\n匹配规则：快递\n时间：" + day(0) + " 10:00\n\n"
                + "【通知标题】\n通知0\n\n【通知内容】\n客户13812345678已付款", msg);
        ShadowLooper.idleMainLooper();
        assertTrue(stored().getJSONObject(0).getBoolean("read"));
        assertEquals(0, prefs.getInt("history_unread_count", -1));
        assertEquals("历史", tab.getText().toString());

        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("客户13812345678已付款", cm.getPrimaryClip().getItemAt(0).getText().toString());
        row(0).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("无法打开微信", ShadowToast.getTextOfLatestToast());

        row(1).performClick();
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog confirm = dialog();
        assertEquals("确定删除这条播报记录？", shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(44, stored().length());
        assertEquals("通知2", stored().getJSONObject(1).getString("title"));
        assertEquals("点击加载更多（已显示 40 / 44）", ((TextView) row(40).findViewById(R.id.loadMoreText)).getText().toString());

        prefs.edit().putInt("history_unread_count", 2).apply();
        NotificationService.updateUnreadBadge(ctx);
        ShadowLooper.idleMainLooper();
        assertEquals("历史 (2)", tab.getText().toString());
        view(R.id.clearButton).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, stored().length());
        assertEquals(0, prefs.getInt("history_unread_count", -1));
        assertEquals("历史", tab.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.emptyView).getVisibility());
        assertEquals("暂无播报记录", text(R.id.emptyTitle));
    }

    @Test
    public void exportsCsvMaskedCsvRawAndPdfToAShareChooser() throws Exception {
        start();
        search("没有这个");
        view(R.id.exportButton).performClick();
        assertEquals("没有可导出的记录", ShadowToast.getTextOfLatestToast());

        search("付款");
        String row = "1," + day(0) + ",10:00,微信,通知0,";
        view(R.id.exportButton).performClick();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("\uFEFF序号,日期,时间,应用,标题,内容,来源类型,规则名称\n" + row + "客户138****5678已付款,AI,快递\n", shared("text/csv"));
        view(R.id.exportButton).performClick();
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shared("text/csv").endsWith(row + "客户13812345678已付款,AI,快递\n"));
        view(R.id.exportButton).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("%PDF pages=1", shared("application/pdf"));
    }

    @Test
    public void aiSampleReachesTheGatewayAndStaysMarked() throws Exception {
        stub.StubServer server = stub.StubServer.start(0);
        System.setProperty("zenmevik.server", server.url());
        try {
            Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-hist");
            start();
            assertEquals(View.GONE, row(0).findViewById(R.id.itemFeedbackRow).getVisibility());
            shadowOf(controller.get()).clickMenuItem(R.id.menu_ai_sample);
            assertEquals(View.VISIBLE, row(0).findViewById(R.id.itemFeedbackRow).getVisibility());
            row(0).findViewById(R.id.feedbackLike).performClick();
            for (int i = 0; i < 100 && row(0).findViewById(R.id.feedbackLike).getAlpha() < 1f; i++) Thread.sleep(50);
            java.lang.reflect.Field f = stub.StubServer.class.getDeclaredField("aiSamples");
            f.setAccessible(true);
            List<?> samples = (List<?>) f.get(server);
            assertEquals(1, samples.size());
            Map<?, ?> sample = (Map<?, ?>) samples.get(0);
            assertEquals("submit_ai_sample 客户<PHONE>已付款 1 dev-hist",
                    sample.get("action") + " " + sample.get("text") + " " + sample.get("label") + " " + sample.get("deviceId"));
            controller.recreate();
            assertEquals(1.0f, row(0).findViewById(R.id.feedbackLike).getAlpha(), 0f);
            assertEquals(0.4f, row(0).findViewById(R.id.feedbackDislike).getAlpha(), 0f);
            assertEquals(0.4f, row(1).findViewById(R.id.feedbackLike).getAlpha(), 0f);
        } finally {
            server.stop();
            System.clearProperty("zenmevik.server");
        }
    }
}
