/*
 * Builds a licence and plan status screen entirely in code. It shows the device ID, the current
 * plan read from the QuotaManager entitlement, buttons that copy the device ID and the support
 * contact, and two separate refresh paths. refreshLicense asks LicenseManager to re-check. On
 * success it returns to MainActivity; otherwise it shows the reason in tvStatus. refreshPlanInfo
 * asks QuotaManager to refresh and then restarts this activity, so every entitlement-derived view
 * is rebuilt. buildContent must run before any handler, because it is what assigns the view fields
 * the handlers use.
 */
package com.zenmevik;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import org.json.JSONObject;

/**
 * LicenseActivity — 授权管理页
 *
 * 功能：
 *   - 显示当前状态（套餐状态 + 套餐有效期 + 额度 + 开通引导）
 *   - 显示设备ID（复制按钮）
 *   - 复制客服微信号按钮
 *   - 刷新按钮（重新查询授权，成功后回到主页）
 */
public class LicenseActivity extends AppCompatActivity {

    /**
     * All view fields stay null until buildContent assigns them, so handlers and callbacks that
     * touch them depend on onCreate having finished building the layout.
     */
    public LicenseManager manager;
    public TextView tvDeviceId;
    public Button   btnRefresh;
    public ProgressBar progressBar;
    public TextView tvStatus;
    /**
     * Set only at build time; a later licence or plan refresh never rewrites it, and it stays
     * hidden when no expiry was passed in.
     */
    public TextView tvExpire;     // 套餐有效期，初始值从 Intent 拿
    /**
     * Its visibility is the only part of the plan display that updateHintVisibility changes after
     * the first build.
     */
    public TextView tvFreeHint;   // 开通指引，仅免费套餐显示

    // 客服微信号
    private static final String WECHAT_ID = "support_demo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be created before buildContent, which reads the device ID from it.
        manager = new LicenseManager(this);

        // 从 MainActivity 传入的过期日期
        String expireDate = getIntent().getStringExtra("expire_date");

        // A missing or empty expire_date extra hides the expiry row instead of showing an empty
        // label.
        buildContent(expireDate);

        // 拉最新配额后更新开通指引的显示
        try {
            // The callback ignores its result and only re-evaluates the hint, so status text and
            // the plan card keep the values read during buildContent. Any throwable from
            // QuotaManager is swallowed so the screen still opens.
            QuotaManager.getInstance(this).fetchEntitlement(false, (success, payload) -> updateHintVisibility());
        } catch (Throwable ignored) {}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // =========================
    // 刷新授权状态，成功后回到主页
    // =========================
    public final void refreshLicense() {
        // Disabling the button keeps a second forceCheck from starting while one is pending;
        // onLicenseChecked re-enables it on both outcomes.
        btnRefresh.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // Hides the previous error so a stale message is not shown beside the spinner.
        tvStatus.setVisibility(View.GONE);

        // 强制清除缓存，从服务器重新查询
        manager.clearCache();

        // The result goes to onLicenseChecked, which clears the spinner and either leaves the
        // screen or shows an error.
        manager.forceCheck((allowed, expireDate) -> onLicenseChecked(allowed, expireDate));
    }

    /**
     * 套餐信息刷新完成：提示结果并重新打开本页。
     */
    public final void onLicenseRefreshed(boolean success, JSONObject p) {
        // The restart below happens whether or not the refresh succeeded; only the toast text
        // differs.
        Toast.makeText(this, success ? "套餐信息已刷新" : "刷新失败，请检查网络", Toast.LENGTH_SHORT).show();
        Intent intent = getIntent();
        // Finishing and relaunching with the same intent rebuilds every view from the refreshed
        // entitlement and keeps the original expire_date extra.
        finish();
        if (intent != null) startActivity(intent);
    }

    public final void refreshPlanInfo(View v) {
        // Passes true here, unlike the false passed from onCreate; the result always leads to
        // onLicenseRefreshed.
        QuotaManager.getInstance(this).fetchEntitlement(true, (success, payload) -> onLicenseRefreshed(success, payload));
    }

