package com.zenmevik.team;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.history.SpeechRule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 团队成员 / 事件 / 规则列表页（纯代码布局）。extra "action" 为 members、events 或 rules；
 * 规则页的队长可把本机规则发布为团队规则。
 */
public class TeamListActivity extends AppCompatActivity {

    public TeamBridge bridge;
    public String action;
    public LinearLayout list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = TeamBridge.getInstance(this);
        action = getIntent().getStringExtra("action");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);

        TextView tvTitle = new TextView(this);
        tvTitle.setText(("members".equals(action) ? "👥 团队成员" : "events".equals(action) ? "📋 团队事件" : "📜 团队规则")
                + " · " + bridge.getTeamName());
        tvTitle.setTextSize(20f);
        root.addView(tvTitle);

        if ("rules".equals(action) && "owner".equals(bridge.getTeamRole())) {
            Button btnPublish = new Button(this);
            btnPublish.setText("📤 发布本机规则为团队规则");
            btnPublish.setOnClickListener(v -> bridge.publishRules((ok, msg) -> {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                load();
            }));
            root.addView(btnPublish);
        }

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(scroll);
        setContentView(root);
        load();
    }

    public final void load() {
        bridge.query(action, (ok, msg, resp) -> {
            list.removeAllViews();
            JSONArray data = ok ? resp.optJSONArray("data") : null;
            if (data == null || data.length() == 0) addLine(ok ? "暂无" : msg);
            for (int i = 0; data != null && i < data.length(); i++) addLine(describe(data.optJSONObject(i)));
        });
    }

    public final String describe(JSONObject o) {
        if ("members".equals(action)) {
            return o.optString("deviceName") + ("owner".equals(o.optString("role")) ? " · 👑 队长" : " · 成员");
        }
        if ("events".equals(action)) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(o.optLong("ts")))
                    + " " + o.optString("deviceName") + "\n" + o.optString("app") + "：" + o.optString("title")
                    + " " + o.optString("text");
        }
        SpeechRule r = SpeechRule.fromJson(o);
        return r.getName() + "\n关键词：" + r.getKeywordSummary();
    }

    public final void addLine(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(15f);
        tv.setPadding(0, 16, 0, 16);
        list.addView(tv);
    }
}
