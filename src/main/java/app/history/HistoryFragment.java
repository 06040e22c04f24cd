/*
 * Shows the stored notification history as a filterable, paged list, with per-record details,
 * deletion, clearing, CSV/PDF export and optional AI-sample labelling. The whole history is one
 * JSON array string under the notification_history preference. getHistory parses it behind the
 * cacheStale flag, getFilteredItems applies the type, time, app, rule and search filters in turn,
 * and refreshList copies the first 40 matches into shownItems, which the adapter renders and the
 * scroll listener extends page by page. Every edit (mark read, delete, clear) rewrites that
 * preference, broadcasts a badge update and calls refreshList, so the list tracks storage. Exports
 * write files into the cache exports folder and hand them to a share chooser through a
 * FileProvider URI.
 */
package app.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmevik.MainActivity;
import com.zenmevik.NotificationService;
import com.zenmevik.AiGatewayClient;
import com.zenmevik.LicenseManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {

    /**
     * getFilteredItems compares this against each record's filter_mode: 0 drops records whose mode
     * is "ai", and 1 keeps only those.
     */
    public int filterType = -1;  // -1=全部 0=普通 1=AI
    /**
     * Values 0 and 1 compare the record's date string with today's or yesterday's "%02d-%02d"
     * month-day string, so dates stored in any other form never match them; 7 goes through
     * isWithinLastWeek instead.
     */
    public int timeFilter = -1;  // -1=全部 0=今天 1=昨天 7=最近7天
    /**
     * Holds a display label rather than a package, matched against each record's app name resolved
     * by the same fallback chain as showAppFilterDialog.
     */
    public String appFilter = null;  // null=全部应用
    public String ruleFilter = null;  // null=全部规则

    public TextView tabAll, tabNormal, tabAi;
    public View filterIndicator;
    public RecyclerView recyclerView;
    public TextView statBroadcast, statSkipped, statReceived;
    public EditText searchInput;
    public SwipeRefreshLayout swipeRefresh;
    public SharedPreferences prefs;
    public HistoryAdapter adapter;
    public View emptyView;
    public Button settingsButton;
    public TextView filterButton, clearFilterButton;
    public TextView timeChip, appChip, ruleChip;
    public LinearLayout filterBar;
    public androidx.recyclerview.widget.LinearLayoutManager layoutManager;
    /**
     * Filled by showAppFilterDialog as label to package; when two packages resolve to the same
     * label, the later record's package overwrites the earlier one.
     */
    public Map<String, String> appLabels = new java.util.HashMap<>();
    public String searchQuery = "";
    /**
     * Parsed copy of the history preference, reused by getHistory only while cacheStale is false.
     */
    public JSONArray cachedHistory;
    /**
     * refreshList sets this on every call, so the cache only saves a reparse between reads with no
     * refresh in between, such as a dialog reading getHistory.
     */
    public boolean cacheStale = true;
    /**
     * allItems is every record passing the current filters; shownItems is the prefix actually
     * displayed.
     */
    public List<JSONObject> allItems = new ArrayList<>();
    /**
     * This exact instance is handed to HistoryAdapter in bindViews, so it is only ever cleared and
     * appended to, never reassigned, or the adapter would keep rendering a stale list.
     */
    public List<JSONObject> shownItems = new ArrayList<>();
    public boolean aiSampleOptIn = false;
    /**
     * Maps the redactAndHash key of a record's text to the label that was submitted (1 for
     * accidental, 0 otherwise). The adapter reads it through setStatusMap, and the upload thread
     * writes it under its own lock before persisting it as JSON.
     */
    public final HashMap<String, Integer> aiSampleMarks = new HashMap<String, Integer>();
    /**
     * Set by requestLoadMore and cleared by loadMore, so fast repeated scroll events queue at most
     * one page load.
     */
    public boolean isLoading = false;
    private static final int PAGE_SIZE = 40;
    /**
     * Mirrors shownItems.size() after each refresh or page load; the scroll check reads
     * shownItems.size() directly.
     */
    public int shownCount = 0;

    /**
     * Created once and kept until onPause unregisters and nulls it, so the next onResume builds
     * and registers a fresh one.
     */
    public android.content.BroadcastReceiver newItemReceiver = null;
    /**
     * Set just before refreshList so that refresh jumps to the first row; only a non-empty refresh
     * clears it, so after an empty result it stays set for the next one.
     */
    public boolean scrollToTop = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        // prefs must be assigned before bindViews, which reads the AI sample opt-in flag and
        // stored marks from it.
        prefs = requireContext().getSharedPreferences("ZenmeVikPrefs", android.content.Context.MODE_PRIVATE);

        bindViews(view);
        bindListeners();

        return view;
    }

    public final void bindViews(View view) {
        tabAll = view.findViewById(R.id.tabAll);
        tabNormal = view.findViewById(R.id.tabNormal);
        tabAi = view.findViewById(R.id.tabAi);
        filterIndicator = view.findViewById(R.id.filterIndicator);
        recyclerView = view.findViewById(R.id.recyclerView);
        statBroadcast = view.findViewById(R.id.statBroadcast);
        statSkipped = view.findViewById(R.id.statSkipped);
        statReceived = view.findViewById(R.id.statReceived);
        searchInput = view.findViewById(R.id.searchInput);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        emptyView = view.findViewById(R.id.emptyView);
        settingsButton = view.findViewById(R.id.settingsButton);
        // The export and clear buttons are wired here and not kept as fields, since nothing else
        // touches them.
        view.findViewById(R.id.exportButton).setOnClickListener(v -> onExportClicked(v));
        view.findViewById(R.id.clearButton).setOnClickListener(v -> onClearClicked(v));
        filterButton = view.findViewById(R.id.filterButton);
        clearFilterButton = view.findViewById(R.id.clearFilterButton);
        filterBar = view.findViewById(R.id.filterBar);
        timeChip = view.findViewById(R.id.timeChip);
        appChip = view.findViewById(R.id.appChip);
        ruleChip = view.findViewById(R.id.ruleChip);

        layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is built on shownItems itself, so refreshList and loadMore change what it
        // shows by mutating that list.
        adapter = new HistoryAdapter(shownItems);
        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(position -> onItemClick(position));

        adapter.setCallback(new RuleCallbackAdapter(this));

        // Restore AI sample opt-in state
        aiSampleOptIn = prefs.getBoolean("ai_sample_optin", false);
        // Cleared and refilled instead of replaced, because the field is final and the same map is
        // passed to the adapter as its status map below.
        aiSampleMarks.clear();
        aiSampleMarks.putAll(loadAiSampleMarks());
        // Per-item sample actions are offered only after the user has opted in; requestAiSample
        // checks the same flag again.
        adapter.setShowActions(aiSampleOptIn);
        adapter.setStatusMap(aiSampleMarks);
        adapter.setFeedbackListener((pos, item, isAccidental) -> {
            onAiSampleRequested(pos, item, isAccidental);
        });
    }

    private void bindListeners() {
        tabAll.setOnClickListener(v -> onAllTabClick(v));
        tabNormal.setOnClickListener(v -> onNormalTabClick(v));
        tabAi.setOnClickListener(v -> onAiTabClick(v));
        swipeRefresh.setOnRefreshListener(() -> onRefresh());
        searchInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Lowercased here to match the lowercased title, text and app fields in
                // getFilteredItems; every keystroke re-runs the full filter.
                searchQuery = s.toString().trim().toLowerCase();
                refreshList();
            }
            @Override public void afterTextChanged(android.text.Editable s) {}
        });
        filterButton.setOnClickListener(v -> onFilterClick(v));
        clearFilterButton.setOnClickListener(v -> onResetFilterClick(v));
        settingsButton.setOnClickListener(v -> onSettingsClick(v));
        recyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                // Upward or zero-distance scrolls never trigger a page load.
                if (dy <= 0) return;
                int visibleCount = layoutManager.getChildCount();
                int total = layoutManager.getItemCount();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                // Load the next page when within two items of the end
                if (!isLoading && shownItems.size() < allItems.size() && firstVisible + visibleCount >= total - 2) {
                    // requestLoadMore repeats the loading and remaining-items checks, so a
                    // duplicate trigger between events is harmless.
                    requestLoadMore();
                }
            }
        });
    }

    public final void onAllTabClick(View v) {
        // The guard skips restyling and re-filtering when the tab that is already active is tapped
        // again; the normal and AI tabs follow the same pattern.
        if (filterType != -1) {
            filterType = -1;
            updateTabStyles();
            refreshList();
        }
    }

    private void onNormalTabClick(View v) {
        if (filterType != 0) {
            filterType = 0;
            updateTabStyles();
            refreshList();
        }
    }

    private void onAiTabClick(View v) {
        if (filterType != 1) {
            filterType = 1;
            updateTabStyles();
            refreshList();
        }
    }

    public final void onRefresh() {
        // refreshList runs synchronously, so the swipe spinner can be stopped right after it
        // returns.
        cacheStale = true;
        refreshList();
        swipeRefresh.setRefreshing(false);
    }

    public final void onFilterClick(View v) {
        showFilterDialog();
    }

    public final void onResetFilterClick(View v) {
        // Resets only the time, app and rule filters; the type tab and the search text stay as
        // they are.
        timeFilter = -1;
        appFilter = null;
        ruleFilter = null;
        updateFilterChips();
        refreshList();
    }

    public final void onSettingsClick(View v) {
        try {
            // Switching happens only when the host is MainActivity; any failure is logged and the
            // tap does nothing.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).switchToSettings();
            }
        } catch (Exception e) {
            android.util.Log.e("HistoryFragment", "switchToSettings error: " + e.getMessage());
        }
    }

    public final void onItemClick(int position) {
        // The position indexes shownItems, the same list the adapter displays, so it always lies
        // within the loaded pages.
        showItemDetail(shownItems, position);
    }

    private void onClearClicked(View v) {
        showClearDialog();
    }

    private void onExportClicked(View v) {
        showExportDialog();
    }

    public final void onAiSampleRequested(int position, JSONObject item, boolean isAccidental) {
        requestAiSample(item, isAccidental);
    }

    @Override
    public void onResume() {
        // Restyles the tabs, reloads the list scrolled to the top, then listens for the
        // saved-notification broadcast so records arriving while this screen is active appear at
        // once.
        super.onResume();
        updateTabStyles();
        scrollToTop = true;
        refreshList();
        try {
            // An existing receiver object is reused, so repeated calls without onPause in between
            // register the same instance again instead of creating another.
            if (newItemReceiver == null) {
                newItemReceiver = new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context ctx, Intent intent) {
                        try {
                            updateTabStyles();
                            // A new record reloads the list just as on entry, including the jump
                            // back to the first row.
                            scrollToTop = true;
                            refreshList();
                        } catch (Exception e) {
                            android.util.Log.w("HistoryFragment", "newItemReceiver error: " + e.getMessage());
                        }
                    }
                };
            }
            android.content.IntentFilter filter = new android.content.IntentFilter("com.zenmevik.NEW_NOTIFICATION_SAVED");
            // The overload that takes the exported flag exists only from API 33 (TIRAMISU); older
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(newItemReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
            } else {
                requireContext().registerReceiver(newItemReceiver, filter);
            }
        } catch (Exception e) {
            android.util.Log.w("HistoryFragment", "register newItemReceiver error: " + e.getMessage());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again (hidden false) reloads the list like onResume, but the broadcast
        // receiver is not registered here.
        if (!hidden) {
            updateTabStyles();
            scrollToTop = true;
            refreshList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Exceptions here, such as unregistering a receiver that was never registered, are
            // swallowed so teardown always completes.
            if (newItemReceiver != null) {
                requireContext().unregisterReceiver(newItemReceiver);
                newItemReceiver = null;
            }
        } catch (Exception e) {
        }
    }

    public final void refreshList() {
        // Forces getHistory to reparse the preference, so every refresh sees edits made by other
        // components.
        cacheStale = true;
        allItems = getFilteredItems();
        updateStats();
        if (allItems.isEmpty()) {
            showEmptyState();
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            shownItems.clear();
            // The first page is PAGE_SIZE records; with 15 matches all 15 are shown, with 120 only
            // the first 40.
            int initialCount = Math.min(PAGE_SIZE, allItems.size());
            for (int i = 0; i < initialCount; i++) {
                shownItems.add(allItems.get(i));
            }
            shownCount = initialCount;
            // The full match count is passed alongside the shown prefix so the adapter knows
            // whether more pages remain.
            adapter.setItems(shownItems, allItems.size());
            if (scrollToTop && recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
            // Cleared after use so later page loads and filter changes keep the current scroll
            // position.
            scrollToTop = false;
        }
    }

    public final void requestLoadMore() {
        // Returns when a load is already pending or everything is shown; with 120 matches and 120
        // shown, nothing is posted.
        if (isLoading || shownItems.size() >= allItems.size()) return;
        isLoading = true;
        adapter.setLoading(true);
        // Posting defers the list mutation out of the scroll callback, where RecyclerView does not
        // allow adapter changes.
        recyclerView.post(() -> loadMore());
    }

    public final void loadMore() {
        int oldCount = shownItems.size();
        // Appends one page capped at the match count: with 95 matches and 80 shown, records 80 to
        // 94 are added and newCount becomes 95.
        int newCount = Math.min(oldCount + PAGE_SIZE, allItems.size());
        for (int i = oldCount; i < newCount; i++) {
            shownItems.add(allItems.get(i));
        }
        shownCount = newCount;
        adapter.setItemsAndTotal(shownItems, allItems.size());
        isLoading = false;
    }

    public final void updateFilterChips() {
        // The bar shows whenever any of the three dialog-set filters is active; the type tabs and
        // search have their own controls.
        boolean anyFilter = timeFilter != -1 || appFilter != null || ruleFilter != null;
        filterBar.setVisibility(anyFilter ? View.VISIBLE : View.GONE);
        if (timeFilter != -1) {
            timeChip.setVisibility(View.VISIBLE);
            // Any timeFilter outside 0, 1 and 7 gets an empty chip label while the chip itself
            // stays visible.
            String timeLabel = timeFilter == 0 ? "今天" : timeFilter == 1 ? "昨天" : timeFilter == 7 ? "最近7天" : "";
            timeChip.setText(timeLabel);
        } else {
            timeChip.setVisibility(View.GONE);
        }
        if (appFilter != null) {
            appChip.setVisibility(View.VISIBLE);
            appChip.setText(appFilter);
        } else {
            appChip.setVisibility(View.GONE);
        }
        if (ruleFilter != null) {
            ruleChip.setVisibility(View.VISIBLE);
            ruleChip.setText(ruleFilter);
        } else {
            ruleChip.setVisibility(View.GONE);
        }
    }

    public final void showClearDialog() {
        // Checks the unfiltered history, so clearing is offered even when the current filters hide
        // every record.
        JSONArray history = getHistory();
        if (history.length() == 0) {
            Toast.makeText(requireContext(), "没有可清空的记录", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("确认清空")
                .setMessage("确定清空所有播报记录？")
                .setPositiveButton("确定", (dialog, which) -> onClearConfirmed(dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    public final void showExportDialog() {
        // The filtered list is captured now and passed to whichever export the user picks, so the
        // export matches the current filters and search.
        List<JSONObject> filtered = getFilteredItems();
        if (filtered.isEmpty()) {
            Toast.makeText(requireContext(), "没有可导出的记录", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("导出播报记录")
                .setMessage("选择导出方式：")
                .setPositiveButton("PDF 导出", (dialog, which) -> onPdfExportConfirmed(filtered, dialog, which))
                .setNegativeButton("CSV 脱敏", (dialog, which) -> onCsvMaskedConfirmed(filtered, dialog, which))
                .setNeutralButton("CSV 原文", (dialog, which) -> onCsvRawConfirmed(filtered, dialog, which))
                .show();
    }

    public final void showFilterDialog() {
        String[] options = {"时间筛选", "应用筛选", "规则筛选"};
        new AlertDialog.Builder(requireContext())
                .setTitle("选择筛选条件")
                .setItems(options, (dialog, which) -> onFilterTypeSelected(dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    public final void showTimeFilterDialog() {
        String[] options = {"全部时间", "今天", "昨天", "最近7天"};
        int[] values = {-1, 0, 1, 7};
        // Preselects the option whose value equals timeFilter; a value not in the table leaves
        // nothing checked.
        int checked = -1;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == timeFilter) { checked = i; break; }
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("按时间筛选")
                .setSingleChoiceItems(options, checked, (dialog, which) -> onTimeFilterSelected(values, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Takes a month-day string split on "-", builds that date at midnight in the current year,
     * moves it back one year if it falls after today, and accepts it when it is at most seven days
     * before today's midnight. A record four days old gives 4 × 86,400,000 ms, under the
     * 604,800,000 ms limit, so it is kept; a month-day later than today is read as last year,
     * which keeps year-end records working early in January. The today argument is not read, and
     * an unparsable string returns true, so such records are kept.
     */
    public final boolean isWithinLastWeek(String dateStr, String today) {
        try {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.set(java.util.Calendar.HOUR_OF_DAY, 0);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 0);
            c.set(java.util.Calendar.MILLISECOND, 0);
            String[] parts = dateStr.split("-");
            int month = Integer.parseInt(parts[0]);
            int day = Integer.parseInt(parts[1]);
            java.util.Calendar recordDate = (java.util.Calendar) c.clone();
            recordDate.set(java.util.Calendar.MONTH, month - 1);
            recordDate.set(java.util.Calendar.DAY_OF_MONTH, day);
            // Without this roll-back, a record from late in the previous year would look like a
            // future date and produce a negative difference, which the check below would accept.
            if (recordDate.after(c)) recordDate.add(java.util.Calendar.YEAR, -1);
            long diffMs = c.getTimeInMillis() - recordDate.getTimeInMillis();
            long sevenDaysMs = 7L * 24 * 60 * 60 * 1000;
            // The bound is inclusive and both sides are midnights, so today and the seven previous
            // calendar days all pass.
            return diffMs <= sevenDaysMs;
        } catch (Exception e) {
            return true;
        }
    }

    public final void showAppFilterDialog() {
        java.util.Set<String> appsSet = new java.util.HashSet<>();
        JSONArray history = getHistory();
        appLabels.clear();
        for (int i = 0; i < history.length(); i++) {
            try {
                JSONObject item = history.getJSONObject(i);
                String pkg = item.optString("pkg", "");
                String app = item.optString("app", "");
                // Label resolution prefers the stored app name, then NotifyUtils.getAppLabel for
                // the package, then the raw package, the same chain getFilteredItems uses so a
                // chosen label can match.
                if (app.isEmpty()) app = NotifyUtils.getAppLabel(requireContext(), pkg);
                if (app.isEmpty()) app = pkg;
                appsSet.add(app);
                appLabels.put(app, pkg);
            } catch (Exception e) {}
        }
        if (appsSet.isEmpty()) {
            Toast.makeText(requireContext(), "暂无APP记录", Toast.LENGTH_SHORT).show();
            return;
        }
        // The choices come out in HashSet iteration order, which is unspecified, unlike the sorted
        // rule list.
        String[] apps = appsSet.toArray(new String[0]);
        new AlertDialog.Builder(requireContext())
                .setTitle("按应用筛选")
                .setSingleChoiceItems(apps, -1, (dialog, which) -> onAppFilterSelected(apps, dialog, which))
                .setNegativeButton("全部应用", (dialog, which) -> onAppFilterCleared(dialog, which))
                .show();
    }

    public final void showRuleFilterDialog() {
        java.util.Set<String> rulesSet = new java.util.HashSet<>();
        JSONArray history = getHistory();
        for (int i = 0; i < history.length(); i++) {
            try {
                JSONObject item = history.getJSONObject(i);
                String rule = item.optString("rule_name", "");
                // Records without a rule name are left out of the choices; the toast below covers
                // the case where none have one.
                if (!rule.isEmpty()) rulesSet.add(rule);
            } catch (Exception e) {}
        }
        if (rulesSet.isEmpty()) {
            Toast.makeText(requireContext(), "暂无规则记录（历史记录无规则信息，新播报才会记录规则名）", Toast.LENGTH_LONG).show();
            return;
        }
        List<String> rulesList = new ArrayList<>(rulesSet);
        // Sorted so the rule choices keep a stable order between openings.
        Collections.sort(rulesList);
        String[] rules = rulesList.toArray(new String[0]);
        new AlertDialog.Builder(requireContext())
                .setTitle("按规则筛选")
                .setSingleChoiceItems(rules, -1, (dialog, which) -> onRuleFilterSelected(rules, dialog, which))
                .setNegativeButton("全部规则", (dialog, which) -> onRuleFilterCleared(dialog, which))
                .show();
    }

    public final void showItemDetail(List<JSONObject> items, int position) {
        // The record is taken before markAsRead runs, because that call refreshes the list and
        // refills shownItems with newly parsed objects.
        JSONObject item = items.get(position);

        markAsRead(item);
        // Opening any record also zeroes the history unread badge, not only this record's read
        // flag.
        clearUnreadBadge();

        String title = item.optString("title", "");
        String text = item.optString("text", "");
        String pkg = item.optString("pkg", "");
        // A label from NotifyUtils.getAppLabel wins over the stored app name, which is used only
        // when the lookup comes back empty.
        String resolvedLabel = NotifyUtils.getAppLabel(requireContext(), pkg);
        String appLabel = resolvedLabel.isEmpty() ? item.optString("app", "未知") : resolvedLabel;
        String date = item.optString("date", "");
        String time = item.optString("time", "");
        String filterMode = item.optString("filter_mode", "");
        String ruleName = item.optString("rule_name", "");

        String dateTime = date + " " + time;
        // Any filter_mode other than "ai", including "rule", is described as a normal keyword
        // notification here.
        String typeLabel = "ai".equals(filterMode) ? "AI关键词通知" : "普通关键词通知";

        StringBuilder msg = new StringBuilder();
        msg.append("来源APP：").append(appLabel).append("\n");
        msg.append("通知类型：").append(typeLabel).append("\n");
        if (!ruleName.isEmpty()) msg.append("匹配规则：").append(ruleName).append("\n");
        msg.append("时间：").append(dateTime).append("\n\n");
        msg.append("【通知标题】\n").append(title);
        // The content section is added only when the text is non-empty, so title-only records show
        // just the title block.
        if (!text.isEmpty()) msg.append("\n\n【通知内容】\n").append(text);

        // Open, copy and delete each receive the values captured above, not a position, so later
        // list changes do not shift which record they act on.
        new AlertDialog.Builder(requireContext())
                .setTitle("播报详情")
                .setMessage(msg.toString())
                .setPositiveButton("跳转" + (appLabel.isEmpty() ? "APP" : appLabel), (dialog, which) -> openAppFromDialog(pkg, appLabel, title, text, dialog, which))
                .setNegativeButton("复制内容", (dialog, which) -> copyContent(text, title, dialog, which))
                .setNeutralButton("删除此条", (dialog, which) -> confirmDelete(item, dialog, which))
                .show();
    }

    public final void openSourceApp(String pkg, String appLabel, String title, String text) {
        try {
            // Records without a package cannot be opened, and the user is told so.
            if (pkg == null || pkg.isEmpty()) {
                Toast.makeText(requireContext(), "该记录无来源APP信息（旧版本记录）", Toast.LENGTH_SHORT).show();
                return;
            }
            // NotificationService.tryOpenFromNotification is tried first; when it returns true,
            // the launcher intent is skipped.
            if (NotificationService.tryOpenFromNotification(pkg, title, text)) return;
            Intent intent = requireContext().getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent != null) {
                // The new-task flag lets the launch intent of another package start from this
                // context as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // No launch intent is reported with the record's label, or with a generic hint
                // that the app may be uninstalled.
                String label = (appLabel != null && !appLabel.isEmpty()) ? appLabel : "该APP（可能已卸载）";
                Toast.makeText(requireContext(), "无法打开" + label, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(requireContext(), "跳转失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public final void confirmDelete(JSONObject item, DialogInterface dialog, int which) {
        // Deletion needs a second confirmation; only the positive button reaches deleteItem.
        new AlertDialog.Builder(requireContext())
                .setTitle("确认删除")
                .setMessage("确定删除这条播报记录？")
                .setPositiveButton("删除", (d, w) -> deleteItem(item, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    public final void removeItem(JSONObject item) {
        try {
            // Matching uses the entry's full serialized JSON text, so every stored entry with
            // identical text is removed, duplicates included, and an entry differing in any field
            // is kept.
            String itemStr = item.toString();
            // Reads the preference directly rather than through getHistory, so the rewrite starts
            // from the latest stored state.
            JSONArray history = new JSONArray(prefs.getString("notification_history", "[]"));
            JSONArray newHistory = new JSONArray();
            for (int i = 0; i < history.length(); i++) {
                Object entry = history.get(i);
                if (!entry.toString().equals(itemStr)) newHistory.put(entry);
            }
            prefs.edit().putString("notification_history", newHistory.toString()).apply();
            // The badge broadcast lets other screens recount unread records after the removal.
            requireContext().sendBroadcast(new Intent("com.zenmevik.UPDATE_BADGE"));
        } catch (Exception e) {}
        // The list refreshes even when parsing or writing failed, so the screen always shows what
        // is actually stored.
        cacheStale = true;
        refreshList();
    }

    public final void markAsRead(JSONObject item) {
        try {
            String itemStr = item.toString();
            JSONArray history = new JSONArray(prefs.getString("notification_history", "[]"));
            boolean dirty = false;
            JSONArray newHistory = new JSONArray();
            for (int i = 0; i < history.length(); i++) {
                JSONObject entry = history.getJSONObject(i);
                try {
                    // Only matching entries whose read field is explicitly false are changed;
                    // entries without the field count as read and stay as they are.
                    if (entry.toString().equals(itemStr) && !entry.optBoolean("read", true)) {
                        entry.put("read", true);
                        item.put("read", true);
                        dirty = true;
                    }
                } catch (Exception e) {}
                newHistory.put(entry);
            }
            // Storage is rewritten and the badge broadcast sent only when some entry actually
            // changed.
            if (dirty) {
                prefs.edit().putString("notification_history", newHistory.toString()).apply();
                requireContext().sendBroadcast(new Intent("com.zenmevik.UPDATE_BADGE"));
            }
        } catch (Exception e) {}
        cacheStale = true;
        refreshList();
    }

    public final void clearUnreadBadge() {
        try {
            // A MainActivity host handles the reset itself; otherwise the stored count is zeroed
            // and the badge refreshed and broadcast directly.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).clearHistoryUnread();
            } else {
                prefs.edit().putInt("history_unread_count", 0).apply();
                NotificationService.updateUnreadBadge(requireContext());
            }
        } catch (Exception e) {}
    }

    public final void exportPdf(List<JSONObject> items) {
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault());
            String timestamp = sdf.format(new java.util.Date());
            // Exports go to an exports folder under the app cache, created on first use.
            java.io.File exportDir = new java.io.File(requireContext().getCacheDir(), "exports");
            if (!exportDir.exists()) exportDir.mkdirs();
            java.io.File exportFile = new java.io.File(exportDir, "小i通知_播报记录_" + timestamp + ".pdf");

            android.graphics.pdf.PdfDocument pdfDoc = new android.graphics.pdf.PdfDocument();
            // 595 × 842 points is an A4 page; with a 36-point margin the text column is 523 points
            // wide.
            final int pageW = 595, pageH = 842, margin = 36;
            int pageNum = 1;
            android.graphics.pdf.PdfDocument.PageInfo pi = new android.graphics.pdf.PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create();
            android.graphics.pdf.PdfDocument.Page page = pdfDoc.startPage(pi);
            android.graphics.Canvas canvas = page.getCanvas();

            android.graphics.Paint textPaint = new android.graphics.Paint();
            textPaint.setColor(android.graphics.Color.BLACK);
            textPaint.setTextSize(11);

            android.graphics.Paint headerPaint = new android.graphics.Paint();
            headerPaint.setColor(android.graphics.Color.BLACK);
            headerPaint.setTextSize(16);
            headerPaint.setFakeBoldText(true);
            canvas.drawText("小i通知 — 播报记录导出", margin, 60, headerPaint);

            android.graphics.Paint subPaint = new android.graphics.Paint();
            subPaint.setColor(0xFF666666);
            subPaint.setTextSize(9);
            canvas.drawText("共 " + items.size() + " 条记录 · 导出时间 " + timestamp, margin, 84, subPaint);

            textPaint.setTextSize(11);
            List<String> lines = new ArrayList<>();
            // The header sits at y 60 and the summary line at y 84, so the first row starts at
            // 106, on page one only.
            int y = 106;

            // These holders carry the current y, canvas and page across the loop, replaced
            // whenever a page break opens a new page.
            java.util.concurrent.atomic.AtomicInteger yWrap = new java.util.concurrent.atomic.AtomicInteger(y);
            android.graphics.Canvas[] canvases = new android.graphics.Canvas[]{canvas};
            android.graphics.pdf.PdfDocument.Page[] pageHolder = new android.graphics.pdf.PdfDocument.Page[]{page};
            android.graphics.Paint labelPaint = new android.graphics.Paint();
            labelPaint.setColor(android.graphics.Color.BLACK);
            labelPaint.setTextSize(11);
            labelPaint.setFakeBoldText(true);

            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.get(i);
                String dateTime = (item.optString("date", "") + " " + item.optString("time", "")).trim();
                String app = item.optString("app", item.optString("pkg", "未知"));
                String title = item.optString("title", "");
                String body = item.optString("text", "");
                String fm = item.optString("filter_mode", "");
                String rn = item.optString("rule_name", "");
                // Rows are tagged AI for mode "ai", rule for mode "rule" with a non-empty rule
                // name, and normal otherwise, the same rule as the CSV export.
                String tag = "ai".equals(fm) ? "AI" : ("rule".equals(fm) && !rn.isEmpty() ? "规则" : "普通");

                // Title and body are wrapped together to the 523-point column with the 11-point
                // text paint.
                lines = wrapLines(title + ": " + body, pageW - margin * 2, textPaint);
                // Each row reserves 30 points plus 16 per wrapped line: three lines give 78
                // points, and an empty text still counts as one line, giving 46.
                int rowH = 30 + Math.max(1, lines.size()) * 16;

                // Start a new page when the row would run into the footer area
                if (yWrap.get() + rowH > pageH - 50) {
                    // The footer is drawn at y 822, inside the 50-point band that the break
                    // threshold (y above 792) keeps free of rows.
                    android.graphics.Paint fp = new android.graphics.Paint();
                    fp.setColor(0xFF999999);
                    fp.setTextSize(8);
                    canvases[0].drawText("第 " + pageNum + " 页  ·  小i通知", margin, pageH - 20, fp);
                    pdfDoc.finishPage(pageHolder[0]);
                    pageNum++;
                    pi = new android.graphics.pdf.PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create();
                    pageHolder[0] = pdfDoc.startPage(pi);
                    canvases[0] = pageHolder[0].getCanvas();
                    // Rows on later pages start at y 60, since no header is repeated.
                    yWrap.set(60);
                }

                int rowTop = yWrap.get();
                android.graphics.Paint bgPaint = new android.graphics.Paint();
                bgPaint.setColor(0xFFF7F7F9);
                // The shaded box starts 14 points above the label baseline and ends 18 points
                // short of the row height, so the next row, placed 6 points later, does not
                // overlap it.
                canvases[0].drawRect(margin - 4, rowTop - 14, pageW - margin + 4, rowTop + rowH - 18, bgPaint);

                labelPaint.setColor(0xFF1976D2);
                canvases[0].drawText((i + 1) + ". " + app + "  ·  " + dateTime, margin, rowTop, labelPaint);

                android.graphics.Paint fmPaint = new android.graphics.Paint();
                fmPaint.setColor(android.graphics.Color.parseColor("ai".equals(fm) ? "#7B1FA2" : "#1976D2"));
                fmPaint.setTextSize(9);
                // The tag is placed 110 points in from the right margin, at x 449, on the same
                // baseline as the label.
                canvases[0].drawText("[" + tag + (rn.isEmpty() ? "" : "·" + rn) + "]", pageW - margin - 110, rowTop, fmPaint);
                int lineY = rowTop + 18;

                for (String ln : lines) { canvases[0].drawText(ln, margin, lineY, textPaint); lineY += 16; }
                // Rows are separated by a 6-point gap.
                yWrap.set(rowTop + rowH + 6);
            }

            android.graphics.Paint finalPaint = new android.graphics.Paint();
            finalPaint.setColor(0xFF999999);
            finalPaint.setTextSize(8);
            // The last page was never closed inside the loop, so it gets its footer and is
            // finished here before writing.
            canvases[0].drawText("第 " + pageNum + " 页  ·  小i通知", margin, pageH - 20, finalPaint);
            pdfDoc.finishPage(pageHolder[0]);

            // The document is written out before being closed; closing first would discard the
            // pages.
            java.io.FileOutputStream fos = new java.io.FileOutputStream(exportFile);
            pdfDoc.writeTo(fos);
            pdfDoc.close();
            fos.close();

            // FileProvider.getUriForFile needs a provider whose authority is the package name plus
            // ".fileprovider" covering the cache exports folder, and the read-grant flag lets the
            // chosen app open the file.
            Uri uri = androidx.core.content.FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", exportFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "导出 PDF"));

        } catch (Exception e) {
            // Any failure in building, writing or sharing ends up here, and the user sees the
            // message in a toast.
            android.util.Log.e("HistoryFragment", "exportPdf error", e);
            Toast.makeText(requireContext(), "PDF 导出失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Breaks text into lines no wider than maxWidth by measuring the growing line after each
     * character, so it splits anywhere, even inside words, which suits scripts without spaces.
     * When a character pushes the width over, the line is emitted without it and that character
     * starts the next one; a single character wider than maxWidth is emitted alone. Empty input
     * gives one empty line, so callers always get at least one.
     */
    public static List<String> wrapLines(String text, int maxWidth, android.graphics.Paint paint) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) { lines.add(""); return lines; }
        for (String rawLine : text.split("\n")) {
            // Blank lines inside the text are kept as empty entries, though String.split drops
            // trailing empty segments, so newlines at the very end add nothing.
            if (rawLine.isEmpty()) { lines.add(""); continue; }
            StringBuilder sb = new StringBuilder();
            for (char ch : rawLine.toCharArray()) {
                sb.append(ch);
                float w = paint.measureText(sb.toString());
                // With a 100-point limit, if the first seven characters measure 96 and the eighth
                // brings the total to 108, the seven become a line and the eighth opens the next.
                if (w > maxWidth) {
                    if (sb.length() > 1) {
                        lines.add(sb.substring(0, sb.length() - 1));
                        sb = new StringBuilder();
                        sb.append(ch);
                    } else {
                        lines.add(sb.toString());
                        sb = new StringBuilder();
                    }
                }
            }
            // The remainder of the raw line, shorter than the limit, becomes its final line.
            if (sb.length() > 0) lines.add(sb.toString());
        }
        return lines;
    }

    public final void exportCsv(List<JSONObject> items, boolean masked) {
        // The minute-precision timestamp plus a masked or raw suffix names the file, so two
        // exports of the same kind within one minute reuse the name and the second overwrites the
        // first.
        String dateStr = new java.text.SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(new java.util.Date());
        String suffix = masked ? "_脱敏" : "_原文";
        String fileName = "小i通知_播报记录_" + dateStr + suffix + ".csv";
        java.io.File exportDir = new java.io.File(requireContext().getCacheDir(), "exports");
        if (!exportDir.exists()) exportDir.mkdirs();
        java.io.File outFile = new java.io.File(exportDir, fileName);
        java.io.FileWriter writer = null;
        try {
            writer = new java.io.FileWriter(outFile, false);
            // A leading byte-order mark lets spreadsheet programs detect the file's Unicode
            // encoding, keeping the non-ASCII headers and content readable.
            writer.write("\uFEFF");
            writer.write("序号,日期,时间,应用,标题,内容,来源类型,规则名称\n");
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.get(i);
                String fm = item.optString("filter_mode", "");
                String rn = item.optString("rule_name", "");
                String type = "ai".equals(fm) ? "AI" : ("rule".equals(fm) && !rn.isEmpty() ? "规则" : "普通");
                String t = item.optString("title", "");
                String txt = item.optString("text", "");
                // Masking covers only title and text; date, time, app and rule name are always
                // written as stored.
                if (masked) {
                    t = maskSensitive(t);
                    txt = maskSensitive(txt);
                }
                // The row number is the 1-based position in the filtered list, not an index into
                // storage.
                writer.write(String.valueOf(i + 1));
                writer.write(",");
                writer.write(csvEscape(item.optString("date", "")));
                writer.write(",");
                writer.write(csvEscape(item.optString("time", "")));
                writer.write(",");
                writer.write(csvEscape(item.optString("app", "")));
                writer.write(",");
                writer.write(csvEscape(t));
                writer.write(",");
                writer.write(csvEscape(txt));
                writer.write(",");
                writer.write(csvEscape(type));
                writer.write(",");
                writer.write(csvEscape(rn));
                writer.write("\n");
            }
            writer.flush();
        } catch (java.io.IOException e) {
            Toast.makeText(requireContext(), "导出失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        } finally {
            if (writer != null) try { writer.close(); } catch (java.io.IOException ignored) {}
        }
        // Sharing happens only after the writer is closed, so the receiving app sees the complete
        // file.
        Uri uri = androidx.core.content.FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", outFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "导出播报记录"));
    }

    /**
     * Masks phone numbers, then ID card numbers, then bank card numbers, then email local parts,
     * each pass working on the previous pass's output. Masking a phone number puts asterisks into
     * it, so the later bank-card pattern cannot match the same digits again. Null and empty input
     * come back unchanged.
     */
    public static String maskSensitive(String text) {
        if (text == null || text.isEmpty()) return text;
        String result = text;
        result = replaceMatches(result, PHONE_PATTERN, s -> maskPhone(s));
        result = replaceMatches(result, ID_CARD_PATTERN, s -> maskIdCard(s));
        result = replaceMatches(result, BANK_CARD_PATTERN, s -> maskBankCard(s));
        // The email pass keeps the first character of the local part and the whole "@domain",
        // replacing everything in between with three asterisks whatever its length.
        result = EMAIL_PATTERN.matcher(result).replaceAll("$1***$2");
        return result;
    }

    public static String maskPhone(String phone) {
        // Keeps the first three and last four digits: "13812345678" becomes "138****5678"; any
        // other length is returned untouched.
        if (phone.length() != 11) return phone;
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public static String maskIdCard(String id) {
        // Keeps the first six and last four characters of an 18-character number, replacing the
        // eight in between, which hold the birth date part of the pattern.
        if (id.length() != 18) return id;
        return id.substring(0, 6) + "********" + id.substring(14);
    }

    public static String maskBankCard(String card) {
        // Keeps the first and last four digits with a fixed middle, so 16 digits beginning 6222
        // and ending 7890 become "6222 **** **** 7890", regardless of the hidden length.
        if (card.length() < 13) return card;
        return card.substring(0, 4) + " **** **** " + card.substring(card.length() - 4);
    }

    /**
     * The digit lookarounds stop an 11-digit match from being cut out of a longer number, so an
     * 18-digit ID card is left for the next pattern.
     */
    public static final Pattern PHONE_PATTERN = Pattern.compile("(?<![0-9])1[3-9]\\d{9}(?![0-9])");
    /**
     * Matches 18 characters: a nonzero six-digit prefix, a birth year starting 18, 19 or 20, a
     * valid month and day, three digits and a final digit or X, with no digit or X next to either
     * end.
     */
    public static final Pattern ID_CARD_PATTERN = Pattern.compile("(?<![0-9Xx])[1-9]\\d{5}(?:18|19|20)\\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx](?![0-9Xx])");
    /**
     * Any run of 13 to 19 digits starting 2 through 6 and not part of a longer number counts as a
     * bank card.
     */
    public static final Pattern BANK_CARD_PATTERN = Pattern.compile("(?<![0-9])[2-6]\\d{12,18}(?![0-9])");
    public static final Pattern EMAIL_PATTERN = Pattern.compile("([A-Za-z0-9._%+-])[A-Za-z0-9._%+-]*(@[A-Za-z0-9.-]+\\.[A-Za-z]{2,})");

    @FunctionalInterface
    public interface MatchReplacer { String replace(String m); }

    public static String replaceMatches(String text, Pattern pattern, MatchReplacer replacer) {
        java.util.regex.Matcher m = pattern.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(replacer.replace(m.group())));
        m.appendTail(sb);
        return sb.toString();
    }

    public final String csvEscape(String s) {
        if (s == null) return "";
        // Fields containing a comma, quote or line break are wrapped in quotes with inner quotes
        // doubled: a"b,c is written as "a""b,c"; a null field is written empty.
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r"))
            return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    public final void requestAiSample(JSONObject item, boolean isAccidental) {
        // Does nothing unless the user opted in, so no record text leaves the device otherwise.
        if (!aiSampleOptIn) return;
        String raw = item.optString("text", "");
        String sampleText = PiiRedactor.redact(raw);
        // Only the output of PiiRedactor.redact is sent; a record whose text is empty after
        // redaction is skipped.
        if (sampleText.isEmpty()) return;

        // The mark key comes from the raw text through PiiRedactor.redactAndHash, so the adapter
        // can find a record's mark from its text.
        final String key = PiiRedactor.redactAndHash(raw);
        final String bizCtx = prefs.getString("ai_business_desc", "");
        final String negRules = prefs.getString("ai_negative_desc", "");
        final String ruleCtx = item.optString("rule_name", "");
        final String strictness = prefs.getString("ai_strictness", "conservative");
        // The device ID is best effort: if LicenseManager fails, the request is still sent with an
        // empty ID.
        String did = "";
        try {
            LicenseManager lm = new LicenseManager(requireContext());
            did = lm.getDeviceId();
        } catch (Throwable ignored) {}
        final String deviceId = did;

        String judgeUrl = "https://api.example/ai-judge";
        // The network call runs on its own thread; on any failure, or a response without ok set to
        // true, nothing is recorded and the user is not told.
        new Thread(() -> {
            try {
                JSONObject body = AiGatewayClient.createPayload("submit_ai_sample", "deviceId", deviceId, "text", sampleText, "label", isAccidental ? 1 : 0, "biz", bizCtx, "neg", negRules, "rule", ruleCtx, "strictness", strictness);
                JSONObject resp = AiGatewayClient.postJson(judgeUrl, body, 8000);
                if (resp != null && resp.optBoolean("ok", false)) {
                    // The map is locked while being written because the adapter reads it on the UI
                    // thread.
                    synchronized (aiSampleMarks) { aiSampleMarks.put(key, isAccidental ? 1 : 0); }
                    saveAiSampleMarks();
                    // The adapter is redrawn only when the host is still attached, so the new mark
                    // shows on its item.
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                        RecyclerView.Adapter current = adapter;
                        if (current != null) current.notifyDataSetChanged();
                    });
                }
            } catch (Throwable ignored) {}
        }).start();
    }

    public final void saveAiSampleMarks() {
        try {
            JSONObject jo = new JSONObject();
            // Each entry is stored as key to integer, with a null value stored as 0.
            synchronized (aiSampleMarks) {
                for (Map.Entry<String, Integer> en : aiSampleMarks.entrySet()) jo.put(en.getKey(), en.getValue() == null ? 0 : en.getValue());
            }
            prefs.edit().putString("ai_sample_marks", jo.toString()).apply();
        } catch (Throwable ignored) {}
    }

    public final Map<String, Integer> loadAiSampleMarks() {
        Map<String, Integer> map = new java.util.HashMap<>();
        try {
            String s = prefs.getString("ai_sample_marks", "{}");
            JSONObject jo = new JSONObject(s);
            Iterator<String> it = jo.keys();
            // A missing or unparsable stored string yields an empty map, and non-integer values
            // read as 0.
            while (it.hasNext()) { String k = it.next(); map.put(k, jo.optInt(k, 0)); }
        } catch (Throwable ignored) {}
        return map;
    }

    public final JSONArray getHistory() {
        // Reparses when marked stale or never loaded; a corrupt preference becomes an empty array,
        // so callers never receive null.
        if (cacheStale || cachedHistory == null) {
            try {
                cachedHistory = new JSONArray(prefs.getString("notification_history", "[]"));
            } catch (Exception e) {
                cachedHistory = new JSONArray();
            }
            cacheStale = false;
        }
        return cachedHistory;
    }

    public final void updateStats() {
        try {
            // The weekly counters count only when their saved week start equals
            // NotificationService.getWeekStart; otherwise zeros are shown, and the stored values
            // are left as they are.
            long currentWeekStart = NotificationService.getWeekStart();
            long savedWeekStart = prefs.getLong("stats_week_start", -1);
            if (savedWeekStart == currentWeekStart) {
                int broadcast = prefs.getInt("stats_week_broadcast", 0);
                int skipped = prefs.getInt("stats_week_skipped", 0);
                int received = prefs.getInt("stats_week_received", 0);
                if (statReceived != null) statReceived.setText(String.valueOf(received));
                if (statBroadcast != null) statBroadcast.setText(String.valueOf(broadcast));
                if (statSkipped != null) statSkipped.setText(String.valueOf(skipped));
            } else {
                if (statReceived != null) statReceived.setText("0");
                if (statBroadcast != null) statBroadcast.setText("0");
                if (statSkipped != null) statSkipped.setText("0");
            }
        } catch (Exception e) {}
    }

    public final void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        TextView emptyTitle = emptyView.findViewById(R.id.emptyTitle);
        TextView emptyHint = emptyView.findViewById(R.id.emptyHint);

        // Search takes precedence: with a query, the no-results message is shown even when other
        // filters are active as well.
        if (!searchQuery.isEmpty()) {
            emptyTitle.setText("未找到相关内容");
            emptyHint.setText("没有找到包含「" + searchQuery + "」的记录\n\n请检查搜索关键词或清除筛选条件");
            settingsButton.setVisibility(View.GONE);
        } else if (timeFilter == -1 && appFilter == null && ruleFilter == null && filterType == -1) {
            emptyTitle.setText("暂无播报记录");
            emptyHint.setText("请按照以下步骤设置：\n\n第一步：在「设置」页面开启通知监听服务\n\n第二步：前往「关键词」页面添加播报规则");
            settingsButton.setVisibility(View.VISIBLE);
        } else {
            emptyTitle.setText("该筛选条件下无记录");
            String filterDesc = "当前筛选条件：\n";
            if (timeFilter != -1) {
                // Any non-0, non-1 timeFilter is described here as the last seven days, unlike the
                // chip, which goes blank for unknown values.
                String timeLabel = timeFilter == 0 ? "今天" : timeFilter == 1 ? "昨天" : "最近7天";
                filterDesc += "· 时间：" + timeLabel + "\n";
            }
            if (appFilter != null) filterDesc += "· 应用：" + appFilter + "\n";
            if (ruleFilter != null) filterDesc += "· 规则：" + ruleFilter + "\n";
            if (filterType == 0) filterDesc += "· 类型：普通\n";
            else if (filterType == 1) filterDesc += "· 类型：AI\n";
            emptyHint.setText(filterDesc);
            settingsButton.setVisibility(View.GONE);
        }
        // The shared list is emptied and the adapter told the total is zero, so no stale rows stay
        // behind the empty view.
        shownItems.clear();
        adapter.setItems(shownItems, 0);
    }

    public final List<JSONObject> getFilteredItems() {
        List<JSONObject> result = new ArrayList<>();
        try {
            JSONArray history = getHistory();
            java.util.Calendar today = java.util.Calendar.getInstance();
            // Today's and yesterday's month-day strings are built once per call with the same
            // two-digit format the day filters compare against.
            String todayStr = String.format(Locale.getDefault(), "%02d-%02d",
                    today.get(java.util.Calendar.MONTH) + 1, today.get(java.util.Calendar.DAY_OF_MONTH));
            java.util.Calendar yesterday = (java.util.Calendar) today.clone();
            yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
            String yesterdayStr = String.format(Locale.getDefault(), "%02d-%02d",
                    yesterday.get(java.util.Calendar.MONTH) + 1, yesterday.get(java.util.Calendar.DAY_OF_MONTH));

            for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.getJSONObject(i);
                String filterMode = item.optString("filter_mode", "");
                String itemDate = item.optString("date", "");

                // The type filter is applied first, then time, app, rule and search; a record must
                // pass all of them to be kept.
                if (filterType == 0 && "ai".equals(filterMode)) continue;
                if (filterType == 1 && !"ai".equals(filterMode)) continue;

                if (timeFilter == 0 && !itemDate.equals(todayStr)) continue;
                if (timeFilter == 1 && !itemDate.equals(yesterdayStr)) continue;
                if (timeFilter == 7 && !isWithinLastWeek(itemDate, todayStr)) continue;

                if (appFilter != null) {
                    String pkg = item.optString("pkg", "");
                    String appName = item.optString("app", "");
                    // The same label fallback as the app dialog, so the label the user picked
                    // matches the record it came from.
                    if (appName.isEmpty()) appName = NotifyUtils.getAppLabel(requireContext(), pkg);
                    // Same fallback as the app filter dialog
                    if (appName.isEmpty()) appName = pkg;
                    if (!appFilter.equals(appName)) continue;
                }

                if (ruleFilter != null) {
                    String ruleName = item.optString("rule_name", "");
                    if (!ruleFilter.equals(ruleName)) continue;
                }

                // Search is a lowercase substring test on the stored title, text and app fields; a
                // label resolved only from the package is not searched.
                if (!searchQuery.isEmpty()) {
                    String titleField = item.optString("title", "").toLowerCase();
                    String textField = item.optString("text", "").toLowerCase();
                    String appField = item.optString("app", "").toLowerCase();
                    if (!titleField.contains(searchQuery) && !textField.contains(searchQuery)
                            && !appField.contains(searchQuery)) continue;
                }

                result.add(item);
            }
        } catch (Exception e) {}
        return result;
    }

    public final void updateTabStyles() {
        // Every tab is reset to the inactive style first, so exactly one tab ends up highlighted.
        int inactiveColor = ContextCompat.getColor(requireContext(), R.color.tabInactive);
        tabAll.setTextColor(inactiveColor);
        tabAll.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        tabNormal.setTextColor(inactiveColor);
        tabNormal.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        tabAi.setTextColor(inactiveColor);
        tabAi.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        TextView activeTab;
        int color;

        if (filterType == 0) {
            activeTab = tabNormal;
            color = ContextCompat.getColor(requireContext(), R.color.colorPrimary);
        } else if (filterType == 1) {
            activeTab = tabAi;
            color = ContextCompat.getColor(requireContext(), R.color.aiAccent);
        } else {
            activeTab = tabAll;
            color = ContextCompat.getColor(requireContext(), R.color.colorPrimary);
        }

        activeTab.setTextColor(color);
        activeTab.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        // The indicator is moved in a posted task because the tab's width and left edge are zero
        // until it has been laid out; a width still zero leaves the indicator where it was.
        activeTab.post(() -> {
            int width = activeTab.getWidth();
            if (width > 0) {
                filterIndicator.getLayoutParams().width = width;
                filterIndicator.setTranslationX(activeTab.getLeft());
                filterIndicator.requestLayout();
            }
        });
    }

    public final void onTimeFilterSelected(int[] values, DialogInterface dialog, int which) {
        timeFilter = values[which];
        // Single-choice taps do not close the dialog by themselves, so it is dismissed here before
        // the list refreshes.
        dialog.dismiss();
        updateFilterChips();
        refreshList();
    }

    public final void onFilterTypeSelected(DialogInterface dialog, int which) {
        // Index 0 opens the time dialog, 1 the app dialog, and any other index the rule dialog.
        if (which == 0) showTimeFilterDialog();
        else if (which == 1) showAppFilterDialog();
        else showRuleFilterDialog();
    }

    public final void onClearConfirmed(DialogInterface dialog, int which) {
        // Clearing also drops the today counters and zeroes the unread count; updating the badge
        // is best effort.
        prefs.edit().remove("notification_history").remove("today_count")
                .remove("today_date").putInt("history_unread_count", 0).apply();
        try { NotificationService.updateUnreadBadge(requireContext()); } catch (Exception e) {}
        cacheStale = true;
        refreshList();
        Toast.makeText(requireContext(), "已清空", Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives the filtered list captured when the export dialog opened, even if the filters
     * changed since.
     */
    public final void onPdfExportConfirmed(List<JSONObject> items, DialogInterface dialog, int which) {
        exportPdf(items);
    }

    public final void onCsvMaskedConfirmed(List<JSONObject> items, DialogInterface dialog, int which) {
        exportCsv(items, true);
    }

    public final void onCsvRawConfirmed(List<JSONObject> items, DialogInterface dialog, int which) {
        exportCsv(items, false);
    }

    public final void onAppFilterSelected(String[] apps, DialogInterface dialog, int which) {
        appFilter = apps[which];
        dialog.dismiss();
        updateFilterChips();
        refreshList();
    }

    public final void onAppFilterCleared(DialogInterface dialog, int which) {
        appFilter = null;
        // Reached from the dialog's negative button, which closes the dialog on its own.
        updateFilterChips();
        refreshList();
    }

    public final void onRuleFilterSelected(String[] rules, DialogInterface dialog, int which) {
        ruleFilter = rules[which];
        dialog.dismiss();
        updateFilterChips();
        refreshList();
    }

    public final void onRuleFilterCleared(DialogInterface dialog, int which) {
        ruleFilter = null;
        updateFilterChips();
        refreshList();
    }

    public final void openAppFromDialog(String pkg, String appName, String title, String text, DialogInterface dialog, int which) {
        openSourceApp(pkg, appName, title, text);
    }

    public final void copyContent(String text, String title, DialogInterface dialog, int which) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // Copies the text when there is any, otherwise the title.
        android.content.ClipData clip = android.content.ClipData.newPlainText("播报内容", text.isEmpty() ? title : text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(requireContext(), "已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    public final void deleteItem(JSONObject item, DialogInterface dialog, int which) {
        // The deleted toast is shown whether or not removeItem found a matching stored entry.
        removeItem(item);
        Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
    }
}
