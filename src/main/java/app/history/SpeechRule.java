package app.history;

import com.zenmevik.CustomSignalManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A notification speech rule: which text, signal types and apps trigger it, and how the match is
 * spoken; every field round-trips through toJson and fromJson.
 */
public class SpeechRule {
    public String id;
    public String name;
    public boolean enabled;
    public boolean useSignal;   // 使用信号类型
    public boolean useAI;       // 使用AI过滤
    public String aiBusinessDesc; // AI业务相关性描述
    public String aiNegativeDesc; // AI负面描述
    public Set<String> keywords;
    public Set<String> signals;         // 选中的信号类型 key
    public Set<String> appPackages;
    public String matchStrategy; // "broad" | "same_sentence_any" | "same_sentence_all"
    public String speechMode;   // "" = 默认, "all", "partial", "fixed", "ringtone"
    /**
     * Here and for volume, rate and pitch, -1 means "use the global default", so 0 is a real
     * value.
     */
    public int contextRange;    // -1 = 默认
    public String fixedSpeech;
    public int volume;          // -1 = 默认
    public int rate;            // -1 = 默认
    public int pitch;           // -1 = 默认
    public String ringtoneMode;
    public String ringtoneUri;
    public String sourceType;
    public String sourceId;
    public String sourceLabel;

    /**
     * Defaults must match the fallbacks in toJson and fromJson, or an unsaved rule and a reloaded
     * one would differ.
     */
    public SpeechRule() {
        enabled = true;
        useSignal = false;
        useAI = false;
        aiBusinessDesc = "";
        aiNegativeDesc = "";
        keywords = new HashSet<>();
        signals = new HashSet<>();
        appPackages = new HashSet<>();
        speechMode = "";
        contextRange = -1;
        fixedSpeech = "";
        volume = -1;
        rate = -1;
        pitch = -1;
        ringtoneMode = "";
        ringtoneUri = "";
        matchStrategy = "broad";
        sourceType = "local";
        sourceId = "";
        sourceLabel = "";
    }

    public SpeechRule(String id, String name) {
        this();
        this.id = id;
        this.name = name;
    }

    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            // A null id gets a fresh random UUID on every call, so two serialisations of the same
            // unsaved rule carry different ids; set id before saving.
            obj.put("id", id != null ? id : UUID.randomUUID().toString());
            obj.put("name", name != null ? name : "未命名规则");
            obj.put("enabled", enabled);
            obj.put("useSignal", useSignal);
            obj.put("useAI", useAI);
            obj.put("aiBusinessDesc", aiBusinessDesc != null ? aiBusinessDesc : "");
            obj.put("aiNegativeDesc", aiNegativeDesc != null ? aiNegativeDesc : "");

            JSONArray keywordsArray = new JSONArray();
            if (keywords != null) {
                for (String keyword : keywords) {
                    // Blank entries are dropped and the rest trimmed, so " a " and "a" collapse to
                    // one entry after reload.
                    if (keyword != null && !keyword.trim().isEmpty()) {
                        keywordsArray.put(keyword.trim());
                    }
                }
            }
            obj.put("keywords", keywordsArray);

            JSONArray signalsArray = new JSONArray();
            if (signals != null) {
                for (String signal : signals) {
                    if (signal != null && !signal.trim().isEmpty()) {
                        signalsArray.put(signal.trim());
                    }
                }
            }
            obj.put("signals", signalsArray);

            JSONArray appsArray = new JSONArray();
            if (appPackages != null) {
                for (String pkg : appPackages) {
                    if (pkg != null && !pkg.trim().isEmpty()) {
                        appsArray.put(pkg.trim());
                    }
                }
            }
            obj.put("appPackages", appsArray);

            obj.put("speechMode", speechMode != null ? speechMode : "");
            obj.put("contextRange", contextRange);
            obj.put("fixedSpeech", fixedSpeech != null ? fixedSpeech : "");
            obj.put("volume", volume);
            obj.put("rate", rate);
            obj.put("pitch", pitch);
            obj.put("ringtoneMode", ringtoneMode != null ? ringtoneMode : "");
            obj.put("ringtoneUri", ringtoneUri != null ? ringtoneUri : "");
            obj.put("matchStrategy", matchStrategy != null ? matchStrategy : "broad");
            obj.put("sourceType", sourceType != null ? sourceType : "local");
            obj.put("sourceId", sourceId != null ? sourceId : "");
            obj.put("sourceLabel", sourceLabel != null ? sourceLabel : "");

