/*
 * Turns a notification's text plus its scene, package and title into a 32-character lowercase MD5
 * key, so repeats that differ only in amounts, dates, times or long numbers share one key.
 * buildKey gets the device id through loadDeviceId, which stores it in a static volatile field.
 * buildHashedKey then joins the id, the normalized text and an 8-character short hash with "|" and
 * hashes the result. normalizeText applies its replacement patterns in a fixed order before
 * collapsing whitespace.
 */
package app.history;

import android.content.Context;

import com.zenmevik.LicenseManager;

import java.security.MessageDigest;
import java.util.regex.Pattern;

/**
 * 去重 Key 生成工具
 *
 * 生成规则：
 *   dedupKey = MD5(deviceId + "|" + 数字化文本 + "|" + 短 hash)
 *
 * 设计要点：
 *   - 文本数字化抹平动态字段（金额、日期、时间、长数字替换为 #）
 *   - 文本清理同时合并空白差异
 *   - 短 hash 由三段字段拼接后 MD5 取前 8 位
 *   - 文本截断至 500 字
 *
 * deviceId 获取：通过 LicenseManager 读取，首次调用时缓存至内存。
 *
 * Key 格式：MD5 32 位小写 hex，不带前缀。
 */
public abstract class DedupKeyBuilder {

    /**
     * This is set on the first loadDeviceId call even when the read fails and yields "", so a
     * failed read is never retried in this process.
     */
    public static volatile String cachedDeviceId;

    /**
     * 生成 dedupKey。
     */
    public static String buildKey(Context context, String text,
            String sceneType, String appPkg, String title) {
        String deviceId = loadDeviceId(context);
        return buildHashedKey(deviceId, text, sceneType, appPkg, title);
    }

    /**
     * 读取 deviceId，缓存内存避免重复读取。
     */
    public static String loadDeviceId(Context context) {
        // No lock is taken here, so concurrent first calls may each read the id and each store it.
        if (cachedDeviceId != null) return cachedDeviceId;
        String deviceId = "";
        try {
            deviceId = new LicenseManager(context).getDeviceId();
        } catch (Throwable ignored) { /* 读取失败时 deviceId 为空串 */ }
        // A null id becomes "", so the cache is non-null and later calls return at the check
        // above.
        if (deviceId == null) deviceId = "";
        cachedDeviceId = deviceId;
        return deviceId;
    }

    /**
     * 纯 key 拼装入口；deviceId 显式传入。
     */
    public static String buildHashedKey(String deviceId, String text,
            String sceneType, String appPkg, String title) {
        String shortKey = buildShortKey(sceneType, appPkg, title);
        String normalized = normalizeText(text);
        // Example: deviceId "d", text "¥12 paid" and no scene fields give raw "d|# paid|", because
        // the amount becomes "#" and the short key is "".
        String raw = nullToEmpty(deviceId) + "|" + normalized + "|" + shortKey;
        return md5Hex(raw);
    }

    /**
     * 计算短 hash：sceneType + "|" + appPkg + "|" + title 三段拼接 MD5 取前 8 位。
     * 三段全为空时返回空串。
     */
    public static String buildShortKey(String sceneType, String appPkg, String title) {
        String joined = nullToEmpty(sceneType) + "|"
                + nullToEmpty(appPkg) + "|"
                + nullToEmpty(title);
        // "||" is what the join yields when all three parts are null or empty; the short key is
        // then "" rather than a hash of bare separators.
        if ("||".equals(joined)) return "";
        String md5Full = md5Hex(joined);
        // The length check covers the md5Hex fallback, a decimal hashCode string that can be
        // shorter than 8 characters.
        return md5Full.length() > 8 ? md5Full.substring(0, 8) : md5Full;
    }

    // 数字化抹平：顺序应保持明确金额、常见日期、时间后是长数字，避免长数字吞掉日期/时间结构。
    public static final Pattern amountPattern =
            Pattern.compile("[¥￥]\\s*\\d[\\d,]*(?:\\.\\d+)?|\\d[\\d,]*(?:\\.\\d+)?\\s*(?:元|块|USD|usd)");
    public static final Pattern datePattern =
            Pattern.compile("\\d{4}\\s*[-/年.]\\s*\\d{1,2}\\s*[-/月.]\\s*\\d{1,2}\\s*日?");
    public static final Pattern timePattern =
            Pattern.compile("\\d{1,2}:\\d{2}(?::\\d{2})?");
    public static final Pattern chineseDatePattern =
            Pattern.compile("\\d{1,2}\\s*月\\s*\\d{1,2}\\s*日");
    /**
     * This needs six or more digits in a row, so shorter numbers left after the earlier patterns
     * stay in the key and keep messages distinct.
     */
    public static final Pattern longNumberPattern =
            Pattern.compile("\\d{6,}");
    public static final Pattern whitespacePattern = Pattern.compile("\\s+");

    /**
     * 生成前对文本做数字化：金额、日期、时间、长数字替换为 #，连续空白合并为一个空格。
     */
    public static String normalizeText(String text) {
        if (text == null) return "";
        // 截断至 500 字
        if (text.length() > 500) text = text.substring(0, 500);
        text = amountPattern.matcher(text).replaceAll("#");
        text = datePattern.matcher(text).replaceAll("#");
        // This runs after datePattern, so a full year-month-day form has already become one "#"
        // before this month-day pattern could match its tail.
        text = chineseDatePattern.matcher(text).replaceAll("#");
        // Examples: "12:30" and "12:30:45" each become a single "#".
        text = timePattern.matcher(text).replaceAll("#");
        text = longNumberPattern.matcher(text).replaceAll("#");
        // Whitespace is collapsed after the replacements, so "#  paid" and "# paid" give the same
        // key.
        text = whitespacePattern.matcher(text).replaceAll(" ");
        return text.trim();
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * MD5 工具（16 进制小写）。失败时 fallback 用 hashCode，避免上层调用抛异常。
     */
    public static String md5Hex(String input) {
        // On the fallback path the result is a decimal hashCode, which can be negative and is not
        // 32-character hex.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((input == null ? "" : input).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each signed byte becomes two hex digits, for example 15 gives "0f" and -1 gives
                // "ff", so the output is always 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 不可用时退化为 hashCode 字符串，确保上层流程不抛异常
            return String.valueOf(input != null ? input.hashCode() : 0);
        }
    }
}
