/*
 * Keeps the broadcast rules as one JSON array string in the app's private preferences, with an
 * in-memory list so repeated reads skip parsing. Every edit takes the same path: loadRules returns
 * a fresh list, the caller changes that list, and saveRules writes the whole array back and
 * replaces the cached list. Two one-time migrations each have their own boolean flag. One turns
 * older keyword and AI settings into rules, and the other copies the global AI descriptions into
 * each AI rule. findMatchingRules tests each enabled, non-draft rule against a text, sentence by
 * sentence or as a whole, then applies the signal filter and attaches the effective descriptions.
 */
package com.zenmevik;

import app.history.SpeechRule;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 规则管理器
 * <p>
 * 管理播报规则的增删改查，支持新旧数据格式迁移。
 * 规则以 JSON 数组形式存储在 SharedPreferences 的 "broadcast_rules" 键中，
 * 支持一级缓存（内存 ArrayList）减少 JSON 解析开销。
 * <p>
 * 核心方法：
 *   - loadRules() / saveRules(): JSON 序列化读写（带缓存）
 *   - addRule() / updateRule() / removeRule(): CRUD 操作
 *   - setRuleEnabled(): 启用/禁用规则
 *   - findMatchingRules(): 根据文本匹配启用的规则（含 AI 过滤）
 *   - findRuleById(): 按 ID 查找规则
 *   - migrateLegacyRules(): 升级后自动将旧版关键词迁移为规则
 *   - clearRules(): 清除所有规则
 */
public class RulesManager {

    public SharedPreferences prefs;
    /**
     * Null means the stored JSON has to be parsed again on the next loadRules. It is volatile so
     * that a reset from the unsynchronized invalidateCache is seen by other threads. Callers only
     * ever receive copies of this list.
     */
    public volatile List<SpeechRule> cachedRules;
    /**
     * Splits on runs of whitespace and ASCII or full-width punctuation. For example, "已付款，请发货!"
     * splits into "已付款" and "请发货".
     */
    public static final Pattern delimiterPattern =
            Pattern.compile("[\\s,，。.!！?？;；、\n\r\t]+");

    /** 判断是否为草稿规则 ID（前缀 team_draft_） */
    public static boolean isTeamDraftId(String id) {
        return id != null && id.startsWith("team_draft_");
    }

    /** 判断规则 ID 是否匹配 */
    public static boolean matchesRuleId(String id, SpeechRule rule) {
        // The id argument must be non-null. A rule whose id is null never matches.
        return id.equals(rule.getId());
    }

    /** 规则匹配结果：包含匹配到的规则、命中的关键词，以及解析后的 AI 业务描述 */
    public static class RuleMatch {
        /**
         * When the rule has no keywords, matchedKeyword is "" in whole-text matching and null in
         * sentence matching. Under same_sentence_all it holds every keyword joined with "/".
         */
        public SpeechRule rule;
        public String matchedKeyword;
        public String businessDesc;
        public String negativeDesc;

        public RuleMatch(SpeechRule rule, String matchedKeyword,
                         String businessDesc, String negativeDesc) {
            this.rule = rule;
            this.matchedKeyword = matchedKeyword;
            this.businessDesc = businessDesc;
            this.negativeDesc = negativeDesc;
        }

        public SpeechRule getRule() {
            return rule;
        }

        public String getMatchedKeyword() {
            return matchedKeyword;
        }

        public String getBusinessDesc() {
            return businessDesc;
        }

        public String getNegativeDesc() {
            return negativeDesc;
        }
    }

    /**
     * 构造函数
     *
     * @param context 上下文，用于获取 SharedPreferences
     */
    public RulesManager(Context context) {
        // The same preferences file also holds the legacy keys and migration flags read below.
        this.prefs = context.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
        this.cachedRules = null;
    }

    /** 新增规则（自动生成 UUID 并持久化） */
    public synchronized void addRule(SpeechRule rule) {
        // A missing or empty id is replaced with a random UUID. An id the caller supplies is kept
        // as given.
        if (rule.getId() == null || rule.getId().isEmpty()) {
            rule.setId(UUID.randomUUID().toString());
        }
        List<SpeechRule> rules = loadRules();
        rules.add(rule);
        saveRules(rules);
    }

