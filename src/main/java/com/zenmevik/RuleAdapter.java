package com.zenmevik;

import app.history.LayoutIds;
import app.history.ResourceIds;
import app.history.SpeechRule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RuleAdapter extends RecyclerView.Adapter<RuleAdapter.RuleViewHolder> {
    public CustomSignalManager resolver;
    public List<SpeechRule> items;
    public RuleListener listener;

    public interface RuleListener {
        void onRuleClick(SpeechRule rule);
        void onRuleToggle(SpeechRule rule, boolean enabled);
        void onRuleLongPress(SpeechRule rule);
    }

    public RuleAdapter(List<SpeechRule> items, RuleListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public void setResolver(CustomSignalManager resolver) { this.resolver = resolver; }

    @Override
    public RuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.itemRule, parent, false);
        return new RuleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RuleViewHolder holder, int position) {
        SpeechRule rule = items.get(position);
        holder.titleView.setText(rule.getName());

        String sourceType = rule.getSourceType();
        // The team source gets its own badge; any unknown source type hides the badge.
        boolean isTeam = "team".equals(sourceType);
        if ("official_template".equals(sourceType)) {
            holder.badgeView.setText("☁ 云规则");
            holder.badgeView.setVisibility(View.VISIBLE);
        } else if ("user_shared".equals(sourceType)) {
            holder.badgeView.setText("🤝 共享");
            holder.badgeView.setVisibility(View.VISIBLE);
        } else if (isTeam) {
            holder.badgeView.setText("🏢 团队");
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
        }

        // The app part is always appended first, so the separator checks below always find text
        // and the fallback text at the end is never shown.
        StringBuilder sb = new StringBuilder();

        if (rule.getAppPackages() != null && !rule.getAppPackages().isEmpty()) {
            sb.append("📱").append(rule.getAppPackageSummary());
        } else {
            sb.append("📱未选择APP");
        }

        if (rule.getSpeechMode() != null && !rule.getSpeechMode().isEmpty()) {
            if (sb.length() > 0) sb.append("  |  ");
            sb.append("🔊").append(rule.getSpeechModeLabel());
        }

        if (rule.getKeywords() != null && !rule.getKeywords().isEmpty()) {
            if (sb.length() > 0) sb.append("  |  ");
            sb.append("关键词：").append(rule.getKeywordSummary());
            String strategyLabel = rule.getMatchStrategyLabel();
            // The broad strategy is the usual default, so only other strategies are shown after
            // the keywords.
            if (strategyLabel != null && !strategyLabel.isEmpty() && !"宽泛匹配".equals(strategyLabel)) {
                sb.append("（").append(strategyLabel).append("）");
            }
        }

        // Signals are listed only when the rule uses them and has at least one; the resolver may
        // still be null if setResolver was never called.
        if (rule.isUseSignal() && rule.getSignals() != null && !rule.getSignals().isEmpty()) {
            if (sb.length() > 0) sb.append("  |  ");
            sb.append("🔍").append(rule.getSignalSummary(resolver));
        }

        if (rule.isUseAI()) {
            if (sb.length() > 0) sb.append("  |  ");
            sb.append("🤖AI判断");
        }

        if (sb.length() == 0) sb.append("未配置（点击编辑）");

        holder.summaryView.setText(sb.toString());

        // The tag holds the bound position, which goes stale if items move without a rebind.
        holder.enabledSwitch.setTag(position);
        // Detach the old listener so re-binding does not fire a toggle.
        holder.enabledSwitch.setOnCheckedChangeListener(null);
        holder.enabledSwitch.setChecked(rule.isEnabled());
        holder.enabledSwitch.setEnabled(true);
        holder.enabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The lambda captures the rule bound here, not a position, so it acts on the rule
            // shown when it was bound.
            if (listener != null) listener.onRuleToggle(rule, isChecked);
        });
        holder.itemView.setOnClickListener(v -> { if (listener != null) listener.onRuleClick(rule); });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onRuleLongPress(rule);
            // Returning true consumes the long press so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() { return items == null ? 0 : items.size(); }

    public void setRules(List<SpeechRule> newItems) {
        // The adapter keeps the caller's list, and any change to it needs a notify call.
        this.items = newItems;
        notifyDataSetChanged();
    }

    public static class RuleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView summaryView;
        public TextView badgeView;
        public SwitchCompat enabledSwitch;

        public RuleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ResourceIds.ruleTitle);
            summaryView = itemView.findViewById(ResourceIds.ruleSummary);
            badgeView = itemView.findViewById(ResourceIds.ruleBadge);
            enabledSwitch = itemView.findViewById(ResourceIds.ruleSwitch);
        }
    }
}
