package com.zenmevik;

import app.history.SpeechRule;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RuleEditActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void installApps() {
        install("com.pay.a", "收款宝");
        install("com.pay.b", "收钱吧");
    }

    private void install(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void newRuleWithPickedAppsIsSaved() throws Exception {
        ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE).edit()
                .putString("custom_signal_types", "[{\"id\":\"custom_big\",\"name\":\"大额\"}]").commit();
        RuleEditActivity edit = Robolectric.buildActivity(RuleEditActivity.class).setup().get();
        edit.etName.setText("收款");
        edit.etKeywords.setText("到账，收款\n余额,");
        click(edit, "同句匹配（任一）");
        click(edit, "使用信号类型");
        click(edit, "\uD83D\uDCB0 金额");
        click(edit, "🔖 大额");
        click(edit, "使用AI过滤");
        edit.etBusinessDesc.setText("客户付款");
        edit.etNegativeDesc.setText("广告");

        click(edit, "收听APP：未选择");
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        AppManageActivity picker = Robolectric.buildActivity(AppManageActivity.class, pick).setup().get();
        waitForApps(picker);
        clickApp(picker, "收款宝");
        clickApp(picker, "收钱吧");
        picker.saveButton.performClick();
        shadowOf(edit).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        click(edit, "保存");

        SpeechRule r = new RulesManager(ctx).loadRules().get(0);
        assertEquals("收款", r.getName());
        assertEquals(new HashSet<>(Arrays.asList("到账", "收款", "余额")), r.getKeywords());
        assertEquals("same_sentence_any", r.getMatchStrategy());
        assertTrue(r.isUseSignal());
        assertEquals(new HashSet<>(Arrays.asList("money", "custom_big")), r.getSignals());
        assertTrue(r.isUseAI());
        assertEquals("客户付款", r.getAiBusinessDesc());
        assertEquals("广告", r.getAiNegativeDesc());
        assertEquals(new HashSet<>(Arrays.asList("com.pay.a", "com.pay.b")), r.getAppPackages());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void existingRuleIsChangedInPlace() {
        RulesManager rules = new RulesManager(ctx);
        rules.addRule(new SpeechRule(null, "其他"));
        SpeechRule old = new SpeechRule(null, "收款");
        old.getKeywords().add("到账");
        rules.addRule(old);

        Intent intent = new Intent(ctx, RuleEditActivity.class).putExtra("rule_id", old.getId());
        RuleEditActivity edit = Robolectric.buildActivity(RuleEditActivity.class, intent).setup().get();
        assertEquals("到账", edit.etKeywords.getText().toString());
        edit.etKeywords.setText("到账，收款");
        click(edit, "固定语音");
        edit.etFixedSpeech.setText("有钱到账");
        click(edit, "启用规则");
        click(edit, "保存");

        List<SpeechRule> saved = new RulesManager(ctx).loadRules();
        assertEquals(2, saved.size());
        SpeechRule r = saved.get(1);
        assertEquals(old.getId(), r.getId());
        assertEquals(new HashSet<>(Arrays.asList("到账", "收款")), r.getKeywords());
        assertEquals("fixed", r.getSpeechMode());
        assertEquals("有钱到账", r.getFixedSpeech());
        assertFalse(r.isEnabled());
    }

    @Test
    public void listModeStoresAllowedAppsOnBack() throws Exception {
        ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE).edit()
                .putStringSet("allowed_apps", new HashSet<>(Arrays.asList("com.pay.a"))).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_allowed_apps);
        AppManageActivity list = Robolectric.buildActivity(AppManageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitForApps(list);
        clickApp(list, "收钱吧");
        list.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(new HashSet<>(Arrays.asList("com.pay.a", "com.pay.b")),
                ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE).getStringSet("allowed_apps", null));
        assertTrue(list.isFinishing());
    }

    @Test
    public void selectAllKeepsEveryLoadedPage() throws Exception {
        for (int i = 10; i < 50; i++) install("com.more.app" + i, "龙" + i);
        AppManageActivity list = Robolectric.buildActivity(AppManageActivity.class).setup().get();
        waitForApps(list);
        list.appList.scrollBy(0, 100000);
        ShadowLooper.idleMainLooper();
        int loaded = list.appList.getAdapter().getItemCount();
        assertTrue(loaded > 30);
        list.selectAllButton.performClick();
        assertEquals(loaded, list.appList.getAdapter().getItemCount());
        assertEquals("已选 " + loaded + " / " + loaded, list.selectedCountView.getText().toString());
    }

    private static void click(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    /** Taps the grid cell holding the app's label, as a user would. */
    private static void clickApp(AppManageActivity activity, String label) {
        activity.appList.findContainingItemView(find(activity.appList, label)).performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The app scan runs on the activity's own thread and posts its result to the main looper. */
    private static void waitForApps(AppManageActivity activity) throws InterruptedException {
        for (int i = 0; i < 100 && activity.allApps.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }
}
