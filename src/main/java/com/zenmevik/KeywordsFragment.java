/*
 * Manages keyword rules, a keyword blacklist, shared cloud templates and cloud backup on one
 * screen, with all views bound once in bindViews. Rules come from RulesManager, the blacklist is a
 * string set in the ZenmeVikPrefs preferences, and templates come from TemplateManager. After a
 * change the code calls refreshAll or one of its parts, so each list re-reads its store.
 * refreshAll runs on view creation, on resume and when the fragment is unhidden, and it also
 * starts a quiet team rule sync. Most editing, import and backup actions pass through
 * checkAuthorizedThen, which shows a quota dialog instead once the quota is exceeded.
 */
package com.zenmevik;

import app.history.LayoutIds;
import app.history.ResourceIds;
import app.history.SpeechRule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenmevik.team.TeamBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 关键词页面 Fragment
 */
public class KeywordsFragment extends Fragment {

    /**
     * Preference file ZenmeVikPrefs holds the blacklist set and its switch, the backup timestamp
     * and the last backup mode. It is assigned in onViewCreated before bindViews reads it.
     */
    public SharedPreferences prefs;
    /**
     * Rule store; refreshRuleList and the test-rule dialog recreate it if it is still null.
     */
    public RulesManager ruleStore;
    /**
     * Backing list passed to ruleListAdapter; refreshRuleList clears and refills this same
     * instance instead of replacing it.
     */
    public List<SpeechRule> ruleList;
    public TemplateListAdapter sharedTemplateAdapter;
    public TemplateDetailAdapter templateDetailAdapter;
    /**
     * Source of shared templates and of each template's enabled state; loadTemplates returns early
     * while it is null.
     */
    public TemplateManager templateRepo;
    /**
     * Last loaded template list, sorted by use count; showTemplateSheet triggers a load only while
     * this is empty.
     */
    public List<TemplateManager.TemplateInfo> templates = new ArrayList<>();
    /**
     * Template whose detail section is open, or null when collapsed; refreshTemplateDetail rebinds
     * it with a fresh enabled flag.
     */
    public TemplateManager.TemplateInfo selectedTemplate;
    public boolean dataLoaded = false;

    // 黑名单相关
    public SwitchCompat blacklistSwitch;
    public View blacklistPanel;
    public EditText blacklistInput;
    public Button addBlacklistButton;
    public ChipGroup blacklistChips;
    public TextView blacklistToggle;
    public TextView blacklistCountText;

    // 规则相关
    public RecyclerView ruleRecycler;
    public TextView ruleCountText;
    public View emptyRulesView;
    public FloatingActionButton addRuleFab;
    public RuleAdapter ruleListAdapter;

    // 备份相关
    public TextView backupAccountText;
    public TextView lastBackupText;
    /**
     * Kept so showBackupModeDialog can refuse to open a second copy while one is already showing.
     */
    public android.app.AlertDialog backupModeDialog;

    // 模板相关
    public RecyclerView sharedTemplateRecycler;
    public RecyclerView templateDetailRecycler;
    public TextView templateCountText;
    public TextView templateEmptyText;
    public TextView loadTemplatesButton;

    // 底部弹窗
    public BottomSheetDialog templateSheet;
    public BottomSheetDialog backupSheet;
    /**
     * Sections that start inside the fragment layout and are moved into the sheets when first
     * shown.
     */
    public View templateSheetContent;
    public View backupSheetContent;

    /**
     * blacklistExpanded controls the chip panel's visibility; blacklistShowAll lifts the five-chip
     * limit and is reset whenever the panel collapses.
     */
    public boolean blacklistExpanded = false;
    public boolean blacklistShowAll = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        return inflater.inflate(LayoutIds.fragmentKeywords, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before bindViews, which reads prefs for the blacklist switch and for the
        // backup labels.
        prefs = requireContext().getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
        ruleStore = new RulesManager(requireContext());
        ruleList = new ArrayList<>();
        templateRepo = new TemplateManager();

        bindViews(view);
        // First fill of rules, blacklist and template state, run once the views exist.
        refreshAll();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments switched with hide and show don't get onResume, so becoming visible again
        // needs its own refresh.
        if (!hidden) refreshAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on return from RuleEditActivity, so rules added or edited there appear without
        // extra calls.
        refreshAll();  // 刷新（包括下发规则同步）
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The sheets host views taken from this fragment's layout, so they are closed with the
        // view rather than left open over a destroyed hierarchy.
        if (templateSheet != null && templateSheet.isShowing()) templateSheet.dismiss();
        if (backupSheet != null && backupSheet.isShowing()) backupSheet.dismiss();
    }

    // ==================== 视图绑定 ====================

