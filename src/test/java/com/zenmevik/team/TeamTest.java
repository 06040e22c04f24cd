package com.zenmevik.team;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.history.SpeechRule;

import com.zenmevik.AiGatewayClient;
import com.zenmevik.MainActivity;
import com.zenmevik.NotificationService;
import com.zenmevik.QuotaManager;
import com.zenmevik.R;
import com.zenmevik.RulesManager;

import notify.team.TeamAlarmScheduler;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import com.zenmevik.StubServerRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TeamTest {
    @ClassRule
    public static final StubServerRule stubServer = new StubServerRule();
    private Application ctx;
    private TeamBridge bridge;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        TeamAlarmScheduler.instance = null;
        QuotaManager.instance = null;
        AiGatewayClient.lastFailureTime = 0;
        bridge = TeamBridge.getInstance(ctx);
    }

    @After
    public void resetZone() {
        TimeZone.setDefault(null);
    }

    /** Another phone: its own ANDROID_ID and empty app data. */
    private void device(String id) {
        ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        bridge.setDeviceName(id);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private MainActivity openTab(int tab) {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.findViewById(tab).performClick();
        ShadowLooper.idleMainLooper();
        return act;
    }

    private static String text(MainActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** Fills the latest dialog's fields in order and presses its positive button. */
    private static void confirm(String... fields) {
        Dialog d = ShadowDialog.getLatestDialog();
        List<View> edits = new ArrayList<>();
        collect(d.getWindow().getDecorView(), EditText.class, edits);
        for (int i = 0; i < fields.length; i++) ((EditText) edits.get(i)).setText(fields[i]);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** One rules sync to its end, as each showing of the keywords tab runs. */
    private void sync() throws Exception {
        boolean[] done = {false};
        bridge.syncRulesQuietly(true, (ok, msg) -> done[0] = ok);
        await(() -> done[0]);
    }

    private static boolean hasTeamRule(Context ctx) {
        return new RulesManager(ctx).loadRules().stream().anyMatch(r -> "team".equals(r.getSourceType()));
    }

    private void create() throws Exception {
        bridge.createTeam("销售部", (ok, msg, info) -> {});
        await(bridge::isInTeam);
    }

    @Test
    public void teamCardCreateJoinWrongCodeLeave() throws Exception {
        device("A");
        MainActivity act = openTab(R.id.tab_settings);
        assertEquals("ℹ️ 未加入团队", text(act, R.id.tv_team_status));
        assertEquals(View.VISIBLE, act.findViewById(R.id.card_team).getVisibility());
        act.findViewById(R.id.btn_team_create).performClick();
        confirm("销售部");
        MainActivity owner = act;
        await(() -> "角色：👑 队长".equals(text(owner, R.id.tv_team_role)));
        assertEquals("团队名：销售部", text(act, R.id.tv_team_name));
        assertEquals(View.GONE, act.findViewById(R.id.btn_team_create).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.layout_team_advanced).getVisibility());
        String code = bridge.getTeamCode();
        assertTrue(code.matches("[A-Z0-9]{6}"));

        device("B");
        act = openTab(R.id.tab_settings);
        act.findViewById(R.id.btn_team_join).performClick();
        confirm("NOPE00");
        await(() -> "团队码不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ℹ️ 未加入团队", text(act, R.id.tv_team_status));
        act.findViewById(R.id.btn_team_join).performClick();
        confirm(code);
        MainActivity member = act;
        await(() -> "角色：成员".equals(text(member, R.id.tv_team_role)));
        assertEquals(View.GONE, act.findViewById(R.id.layout_team_advanced).getVisibility());
        assertEquals(2, bridge.getMemberCount());
        assertTrue(shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm() != null);

        // The server's interval (10 minutes) replaces an older local one and reschedules the alarm.
        assertEquals(10, bridge.getFlushIntervalMin());
        SharedPreferences prefs = ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
        long later = System.currentTimeMillis() + 3_600_000L;
        prefs.edit().putInt("team_flush_interval_min", 5).putLong("team_alarm_next_at", later).commit();
        act.findViewById(R.id.btn_team_refresh).performClick();
        await(() -> bridge.getFlushIntervalMin() == 10);
        long next = prefs.getLong("team_alarm_next_at", 0);
        assertTrue(next > System.currentTimeMillis() && next < later);

        act.findViewById(R.id.btn_team_leave).performClick();
        confirm();
        await(() -> "ℹ️ 未加入团队".equals(text(member, R.id.tv_team_status)));
        assertNull(shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void ownersPublishedRulesReachMemberAsTeamRules() throws Exception {
        device("A");
        SpeechRule rule = new SpeechRule(null, "到账提醒");
        rule.keywords.add("到账");
        new RulesManager(ctx).addRule(rule);
        create();
        String code = bridge.getTeamCode();
        MainActivity main = openTab(R.id.tab_settings);
        main.findViewById(R.id.row_manage_rules).performClick();
        TeamListActivity rules = Robolectric.buildActivity(TeamListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        List<View> buttons = new ArrayList<>();
        collect(rules.getWindow().getDecorView(), Button.class, buttons);
        buttons.get(0).performClick();
        await(() -> "✅ 已发布 1 条规则".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray published = new JSONArray().put(rule.toJson());

        device("B");
        bridge.joinTeam(code, (ok, msg, info) -> {});
        await(bridge::isInTeam);
        MainActivity member = openTab(R.id.tab_keywords);
        RecyclerView list = member.findViewById(R.id.recyclerRules);
        await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View item = list.getChildAt(i);
                if ("到账提醒".equals(((TextView) item.findViewById(R.id.ruleTitle)).getText().toString())
                        && "🏢 团队".equals(((TextView) item.findViewById(R.id.ruleBadge)).getText().toString())) return true;
            }
            return false;
        });
        assertEquals("销售部", new RulesManager(ctx).loadRules().stream()
                .filter(r -> "team".equals(r.getSourceType())).findFirst().get().getSourceLabel());

        // The member deletes it: it stays deleted over two syncs and returns once the owner publishes again.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("🏢 团队".equals(((TextView) list.getChildAt(i).findViewById(R.id.ruleBadge)).getText().toString())) {
                list.getChildAt(i).performLongClick();
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(hasTeamRule(ctx));
        sync();
        sync();
        assertFalse(hasTeamRule(ctx));
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "A");
        assertTrue(AiGatewayClient.postJson("https://team.example/team", AiGatewayClient.createPayload("publish_rules",
                "deviceId", "A", "teamCode", code, "rules", published), 10000).optBoolean("ok"));
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "B");
        sync();
        assertTrue(hasTeamRule(ctx));

        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "A");
        bridge.openMembersActivity(member);
        TeamListActivity members = Robolectric.buildActivity(TeamListActivity.class,
                shadowOf(member).getNextStartedActivity()).setup().get();
        await(() -> members.list.getChildCount() == 2);
        assertEquals("B · 成员", ((TextView) members.list.getChildAt(1)).getText().toString());
    }

    @Test
    public void spokenNotificationIsQueuedAndUploadedOnlyBetween7And23() throws Exception {
        device("A");
        SpeechRule rule = new SpeechRule(null, "收款");
        rule.keywords.add("到账");
        new RulesManager(ctx).addRule(rule);
        create();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        Notification n = new Notification.Builder(ctx, "t").setContentTitle("张三").setContentText("收款到账100元")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        service.onNotificationPosted(new StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, null,
                Process.myUid(), 0, n, Process.myUserHandle(), null, System.currentTimeMillis()));
        await(() -> bridge.getPendingQueueSize() == 1);

        fireAlarmAt(3);
        assertEquals(1, bridge.getPendingQueueSize());
        assertEquals(0, bridge.getLastFlushTs());

        fireAlarmAt(12);
        assertEquals(0, bridge.getPendingQueueSize());
        assertTrue(bridge.getLastFlushOk());
        assertEquals(1, bridge.getLastFlushCount());
        bridge.refreshMyTeam((ok, msg) -> {});
        await(() -> bridge.getTotalCount() == 1);
    }

    /** Sets the local hour and lets the scheduled alarm go off; returns once it has rescheduled. */
    private void fireAlarmAt(int hour) throws Exception {
        int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        TimeZone.setDefault(new SimpleTimeZone((((hour - utcHour) % 24 + 36) % 24 - 12) * 3_600_000, "T"));
        SharedPreferences prefs = ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
        prefs.edit().putLong("team_alarm_next_at", 0).commit();
        shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        // The receiver stores the next time before it schedules the alarm: wait for both.
        await(() -> prefs.getLong("team_alarm_next_at", 0) > 0
                && shadowOf(ctx.getSystemService(AlarmManager.class)).peekNextScheduledAlarm() != null);
    }
}
