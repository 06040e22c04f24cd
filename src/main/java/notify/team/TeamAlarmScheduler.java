/*
 * Keeps one team flush alarm aligned to clock boundaries of a configurable interval. Its state
 * lives in ZenmeVikPrefs: the interval in minutes, a started flag and the next trigger time.
 * startAlarmIfNeeded skips only when a started alarm with a future trigger time is recorded.
 * setFlushInterval clears that state and then calls it, and cancelAlarm clears the state and
 * unregisters the alarm. Scheduling and cancelling both use buildAlarmIntent, so they refer to the
 * same PendingIntent.
 */
package notify.team;

import app.history.FlushIntervalOptions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.zenmevik.team.TeamAlarmReceiver;

import java.util.Calendar;

public class TeamAlarmScheduler {

    private static final String TAG = "TeamAlarmScheduler";

    public final Context appContext;

    public static volatile TeamAlarmScheduler instance;

    /**
     * The constructor is public, so instances can exist outside the singleton; they share the
     * prefs but each has its own synchronized monitor.
     */
    public TeamAlarmScheduler(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Uses double-checked locking on the volatile field; only the first caller's context is kept,
     * stored as its application context.
     */
    public static TeamAlarmScheduler getInstance(Context context) {
        if (instance == null) {
            synchronized (TeamAlarmScheduler.class) {
                if (instance == null) {
                    instance = new TeamAlarmScheduler(context);
                }
            }
        }
        return instance;
    }

    /**
     * 读取持久化 flush 间隔（SP key team_flush_interval_min）。
     * 值非合法档位时写回 5min。
     */
    public static int readFlushInterval(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
        // A missing key reads as 5.
        int raw = sp.getInt("team_flush_interval_min", 5);
        int normalized = normalizeInterval(raw);
        if (normalized != raw) {
            // The corrected value is written back, so later raw reads, such as the one in
            // setFlushInterval, see a valid interval.
            sp.edit().putInt("team_flush_interval_min", normalized).apply();
        }
        return normalized;
    }

    /** 不在合法档位中的值回退为 5min。 */
    public static int normalizeInterval(int stored) {
        // Valid values are exactly the entries of FlushIntervalOptions.flushIntervals; any other
        // value, including 0 or a negative number, becomes 5.
        for (int d : FlushIntervalOptions.flushIntervals) {
            if (d == stored) return stored;
        }
        return 5;
    }

    /**
     * 改变间隔时调用：重置 alarm 状态并以新间隔重排。
     *
     * @return true=间隔已变化并触发重排；false=无变化
     */
    public synchronized boolean setFlushInterval(int minutes) {
        // The request is normalized first, so an invalid value becomes 5 and returns false if 5 is
        // already stored.
        int validated = normalizeInterval(minutes);
        SharedPreferences sp = appContext.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
        int previous = sp.getInt("team_flush_interval_min", 5);
        if (validated == previous) {
            return false;
        }
        // Clearing started and next_at is what makes startAlarmIfNeeded schedule again instead of
        // skipping a still-future alarm.
        sp.edit()
                .putInt("team_flush_interval_min", validated)
                .putBoolean("team_alarm_started", false)
                .putLong("team_alarm_next_at", 0L)
                .apply();
        // This calls startAlarmIfNeeded while holding the same monitor; Java locks are reentrant,
        // so it does not block.
        startAlarmIfNeeded();
        return true;
    }

    /**
     * 对时戳 ts 向上对齐到 intervalMin 的整刻（按日内分钟模间隔）；
     * 若已恰好整刻取下一刻。时区跟随设备本地时区。
     *
     * @param ts            时间戳毫秒
     * @param intervalMin   间隔分钟数
     * @return              下一刻时戳毫秒（本地时区）；intervalMin<=0 走 5min 兜底不抛
     */
    public static long nextIntervalBoundary(long ts, int intervalMin) {
        if (intervalMin <= 0) {
            intervalMin = 5;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        // Seconds and milliseconds are ignored, so any moment within a minute aligns to the same
        // boundary.
        long minsOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE);
        // floor + 1：排到下一刻
        long nextBoundaryMin = ((minsOfDay / intervalMin) + 1) * intervalMin;
        // 当前时间戳改为当日零点，下一刻 = 零点 + nextBoundaryMin 分钟
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() + nextBoundaryMin * 60_000L;
    }

    /**
     * 统一构建 alarm 的 PendingIntent，保证调度与 cancel 使用相同的 flag。
     */
    public final PendingIntent buildAlarmIntent() {
        Intent intent = new Intent(appContext, TeamAlarmReceiver.class);
        intent.setAction("com.zenmevik.team.ALARM_TRIGGER");
        // The action, request code and flags are fixed, so every call yields an equal
        // PendingIntent, and cancel matches what was scheduled.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(appContext, 99100,
                intent, flags);
    }