    private void bindViews(View view) {
        // 共享模板列表
        sharedTemplateRecycler = view.findViewById(ResourceIds.recyclerSharedTemplates);
        sharedTemplateRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        sharedTemplateAdapter = new TemplateListAdapter();
        sharedTemplateRecycler.setAdapter(sharedTemplateAdapter);

        // 模板详情 RecyclerView（分段展示）
        templateDetailRecycler = view.findViewById(ResourceIds.recyclerTemplateDetail);
        templateDetailRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        templateDetailAdapter = new TemplateDetailAdapter();
        templateDetailRecycler.setAdapter(templateDetailAdapter);

        templateCountText = view.findViewById(ResourceIds.textTemplateCount);
        templateEmptyText = view.findViewById(ResourceIds.textTemplateEmpty);
        loadTemplatesButton = view.findViewById(ResourceIds.btnLoadTemplates);

        // Each click starts a fresh template fetch, even when a list is already loaded.
        loadTemplatesButton.setOnClickListener(v -> loadTemplates());

        // 底部弹窗触发器
        View btnTemplateSheet = view.findViewById(ResourceIds.btnTemplateSheet);
        View btnBackupSheet = view.findViewById(ResourceIds.btnBackupSheet);
        templateSheetContent = view.findViewById(ResourceIds.layoutTemplateSheet);
        backupSheetContent = view.findViewById(ResourceIds.layoutBackupSheet);

        btnTemplateSheet.setOnClickListener(v -> showTemplateSheet());
        btnBackupSheet.setOnClickListener(v -> showBackupSheet());

        // 备份相关
        backupAccountText = view.findViewById(ResourceIds.textBackupAccount);
        lastBackupText = view.findViewById(ResourceIds.textLastBackup);

        // Account setup, backup and restore are each gated by the quota check before their dialogs
        // open.
        view.findViewById(ResourceIds.btnBackupAccount).setOnClickListener(v -> checkAuthorizedThen(this::openBackupAccountSettings));
        view.findViewById(ResourceIds.btnBackupNow).setOnClickListener(v -> checkAuthorizedThen(this::showBackupModeDialog));
        view.findViewById(ResourceIds.btnRestoreCloud).setOnClickListener(v -> checkAuthorizedThen(this::restoreFromCloud));

        // Fills the backup labels at once; this relies on prefs already being set in
        // onViewCreated.
        updateBackupAccountText();

        // 测试规则按钮
        view.findViewById(ResourceIds.btnAddTestRule).setOnClickListener(v -> showAddTestRuleDialog());

        // 规则列表
        ruleRecycler = view.findViewById(ResourceIds.recyclerRules);
        ruleCountText = view.findViewById(ResourceIds.textRuleCount);
        emptyRulesView = view.findViewById(ResourceIds.layoutEmptyRules);
        addRuleFab = view.findViewById(ResourceIds.fabAddRule);

        ruleRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        ruleList = new ArrayList<>();
        // RuleAdapter rows report back here: a click opens the editor, a toggle persists the
        // enabled flag, and a long press asks to delete.
        ruleListAdapter = new RuleAdapter(ruleList, new RuleAdapter.RuleListener() {
            @Override
            public void onRuleClick(SpeechRule rule) {
                checkAuthorizedThen(() -> openRuleEditor(rule.getId()));
            }

            @Override
            public void onRuleToggle(SpeechRule rule, boolean enabled) {
                // Persisted first, then copied onto the row's own object, so the shown list
                // matches storage without a reload.
                ruleStore.setRuleEnabled(rule.getId(), enabled);
                rule.setEnabled(enabled);
                Toast.makeText(requireContext(), enabled ? "已启用" : "已禁用", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRuleLongPress(SpeechRule rule) {
                // 测试规则先做配额校验再确认删除
                if (rule.getId() != null && rule.getId().startsWith("test_rule_")) {
                    // The test_rule_ prefix matches ids created by showAddTestRuleDialog; all
                    // other rules are deleted without the quota check.
                    checkAuthorizedThen(() -> showDeleteRuleDialog(rule));
                } else {
                    showDeleteRuleDialog(rule);
                }
            }
        });
        // 注入 CustomSignalManager
        ruleListAdapter.setResolver(new CustomSignalManager(requireContext()));
        ruleRecycler.setAdapter(ruleListAdapter);
        addRuleFab.setOnClickListener(v -> checkAuthorizedThen(this::openNewRuleEditor));

        // 黑名单
        blacklistSwitch = view.findViewById(ResourceIds.switchBlacklist);
        blacklistPanel = view.findViewById(ResourceIds.layoutBlacklistPanel);
        blacklistInput = view.findViewById(ResourceIds.editBlacklist);
        addBlacklistButton = view.findViewById(ResourceIds.btnAddBlacklist);
        blacklistChips = view.findViewById(ResourceIds.chipGroupBlacklist);
        blacklistCountText = view.findViewById(ResourceIds.textBlacklistCount);
        blacklistToggle = view.findViewById(ResourceIds.btnBlacklistToggle);

        // Defaults to on when the key has never been written.
        blacklistSwitch.setChecked(prefs.getBoolean("blacklist_enabled", true));
        blacklistSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("blacklist_enabled", isChecked).apply();
            Toast.makeText(requireContext(), isChecked ? "屏蔽关键词已开启" : "屏蔽关键词已关闭", Toast.LENGTH_SHORT).show();
        });

        blacklistToggle.setOnClickListener(v -> {
            // Collapsing also resets show-all, so the next expand starts at five chips again.
            blacklistExpanded = !blacklistExpanded;
            if (!blacklistExpanded) blacklistShowAll = false;
            blacklistPanel.setVisibility(blacklistExpanded ? View.VISIBLE : View.GONE);
            blacklistToggle.setText(blacklistExpanded ? "▼" : "▶");
            // Rebuilt on each toggle so the number of chips matches blacklistShowAll.
            refreshBlacklistChips();
        });

        addBlacklistButton.setOnClickListener(v -> {
            String input = blacklistInput.getText().toString().trim();
            if (input.isEmpty()) {
                Toast.makeText(requireContext(), "请输入屏蔽词", Toast.LENGTH_SHORT).show();
                return;
            }
            // 按逗号、中文逗号、换行精确分割
            String[] words = input.split("[,，\\n]");
            // Copied because a set returned by getStringSet must not be modified in place; this
            // copy is what gets written back.
            Set<String> blacklist = new HashSet<>(prefs.getStringSet("blacklist", new HashSet<>()));
            int added = 0, skipped = 0;
            // Duplicates are checked against the growing set, so repeats inside one input also
            // count as skipped. For example, with an empty list the input a,b，a adds a and b and
            // skips the second a, giving added 2 and skipped 1.
            for (String w : words) {
                String word = w.trim();
                // Empty pieces, such as those from ,, or a trailing comma, are ignored and counted
                // in neither total.
                if (word.isEmpty()) continue;
                if (blacklist.contains(word)) {
                    skipped++;
                } else {
                    blacklist.add(word);
                    added++;
                }
            }
            // When every word was already present, nothing is written and the input text is kept.
            if (added > 0) {
                prefs.edit().putStringSet("blacklist", blacklist).apply();
                blacklistInput.setText("");
                refreshBlacklistChips();
            }
            if (added > 0 && skipped > 0) {
                Toast.makeText(requireContext(), "已添加" + added + "个，跳过" + skipped + "个重复词", Toast.LENGTH_SHORT).show();
            } else if (added > 0) {
                Toast.makeText(requireContext(), "已添加" + added + "个屏蔽词", Toast.LENGTH_SHORT).show();
            } else {
                // This branch also covers input made only of separators, such as ,, where both
                // counts are zero.
                Toast.makeText(requireContext(), "所有词已存在，无需添加", Toast.LENGTH_SHORT).show();
            }
        });

        refreshBlacklistChips();
    }

    // ==================== 规则列表 ====================