            return obj;
        } catch (Exception e) {
            // Callers must handle null; one bad element loses the whole rule.
            return null;
        }
    }

    public static SpeechRule fromJson(JSONObject obj) {
        try {
            SpeechRule rule = new SpeechRule();

            // Missing id gets a random UUID, so reloading the same id-less JSON twice yields two
            // different ids.
            rule.id = obj.optString("id", UUID.randomUUID().toString());
            rule.name = obj.optString("name", "未命名规则");
            rule.enabled = obj.optBoolean("enabled", true);

            rule.useSignal = obj.optBoolean("useSignal", false);
            rule.useAI = obj.optBoolean("useAI", false);
            rule.aiBusinessDesc = obj.optString("aiBusinessDesc", "");
            rule.aiNegativeDesc = obj.optString("aiNegativeDesc", "");

            // type字段：1 = 信号，2 = AI
            int type = obj.optInt("type", -1);
            if (type == 1) {
                rule.useSignal = true;
            } else if (type == 2) {
                rule.useAI = true;
            }

            // 关键词
            rule.keywords = new HashSet<>();
            JSONArray keywordsArray = obj.optJSONArray("keywords");
            if (keywordsArray != null) {
                for (int i = 0; i < keywordsArray.length(); i++) {
                    // optString turns non-string elements into their text form, so numeric entries
                    // survive as strings.
                    String keyword = keywordsArray.optString(i, "").trim();
                    if (!keyword.isEmpty()) {
                        rule.keywords.add(keyword);
                    }
                }
            }

            // 信号类型
            rule.signals = new HashSet<>();
            JSONArray signalsArray = obj.optJSONArray("signals");
            if (signalsArray != null) {
                for (int i = 0; i < signalsArray.length(); i++) {
                    String signal = signalsArray.optString(i, "").trim();
                    if (!signal.isEmpty()) {
                        rule.signals.add(signal);
                    }
                }
            }

            // 应用范围
            rule.appPackages = new HashSet<>();
            JSONArray appsArray = obj.optJSONArray("appPackages");
            if (appsArray != null) {
                for (int i = 0; i < appsArray.length(); i++) {
                    String pkg = appsArray.optString(i, "").trim();
                    if (!pkg.isEmpty()) {
                        rule.appPackages.add(pkg);
                    }
                }
            }

            rule.speechMode = obj.optString("speechMode", "");
            rule.contextRange = obj.optInt("contextRange", -1);
            rule.fixedSpeech = obj.optString("fixedSpeech", "");
            rule.volume = obj.optInt("volume", -1);
            rule.rate = obj.optInt("rate", -1);
            rule.pitch = obj.optInt("pitch", -1);

            rule.ringtoneMode = obj.optString("ringtoneMode", "");
            rule.ringtoneUri = obj.optString("ringtoneUri", "");

            // 匹配策略
            rule.matchStrategy = obj.optString("matchStrategy", "broad");

            rule.sourceType = obj.optString("sourceType", "local");
            // An explicit empty sourceType is normalised to "local"; optString's default covers
            // only a missing key.
            if (rule.sourceType == null || rule.sourceType.isEmpty()) {
                rule.sourceType = "local";
            }
            rule.sourceId = obj.optString("sourceId", "");
            rule.sourceLabel = obj.optString("sourceLabel", "");

            return rule;
        } catch (Exception e) {
            return null;
        }
    }

    // 内置信号字典keys（系统预设）
    public static String[] builtinKeywords() {
        // Order must stay aligned with builtinLabels and the cases in keywordLabel: index i of one
        // names index i of the other.
        return new String[]{
                "address", "phone", "vehicle",
                "money", "express", "time_date",
                "urgent", "complaint", "contact",
                "code", "order", "payment",
                "appointment", "id_auth", "fault",
                "approval"
        };
    }

    public static String[] builtinLabels() {
        return new String[]{
                "\uD83D\uDCCD 地址", "\uD83D\uDCDE 电话", "\uD83D\uDE9B 车型", "\uD83D\uDCB0 金额",
                "\uD83D\uDCE6 快递", "\u23F0 时间", "\uD83D\uDEA8 紧急", "\uD83D\uDE21 投诉",
                "\uD83D\uDCF1 联系方式", "\uD83D\uDD22 验证码", "\uD83D\uDCCB 订单", "\uD83D\uDCB3 支付",
                "\uD83D\uDCC5 预约", "\uD83C\uDD91 身份认证", "\u26A0\uFE0F 故障", "\u2705 审批"
        };
    }

    // 根据key返回标签
    public static String keywordLabel(String key) {
        // Throws NullPointerException on a null key. Unknown keys, custom or not, come back
        // unchanged as their own label.
        switch (key) {
            case "address": return "\uD83D\uDCCD 地址";
            case "phone": return "\uD83D\uDCDE 电话";
            case "vehicle": return "\uD83D\uDE9B 车型";
            case "money": return "\uD83D\uDCB0 金额";
            case "express": return "\uD83D\uDCE6 快递";
            case "time_date": return "\u23F0 时间";
            case "urgent": return "\uD83D\uDEA8 紧急";
            case "complaint": return "\uD83D\uDE21 投诉";
            case "contact": return "\uD83D\uDCF1 联系方式";
            case "code": return "\uD83D\uDD22 验证码";
            case "order": return "\uD83D\uDCCB 订单";
            case "payment": return "\uD83D\uDCB3 支付";
            case "appointment": return "\uD83D\uDCC5 预约";
            case "id_auth": return "\uD83C\uDD91 身份认证";
            case "fault": return "\u26A0\uFE0F 故障";
            case "approval": return "\u2705 审批";
            default:
                // 判断是否为自定义信号 ID
                if (CustomSignalManager.isCustomKey(key)) {
                    // 自定义信号显示默认格式，实际显示时由外层 resolveLabel 方法处理
                    return key;
                }
                return key;
        }
    }


    // 解析标签（支持自定义信号）
    public static String resolveLabel(String key, CustomSignalManager signalManager) {
        // 如果是自定义信号，尝试从 signalManager 获取用户自定义的描述
        if (CustomSignalManager.isCustomKey(key)) {
            if (signalManager != null) {
                String desc = signalManager.getSignalDesc(key);
                if (desc != null && !desc.isEmpty()) {
                    return "\uD83D\uDD16 " + desc;
                }
            }
        }
        // 预置信号使用预定义标签
        return keywordLabel(key);
    }

    // 获取所有key（内置关键词 + 自定义信号）
    public static String[] allKeywords(CustomSignalManager signalManager) {
        String[] builtin = builtinKeywords();
        if (signalManager == null) {
            return builtin;
        }
        // 获取所有自定义信号
        java.util.List<KeywordRule> signals = signalManager.getSignalTypes();
        if (signals == null || signals.isEmpty()) {
            return builtin;
        }
        // 合并 key
        String[] all = new String[builtin.length + signals.size()];
        System.arraycopy(builtin, 0, all, 0, builtin.length);
        for (int i = 0; i < signals.size(); i++) {
            all[builtin.length + i] = signals.get(i).getId();
        }
        return all;
    }

    // 获取所有标签（内置标签 + 自定义信号标签）
    public static String[] allLabels(CustomSignalManager signalManager) {
        String[] builtin = builtinLabels();
        if (signalManager == null) {
            return builtin;
        }
        // 获取所有自定义信号
        java.util.List<KeywordRule> signals = signalManager.getSignalTypes();
        if (signals == null || signals.isEmpty()) {
            return builtin;
        }
        // 合并标签
        String[] all = new String[builtin.length + signals.size()];
        System.arraycopy(builtin, 0, all, 0, builtin.length);
        for (int i = 0; i < signals.size(); i++) {
            all[builtin.length + i] = signals.get(i).getLabel();
        }
        return all;
    }

    // Getters and Setters
    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isEnabled() { return enabled; }
    public boolean isUseSignal() { return useSignal; }
    public boolean isUseAI() { return useAI; }
    public String getAiBusinessDesc() { return aiBusinessDesc; }
    public void setAiBusinessDesc(String desc) { this.aiBusinessDesc = desc; }
    public String getAiNegativeDesc() { return aiNegativeDesc; }
    public void setAiNegativeDesc(String desc) { this.aiNegativeDesc = desc; }

    public Set<String> getKeywords() { return keywords; }
    public Set<String> getSignals() { return signals; }
    public Set<String> getAppPackages() { return appPackages; }

    public String getSpeechMode() { return speechMode; }
    public int getContextRange() { return contextRange; }
    public String getFixedSpeech() { return fixedSpeech; }
    public int getVolume() { return volume; }
    public int getRate() { return rate; }
    public int getPitch() { return pitch; }
    public String getRingtoneMode() { return ringtoneMode; }
    public String getRingtoneUri() { return ringtoneUri; }
    /**
     * May return null; use getMatchStrategyLabel for display, which maps null, empty and unknown
     * values to broad.
     */
    public String getMatchStrategy() {
        return matchStrategy;
    }
    public String getMatchStrategyLabel() {
        if (matchStrategy == null || matchStrategy.isEmpty()) {
            return "宽泛匹配";
        }
        switch (matchStrategy) {
            case "same_sentence_any": return "同句匹配（任一）";
            case "same_sentence_all": return "同句匹配（全部）";
            default: return "宽泛匹配";
        }
    }

    /**
     * These three getters repeat the fromJson defaults so a field set to null never escapes.
     */
    public String getSourceType() { return sourceType != null ? sourceType : "local"; }
    public String getSourceId() { return sourceId != null ? sourceId : ""; }
    public String getSourceLabel() { return sourceLabel != null ? sourceLabel : ""; }

    public boolean hasKeywords() {
        return keywords != null && !keywords.isEmpty();
    }

    /**
     * Lists at most three keywords, then the total, e.g. five keywords give "a、b、c 等5个". Set order
     * is unspecified, so which three appear can vary.
     */
    public String getKeywordSummary() {
        if (keywords == null || keywords.isEmpty()) {
            return "未设置";
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (Object obj : keywords) {
            if (count >= 3) {
                sb.append(" 等").append(keywords.size()).append("个");
                break;
            }
            if (count > 0) sb.append("、");
            sb.append(obj);
            count++;
        }
        return sb.toString();
    }

    /**
     * 获取信号类型摘要
     * @param signalManager 自定义信号管理器（用于解析自定义信号文案）
     */
    public String getSignalSummary(CustomSignalManager signalManager) {
        // With useSignal off the summary reads as unselected even if signals are stored.
        if (!useSignal || signals == null || signals.isEmpty()) {
            return "未选择";
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String signalKey : signals) {
            // Stops after two entries, then appends the full count, e.g. four signals give "x、y
            // 等4个".
            if (count >= 2) {
                sb.append(" 等").append(signals.size()).append("个");
                break;
            }
            if (count > 0) sb.append("、");
            String label = resolveLabel(signalKey, signalManager);
            // 提取标签中的文本部分（去掉图标）
            String text = label.replaceAll("[^\\u4e00-\\u9fa5a-zA-Z]", "");
            sb.append(text);
            count++;
        }
        return sb.toString();
    }

    public String getAppPackageSummary() {
        if (appPackages == null || appPackages.isEmpty()) {
            return "未选择";
        }
        // Counts packages only, e.g. three packages give "3个APP".
        return appPackages.size() + "个APP";
    }

    public String getSpeechModeLabel() {
        if (speechMode == null || speechMode.isEmpty()) {
            return "默认(全部)";
        }

        switch (speechMode) {
            case "all": return "全部内容";
            case "ringtone": return "铃声播报";
            case "partial": return "关键词前后";
            case "fixed": return "固定语音";
            default: return "默认(全部)";
        }
    }

    // Setters
    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setUseSignal(boolean useSignal) { this.useSignal = useSignal; }
    public void setUseAI(boolean useAI) { this.useAI = useAI; }
    /**
     * The set is stored by reference, so later changes by the caller show up in this rule.
     */
    public void setKeywords(Set<String> keywords) { this.keywords = keywords; }
    public void setSignals(Set<String> signals) { this.signals = signals; }
    public void setAppPackages(Set<String> appPackages) { this.appPackages = appPackages; }
    public void setSpeechMode(String speechMode) { this.speechMode = speechMode; }
    public void setContextRange(int contextRange) { this.contextRange = contextRange; }
    public void setFixedSpeech(String fixedSpeech) { this.fixedSpeech = fixedSpeech; }
    public void setVolume(int volume) { this.volume = volume; }
    public void setRate(int rate) { this.rate = rate; }
    public void setPitch(int pitch) { this.pitch = pitch; }
    public void setRingtoneMode(String ringtoneMode) { this.ringtoneMode = ringtoneMode; }
    public void setRingtoneUri(String ringtoneUri) { this.ringtoneUri = ringtoneUri; }
    public void setMatchStrategy(String matchStrategy) {
        this.matchStrategy = matchStrategy;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
    public void setSourceLabel(String sourceLabel) {
        this.sourceLabel = sourceLabel;
    }

    /**
     * Only these two source types count as shared; "local" and any other value do not.
     */
    public boolean isShared() {
        return "official_template".equals(getSourceType()) || "user_shared".equals(getSourceType());
    }
}
