package com.zenmevik.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import notify.team.TeamAlarmScheduler;

import java.util.Calendar;

/**
 * 团队上报 alarm：7:00-23:00 之间上传本地队列，其余时间保留到次日；随后排下一次 alarm。
 */
public class TeamAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult pending = goAsync();
        new Thread(() -> {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hour >= 7 && hour < 23) TeamBridge.getInstance(context).flushQueue();
            TeamAlarmScheduler.getInstance(context).rescheduleAlarm();
            pending.finish();
        }).start();
    }
}
