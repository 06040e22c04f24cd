/*
 * Shows a paged, searchable grid of launchable installed apps with a checkbox on each, and lets
 * the user choose a set of package names. The app list is built on a background executor and
 * handed to the main thread, which filters it by the search text and shows it 30 rows at a time,
 * adding rows as the user scrolls. The chosen set either goes back to the calling activity as a
 * result extra (picker mode) or is saved to shared preferences. Back asks before leaving with
 * changes, while the close button keeps them without asking.
 */
package com.zenmevik;

import app.history.LayoutIds;
import app.history.ResourceIds;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The intent extra "rule_picker" chooses between two modes for the whole session: returning the
 * selection to the caller, or persisting it under "allowed_apps".
 */
public class AppManageActivity extends AppCompatActivity {

    /**
     * Rows shown per page, so with 75 matches the pages cover indices 0–29, 30–59 and 60–74.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Runs the installed-app scan off the main thread and is shut down in onDestroy.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public SharedPreferences prefs;
    public RecyclerView appList;
    public EditText searchInput;
    public Button selectAllButton;
    public Button saveButton;
    public TextView selectedCountView;
    public TextView statusView;
    public View emptyView;
    /**
     * Live selection edited by checkboxes and select-all; originalSelection is the snapshot from
     * start-up that onBackPressed compares against to detect changes.
     */
    public Set<String> selectedPackages;
    public Set<String> originalSelection;
    public boolean pickerMode = false;
    public List<AppInfo> allApps = new ArrayList<>();
    public List<AppInfo> filteredApps = new ArrayList<>();
    /**
     * Index of the last page loaded so far; loading guards against re-entry and hasMorePages stops
     * further appends once the end of filteredApps is reached.
     */
    public int pageIndex = 0;
    public boolean loading = false;
    public boolean hasMorePages = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_app_manage);

        prefs = getSharedPreferences("ZenmeVikPrefs", MODE_PRIVATE);
        pickerMode = getIntent().getBooleanExtra("rule_picker", false);
        appList = findViewById(ResourceIds.app_list);
        searchInput = findViewById(ResourceIds.search_input);
        selectAllButton = findViewById(ResourceIds.select_all_button);
        saveButton = findViewById(ResourceIds.save_button);
        selectedCountView = findViewById(ResourceIds.selected_count);
        statusView = findViewById(ResourceIds.status_text);
        emptyView = findViewById(ResourceIds.empty_view);

        ImageButton closeButton = findViewById(ResourceIds.close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClicked);
        }

        if (pickerMode) {
            // A missing extra gives an empty starting selection rather than null, so later
            // contains and equals calls always have a set to work on.
            String[] selected = getIntent().getStringArrayExtra("selected_apps");
            if (selected != null) {
                originalSelection = new HashSet<>(Arrays.asList(selected));
            } else {
                originalSelection = new HashSet<>();
            }
            selectedPackages = new HashSet<>(originalSelection);

            TextView title = findViewById(ResourceIds.title);
            if (title != null) {
                title.setText("选择收听APP");
            }
        } else {
            // The stored set is copied twice so that edits to selectedPackages never change the
            // instance held by the preferences or the baseline snapshot.
            Set<String> saved = prefs.getStringSet("allowed_apps", new HashSet<>());
            originalSelection = new HashSet<>(saved);
            selectedPackages = new HashSet<>(saved);
        }
        selectedCountView.setText("已选 " + selectedPackages.size() + " 个APP");

        // GridLayoutManager extends LinearLayoutManager, which is why the scroll listener's cast
        // below succeeds.
        appList.setLayoutManager(new GridLayoutManager(this, 3));
        // Both buttons stay disabled until onAppsLoaded runs, so neither can act on the empty list
        // that exists before the scan finishes.
        selectAllButton.setEnabled(false);
        saveButton.setEnabled(false);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        // Load the next page when scrolled down near the end of the list
        appList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    if (!loading && hasMorePages) {
                        // Loads ahead with five rows to spare: with 12 visible children starting
                        // at position 15 and 30 items loaded, 27 >= 25 triggers the next page.
                        if (visibleItemCount + firstVisibleItem >= totalItemCount - 5) {
                            loadNextPage();
                        }
                    }
                }
            }
        });

        loadAppsAsync();
        setupListeners();
    }

    public final void setupListeners() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke restarts paging; filterApps resets these again and rebuilds the
                // adapter from the first page.
                pageIndex = 0;
                hasMorePages = true;
                filterApps(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        selectAllButton.setOnClickListener(this::toggleSelectAll);
        saveButton.setOnClickListener(this::onSaveClicked);
    }

    public final void loadAppsAsync() {
        statusView.setText("正在加载...");
        // Only the scan runs on the executor; all view updates come back through mainHandler.
        executor.execute(this::loadInstalledApps);
    }

    /**
     * Keeps only packages that have a launch intent, so services and libraries without a launcher
     * entry are left out.
     */
    public final void loadInstalledApps() {
        PackageManager pm = getPackageManager();
        List<android.content.pm.ApplicationInfo> packages = pm.getInstalledApplications(0);
        List<AppInfo> apps = new ArrayList<>();

        for (android.content.pm.ApplicationInfo appInfo : packages) {
            Intent launchIntent = pm.getLaunchIntentForPackage(appInfo.packageName);
            if (launchIntent != null) {
                String label = pm.getApplicationLabel(appInfo).toString();
                AppInfo app = new AppInfo(appInfo.packageName, label, appInfo.loadIcon(pm));
                apps.add(app);
            }
        }

        // Sorted once by label, ignoring case, so every filtered list and page keeps alphabetical
        // order.
        Collections.sort(apps, (a, b) -> a.label.compareToIgnoreCase(b.label));

        // Results are posted to the main looper because views and the list fields may only be
        // touched there.
        mainHandler.post(() -> onAppsLoaded(apps));
    }

    public final void onAppsLoaded(List<AppInfo> apps) {
        allApps = apps;
        // Applies whatever search text was typed while loading was in progress.
        filterApps(searchInput.getText().toString());
        selectAllButton.setEnabled(true);
        saveButton.setEnabled(true);
    }

    public final void filterApps(String query) {
        filteredApps.clear();
        // Matches on either label or package name; an empty query is contained in every string, so
        // it keeps all apps.
        String lowerQuery = query.toLowerCase(Locale.US);

        for (AppInfo app : allApps) {
            if (app.label.toLowerCase(Locale.US).contains(lowerQuery) ||
                    app.packageName.toLowerCase(Locale.US).contains(lowerQuery)) {
                filteredApps.add(app);
            }
        }

        pageIndex = 0;
        hasMorePages = true;
        showFirstPage();
    }

    public final void showFirstPage() {
        int start = pageIndex * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, filteredApps.size());
        List<AppInfo> page = filteredApps.subList(start, end);
        // With 75 matches the first page ends at 30, so hasMorePages is true; with 20 it ends at
        // 20 and is false.
        hasMorePages = end < filteredApps.size();

        statusView.setText("已显示 " + end + " / " + filteredApps.size() + " 个APP");

        // A new adapter replaces any rows from an earlier search, and the select-all label is
        // chosen from the count of selected apps among all matches, not just the visible rows.
        AppListAdapter adapter = new AppListAdapter(page);
        appList.setAdapter(adapter);
        int count = countSelectedApps();
        selectedCountView.setText("已选 " + count + " / " + filteredApps.size());
        selectAllButton.setText(count >= filteredApps.size() && !filteredApps.isEmpty() ? "取消全选" : "全选");
    }

    public final void loadNextPage() {
        if (loading || !hasMorePages) {
            return;
        }

        loading = true;
        // The page index is advanced before the bounds check, and both flags are cleared again on
        // the early return so scrolling cannot get stuck with loading set.
        pageIndex++;

        int start = pageIndex * PAGE_SIZE;
        if (start >= filteredApps.size()) {
            hasMorePages = false;
            loading = false;
            return;
        }

        int end = Math.min(start + PAGE_SIZE, filteredApps.size());
        List<AppInfo> nextPage = filteredApps.subList(start, end);
        // For 75 matches, page 2 covers 60–75 and leaves hasMorePages false, so later scrolls do
        // nothing.
        hasMorePages = end < filteredApps.size();

        statusView.setText("已显示 " + end + " / " + filteredApps.size() + " 个APP");

        // Appends to the existing adapter instead of replacing it, so the scroll position is kept.
        AppListAdapter adapter = (AppListAdapter) appList.getAdapter();
        if (adapter != null) {
            adapter.appendPage(nextPage);
        }

        loading = false;
    }

    /**
     * Acts on every filtered app, including rows not yet scrolled into view; apps hidden by the
     * search keep their selection state.
     */
    public final void toggleSelectAll(View v) {
        if (filteredApps.isEmpty()) {
            return;
        }

        int selected = countSelectedApps();
        // Clears the selection only when all matches are already selected; a partial selection is
        // completed instead.
        if (selected >= filteredApps.size()) {
            for (AppInfo app : filteredApps) {
                selectedPackages.remove(app.packageName);
            }
        } else {
            for (AppInfo app : filteredApps) {
                selectedPackages.add(app.packageName);
            }
        }

        refreshPage();
    }

    /**
     * Counts only selections among the current matches, so packages selected under another search
     * are left out of this number.
     */
    public final int countSelectedApps() {
        int count = 0;
        for (AppInfo app : filteredApps) {
            if (selectedPackages.contains(app.packageName)) {
                count++;
            }
        }
        return count;
    }

    public final void refreshPage() {
        // Rebuild all loaded rows, through the current page, to show updated selection state
        int start = pageIndex * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, filteredApps.size());

        // If the current page is beyond the list, clamp to the last page
        if (start >= filteredApps.size()) {
            // Moves the page index back when the list has shrunk, for example 20 matches with
            // pageIndex 1: (20−1)/30 = 0, so end becomes 20; an empty list also gives page 0 and
            // end 0.
            pageIndex = Math.max(0, (filteredApps.size() - 1) / PAGE_SIZE);
            start = pageIndex * PAGE_SIZE;
            end = Math.min(start + PAGE_SIZE, filteredApps.size());
        }

        // Starts from index 0 so that every page already scrolled through is shown again, not only
        // the last one.
        List<AppInfo> page = filteredApps.subList(0, end);
        hasMorePages = end < filteredApps.size();

        AppListAdapter adapter = new AppListAdapter(page);
        appList.setAdapter(adapter);
        int count = countSelectedApps();
        selectedCountView.setText("已选 " + count + " / " + filteredApps.size());
        selectAllButton.setText(count >= filteredApps.size() && !filteredApps.isEmpty() ? "取消全选" : "全选");
        statusView.setText("已显示 " + end + " / " + filteredApps.size() + " 个APP");
    }

    public final void onSaveClicked(View v) {
        if (pickerMode) {
            // Return selected apps to the previous activity
            Intent resultIntent = new Intent();
            // The caller receives the whole selection as a string array under the same
            // "selected_apps" key it sent in.
            resultIntent.putExtra("selected_apps", selectedPackages.toArray(new String[0]));
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            // Save to preferences
            prefs.edit().putStringSet("allowed_apps", new HashSet<>(selectedPackages)).apply();
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public final void onCloseClicked(View v) {
        // The close button keeps changes without asking, unlike the back button.
        saveAndFinish();
    }

    public final void saveAndFinish() {
        if (pickerMode) {
            // Return selected apps to the previous activity
            Intent resultIntent = new Intent();
            resultIntent.putExtra("selected_apps", selectedPackages.toArray(new String[0]));
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            // Save to preferences
            prefs.edit().putStringSet("allowed_apps", new HashSet<>(selectedPackages)).apply();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (pickerMode) {
            // In picker mode, check if there are changes to save
            if (!originalSelection.equals(selectedPackages)) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("是否保存更改？")
                    .setMessage("APP选择列表已修改，是否保存？")
                    .setPositiveButton("保存", (dialog, which) -> onPickerSaveDialogSave(dialog, which))
                    .setNegativeButton("放弃", (dialog, which) -> onPickerSaveDialogDiscard(dialog, which))
                    .setNeutralButton("取消", null)
                    .show();
            } else {
                finish();
            }
        } else {
            // Otherwise, check for changes
            if (!originalSelection.equals(selectedPackages)) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("是否保存更改？")
                    .setMessage("APP选择列表已修改，是否保存？")
                    .setPositiveButton("保存", (dialog, which) -> onSaveDialogSave(dialog, which))
                    .setNegativeButton("放弃", (dialog, which) -> onSaveDialogDiscard(dialog, which))
                    .setNeutralButton("取消", null)
                    .show();
            } else {
                finish();
            }
        }
    }

    /**
     * Goes through saveAndFinish, which in this mode returns the selection as the activity result.
     */
    public final void onPickerSaveDialogSave(DialogInterface dialog, int which) {
        // Save and return apps to previous activity
        saveAndFinish();
    }

    /**
     * Finishes without calling setResult, so the caller gets no selection back.
     */
    public final void onPickerSaveDialogDiscard(DialogInterface dialog, int which) {
        // Discard changes and exit
        finish();
    }

    /**
     * Writes the selection to preferences without the toast shown by the save button.
     */
    public final void onSaveDialogSave(DialogInterface dialog, int which) {
        // Save to preferences
        saveAndFinish();
    }

    public final void onSaveDialogDiscard(DialogInterface dialog, int which) {
        // Discard changes and exit
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts a scan that is still running when the activity goes away.
        executor.shutdownNow();
    }

    /**
     * Holds what one row needs; the icon is loaded once during the scan so binding does no
     * PackageManager work.
     */
    public static class AppInfo {
        public String packageName;
        public String label;
        public android.graphics.drawable.Drawable icon;

        public AppInfo(String packageName, String label, android.graphics.drawable.Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }
    }

    public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
        public final List<AppInfo> items;

        public AppListAdapter(List<AppInfo> items) {
            // The page is copied because subList returns a view of filteredApps; without the copy,
            // appendPage would insert into filteredApps itself.
            this.items = new ArrayList<>(items);
        }

        /**
         * Notifies only the added range so rows already shown are not rebound.
         */
        public void appendPage(List<AppInfo> newItems) {
            int start = items.size();
            items.addAll(newItems);
            notifyItemRangeInserted(start, newItems.size());
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.item_app, parent, false);
            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            AppInfo app = items.get(position);
            holder.appIcon.setImageDrawable(app.icon);
            holder.appLabel.setText(app.label);

            // The old listener is removed first because holders are reused; otherwise setChecked
            // would fire the previous row's listener and change the selection for another app.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectedPackages.contains(app.packageName));

            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    selectedPackages.add(app.packageName);
                } else {
                    selectedPackages.remove(app.packageName);
                }
                // Only the count text is updated here; the select-all label keeps its old text
                // until the page is rebuilt.
                selectedCountView.setText("已选 " + countSelectedApps() + " / " + filteredApps.size());
            });

            holder.itemView.setOnClickListener(v -> {
                // Tapping anywhere on the row toggles the checkbox, which fires the listener above
                // and updates the selection.
                holder.checkBox.toggle();
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class AppViewHolder extends RecyclerView.ViewHolder {
            public ImageView appIcon;
            public TextView appLabel;
            public CheckBox checkBox;

            public AppViewHolder(View itemView) {
                super(itemView);
                appIcon = itemView.findViewById(ResourceIds.app_icon);
                appLabel = itemView.findViewById(ResourceIds.app_label);
                checkBox = itemView.findViewById(ResourceIds.app_checkbox);
            }
        }
    }
}