    /** 清除所有规则 */
    public synchronized void clearRules() {
        try {
            // Clearing the cache makes the next loadRules read the key again. With the key removed
            // it falls back to "[]" and yields an empty list.
            prefs.edit().remove("broadcast_rules").apply();
            cachedRules = null;
        } catch (Exception e) {
            Log.e("RulesManager", "清除规则失败: " + e.getMessage());
        }
    }

    /**
     * 将旧版关键词/AI关键词等数据自动迁移为规则（仅执行一次）。
     * <p>
     * 迁移内容：
     *   1. 旧版纯关键词 -> "关键词播报" 规则
     *   2. 旧版 AI 关键词 + AI 描述 -> "AI智能过滤" 规则
     *   3. 若以上均不存在，创建空白默认规则 "点击 + 号新增规则" 提示用户
     * </p>
     */
    public synchronized void migrateLegacyRules() {
        // Runs before the rules_migration_done check, so it acts on each call until its own flag
        // is set.
        migrateAiDescriptions();

        if (prefs.getBoolean("rules_migration_done", false)) {
            return;
        }

        String rulesJson = prefs.getString("broadcast_rules", "");
        // If any stored object already carries useSignal or useAI, the data is taken as the
        // current format and only the flag is set. If parsing fails, the code falls through and
        // the stored list is replaced.
        if (rulesJson != null && !rulesJson.isEmpty() && !"[]".equals(rulesJson)) {
            try {
                JSONArray jsonArray = new JSONArray(rulesJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    if (obj.has("useSignal") || obj.has("useAI")) {
                        prefs.edit().putBoolean("rules_migration_done", true).apply();
                        return;
                    }
                }
            } catch (Exception e) {
                Log.w("RulesManager", "读取旧版规则格式失败（将执行迁移）: " + e.getMessage());
            }
        }

        // The rules built here replace the stored list entirely; they are not appended to it.
        List<SpeechRule> migratedRules = new ArrayList<>();

        Set<String> basicKeywords = prefs.getStringSet("basic_keywords", new HashSet<>());
        if (basicKeywords != null && !basicKeywords.isEmpty()) {
            SpeechRule basicRule = new SpeechRule();
            basicRule.setId(UUID.randomUUID().toString());
            basicRule.setName("关键词播报（自动创建）");
            basicRule.setEnabled(true);
            // The keywords are copied into a new set, so the rule does not hold the set returned
            // by the preferences.
            basicRule.setKeywords(new HashSet<>(basicKeywords));
            migratedRules.add(basicRule);
        }

        Set<String> aiKeywords = prefs.getStringSet("ai_keywords", new HashSet<>());
        String aiBusinessDescOld = prefs.getString("ai_business_desc", "");
        String aiNegativeDescOld = prefs.getString("ai_negative_desc", "");
        boolean aiEnabled = prefs.getBoolean("ai_enabled", false);
        if (aiKeywords != null && !aiKeywords.isEmpty()) {
            SpeechRule aiRule = new SpeechRule();
            aiRule.setId(UUID.randomUUID().toString());
            aiRule.setName("AI智能过滤（自动创建）");
            // The migrated AI rule keeps the old ai_enabled state, which defaults to false. The
            // basic keyword rule is always enabled.
            aiRule.setEnabled(aiEnabled);
            aiRule.setKeywords(new HashSet<>(aiKeywords));
            aiRule.setUseAI(true);
            aiRule.setAiBusinessDesc(aiBusinessDescOld);
            aiRule.setAiNegativeDesc(aiNegativeDescOld);
            migratedRules.add(aiRule);
        }

        // The placeholder is disabled, so findMatchingRules skips it until the user edits it.
        if (migratedRules.isEmpty()) {
            SpeechRule defaultRule = new SpeechRule();
            defaultRule.setId(UUID.randomUUID().toString());
            defaultRule.setName("点击 + 号新增规则");
            defaultRule.setEnabled(false);
            defaultRule.setKeywords(new HashSet<>());
            migratedRules.add(defaultRule);
        }

        saveRules(migratedRules);
        prefs.edit().putBoolean("rules_migration_done", true).apply();
    }

