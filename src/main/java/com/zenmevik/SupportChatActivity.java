/*
 * Runs a support chat screen: the user's text is posted to a remote endpoint, and the reply
 * appears as a bubble that can be rated. The whole conversation, including each reply's msgId and
 * rating, is stored in SharedPreferences as one JSON array. When the send button is tapped,
 * sendMessage appends and saves the user message, builds the recent-history payload and hands it
 * to the shared executor. requestReply then does a blocking POST, turns every outcome into reply
 * text and posts it back to the main thread, where addAssistantReply appends it and re-enables
 * sending. The messages list feeds both the adapter and persistence, and each change to it is
 * followed by saveHistory and an adapter notification. Votes update a message, save it and send
 * feedback through the same executor.
 */
package com.zenmevik;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 智能客服页。
 *
 *  - 首次打开自动问候
 *  - 多轮对话（history 上下文连续，会话永久保留）
 *  - 每条 AI 回复下方有"有用 / 没用"反馈按钮
 *  - 必要时显示"转人工"入口（复制客服微信号）
 *  - 对话持久化到本机，历史可回看
 *
 * 上下文策略：只带最近 12 条历史上云端。
 */
public class SupportChatActivity extends AppCompatActivity {

    private static final String TAG = "SupportChat";
    // AI 客服云端接口
    private static final String ENDPOINT =
        "https://support-cloud.example/ai-support";
    // 人工客服微信号（AI 无法解决时展示）
    private static final String HUMAN_WECHAT = "demo_support_wx";
    // 聊天历史持久化（本机）
    private static final String SP_HISTORY = "support_chat_history";
    /**
     * Holds the session id across app restarts; only startNewSession replaces it, so the server
     * sees one continuous session until the user clears the chat.
     */
    private static final String SP_SESSION = "support_session_id";
    // 发给模型的上下文：最近 12 条。
    private static final int CONTEXT_MESSAGES = 12;

    // 复用单条后台守护线程，线程名为 TAG。
    private static final ExecutorService executor =
        Executors.newSingleThreadExecutor(SupportChatActivity::newDaemonThread);

    private static Thread newDaemonThread(Runnable r) {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    }

    /**
     * One chat row, used both for rendering and as the unit stored by saveHistory/loadHistory. The
     * defaults for msgId, suggestHuman and rating match what loadHistory falls back to when a
     * stored field is missing.
     */
    private static class ChatMessage {
        String role;       // user / assistant
        String content;
        String msgId = ""; // assistant 消息的云端 id（反馈引用）
        boolean suggestHuman = false;
        String rating = ""; // ""未评 / up / down（assistant 消息）
        ChatMessage(String role, String content) { this.role = role; this.content = content; }
    }

