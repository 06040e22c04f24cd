/*
 * Shows a list of rule templates that can be filtered by industry and imported, with each row
 * showing whether that template has already been imported. Loading and importing go through
 * TemplateManager callbacks; the full list is kept in templates, and applyFilter derives the
 * visible subset from it and the selected chip. Imported state comes from a string set in
 * SharedPreferences, which the adapter caches and re-reads after each successful import. onCreate
 * has to build the chips and attach the adapter before loadTemplates, because its callback calls
 * applyFilter, which uses the adapter.
 */
package com.zenmevik;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 行业规则模板库页面
 *
 *  - 顶部行业分类药片，按行业过滤模板
 *  - 模板列表，可导入；已导入的模板显示为已启用
 *
 * 模板加载与导入由 TemplateManager 完成，结果回调到本页刷新 UI。
 */
public class TemplateListActivity extends AppCompatActivity {

    private TemplateManager templateStore;
    private TemplateAdapter adapter;
    private TextView emptyView;
    /**
     * The full unfiltered list from the last successful load. A failed load leaves it as it was,
     * so switching chips still filters the previous data.
     */
    private java.util.List<TemplateManager.TemplateInfo> templates = new java.util.ArrayList<>();

    private LinearLayout categoryBar;
    /**
     * Chip label "全部" is stored as "" here. Every other label is compared as-is against
     * TemplateInfo.industry.
     */
    private String selectedCategory = "";   // "" = 不过滤（全部显示）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_list);
        templateStore = new TemplateManager();

        emptyView = findViewById(R.id.template_empty);

        // 返回
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        // The retry button forces a refresh from the repository, while the first load in onCreate
        // passes false.
        findViewById(R.id.btn_empty_retry).setOnClickListener(this::onRetryClicked);

        // 行业分类药片
        categoryBar = findViewById(R.id.template_category_bar);
        buildCategoryChips();

        RecyclerView recycler = findViewById(R.id.template_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TemplateAdapter(this);
        recycler.setAdapter(adapter);

        loadTemplates(false);
    }

    private void onBackClicked(View v) { finish(); }
    private void onRetryClicked(View v) { loadTemplates(true); }

    private void loadTemplates(boolean forceRefresh) {
        emptyView.setText("加载中...");
        emptyView.setVisibility(View.VISIBLE);
        // While loading, the empty view shows a loading text. On failure it is hidden and only a
        // toast appears, so the list keeps showing whatever was there. On success applyFilter
        // decides whether the empty view comes back.
        templateStore.loadTemplatesOrRefresh("", (success, list, errorMessage) -> {
            emptyView.setVisibility(View.GONE);
            if (!success) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
            templates = list;
            applyFilter();
        }, forceRefresh);
    }

