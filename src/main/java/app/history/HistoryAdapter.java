/*
 * Feeds a RecyclerView with notification-history rows held as JSONObjects, plus one trailing
 * footer row while fewer entries are loaded than the reported total. The setItems methods replace
 * the list, recompute hasMore from the total and reset loading; getItemCount and getItemViewType
 * then reserve the slot after the last item for the footer. Row holders are inner classes that
 * read the adapter's showActions, statusMap and listeners at bind or click time, so setting these
 * before a refresh decides how rows look and where likes, dislikes and taps are sent.
 */
package app.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通知历史列表适配器 — 带加载更多页脚
 */
public class HistoryAdapter extends RecyclerView.Adapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    /**
     * Each element must be a JSONObject, because onBindViewHolder casts it; the reference is final
     * and the setters clear and refill it in place.
     */
    public final List items;
    /**
     * Derived in the setters as loaded count below total; when true one extra footer row is
     * counted.
     */
    public boolean hasMore = false;
    public boolean loading = false;
    public int total = 0;

    public Callback callback;
    public OnItemClickListener itemClickListener;
    public OnFeedbackListener feedbackListener;
    public boolean showActions = false;
    public Map<String, Integer> statusMap = null;

    public interface Callback {
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnFeedbackListener {
        void onFeedback(int position, JSONObject item, boolean accept);
    }

    public HistoryAdapter(List initialItems) {
        // Copied, so later changes to the caller's list do not alter what the adapter shows.
        this.items = new ArrayList<>(initialItems);
    }

    public void setItemsAndTotal(List newItems, int total) {
        this.items.clear();
        this.items.addAll(newItems);
        this.total = total;
        // E.g. 20 rows with total 45 gives hasMore true and 21 rows counting the footer; 45 of 45,
        // or any total at or below the loaded count, gives false and no footer.
        this.hasMore = items.size() < total;
        this.loading = false;
        // Full refresh, because both the item count and whether a footer exists can change.
        notifyDataSetChanged();
    }

    public void setItems(List newItems, int total) {
        this.items.clear();
        this.items.addAll(newItems);
        this.total = total;
        this.hasMore = newItems.size() < total;
        this.loading = false;
        notifyDataSetChanged();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        // Only the footer shows loading state, and it is the last row only when hasMore; without a
        // footer the flag is just stored for the next bindFooter.
        if (hasMore)
            notifyItemChanged(getItemCount() - 1);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setFeedbackListener(OnFeedbackListener listener) {
        this.feedbackListener = listener;
    }

    /** 注入反馈状态映射表（key=PiiRedactor.redactAndHash(text), value=1/0） */
    public void setStatusMap(Map<String, Integer> statusMap) {
        this.statusMap = statusMap;
    }

    /** 控制是否显示反馈按钮 */
    public void setShowActions(boolean show) {
        this.showActions = show;
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Position items.size() exists only when the footer is counted, so every other position is
        // an item row.
        return (hasMore && position == items.size()) ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class, which follows the view type chosen in
        // onCreateViewHolder.
        if (holder instanceof LoadMoreViewHolder) {
            ((LoadMoreViewHolder) holder).bindFooter(loading, items.size(), total);
        } else if (holder instanceof ItemViewHolder) {
            JSONObject item = (JSONObject) items.get(position);
            ((ItemViewHolder) holder).bind(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            // attachToRoot is false because RecyclerView attaches the view itself; the parent only
            // supplies layout params.
            View view = inflater.inflate(LayoutIds.itemLoadMore, parent, false);
            return new LoadMoreViewHolder(view);
        } else {
            View view = inflater.inflate(LayoutIds.itemHistory, parent, false);
            return new ItemViewHolder(view);
        }
    }

    /** 内部 ViewHolder — 非 static，可直接访问 HistoryAdapter.this */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public TextView appText;
        public TextView timeText;
        public TextView ruleText;
        public View accentBar;
        public View unreadDot;
        public View feedbackRow;
        public TextView likeButton;
        public TextView dislikeButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(ResourceIds.itemTitle);
            appText = itemView.findViewById(ResourceIds.itemApp);
            timeText = itemView.findViewById(ResourceIds.itemTime);
            ruleText = itemView.findViewById(ResourceIds.itemRule);
            accentBar = itemView.findViewById(ResourceIds.itemAccentBar);
            unreadDot = itemView.findViewById(ResourceIds.itemUnreadDot);
            feedbackRow = itemView.findViewById(ResourceIds.itemFeedbackRow);
            likeButton = itemView.findViewById(ResourceIds.feedbackLike);
            dislikeButton = itemView.findViewById(ResourceIds.feedbackDislike);

            // The position is looked up when the click happens, not captured here, because rows
            // move after binding.
            itemView.setOnClickListener(this::onItemClick);
        }

        public void bind(JSONObject item) {
            String title = item.optString("title", "");
            String text = item.optString("text", "");
            // Title and text join as "title: text", or title alone when text is empty.
            String content = title;
            if (!text.isEmpty())
                content += ": " + text;
            // Caps the line at 60 characters: a 40-char title with 30-char text gives 72, cut to
            // 57 plus three dots.
            if (content.length() > 60)
                content = content.substring(0, 57) + "...";

            titleText.setText(content);

            String appName = item.optString("app", "");
            // Falls back to the package name, then to a fixed placeholder when neither key is
            // present.
            if (appName.isEmpty())
                appName = item.optString("pkg", "未知");
            appText.setText(appName);

            String dateStr = item.optString("date", "");
            String timeStr = item.optString("time", "");
            // When both date and time are missing the view shows a single space.
            timeText.setText(dateStr + " " + timeStr);

            String mode = item.optString("filter_mode", "");
            String rule = item.optString("rule_name", "");
            // With no rule name the tag shows only the mode label; a named rule is cut to 12 chars
            // plus an ellipsis and prefixed in ai mode, so a 15-char name becomes "AI·" + 12 chars
            // + "…".
            if (rule.isEmpty()) {
                rule = "ai".equals(mode) ? "AI" : "命中";
            } else {
                if (rule.length() > 12)
                    rule = rule.substring(0, 12) + "…";
                if ("ai".equals(mode))
                    rule = "AI·" + rule;
            }
            ruleText.setText(rule);
            // Both branches set text colour, tag background and accent bar, so a recycled holder
            // never keeps the previous row's mode styling.
            if ("ai".equals(mode)) {
                ruleText.setTextColor(ContextCompat.getColor(itemView.getContext(), StringResIds.ruleAccentAi));
                ruleText.setBackgroundResource(DimenResIds.ruleTagAiBg);
                accentBar.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), StringResIds.ruleAccentAi));
            } else {
                ruleText.setTextColor(ContextCompat.getColor(itemView.getContext(), StringResIds.ruleAccentNormal));
                ruleText.setBackgroundResource(DimenResIds.ruleTagNormalBg);
                accentBar.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), StringResIds.ruleAccentNormal));
            }

            // A missing read key counts as read, so the unread dot stays hidden.
            boolean isRead = item.optBoolean("read", true);

            // Each branch resets dot visibility and typeface for the same recycling reason.
            if (isRead) {
                unreadDot.setVisibility(View.GONE);
                titleText.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.NORMAL);
            } else {
                unreadDot.setVisibility(View.VISIBLE);
                titleText.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            }

            bindFeedback(item);
        }

        public final void bindFeedback(JSONObject item) {
            if (!showActions) {
                feedbackRow.setVisibility(View.GONE);
                return;
            }
            feedbackRow.setVisibility(View.VISIBLE);

            // Uses the same hashed text key the status map is keyed by; a null map or missing key
            // leaves both buttons dimmed.
            String textKey = PiiRedactor.redactAndHash(item.optString("text", ""));
            Integer feedback = statusMap == null ? null : statusMap.get(textKey);
            // Value 1 highlights like and 0 highlights dislike; any other value dims both to 0.4
            // alpha.
            likeButton.setAlpha(feedback != null && feedback == 1 ? 1.0f : 0.4f);
            dislikeButton.setAlpha(feedback != null && feedback == 0 ? 1.0f : 0.4f);

            // Reassigned on every bind so the lambdas capture this row's item rather than one from
            // an earlier binding.
            likeButton.setOnClickListener(v -> onLikeClick(item, v));
            dislikeButton.setOnClickListener(v -> onDislikeClick(item, v));
        }

        public final void dispatchFeedback(JSONObject item, boolean accept) {
            if (feedbackListener == null)
                return;
            // NO_POSITION occurs while the row is being removed or a layout is pending; the event
            // is dropped then.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            feedbackListener.onFeedback(position, item, accept);
        }

        public final void onLikeClick(JSONObject item, View v) {
            dispatchFeedback(item, true);
        }

        public final void onDislikeClick(JSONObject item, View v) {
            dispatchFeedback(item, false);
        }

        public final void onItemClick(View v) {
            if (itemClickListener == null)
                return;
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(position);
            }
        }
    }

    /**
     * Static because it needs no adapter state; bindFooter receives the loading flag and counts as
     * arguments.
     */
    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        public TextView statusText;
        public ProgressBar progressBar;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            statusText = itemView.findViewById(ResourceIds.loadMoreText);
            progressBar = itemView.findViewById(ResourceIds.loadMoreProgress);
        }

        public void bindFooter(boolean loading, int loaded, int total) {
            if (loading) {
                statusText.setText("正在加载更多...");
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // Shows loaded against total, e.g. 20 / 45, inviting a tap to fetch the next page.
                statusText.setText("点击加载更多（已显示 " + loaded + " / " + total + "）");
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