    /**
     * The single source of rows for MessageAdapter and for persistence. It is only changed on the
     * main thread, including when replies arrive, which go through mainHandler.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    private RecyclerView messageList;
    private MessageAdapter messageAdapter;
    private EditText inputField;
    private TextView sendButton;

    private String sessionId = "";   // 会话 id（首次打开生成，清空对话时重新生成）
    /**
     * Set true when a request is dispatched and cleared only in addAssistantReply. Because
     * requestReply always posts a reply, even on failure, the flag is always released. While it is
     * true, sendMessage ignores taps.
     */
    private boolean sending = false;
    /**
     * Lets the worker thread hand results back to the UI thread, since views and messages must not
     * be touched off the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The chat page now open. A reply that comes back after a rotation or a reopen is added to
     * it, so it shows there and its next save keeps it.
     */
    private static SupportChatActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.activity_support_chat);

        // 会话永久保留：返回 App 后历史还在，由用户主动"清空对话"开新
        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // The first launch finds no stored id and creates one like "s_<androidId>_<millis>". When
        // getAndroidDeviceId returns "", this becomes "s__<millis>".
        sessionId = sp.getString(SP_SESSION, "");
        if (sessionId.isEmpty()) {
            sessionId = "s_" + getAndroidDeviceId() + "_" + System.currentTimeMillis();
            sp.edit().putString(SP_SESSION, sessionId).apply();
        }
        // History is loaded before the adapter is attached, so the first layout already shows
        // every restored row. The isEmpty check below also relies on it.
        loadHistory(sp);

        messageList = findViewById(R.id.recycler_messages);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        messageAdapter = new MessageAdapter();
        messageList.setAdapter(messageAdapter);

        inputField = findViewById(R.id.input_message);
        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this::onSendClicked);
        findViewById(R.id.btn_back_support).setOnClickListener(this::onCloseClicked);

        // 清空当前对话：清空本机记录并开一个新 session
        findViewById(R.id.btn_clear_chat).setOnClickListener(this::confirmClearChat);

        // 首次（无历史）才显示问候；已有历史则直接回到上次对话
        if (messages.isEmpty()) addGreeting();
        scrollToBottom();
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    private void addGreeting() {
        messages.add(new ChatMessage("assistant",
            "您好，我是小i通知智能客服 👋\n\n"
                + "可以问我：怎么开权限、怎么加规则、怎么测试播报、AI 判断怎么用、"
                + "免费额度还剩多少、套餐怎么开通、团队版怎么用等。\n\n"
                + "说「转人工」可随时联系人工客服。"));
        // Saved at once, so the greeting stays part of the stored history; on the next launch the
        // list is not empty and no new greeting is added.
        saveHistory();
        messageAdapter.notifyItemInserted(messages.size() - 1);
        scrollToBottom();
    }

    private void confirmClearChat(View v) {
        new AlertDialog.Builder(this)
            .setTitle("清空对话")
            .setMessage("将清空本机聊天记录并开始新会话，确定？")
            .setPositiveButton("清空", (d, w) -> startNewSession())
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Order matters here. Saving right after the clear writes "[]", then addGreeting appends and
     * saves again, so the stored history ends up holding just the new greeting under the new
     * session id.
     */
    private void startNewSession() {
        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        sessionId = "s_" + getAndroidDeviceId() + "_" + System.currentTimeMillis();
        sp.edit().putString(SP_SESSION, sessionId).apply();
        messages.clear();
        saveHistory();
        messageAdapter.notifyDataSetChanged();
        addGreeting();
    }

    private void onSendClicked(View v) { sendMessage(); }

    private void onCloseClicked(View v) { finish(); }

    private static final String PREF_NAME = "ZenmeVikPrefs";

    /**
     * Returns "" instead of null or throwing, so callers can always concatenate it into session
     * ids and request bodies.
     */
    private String getAndroidDeviceId(){ try{String id=Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);return id!=null?id:"";}catch(Exception e){return "";} }

    /** 从本地 SP 恢复聊天历史（含 msgId/rating，反馈状态跨启动保留）。 */
    private void loadHistory(SharedPreferences sp) {
        // Rows are appended in stored order. If parsing fails partway, the exception is swallowed
        // and the rows read so far stay in the list. A row with no role defaults to "assistant",
        // which renders it in the assistant bubble.
        try {
            JSONArray arr = new JSONArray(sp.getString(SP_HISTORY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                ChatMessage m = new ChatMessage(o.optString("role","assistant"), o.optString("content",""));
                m.msgId = o.optString("msgId", "");
                m.suggestHuman = o.optBoolean("suggestHuman", false);
                m.rating = o.optString("rating", "");
                messages.add(m);
            }
        } catch (Exception ignored) {}
    }

    /** 把当前会话落盘本地，app 重启/返回后历史仍在。 */
    private void saveHistory() {
        // Rewrites the whole array on every call instead of appending. The cost therefore grows
        // with conversation length, but the stored copy always matches the list exactly. apply()
        // writes asynchronously, so the UI does not wait.
        try {
            JSONArray arr = new JSONArray();
            for (ChatMessage m : messages) {
                JSONObject o = new JSONObject();
                o.put("role", m.role);
                o.put("content", m.content);
                o.put("msgId", m.msgId);
                o.put("suggestHuman", m.suggestHuman);
                o.put("rating", m.rating);
                arr.put(o);
            }
            getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                .putString(SP_HISTORY, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    private void scrollToBottom() {
        // Posted to the view so it runs after the pending insert has been laid out. Math.max keeps
        // the position at 0 for an empty list.
        messageList.post(() -> messageList.scrollToPosition(Math.max(0, messages.size() - 1)));
    }

    private void sendMessage() {
        String text = inputField.getText().toString().trim();
        // Whitespace-only input is dropped after trim. A tap while a reply is still pending is
        // also ignored, which keeps replies in step with questions.
        if (text.isEmpty() || sending) return;

        sending = true;
        sendButton.setEnabled(false);
        // The button is disabled and the field cleared before the network call, so the same text
        // cannot be sent twice.
        inputField.setText("");

        // 本地先放用户消息
        messages.add(new ChatMessage("user", text));
        saveHistory();
        messageAdapter.notifyItemInserted(messages.size() - 1);
        scrollToBottom();

        // 构造发给模型的上下文：最近 12 条（不含刚加的这条，那条作为 message 单独发）
        JSONArray history = new JSONArray();
        // The window ends one before the last index, because the last entry is the user message
        // just added and goes separately as "message". For example, with 20 messages start is
        // 20-1-12=7, and indices 7 through 18 (12 rows) are sent. With 3 messages start is 0, and
        // only indices 0 and 1 are sent.
        int start = Math.max(0, messages.size() - 1 - CONTEXT_MESSAGES);
        for (int i = start; i < messages.size() - 1; i++) {
            JSONObject h = new JSONObject();
            try { h.put("role", messages.get(i).role); h.put("content", messages.get(i).content); }
            catch (Exception ignored) {}
            history.put(h);
        }

        JSONObject body = new JSONObject();
        try {
            body.put("action", "chat");
            body.put("deviceId", getAndroidDeviceId());
            body.put("sessionId", sessionId);
            body.put("message", text);
            body.put("history", history);
        } catch (Exception ignored) {}
        // The body is fully built on the main thread before being handed off, so the worker never
        // reads messages or sessionId.
        executor.execute(() -> requestReply(body));
    }

    /** 工作线程：调 ai-support chat，回主线程挂回复气泡。 */
    private void requestReply(JSONObject body) {
        String reply; String msgId = ""; boolean suggestHuman = false;
        // Every path sets reply. If the server answers but ok is false, its error text is shown. A
        // failed connection or a non-2xx status, which makes getInputStream throw, gives the
        // network-failure text that includes the human contact id. Such replies have no msgId, so
        // their feedback bar stays hidden.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ServerUrls.resolve(ENDPOINT)).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            // The "\A" delimiter makes Scanner return the whole stream as one token. An empty body
            // gives "", which then fails JSON parsing and falls into the network-failure branch.
            Scanner s = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            String resp = s.hasNext() ? s.next() : "";
            s.close();
            JSONObject obj = new JSONObject(resp);
            if (obj.optBoolean("ok", false)) {
                reply = obj.optString("reply", "");
                msgId = obj.optString("msgId", "");
                suggestHuman = obj.optBoolean("suggestHuman", false);
            } else {
                reply = "服务暂时不可用：" + obj.optString("error", "未知错误");
            }
        } catch (Exception e) {
            reply = "网络异常，请稍后重试；紧急问题请添加客服微信 " + HUMAN_WECHAT;
        }
        final String fReply = reply == null ? "服务异常" : reply;
        final String fMsgId = msgId;
        final boolean fSuggest = suggestHuman;
        // UI work is posted back to the main looper. addAssistantReply runs there, on the open page
        // (this one if none is open), and is the only place that releases the sending lock.
        mainHandler.post(() -> (current != null ? current : this).addAssistantReply(fReply, fMsgId, fSuggest));
    }

    private void addAssistantReply(String text, String msgId, boolean suggestHuman) {
        // Sending is re-enabled before the reply is added, whether the reply is a real answer or
        // an error text.
        sending = false;
        sendButton.setEnabled(true);
        ChatMessage m = new ChatMessage("assistant", text);
        m.msgId = msgId;
        m.suggestHuman = suggestHuman;
        messages.add(m);
        saveHistory();
        messageAdapter.notifyItemInserted(messages.size() - 1);
        scrollToBottom();
    }

    private void copyWechatId() {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("wx", HUMAN_WECHAT));
            Toast.makeText(this, "已复制客服微信：" + HUMAN_WECHAT, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {}
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ChatViewHolder> {

        @NonNull
        @Override
        public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_message, parent, false);
            return new ChatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
            ChatMessage msg = messages.get(position);
            // Each row holds both bubbles and shows exactly one by role. A role that is neither
            // "user" nor "assistant" hides both bubbles, but the else branch below still fills the
            // assistant views.
            holder.userBubble.setVisibility("user".equals(msg.role) ? View.VISIBLE : View.GONE);
            holder.assistantBubble.setVisibility("assistant".equals(msg.role) ? View.VISIBLE : View.GONE);

            if ("user".equals(msg.role)) {
                holder.userText.setText(msg.content);
            } else {
                holder.assistantText.setText(msg.content);
                // 初始问候（无 msgId、非转人工）不显示反馈/转人工条
                boolean show = !msg.msgId.isEmpty() || msg.suggestHuman;
                holder.feedbackBar.setVisibility(show ? View.VISIBLE : View.GONE);
                // 反馈按钮状态：已评的禁用，回显已选
                holder.upButton.setEnabled(!"up".equals(msg.rating));
                holder.upButton.setText("up".equals(msg.rating) ? "👍 已赞" : "👍 有用");
                holder.downButton.setEnabled(!"down".equals(msg.rating));
                holder.downButton.setText("down".equals(msg.rating) ? "👎 已踩" : "👎 没用");
                holder.humanButton.setVisibility(msg.suggestHuman ? View.VISIBLE : View.GONE);
                // Listeners are set again on every bind, so a recycled holder never keeps a
                // callback for its old row. The click handler reads the position at click time,
                // not the bound position.
                holder.upButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { onVoteUp(holder, v); }
                });
                holder.downButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { onVoteDown(holder, v); }
                });
                holder.humanButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { onContactClicked(v); }
                });
            }
        }

        private void onVoteUp(ChatViewHolder holder, View v) {
            // getAdapterPosition can be -1 while the adapter has pending updates, and then the tap
            // is dropped. The upper bound check guards against a list that shrank.
            int pos = holder.getAdapterPosition();
            if (pos < 0 || pos >= messages.size()) return;
            messages.get(pos).rating = "up"; saveHistory();
            // The rating is stored and saved before the redraw and network post, so the new button
            // state survives a restart even if the feedback post fails.
            notifyItemChanged(pos);
            sendFeedback(pos, "up");
        }
        private void onVoteDown(ChatViewHolder holder, View v) {
            int pos = holder.getAdapterPosition();
            if (pos < 0 || pos >= messages.size()) return;
            messages.get(pos).rating = "down"; saveHistory();
            notifyItemChanged(pos);
            sendFeedback(pos, "down");
        }
        private void onContactClicked(View v) { copyWechatId(); }

        @Override
        public int getItemCount() { return messages.size(); }

        private class ChatViewHolder extends RecyclerView.ViewHolder {
            View userBubble, assistantBubble, feedbackBar;
            TextView userText, assistantText, upButton, downButton, humanButton;
            ChatViewHolder(View v) {
                super(v);
                userBubble = v.findViewById(R.id.bubble_user);
                assistantBubble = v.findViewById(R.id.bubble_assistant);
                feedbackBar = v.findViewById(R.id.feedback_bar);
                userText = v.findViewById(R.id.text_user);
                assistantText = v.findViewById(R.id.text_assistant);
                upButton = v.findViewById(R.id.btn_thumbs_up);
                downButton = v.findViewById(R.id.btn_thumbs_down);
                humanButton = v.findViewById(R.id.btn_contact_human);
            }
        }
    }

    /** 反馈上报云端（工作线程，不阻塞 UI）。 */
    private void sendFeedback(int pos, String rating) {
        // msgId is read here on the main thread, while pos is still valid, and copied into the
        // body. The worker never touches messages.
        JSONObject body = new JSONObject();
        try {
            body.put("action", "feedback");
            body.put("sessionId", sessionId);
            body.put("msgId", messages.get(pos).msgId);
            body.put("rating", rating);
        } catch (Exception ignored) {}
        executor.execute(() -> postFeedback(body));
    }

    /** 反馈上报失败不弹 Toast 打扰用户（静默），仅打 log。 */
    private static void postFeedback(JSONObject body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ServerUrls.resolve(ENDPOINT)).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            // Reading the status code makes the request go out and waits for the reply. The
            // response body is never read, and any status is treated as done; the connection is
            // released in finally.
            conn.getResponseCode();
        } catch (Exception e) {
            Log.w(TAG, "客服反馈上报失败: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

}
