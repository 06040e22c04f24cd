package com.zenmevik;

import app.history.ResourceIds;
import app.history.SpeechRule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The keywords tab as MainActivity hosts it, and TemplateListActivity opened from its menu, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class KeywordsFragmentTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
    private stub.StubServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        QuotaManager.instance = null;
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-kw");
        prefs.edit().putBoolean("rules_migration_done", true).commit();
        server = stub.StubServer.start(0);
        System.setProperty("zenmevik.server", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private KeywordsFragment open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_keywords).performClick();
        ShadowLooper.idleMainLooper();
        return (KeywordsFragment) activity.getSupportFragmentManager().findFragmentByTag("page1");
    }

    private static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        rv.layout(0, 0, 1000, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(alert()).getMessage().toString();
    }

    private static void press(int button) {
        alert().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean toast(String start) {
        String t = ShadowToast.getTextOfLatestToast();
        return t != null && t.startsWith(start);
    }

    private Set<String> ids() {
        return prefs.getStringSet("imported_template_ids", new HashSet<>());
    }

    @Test
    public void rulesListToggleDeleteAndTestRule() {
        SpeechRule local = new SpeechRule("r1", "本地规则");
        SpeechRule cloud = new SpeechRule("sales-leads-rule", "☁ 销售线索跟进");
        cloud.setSourceType("official_template");
        cloud.setSourceId("sales-leads");
        cloud.setSourceLabel("销售线索跟进");
        SpeechRule team = new SpeechRule("t1", "团队规则");
        team.setSourceType("team");
        team.setSourceLabel("销售部");
        new RulesManager(ctx).saveRules(Arrays.asList(local, cloud, team, new SpeechRule("team_draft_1", "草稿")));
        prefs.edit().putStringSet("imported_template_ids", new HashSet<>(Arrays.asList("sales-leads", "x"))).commit();
        KeywordsFragment f = open();
        assertEquals("3条规则", f.ruleCountText.getText().toString());
        assertEquals("☁ 云规则", text(row(f.ruleRecycler, 1), ResourceIds.ruleBadge));

        row(f.ruleRecycler, 0).findViewById(ResourceIds.ruleSwitch).performClick();
        assertFalse(new RulesManager(ctx).findRuleById("r1").isEnabled());

        String[] texts = {"确定删除「本地规则」？", "是云规则（来源：销售线索跟进）", "是团队下发规则（来源：销售部）"};
        for (String expected : texts) {
            row(f.ruleRecycler, 0).performLongClick();
            assertTrue(message(), message().contains(expected));
            press(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(new HashSet<>(Arrays.asList("x")), ids());
        assertEquals("0条规则", f.ruleCountText.getText().toString());
        assertEquals(View.VISIBLE, f.emptyRulesView.getVisibility());
        assertEquals(1, new RulesManager(ctx).loadRules().size());   // the hidden team draft stays

        // Notification access is off: the warning and the button to the listener settings come first.
        f.getView().findViewById(ResourceIds.btnAddTestRule).performClick();
        assertTrue(message().startsWith("⚠️ 检测到「通知使用权」还未开启"));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        f.getView().findViewById(ResourceIds.btnAddTestRule).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1条规则", f.ruleCountText.getText().toString());
        assertEquals("🧪 测试规则（你好）", text(row(f.ruleRecycler, 0), ResourceIds.ruleTitle));
        assertEquals(new HashSet<>(Arrays.asList("你好")), f.ruleList.get(0).getKeywords());
    }

    @Test
    public void blacklistSwitchAddRemoveShowAll() {
        KeywordsFragment f = open();
        f.blacklistSwitch.performClick();
        assertFalse(prefs.getBoolean("blacklist_enabled", true));
        f.blacklistToggle.performClick();
        assertEquals(View.VISIBLE, f.blacklistPanel.getVisibility());

        f.blacklistInput.setText("广告，推广\n广告");
        f.addBlacklistButton.performClick();
        assertEquals("已添加2个，跳过1个重复词", ShadowToast.getTextOfLatestToast());
        assertEquals(new HashSet<>(Arrays.asList("广告", "推广")), prefs.getStringSet("blacklist", null));
        ((Chip) f.blacklistChips.getChildAt(0)).performCloseIconClick();
        assertEquals(new HashSet<>(Arrays.asList("推广")), prefs.getStringSet("blacklist", null));

        f.blacklistInput.setText("a,b,c,d,e");
        f.addBlacklistButton.performClick();
        assertEquals(6, f.blacklistChips.getChildCount());
        Chip showAll = (Chip) f.blacklistChips.getChildAt(5);
        assertEquals("展开全部(6个)", showAll.getText().toString());
        showAll.performClick();
        assertEquals(6, f.blacklistChips.getChildCount());
        assertEquals("6 个", f.blacklistCountText.getText().toString());
    }

    @Test
    public void sharedTemplatesLoadDetailEnableDisable() throws Exception {
        KeywordsFragment f = open();
        f.getView().findViewById(ResourceIds.btnTemplateSheet).performClick();
        await(() -> "12 个".equals(f.templateCountText.getText().toString()));
        for (int i = 1; i < f.templates.size(); i++) {
            assertTrue(f.templates.get(i - 1).useCount >= f.templates.get(i).useCount);
        }
        View leads = row(f.sharedTemplateRecycler, 1);
        assertEquals("销售线索跟进", text(leads, ResourceIds.textTemplateName));

        leads.performClick();
        assertEquals(6, f.templateDetailRecycler.getAdapter().getItemCount());
        assertEquals("未启用", text(row(f.templateDetailRecycler, 0), ResourceIds.textDetailStatus));
        assertEquals("客户、报价、询价、合同、签约、意向", text(row(f.templateDetailRecycler, 1), ResourceIds.textSectionItems));

        ((CheckBox) leads.findViewById(ResourceIds.checkTemplateEnabled)).performClick();
        await(() -> toast("已启用模板「销售线索跟进」"));
        SpeechRule rule = new RulesManager(ctx).findRuleById("sales-leads-rule");
        assertTrue(rule.getKeywords().contains("签约"));
        assertEquals(new HashSet<>(Arrays.asList("phone", "money", "contact")), rule.getSignals());
        assertTrue(prefs.getStringSet("blacklist", null).containsAll(Arrays.asList("广告", "推广")));
        assertEquals(new HashSet<>(Arrays.asList("sales-leads")), ids());
        assertEquals("✓ 已启用", text(row(f.templateDetailRecycler, 0), ResourceIds.textDetailStatus));
        assertTrue(((CheckBox) row(f.sharedTemplateRecycler, 1).findViewById(ResourceIds.checkTemplateEnabled)).isChecked());

        row(f.templateDetailRecycler, 5).findViewById(ResourceIds.btnEnableTemplate).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> toast("已取消启用「销售线索跟进」"));
        assertNull(new RulesManager(ctx).findRuleById("sales-leads-rule"));
        assertTrue(ids().isEmpty());
        assertEquals("0条规则", f.ruleCountText.getText().toString());
    }

    @Test
    public void cloudBackupAccountBackupRestore() throws Exception {
        SpeechRule rule = new SpeechRule("r1", "收款");
        rule.setKeywords(new HashSet<>(Arrays.asList("到账")));
        new RulesManager(ctx).saveRules(Arrays.asList(rule));
        prefs.edit().putStringSet("blacklist", new HashSet<>(Arrays.asList("广告"))).commit();
        KeywordsFragment f = open();
        f.getView().findViewById(ResourceIds.btnBackupSheet).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("备份账号：未设置", text(sheet.getWindow().getDecorView(), ResourceIds.textBackupAccount));

        sheet.findViewById(ResourceIds.btnBackupAccount).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        sheet.findViewById(ResourceIds.btnBackupAccount).performClick();
        ViewGroup form = (ViewGroup) shadowOf(alert()).getView();
        ((EditText) form.getChildAt(0)).setText("13812345678");
        ((EditText) form.getChildAt(1)).setText("1234");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("备份账号：138****5678", f.backupAccountText.getText().toString());

        // A backup that fails on the network is not taken as done: the retry goes out.
        System.setProperty("zenmevik.server", "http://127.0.0.1:1");
        sheet.findViewById(ResourceIds.btnBackupNow).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);   // 仅备份
        await(() -> toast("备份失败"));
        System.setProperty("zenmevik.server", server.url());
        sheet.findViewById(ResourceIds.btnBackupNow).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        await(() -> toast("已备份：规则 1 条、关键词 0 个、屏蔽词 1 个"));
        assertTrue(f.lastBackupText.getText().toString().endsWith("（仅备份（未共享））"));
        sheet.findViewById(ResourceIds.btnBackupNow).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        await(() -> toast("本次请求已在"));
        prefs.edit().remove("last_backup_request_ts").commit();
        sheet.findViewById(ResourceIds.btnBackupNow).performClick();
        press(DialogInterface.BUTTON_POSITIVE);   // 共享到云
        await(() -> toast("已备份：规则 1 条") && ShadowToast.getTextOfLatestToast().contains("已共享到云"));
        assertTrue(f.lastBackupText.getText().toString().endsWith("（已共享到云）"));

        // Local changes after the backup are overwritten by the restore.
        new RulesManager(ctx).saveRules(Arrays.asList(new SpeechRule("r2", "临时")));
        prefs.edit().putStringSet("blacklist", new HashSet<>()).commit();
        sheet.findViewById(ResourceIds.btnRestoreCloud).performClick();
        assertTrue(message().startsWith("将用账号 13812345678 的云端备份覆盖本机数据"));
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> toast("已恢复：规则 1 条"));
        List<SpeechRule> rules = new RulesManager(ctx).loadRules();
        assertEquals("收款", rules.get(0).getName());
        assertEquals(1, rules.size());
        assertEquals("1条规则", f.ruleCountText.getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("广告")), prefs.getStringSet("blacklist", null));

        // With no saved account, restore asks for account and PIN first.
        prefs.edit().remove("backup_account").commit();
        sheet.findViewById(ResourceIds.btnRestoreCloud).performClick();
        assertEquals("换机恢复 - 输入备份账号", shadowOf(alert()).getTitle().toString());
        form = (ViewGroup) shadowOf(alert()).getView();
        ((EditText) form.getChildAt(0)).setText("13812345678");
        ((EditText) form.getChildAt(1)).setText("0000");
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> toast("PIN 码不正确，请重试"));
    }

    @Test
    public void usedUpQuotaBlocksNewRuleAndBackup() {
        prefs.edit().putString("quota_ent", "{\"planType\":\"free\",\"total\":200,\"freeUsed\":200,\"locked\":true}")
                .putLong("quota_ts", System.currentTimeMillis()).commit();
        KeywordsFragment f = open();
        f.addRuleFab.performClick();
        assertEquals("额度已用完", shadowOf(alert()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        alert().dismiss();
        f.getView().findViewById(ResourceIds.btnBackupSheet).performClick();
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.btnBackupNow).performClick();
        assertEquals("额度已用完", shadowOf(alert()).getTitle().toString());
        assertEquals(0L, prefs.getLong("last_backup_request_ts", 0L));
    }

    @Test
    public void templateLibraryFiltersImportsAndShowsActive() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_templates);
        TemplateListActivity a = Robolectric.buildActivity(TemplateListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = a.findViewById(R.id.template_recycler);
        await(() -> list.getAdapter().getItemCount() == 12);
        LinearLayout chips = a.findViewById(R.id.template_category_bar);
        chips.getChildAt(3).performClick();   // 物流
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("物流派单", text(first, R.id.template_title));
        assertEquals(View.GONE, first.findViewById(R.id.template_active_btn).getVisibility());

        first.findViewById(R.id.template_import_btn).performClick();
        await(() -> toast("已启用模板「物流派单」"));
        first = row(list, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.template_active_btn).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.template_import_btn).getVisibility());
        assertEquals(new HashSet<>(Arrays.asList("logistics-dispatch")), ids());
        assertTrue(new RulesManager(ctx).findRuleById("logistics-dispatch-rule").getKeywords().contains("派单"));
    }
}
