/*
 * Builds the rule editor entirely in code, like LicenseActivity. With a "rule_id" extra it edits a
 * copy of that rule and saves it with updateRule; without one it fills a new SpeechRule and saves
 * it with addRule. The app list is picked in AppManageActivity's picker mode and comes back in
 * onActivityResult. The keywords page reloads its list when it resumes.
 */
package com.zenmevik;

import app.history.SpeechRule;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 规则编辑页（新增 / 编辑）
 */
public class RuleEditActivity extends AppCompatActivity {

    public static final int REQUEST_PICK_APPS = 1001;
    public static final String[] STRATEGIES = {"broad", "same_sentence_any", "same_sentence_all"};
    public static final String[] SPEECH_MODES = {"", "all", "partial", "fixed", "ringtone"};

    public RulesManager rulesManager;
    /**
     * A copy of the stored rule (or a new one), so nothing changes in RulesManager's cache until
     * the user saves.
     */
    public SpeechRule rule;
    public boolean isNew;
    public String[] signalKeys;
    public CheckBox[] signalBoxes;
    public EditText etName;
    public EditText etKeywords;
    public EditText etBusinessDesc;
    public EditText etNegativeDesc;
    public EditText etFixedSpeech;
    public EditText etContextRange;
    public CheckBox cbUseSignal;
    public CheckBox cbUseAI;
    public CheckBox cbEnabled;
    public RadioGroup strategyGroup;
    public RadioGroup speechModeGroup;
    public Button btnApps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rulesManager = new RulesManager(this);
        String ruleId = getIntent().getStringExtra("rule_id");
        SpeechRule stored = ruleId != null ? rulesManager.findRuleById(ruleId) : null;
        isNew = stored == null;
        rule = isNew ? new SpeechRule() : SpeechRule.fromJson(stored.toJson());
        buildContent();
    }

    public final void buildContent() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        root.setBackgroundColor(0xFFF5F5F5);

        TextView tvTitle = addLabel(root, isNew ? "新增规则" : "编辑规则");
        tvTitle.setTextSize(22f);
        tvTitle.setTextColor(0xFF1976D2);

        addLabel(root, "规则名称");
        etName = addEdit(root, "如：收款提醒", rule.getName());
        addLabel(root, "关键词（用逗号或换行分隔）");
        etKeywords = addEdit(root, "如：到账，收款", String.join("，", rule.getKeywords()));
        etKeywords.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        addLabel(root, "匹配策略");
        strategyGroup = addRadios(root, STRATEGIES, rule.getMatchStrategy(), false);

        cbUseSignal = addCheck(root, "使用信号类型", rule.isUseSignal());
        LinearLayout signalPanel = addPanel(root, cbUseSignal);
        CustomSignalManager signalManager = new CustomSignalManager(this);
        signalKeys = SpeechRule.allKeywords(signalManager);
        String[] signalLabels = SpeechRule.allLabels(signalManager);
        signalBoxes = new CheckBox[signalKeys.length];
        for (int i = 0; i < signalKeys.length; i++) {
            signalBoxes[i] = addCheck(signalPanel, signalLabels[i], rule.getSignals().contains(signalKeys[i]));
        }

        cbUseAI = addCheck(root, "使用AI过滤", rule.isUseAI());
        LinearLayout aiPanel = addPanel(root, cbUseAI);
        etBusinessDesc = addEdit(aiPanel, "需要播报的情况", rule.getAiBusinessDesc());
        etNegativeDesc = addEdit(aiPanel, "不需要播报的情况", rule.getAiNegativeDesc());

        btnApps = new Button(this);
        btnApps.setText("收听APP：" + rule.getAppPackageSummary());
        btnApps.setOnClickListener(v -> openAppPicker());
        root.addView(btnApps);

        addLabel(root, "播报方式");
        speechModeGroup = addRadios(root, SPEECH_MODES, rule.getSpeechMode(), true);
        etFixedSpeech = addEdit(root, "固定播报内容，如：有钱到账", rule.getFixedSpeech());
        etContextRange = addEdit(root, "关键词前后字数（留空为默认）",
                rule.getContextRange() < 0 ? "" : String.valueOf(rule.getContextRange()));
        etContextRange.setInputType(InputType.TYPE_CLASS_NUMBER);
        etContextRange.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        speechModeGroup.setOnCheckedChangeListener((group, id) -> updateSpeechFields());
        updateSpeechFields();

        cbEnabled = addCheck(root, "启用规则", rule.isEnabled());

        Button btnSave = new Button(this);
        btnSave.setText("保存");
        btnSave.setBackgroundColor(0xFF1976D2);
        btnSave.setTextColor(0xFFFFFFFF);
        btnSave.setOnClickListener(this::saveRule);
        root.addView(btnSave);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    public final TextView addLabel(LinearLayout parent, String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(15f);
        tv.setTextColor(0xFF333333);
        tv.setPadding(0, 24, 0, 8);
        parent.addView(tv);
        return tv;
    }

    public final EditText addEdit(LinearLayout parent, String hint, String text) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setText(text);
        parent.addView(et, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return et;
    }

    public final CheckBox addCheck(LinearLayout parent, String text, boolean checked) {
        CheckBox cb = new CheckBox(this);
        cb.setText(text);
        cb.setChecked(checked);
        parent.addView(cb);
        return cb;
    }

    /** A panel indented under its switch, shown only while the switch is checked. */
    public final LinearLayout addPanel(LinearLayout parent, CompoundButton toggle) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(48, 0, 0, 0);
        panel.setVisibility(toggle.isChecked() ? View.VISIBLE : View.GONE);
        toggle.setOnCheckedChangeListener((b, checked) -> panel.setVisibility(checked ? View.VISIBLE : View.GONE));
        parent.addView(panel);
        return panel;
    }

    /**
     * One radio button per value, labelled with SpeechRule's own words; the current value is
     * checked, or the first one when the current value is unknown.
     */
    public final RadioGroup addRadios(LinearLayout parent, String[] values, String current, boolean speech) {
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < values.length; i++) {
            SpeechRule sample = new SpeechRule();
            sample.setMatchStrategy(values[i]);
            sample.setSpeechMode(values[i]);
            RadioButton rb = new RadioButton(this);
            rb.setId(View.generateViewId());
            rb.setText(speech ? sample.getSpeechModeLabel() : sample.getMatchStrategyLabel());
            rb.setTag(values[i]);
            group.addView(rb);
            if (i == 0 || values[i].equals(current)) group.check(rb.getId());
        }
        parent.addView(group);
        return group;
    }

    public final String checkedValue(RadioGroup group) {
        return (String) group.findViewById(group.getCheckedRadioButtonId()).getTag();
    }

    /** 固定语音只在 fixed 下填写，前后字数只在 partial 下填写。 */
    public final void updateSpeechFields() {
        String mode = checkedValue(speechModeGroup);
        etFixedSpeech.setVisibility("fixed".equals(mode) ? View.VISIBLE : View.GONE);
        etContextRange.setVisibility("partial".equals(mode) ? View.VISIBLE : View.GONE);
    }

    public final void openAppPicker() {
        Intent intent = new Intent(this, AppManageActivity.class);
        intent.putExtra("rule_picker", true);
        intent.putExtra("selected_apps", rule.getAppPackages().toArray(new String[0]));
        startActivityForResult(intent, REQUEST_PICK_APPS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_APPS && resultCode == RESULT_OK && data != null) {
            rule.setAppPackages(new HashSet<>(Arrays.asList(data.getStringArrayExtra("selected_apps"))));
            btnApps.setText("收听APP：" + rule.getAppPackageSummary());
        }
    }

    public final void saveRule(View v) {
        String name = etName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "请输入规则名称", Toast.LENGTH_SHORT).show();
            return;
        }
        rule.setName(name);
        // 按逗号、中文逗号、换行分割
        Set<String> keywords = new HashSet<>();
        for (String w : etKeywords.getText().toString().split("[,，\\n]")) {
            if (!w.trim().isEmpty()) keywords.add(w.trim());
        }
        rule.setKeywords(keywords);
        rule.setMatchStrategy(checkedValue(strategyGroup));
        rule.setUseSignal(cbUseSignal.isChecked());
        Set<String> signals = new HashSet<>();
        for (int i = 0; i < signalKeys.length; i++) {
            if (signalBoxes[i].isChecked()) signals.add(signalKeys[i]);
        }
        rule.setSignals(signals);
        rule.setUseAI(cbUseAI.isChecked());
        rule.setAiBusinessDesc(etBusinessDesc.getText().toString().trim());
        rule.setAiNegativeDesc(etNegativeDesc.getText().toString().trim());
        rule.setSpeechMode(checkedValue(speechModeGroup));
        rule.setFixedSpeech(etFixedSpeech.getText().toString().trim());
        String range = etContextRange.getText().toString().trim();
        rule.setContextRange(range.isEmpty() ? -1 : Integer.parseInt(range));
        rule.setEnabled(cbEnabled.isChecked());
        if (isNew) {
            rulesManager.addRule(rule);
        } else {
            rulesManager.updateRule(rule);
        }
        Toast.makeText(this, "规则已保存", Toast.LENGTH_SHORT).show();
        finish();
    }
}
