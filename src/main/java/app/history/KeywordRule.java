/*
 * Holds one user-defined keyword rule and converts it to and from JSON. matchesText tests text
 * against the keywords, while toJson and fromJson map fields to the keys id, name, desc, bonus,
 * creator, useCount, createdAt and keywords, so a rule written by toJson reads back through
 * fromJson with the same id. Both conversions return null instead of throwing when anything fails.
 */
package app.history;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单条自定义关键词规则。
 * 字段：id/name/desc/bonus/creator/useCount/createdAt/keywords。
 */
public class KeywordRule {

    public String id;
    public String name;
    public String description;

    public List<String> keywords = new ArrayList<>();
    /**
     * These defaults match what fromJson applies when keys are absent: bonus 25, useCount 1.
     */
    public int bonus = 25;
    public String creator;
    public int useCount = 1;
    public long createdAt;

    /** 规则标签（显示用，带 🔖 前缀） */
    public String getLabel() {
        return "🔖 " + name;
    }

    /** 获取规则 ID */
    public String getId() {
        return id;
    }

    /** 获取规则名（不含前缀） */
    public String getName() {
        return name;
    }

    /** 匹配关键词列表 */
    public boolean matchesText(String text) {
        if (text == null || keywords == null || keywords.isEmpty())
            return false;
        // Case-insensitive substring test where any single non-empty keyword is enough, e.g.
        // keyword "Sale" matches "big sale today"; null text or an empty list gives false.
        String lower = text.toLowerCase();
        for (String kw : keywords) {
            if (kw != null && !kw.isEmpty() && lower.contains(kw.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public JSONObject toJson() {
        try {
            JSONObject j = new JSONObject();
            // Null string fields become empty strings, so every key is always written.
            j.put("id", id != null ? id : "");
            j.put("name", name != null ? name : "");
            j.put("desc", description != null ? description : "");
            j.put("bonus", bonus);
            j.put("creator", creator != null ? creator : "");
            j.put("useCount", useCount);
            j.put("createdAt", createdAt);
            JSONArray ks = new JSONArray();
            if (keywords != null) {
                for (String kw : keywords) {
                    // Keywords are trimmed and blank ones dropped, so the stored array can be
                    // shorter than the list.
                    if (kw != null && !kw.trim().isEmpty()) {
                        ks.put(kw.trim());
                    }
                }
            }
            j.put("keywords", ks);
            return j;
        } catch (Exception e) {
            return null;
        }
    }

    public static KeywordRule fromJson(JSONObject j) {
        try {
            KeywordRule r = new KeywordRule();
            // Reads id, else _id, else empty; the prefix is added only when missing, so "42"
            // becomes "custom_42" and "custom_42" stays unchanged, keeping round trips stable,
            // while an empty id becomes "custom_".
            String rawId = j.optString("id", j.optString("_id", ""));
            r.id = rawId.startsWith("custom_") ? rawId : "custom_" + rawId;
            r.name = j.optString("name", "");
            r.description = j.optString("desc", "");
            r.bonus = j.optInt("bonus", 25);
            r.creator = j.optString("creator", "");
            r.useCount = j.optInt("useCount", 1);
            r.createdAt = j.optLong("createdAt", 0);
            r.keywords = new ArrayList<>();
            JSONArray ks = j.optJSONArray("keywords");
            if (ks != null) {
                for (int i = 0; i < ks.length(); i++) {
                    // Entries are trimmed and empty ones skipped, the same rule toJson applies.
                    String kw = ks.optString(i, "").trim();
                    if (!kw.isEmpty())
                        r.keywords.add(kw);
                }
            }
            return r;
        } catch (Exception e) {
            return null;
        }
    }
}
