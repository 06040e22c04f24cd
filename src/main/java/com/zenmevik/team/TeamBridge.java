package com.zenmevik.team;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.history.SpeechRule;

import com.zenmevik.AiGatewayClient;
import com.zenmevik.LicenseManager;
import com.zenmevik.RulesManager;

import notify.team.TeamAlarmScheduler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * 团队版桥接：本机团队状态（ZenmeVikPrefs 中 team_* 键）、团队服务器请求、规则同步与事件队列。
 * 网络在后台线程执行，回调在主线程。
 */
public class TeamBridge {

    private static final String TEAM_URL = "https://team.example/team";
    private static volatile TeamBridge instance;

    public interface TeamCallback { void onResult(boolean success, String msg, JSONObject teamInfo); }
    public interface ResultCallback { void onResult(boolean success, String msg); }

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TeamBridge(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
    }

    public static TeamBridge getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new TeamBridge(app);
        return instance;
    }

    public boolean isTeamFlavor() { return context.getPackageName().endsWith(".team"); }
    public boolean isInTeam() { return !getTeamCode().isEmpty(); }
    public String getTeamCode() { return prefs.getString("team_code", ""); }
    public String getTeamName() { return prefs.getString("team_name", ""); }
    public String getTeamRole() { return prefs.getString("team_role", ""); }
    public String getDeviceName() { return prefs.getString("team_device_name", Build.MODEL); }
    public void setDeviceName(String name) { prefs.edit().putString("team_device_name", name).apply(); }
    public int getMemberCount() { return prefs.getInt("team_member_count", 0); }
    public int getTotalCount() { return prefs.getInt("team_total_count", 0); }
    public boolean isEventsViewEnabled() { return prefs.getBoolean("team_events_view_enabled", false); }
    public int getFlushIntervalMin() { return TeamAlarmScheduler.readFlushInterval(context); }
    public int getPendingQueueSize() { return readQueue().length(); }
    public long getLastFlushTs() { return prefs.getLong("team_last_flush_ts", 0); }
    public boolean getLastFlushOk() { return prefs.getBoolean("team_last_flush_ok", false); }
    public int getLastFlushCount() { return prefs.getInt("team_last_flush_count", 0); }

    public void createTeam(String teamName, TeamCallback cb) {
        enterTeam(request("create", "teamName", teamName), "✅ 团队已创建，团队码：", cb);
    }

    public void joinTeam(String teamCode, TeamCallback cb) {
        enterTeam(request("join", "teamCode", teamCode.toUpperCase()), "✅ 已加入团队，团队码：", cb);
    }

    private void enterTeam(JSONObject req, String okPrefix, TeamCallback cb) {
        new Thread(() -> {
            JSONObject resp = AiGatewayClient.postJson(TEAM_URL, req, 10000);
            boolean ok = resp != null && resp.optBoolean("ok", false);
            if (ok) {
                saveTeamInfo(resp);
                TeamAlarmScheduler.getInstance(context).startAlarmIfNeeded();
            }
            String msg = ok ? okPrefix + resp.optString("teamCode") : errorOf(resp);
            mainHandler.post(() -> cb.onResult(ok, msg, ok ? resp : null));
        }).start();
    }

    public void leaveTeam(ResultCallback cb) {
        JSONObject req = request("leave", "teamCode", getTeamCode());
        new Thread(() -> {
            // 服务器有应答即本机离队（团队已不存在时也能退出）；网络失败则保持原状
            boolean ok = AiGatewayClient.postJson(TEAM_URL, req, 10000) != null;
            if (ok) {
                TeamAlarmScheduler.getInstance(context).cancelAlarm();
                prefs.edit().remove("team_code").remove("team_name").remove("team_role")
                        .remove("team_member_count").remove("team_total_count")
                        .remove("team_events_view_enabled").remove("team_event_queue")
                        .remove("team_rules_version").apply();
            }
            mainHandler.post(() -> cb.onResult(ok, ok ? "已退出团队" : "网络错误，请稍后重试"));
        }).start();
    }

    public void refreshMyTeam(ResultCallback cb) {
        query("info", (ok, msg, resp) -> {
            if (ok) saveTeamInfo(resp);
            cb.onResult(ok, ok ? "✅ 团队信息已刷新" : msg);
        });
    }

    /**
     * 成员拉取队长发布的团队规则，替换本机原有团队规则（队长本机即规则来源，不拉取）。
     * 只在服务器的规则版本与上次应用的不同时替换，成员删除或停用的团队规则保留到队长下次发布。
     */
    public void syncRulesQuietly(boolean force, ResultCallback cb) {
        if (!isTeamFlavor() || !isInTeam() || "owner".equals(getTeamRole())) return;
        query("rules", (ok, msg, resp) -> {
            long version = ok ? resp.optLong("version") : 0;
            if (ok && version != prefs.getLong("team_rules_version", -1)) {
                RulesManager rm = new RulesManager(context);
                List<SpeechRule> rules = rm.loadRules();
                rules.removeIf(r -> "team".equals(r.getSourceType()));
                JSONArray data = resp.optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    SpeechRule r = SpeechRule.fromJson(data.optJSONObject(i));
                    r.sourceType = "team";
                    r.sourceLabel = getTeamName();
                    rules.add(r);
                }
                rm.saveRules(rules);
                prefs.edit().putLong("team_rules_version", version).apply();
            }
            cb.onResult(ok, msg);
        });
    }

    /** 队长把本机自有规则（非团队、非草稿）发布为团队规则 */
    public void publishRules(ResultCallback cb) {
        JSONArray arr = new JSONArray();
        for (SpeechRule r : new RulesManager(context).loadRules()) {
            if (!"team".equals(r.getSourceType()) && !RulesManager.isTeamDraftId(r.getId())) arr.put(r.toJson());
        }
        query(request("publish_rules", "teamCode", getTeamCode(), "rules", arr),
                (ok, msg, resp) -> cb.onResult(ok, ok ? "✅ 已发布 " + arr.length() + " 条规则" : msg));
    }

    /** members / events / rules / info：以本机团队码查询，回调拿到整个响应 */
    public void query(String action, TeamCallback cb) {
        query(request(action, "teamCode", getTeamCode()), cb);
    }

    private void query(JSONObject req, TeamCallback cb) {
        new Thread(() -> {
            JSONObject resp = AiGatewayClient.postJson(TEAM_URL, req, 10000);
            boolean ok = resp != null && resp.optBoolean("ok", false);
            String msg = ok ? "" : errorOf(resp);
            mainHandler.post(() -> cb.onResult(ok, msg, resp));
        }).start();
    }

    /** NotificationService 播报后调用：团队内时把事件加入本地队列，等 alarm 批量上传 */
    public synchronized void enqueueEvent(String app, String pkg, String title, String text, String rule) {
        if (!isInTeam()) return;
        JSONArray q = readQueue();
        try {
            q.put(new JSONObject().put("ts", System.currentTimeMillis()).put("app", app).put("pkg", pkg)
                    .put("title", title).put("text", text).put("rule", rule));
        } catch (Exception ignored) {}
        prefs.edit().putString("team_event_queue", q.toString()).apply();
        // 重启或进程被杀后 alarm 会丢失：有事件入队时补排
        TeamAlarmScheduler.getInstance(context).startAlarmIfNeeded();
    }

    /** 同步上传本地队列（在后台线程调用），记录最近上报时间/结果/条数 */
    void flushQueue() {
        JSONArray q = readQueue();
        if (!isInTeam() || q.length() == 0) return;
        JSONObject resp = AiGatewayClient.postJson(TEAM_URL,
                request("upload_events", "teamCode", getTeamCode(), "events", q), 15000);
        boolean ok = resp != null && resp.optBoolean("ok", false);
        synchronized (this) {
            JSONArray rest = new JSONArray();
            JSONArray now = readQueue();
            for (int i = ok ? q.length() : 0; i < now.length(); i++) rest.put(now.opt(i));
            prefs.edit().putString("team_event_queue", rest.toString())
                    .putLong("team_last_flush_ts", System.currentTimeMillis())
                    .putBoolean("team_last_flush_ok", ok).putInt("team_last_flush_count", q.length()).apply();
        }
    }

    public void openMembersActivity(Activity a) { openScreen(a, "members"); }
    public void openEventsActivity(Activity a) { openScreen(a, "events"); }
    public void openRulesActivity(Activity a) { openScreen(a, "rules"); }

    private void openScreen(Activity a, String action) {
        if (a != null) a.startActivity(new Intent(a, TeamListActivity.class).putExtra("action", action));
    }

    private JSONArray readQueue() {
        try {
            return new JSONArray(prefs.getString("team_event_queue", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private JSONObject request(String action, Object... fields) {
        JSONObject req = AiGatewayClient.createPayload(action, fields);
        try {
            req.put("deviceId", new LicenseManager(context).getDeviceId());
            req.put("deviceName", getDeviceName());
        } catch (Exception ignored) {}
        return req;
    }

    private void saveTeamInfo(JSONObject info) {
        prefs.edit().putString("team_code", info.optString("teamCode", getTeamCode()))
                .putString("team_name", info.optString("teamName"))
                .putString("team_role", info.optString("role"))
                .putInt("team_member_count", info.optInt("memberCount"))
                .putInt("team_total_count", info.optInt("totalCount"))
                .putBoolean("team_events_view_enabled", info.optBoolean("eventsViewEnabled")).apply();
        // 服务器定的上报间隔：有变化时重置 alarm 并以新间隔重排
        TeamAlarmScheduler.getInstance(context).setFlushInterval(info.optInt("flushIntervalMin", getFlushIntervalMin()));
    }

    private static String errorOf(JSONObject resp) {
        return resp == null ? "网络错误，请稍后重试" : resp.optString("error", "操作失败");
    }
}