    /**
     * setExactAndAllowWhileIdle（API 23+）或 setExact 调度。
     *
     * <p>降级路径：{@link SecurityException} 被捕获后降级到非精确 {@link AlarmManager#set}。
     */
    public final void scheduleExactAlarm(long triggerAtMs) {
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager nothing is scheduled, even though the callers have already
        // written next_at.
        if (am == null) return;

        PendingIntent pi = buildAlarmIntent();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "setExact denied, fallback to inexact: " + e.getMessage());
            // The inexact set may fire later than the aligned boundary.
            am.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
        }
    }

    /**
     * 按当前持久化间隔排下一次 alarm，并记录触发时间。
     */
    public void rescheduleAlarm() {
        int interval = readFlushInterval(appContext);
        // The candidate is one full interval ahead and is then aligned. Example: at 10:07 with
        // interval 5 the candidate is 10:12 and the alarm is set for 10:15. The started flag is
        // left unchanged.
        long candidate = System.currentTimeMillis() + interval * 60_000L;
        long fireAtMs = nextIntervalBoundary(candidate, interval);

        appContext.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("team_alarm_next_at", fireAtMs)
                .apply();
        scheduleExactAlarm(fireAtMs);
    }

    /**
     * 仅当持久化的 alarm 触发时间已过 / 从未启动时调度下一次 alarm；
     * started=true 且 nextAt 在未来则跳过。
     */
    public synchronized void startAlarmIfNeeded() {
        SharedPreferences prefs = appContext.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
        long nextAt = prefs.getLong("team_alarm_next_at", 0);
        boolean started = prefs.getBoolean("team_alarm_started", false);
        long now = System.currentTimeMillis();

        int interval = readFlushInterval(appContext);
        long intervalMs = interval * 60_000L;
        // Only the stored prefs are checked, not whether an alarm is actually registered with
        // AlarmManager.
        if (started && nextAt > now) {
            return;
        }

        // A future next_at with started false is reused, but alignment always moves past it: a
        // stored 10:10 with interval 5 becomes 10:15. A past or zero next_at starts from now plus
        // one interval.
        long candidate = (nextAt <= 0 || nextAt < now) ? now + intervalMs : nextAt;
        long fireAtMs = nextIntervalBoundary(candidate, interval);
        prefs.edit()
                .putBoolean("team_alarm_started", true)
                .putLong("team_alarm_next_at", fireAtMs)
                .apply();
        scheduleExactAlarm(fireAtMs);
    }

    /**
     * 清理持久化 alarm 状态并取消已注册的 alarm。
     */
    public synchronized void cancelAlarm() {
        // The state is cleared first, so a later startAlarmIfNeeded schedules fresh instead of
        // skipping.
        appContext.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("team_alarm_started", false)
                .putLong("team_alarm_next_at", 0)
                .apply();

        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Cancelling works because buildAlarmIntent returns a PendingIntent equal to the one
            // that was scheduled.
            am.cancel(buildAlarmIntent());
        }
    }
}