    public final void refreshRuleList() {
        // Any exception is logged, and the visible list is left as it was.
        try {
            if (ruleStore == null) ruleStore = new RulesManager(requireContext());

            List<SpeechRule> rules = ruleStore.loadRules();

            // 兼容 API 24 以下没有 removeIf 的情况
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // isHiddenRule drops team draft ids; the iterator branch below applies the same
                // test on releases without removeIf.
                rules.removeIf(KeywordsFragment::isHiddenRule);
            } else {
                Iterator<SpeechRule> it = rules.iterator();
                while (it.hasNext()) {
                    if (RulesManager.isTeamDraftId(it.next().getId())) it.remove();
                }
            }

            // Refilled in place because the adapter was constructed with this list.
            ruleList.clear();
            ruleList.addAll(rules);
            ruleListAdapter.setRules(ruleList);

            // The count is taken after hidden drafts are removed; for example, 5 stored rules with
            // 1 draft show 4条规则.
            ruleCountText.setText(rules.size() + "条规则");

            // An empty list swaps the recycler for the empty-state view, and a non-empty one swaps
            // them back.
            if (rules.isEmpty()) {
                ruleRecycler.setVisibility(View.GONE);
                emptyRulesView.setVisibility(View.VISIBLE);
            } else {
                ruleRecycler.setVisibility(View.VISIBLE);
                emptyRulesView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("KeywordsFragment", "loadRules 异常: " + e.getMessage(), e);
        }
    }

    /** 在规则列表中隐藏的草稿 ID */
    public static boolean isHiddenRule(SpeechRule rule) {
        return RulesManager.isTeamDraftId(rule.getId());
    }

    public final void openNewRuleEditor() {
        // Passing null makes openRuleEditor start the editor without a rule_id extra.
        openRuleEditor(null);
    }

    public final void openRuleEditor(String ruleId) {
        Intent intent = new Intent(requireContext(), RuleEditActivity.class);
        // Only existing rules pass rule_id; a null id opens the editor with no extra, which
        // openNewRuleEditor relies on.
        if (ruleId != null) {
            intent.putExtra("rule_id", ruleId);
        }
        startActivity(intent);
    }

