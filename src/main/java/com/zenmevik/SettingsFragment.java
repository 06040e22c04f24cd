/*
 * Renders the settings screen: it inflates the layout, wires every button to a handler, shows a
 * plan and quota card, and shows a team card when the build supports teams. Plan data comes from
 * QuotaManager when it has an entitlement, and otherwise from a short-lived LicensePrefs cache.
 * Either way, refreshes are then started in the background, and their callbacks re-render the same
 * card. Team actions go through the shared TeamBridge, and each of their callbacks hops to the UI
 * thread before calling refreshTeamUi. The view fields are filled in onCreateView, so every
 * refresh path depends on that having run first.
 */
package com.zenmevik;

import app.history.LayoutIds;
import app.history.ResourceIds;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenmevik.team.TeamBridge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SettingsFragment extends Fragment {

  /**
   * Hidden by the trial fallback in refreshLicenseStatus; setStatusBadge makes it visible again
   * and gives it a new background on each call.
   */
  private TextView statusBadgeView;

  /**
   * Holds the device ID behind a fixed prefix, and onDeviceIdCopyClick strips that same prefix
   * back off, so the two strings must stay in step.
   */
  private TextView deviceIdView;

  private TextView planTitleView;

  private TextView planDetailView;

  private TextView planHintView;

  private TextView wechatView;

  private TextView versionView;

  /**
   * Set in bindTeamClickListeners and lazily in refreshTeamUi; the dialog helpers return early
   * while it is still null.
   */
  private TeamBridge teamBridge;

  @Override
  public View onCreateView(
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState
  ) {
    // Passing false leaves attaching the inflated view to the fragment machinery.
    View view = inflater.inflate(
      LayoutIds.fragment_settings,
      container,
      false
    );

    // Headers start with the expand label, but toggleSection reads the content's real visibility,
    // so the layout decides which state each section actually starts in.
    setupCollapsible(view, ResourceIds.card_header_general, ResourceIds.general_content, "通用设置");
    setupCollapsible(view, ResourceIds.card_header_about, ResourceIds.about_content, "关于");

    planDetailView = view.findViewById(ResourceIds.tv_plan_detail);
    statusBadgeView = view.findViewById(ResourceIds.tv_status_badge);
    planTitleView = view.findViewById(ResourceIds.tv_plan_title);
    deviceIdView = view.findViewById(ResourceIds.tv_device_id);
    planHintView = view.findViewById(ResourceIds.tv_plan_hint);
    wechatView = view.findViewById(ResourceIds.tv_wechat);
    TextView wechatCopyBadge = view.findViewById(ResourceIds.tv_wechat_copy_badge);
    if (wechatCopyBadge != null) wechatCopyBadge.setText("demo_wx_001");
    wechatView.setOnClickListener(this::onWechatCopyClick);
    TextView deviceIdCopyBtn = view.findViewById(ResourceIds.tv_device_id_copy);
    if (deviceIdCopyBtn != null) deviceIdCopyBtn.setOnClickListener(this::onDeviceIdCopyClick);
    View licenseEntry = view.findViewById(ResourceIds.row_license_entry);
    if (licenseEntry != null) {
      licenseEntry.setOnClickListener(this::onLicenseClick);
    }
    versionView = view.findViewById(ResourceIds.tv_version);
    // If the package lookup throws, a fixed version string is shown instead.
    try {
      String ver = requireContext().getPackageManager()
        .getPackageInfo(requireContext().getPackageName(), 0).versionName;
      versionView.setText("v" + ver);
    } catch (Exception e) {
      versionView.setText("v2.24.89");
    }

    // getView() is still null inside onCreateView, so the refreshTeamUi call at the end of this
    // binding returns at once; the first real team render happens in onResume.
    bindTeamClickListeners(view);

    View btnSupport = view.findViewById(ResourceIds.btn_support);
    if (btnSupport != null) btnSupport.setOnClickListener(this::onSupportClick);

    // The three destructive actions below go through showConfirmDialog, so nothing is cleared
    // without a confirming tap.
    view
      .findViewById(ResourceIds.btn_clear_history)
      .setOnClickListener(this::onClearHistoryClick);
    view
      .findViewById(ResourceIds.btn_clear_rules)
      .setOnClickListener(this::onClearRulesClick);
    view
      .findViewById(ResourceIds.btn_reset_all)
      .setOnClickListener(this::onResetClick);
    view
      .findViewById(ResourceIds.btn_version)
      .setOnClickListener(this::onVersionClick);
    view
      .findViewById(ResourceIds.btn_check_update)
      .setOnClickListener(this::onCheckUpdateClick);
    view
      .findViewById(ResourceIds.btn_privacy_policy)
      .setOnClickListener(this::onPrivacyClick);
    view.findViewById(ResourceIds.btn_about).setOnClickListener(this::onAboutClick);
    view.findViewById(ResourceIds.btn_icp).setOnClickListener(this::onIcpClick);
    view.findViewById(ResourceIds.btn_share).setOnClickListener(this::onShareClick);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // A hidden fragment skips the refresh here; onHiddenChanged does it instead when the fragment
    // is shown again.
    if (isHidden()) return;
    refreshLicenseStatus();
    refreshTeamUi();
  }

  private void refreshLicenseStatus() {
    // A detached fragment has no context, so there are no preferences or resources to read.
    if (getContext() == null) return;

    SharedPreferences prefs = getContext().getSharedPreferences(
      "LicensePrefs",
      Context.MODE_PRIVATE
    );
    // Legacy cache values, read only on the fallback path below when QuotaManager has no
    // entitlement.
    boolean cachedValid = prefs.getBoolean("cached_valid", false);
    String cachedExpire = prefs.getString("cached_expire", "");
    long lastCheckTs = prefs.getLong("last_check_ts", 0);

    // The device ID row is shown only for a non-empty ID; otherwise it is hidden, and the copy
    // handler then finds nothing to copy.
    String androidId = Settings.Secure.getString(
      getContext().getContentResolver(),
      Settings.Secure.ANDROID_ID
    );
    if (androidId != null && !androidId.isEmpty()) {
      deviceIdView.setText("设备ID：" + androidId);
      deviceIdView.setVisibility(View.VISIBLE);
    } else {
      deviceIdView.setVisibility(View.GONE);
    }

    // 优先使用 QuotaManager 的套餐信息
    JSONObject entitlement = null;
    try {
      // Throwable is caught, so any failure getting the entitlement sends control to the legacy
      // cache branch.
      entitlement = QuotaManager.getInstance(requireContext()).getEntitlement();
    } catch (Throwable ignored) {}

    // The cached entitlement is drawn at once and then refreshed; onLicenseFetched draws again
    // when fresher data arrives.
    if (entitlement != null) {
      applyLicenseInfo(entitlement);
      // 同时后台刷新最新数据
      try {
        QuotaManager.getInstance(requireContext()).fetchEntitlement(false, (success, data) -> {
          onLicenseFetched(success, data);
        });
      } catch (Throwable ignored) {}
    } else {
      // 降级到旧 LicensePrefs 缓存
      if (
        System.currentTimeMillis() - lastCheckTs < 300000 &&
        lastCheckTs > 0 &&
        !cachedExpire.isEmpty()
      ) {
        // The legacy cache counts only when the last check was under 300000 ms (five minutes) ago,
        // the timestamp is non-zero and an expiry is stored. For example, a check four minutes ago
        // with a stored expiry shows that expiry; one six minutes ago falls through to the trial
        // text.
        planTitleView.setText("套餐有效期");
        planDetailView.setText(cachedExpire);
        planHintView.setText("如有问题请联系客服微信 demo_wx_001");
        planHintView.setVisibility(View.VISIBLE);
        setBadgeForValidity(cachedValid);
      } else {
        // With no usable cache the card shows the trial text and hides the badge until a fetch
        // result arrives.
        planTitleView.setText("试用状态");
        planDetailView.setText("免费试用中");
        planHintView.setVisibility(View.GONE);
        statusBadgeView.setVisibility(View.GONE);
      }
      // Both lookups are started, and whichever returns first repaints the card. The checkLicense
      // result is routed through showLicenseCheckResult, which reruns this method only if an
      // entitlement has appeared by then.
      QuotaManager.getInstance(requireContext()).fetchEntitlement(false, this::onLicenseFetched);
      new LicenseManager(requireContext()).checkLicense(
          (valid, expireDate) ->
              onLicenseChecked(valid, expireDate));
    }
  }

  private void onLicenseFetched(boolean success, JSONObject data) {
    // The success flag is not consulted; any non-null payload is drawn, and results arriving after
    // the fragment is detached are dropped.
    if (isAdded() && data != null) {
      applyLicenseInfo(data);
    }
  }

  private void onLicenseChecked(boolean valid, String expireDate) {
    // The check result is posted to the UI thread only while the activity is alive and not
    // finishing.
    if (getActivity() != null && !getActivity().isFinishing()) {
      getActivity().runOnUiThread(() -> showLicenseCheckResult(expireDate, valid));
    }
  }

  /** 许可校验结果：有套餐信息时整体刷新，否则按有效期显示 */
  private void showLicenseCheckResult(String expireDate, boolean valid) {
    try {
      // Once an entitlement exists, the full refresh is rerun. That rerun takes the entitlement
      // branch, which does not call checkLicense again, so this cannot loop.
      if (QuotaManager.getInstance(requireContext()).getEntitlement() != null) {
        refreshLicenseStatus();
        return;
      }
    } catch (Throwable ignored) {}
    // An empty or null expiry is shown as the trial state, but the badge still reflects the valid
    // flag.
    if (expireDate != null && !expireDate.isEmpty()) {
      planTitleView.setText("套餐有效期");
      planDetailView.setText(expireDate);
      planHintView.setText("如有问题请联系客服微信 demo_wx_001");
      planHintView.setVisibility(View.VISIBLE);
    } else {
      planTitleView.setText("试用状态");
      planDetailView.setText("免费试用中");
      planHintView.setVisibility(View.GONE);
    }
    setBadgeForValidity(valid);
  }

  private void setBadgeForValidity(boolean valid) {
    // Maps the boolean onto the two badge keys that setStatusBadge understands.
    setStatusBadge(valid ? "valid" : "expired");
  }

  /**
   * 根据套餐信息渲染套餐卡片。
   */
  private void applyLicenseInfo(JSONObject entitlement) {
    // Guards against async callbacks arriving after detach and against an empty payload.
    if (!isAdded() || entitlement == null) return;

    String planType = entitlement.optString("planType", "free");
    String planExpireDate = entitlement.optString("planExpireDate", "");
    boolean locked = entitlement.optBoolean("locked", false);

    // 已用/总量：优先用本地 QuotaManager，传入的值作为备份
    int used = entitlement.optInt("used", 0);
    int total = entitlement.optInt("total", 200);
    // The local QuotaManager counts override the JSON values, and locked becomes true if either
    // source says so. For example, JSON used 10/200 with locked false, but a manager reporting
    // 200/200 exceeded, renders 200/200 as locked.
    try {
      com.zenmevik.QuotaManager qm = com.zenmevik.QuotaManager.getInstance(requireContext());
      used = qm.getUsedCount();
      total = qm.getTotalQuota();
      locked = qm.isQuotaExceeded() || locked;
    } catch (Throwable ignored) {}

    // For the free plan, locked picks the used-up wording and badge; otherwise the trial wording
    // with the current counts is shown, such as "已用 37 / 200".
    if ("free".equals(planType)) {
      planTitleView.setText("试用状态");
      if (locked) {
        planDetailView.setText("免费额度已用完（" + used + " / " + total + " 条），播报已暂停");
        planHintView.setText("联系客服微信 demo_wx_001 开通套餐后继续使用");
      } else {
        planDetailView.setText("免费试用中 · 已用 " + used + " / " + total + " 条");
        planHintView.setText("关键词与 AI 判断共用免费额度 · 客服微信 demo_wx_001");
      }
      planHintView.setVisibility(View.VISIBLE);
      setStatusBadge(locked ? "used_up" : "trial");
    } else {
      // Every plan type other than free lands here. Only "keyword" gets the keyword text; any
      // other value, including unknown ones, is drawn as the AI plan with its usage counts.
      planTitleView.setText("当前套餐");
      if ("keyword".equals(planType)) {
        String expireStr = planExpireDate.isEmpty() ? "" : " · 有效期至 " + planExpireDate;
        planDetailView.setText("智能关键词套餐" + expireStr);
        planHintView.setText("关键词播报不限量 · 如需 AI 判断请联系客服微信 demo_wx_001");
      } else {
        String expireStr = planExpireDate.isEmpty() ? "" : " · 有效期至 " + planExpireDate;
        planDetailView.setText("AI 大模型套餐" + expireStr);
        planHintView.setText("AI 判断已用 " + used + " / " + total + " 条 · 客服微信 demo_wx_001");
      }
      planHintView.setVisibility(View.VISIBLE);
      // 套餐到期（locked）→ 已到期；否则 → 有效
      setStatusBadge(locked ? "expired" : "valid");
    }
  }

  private void setStatusBadge(String status) {
    // Checks for a missing badge view or context before touching resources.
    if (statusBadgeView == null || getContext() == null) return;
    statusBadgeView.setVisibility(View.VISIBLE);
    // Builds a new rounded-rectangle background each call, so the status colour is set on this
    // drawable rather than on a shared one.
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.RECTANGLE);
    bg.setCornerRadius(20f);
    if ("valid".equals(status)) {
      statusBadgeView.setText("有效");
      bg.setColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.status_success));
    } else if ("trial".equals(status)) {
      statusBadgeView.setText("试用中");
      bg.setColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.status_success));
    } else {
      // Any key other than "valid" or "trial" uses the error colour; only "used_up" gets its own
      // text, and every other key reads as expired.
      statusBadgeView.setText("used_up".equals(status) ? "额度用完" : "已过期");
      bg.setColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.status_error));
    }
    statusBadgeView.setBackground(bg);
  }

  // ===== 配置管理方法 =====

  private void clearBroadcastHistory() {
    // Removes only the history, weekly statistics and unread-count keys; everything else in
    // ZenmeVikPrefs stays.
    SharedPreferences prefs = requireContext().getSharedPreferences(
      "ZenmeVikPrefs",
      Context.MODE_PRIVATE
    );
    prefs
      .edit()
      .remove("notification_history")
      .remove("stats_week_broadcast")
      .remove("stats_week_skipped")
      .remove("stats_week_received")
      .remove("history_unread_count")
      .apply();
    // Refreshes the unread badge after the count key has been removed from the editor.
    NotificationService.updateUnreadBadge(requireContext());
    Toast
      .makeText(requireContext(), "播报记录已清除", Toast.LENGTH_SHORT)
      .show();
  }

  private void clearAllRules() {
    // 清除所有规则
    RulesManager rulesManager = new RulesManager(requireContext());
    // RulesManager owns the rule storage, so this screen delegates rather than editing preferences
    // directly.
    rulesManager.clearRules();
    Toast
      .makeText(requireContext(), "所有规则已清除", Toast.LENGTH_SHORT)
      .show();
  }

  /**
   * Clears all of ZenmeVikPrefs, including the rules RulesManager keeps there. LicensePrefs is left
   * untouched.
   */
  private void resetAllSettings() {
    // 重置所有设置到默认值
    SharedPreferences prefs = requireContext().getSharedPreferences(
      "ZenmeVikPrefs",
      Context.MODE_PRIVATE
    );
    // clear() wipes every key in the file and apply() writes it asynchronously; the toast asks for
    // a restart, since other components may still hold the old values.
    prefs.edit().clear().apply();
    Toast
      .makeText(requireContext(), "所有设置已重置，请重启应用", Toast.LENGTH_LONG)
      .show();
  }

  // ===== 智能客服 =====

  private void onSupportClick(View v) {
    try {
      // Any failure to start the support screen becomes a toast instead of a crash.
      startActivity(new Intent(requireContext(), SupportChatActivity.class));
    } catch (Exception e) {
      Toast.makeText(requireContext(), "无法打开智能客服", Toast.LENGTH_SHORT).show();
    }
  }

  // ===== 点击事件处理 =====

  private void onVersionClick(View v) {
    showVersionInfo();
  }

  private void onCheckUpdateClick(View v) {
    checkForUpdates();
  }

  private void onPrivacyClick(View v) {
    openPrivacyPolicy();
  }

  private void onAboutClick(View v) {
    showAboutDialog();
  }

  private void onIcpClick(View v) {
    try {
      // Opens the public filing site in a browser; if no app can handle the intent, the filing
      // number is shown as a long toast instead.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/"));
      startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(getContext(), "APP 备案号：黔ICP备2026010990号-1A", Toast.LENGTH_LONG).show();
    }
  }

  private void onShareClick(View v) {
    shareApp();
  }

  private void onLicenseClick(View v) {
    try {
      Intent intent = new Intent(requireContext(),
          com.zenmevik.LicenseActivity.class);
      startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(requireContext(), "无法打开套餐与额度页", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Works with the isHidden check in onResume, so a fragment switched by show/hide refreshes
    // each time it becomes visible.
    if (!hidden && getView() != null) {
      refreshLicenseStatus();
      refreshTeamUi();
    }
  }

  @Override
  public void onPause() {
    // Nothing is held that needs releasing when the fragment pauses.
    super.onPause();
  }

  // ===== 功能实现方法 =====

  /**
   * 设置折叠面板，点击标题展开/收起
   */
  private void setupCollapsible(View root, int headerId, int contentId, String label) {
    TextView header = root.findViewById(headerId);
    View content = root.findViewById(contentId);
    // If either view is missing from the layout, the section is left untouched and has no click
    // handler.
    if (header == null || content == null) return;
    header.setText("展开 " + label + " ▾");
    header.setOnClickListener(v -> toggleSection(content, header, label, v));
  }

  /**
   * 切换内容展开/收起状态
   */
  private static void toggleSection(View content, TextView header, String label, View v) {
    // Anything not VISIBLE, including INVISIBLE, counts as collapsed, so a click makes it VISIBLE
    // and switches the label to collapse.
    boolean isVisible = content.getVisibility() == View.VISIBLE;
    content.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    if (isVisible) {
      header.setText("展开 " + label + " ▾");
    } else {
      header.setText("收起 " + label + " ▴");
    }
  }

  private void shareApp() {
    try {
      String landingUrl = "https://speaker-site.example";
      // Passing null makes buildApkUrl return the default link for the current build flavor.
      String apkLink = buildApkUrl(null);
      String shareText = "小i通知 - 智能通知播报助手\n" +
        "让微信/钉钉/短信关键通知一个不漏，广告消息自动过滤。\n\n" +
        ">>> 下载安装\n" +
        "落地页（含介绍）：\n" + landingUrl + "\n\n" +
        "APK 直链（手机浏览器点开直接装）：\n" + apkLink + "\n\n" +
        "（浏览器打开 APK 直链会提示下载，安装时记得开「未知来源」）";

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, "小i通知 - 智能通知播报助手");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

      // A chooser lets the user pick the target app; failures show the exception message in a
      // toast.
      startActivity(Intent.createChooser(shareIntent, "分享小i通知"));
    } catch (Exception e) {
      Toast.makeText(
        requireContext(),
        "分享失败：" + e.getMessage(),
        Toast.LENGTH_SHORT
      ).show();
    }
  }

  private void showAboutDialog() {
    // Used unchanged in the dialog text if the package lookup fails.
    String versionName = " unknown ";
    try {
      versionName = requireContext()
          .getPackageManager()
          .getPackageInfo(requireContext().getPackageName(), 0)
          .versionName;
    } catch (Exception ignored) { }

    // The three buttons copy the landing page, copy the flavor-specific APK link, or open the
    // share sheet.
    new AlertDialog.Builder(requireContext())
      .setTitle("关于我们")
      .setMessage(
        "小i通知 - 智能通知播报助手 v" +
        versionName +
        "\n\n" +
        "让通知播报更智能、更精准\n\n" +
        "核心功能：\n" +
        "• 灵活的规则系统（关键词 + 专业信号检测）\n" +
        "• AI 大模型语义判断（官方统一接入，无需自行配置）\n" +
        "• AI 严格度三档（保守/标准/宽松）\n" +
        "• 多 APP 过滤 + 自定义播报模式\n" +
        "• 通知记录 + 周报统计 + 桌面角标\n" +
        "• 备份账号（换机迁移）\n\n" +
        "官网：speaker-site.example\n" +
        "客服微信：demo_wx_001"
      )
      .setPositiveButton("复制落地页", (d, w) -> copyToClipboard("https://speaker-site.example", "落地页链接"))
      .setNeutralButton("复制 APK 链接", (d, w) -> copyToClipboard(buildApkUrl(null), "APK 下载链接"))
      .setNegativeButton("分享", (d, w) -> shareApp())
      .show();
  }

  private void checkForUpdates() {
    if (getContext() == null) return;
    Toast.makeText(requireContext(), "⏳ 正在检查更新...", Toast.LENGTH_SHORT).show();
    // The version lookup is asynchronous; its result comes back through onUpdateCheckResult.
    new LicenseManager(requireContext()).fetchLatestVersionAsync((latestVersion, latestCode, downloadUrl, updateNotes) ->
        onUpdateCheckResult(latestVersion, latestCode, downloadUrl, updateNotes));
  }

  private void showVersionInfo() {
    // Fallback values, shown when the package lookup throws.
    String versionName = "2.24.89";
    int versionCode = 99;
    try {
      PackageInfo packageInfo = requireContext().getPackageManager()
          .getPackageInfo(requireContext().getPackageName(), 0);
      versionName = packageInfo.versionName;
      versionCode = packageInfo.versionCode;
    } catch (Exception ignored) { }
    String landingUrl = "https://speaker-site.example";
    // Both links are computed once and captured by the button lambdas below.
    String apkLink = buildApkUrl(null);

    new AlertDialog.Builder(requireContext())
      .setTitle("版本信息")
      .setMessage(
        "应用名称：小i通知\n" +
        "版本号：v" + versionName + "\n" +
        "版本代码：" + versionCode + "\n" +
        "官网：speaker-site.example\n\n" +
        "把链接分享给朋友：\n" +
        "落地页：" + landingUrl + "\n" +
        "APK 直链：" + apkLink
      )
      .setPositiveButton("复制落地页", (d, w) -> copyToClipboard(landingUrl, "落地页链接"))
      .setNeutralButton("复制 APK 链接", (d, w) -> copyToClipboard(apkLink, "APK 下载链接"))
      .setNegativeButton("分享", (d, w) -> shareApp())
      .show();
  }

  /** 复制微信号 */
  private void copyWechatId(DialogInterface d, int w) {
    // Has the OnClickListener signature so it can be used as a dialog button handler; any
    // clipboard failure is silently ignored.
    try {
      ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
      cm.setPrimaryClip(ClipData.newPlainText("wx", "demo_wx_001"));
      Toast.makeText(requireContext(), "已复制：demo_wx_001", Toast.LENGTH_SHORT).show();
    } catch (Exception ignored) { }
  }

  private void onWechatCopyClick(View v) {
    // Uses a different clip label from copyWechatId, but copies the same support ID.
    ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
    cm.setPrimaryClip(ClipData.newPlainText("客服微信", "demo_wx_001"));
    Toast.makeText(requireContext(), "已复制微信号：demo_wx_001", Toast.LENGTH_SHORT).show();
  }

  private void onDeviceIdCopyClick(View v) {
    // Recovers the raw ID by removing the display prefix; if nothing is left after trimming, the
    // clipboard is not touched.
    String raw = deviceIdView.getText().toString().replace("设备ID：", "").trim();
    if (raw.isEmpty()) return;
    ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
    cm.setPrimaryClip(ClipData.newPlainText("设备ID", raw));
    Toast.makeText(requireContext(), "已复制设备ID", Toast.LENGTH_SHORT).show();
  }

  private void openPrivacyPolicy() {
    try {
      // The URL comes from a string resource and is passed to WebViewActivity as the "url" and
      // "title" extras.
      String privacyUrl = getString(R.string.url_privacy_policy);
      Intent intent = new Intent(requireContext(), WebViewActivity.class);
      intent.putExtra("url", privacyUrl);
      intent.putExtra("title", "隐私政策");
      startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(requireContext(), "无法打开隐私政策", Toast.LENGTH_SHORT).show();
    }
  }

  /** 额度可用时直接执行；额度用完时弹窗提示（检查出错也直接执行） */
  private void runIfQuotaAvailable(Runnable action) {
    try {
      QuotaManager qm = QuotaManager.getInstance(requireContext());
      // When the quota is exceeded, the action is never run and only the dialog is shown. Any
      // Throwable from the check runs the action anyway.
      if (!qm.isQuotaExceeded()) {
        action.run();
        return;
      }
      new AlertDialog.Builder(requireContext())
          .setTitle("额度已用完")
          .setMessage("您的免费试用额度已用完或套餐已到期，暂时无法使用该功能。\n\n请添加客服微信 demo_wx_001 开通套餐后继续使用。")
          .setPositiveButton("复制客服微信", (d, w) -> copyWechatId(d, w))
          .setNegativeButton("关闭", null)
          .show();
    } catch (Throwable e) {
      action.run();
    }
  }

  /**
   * Each destructive action runs only from the confirm dialog's positive button.
   */
  private void onResetClick(View v) { showConfirmDialog("重置所有设置", "确定要重置所有设置吗？这将清除所有配置，恢复为默认设置。", (d, w) -> resetAllSettings()); }
  private void onClearHistoryClick(View v) { showConfirmDialog("清除播报记录", "确定要清除所有播报记录吗？此操作不可恢复。", (d, w) -> clearBroadcastHistory()); }
  private void onClearRulesClick(View v) { showConfirmDialog("清除所有规则", "确定要清除所有播报规则吗？此操作不可恢复。", (d, w) -> clearAllRules()); }

  private void onUpdateCheckResult(String latestVersion, int latestVersionCode, String downloadUrl, String updateNotes) {
    // Skips the result when the activity is gone or finishing; the version code from the callback
    // is not used.
    if (getActivity() == null || getActivity().isFinishing()) return;
    getActivity().runOnUiThread(() -> showUpdateResult(latestVersion, downloadUrl, updateNotes));
  }

  private void showUpdateResult(String latestVersion, String downloadUrl, String updateNotes) {
    if (getContext() == null) return;
    // Used as the current version when the package lookup throws.
    String currentVersion = "2.24.89";
    try {
      currentVersion = requireContext().getPackageManager()
          .getPackageInfo(requireContext().getPackageName(), 0).versionName;
    } catch (Exception ignored) { }
    // An update needs a non-empty remote version that compares greater than the current one. For
    // example, "2.25.0" against "2.24.89" differs first at 25 versus 24, so the result is
    // positive.
    boolean hasUpdate = latestVersion != null && !latestVersion.isEmpty()
        && compareVersions(latestVersion, currentVersion) > 0;
    // A missing remote version is reported as a lookup failure rather than as "up to date".
    if (latestVersion == null || latestVersion.isEmpty()) {
      new AlertDialog.Builder(requireContext())
          .setTitle("检查更新")
          .setMessage("暂时无法获取最新版本信息。\n\n可访问官网 speaker-site.example 查看或下载最新版。")
          .setPositiveButton("打开官网", (d, w) -> openLandingPage())
          .setNegativeButton("关闭", null)
          .show();
      return;
    }
    if (hasUpdate) {
      StringBuilder msg = new StringBuilder();
      msg.append("当前版本：v").append(currentVersion).append("\n");
      msg.append("最新版本：v").append(latestVersion).append("\n");
      if (updateNotes != null && !updateNotes.isEmpty()) {
        msg.append("\n更新内容：\n").append(updateNotes).append("\n");
      }
      msg.append("\n请到官网下载最新版安装包（直接覆盖安装，数据不丢失）。");
      // Team builds get an extra warning to install the team package.
      if (isTeamBuild()) {
        msg.append("\n\n⚠️ 你当前是团队版，请下载「团队版」安装包（xiaoitongzhi-team.apk），不要装个人版。");
      }
      // The copy button passes the server URL through buildApkUrl, so the copied file name matches
      // this build's flavor.
      new AlertDialog.Builder(requireContext())
          .setTitle("🎉 发现新版本")
          .setMessage(msg.toString())
          .setPositiveButton("去官网下载", (d, w) -> openLandingPage())
          .setNeutralButton("复制下载链接", (d, w) -> copyApkUrlToClipboard(downloadUrl))
          .setNegativeButton("以后再说", null)
          .show();
    } else {
      new AlertDialog.Builder(requireContext())
          .setTitle("检查更新")
          .setMessage("当前已是最新版本 v" + currentVersion + " ✓")
          .setPositiveButton("确定", null)
          .show();
    }
  }

  /**
   * Decides the flavor from the package name alone; for example, a name ending in ".team" is true.
   * This is separate from TeamBridge.isTeamFlavor.
   */
  private boolean isTeamBuild() {
    try {
      String pkg = requireContext().getPackageName();
      return pkg != null && pkg.endsWith(".team");
    } catch (Exception e) { return false; }
  }

  private void openLandingPage() {
    try {
      // When no app can open the link, it is copied to the clipboard instead.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://speaker-site.example")));
    } catch (Exception e) {
      // 无法打开时退化为复制
      copyToClipboard("https://speaker-site.example", "落地页链接");
    }
  }

  /**
   * Compares dot-separated numbers segment by segment, treating missing segments as 0. So "2.24"
   * equals "2.24.0", and "2.3" against "2.24" returns 3 - 24 = -21. A non-numeric segment or null
   * input throws and is caught, so the result is 0, meaning equal.
   */
  public static int compareVersions(String a, String b) {
    try {
      String[] as = a.trim().split("\\.");
      String[] bs = b.trim().split("\\.");
      int n = Math.max(as.length, bs.length);
      for (int i = 0; i < n; i++) {
        int av = i < as.length ? Integer.parseInt(as[i]) : 0;
        int bv = i < bs.length ? Integer.parseInt(bs[i]) : 0;
        if (av != bv) return av - bv;
      }
      return 0;
    } catch (Exception e) { return 0; }
  }

  /**
   * The label names the clip and starts the success toast; any failure shows a generic copy-failed
   * toast.
   */
  private void copyToClipboard(String text, String label) {
    try {
      ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
      cm.setPrimaryClip(ClipData.newPlainText(label, text));
      Toast.makeText(requireContext(), label + "已复制", Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      Toast.makeText(requireContext(), "复制失败", Toast.LENGTH_SHORT).show();
    }
  }

  /** 默认 APK 链接：个人版走 xiaoitongzhi.apk，团队版走 xiaoitongzhi-team.apk。支持传入检查更新返回的 downloadUrl 做正则改名 */
  private static final Pattern apkNamePattern = Pattern.compile("xiaoitongzhi(-team)?(-[0-9]+(?:\\.[0-9]+)*)?\\.apk");

  /**
   * A null or empty URL gives the flavor default, and a URL without a matching APK name is
   * returned unchanged. Otherwise the first match is renamed for this flavor and keeps its version
   * group. For example, "xiaoitongzhi-2.25.0.apk" on a team build becomes
   * "xiaoitongzhi-team-2.25.0.apk", and "xiaoitongzhi-team.apk" on a personal build becomes
   * "xiaoitongzhi.apk".
   */
  private String buildApkUrl(String latestUrl) {
    boolean team = isTeamBuild();
    String defaultUrl = team
        ? "https://speaker-site.example/xiaoitongzhi-team.apk"
        : "https://speaker-site.example/xiaoitongzhi.apk";
    if (latestUrl == null || latestUrl.isEmpty()) return defaultUrl;
    Matcher m = apkNamePattern.matcher(latestUrl);
    if (!m.find()) return latestUrl;
    // 取原 URL 里 apk 名的版本后缀 (-2.24.3)；没版本号就直接是 xiaoitongzhi.apk
    String version = m.group(2) == null ? "" : m.group(2);
    String suffix = team ? "-team" : "";
    String newName = "xiaoitongzhi" + suffix + version + ".apk";
    // 把 URL 中原 apk 文件名替换为目标档位的文件名（大小写敏感，保持版本后缀不变）
    StringBuilder sb = new StringBuilder(latestUrl);
    // Replacing only the matched span keeps the host, path and anything after the file name
    // intact.
    sb.replace(m.start(), m.end(), newName);
    return sb.toString();
  }

  /** 复制 APK 链接（适配团队版/个人版） */
  private void copyApkUrlToClipboard(String latestUrl) {
    copyToClipboard(buildApkUrl(latestUrl), "APK 下载链接");
  }

  private void showConfirmDialog(
    String title,
    String message,
    DialogInterface.OnClickListener onConfirm
  ) {
    // The negative button has no listener, so it only dismisses the dialog.
    new AlertDialog.Builder(requireContext())
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton("确定", onConfirm)
      .setNegativeButton("取消", null)
      .show();
  }

  // ==================== 团队 UI（仅团队版启用） ====================

  /** 绑定团队卡片所有按钮点击事件 —— 放在 onCreateView 里一次性绑定 */
  private void bindTeamClickListeners(View v) {
    // The bridge is built from the application context. On non-team builds nothing is bound, and
    // the team card keeps its layout default.
    teamBridge = TeamBridge.getInstance(requireContext().getApplicationContext());
    if (!teamBridge.isTeamFlavor()) return;
    v.findViewById(ResourceIds.card_team).setVisibility(View.VISIBLE);
    View btnCreate = v.findViewById(ResourceIds.btn_team_create);
    View btnJoin = v.findViewById(ResourceIds.btn_team_join);
    View btnLeave = v.findViewById(ResourceIds.btn_team_leave);
    View btnRefresh = v.findViewById(ResourceIds.btn_team_refresh);
    View btnRename = v.findViewById(ResourceIds.btn_team_rename_device);
    if (btnCreate != null) btnCreate.setOnClickListener(this::onCreateTeamClick);
    if (btnJoin != null) btnJoin.setOnClickListener(this::onJoinTeamClick);
    if (btnLeave != null) btnLeave.setOnClickListener(this::onLeaveTeamClick);
    if (btnRefresh != null) btnRefresh.setOnClickListener(this::onRefreshTeamClick);
    if (btnRename != null) btnRename.setOnClickListener(this::onRenameDeviceClick);
    // 成员 / 事件 / 规则管理入口
    View rowMembers = v.findViewById(ResourceIds.row_manage_members);
    View rowEvents = v.findViewById(ResourceIds.row_manage_events);
    View rowRules = v.findViewById(ResourceIds.row_manage_rules);
    if (rowMembers != null) rowMembers.setOnClickListener(this::onMembersClick);
    if (rowEvents != null) rowEvents.setOnClickListener(this::onEventsClick);
    if (rowRules != null) rowRules.setOnClickListener(this::onRulesClick);
    // Returns early here because getView() is still null during onCreateView.
    refreshTeamUi();
  }

  /** 刷新团队卡片 UI 显示：根据是否已加入团队切换"创建/加入"和"详情/离队"两组 */
  private void refreshTeamUi() {
    // Called from async callbacks as well, so a fragment whose view is gone is skipped.
    if (getView() == null) return;
    if (teamBridge == null) {
      teamBridge = TeamBridge.getInstance(requireContext().getApplicationContext());
    }
    if (!teamBridge.isTeamFlavor()) return;

    boolean inTeam = teamBridge.isInTeam();
    TextView txtStatus = getView().findViewById(ResourceIds.tv_team_status);
    TextView txtCode = getView().findViewById(ResourceIds.tv_team_code);
    TextView txtName = getView().findViewById(ResourceIds.tv_team_name);
    TextView txtRole = getView().findViewById(ResourceIds.tv_team_role);
    TextView txtQueue = getView().findViewById(ResourceIds.tv_team_queue);
    TextView txtLastFlush = getView().findViewById(ResourceIds.tv_team_last_flush);
    TextView txtDevice = getView().findViewById(ResourceIds.tv_team_device_name);
    View btnLeave = getView().findViewById(ResourceIds.btn_team_leave);
    View btnRename = getView().findViewById(ResourceIds.btn_team_rename_device);
    View btnCreate = getView().findViewById(ResourceIds.btn_team_create);
    View btnJoin = getView().findViewById(ResourceIds.btn_team_join);
    // A layout without the create button skips the whole team render.
    if (btnCreate == null) return;

    // This one flag gates the events section, the upload policy text, the queue and last-upload
    // lines, and the events entry row.
    boolean paidPlus = teamBridge.isEventsViewEnabled();
    // 事件相关区域仅在启用事件查看时显示
    View eventsSection = getView().findViewById(ResourceIds.layout_team_events);
    if (eventsSection != null) eventsSection.setVisibility(paidPlus ? View.VISIBLE : View.GONE);
    TextView txtPolicy = getView().findViewById(ResourceIds.tv_team_flush_policy);
    if (txtPolicy != null) {
      if (paidPlus) {
        // Policy text is written only when it will be shown; the interval comes from the bridge.
        txtPolicy.setText("💡 上报策略：每 " + teamBridge.getFlushIntervalMin()
            + " 分钟（仅 7:00-23:00）批量上传一次；23:00-7:00 停止上报，本地累积次日 7:00 一次性补传。");
      }
      txtPolicy.setVisibility(paidPlus ? View.VISIBLE : View.GONE);
    }

    if (inTeam) {
      // 已加入：展示详情，隐藏创建/加入，显示离队 + 重命名
      if (txtStatus != null) txtStatus.setText("✅ 已加入团队");
      if (txtCode != null) { txtCode.setText("团队码：" + teamBridge.getTeamCode()); txtCode.setVisibility(View.VISIBLE); }
      if (txtName != null) { txtName.setText("团队名：" + teamBridge.getTeamName()); txtName.setVisibility(View.VISIBLE); }
      if (txtRole != null) {
        String r = teamBridge.getTeamRole();
        txtRole.setText("角色：" + ("owner".equals(r) ? "👑 队长" : "成员"));
        txtRole.setVisibility(View.VISIBLE);
      }
      // Queue and member counts appear only when greater than zero where checked. For example,
      // queue 3, members 0 and total 12 gives "本地队列：3 条待传 · 累计上报 12 条".
      int queue = teamBridge.getPendingQueueSize();
      if (txtQueue != null) {
        if (!paidPlus) {
          txtQueue.setVisibility(View.GONE);
        } else {
          int members = teamBridge.getMemberCount();
          int totalCount = teamBridge.getTotalCount();
          StringBuilder sb = new StringBuilder();
          sb.append("本地队列：").append(queue).append(" 条待传");
          if (members > 0) sb.append(" · 云端成员 ").append(members).append(" 人");
          if (totalCount > 0) sb.append(" · 累计上报 ").append(totalCount).append(" 条");
          txtQueue.setText(sb.toString());
          txtQueue.setVisibility(View.VISIBLE);
        }
      }
      long lastFlushTs = teamBridge.getLastFlushTs();
      if (txtLastFlush != null) {
        if (!paidPlus) {
          txtLastFlush.setVisibility(View.GONE);
        } else {
          // A timestamp of 0 means no upload has happened yet, so the text reads "暂无".
          if (lastFlushTs > 0) {
            // A flush made 125 minutes ago reads as "2 小时前", followed by ok or failed and the
            // count from that flush.
            String rel = formatRelativeTime(lastFlushTs);
            boolean ok = teamBridge.getLastFlushOk();
            int count = teamBridge.getLastFlushCount();
            txtLastFlush.setText("最近上报：" + rel + "，" + (ok ? "成功 " : "失败 ") + count + " 条");
          } else {
            txtLastFlush.setText("最近上报：暂无");
          }
          txtLastFlush.setVisibility(View.VISIBLE);
        }
      }
      if (txtDevice != null) txtDevice.setText(teamBridge.getDeviceName());
      if (btnRename != null) btnRename.setVisibility(View.VISIBLE);
      if (btnLeave != null) btnLeave.setVisibility(View.VISIBLE);
      btnCreate.setVisibility(View.GONE);
      if (btnJoin != null) btnJoin.setVisibility(View.GONE);
      // 高级选项（队长专属）：根据角色决定显隐；非 owner 整段高级面板隐藏
      View advancedPanel = getView().findViewById(ResourceIds.layout_team_advanced);
      if (advancedPanel != null) {
        String role = teamBridge.getTeamRole();
        advancedPanel.setVisibility("owner".equals(role) ? View.VISIBLE : View.GONE);
      }
      // 事件查看入口：仅在启用事件查看时显示
      View rowEvents = getView().findViewById(ResourceIds.row_manage_events);
      if (rowEvents != null) rowEvents.setVisibility(paidPlus ? View.VISIBLE : View.GONE);
    } else {
      // 未加入：显示创建/加入按钮
      if (txtStatus != null) txtStatus.setText("ℹ️ 未加入团队");
      // Leaving a team hides every detail row. The events section and policy text were already set
      // above, based only on the flag.
      if (txtCode != null) txtCode.setVisibility(View.GONE);
      if (txtName != null) txtName.setVisibility(View.GONE);
      if (txtRole != null) txtRole.setVisibility(View.GONE);
      if (txtQueue != null) txtQueue.setVisibility(View.GONE);
      if (txtLastFlush != null) txtLastFlush.setVisibility(View.GONE);
      if (btnRename != null) btnRename.setVisibility(View.GONE);
      if (btnLeave != null) btnLeave.setVisibility(View.GONE);
      btnCreate.setVisibility(View.VISIBLE);
      if (btnJoin != null) btnJoin.setVisibility(View.VISIBLE);
      View advancedPanel = getView().findViewById(ResourceIds.layout_team_advanced);
      if (advancedPanel != null) advancedPanel.setVisibility(View.GONE);
    }
  }

  /**
   * Creating or joining is gated by quota; leaving, refreshing and renaming are not.
   */
  private void onCreateTeamClick(View v) { runIfQuotaAvailable(this::showCreateTeamDialog); }
  private void onJoinTeamClick(View v) { runIfQuotaAvailable(this::showJoinTeamDialog); }
  private void onLeaveTeamClick(View v) { confirmLeaveTeam(); }
  private void onRefreshTeamClick(View v) { refreshTeam(); }
  private void onRenameDeviceClick(View v) { showRenameDeviceDialog(); }
  private void onMembersClick(View v) {
    // 打开成员管理页
    teamBridge.openMembersActivity(getActivity());
  }

  private void onEventsClick(View v) {
    teamBridge.openEventsActivity(getActivity());
  }

  private void onRulesClick(View v) {
    teamBridge.openRulesActivity(getActivity());
  }

  /** 团队创建对话框：用 LinearLayout 程序化构造输入表单 */
  private void showCreateTeamDialog() {
    if (teamBridge == null) return;
    Context ctx = requireContext();
    LinearLayout layout = new LinearLayout(ctx);
    layout.setOrientation(LinearLayout.VERTICAL);
    // Padding values are raw pixels, so the spacing changes with screen density.
    layout.setPadding(48, 24, 48, 0);

    TextView hint1 = new TextView(ctx);
    hint1.setText("团队名（最长 30 字）");
    hint1.setTextSize(12);
    layout.addView(hint1);
    EditText etName = new EditText(ctx);
    etName.setHint("如：销售部 / 客服一组");
    etName.setInputType(InputType.TYPE_CLASS_TEXT);
    layout.addView(etName);

    TextView hint2 = new TextView(ctx);
    hint2.setText("设备名（团队内显示，最多 30 字）");
    hint2.setTextSize(12);
    hint2.setPadding(0, 24, 0, 0);
    layout.addView(hint2);
    EditText etDevice = new EditText(ctx);
    // The hint shows the current name; leaving the field empty keeps that name.
    etDevice.setHint("默认：" + teamBridge.getDeviceName());
    etDevice.setInputType(InputType.TYPE_CLASS_TEXT);
    layout.addView(etDevice);

    new AlertDialog.Builder(ctx)
        .setTitle("➕ 创建团队")
        .setView(layout)
        .setPositiveButton("创建", (d, w) -> onCreateTeamConfirmed(etName, etDevice, ctx, d, w))
        .setNegativeButton("取消", null)
        .show();
  }

  private void onCreateTeamConfirmed(EditText etName, EditText etDevice, Context ctx,
                                     DialogInterface d, int w) {
    String teamName = etName.getText().toString().trim();
    // An empty team name falls back to a default name instead of being rejected.
    if (teamName.isEmpty()) teamName = "我的团队";
    String deviceName = etDevice.getText().toString().trim();
    // Empty device names are allowed here; only names over 30 characters are rejected. The dialog
    // button has already closed the dialog, so a rejected entry is not kept.
    if (deviceName.length() > 30) {
      Toast.makeText(ctx, "设备名需 1-30 字", Toast.LENGTH_SHORT).show();
      return;
    }
    // The device name is saved before the request is sent, so it stays even if creation fails.
    if (!deviceName.isEmpty()) teamBridge.setDeviceName(deviceName);
    Toast.makeText(ctx, "⏳ 创建中...", Toast.LENGTH_SHORT).show();
    teamBridge.createTeam(teamName, (success, msg, teamInfo) ->
        onCreateTeamResult(ctx, success, msg, teamInfo));
  }

  private void onCreateTeamResult(Context ctx, boolean success, String msg, JSONObject teamInfo) {
    if (getActivity() == null) return;
    // The success flag is ignored; the server message is toasted either way, and the UI re-renders
    // from bridge state.
    getActivity().runOnUiThread(() -> showCreateResult(ctx, msg));
  }

  private void showCreateResult(Context ctx, String msg) {
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    refreshTeamUi();
  }

  /** 加入团队对话框：输入团队码 + 设备名 */
  private void showJoinTeamDialog() {
    if (teamBridge == null) return;
    Context ctx = requireContext();
    LinearLayout layout = new LinearLayout(ctx);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(48, 24, 48, 0);

    TextView hint1 = new TextView(ctx);
    hint1.setText("团队码（6 位字母数字）");
    hint1.setTextSize(12);
    layout.addView(hint1);
    EditText etCode = new EditText(ctx);
    etCode.setHint("如：ABC123");
    // The caps flag only shapes the keyboard; the code is checked for being non-empty, and its
    // length is not enforced.
    etCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    layout.addView(etCode);

    TextView hint2 = new TextView(ctx);
    hint2.setText("设备名（团队内显示）");
    hint2.setTextSize(12);
    hint2.setPadding(0, 24, 0, 0);
    layout.addView(hint2);
    EditText etDevice = new EditText(ctx);
    etDevice.setHint("默认：" + teamBridge.getDeviceName());
    etDevice.setInputType(InputType.TYPE_CLASS_TEXT);
    layout.addView(etDevice);

    new AlertDialog.Builder(ctx)
        .setTitle("🔗 加入团队")
        .setView(layout)
        .setPositiveButton("加入", (d, w) -> onJoinTeamConfirmed(etCode, ctx, etDevice, d, w))
        .setNegativeButton("取消", null)
        .show();
  }

  private void onJoinTeamConfirmed(EditText etCode, Context ctx, EditText etDevice,
                                   DialogInterface d, int w) {
    String teamCode = etCode.getText().toString().trim();
    if (teamCode.isEmpty()) {
      Toast.makeText(ctx, "请输入团队码", Toast.LENGTH_SHORT).show();
      return;
    }
    String deviceName = etDevice.getText().toString().trim();
    if (deviceName.length() > 30) {
      Toast.makeText(ctx, "设备名需 1-30 字", Toast.LENGTH_SHORT).show();
      return;
    }
    // As with create, a non-empty device name is stored before the join request is sent.
    if (!deviceName.isEmpty()) teamBridge.setDeviceName(deviceName);
    Toast.makeText(ctx, "⏳ 加入中...", Toast.LENGTH_SHORT).show();
    teamBridge.joinTeam(teamCode, (success, msg, teamInfo) ->
        onJoinTeamResult(ctx, success, msg, teamInfo));
  }

  private void onJoinTeamResult(Context ctx, boolean success, String msg, JSONObject teamInfo) {
    if (getActivity() == null) return;
    getActivity().runOnUiThread(() -> showJoinResult(ctx, msg));
  }

  private void showJoinResult(Context ctx, String msg) {
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    refreshTeamUi();
  }

  /** 退出团队（二次确认） */
  private void confirmLeaveTeam() {
    if (teamBridge == null) return;
    Context ctx = requireContext();
    // The current team name is read once and placed in the confirmation text.
    String teamName = teamBridge.getTeamName();
    new AlertDialog.Builder(ctx)
        .setTitle("🚪 退出团队")
        .setMessage("确认退出团队「" + teamName + "」吗？\n\n"
            + "退出后将：\n"
            + "• 本地队列立即清空\n"
            + "• 云端事件保留 14 天后自动清除\n"
            + "• 后续通知不再上报（需再次加入才会恢复）")
        .setPositiveButton("退出", (d, w) -> onLeaveTeamConfirmed(ctx, d, w))
        .setNegativeButton("取消", null)
        .show();
  }

  private void onLeaveTeamConfirmed(Context ctx, DialogInterface d, int w) {
    Toast.makeText(ctx, "⏳ 退出中...", Toast.LENGTH_SHORT).show();
    // The result comes back through onLeaveTeamResult, which posts to the UI thread before
    // toasting and re-rendering.
    teamBridge.leaveTeam((success, msg) -> onLeaveTeamResult(ctx, success, msg));
  }

  private void onLeaveTeamResult(Context ctx, boolean success, String msg) {
    if (getActivity() == null) return;
    getActivity().runOnUiThread(() -> showLeaveResult(ctx, msg));
  }

  private void showLeaveResult(Context ctx, String msg) {
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    refreshTeamUi();
  }

  /** 刷新团队信息 */
  private void refreshTeam() {
    if (teamBridge == null) return;
    // Refreshing without a team shows a toast and makes no bridge call.
    if (!teamBridge.isInTeam()) {
      Toast.makeText(requireContext(), "未加入团队", Toast.LENGTH_SHORT).show();
      return;
    }
    Toast.makeText(requireContext(), "⏳ 刷新中...", Toast.LENGTH_SHORT).show();
    teamBridge.refreshMyTeam((success, msg) -> onRefreshTeamResult(success, msg));
  }

  private void onRefreshTeamResult(boolean success, String msg) {
    if (getActivity() == null) return;
    getActivity().runOnUiThread(() -> showRefreshResult(msg));
  }

  private void showRefreshResult(String msg) {
    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
    refreshTeamUi();
  }

  /** 修改设备名对话框 */
  private void showRenameDeviceDialog() {
    if (teamBridge == null) return;
    Context ctx = requireContext();
    EditText et = new EditText(ctx);
    et.setHint("新设备名");
    et.setText(teamBridge.getDeviceName());
    et.setInputType(InputType.TYPE_CLASS_TEXT);
    et.setPadding(48, 24, 48, 24);
    // Places the cursor after the existing name so the user can edit from its end.
    et.setSelection(et.getText().length());
    new AlertDialog.Builder(ctx)
        .setTitle("📱 修改设备名")
        .setView(et)
        .setPositiveButton("保存", (d, w) -> onRenameDeviceConfirmed(et, ctx, d, w))
        .setNegativeButton("取消", null)
        .show();
  }

  private void onRenameDeviceConfirmed(EditText et, Context ctx,
                                       DialogInterface d, int w) {
    String name = et.getText().toString().trim();
    // The trimmed name must be between 1 and 30 UTF-16 units; anything else shows a toast and
    // nothing is saved.
    if (name.isEmpty() || name.length() > 30) {
      Toast.makeText(ctx, "设备名需 1-30 字", Toast.LENGTH_SHORT).show();
      return;
    }
    teamBridge.setDeviceName(name);
    Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show();
    // Re-renders the card straight away so the new name shows without a refresh round trip.
    refreshTeamUi();
  }

  private static String formatRelativeTime(long ms) {
    long diff = System.currentTimeMillis() - ms;
    // Future timestamps are clamped to zero and read as "刚刚".
    if (diff < 0) diff = 0;
    if (diff < DateUtils.MINUTE_IN_MILLIS) return "刚刚";
    // Integer division truncates; for example, 119 seconds is 1 minute and 25 hours is 1 day.
    if (diff < DateUtils.HOUR_IN_MILLIS) return (diff / DateUtils.MINUTE_IN_MILLIS) + " 分钟前";
    if (diff < DateUtils.DAY_IN_MILLIS) return (diff / DateUtils.HOUR_IN_MILLIS) + " 小时前";
    return (diff / DateUtils.DAY_IN_MILLIS) + " 天前";
  }

}