    /**
     * 行业分类药片（7 个）。
     */
    private void buildCategoryChips() {
        // Each chip's text doubles as its key. updateCategoryChips finds the active chip by
        // comparing the text, and onCategorySelected maps "全部" to the empty filter.
        String[] cats = new String[]{"全部", "销售", "客服", "物流", "运营", "管理", "其他"};
        for (String c : cats) {
            TextView tv = new TextView(this);
            tv.setText(c);
            tv.setTextSize(13f);
            tv.setPadding(28, 12, 28, 12);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 12, 0);
            tv.setLayoutParams(lp);
            // This neutral background is always overwritten by styleChip on the next line. At
            // build time selectedCategory is "", so only "全部" is styled active.
            tv.setBackgroundResource(R.drawable.category_chip_bg);
            styleChip(tv, c.equals(selectedCategory.isEmpty() ? "全部" : selectedCategory));
            tv.setOnClickListener(v -> onCategorySelected(c, v));
            categoryBar.addView(tv);
        }
    }

    private void onCategorySelected(String category, View v) {
        selectedCategory = category.equals("全部") ? "" : category;
        updateCategoryChips();
        applyFilter();
    }

    private void updateCategoryChips() {
        String sel = selectedCategory.isEmpty() ? "全部" : selectedCategory;
        // Assumes every child of the bar is a TextView added by buildCategoryChips; any other
        // child would fail the cast.
        for (int i = 0; i < categoryBar.getChildCount(); i++) {
            TextView tv = (TextView) categoryBar.getChildAt(i);
            styleChip(tv, tv.getText().toString().equals(sel));
        }
    }

    private void styleChip(TextView tv, boolean active) {
        if (active) {
            tv.setBackgroundResource(R.drawable.category_chip_active_bg);
            tv.setTextColor(0xFFFFFFFF);
        } else {
            tv.setBackgroundResource(R.drawable.category_chip_bg);
            tv.setTextColor(0xFF666666);
        }
    }

    /**
     * Builds a new list each time instead of filtering in place, so the templates list is never
     * changed. The industry match is exact and case-sensitive, and a template with a null industry
     * only shows under "全部".
     */
    private void applyFilter() {
        java.util.List<TemplateManager.TemplateInfo> filtered = new java.util.ArrayList<>();
        if (selectedCategory.isEmpty()) {
            filtered.addAll(templates);
        } else {
            for (TemplateManager.TemplateInfo t : templates) {
                if (selectedCategory.equals(t.industry)) filtered.add(t);
            }
        }
        adapter.setItems(filtered);
        emptyView.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        // The empty view is shown only for an empty filter result. Its text is replaced so the
        // loading message does not remain.
        if (filtered.isEmpty()) {
            emptyView.setText("该行业暂无模板");
        }
    }

    /**
     * 导入模板按钮回调。导入成功后重新读取已导入 ID 并刷新列表。
     */
    private void importTemplate(TemplateManager.TemplateInfo tpl) {
        // On success the imported ids are re-read from SharedPreferences before a full rebind, so
        // the imported template's row switches from the import button to the active button.
        templateStore.importTemplateAsync(this, tpl, (success, message) -> {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            if (success) {
                adapter.loadImportedIds();
                adapter.notifyDataSetChanged();
            }
        });
    }

    private class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;
        private java.util.List<TemplateManager.TemplateInfo> items = new java.util.ArrayList<>();
        /**
         * A copy of the stored set, because the set returned by getStringSet must not be modified.
         * onBindViewHolder reads it for each row.
         */
        private java.util.Set<String> importedIds = new java.util.HashSet<>();   // 已导入模板 ID 缓存

        TemplateAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            loadImportedIds();
        }

        void setItems(java.util.List<TemplateManager.TemplateInfo> list) {
            this.items = list;
            notifyDataSetChanged();
        }

        /** 从 SharedPreferences 读取已导入模板 ID 集合。 */
        private void loadImportedIds() {
            SharedPreferences sp = context.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
            // The prefs file and key here must match where imports are recorded. A missing key
            // gives an empty set, so every template shows as not imported.
            importedIds = new java.util.HashSet<>(sp.getStringSet("imported_template_ids", new java.util.HashSet<>()));
        }

        @NonNull
        @Override
        public TemplateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_template, parent, false);
            return new TemplateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TemplateViewHolder holder, int position) {
            TemplateManager.TemplateInfo tpl = items.get(position);
            holder.titleText.setText(tpl.name);           // 模板名
            // The industry goes into descText, while the description below goes into categoryText.
            holder.descText.setText(tpl.industry);        // 行业

            holder.usageText.setText("📥 " + tpl.useCount + " 人启用");

            // 描述行（为空则隐藏）
            if (tpl.description != null && !tpl.description.isEmpty()) {
                holder.categoryText.setText(tpl.description);
                holder.categoryText.setVisibility(View.VISIBLE);
            } else {
                holder.categoryText.setVisibility(View.GONE);
            }

            // 关键词行（最多显示 8 个，超出显示总数）
            if (!tpl.industryKeywords.isEmpty()) {
                // Shows at most 8 keywords. For example, 11 keywords show the first 8 joined by
                // "、" followed by " 等 11 个". Exactly 8 or fewer are listed in full with no count.
                String shown = tpl.industryKeywords.size() <= 8
                    ? String.join("、", tpl.industryKeywords)
                    : String.join("、", tpl.industryKeywords.subList(0, 8)) + " 等 " + tpl.industryKeywords.size() + " 个";
                holder.keywordsText.setText("关键词：" + shown);
                holder.keywordsText.setVisibility(View.VISIBLE);
            } else {
                holder.keywordsText.setVisibility(View.GONE);
            }

            // 关联规则行（告知导入后需到「关键词」页手动启用）
            if (!tpl.rules.isEmpty()) {
                holder.linkedRulesText.setText("⚠️ 关联规则：" + String.join("、", tpl.rules) + "（需到「关键词」页手动启用）");
                holder.linkedRulesText.setVisibility(View.VISIBLE);
            } else {
                holder.linkedRulesText.setVisibility(View.GONE);
            }

            // 导入按钮状态：已导入的隐藏导入按钮，显示已启用按钮
            boolean imported = importedIds.contains(tpl.id);
            holder.importButton.setVisibility(imported ? View.GONE : View.VISIBLE);
            holder.activeButton.setVisibility(imported ? View.VISIBLE : View.GONE);

            // Rebound on every bind, so a recycled holder's button always imports the template now
            // shown in it.
            holder.importButton.setOnClickListener(v -> onImportClicked(tpl, v));
        }

        private void onImportClicked(TemplateManager.TemplateInfo tpl, View v) {
            importTemplate(tpl);
        }

        @Override public int getItemCount() { return items.size(); }

        class TemplateViewHolder extends RecyclerView.ViewHolder {
            TextView titleText, descText, usageText, categoryText, keywordsText, linkedRulesText;
            Button importButton, activeButton;

            TemplateViewHolder(@NonNull View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.template_title);
                descText = itemView.findViewById(R.id.template_desc);
                usageText = itemView.findViewById(R.id.template_usage);
                categoryText = itemView.findViewById(R.id.template_category);
                keywordsText = itemView.findViewById(R.id.template_keywords);
                linkedRulesText = itemView.findViewById(R.id.template_linked_rules);
                importButton = itemView.findViewById(R.id.template_import_btn);
                activeButton = itemView.findViewById(R.id.template_active_btn);
            }
        }
    }
}
