/*
 * Masks emails, URLs, ID-like and phone-like digit runs, long numbers, money amounts, dates and
 * times in the first 300 characters of a string with tags. It then optionally hashes the result
 * through DedupKeyBuilder.md5Hex. The same text with different personal values therefore maps to
 * one digest.
 */
package app.history;

import java.util.regex.Pattern;

/**
 * PII 脱敏工具：把邮箱、URL、身份证号、手机号、长串数字、金额、日期时间等敏感字段
 * 替换为标签，再做 md5。
 *
 * 替换顺序：
 *   1. 邮箱 → <EMAIL>
 *   2. URL → <URL>
 *   3. 身份证（连续 17 位 + 校验位） → <ID>
 *   4. 手机号（1 开头 11 位） → <PHONE>
 *   5. 通用长数字（≥8 位连续） → <NUM>
 *   6. 金额 → <AMOUNT>
 *   7. 日期、时间 → <TIME>
 *
 * 入参为 null 返回空字符串。
 */
public abstract class PiiRedactor {

    public static final Pattern emailPattern = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    public static final Pattern urlPattern = Pattern.compile("(https?://|www\\.)[^\\s，。；、]{4,}");
    /**
     * This runs before the phone pattern, so an 18-character ID run is tagged as one <ID> and not
     * partly as <PHONE>.
     */
    public static final Pattern idCardPattern = Pattern.compile("\\d{17}[\\dXx]");
    public static final Pattern phonePattern = Pattern.compile("1[3-9]\\d{9}");
    /**
     * After the ID and phone passes, this catches any remaining run of 8 or more digits; for
     * example, a 10-digit order number becomes <NUM>.
     */
    public static final Pattern longDigitPattern = Pattern.compile("\\d{8,}");
    public static final Pattern moneyPattern = Pattern.compile("[¥￥]\\s*\\d[\\d,]*(?:\\.\\d+)?|\\d[\\d,]*(?:\\.\\d+)?\\s*(?:元|块|USD|usd)");
    public static final Pattern dateTimePattern = Pattern.compile("\\d{4}\\s*[-/年.]\\s*\\d{1,2}\\s*[-/月.]\\s*\\d{1,2}\\s*日?");
    public static final Pattern chineseDatePattern = Pattern.compile("\\d{1,2}\\s*月\\s*\\d{1,2}\\s*日");
    public static final Pattern timePattern = Pattern.compile("\\d{1,2}:\\d{2}(?::\\d{2})?");
    public static final Pattern whitespacePattern = Pattern.compile("\\s+");

    /**
     * 脱敏 + md5。
     */
    public static String redactAndHash(String text) {
        String redacted = redact(text);
        return DedupKeyBuilder.md5Hex(redacted);
    }

    /**
     * 仅脱敏不 hash。
     */
    public static String redact(String text) {
        if (text == null) return "";
        // 只对前 300 字进行脱敏
        String s = text.length() > 300 ? text.substring(0, 300) : text;
        // 顺序敏感：先精确后通用
        s = emailPattern.matcher(s).replaceAll("<EMAIL>");
        s = urlPattern.matcher(s).replaceAll("<URL>");
        s = idCardPattern.matcher(s).replaceAll("<ID>");
        s = phonePattern.matcher(s).replaceAll("<PHONE>");
        s = longDigitPattern.matcher(s).replaceAll("<NUM>");
        // Because long digits were already replaced, "¥123456789" has become "¥<NUM>" and no
        // longer matches here; only shorter amounts such as "¥12.50" become <AMOUNT>.
        s = moneyPattern.matcher(s).replaceAll("<AMOUNT>");
        s = dateTimePattern.matcher(s).replaceAll("<TIME>");
        s = chineseDatePattern.matcher(s).replaceAll("<TIME>");
        s = timePattern.matcher(s).replaceAll("<TIME>");
        // 连续空白合并为一个空格
        s = whitespacePattern.matcher(s).replaceAll(" ");
        s = s.trim();
        // 合并连续相同标签（如 "<PHONE> <PHONE>" → "<PHONE>"）
        s = s.replaceAll("(<[A-Z]+>)(?:\\s*\\1)+", "$1");
        return s;
    }
}