    public final void showDeleteRuleDialog(SpeechRule rule) {
        String msg;
        // The message depends on origin: team rules are checked first, then shared rules, then a
        // plain confirmation for the rest. Shared rules are labelled as cloud rules for
        // official_template and as shared rules otherwise.
        if ("team".equals(rule.getSourceType())) {
            // 团队下发规则特殊提示
            msg = "「" + rule.getName() + "」是团队下发规则（来源：" + rule.getSourceLabel() + "）\n\n"
                    + "删除后：\n"
                    + "· 这条规则将从本机列表消失，不再用于播报判定\n"
                    + "· 队长下次下发新版本时会重新出现\n\n"
                    + "确认删除？";
        } else if (rule.isShared()) {
            String sourceLabel = "official_template".equals(rule.getSourceType()) ? "云规则" : "共享规则";
            msg = "「" + rule.getName() + "」是" + sourceLabel + "（来源：" + rule.getSourceLabel() + "）\n\n"
                    + "删除后：\n"
                    + "· 这条规则将从列表消失\n"
                    + "· 上方「共享云规则」将自动取消勾选\n"
                    + "· 关键词不再用于播报判定\n\n"
                    + "确认删除？";
        } else {
            msg = "确定删除「" + rule.getName() + "」？";
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("删除规则")
                .setMessage(msg)
                .setPositiveButton("删除", (d, w) -> {
                    // The rule is removed before the imported-id cleanup, so a failure in that
                    // cleanup does not undo the deletion.
                    ruleStore.removeRule(rule.getId());
                    // 同步清理 imported_template_ids
                    if (rule.isShared()) {
                        try {
                            android.content.SharedPreferences sp = requireContext().getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
                            // Copied before removing the rule's source id, for the same reason as
                            // the blacklist set; any failure here is swallowed.
                            Set<String> ids = new HashSet<>(sp.getStringSet("imported_template_ids", new HashSet<>()));
                            ids.remove(rule.getSourceId());
                            sp.edit().putStringSet("imported_template_ids", ids).apply();
                        } catch (Exception ignored) {}
                    }
                    // Both refreshes run, so the rule row disappears and the template checkboxes
                    // and detail re-read their enabled state.
                    refreshRuleList();
                    refreshTemplateDetail();
                    Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ==================== 云端同步（下发规则自动拉取）====================

    /**
     * 刷新规则列表、黑名单和模板详情，并在后台静默同步下发规则
     */
    public final void refreshAll() {
        // The guards cover calls made before onViewCreated has created the stores. The cache is
        // dropped before reloading, so loadRules does not hand back stale rules.
        if (ruleStore != null) {
            ruleStore.invalidateCache();
            refreshRuleList();
        }
        if (prefs != null) {
            refreshBlacklistChips();
            if (blacklistSwitch != null) {
                blacklistSwitch.setChecked(prefs.getBoolean("blacklist_enabled", true));
            }
        }
        // Rebinds the template list checkboxes and any open detail with current enabled states.
        refreshTemplateDetail();

        try {
            // The local refresh above has already run; the sync only triggers a second rule reload
            // when it reports success.
            TeamBridge.getInstance(requireContext().getApplicationContext())
                .syncRulesQuietly(true, (ok, msg) -> {
                    // isAdded is checked so that a late callback does no view work after the
                    // fragment has been detached.
                    if (ok && isAdded()) {
                        if (ruleStore != null) ruleStore.invalidateCache();
                        refreshRuleList();
                    }
                });
        } catch (Exception ignored) {}
    }

    // ==================== 黑名单 ====================

    public static int collatedCompare(java.text.Collator c, String x, String y) {
        // Collator comparison orders words by Chinese locale rules rather than by raw char values,
        // unlike the fallback sort.
        return c.compare(x, y);
    }

    public final void refreshBlacklistChips() {
        try {
            // Read only here, so the stored set is not copied before sorting.
            Set<String> blacklist = prefs.getStringSet("blacklist", new HashSet<>());
            // All chips, including any show-all chip, are rebuilt from scratch on each call.
            blacklistChips.removeAllViews();

            List<String> sortedList;
            // If the collator path throws, sorting falls back to natural String order.
            try {
                java.text.Collator collator = java.text.Collator.getInstance(java.util.Locale.CHINA);
                sortedList = new ArrayList<>(blacklist);
                sortedList.sort((a, b) -> collatedCompare(collator, a, b));
            } catch (Exception ex) {
                sortedList = new ArrayList<>(blacklist);
                java.util.Collections.sort(sortedList);
            }

            // Example: with 8 words collapsed, the first 5 sorted words show plus a 展开全部(8个) chip.
            // After that chip is tapped, showMax becomes unlimited and all 8 appear with no extra
            // chip.
            int showMax = blacklistShowAll ? Integer.MAX_VALUE : 5;
            int shown = 0;

            for (String word : sortedList) {
                if (shown >= showMax) break;
                addBlacklistChip(word);
                shown++;
            }

            if (sortedList.size() > 5 && !blacklistShowAll) {
                Chip showAllChip = new Chip(requireContext());
                showAllChip.setText("展开全部(" + sortedList.size() + "个)");
                showAllChip.setCheckable(false);
                showAllChip.setOnClickListener(v -> {
                    blacklistShowAll = true;
                    refreshBlacklistChips();
                });
                blacklistChips.addView(showAllChip);
            }

            // The count always reports the full set size, not the number of chips shown.
            blacklistCountText.setText(sortedList.size() + " 个");

        } catch (Exception e) {
            Log.e("KeywordsFragment", "loadBlacklistKeywords error: " + e.getMessage());
        }
    }

    public final void addBlacklistChip(String word) {
        Chip chip = new Chip(requireContext());
        chip.setText(word);
        chip.setCloseIconVisible(true);
        // Removal rereads the stored set rather than the sorted list, copies it, drops this word,
        // writes it back and then rebuilds the chips.
        chip.setOnCloseIconClickListener(v -> {
            Set<String> blacklist = new HashSet<>(prefs.getStringSet("blacklist", new HashSet<>()));
            blacklist.remove(word);
            prefs.edit().putStringSet("blacklist", blacklist).apply();
            refreshBlacklistChips();
            Toast.makeText(requireContext(), "已移除：" + word, Toast.LENGTH_SHORT).show();
        });
        blacklistChips.addView(chip);
    }

    // ==================== 共享模板列表 ====================

    public final void loadTemplates() {
        // Does nothing before onViewCreated has created the repository.
        if (templateRepo == null) return;
        // The button text serves as a busy indicator until the callback restores it.
        if (loadTemplatesButton != null) loadTemplatesButton.setText("⏳");
        templateRepo.loadTemplates("", (success, list, msg) -> {
            if (loadTemplatesButton != null) loadTemplatesButton.setText("🔄");
            // On failure, the previous templates list is kept and only msg is shown.
            if (!success) {
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                return;
            }
            templates = list;
            // 按使用人数降序排列
            try {
                // Sorted in place, highest useCount first; for example, counts 3, 10, 7 become 10,
                // 7, 3. If the sort fails, the loaded order is kept.
                Collections.sort(templates, new UserCountComparator(this));
            } catch (Exception ignored) {}
            updateTemplateList();
        });
    }

    public final String maskPhone(String phone) {
        // Values shorter than 7 chars are returned unmasked, and null becomes an empty string.
        if (phone == null || phone.length() < 7) return phone == null ? "" : phone;
        // Keeps the first 3 and last 4 chars, so 12345678901 becomes 123****8901. A 7-char value
        // such as 1234567 gives 123****4567, with no char hidden.
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    public final void updateTemplateList() {
        // Returns early if called before the views are bound.
        if (sharedTemplateRecycler == null || sharedTemplateAdapter == null) return;

        // With no templates, the empty text shows, the count reads 0 个 and the detail is hidden.
        if (templates.isEmpty()) {
            templateEmptyText.setVisibility(View.VISIBLE);
            templateCountText.setText("0 个");
            sharedTemplateAdapter.submitList(new ArrayList<>());
            templateDetailRecycler.setVisibility(View.GONE);
            return;
        }

        templateEmptyText.setVisibility(View.GONE);
        templateCountText.setText(templates.size() + " 个");
        // The adapter keeps this same list object, not a copy.
        sharedTemplateAdapter.submitList(templates);
        // 切换模板列表时清空详情
        templateDetailRecycler.setVisibility(View.GONE);
        // The selection is cleared too, so refreshTemplateDetail won't rebind a template from an
        // older list.
        selectedTemplate = null;
    }

    // ==================== 模板导入/删除 ====================

    public final void importTemplate(TemplateManager.TemplateInfo t) {
        if (t == null) return;
        // The callback shows msg either way. On success, refreshAll reloads rules, blacklist and
        // checkboxes, and then the detail for t is reopened with its new enabled state, which also
        // scrolls to it.
        templateRepo.importTemplateAsync(requireContext(), t, (success, msg) -> {
            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
            if (success) {
                refreshAll();
                displayTemplateDetail(t);
            }
        });
    }

    public final void removeImportedTemplate(TemplateManager.TemplateInfo t) {
        if (t == null) return;
        // Works like importTemplate but disables; on success the detail stays on t with whatever
        // enabled state the repository now reports.
        templateRepo.disableTemplateAsync(requireContext(), t, (success, msg) -> {
            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
            if (success) {
                refreshAll();
                displayTemplateDetail(t);
            }
        });
    }


    public final void showAddTestRuleDialog() {
        // The getContext() check returning null stops the dialog from opening.
        if (getContext() == null) return;

        // Checks whether this app's package is in the system list of enabled notification
        // listeners. The warning text, the extra hint and the settings button all depend on it.
        boolean listenerEnabled = NotificationManagerCompat.getEnabledListenerPackages(requireContext()).contains(requireContext().getPackageName());
        String warnMsg = listenerEnabled ? "" :
                "⚠️ 检测到「通知使用权」还未开启，小i无法读取通知，添加规则后也不会播报！\n\n请先点下方「去开启通知」，在系统列表里找到「小i通知」并打开。\n\n";

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle("🧪 添加测试规则")
                .setMessage(warnMsg
                        + "将创建一条规则：\n\n"
                        + "· 关键词：你好\n"
                        + "· 监听应用：全部应用\n"
                        + "· 状态：启用\n\n"
                        + (!listenerEnabled ? "开启通知使用权后再来添加，测试效果更好。\n\n" : "")
                        + "添加后，用另一台手机（或让同事/家人）给这台手机发一条含「你好」的微信消息，小i就会语音播报，验证整条链路是否正常。\n\n"
                        + "测试完可长按规则删除。")
                .setPositiveButton("添加", (d, w) -> {
                    try {
                        // The test_rule_ prefix plus the current time in ms gives a distinct id
                        // per creation. It is also the prefix onRuleLongPress uses to send
                        // deletion through the quota check.
                        SpeechRule test = new SpeechRule("test_rule_" + System.currentTimeMillis(), "🧪 测试规则（你好）");
                        test.setEnabled(true);
                        Set<String> kws = new HashSet<>();
                        kws.add("你好");
                        test.setKeywords(kws);
                        test.setSourceType("local");
                        if (ruleStore == null) ruleStore = new RulesManager(requireContext());
                        ruleStore.addRule(test);
                        // The cache is dropped after adding, so refreshRuleList shows the new
                        // rule.
                        ruleStore.invalidateCache();
                        refreshRuleList();
                        Toast.makeText(requireContext(),
                                listenerEnabled ? "✅ 测试规则已添加，去发条「你好」试试吧"
                                        : "✅ 测试规则已添加；请先去开启「通知使用权」再测试",
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e("KeywordsFragment", "createTestRule error: " + e.getMessage());
                        Toast.makeText(requireContext(), "添加失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null);
        // The neutral button is added only when the listener permission is missing.
        if (!listenerEnabled) {
            builder.setNeutralButton("去开启通知", (d, w) -> {
                try {
                    // Opens the system notification-listener settings; if no activity on the
                    // device handles this action, the catch shows a manual-setup hint instead.
                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    Toast.makeText(requireContext(), "请在列表中找到「小i通知」并开启", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Toast.makeText(requireContext(), "无法打开系统设置，请手动到设置里开启", Toast.LENGTH_SHORT).show();
                }
            });
        }
        builder.show();
    }

    // ==================== 模板详情 ====================

    /** 展开模板详情 */
    public final void displayTemplateDetail(TemplateManager.TemplateInfo t) {
        selectedTemplate = t;
        // The enabled state is read fresh from the repository every time the detail opens.
        boolean enabled = templateRepo.isTemplateEnabled(requireContext(), t.id);
        templateDetailAdapter.setTemplate(t, enabled);
        templateDetailRecycler.setVisibility(View.VISIBLE);
        // 延迟到布局完成后再滚动到详情
        templateDetailRecycler.post(() -> {
            // 计算详情区域在窗口中的位置
            int[] loc = new int[2];
            // The window Y position of the detail list is used as the target scroll offset.
            templateDetailRecycler.getLocationInWindow(loc);
            try {
                // 向上找最近的 NestedScrollView 滚动
                android.view.View sv = (android.view.View) templateDetailRecycler.getParent();
                // Walks up the parents until a NestedScrollView is found. Any failure during the
                // walk, such as reaching a parent that isn't a View, is swallowed and the scroll
                // position is left unchanged.
                while (sv != null && !(sv instanceof androidx.core.widget.NestedScrollView)) {
                    sv = (android.view.View) sv.getParent();
                }
                if (sv instanceof androidx.core.widget.NestedScrollView) {
                    ((androidx.core.widget.NestedScrollView) sv).smoothScrollTo(0, loc[1]);
                }
            } catch (Exception ignored) {}
        });
    }

    /** 刷新共享模板勾选状态和当前展开的模板详情 */
    public final void refreshTemplateDetail() {
        // Rebinding every row makes each one re-query isTemplateEnabled, which updates all the
        // checkboxes.
        if (sharedTemplateAdapter != null) sharedTemplateAdapter.notifyDataSetChanged();
        // The detail rebinds only when one is open; both adapters may still be null before
        // bindViews.
        if (selectedTemplate != null && templateDetailAdapter != null) {
            boolean enabled = templateRepo.isTemplateEnabled(requireContext(), selectedTemplate.id);
            templateDetailAdapter.setTemplate(selectedTemplate, enabled);
        }
    }

    // ==================== 云端备份 ====================

    public final void updateBackupAccountText() {
        if (backupAccountText == null || lastBackupText == null) return;
        // A new CloudBackupManager is made per call, and an empty saved account is shown as 未设置.
        CloudBackupManager cloud = new CloudBackupManager(requireContext());
        String account = cloud.getAccount();
        backupAccountText.setText("备份账号：" + (account.isEmpty() ? "未设置" : maskPhone(account)));

        // 0 is the default and means no backup time has been stored.
        long lastTs = prefs.getLong("cloud_backup_ts", 0);
        if (lastTs > 0) {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA);
            // The tag comes from backup_last_shared, which saveBackupMode writes before the backup
            // starts.
            boolean wasShared = prefs.getBoolean("backup_last_shared", false);
            String shareTag = wasShared ? "已共享到云" : "仅备份（未共享）";
            lastBackupText.setText("上次：" + sdf.format(new java.util.Date(lastTs)) + "（" + shareTag + "）");
        } else {
            lastBackupText.setText("上次：—");
        }
    }

    public final void openBackupAccountSettings() {
        showBackupAccountDialog(false);
    }

    public final void showBackupAccountDialog(boolean restoreMode) {
        // Returns if the fragment is detached, since building the dialog needs a context.
        if (getContext() == null) return;
        CloudBackupManager cloud = new CloudBackupManager(requireContext());

        android.widget.LinearLayout layout = new android.widget.LinearLayout(requireContext());
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        // 16dp is converted to pixels; for example, density 2.0 gives 32 px at the sides and 16 px
        // at the top.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad / 2, pad, 0);

        EditText inputAccount = new EditText(requireContext());
        inputAccount.setHint("备份账号（建议手机号）");
        inputAccount.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        inputAccount.setText(cloud.getAccount());
        layout.addView(inputAccount);

        EditText inputPin = new EditText(requireContext());
        inputPin.setHint("PIN 码（4-6位数字，可留空）");
        // Numeric password input keeps the PIN digits masked while typing.
        inputPin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Prefilled with the saved account and PIN, so reopening edits the current values.
        inputPin.setText(cloud.getPin());
        layout.addView(inputPin);

        String title = restoreMode ? "换机恢复 - 输入备份账号" : "设置备份账号";
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(restoreMode ? "恢复" : "保存", (d, w) -> {
                    String acc = inputAccount.getText().toString().trim();
                    String pin = inputPin.getText().toString().trim();
                    // An empty account saves nothing and only shows a toast, but the dialog still
                    // closes as AlertDialog buttons do by default. An empty PIN is accepted.
                    if (acc.isEmpty()) {
                        Toast.makeText(requireContext(), "账号不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Saved before any restore, so the account label and later backups use the
                    // entered values.
                    cloud.saveAccount(acc, pin);
                    updateBackupAccountText();
                    if (restoreMode) {
                        // The restore result is posted to the UI thread through the activity and
                        // dropped if the activity is gone or finishing; on success everything is
                        // reloaded.
                        cloud.restoreAsync(acc, pin, (ok, msg) -> {
                            Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                activity.runOnUiThread(() -> {
                                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                                    if (ok) refreshAll();
                                });
                            }
                        });
                    } else {
                        Toast.makeText(requireContext(), "账号已保存：" + maskPhone(acc), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 备份模式选择弹窗
     * "仅备份"：不出现在共享列表
     * "共享到云"：出现在「共享云规则」让其他用户使用
     */
    public final void showBackupModeDialog() {
        if (backupModeDialog != null && backupModeDialog.isShowing()) return;
        // The positive button backs up with sharing and the neutral button without; both go
        // straight to saveBackupMode.
        backupModeDialog = new AlertDialog.Builder(requireContext())
                .setTitle("选择备份模式")
                .setMessage(
                        "① 仅备份：只供本机换机迁移，不出现在共享列表\n\n"
                                + "② 共享到云：其他用户可在「共享云规则」中看到并启用\n\n"
                                + "⚠ 共享后本机二次修改不会同步到云\n\n"
                                + "点击下方对应按钮直接开始备份")
                .setPositiveButton("共享到云", (d, w) -> saveBackupMode(true))
                .setNeutralButton("仅备份", (d, w) -> saveBackupMode(false))
                .setNegativeButton("取消", null)
                .show();
    }

    public final void saveBackupMode(boolean share) {
        // The flag is written before the upload, so the label shows the chosen mode even when this
        // backup does not succeed.
        prefs.edit().putBoolean("backup_last_shared", share).apply();
        CloudBackupManager cloud = new CloudBackupManager(requireContext());
        // The message is shown either way; success only refreshes the backup labels.
        cloud.backupAsync(share, (ok, msg) -> {
            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
            if (ok) updateBackupAccountText();
        });
    }

    public final void restoreFromCloud() {
        CloudBackupManager cloud = new CloudBackupManager(requireContext());
        String account = cloud.getAccount();
        // With no saved account, the account dialog opens in restore mode, which restores right
        // after saving.
        if (account.isEmpty()) {
            showBackupAccountDialog(true);
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("从云端恢复")
                .setMessage("将用账号 " + account + " 的云端备份覆盖本机数据。\n\n确定继续？")
                .setPositiveButton("恢复", (d, w) -> {
                    // Uses the saved PIN; on success both the backup labels and all lists are
                    // reloaded.
                    cloud.restoreAsync(account, cloud.getPin(), (ok, msg) -> {
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
                        if (ok) {
                            updateBackupAccountText();
                            refreshAll();
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ==================== 弹窗 ====================

    public final void showTemplateSheet() {
        if (templateSheet == null) {
            templateSheet = new BottomSheetDialog(requireContext());
        }
        // Closes the backup sheet so only one sheet is open.
        if (backupSheet != null && backupSheet.isShowing()) backupSheet.dismiss();

        // Fetches only when nothing is loaded yet; later reloads go through the refresh button.
        if (templates.isEmpty()) loadTemplates();

        // A view can have only one parent, so the content is detached from the fragment layout, or
        // from the sheet that last held it, before setContentView.
        if (templateSheetContent.getParent() instanceof ViewGroup) {
            ((ViewGroup) templateSheetContent.getParent()).removeView(templateSheetContent);
        }
        // Forced visible whatever its state was in the layout.
        templateSheetContent.setVisibility(View.VISIBLE);
        templateSheet.setContentView(templateSheetContent);
        templateSheet.show();
    }

    public final void showBackupSheet() {
        if (backupSheet == null) {
            backupSheet = new BottomSheetDialog(requireContext());
        }
        // Closes the template sheet so only one sheet is open.
        if (templateSheet != null && templateSheet.isShowing()) templateSheet.dismiss();

        // Detached from its current parent for the same reason as the template sheet content.
        if (backupSheetContent.getParent() instanceof ViewGroup) {
            ((ViewGroup) backupSheetContent.getParent()).removeView(backupSheetContent);
        }
        backupSheetContent.setVisibility(View.VISIBLE);
        backupSheet.setContentView(backupSheetContent);
        // The labels are refreshed on every open, so account changes show.
        updateBackupAccountText();
        backupSheet.show();
    }

    // ==================== 工具方法 ====================

    /**
     * 配额校验 + 包裹操作
     * runOnPass: 配额通过后执行的操作
     */
    public final void checkAuthorizedThen(Runnable runOnPass) {
        try {
            // Quota state is read on every call, so each gated action is checked at the moment it
            // is requested.
            com.zenmevik.QuotaManager quota = com.zenmevik.QuotaManager.getInstance(requireContext());
            if (quota.isQuotaExceeded()) {
                showQuotaExhaustedDialog();
                return;
            }
            // 配额通过 → 执行
            runOnPass.run();
        } catch (Throwable t) {
            // Catches Throwable, not only Exception, so even errors from getting QuotaManager lead
            // to the action running.
            Log.e("KeywordsFragment", "checkAuthorizedThen error: " + t.getMessage());
            // 异常时不阻塞，直接通过
            runOnPass.run();
        }
    }

    public final void showQuotaExhaustedDialog() {
        // The getContext() check returning null stops the dialog from opening.
        if (getContext() == null) return;
        // The positive button copies the support contact named in the message to the clipboard;
        // any failure there is ignored.
        new AlertDialog.Builder(requireContext())
                .setTitle("额度已用完")
                .setMessage("您的免费试用额度已用完或套餐已到期，暂时无法新增/修改规则。\n\n请添加客服微信 wx_support_demo 开通套餐后继续使用。")
                .setPositiveButton("复制客服微信", (d, w) -> {
                    try {
                        android.content.ClipboardManager cm = (android.content.ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("wx", "wx_support_demo"));
                        Toast.makeText(requireContext(), "已复制：wx_support_demo", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("关闭", null)
                .show();
    }
    // ==================== 分段模板详情 Adapter ====================

    /**
     * 分段展示模板详情
     * Section 0: 📦 模板信息（名称 + 描述 → 顶部文本框）
     * Section 1: 🟢 行业关键词
     * Section 2: 🔴 屏蔽关键词
     * Section 3: 🟠 专业关键词
     * Section 4: 📋 关联规则名
     * Section 5: 按钮
     */
    public class TemplateDetailAdapter extends RecyclerView.Adapter {
        /**
         * The shown template and its enabled flag, always replaced together through setTemplate.
         */
        public TemplateManager.TemplateInfo template;
        public boolean enabled;

        public void setTemplate(TemplateManager.TemplateInfo t, boolean e) {
            this.template = t;
            this.enabled = e;
            // A full refresh is needed because the number and kinds of sections change with the
            // template.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // With no template the list is empty, and getItemViewType is never reached.
            if (template == null) return 0;
            // The count is the header plus the button plus one row per non-empty list. For
            // example, with industry keywords and signals but no blacklist or rules, 1+1+1+1 = 4.
            int count = 0;

            // Section 0: 模板头部（名称+描述）
            count++;

            // Section 1: 行业关键词（仅有数据才显示）
            if (!template.industryKeywords.isEmpty()) {
                count++;
            }

            // Section 2: 屏蔽关键词（有数据才显示）
            if (!template.blacklist.isEmpty()) {
                count++;
            }

            // Section 3: 专业关键词（有数据才显示）
            if (!template.signals.isEmpty()) {
                count++;
            }

            // Section 4: 关联规则名（有数据才显示）
            if (!template.rules.isEmpty()) {
                count++;
            }

            // Section 5: 按钮（永远显示）
            count++;

            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Maps a position to a section by walking the optional sections in order and skipping
            // empty ones. For the same example template, positions 0, 1, 2, 3 give types 0, 1, 3,
            // 5.
            if (position == 0) return 0;
            int idx = 1;
            if (!template.industryKeywords.isEmpty()) {
                if (position == 1) return 1;
                idx = 2;
            }
            if (!template.blacklist.isEmpty()) {
                if (position == idx) return 2;
                idx++;
            }
            if (!template.signals.isEmpty()) {
                if (position == idx) return 3;
                idx++;
            }
            if (!template.rules.isEmpty()) {
                if (position == idx) return 4;
                idx++;
            }
            // Any position past the optional sections is the button row.
            return 5;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Types 1 and 2 share one layout and holder; only the title and list differ at bind
            // time.
            switch (viewType) {
                case 0: return new TemplateInfoHolder(inflater.inflate(LayoutIds.itemTemplateHeader, parent, false));
                case 1: return new KeywordListHolder(inflater.inflate(LayoutIds.itemTemplateSection, parent, false));
                case 2: return new KeywordListHolder(inflater.inflate(LayoutIds.itemTemplateSection, parent, false));
                case 3: return new ProfessionalKeywordHolder(inflater.inflate(LayoutIds.itemTemplateSignals, parent, false));
                case 4: return new RelatedRulesHolder(inflater.inflate(LayoutIds.itemTemplateRules, parent, false));
                default: return new ImportButtonHolder(inflater.inflate(LayoutIds.itemTemplateButton, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is recomputed from the position because the holder does not record which
            // section it shows.
            int type = getItemViewType(position);
            switch (type) {
                case 0: ((TemplateInfoHolder) holder).bind(template, enabled); break;
                // Section titles include the list size; for example, 3 industry keywords give a
                // title ending in （3）.
                case 1: ((KeywordListHolder) holder).bind("\uD83D\uDFE2 行业关键词（" + template.industryKeywords.size() + "）", template.industryKeywords); break;
                case 2: ((KeywordListHolder) holder).bind("\uD83D\uDD34 屏蔽关键词（" + template.blacklist.size() + "）", template.blacklist); break;
                case 3: ((ProfessionalKeywordHolder) holder).bind(template.signals); break;
                case 4: ((RelatedRulesHolder) holder).bind(template.rules); break;
                case 5: ((ImportButtonHolder) holder).bindEnableState(enabled); break;
            }
        }

        // ---- Section 0: 模板头部（名称 + 描述 → 顶部文本框）----
        public class TemplateInfoHolder extends RecyclerView.ViewHolder {
            public TextView titleText, industryText, descriptionText, statusText;
            public TemplateInfoHolder(View v) {
                super(v);
                titleText = v.findViewById(ResourceIds.textDetailTitle);
                industryText = v.findViewById(ResourceIds.textDetailIndustry);
                descriptionText = v.findViewById(ResourceIds.textDetailDescription);
                statusText = v.findViewById(ResourceIds.textDetailStatus);
            }
            public void bind(TemplateManager.TemplateInfo t, boolean enabled) {
                titleText.setText(t.name);
                industryText.setText("行业：" + t.industry);
                descriptionText.setText(t.description != null ? t.description : "");
                // The description is hidden when it is null or empty.
                descriptionText.setVisibility(t.description != null && !t.description.isEmpty() ? View.VISIBLE : View.GONE);
                statusText.setText(enabled ? "✓ 已启用" : "未启用");
                // The 0xFF prefix makes the colors fully opaque: green when enabled, grey
                // otherwise.
                statusText.setTextColor(enabled ? 0xFF4CAF50 : 0xFF999999);
            }
        }

        // ---- Section 1&2: 关键词列表 ----
        public class KeywordListHolder extends RecyclerView.ViewHolder {
            public TextView titleText, itemsText;
            public KeywordListHolder(View v) {
                super(v);
                titleText = v.findViewById(ResourceIds.textSectionTitle);
                itemsText = v.findViewById(ResourceIds.textSectionItems);
            }
            public void bind(String title, List<String> items) {
                titleText.setText(title);
                titleText.setTypeface(Typeface.DEFAULT_BOLD);
                // Items are joined with 、, so a list of a and b shows as a、b, and an empty list
                // shows （无）.
                itemsText.setText(items.isEmpty() ? "（无）" : String.join("、", items));
            }
        }

        // ---- Section 3: 专业关键词 ----
        public class ProfessionalKeywordHolder extends RecyclerView.ViewHolder {
            public TextView titleText, itemsText;
            public ProfessionalKeywordHolder(View v) {
                super(v);
                titleText = v.findViewById(ResourceIds.textSignalsTitle);
                itemsText = v.findViewById(ResourceIds.textSignalsItems);
            }
            public void bind(List<String> items) {
                titleText.setText("\uD83D\uDFE0 专业关键词（" + items.size() + "）");
                titleText.setTypeface(Typeface.DEFAULT_BOLD);
                // Uses List.toString, so a list of a and b shows as [a, b], with brackets and a
                // comma rather than 、.
                itemsText.setText(items.isEmpty() ? "（无）" : items.toString());
            }
        }

        // ---- Section 4: 关联规则 ----
        public class RelatedRulesHolder extends RecyclerView.ViewHolder {
            public android.widget.TextView titleText, itemsText;
            public RelatedRulesHolder(View v) {
                super(v);
                titleText = v.findViewById(ResourceIds.textRelatedRulesTitle);
                itemsText = v.findViewById(ResourceIds.textRelatedRulesItems);
            }
            public void bind(List<String> rules) {
                titleText.setText("\uD83D\uDCCB 关联规则名（" + rules.size() + "）");
                titleText.setTypeface(Typeface.DEFAULT_BOLD);
                // Joined with 、 like the keyword sections, and an empty list shows （无）.
                itemsText.setText(rules.isEmpty() ? "（无）" : String.join("、", rules));
            }
        }

        // ---- Section 5: 按钮 ----
        public class ImportButtonHolder extends RecyclerView.ViewHolder {
            public Button enableButton;
            public ImportButtonHolder(View v) {
                super(v);
                enableButton = v.findViewById(ResourceIds.btnEnableTemplate);
            }
            public void bindEnableState(boolean enabled) {
                enableButton.setText(enabled ? "✓ 已启用（再次点击取消）" : "⚡ 一键启用此模板");
                enableButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(enabled ? 0xFF999999 : 0xFF4CAF50));
                // The listener is reset on each bind so it captures the current enabled flag.
                enableButton.setOnClickListener(v -> onEnableClick(enabled));
            }

            public final void onEnableClick(boolean enabled) {
                // Reads the adapter's current template, not one captured at bind time.
                if (template == null) return;
                // When enabled, a confirmation comes first and then the template is removed; when
                // not enabled, it is imported at once.
                if (enabled) {
                    // 已启用 → 取消
                    new AlertDialog.Builder(KeywordsFragment.this.requireContext())
                            .setTitle("取消启用？")
                            .setMessage("将从本机删除由「" + template.name + "」创建的规则和屏蔽词（如有）")
                            .setPositiveButton("取消启用", (d, w) -> onDisableConfirmed())
                            .setNegativeButton("保留", null)
                            .show();
                } else {
                    // 未启用 → 一键导入
                    importTemplate(template);
                }
            }

            public final void onDisableConfirmed() {
                // Uses the adapter's template as it is at confirmation time.
                removeImportedTemplate(template);
            }
        }
    }

    // ==================== 共享模板 Adapter ====================

    public class TemplateListAdapter extends RecyclerView.Adapter<TemplateListAdapter.RuleViewHolder> {
        public List<TemplateManager.TemplateInfo> items = new ArrayList<>();

        public void submitList(List<TemplateManager.TemplateInfo> newItems) {
            // Keeps the caller's list rather than a copy, so after updateTemplateList it is the
            // fragment's templates object.
            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public RuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.itemSharedTemplate, parent, false);
            return new RuleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RuleViewHolder holder, int position) {
            TemplateManager.TemplateInfo t = items.get(position);
            // The enabled state is queried on every bind, so notifyDataSetChanged is enough to
            // refresh every checkbox.
            boolean enabled = templateRepo.isTemplateEnabled(KeywordsFragment.this.requireContext(), t.id);
            holder.bind(t, enabled);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class RuleViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public CheckBox enableSwitch;
            public TextView nameText;
            public TextView industryText;
            public TextView userCountText;
            public TextView descriptionText;
            public View expandView;

            public RuleViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                enableSwitch = itemView.findViewById(ResourceIds.checkTemplateEnabled);
                nameText = itemView.findViewById(ResourceIds.textTemplateName);
                industryText = itemView.findViewById(ResourceIds.textTemplateIndustry);
                userCountText = itemView.findViewById(ResourceIds.textTemplateUsers);
                descriptionText = itemView.findViewById(ResourceIds.textTemplateDescription);
                expandView = itemView.findViewById(ResourceIds.viewTemplateExpand);
            }

            public void bind(TemplateManager.TemplateInfo template, boolean enabled) {
                // The listener is removed before setChecked, so setting a recycled row's state
                // does not fire the handler from its previous template.
                enableSwitch.setOnCheckedChangeListener(null);
                enableSwitch.setChecked(enabled);
                nameText.setText(template.name);
                // A null industry shows as 其他.
                industryText.setText("🏷 " + (template.industry != null ? template.industry : "其他"));
                userCountText.setText("👥 " + template.useCount + " 人用");
                // 描述文字
                descriptionText.setText(template.description != null ? template.description : "");
                descriptionText.setVisibility(template.description != null && !template.description.isEmpty() ? View.VISIBLE : View.GONE);
                enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Events that match the bound state are ignored.
                    if (isChecked == enabled) return;
                    // Checking defers to import after the quota check. Unchecking opens a
                    // confirmation: confirm removes the template, while keep, or cancelling the
                    // dialog, re-checks the box.
                    if (isChecked) {
                        // 启用
                        enableSwitch.setOnCheckedChangeListener(null);
                        // The box goes back to unchecked at once and turns checked only when a
                        // later rebind finds the template enabled after import.
                        enableSwitch.setChecked(false);
                        // Rebinding puts the listener back, whether or not the import goes ahead.
                        notifyItemChanged(getAdapterPosition());
                        // The import runs only if the quota check passes and the fragment is still
                        // attached.
                        checkAuthorizedThen(() -> enableTemplate(template));
                    } else {
                        // 取消启用
                        new AlertDialog.Builder(KeywordsFragment.this.requireContext())
                                .setTitle("取消启用？")
                                .setMessage("将删除由「" + template.name + "」创建的规则和屏蔽词（如有）")
                                .setPositiveButton("取消启用", (d, w) -> onDisableConfirmed(template))
                                .setNegativeButton("保留", (d, w) -> restoreCheckedAfterCancel())
                                .setOnCancelListener(d -> restoreCheckedOnCancel())
                                .show();
                    }
                });
                // A row tap toggles the detail, behind the quota check.
                itemView.setOnClickListener(v -> checkAuthorizedThen(() -> onTemplateSelected(template)));
            }

            public final void onDisableConfirmed(TemplateManager.TemplateInfo template) {
                removeImportedTemplate(template);
            }

            /**
             * Re-checks without firing the listener, then rebinds so the listener comes back.
             */
            public final void restoreCheckedAfterCancel() {
                enableSwitch.setOnCheckedChangeListener(null);
                enableSwitch.setChecked(true);
                notifyItemChanged(getAdapterPosition());
            }

            /**
             * Same as restoreCheckedAfterCancel, for a dialog dismissed by the back key or by a
             * tap outside it.
             */
            public final void restoreCheckedOnCancel() {
                enableSwitch.setOnCheckedChangeListener(null);
                enableSwitch.setChecked(true);
                notifyItemChanged(getAdapterPosition());
            }

            /**
             * The isAdded() check returning false drops the import.
             */
            public final void enableTemplate(TemplateManager.TemplateInfo template) {
                if (!KeywordsFragment.this.isAdded()) return;
                // Reached only through checkAuthorizedThen from the checkbox handler.
                importTemplate(template);
            }

            /**
             * Compares by id, so a freshly loaded object for the same template still counts as the
             * open one.
             */
            public final void onTemplateSelected(TemplateManager.TemplateInfo template) {
                // The isAdded() check returning false leaves the detail unchanged.
                if (!KeywordsFragment.this.isAdded()) return;
                // 切换显示/隐藏模板详情
                if (selectedTemplate != null && selectedTemplate.id.equals(template.id)
                        && templateDetailRecycler.getVisibility() == View.VISIBLE) {
                    // 再次点击同一条 → 收起
                    templateDetailRecycler.setVisibility(View.GONE);
                    // Clearing the selection stops refreshTemplateDetail from rebinding a hidden
                    // detail.
                    selectedTemplate = null;
                } else {
                    // 点击新条目 → 展开详情
                    displayTemplateDetail(template);
                }
            }
        }
    }

}