    /** 从 SharedPreferences 加载规则列表（带一级缓存，避免重复 JSON 解析） */
    public synchronized List<SpeechRule> loadRules() {
        if (cachedRules != null) {
            // The list is copied but the SpeechRule objects are the same ones held by the cache.
            // Changing a returned rule therefore changes the cached rule too.
            return new ArrayList<>(cachedRules);
        }
        List<SpeechRule> rules = new ArrayList<>();
        try {
            String rulesJson = prefs.getString("broadcast_rules", "[]");
            JSONArray jsonArray = new JSONArray(rulesJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                // Entries for which fromJson returns null are dropped.
                SpeechRule rule = SpeechRule.fromJson(obj);
                if (rule != null) {
                    rules.add(rule);
                }
            }
            // The cache is set only after the whole array parses. On an exception it stays null
            // and the partial list is returned, so the next call parses again.
            cachedRules = new ArrayList<>(rules);
        } catch (Exception e) {
            Log.e("RulesManager", "加载规则失败: " + e.getMessage());
        }
        return rules;
    }

    /**
     * 清除缓存，下次 loadRules() 时重新从 SharedPreferences 读取。
     */
    public void invalidateCache() {
        // Not synchronized; it relies on the field being volatile.
        cachedRules = null;
    }

    /** 保存规则列表到 SharedPreferences 并更新缓存 */
    public final synchronized void saveRules(List<SpeechRule> rules) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (SpeechRule rule : rules) {
                JSONObject obj = rule.toJson();
                if (obj != null) {
                    jsonArray.put(obj);
                }
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit().putString("broadcast_rules", jsonArray.toString()).apply();
            cachedRules = new ArrayList<>(rules);
        } catch (Exception e) {
            Log.e("RulesManager", "保存规则失败: " + e.getMessage());
        }
    }

    /** 按 ID 查找规则，未找到返回 null */
    public SpeechRule findRuleById(String ruleId) {
        List<SpeechRule> rules = loadRules();
        for (SpeechRule r : rules) {
            // ruleId must be non-null. The rule returned is the same object held by the cache.
            if (ruleId.equals(r.getId())) {
                return r;
            }
        }
        return null;
    }

    /** 根据 ID 删除规则 */
    public synchronized void removeRule(String ruleId) {
        List<SpeechRule> rules = loadRules();
        // Removes every rule with this id. If none matches, the unchanged list is still saved.
        rules.removeIf(rule -> matchesRuleId(ruleId, rule));
        saveRules(rules);
    }

    /** 更新规则（按 ID 替换） */
    public synchronized void updateRule(SpeechRule rule) {
        List<SpeechRule> rules = loadRules();
        for (int i = 0; i < rules.size(); i++) {
            // Replaces only the first rule with the same id. If none matches, the rule is not
            // added and the list is saved unchanged.
            if (rules.get(i).getId().equals(rule.getId())) {
                rules.set(i, rule);
                break;
            }
        }
        saveRules(rules);
    }

    /** 启用/禁用指定规则 */
    public synchronized void setRuleEnabled(String ruleId, boolean enabled) {
        SpeechRule rule = findRuleById(ruleId);
        if (rule != null) {
            // The rule found is the cached object, so the cache reflects the change before
            // updateRule saves it.
            rule.setEnabled(enabled);
            updateRule(rule);
        }
    }

    /**
     * 根据文本匹配启用的规则，同时执行 AI 过滤。
     * <p>
     * 如果规则的匹配策略不为空且不是 broad，按标点与空白拆分为句子逐句匹配；
     * 否则将整个文本作为一个句子整体匹配。
     * </p>
     *
     * @param text     待匹配文本
     * @param aiEngine AI 引擎（为 null 时启用了信号的规则不会通过）
     * @return 匹配成功的规则及其关键词和 AI 描述列表
     */
    public List<RuleMatch> findMatchingRules(String text, AiFilterEngine aiEngine) {
        List<RuleMatch> matched = new ArrayList<>();
        // Null or empty text returns an empty list without loading any rules.
        if (text == null || text.isEmpty()) return matched;

        for (SpeechRule rule : Collections.unmodifiableList(this.loadRules())) {
            if (!rule.isEnabled()) continue;

            // Same prefix test as isTeamDraftId, so draft rules never match.
            if (rule.getId() != null && rule.getId().startsWith("team_draft_")) continue;

            String strategy = rule.getMatchStrategy();
            // Any non-empty strategy other than "broad" uses sentence matching.
            // "same_sentence_all" needs every keyword in one sentence; any other value needs one
            // keyword.
            if (strategy != null && !strategy.isEmpty() && !"broad".equals(strategy)) {
                // Example: "订单已付款，请发货" with keywords {付款, 发货} splits into "订单已付款" and "请发货". Under
                // same_sentence_all neither sentence holds both keywords, so there is no hit.
                // Under another strategy the first sentence hits on "付款".
                String[] sentences = delimiterPattern.split(text);
                boolean hit = false;
                boolean requireAll = "same_sentence_all".equals(strategy);
                String bestKw = null;

                for (String sentence : sentences) {
                    // Skips blank pieces, for example the empty string the split gives when the
                    // text starts with a delimiter.
                    if (sentence.trim().isEmpty()) continue;
                    // A rule without keywords keeps kwOk true, so each sentence is decided only by
                    // the signal filter.
                    boolean kwOk = true;
                    if (rule.hasKeywords()) {
                        if (requireAll) {
                            String sl = sentence.toLowerCase();
                            kwOk = true;
                            for (String kw : rule.getKeywords()) {
                                // The comparison ignores case. Null or empty keywords are skipped
                                // rather than counted as misses.
                                if (kw != null && !kw.isEmpty() && !sl.contains(kw.toLowerCase())) {
                                    kwOk = false;
                                    break;
                                }
                            }
                            if (kwOk) {
                                bestKw = String.join("/", new LinkedHashSet<>(rule.getKeywords()));
                            }
                        } else {
                            kwOk = false;
                            String sl = sentence.toLowerCase();
                            for (String kw : rule.getKeywords()) {
                                if (kw != null && !kw.isEmpty() && sl.contains(kw.toLowerCase())) {
                                    kwOk = true;
                                    // Takes the first hit in the set's iteration order.
                                    bestKw = kw;
                                    break;
                                }
                            }
                        }
                    }
                    // The keyword test and the signal filter must pass on the same sentence. The
                    // first sentence that passes both ends the loop.
                    if (kwOk && passesAiFilter(rule, sentence, aiEngine)) {
                        hit = true;
                        break;
                    }
                }
                if (hit) {
                    String[] descs = resolveDescriptions(rule);
                    matched.add(new RuleMatch(rule, bestKw, descs[0], descs[1]));
                }
                // Sentence-mode rules never reach the whole-text path below.
                continue;
            }

            // Returns "" for a rule without keywords and null when no keyword occurs. Only a null
            // from a rule that has keywords rejects the rule.
            String matchedKeyword = findMatchingKeyword(rule, text);
            if (rule.hasKeywords() && matchedKeyword == null) {
                continue;
            }
            if (!passesAiFilter(rule, text, aiEngine)) {
                continue;
            }

            String[] descs = resolveDescriptions(rule);
            matched.add(new RuleMatch(rule, matchedKeyword, descs[0], descs[1]));
        }

        return matched;
    }

    /**
     * 迁移：将全局 AI 业务描述/可忽略描述分发到每条 useAI=true 且未单独设置描述的规则中。
     * 仅执行一次，通过 ai_desc_per_rule_migration_done 标记。
     */
    public final void migrateAiDescriptions() {
        // Runs once. The flag is set only on success, so a run that throws is retried on the next
        // call.
        if (prefs.getBoolean("ai_desc_per_rule_migration_done", false)) return;
        try {
            String globalBizDesc = prefs.getString("ai_business_desc", "");
            String globalNegDesc = prefs.getString("ai_negative_desc", "");
            // When both global descriptions are blank there is nothing to copy, so the migration
            // is just marked done.
            if ((globalBizDesc == null || globalBizDesc.trim().isEmpty())
                    && (globalNegDesc == null || globalNegDesc.trim().isEmpty())) {
                prefs.edit().putBoolean("ai_desc_per_rule_migration_done", true).apply();
                return;
            }
            // Edits the raw JSON objects rather than SpeechRule instances, so every other stored
            // field is written back as it was.
            String rulesJson = prefs.getString("broadcast_rules", "[]");
            JSONArray arr = new JSONArray(rulesJson);
            boolean changed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                if (!obj.optBoolean("useAI", false)) continue;
                String bizDesc = obj.optString("aiBusinessDesc", "");
                // A description is filled only where the rule's own value is blank; non-blank
                // values stay.
                if (bizDesc == null || bizDesc.trim().isEmpty()) {
                    if (globalBizDesc != null && !globalBizDesc.trim().isEmpty()) {
                        obj.put("aiBusinessDesc", globalBizDesc);
                        changed = true;
                    }
                }
                String negDesc = obj.optString("aiNegativeDesc", "");
                if (negDesc == null || negDesc.trim().isEmpty()) {
                    if (globalNegDesc != null && !globalNegDesc.trim().isEmpty()) {
                        obj.put("aiNegativeDesc", globalNegDesc);
                        changed = true;
                    }
                }
            }
            if (changed) {
                prefs.edit().putString("broadcast_rules", arr.toString()).apply();
                // Drops the cache so the next loadRules parses the updated JSON.
                cachedRules = null;
            }
            prefs.edit().putBoolean("ai_desc_per_rule_migration_done", true).apply();
        } catch (Exception e) {
            Log.w("RulesManager", "AI业务描述 per-rule 迁移失败: " + e.getMessage());
        }
    }

    /** 返回规则实际生效的 AI 业务描述和可忽略描述（优先使用规则级别，为空时回退到全局） */
    public final String[] resolveDescriptions(SpeechRule rule) {
        // Example: a blank rule-level business description with a global value of "外卖订单" yields
        // "外卖订单". If the global value is also missing, the result is "".
        String bizDesc = rule.getAiBusinessDesc();
        if (bizDesc == null || bizDesc.trim().isEmpty()) {
            bizDesc = prefs.getString("ai_business_desc", "");
        }
        String negDesc = rule.getAiNegativeDesc();
        if (negDesc == null || negDesc.trim().isEmpty()) {
            negDesc = prefs.getString("ai_negative_desc", "");
        }
        return new String[]{bizDesc, negDesc};
    }

    /** 在文本中查找规则的第一个匹配关键词，规则无关键词时返回空串，未命中返回 null */
    public final String findMatchingKeyword(SpeechRule rule, String text) {
        // The empty string marks a rule with no keywords, as opposed to null, which marks a miss.
        if (!rule.hasKeywords()) {
            return "";
        }
        // Matching ignores case. The keyword is returned as stored, not lower-cased.
        String lower = text.toLowerCase();
        for (String kw : rule.getKeywords()) {
            if (kw != null && !kw.isEmpty() && lower.contains(kw.toLowerCase())) {
                return kw;
            }
        }
        return null;
    }

    /** 执行 AI 过滤：规则启用信号时检查文本是否与规则的信号匹配，否则直接通过 */
    public final boolean passesAiFilter(SpeechRule rule, String text, AiFilterEngine aiEngine) {
        // Rules without signals enabled, or with no signals, pass without consulting the engine.
        if (!rule.isUseSignal()
                || rule.getSignals() == null
                || rule.getSignals().isEmpty()) {
            return true;
        }
        if (aiEngine == null) {
            // Without an engine, any rule that needs a signal check fails.
            return false;
        }
        return aiEngine.matchesRuleTags(text, rule.getSignals());
    }
}
