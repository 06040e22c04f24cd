package com.zenmevik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.history.HistoryFragment;

/**
 * 主界面：底部三个标签（历史 / 关键词 / 设置），切换时显示或隐藏对应页面；历史标签显示未读数。
 * 标题栏菜单：允许播报的APP、行业模板库、AI 样本反馈开关。
 */
public class MainActivity extends AppCompatActivity {

    private static final String ACTION_UPDATE_BADGE = "com.zenmevik.UPDATE_BADGE";
    private final Fragment[] pages = new Fragment[3];
    private final TextView[] tabs = new TextView[3];
    private SharedPreferences prefs;

    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateHistoryTab();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("ZenmeVikPrefs", MODE_PRIVATE);
        // 首次启动（或升级后）把旧版关键词迁移为规则
        new RulesManager(this).migrateLegacyRules();

        tabs[0] = findViewById(R.id.tab_history);
        tabs[1] = findViewById(R.id.tab_keywords);
        tabs[2] = findViewById(R.id.tab_settings);
        Fragment[] created = {new HistoryFragment(), new KeywordsFragment(), new SettingsFragment()};
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < 3; i++) {
            pages[i] = getSupportFragmentManager().findFragmentByTag("page" + i);
            if (pages[i] == null) {
                pages[i] = created[i];
                tx.add(R.id.main_container, pages[i], "page" + i);
            }
            final int index = i;
            tabs[i].setOnClickListener(v -> showPage(index));
        }
        tx.commitNow();
        showPage(0);

        IntentFilter filter = new IntentFilter(ACTION_UPDATE_BADGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(badgeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(badgeReceiver, filter);
        }
        updateHistoryTab();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(badgeReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.menu_ai_sample).setChecked(prefs.getBoolean("ai_sample_optin", false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_allowed_apps) {
            startActivity(new Intent(this, AppManageActivity.class));
        } else if (id == R.id.menu_templates) {
            startActivity(new Intent(this, TemplateListActivity.class));
        } else if (id == R.id.menu_ai_sample) {
            // 开关 AI 样本反馈：历史列表立即显示或隐藏 👍/👎
            boolean on = !prefs.getBoolean("ai_sample_optin", false);
            prefs.edit().putBoolean("ai_sample_optin", on).apply();
            item.setChecked(on);
            HistoryFragment history = (HistoryFragment) pages[0];
            history.aiSampleOptIn = on;
            history.adapter.setShowActions(on);
            history.adapter.notifyDataSetChanged();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showPage(int index) {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < 3; i++) {
            if (i == index) tx.show(pages[i]); else tx.hide(pages[i]);
            tabs[i].setTextColor(ContextCompat.getColor(this, i == index ? R.color.colorPrimary : R.color.tabInactive));
        }
        tx.commitNow();
    }

    public void switchToSettings() {
        showPage(2);
    }

    /** 清零历史未读数，刷新角标并通知各页面 */
    public void clearHistoryUnread() {
        prefs.edit().putInt("history_unread_count", 0).apply();
        NotificationService.updateUnreadBadge(this);
    }

    private void updateHistoryTab() {
        int unread = prefs.getInt("history_unread_count", 0);
        tabs[0].setText(unread > 0 ? "历史 (" + unread + ")" : "历史");
    }
}