    public final void copyDeviceId(View v) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the value getDeviceId returns at click time, not the text held in tvDeviceId.
        cm.setPrimaryClip(ClipData.newPlainText("deviceId", manager.getDeviceId()));
        Toast.makeText(this, "设备ID已复制", Toast.LENGTH_SHORT).show();
    }

    public final void copyWechatId(View v) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("wechat", WECHAT_ID));
        Toast.makeText(this, "客服微信号已复制：" + WECHAT_ID, Toast.LENGTH_LONG).show();
    }

    /**
     * Both branches first stop the spinner and re-enable refresh, so the user can retry after any
     * outcome.
     */
    public final void onLicenseChecked(boolean allowed, String expireDate) {
        progressBar.setVisibility(View.GONE);
        btnRefresh.setEnabled(true);

        if (allowed) {
            // ===== 授权成功 → 回到主页 =====
            tvStatus.setVisibility(View.GONE);
            // Null and empty expiry dates both produce the free-trial message; any other value is
            // appended to the active-plan message.
            String msg = (expireDate == null || expireDate.isEmpty())
                ? "免费试用中，已为您刷新状态"
                : "套餐生效中，有效期至 " + expireDate;
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

            Intent intent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
            // activities above it are removed; finish then also ends this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // The substring checks below dereference err directly, so getLastError is expected to
            // return a string, possibly empty.
            String err = manager.getLastError();
            // Network failures are recognised only by substrings of the error text. For example,
            // "HTTP 503" matches the HTTP 5 prefix, while "HTTP 404" does not and falls through to
            // the reason-code branch.
            boolean netErr = err.contains("UnknownHost")
                    || err.contains("SocketTimeout")
                || err.contains("ConnectException")
                    || err.contains("IOException")
                    || err.contains("timeout")
                || err.startsWith("HTTP 5");

            String txt;
            if (netErr) {
                txt = "网络连接失败，请检查网络后重试\n（" + err + "）";
            } else {
                // 用后端原因码区分「到期」「套餐不匹配」
                String lr = manager.getReason();
                if ("license_expired".equals(lr)) {
                    txt = "套餐已到期，播报已暂停\n联系客服微信 " + WECHAT_ID + " 续费后继续使用";
                } else if ("edition_mismatch".equals(lr)) {
                    txt = "当前安装的 App 版本与套餐不匹配\n请联系客服微信 " + WECHAT_ID + " 核对";
                } else {
                    // An empty error gives the generic message alone; otherwise the raw error is
                    // appended in parentheses.
                    txt = err.isEmpty()
                     ? "暂未查到套餐信息，请重试；仍不行请联系客服"
                     : "暂未查到套餐信息，请重试；仍不行请联系客服\n(" + err + ")";
                }
            }

            tvStatus.setText(txt);
            // Network failures and other refusals get different colours so the two cases can be
            // told apart at a glance.
            tvStatus.setTextColor(netErr ? 0xFFFF6F00 : 0xFFE53935);
            tvStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the whole view tree and assigns every view field, then installs it with
     * setContentView; calling it again would replace both the screen and the fields.
     */
    public final void buildContent(String expireDate) {
        // ===== 根布局（纯代码，不依赖 XML）=====
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(android.view.Gravity.CENTER);
        // Padding and all margins here are raw pixels, not density-independent units.
        root.setPadding(64, 80, 64, 80);
        root.setBackgroundColor(0xFFF5F5F5);

        // ===== 标题 =====
        TextView tvTitle = new TextView(this);
        tvTitle.setText("小i通知");
        tvTitle.setTextSize(28f);
        tvTitle.setTextColor(0xFF1976D2);
        tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        tvTitle.setGravity(android.view.Gravity.CENTER);
        root.addView(tvTitle, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));

        // ===== 状态文字 =====
        TextView tvPlanStatus = new TextView(this);
        // Status text and colour are read from the entitlement once, when the screen is built.
        tvPlanStatus.setText(getStatusText());
        tvPlanStatus.setTextSize(16f);
        tvPlanStatus.setTextColor(getStatusColor());
        tvPlanStatus.setGravity(android.view.Gravity.CENTER);
        root.addView(tvPlanStatus, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));

        // ===== 套餐有效期 =====
        tvExpire = new TextView(this);
        if (expireDate != null && !expireDate.isEmpty()) {
            tvExpire.setText("套餐有效期至：" + expireDate);
            tvExpire.setTextSize(13f);
            tvExpire.setTextColor(0xFF888888);
            tvExpire.setGravity(android.view.Gravity.CENTER);
            tvExpire.setVisibility(View.VISIBLE);
        } else {
            tvExpire.setVisibility(View.GONE);
        }
        root.addView(tvExpire, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 28));

        // ===== 设备ID卡片 =====
        CardView deviceCard = new CardView(this);
        deviceCard.setRadius(16f);
        deviceCard.setCardElevation(4f);
        deviceCard.setCardBackgroundColor(0xFFFFFFFF);

        LinearLayout deviceLayout = new LinearLayout(this);
        deviceLayout.setOrientation(LinearLayout.VERTICAL);
        deviceLayout.setPadding(40, 32, 40, 32);

        TextView tvDeviceLabel = new TextView(this);
        tvDeviceLabel.setText("你的设备 ID（将此ID发给客服开通）");
        tvDeviceLabel.setTextSize(13f);
        tvDeviceLabel.setTextColor(0xFF888888);
        tvDeviceLabel.setGravity(android.view.Gravity.CENTER);
        deviceLayout.addView(tvDeviceLabel, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        tvDeviceId = new TextView(this);
        // The ID is also selectable, so it can be copied by hand as well as with the button.
        tvDeviceId.setText(manager.getDeviceId());
        tvDeviceId.setTextSize(15f);
        tvDeviceId.setTextColor(0xFF333333);
        tvDeviceId.setTypeface(android.graphics.Typeface.MONOSPACE);
        tvDeviceId.setGravity(android.view.Gravity.CENTER);
        tvDeviceId.setTextIsSelectable(true);
        deviceLayout.addView(tvDeviceId, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 16));

        Button btnCopyDevice = new Button(this);
        btnCopyDevice.setText("复制设备ID");
        btnCopyDevice.setTextSize(14f);
        btnCopyDevice.setBackgroundColor(0xFF1976D2);
        btnCopyDevice.setTextColor(0xFFFFFFFF);
        btnCopyDevice.setOnClickListener(v -> copyDeviceId(v));
        deviceLayout.addView(btnCopyDevice, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        deviceCard.addView(deviceLayout);
        root.addView(deviceCard, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 32));

        // ===== 我的套餐卡片（免费试用 / 关键词 / AI）=====
        root.addView(buildPlanCard(), makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 24));

        // ===== 开通指引 + 联系客服（复制微信号）=====
        //  仅免费套餐显示开通指引
        tvFreeHint = new TextView(this);
        tvFreeHint.setText("① 复制上方设备ID\n② 点击下方按钮联系客服\n③ 发送设备ID，客服为您开通\n④ 开通后点击「刷新状态」");
        tvFreeHint.setTextSize(14f);
        tvFreeHint.setTextColor(0xFF555555);
        tvFreeHint.setLineSpacing(6f, 1f);
        tvFreeHint.setGravity(android.view.Gravity.CENTER);
        // Runs right after the text is set so the hint starts with the correct visibility; a later
        // quota callback may change it again.
        updateHintVisibility();
        root.addView(tvFreeHint, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 24));

        Button btnWechat = new Button(this);
        btnWechat.setText("联系客服（复制微信号）");
        btnWechat.setTextSize(15f);
        btnWechat.setBackgroundColor(0xFF4CAF50);
        btnWechat.setTextColor(0xFFFFFFFF);
        btnWechat.setOnClickListener(v -> copyWechatId(v));
        root.addView(btnWechat, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        // ===== 刷新按钮 =====
        btnRefresh = new Button(this);
        btnRefresh.setText("刷新状态");
        btnRefresh.setTextSize(15f);
        btnRefresh.setBackgroundColor(0xFF1976D2);
        btnRefresh.setTextColor(0xFFFFFFFF);
        // This button re-checks the licence through LicenseManager, not the plan quota.
        btnRefresh.setOnClickListener(v -> refreshLicense());
        root.addView(btnRefresh, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        // ===== 进度条 =====
        progressBar = new ProgressBar(this);
        // Stays hidden until refreshLicense starts a check.
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, makeLayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        // ===== 错误提示 =====
        tvStatus = new TextView(this);
        tvStatus.setTextSize(13f);
        tvStatus.setTextColor(0xFF888888);
        tvStatus.setGravity(android.view.Gravity.CENTER);
        tvStatus.setVisibility(View.GONE);
        root.addView(tvStatus, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));

        // Installed last, after every field has been assigned, so callbacks never see a half-built
        // layout.
        setContentView(root);
    }

    /**
     * Margins are given in left, top, right, bottom order, in pixels.
     */
    public final LinearLayout.LayoutParams makeLayoutParams(int w, int h,
            int l, int t, int r, int b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.setMargins(l, t, r, b);
        return lp;
    }

    /**
     * Only the locked flag and the presence of an entitlement matter here: no entitlement or any
     * exception gives grey, locked gives red, and anything else gives green, whatever the plan
     * type.
     */
    public final int getStatusColor() {
        try {
            JSONObject info = QuotaManager.getInstance(this).getEntitlement();
            if (info == null) return 0xFF888888;
            if (info.optBoolean("locked", false)) {
                return 0xFFE53935; // 红：已到期/额度用完
            }
            return 0xFF2E7D32; // 绿：正常使用中
        } catch (Throwable ignored) {}
        return 0xFF888888;
    }

    /**
     * Falls back to "free" when there is no entitlement, no planType key, an empty value, or an
     * exception.
     */
    public final String getPlanType() {
        try {
            JSONObject info = QuotaManager.getInstance(this).getEntitlement();
            if (info == null) return "free";
            String pt = info.optString("planType", "free");
            return (pt == null || pt.isEmpty()) ? "free" : pt;
        } catch (Throwable ignored) {}
        return "free";
    }

    /** 仅免费套餐显示开通指引，其他套餐隐藏。 */
    public final void updateHintVisibility() {
        // Guards calls made before buildContent has created the hint view.
        if (tvFreeHint == null) return;
        tvFreeHint.setVisibility("free".equals(getPlanType()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Free is tested before locked, so a locked free plan reads as used-up quota. Any locked paid
     * plan reads as expired, and any unlocked plan type other than free or keyword is labelled as
     * the AI plan.
     */
    public final String getStatusText() {
        try {
            JSONObject info = QuotaManager.getInstance(this).getEntitlement();
            if (info == null) return "查看设备ID / 联系客服开通";
            String pt = info.optString("planType", "free");
            boolean locked = info.optBoolean("locked", false);
            if ("free".equals(pt)) {
                return locked ? "免费试用额度已用完" : "免费试用中";
            }
            if (locked) return "套餐已到期";
            if ("keyword".equals(pt)) return "已开通 · 智能关键词套餐";
            return "已开通 · AI 大模型套餐";
        } catch (Throwable ignored) {}
        return "查看设备ID / 联系客服开通";
    }

    /**
     * Builds the card from a one-time read of the entitlement. Its refresh button restarts the
     * activity, which is how the card gets updated.
     */
    public final View buildPlanCard() {
        CardView card = new CardView(this);
        card.setRadius(16f);
        card.setCardElevation(4f);
        card.setCardBackgroundColor(0xFFFFFFFF);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 32, 40, 32);

        TextView tvTag = new TextView(this);
        tvTag.setText("我的套餐");
        tvTag.setTextSize(15f);
        tvTag.setTextColor(0xFF333333);
        tvTag.setTypeface(null, android.graphics.Typeface.BOLD);
        layout.addView(tvTag, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));

        // These defaults remain when there is no entitlement or reading it throws, so the card
        // shows the free plan with a syncing note.
        String planName = "免费试用";
        String detail = "正在同步…";
        try {
            JSONObject info = QuotaManager.getInstance(this).getEntitlement();
            if (info != null) {
                String pt = info.optString("planType", "free");
                boolean locked = info.optBoolean("locked", false);
                String expire = info.optString("planExpireDate", "");
                // The keyword plan shows no usage count. The AI plan shows used and total, both
                // defaulting to 0. Any other type, including unknown ones, is shown as the free
                // plan.
                if ("keyword".equals(pt)) {
                    planName = "智能关键词套餐";
                    detail = "关键词播报不限量 · AI 大模型判断未开通"
                        + (expire.isEmpty() ? "" : "\n有效期至 " + expire);
                } else if ("ai".equals(pt)) {
                    planName = "AI 大模型套餐";
                    int used = info.optInt("used", 0);
                    int total = info.optInt("total", 0);
                    detail = "关键词播报不限量 · AI 判断已用 " + used + " / " + total + " 条"
                        + (expire.isEmpty() ? "" : "\n有效期至 " + expire);
                    // Only the AI branch adds the expired note; a locked keyword plan shows no
                    // lock text in the card.
                    if (locked) detail += "\n已到期，播报已暂停";
                } else {
                    planName = "免费试用";
                    int used = info.optInt("used", 0);
                    // Total defaults to 200 only for the free plan, so an entitlement with used
                    // 150 and no total renders "150 / 200".
                    int total = info.optInt("total", 200);
                    detail = "关键词与 AI 判断共用额度：已用 " + used + " / " + total + " 条"
                        + (locked ? "\n额度已用完，播报已暂停" : "");
                }
            }
        } catch (Throwable ignored) {}

        TextView tvPlan = new TextView(this);
        tvPlan.setText(planName);
        tvPlan.setTextSize(17f);
        tvPlan.setTextColor(0xFF1976D2);
        tvPlan.setTypeface(null, android.graphics.Typeface.BOLD);
        layout.addView(tvPlan, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6));

        TextView tvDetail = new TextView(this);
        tvDetail.setText(detail);
        tvDetail.setTextSize(12f);
        tvDetail.setTextColor(0xFF666666);
        tvDetail.setLineSpacing(4f, 1f);
        layout.addView(tvDetail, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        // 引导文（按当前状态动态变化）
        String planType = getPlanType();
        String guide;
        if ("keyword".equals(planType)) {
            guide = "你已开通「智能关键词套餐」，关键词播报不限量。\n"
                + "如需 AI 大模型判断，可加购 AI 条数套餐（1万 / 5万 / 8万条，一年有效）。\n\n"
                + "加购与价格请添加客服微信咨询：support_demo";
        } else if ("ai".equals(planType)) {
            guide = "你已开通「AI 大模型套餐」，关键词播报不限量，AI 判断按条数计。\n"
                + "续费或加购条数请添加客服微信咨询：support_demo";
        } else {
            guide = "可开通的套餐：\n"
                + "· 智能关键词：按月 / 季 / 年开通，关键词播报不限量\n"
                + "· AI 大模型：按条数开通（1万 / 5万 / 8万条，一年有效），关键词不限量\n\n"
                + "开通与价格请添加客服微信咨询：support_demo";
        }
        TextView tvGuide = new TextView(this);
        tvGuide.setText(guide);
        tvGuide.setTextSize(12f);
        tvGuide.setTextColor(0xFF888888);
        tvGuide.setLineSpacing(4f, 1f);
        layout.addView(tvGuide, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        Button btnRefreshPlan = new Button(this);
        btnRefreshPlan.setText("刷新套餐信息");
        btnRefreshPlan.setTextSize(13f);
        btnRefreshPlan.setBackgroundColor(0xFFEEEEEE);
        btnRefreshPlan.setTextColor(0xFF1976D2);
        // Goes through refreshPlanInfo, which ends by restarting this activity.
        btnRefreshPlan.setOnClickListener(v -> refreshPlanInfo(v));
        layout.addView(btnRefreshPlan, makeLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        card.addView(layout);
        return card;
    }
}
