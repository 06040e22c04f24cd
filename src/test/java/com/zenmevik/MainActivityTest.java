package com.zenmevik;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.history.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static boolean shown(MainActivity activity, int index) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("page" + index);
        return page != null && page.isAdded() && !page.isHidden();
    }

    @Test
    public void startsOnHistoryAndSwitchesToSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity, 0));
        assertFalse(shown(activity, 1));
        assertFalse(shown(activity, 2));
        activity.findViewById(R.id.tab_keywords).performClick();
        assertTrue(shown(activity, 1));
        activity.switchToSettings();
        assertTrue(shown(activity, 2));
        assertFalse(shown(activity, 0));
    }

    @Test
    public void historyTabFollowsUnreadCount() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE).edit().putInt("history_unread_count", 3).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView tab = activity.findViewById(R.id.tab_history);
        assertEquals("历史 (3)", tab.getText().toString());
        ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE).edit().putInt("history_unread_count", 5).apply();
        ctx.sendBroadcast(new Intent("com.zenmevik.UPDATE_BADGE").setPackage(ctx.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals("历史 (5)", tab.getText().toString());
        activity.clearHistoryUnread();
        ShadowLooper.idleMainLooper();
        assertEquals("历史", tab.getText().toString());
        assertEquals(0, ctx.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE).getInt("history_unread_count", -1));
    }

    @Test
    public void freshInstallListsTheDefaultRule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_keywords).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView rules = activity.findViewById(ResourceIds.recyclerRules);
        rules.measure(0, 0);
        rules.layout(0, 0, 1000, 2000);
        assertEquals(1, rules.getAdapter().getItemCount());
        TextView title = rules.getChildAt(0).findViewById(ResourceIds.ruleTitle);
        assertEquals("点击 + 号新增规则", title.getText().toString());
    }
}
