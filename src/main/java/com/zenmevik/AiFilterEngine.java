/*
 * Decides whether a notification text should be spoken, and answers through a callback on the main
 * thread. decideBroadcast normalizes the text and builds an MD5 key from it plus the rules and
 * strictness. It checks an in-memory LRU map first, then a JSON list kept in SharedPreferences.
 * Only when both miss does a pooled worker ask a chat model, either directly with the user's own
 * key or through AiGatewayClient, and then cache the answer. Keyword sets and regex matchers
 * classify text by tag for matchesRuleTags, and static helpers test the provider connection or
 * query gateway quota on a separate thread.
 */
package com.zenmevik;

import app.history.AiHealthReporter;
import app.history.DedupKeyBuilder;
import app.history.FlushIntervalOptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiFilterEngine {
    private static final String TAG = "AIFilterEngine";

    /**
     * Weak and volatile so the static clearCache can reach the most recently constructed engine
     * from any thread without keeping it alive. It holds null until the first constructor
     * finishes, and again once that engine has been collected.
     */
    public static volatile WeakReference<AiFilterEngine> activeInstance = new WeakReference<>(null);

    /**
     * Holds user-defined signals. matchesRuleTags hands it every tag that
     * CustomSignalManager.isCustomKey accepts, and shutdown releases it.
     */
    public final CustomSignalManager signalManager;

    /**
     * Access-ordered LRU from cache key to verdict, capped at 500 entries. After a put that makes
     * 501 entries, the entry read or written least recently is dropped. Because get also reorders
     * an access-ordered map, reads must hold this map's lock too.
     */
    public final LinkedHashMap<String, Boolean> ruleCache = new LinkedHashMap<String, Boolean>(16, 0.75f, true) {
        @Override public boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) { return size() > 500; }
    };

    public final Context appContext;
    /**
     * One static daemon thread shared by every engine. Connection tests and quota queries
     * therefore run one at a time, in submission order, and never keep the process alive.
     */
    public static final ExecutorService testExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AiTestConn");
        t.setDaemon(true);
        return t;
    });

    /**
     * Three daemon threads for AI verdicts, so at most three network evaluations run at once and
     * the rest wait in the queue. After shutdown it rejects new tasks, and decideBroadcast then
     * takes its rejection path.
     */
    public final ExecutorService workerPool = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "AIFilter");
        t.setDaemon(true);
        return t;
    });

    /**
     * Every callback is posted here, so callers receive results on the main thread on every path,
     * including cache hits and the blank-text case.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * SimpleDateFormat is not thread-safe, and recordStats runs on pool threads, so each thread
     * gets its own formatter. The day string it produces is what recordStats compares to decide
     * when to reset its counters.
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormatters =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));

    /**
     * These three maps share the same keys and insertion order and are always changed together,
     * under the persistentResults lock except in loadPersistentCache, which holds the engine lock.
     * Iteration order is oldest-saved first, and the size cap depends on that.
     */
    public final LinkedHashMap<String, Boolean> persistentResults = new LinkedHashMap<>();
    public final LinkedHashMap<String, Integer> persistentDescHashes = new LinkedHashMap<>();
    public final LinkedHashMap<String, Long> persistentTimestamps = new LinkedHashMap<>();
    /**
     * Set before the disk list is read, so loading is attempted only once per engine even if
     * parsing fails. clearCaches also sets it, so the emptied maps are not refilled from disk on
     * the next lookup.
     */
    public boolean cacheLoaded = false;

    /**
     * Receives true to speak the text and false to skip it, always on the main thread.
     */
    public interface BoolCallback { void onResult(boolean result); }

    /**
     * Outcome of one direct chat call, used by the connection test. content is non-null only on
     * HTTP 200 with at least one choice. statusCode is -1 when an exception was thrown, and
     * exceptionText is then set. errorBody holds the server's error text, or a local note when
     * choices is empty.
     */
    public static class ChatResult {
        public final String content;
        public final int statusCode;
        public final String errorBody;
        public final String exceptionText;
        public ChatResult(String content, int statusCode, String errorBody, String exceptionText) {
            this.content = content; this.statusCode = statusCode;
            this.errorBody = errorBody; this.exceptionText = exceptionText;
        }
    }

    /**
     * Keeps only the application context, so a passed Activity is not retained. The signal manager
     * is created and synced first, and the static reference is published last, after every field
     * is set.
     */
    public AiFilterEngine(Context context) {
        this.appContext = context.getApplicationContext();
        signalManager = new CustomSignalManager(this.appContext);
        signalManager.syncIfStale();
        initState();
        activeInstance = new WeakReference<>(this);
    }

    /**
     * Resolves in this order: blank text, memory cache, disk cache, then an AI call. Each path
     * posts exactly one result to the callback on the main thread. The memory and disk paths call
     * countQuotaLocal themselves; the AI path does not call it here.
     */
    public void decideBroadcast(String text, String broadcastRules, String skipRules, BoolCallback callback) {
        // Null or whitespace-only text is skipped (false) with no cache or network work.
        if (text == null || text.trim().isEmpty()) {
            mainHandler.post(() -> callback.onResult(false));
            return;
        }

        // Strictness is part of the cache key and also selects the prompt variant. A missing
        // setting means "conservative", which gets the strict prompt.
        SharedPreferences prefs = appContext.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
        String strictness = prefs.getString("ai_strictness", "conservative");

        // ── 自带 Key 模式：Key 为空时不调用 AI，直接放行 ──
        if (isOwnKeyMode()) {
            String apiKey = prefs.getString("ai_api_key", "").trim();
            if (apiKey.isEmpty()) {
                Log.w(TAG, "Own-key mode enabled but API key missing, defaulting to BROADCAST");
                mainHandler.post(() -> callback.onResult(true));
                return;
            }
        }

        // 缓存 key：用于内存缓存和持久化缓存
        String normalizedText = DedupKeyBuilder.normalizeText(text);
        // Because both rule strings and the strictness are in the key, changing any of them misses
        // every older entry. Example: broadcastRules null, skipRules "广告" and strictness
        // "standard" give "R||广告|S|standard".
        String rulesKey = "R|" + (broadcastRules == null ? "" : broadcastRules)
                + "|" + (skipRules == null ? "" : skipRules)
                + "|S|" + strictness;
        // Hashing gives a fixed 32-character key however long the text is, and both cache tiers
        // use that same key.
        String cacheKey = md5Hex(normalizedText + "|" + rulesKey);
        // 去重键：用于配额计数
        String dedupKey = DedupKeyBuilder.buildKey(appContext, text, strictness, broadcastRules, skipRules);

        // 内存缓存命中
        synchronized (ruleCache) {
            Boolean cached = ruleCache.get(cacheKey);
            if (cached != null) {
                Log.d(TAG, "Rule mem cache hit: " + (cached ? "BROADCAST" : "SKIP"));
                // A hit still counts toward quota, but under dedupKey rather than cacheKey, so
                // quota counting and caching can group texts differently.
                countQuotaLocal(null, text, "ai", dedupKey);
                mainHandler.post(() -> callback.onResult(cached));
                return;
            }
        }

        // 持久化缓存命中
        Boolean persistCached = loadFromPersistentCache(cacheKey, text);
        // Runs on the calling thread, and the first lookup per engine also loads and parses the
        // disk list. A disk hit is copied into the memory tier, so the next identical request
        // stops at the memory check.
        if (persistCached != null) {
            synchronized (ruleCache) { ruleCache.put(cacheKey, persistCached); }
            Log.d(TAG, "Rule persist cache hit: " + (persistCached ? "BROADCAST" : "SKIP"));
            countQuotaLocal(null, text, "ai", dedupKey);
            mainHandler.post(() -> callback.onResult(persistCached));
            return;
        }

        try {
            // The AI call blocks on network I/O, so it runs on the three-thread pool. A verdict
            // is cached in both tiers before the callback is posted to the main thread; a failed
            // call (null) broadcasts by default and is not cached.
            workerPool.submit(() -> {
                // Goes either direct or through the gateway, as isOwnKeyMode decides; null means
                // no answer was obtained on either route.
                Boolean verdict = evaluateWithAi(text, broadcastRules, skipRules, strictness);
                boolean result = verdict == null || verdict;
                if (verdict != null) {
                    synchronized (ruleCache) { ruleCache.put(cacheKey, result); }
                    savePersistentResult(cacheKey, text, result);
                }
                // A real verdict counts as a success and null counts as a failure, so the daily
                // counters track AI availability rather than the broadcast decision.
                recordStats(verdict != null);
                Log.d(TAG, "Rule AI result: " + (result ? "BROADCAST" : "SKIP") + " for: " + truncate(text, 60));
                mainHandler.post(() -> callback.onResult(result));
            });
        } catch (RejectedExecutionException e) {
            // Once the pool is shut down, new tasks are rejected, and the text is broadcast rather
            // than dropped.
            Log.w(TAG, "executor rejected task (engine may be shutting down): " + e.getMessage());
            mainHandler.post(() -> callback.onResult(true));
        }
    }

    /**
     * Returns lowercase hex with two digits per byte, so MD5's 16 bytes give 32 characters; "%02x"
     * prints a negative byte as its unsigned value, so -1 becomes "ff". If the digest cannot be
     * created, the decimal String.hashCode is returned instead, which is a shorter key.
     */
    public static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(input.hashCode());
        }
    }

    /**
     * Whole city names: matchesAddress treats any text containing one of these as an address,
     * before it checks anything else.
     */
    public static final Set<String> cityNames = new HashSet<>(Arrays.asList(
            "北京","上海","广州","深圳","天津","重庆","杭州","南京","武汉","成都",
            "西安","郑州","济南","青岛","大连","沈阳","长春","哈尔滨","长沙","南昌",
            "合肥","福州","厦门","南宁","贵阳","昆明","拉萨","兰州","西宁","银川",
            "乌鲁木齐","呼和浩特","石家庄","太原","苏州","无锡","常州","南通","徐州",
            "扬州","镇江","温州","宁波","绍兴","嘉兴","金华","台州","湖州","佛山",
            "东莞","中山","珠海","惠州","汕头","江门","湛江","茂名","肇庆","泉州",
            "漳州","莆田","龙岩","三明","唐山","保定","邯郸","廊坊","沧州","秦皇岛",
            "洛阳","南阳","许昌","周口","新乡","宜昌","襄阳","荆州","黄冈","株洲",
            "湘潭","衡阳","岳阳","柳州","桂林","绵阳","宜宾","遵义","临沂","济宁",
            "潍坊","烟台","威海","菏泽"
    ));
    /**
     * Administrative and street suffixes. matchesAddress accepts one only when a Chinese character
     * or a digit comes right before it.
     */
    public static final Set<String> roadSuffixes = new HashSet<>(Arrays.asList(
            "省", "市", "区", "县", "镇", "乡", "村",
            "路", "街", "道", "巷", "弄", "号", "栋", "楼", "层", "室", "单元", "门", "座", "园", "苑", "城", "广场"
    ));
    /**
     * Any of these substrings makes matchesMoney true. Single characters such as 元 match anywhere
     * in the text, with or without a number.
     */
    public static final Set<String> moneyUnits = new HashSet<>(Arrays.asList(
            "元", "万", "块", "¥", "￥", "美元", "港币", "欧元", "报价", "价格", "金额",
            "费用", "总计", "总价", "单价", "运费", "货款", "定金", "余额"
    ));
    /**
     * Includes the uppercase "QQ", and matchesRuleTags passes uppercased text to matchesContact so
     * that a lowercase "qq" also matches.
     */
    public static final Set<String> contactKeywords = new HashSet<>(Arrays.asList(
            "电话", "手机", "联系", "微信", "QQ", "手机号", "联系方式",
            "来电", "致电", "拨打", "回电", "加微信", "扫码"
    ));
    /**
     * Single characters such as 急 match inside any longer word that contains them, so this tag
     * matches broadly.
     */
    public static final Set<String> urgentKeywords = new HashSet<>(Arrays.asList(
            "急", "紧急", "尽快", "马上", "立即", "火速", "加急",
            "速回", "速联", "速度", "抓紧", "赶快", "迅速"
    ));
    /**
     * One-character plate prefixes. matchesVehicle pairs each of them with a letter from A to H.
     */
    public static final Set<String> plateProvinces = new HashSet<>(Arrays.asList(
            "京", "津", "沪", "渝", "冀", "晋", "辽", "吉", "黑", "苏", "浙", "皖",
            "闽", "赣", "鲁", "豫", "鄂", "湘", "粤", "琼", "川", "贵", "云", "陕", "甘", "青", "蒙", "桂", "藏", "宁", "新"
    ));
    public static final Set<String> vehicleTypes = new HashSet<>(Arrays.asList(
            "挂车", "平板", "高栏", "厢车", "冷藏", "危货车",
            "半挂", "前四后八", "自卸车", "搅拌车", "货车", "卡车", "吨位", "载重", "方量", "车长",
            "板车", "低栏", "集装箱", "爬梯车", "笼车", "飞翼车", "槽罐车", "大板车", "中置轴", "全挂车",
            "牵引车", "轻卡", "微卡", "重卡", "皮卡", "面包车", "金杯车", "依维柯", "小货车"
    ));
    public static final Set<String> complaintKeywords = new HashSet<>(Arrays.asList(
            "投诉", "差评", "退款", "退货", "纠纷", "赔偿",
            "投诉举报", "维权", "质量问题", "不满意", "投诉你",
            "举报", "差评投诉", "理赔"
    ));
    /**
     * The Latin codes are uppercase and are matched as substrings of uppercased text, so a
     * two-letter code also matches inside a longer Latin word.
     */
    public static final Set<String> expressCompanies = new HashSet<>(Arrays.asList(
            "SF", "YT", "JD", "DB", "STO", "ZTO", "HTKY", "YUNDA", "EMS",
            "顺丰", "圆通", "中通", "申通", "韵达", "百世", "德邦", "京东", "极兔", "邮政", "安能", "壹米滴答"
    ));
    public static final Set<String> timeKeywords = new HashSet<>(Arrays.asList(
            "日期", "时间", "截止", "到期", "按时", "准时", "过期",
            "延期", "预计到达", "预计送达", "发货时间", "到达时间"
    ));

    public final void initState() {
    }

    /**
     * Eleven digits: a 1, then a digit from 3 to 9, then nine more, as in "13812345678". find()
     * also matches inside a longer run of digits, such as a 12-digit order number.
     */
    public static final java.util.regex.Pattern PHONE_PATTERN = java.util.regex.Pattern.compile("1[3-9]\\d{9}");
    /**
     * Month-day forms such as 3月15日 or 12月1号, with one or two digits for each part.
     */
    public static final java.util.regex.Pattern DATE_PATTERN = java.util.regex.Pattern.compile("\\d{1,2}月\\d{1,2}[日号]");
    /**
     * H:MM or HH:MM, as in 8:30. find() also matches inside longer colon-separated numbers.
     */
    public static final java.util.regex.Pattern CLOCK_PATTERN = java.util.regex.Pattern.compile("\\d{1,2}:\\d{2}");
    /**
     * A code keyword, then up to five non-digits, then 4 to 6 digits, as in "验证码：123456" or "PIN
     * 1234". The "PIN" branch needs uppercased text.
     */
    public static final java.util.regex.Pattern VERIFY_CODE_PATTERN =
            java.util.regex.Pattern.compile("(?:验证码|动态码|校验码|PIN)\\D{0,5}\\d{4,6}");

    public static final Set<String> orderKeywords = new HashSet<>(Arrays.asList(
            "订单", "下单", "接单", "派单", "抢单", "取消订单", "已完成", "已发货",
            "待发货", "待付款", "待收货", "待评价", "已签收", "退货退款", "成交",
            "交易成功", "已拍下", "已付款", "部分退款"
    ));
    public static final Set<String> paymentKeywords = new HashSet<>(Arrays.asList(
            "支付", "付款", "到账", "收款", "入账", "扣款", "转账", "汇款", "提现",
            "余额变动", "账单", "结算", "对账", "回款", "已收"
    ));
    public static final Set<String> appointmentKeywords = new HashSet<>(Arrays.asList(
            "预约", "预订", "排期", "约好", "约了", "订好了", "安排时间",
            "确认时间", "改期", "取消预约", "上门时间", "服务时间", "约见"
    ));
    public static final Set<String> idAuthKeywords = new HashSet<>(Arrays.asList(
            "身份证", "实名认证", "实名", "认证", "证件", "驾驶证", "护照",
            "手机号绑定", "身份验证", "人脸识别", "活体检测", "资料审核"
    ));
    public static final Set<String> faultKeywords = new HashSet<>(Arrays.asList(
            "故障", "异常", "报错", "错误", "报警", "告警", "警告", "失败", "超时",
            "中断", "宕机", "崩溃", "离线", "断线", "不可用", "紧急修复", "系统异常",
            "服务异常", "连接失败"
    ));
    /**
     * Short entries such as 通过 and 确认 appear in many ordinary messages, so the approval tag
     * matches broadly.
     */
    public static final Set<String> approvalKeywords = new HashSet<>(Arrays.asList(
            "审批", "审核", "批准", "同意", "拒绝", "驳回", "通过", "不通过", "签署",
            "签字", "盖章", "确认", "批复", "审批结果", "已审批"
    ));

    /**
     * Eighteen characters: six digits, a year 19xx or 20xx, a month 01 to 12, a day 01 to 31,
     * three digits, and a final digit or X. The id_auth tag passes lowercased text, which is why x
     * is accepted as well.
     */
    public static final java.util.regex.Pattern ID_CARD_PATTERN =
            java.util.regex.Pattern.compile("\\d{6}(?:19|20)\\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]");

    /**
     * Two alternatives. Group 1 takes 2 to 4 CJK characters after a movement verb such as 送到;
     * group 2 takes 2 to 4 after a single character such as 到 or 往, unless the next character is
     * one of the listed particles. Example: "拉到张庄" gives group 1 "张庄".
     */
    public static final java.util.regex.Pattern ADDRESS_PATTERN = java.util.regex.Pattern.compile(
            "(?:送到|运到|运往|发往|拉到|拖到|送去|送往|发到|送达|派往|调往|前往|去到)([\\u4e00-\\u9fff]{2,4})|(?<=[到往去在至向赴送])([\\u4e00-\\u9fff]{2,4})(?!了|底|来|达|场|时|期|手|位|哪|此|这|那|的|吗|吧|啊|着|过|完|好|会|能|可|就|才|还|也|都)");

    /**
     * Words that group 2 often captures but that are not places. matchesDirectional rejects only
     * exact matches: "到时候" captures 时候, which is rejected, so the text does not count as
     * directional.
     */
    public static final Set<String> NON_PLACE_WORDS = new HashSet<>(Arrays.asList(
            "哪里", "哪儿", "什么", "怎么", "时候", "时间", "目前", "现在", "这里",
            "那里", "了没", "了吗", "了吧", "一下", "一个", "一次", "一点", "一些",
            "地址", "位置", "地方", "现场", "公司", "工厂", "仓库", "办公室",
            "目的地", "出发点", "集合点", "交货点"
    ));

    /**
     * The same block as the range in ADDRESS_PATTERN, U+4E00 to U+9FFF; extension blocks and CJK
     * punctuation fall outside it.
     */
    public static boolean isChineseChar(char c) {
        return c >= 0x4E00 && c <= 0x9FFF;
    }

    /**
     * Checks for null first; the other matchers are called with non-null text by matchesRuleTags.
     */
    public boolean matchesPhone(String text) {
        if (text == null) return false;
        return PHONE_PATTERN.matcher(text).find();
    }

    /**
     * Checks cities, then suffixes, then the arrow, then directional phrases, and returns at the
     * first hit. For example, "3号楼" finds 号 at index 1 after the digit 3 and returns true.
     */
    public final boolean matchesAddress(String text) {
        for (String city : cityNames) { if (text.contains(city)) return true; }
        for (String suffix : roadSuffixes) {
            if (text.contains(suffix)) {
                // Only the first occurrence of each suffix is examined, and a suffix at index 0
                // has no preceding character, so it does not count.
                int idx = text.indexOf(suffix);
                if (idx > 0) {
                    char prev = text.charAt(idx - 1);
                    if (isChineseChar(prev) || Character.isDigit(prev)) return true;
                }
            }
        }
        // U+2192, the rightwards arrow, as used in a route written like A→B.
        if (text.contains("\u2192")) return true;
        if (matchesDirectional(text)) return true;
        return false;
    }

    /**
     * Returns at the first capture that is not in NON_PLACE_WORDS. Each rejected capture lets
     * find() carry on scanning from after that match.
     */
    public final boolean matchesDirectional(String text) {
        java.util.regex.Matcher m = ADDRESS_PATTERN.matcher(text);
        while (m.find()) {
            String loc = m.group(1);
            // Exactly one group is set for each match, depending on which alternative matched.
            if (loc == null) loc = m.group(2);
            if (loc != null && !loc.isEmpty() && !NON_PLACE_WORDS.contains(loc) && loc.length() >= 2) {
                Log.d(TAG, "Directional place detected: " + loc);
                return true;
            }
        }
        return false;
    }

    /**
     * Called with lowercased text; the unit set contains no Latin letters, so case makes no
     * difference here.
     */
    public final boolean matchesMoney(String text) {
        for (String unit : moneyUnits) { if (text.contains(unit)) return true; }
        if (text.matches(".*\\d+[元万块].*")) return true;
        return false;
    }

    public final boolean matchesContact(String text) {
        for (String kw : contactKeywords) { if (text.contains(kw)) return true; }
        return false;
    }

    public final boolean matchesUrgent(String text) {
        for (String kw : urgentKeywords) { if (text.contains(kw)) return true; }
        return false;
    }

    /**
     * Called with uppercased text. It checks plates first, then vehicle words, then a number
     * followed by 吨, 米 or 方.
     */
    public final boolean matchesVehicle(String text) {
        for (String prov : plateProvinces) {
            // Province character followed by a letter A to H. matchesRuleTags passes uppercased
            // text, so a plate written in lowercase matches too.
            if (text.contains(prov + "A") || text.contains(prov + "B") || text.contains(prov + "C") ||
                text.contains(prov + "D") || text.contains(prov + "E") || text.contains(prov + "F") ||
                text.contains(prov + "G") || text.contains(prov + "H")) return true;
        }
        for (String vt : vehicleTypes) { if (text.contains(vt)) return true; }
        // Example: "9.6米" matches through the "6米" part, since the fraction is not needed.
        if (text.matches(".*\\d+[吨米方].*")) return true;
        return false;
    }

    public final boolean matchesComplaint(String text) {
        for (String kw : complaintKeywords) { if (text.contains(kw)) return true; }
        return false;
    }

    /**
     * The pattern adds something only for "PIN", because the three Chinese keywords on their own
     * already return true on the next line.
     */
    public final boolean matchesCode(String text) {
        if (VERIFY_CODE_PATTERN.matcher(text).find()) return true;
        return text.contains("验证码") || text.contains("动态码") || text.contains("校验码");
    }

    public final boolean matchesExpress(String text) {
        for (String c : expressCompanies) { if (text.contains(c)) return true; }
        return text.contains("快递") || text.contains("物流") || text.contains("运单") ||
                text.contains("单号") || text.contains("包裹") || text.contains("快件");
    }

    public final boolean matchesTimeDate(String text) {
        if (DATE_PATTERN.matcher(text).find()) return true;
        if (CLOCK_PATTERN.matcher(text).find()) return true;
        for (String kw : timeKeywords) { if (text.contains(kw)) return true; }
        return false;
    }

    /**
     * Called with uppercased text, so keywords match first and then two number shapes are tried.
     */
    public final boolean matchesOrder(String text) {
        for (String kw : orderKeywords) { if (text.contains(kw)) return true; }
        // Because the text is uppercased, a lowercase "sf1234567890" also matches two or more
        // letters followed by eight or more digits.
        if (text.matches(".*[A-Z]{2,}\\d{8,}.*")) return true;
        if (text.matches(".*\\d{12,}.*")) return true;
        return false;
    }

    public final boolean matchesPayment(String text) {
        for (String kw : paymentKeywords) { if (text.contains(kw)) return true; }
        if (text.matches(".*\\d+[元块¥￥].*")) return true;
        return false;
    }

    public final boolean matchesAppointment(String text) {
        for (String kw : appointmentKeywords) { if (text.contains(kw)) return true; }
        return false;
    }

    /**
     * Keywords first, then the ID number pattern. The text is lowercased, so the pattern's x
     * branch is the one that can match.
     */
    public final boolean matchesIdAuth(String text) {
        for (String kw : idAuthKeywords) { if (text.contains(kw)) return true; }
        if (ID_CARD_PATTERN.matcher(text).find()) return true;
        return false;
    }

    public final boolean matchesFault(String text) {
        for (String kw : faultKeywords) { if (text.contains(kw)) return true; }
        return false;
    }

    public final boolean matchesApproval(String text) {
        for (String kw : approvalKeywords) { if (text.contains(kw)) return true; }
        return false;
    }

    /**
     * Custom keys go to signalManager with the text lowercased. Built-in matchers with uppercase
     * literals or patterns, such as "QQ", "SF", "PIN" or [A-Z], get it uppercased, so those match
     * in either case. Unknown built-in tags are ignored.
     */
    public boolean matchesRuleTags(String text, Set<String> tags) {
        // Null text, a null tag set or an empty tag set match nothing.
        if (text == null || tags == null || tags.isEmpty()) return false;
        String lower = text.toLowerCase();
        String upper = text.toUpperCase(Locale.ROOT);
        // Tags are tried in the set's iteration order and the first match returns. The boolean
        // result is the same in any order; only the amount of work differs.
        for (String tag : tags) {
            // A custom key never reaches the switch, even when its signal does not match the text.
            if (CustomSignalManager.isCustomKey(tag)) {
                if (signalManager != null && signalManager.matchesSignal(lower, tag)) return true;
                continue;
            }
            switch (tag) {
                case "order": if (matchesOrder(upper)) return true; break;
                case "payment": if (matchesPayment(lower)) return true; break;
                case "appointment": if (matchesAppointment(lower)) return true; break;
                case "time_date": if (matchesTimeDate(lower)) return true; break;
                case "id_auth": if (matchesIdAuth(lower)) return true; break;
                case "fault": if (matchesFault(lower)) return true; break;
                case "approval": if (matchesApproval(lower)) return true; break;
                case "phone": if (matchesPhone(lower)) return true; break;
                case "address": if (matchesAddress(lower)) return true; break;
                case "money": if (matchesMoney(lower)) return true; break;
                case "contact": if (matchesContact(upper)) return true; break;
                case "urgent": if (matchesUrgent(lower)) return true; break;
                case "vehicle": if (matchesVehicle(upper)) return true; break;
                case "complaint": if (matchesComplaint(lower)) return true; break;
                case "code": if (matchesCode(upper)) return true; break;
                case "express": if (matchesExpress(upper)) return true; break;
            }
        }
        return false;
    }

    /**
     * Negative phrases are tested before positive ones because many of them contain 播报: "不需要播报"
     * returns false at the second test. "no" and "否" must be the whole reply, so "No" lowercases
     * to "no" and skips, while "No." matches nothing and falls through to true.
     */
    public static boolean isBroadcastAnswer(String answer) {
        if (answer == null || answer.isEmpty()) return true;
        String lower = answer.toLowerCase(Locale.ROOT);
        if (lower.contains("跳过") || lower.contains("skip") ||
                lower.equals("no") || lower.equals("否")) return false;
        if (lower.contains("不播报") || lower.contains("无需播报") || lower.contains("不用播报") ||
                lower.contains("不必播报") || lower.contains("不要播报") || lower.contains("不应播报") ||
                lower.contains("不应该播报") || lower.contains("不需要播报") || lower.contains("不该播报") ||
                lower.contains("不要播") || lower.contains("无关") || lower.contains("不相关") ||
                lower.contains("与业务无关") || lower.contains("与需要播报的情况无关")) return false;
        if (lower.contains("播报") || lower.contains("需要播报") || lower.contains("应该播报") ||
                lower.startsWith("yes") || lower.equals("是")) return true;
        return true;
    }

    /**
     * Any failure path returns null, no verdict, which the caller broadcasts. Own-key mode calls
     * the provider directly, and every other case goes through the gateway.
     */
    public final Boolean evaluateWithAi(String text, String broadcastRules, String skipRules, String strictness) {
        // Any exception, including one from reading prefs or building the prompt, ends in null.
        try {
            SharedPreferences prefs = appContext.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
            String apiKey = prefs.getString("ai_api_key", "").trim();
            String model = prefs.getString("ai_model", "").trim();
            // An explicit provider setting wins; otherwise the provider is inferred from the model
            // name.
            String provider = resolveProvider(prefs.getString("ai_provider", ""), model);

            // A blank strictness gets the same default as decideBroadcast, so buildPrompt picks
            // the strict variant.
            if (strictness == null || strictness.isEmpty()) strictness = "conservative";

            String prompt = buildPrompt(strictness, text, broadcastRules, skipRules);
            Log.d(TAG, "Rule AI strictness=" + strictness + ", prompt length=" + prompt.length());

            // ── 自带 Key 模式：直连 AI API ──
            if (isOwnKeyMode()) {
                String endpoint;

                // Each provider has a fixed endpoint and a default model that is used only when
                // the model setting is blank.
                switch (provider) {
                    case "doubao":
                        endpoint = "https://ark.cn-beijing.volces.com/api/v3/chat/completions";
                        String epId = prefs.getString("ai_endpoint_id", "").trim();
                        // A non-blank endpoint ID replaces the model name entirely for "doubao".
                        if (!epId.isEmpty()) { model = epId; }
                        else if (model.isEmpty()) { model = "doubao-lite-128k"; }
                        break;
                    case "qwen":
                        endpoint = "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions";
                        if (model.isEmpty()) { model = "qwen-turbo"; }
                        break;
                    case "custom":
                        String base = prefs.getString("ai_base_url", "").trim();
                        if (!base.isEmpty()) {
                            endpoint = base;
                            if (model.isEmpty()) { model = "gpt-3.5-turbo"; }
                            break;
                        }
                        // This case has no break when the base URL is blank, so control falls into
                        // the "deepseek" case and takes its endpoint and default model.
                        Log.w(TAG, "Rule AI custom provider without base URL, falling back to DeepSeek");
                    case "deepseek":
                    default:
                        endpoint = "https://api.deepseek.com/v1/chat/completions";
                        if (model.isEmpty()) { model = "deepseek-chat"; }
                        break;
                }

                // Makes at most two attempts; the indexes 0 and 1 are used only in log text. With
                // a 15 s connect timeout and a 20 s read timeout per attempt, one evaluation can
                // hold a pool thread for about 70 seconds or more.
                String result = postChatAttempt(endpoint, apiKey, model, prompt, 0);
                if (result == null) {
                    Log.w(TAG, "Rule AI first attempt failed, retrying once...");
                    result = postChatAttempt(endpoint, apiKey, model, prompt, 1);
                }
                if (result == null) {
                    Log.w(TAG, "Rule AI result: DEFAULT_BROADCAST (both attempts returned null)");
                    // The failure is reported and there is no verdict.
                    AiHealthReporter.reportAiHealth(appContext, provider, model, "rule_api_failed");
                    return null;
                }

                String reply = result.trim();
                // Trimmed before parsing, so leading or trailing whitespace in the reply does not
                // affect the exact "no" or "是" comparisons.
                boolean shouldBroadcast = isBroadcastAnswer(reply);
                Log.d(TAG, "Rule AI parsed: " + (shouldBroadcast ? "BROADCAST" : "SKIP") + " | raw='" + truncate(reply, 80) + "'");
                return shouldBroadcast;
            }

            // ── 统一走 API 网关 ──
            String judgeKey = DedupKeyBuilder.buildKey(appContext, text, strictness, broadcastRules, skipRules);
            // The gateway receives the same dedup key that decideBroadcast uses for quota
            // counting, and a null package name.
            return callGateway(null, text, prompt, "ai", judgeKey);
        } catch (Exception e) {
            Log.w(TAG, "evaluateRuleWithAI error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Used only by queryQuota's blocking gateway request.
     */
    private static final int GATEWAY_TIMEOUT_MS = 8000;

    /**
     * Turns the callback-based AiGatewayClient.aiJudge into a Boolean return; the one-element
     * array lets the lambda write a value the method can read.
     */
    public final Boolean callGateway(String pkg, String text, String prompt,
                                String aiMode, String judgeKey) {
        // Defaults to broadcast. The returned value reflects the callback only if aiJudge invokes
        // it before returning. If the callback runs later, the default true is returned. When the
        // gateway has failed (its breaker is open), the callback's pass is no verdict: null.
        final boolean[] result = new boolean[]{ true }; // 默认广播
        try {
            AiGatewayClient.aiJudge(appContext, pkg, text, aiMode, prompt, judgeKey,
                    (ok, degraded, reason) -> {
                        // ok false means skip; degraded only adds a log line and does not change
                        // the value.
                        result[0] = ok;
                        if (degraded) {
                            Log.d(TAG, "AI unavailable (reason=" + reason + "), degraded to keyword broadcast");
                        }
                    });
        } catch (Throwable t) {
            Log.w(TAG, "callGateway failed: " + t.getMessage());
            // 安全降级：无结论，由调用方广播
            return null;
        }
        // Example: a failure recorded 10 s ago gives 10000 < 15000, so the result is null. After
        // 20 s, the callback's value or the default true is returned. The check runs after
        // aiJudge, so a failure recorded during this same call also produces null.
        if (System.currentTimeMillis() - AiGatewayClient.lastFailureTime < 15000) return null;
        return result[0];
    }

    /**
     * Empties both memory tiers but leaves "ai_cache" on disk. Because cacheLoaded is set, the
     * next savePersistentResult writes only the entries now in memory over the disk list.
     * Exceptions are ignored.
     */
    public void clearCaches() {
        try {
            synchronized (ruleCache) { ruleCache.clear(); }
            synchronized (persistentResults) {
                persistentResults.clear();
                persistentDescHashes.clear();
                persistentTimestamps.clear();
                cacheLoaded = true;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Examples: provider "" with model "ep-x" gives "doubao"; model "qwen-turbo" gives "qwen"; any
     * other model, or no model at all, gives "deepseek".
     */
    public static String resolveProvider(String provider, String model) {
        if (provider != null && !provider.isEmpty()) return provider;
        if (model != null && !model.isEmpty()) {
            String m = model.toLowerCase(Locale.ROOT);
            if (m.startsWith("doubao") || m.startsWith("ep-")) return "doubao";
            if (m.startsWith("qwen")) return "qwen";
            return "deepseek";
        }
        return "deepseek";
    }

    public interface StatusCallback { void onResult(boolean ok, String message); }

    /**
     * Reads the settings on every call, so a change takes effect at once. All three gates must
     * pass: the feature flag, the toggle and a non-blank key. Any exception sends the call to the
     * gateway.
     */
    public final boolean isOwnKeyMode() {
        try {
            if (!FlushIntervalOptions.isOwnKeyAvailable()) return false;
            SharedPreferences prefs = appContext
                    .getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);

            // The toggle defaults to off, so own-key mode needs an explicit opt-in even when the
            // feature is available.
            if (!prefs.getBoolean("ai_own_key_mode", false)) return false;
            // 自带 Key 模式下若 Key 为空，视为未配置，走服务端通道
            return !prefs.getString("ai_api_key", "").trim().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Chooses by feature availability only, not by the ai_own_key_mode toggle. Where own keys are
     * unavailable, it reports gateway quota instead of testing a provider. Both branches run on
     * testExecutor.
     */
    public static void testConnection(Context context, StatusCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (!FlushIntervalOptions.isOwnKeyAvailable()) {
            testExecutor.execute(() -> queryQuota(context, mainHandler, callback));
            return;
        }
        testExecutor.execute(() -> runConnectionTest(context, mainHandler, callback));
    }

    /**
     * Resolves the endpoint as evaluateWithAi does, except that a "custom" provider with no base
     * URL is reported as an error instead of falling back. The early returns post their own
     * message; every other path posts exactly once at the end.
     */
    public static void runConnectionTest(Context context, Handler mainHandler, StatusCallback callback) {
        boolean ok = false;
        String message;
        try {

            SharedPreferences prefs = context.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
            String apiKey = prefs.getString("ai_api_key", "").trim();
            String model = prefs.getString("ai_model", "").trim();
            String provider = resolveProvider(prefs.getString("ai_provider", ""), model);
            String endpointId = prefs.getString("ai_endpoint_id", "").trim();
            if (apiKey.isEmpty()) {
                mainHandler.post(() -> callback.onResult(false, "未填写 API Key"));
                return;
            }

            String resolvedEndpoint;
            String resolvedModel;
            switch (provider) {
                case "doubao":
                    resolvedEndpoint = "https://ark.cn-beijing.volces.com/api/v3/chat/completions";
                    resolvedModel = !endpointId.isEmpty() ? endpointId :
                            (model.isEmpty() ? "doubao-lite-128k" : model);
                    break;
                case "qwen":
                    resolvedEndpoint = "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions";
                    resolvedModel = model.isEmpty() ? "qwen-turbo" : model;
                    break;
                case "custom":
                    resolvedEndpoint = prefs.getString("ai_base_url", "").trim();
                    if (resolvedEndpoint.isEmpty()) {
                        mainHandler.post(() -> callback.onResult(false, "未填写接口地址（Base URL）"));
                        return;
                    }
                    resolvedModel = model.isEmpty() ? "gpt-3.5-turbo" : model;
                    break;
                case "deepseek":
                default:
                    resolvedEndpoint = "https://api.deepseek.com/v1/chat/completions";
                    resolvedModel = model.isEmpty() ? "deepseek-chat" : model;
                    break;
            }

            String prompt = "只回复一个字：是";
            // A single attempt with no retry, using a prompt that asks for a one-character reply,
            // so a slow or failing provider shows up right away.
            ChatResult r = postChatDetailed(resolvedEndpoint, apiKey, resolvedModel, prompt, 0);

            // Success needs HTTP 200 and content. A 200 with no choices has null content and goes
            // to buildErrorMessage, which shows "HTTP 200" with the local note as the error body.
            if (r.statusCode == HttpURLConnection.HTTP_OK && r.content != null) {
                ok = true;
                message = "连接成功，模型「" + resolvedModel + "」正常响应：" + truncate(r.content.trim(), 30);
            } else {
                message = buildErrorMessage(provider, resolvedModel, r);
            }
        } catch (Exception e) {
            message = "调用异常：" + e.getMessage();
        }
        // Copied into final locals so that the posted lambda can capture them.
        final boolean finalOk = ok;
        final String finalMsg = message;
        mainHandler.post(() -> callback.onResult(finalOk, finalMsg));
    }

    /**
     * Blocks on the network, so it must run off the main thread; every outcome is posted to
     * mainHandler.
     */
    public static void queryQuota(Context context, Handler mainHandler, StatusCallback callback) {
        String deviceId = "";
        try {
            // Any failure leaves deviceId as "", which the next check reports as an unavailable
            // device ID.
            LicenseManager lm = new LicenseManager(context);
            deviceId = lm.getDeviceId();
        } catch (Exception ignored) {}

        if (deviceId == null || deviceId.trim().isEmpty()) {
            mainHandler.post(() -> callback.onResult(false,
                    "无法获取设备ID，请到「我的 → 套餐与额度」页查看"));
            return;
        }

        JSONObject payload = AiGatewayClient.createPayload("get_quota", "deviceId", deviceId);
        // Blocks for up to 8 s. null means no usable response, which is reported as a network
        // problem.
        JSONObject resp = AiGatewayClient.postJson("https://gateway.example/ai-judge", payload, GATEWAY_TIMEOUT_MS);

        if (resp == null) {
            mainHandler.post(() -> callback.onResult(false,
                    "无法连接官方 AI 网关。\n请检查手机网络后重试。"));
            return;
        }

        boolean gwOk = resp.optBoolean("ok", false);
        if (!gwOk) {
            // "error" is preferred over "msg", and a fixed fallback is used when neither is
            // present.
            String errMsg = resp.optString("error", resp.optString("msg", "未知错误"));
            mainHandler.post(() -> callback.onResult(false, "官方网关返回错误：" + errMsg));
            return;
        }

        // 解析套餐信息
        JSONObject ent = resp.optJSONObject("ent");
        // If "ent" is absent, planType stays "", which falls through to the AI plan name below
        // while aiAllowed is false.
        String planType = "";
        if (ent != null) {
            planType = ent.optString("planType", "free");
        }

        String planName;
        if ("free".equals(planType)) {
            planName = "免费试用";
        } else if ("keyword".equals(planType)) {
            planName = "智能关键词套餐";
        } else {
            planName = "AI 大模型套餐";
        }

        // When "ent" is present but has no aiAllowed field, AI counts as allowed.
        boolean aiAllowed = ent != null && ent.optBoolean("aiAllowed", true);

        StringBuilder msg = new StringBuilder();
        msg.append("官方 AI 网关连接正常。\n\n");
        msg.append("当前套餐：").append(planName);
        if (aiAllowed) {
            msg.append("\nAI 大模型判断：✅ 可用");
        } else {
            msg.append("\nAI 大模型判断：⛔ 不可用（已降级为关键词播报，可联系客服开通）");
        }
        msg.append("\n\n提示：AI 判断由官方统一提供，无需填写 API Key。");

        mainHandler.post(() -> callback.onResult(true, msg.toString()));
    }

    /**
     * Sends a chat-completions body with model, one user message, max_tokens 32 and temperature 0,
     * which keeps the reply short and repeatable. Unlike postChat, it keeps the status and error
     * details for the connection test.
     */
    public static ChatResult postChatDetailed(String endpoint, String apiKey, String model, String prompt, int attempt) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(endpoint);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "Bearer " + apiKey);

            JSONObject body = new JSONObject();
            body.put("model", model);
            // Thirty-two tokens are enough for the one- or two-character answers the prompts ask
            // for.
            body.put("max_tokens", 32);
            body.put("temperature", 0.0);
            JSONArray m = new JSONArray();
            JSONObject msg = new JSONObject();
            msg.put("role", "user");
            msg.put("content", prompt);
            m.put(msg);
            body.put("messages", m);

            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();

            // getResponseCode completes the request and blocks until the status line arrives or
            // the read timeout expires.
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                String respBody = readStream(conn.getInputStream());
                JSONObject json = new JSONObject(respBody);
                JSONArray choices = json.getJSONArray("choices");
                if (choices.length() > 0) {
                    JSONObject first = choices.getJSONObject(0);
                    JSONObject message = first.getJSONObject("message");
                    return new ChatResult(message.optString("content", ""), HttpURLConnection.HTTP_OK, null, null);
                }
                return new ChatResult(null, HttpURLConnection.HTTP_OK, "响应无 choices 字段", null);
            } else {
                // getErrorStream can return null, and readStream turns that into "".
                String err = readStream(conn.getErrorStream());
                Log.e(TAG, "AI API detailed error " + status + ": " + err);
                return new ChatResult(null, status, err, null);
            }
        } catch (Exception e) {
            // The class name is kept so that buildErrorMessage can show what kind of failure
            // happened under status -1.
            String t = e.getClass().getSimpleName() + ": " + e.getMessage();
            Log.e(TAG, "AI API detailed exception: " + t);
            return new ChatResult(null, -1, null, t);
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Per-day counters. The first call on a new day resets all three counters. Each call reads and
     * then writes under the engine's lock, so concurrent workers lose no increments.
     */
    public final synchronized void recordStats(boolean success) {
        try {
            SharedPreferences prefs = appContext.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
            // The day boundary follows the device's default time zone, through SimpleDateFormat.
            String today = dateFormatters.get().format(new Date());
            String lastDate = prefs.getString("ai_stats_date", "");
            SharedPreferences.Editor editor = prefs.edit();
            if (!today.equals(lastDate)) {
                editor.putString("ai_stats_date", today);
                editor.putInt("ai_stats_calls", 1);
                editor.putInt("ai_stats_success", success ? 1 : 0);
                editor.putInt("ai_stats_fail", success ? 0 : 1);
            } else {
                editor.putInt("ai_stats_calls", prefs.getInt("ai_stats_calls", 0) + 1);
                if (success) editor.putInt("ai_stats_success", prefs.getInt("ai_stats_success", 0) + 1);
                else editor.putInt("ai_stats_fail", prefs.getInt("ai_stats_fail", 0) + 1);
            }
            // apply updates the in-memory prefs at once and writes to disk later, so the next
            // call, holding the same lock, reads the new counts.
            editor.apply();
        } catch (Exception ignored) {}
    }

    /**
     * Sends the same request as postChatDetailed, but every failure becomes null: a non-200
     * status, an empty choices array or an exception. attempt only appears in log text as attempt
     * + 1. The full response body is logged at debug level.
     */
    public static String postChat(String endpoint, String apiKey, String model, String prompt, int attempt) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(endpoint);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "Bearer " + apiKey);

            JSONObject body = new JSONObject();
            body.put("model", model);
            body.put("max_tokens", 32);
            body.put("temperature", 0.0);
            JSONArray messages = new JSONArray();
            JSONObject msgObj = new JSONObject();
            msgObj.put("role", "user");
            msgObj.put("content", prompt);
            messages.put(msgObj);
            body.put("messages", messages);

            Log.d(TAG, "Calling AI API (" + (attempt + 1) + "): " + endpoint + " model=" + model);
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();

            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                String respBody = readStream(conn.getInputStream());
                Log.d(TAG, "AI API response (" + (attempt + 1) + "): " + respBody);
                JSONObject json = new JSONObject(respBody);
                JSONArray choices = json.getJSONArray("choices");
                if (choices.length() > 0) {
                    JSONObject first = choices.getJSONObject(0);
                    JSONObject message = first.getJSONObject("message");
                    return message.optString("content", "");
                }
            } else {
                String errorBody = readStream(conn.getErrorStream());
                Log.e(TAG, "AI API error " + status + " (attempt " + (attempt + 1) + "): " + errorBody);
            }
            // Reached both for a non-200 status and for a 200 with no choices.
            return null;
        } catch (Exception e) {
            Log.e(TAG, "HTTP request failed (attempt " + (attempt + 1) + "): " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Unlike most instance methods here it is not final, so a subclass can replace the network
     * call that evaluateWithAi makes.
     */
    public String postChatAttempt(String endpoint, String apiKey, String model, String prompt, int attempt) {
        return postChat(endpoint, apiKey, model, prompt, attempt);
    }

    /**
     * Maps known status codes to a reason, then adds at most the first line of the error body, cut
     * to 200 characters.
     */
    public static String buildErrorMessage(String provider, String model, ChatResult r) {
        String reason;
        switch (r.statusCode) {
            case 401:
                reason = "API Key 无效。请检查设置里填的 Key 是否完整（以 sk- 或厂商前缀开头），复制时不要带空格。";
                break;
            case 402:
                reason = "账户余额不足。DeepSeek 注册后默认没有赠送额度，需先在官网充值才能调用。";
                break;
            case 403:
                reason = "权限被拒 / 地区受限。DeepSeek 控制台检查：①账户是否实名 ②模型是否已勾选开通 ③海外 IP 需自备代理";
                break;
            case 404:
                reason = "模型不存在或未开通。当前选用的模型「" + model + "」在控制台未开通。DeepSeek 在「API Keys → 模型」需勾选对应模型。";
                break;
            case 429:
                reason = "请求过于频繁，被限流。稍等几秒再试。";
                break;
            case -1:
                reason = "连接异常：" + (r.exceptionText != null ? r.exceptionText : "未知") +
                        "\n请检查手机网络、或 Base URL 拼写是否正确（自定义提供商时）。";
                break;
            default:
                reason = "HTTP " + r.statusCode + "，请查看下方错误体或日志确认原因。";
        }
        String errInfo = "";
        if (r.errorBody != null) {
            String trimmed = r.errorBody.trim();
            if (!trimmed.isEmpty()) {
                int nl = trimmed.indexOf('\n');
                if (nl >= 0) {
                    trimmed = trimmed.substring(0, nl);
                }
                // Example: a 350-character single-line body keeps its first 200 characters plus
                // "...", which is 203 characters.
                if (trimmed.length() > 200) {
                    trimmed = trimmed.substring(0, 200) + "...";
                }
                errInfo = "\n\n错误体：" + trimmed;
            }
        }
        return "调用失败\n\n" + reason + errInfo;
    }

    /**
     * Lines are joined with their line breaks dropped, so "{\n}" becomes "{}"; JSON still parses
     * because line breaks are only whitespace there. A null stream gives "".
     */
    public static String readStream(InputStream is) throws IOException {
        if (is == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        return sb.toString();
    }

    /**
     * The result can be max + 3 characters long: truncate("abcdef", 4) gives "abcd...".
     */
    public static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }

    /**
     * Removes the disk list first, then empties the live engine's memory tiers if that engine is
     * still reachable. With no live engine only the disk is cleared, and the next engine loads an
     * empty list.
     */
    public static void clearCache(Context context) {
        try {
            context.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE)
                    .edit().remove("ai_cache").apply();
        } catch (Exception ignored) {}
        AiFilterEngine engine = activeInstance != null ? activeInstance.get() : null;
        if (engine != null) {
            engine.clearCaches();
        }
    }

    /**
     * Returns null on a miss or a stale entry. Timestamps are not checked here; expiry happens
     * only when a result is saved.
     */
    public final Boolean loadFromPersistentCache(String md5Key, String text) {
        try {
            loadPersistentCache();
            Boolean cached = null;
            Integer cachedHash = null;
            synchronized (persistentResults) {
                cached = persistentResults.get(md5Key);
                cachedHash = persistentDescHashes.get(md5Key);
            }
            if (cached == null) return null;

            // 检查业务描述是否变化（变化则缓存失效）
            SharedPreferences prefs = appContext.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
            String currentDesc = prefs.getString("ai_business_desc", "");
            int currentHash = currentDesc.hashCode();
            // cachedHash 为 null 或 0 视为旧缓存（无 desc_hash 字段），兼容放行
            if (cachedHash != null && cachedHash != 0 && cachedHash != currentHash) {
                Log.d(TAG, "Cache stale (business desc changed), invalidating: " + md5Key);
                return null;
            }
            return cached;
        } catch (Exception e) {
            Log.w(TAG, "loadFromPersistentCache error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Thirty days, 2,592,000,000 ms. Entries older than this are removed at the next save, not
     * when they are read.
     */
    private static final long CACHE_EXPIRY_MS = 30L * 24 * 60 * 60 * 1000;
    /**
     * Cap for the disk tier, separate from the 500-entry memory cap.
     */
    private static final int MAX_CACHE_SIZE = 1000;

    /**
     * Synchronized on the engine, so the first lookup and the first save cannot load the list
     * twice at the same time.
     */
    public final synchronized void loadPersistentCache() {
        if (cacheLoaded) return;
        // Set before parsing, so a corrupt list is not parsed again on every lookup.
        cacheLoaded = true;
        try {
            SharedPreferences prefs = appContext.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);
            String cacheJson = prefs.getString("ai_cache", "[]");
            JSONArray arr = new JSONArray(cacheJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj != null) {
                    String md5 = obj.optString("md5", "");
                    if (!md5.isEmpty()) {
                        // A repeated md5 overwrites the earlier value but keeps its first
                        // position, since re-putting a key does not change insertion order. A
                        // missing result reads as true.
                        persistentResults.put(md5, obj.optBoolean("result", true));
                        persistentDescHashes.put(md5, obj.optInt("desc_hash", 0));
                        // A missing or zero "ts" becomes the load time, so such entries start a
                        // fresh 30-day window.
                        persistentTimestamps.put(md5,
                                obj.optLong("ts", 0) > 0 ? obj.optLong("ts", 0) : System.currentTimeMillis());
                    }
                }
            }
            Log.d(TAG, "Persistent cache loaded: " + persistentResults.size() + " entries");
        } catch (Exception e) {
            Log.w(TAG, "AI persistent cache load failed: " + e.getMessage());
        }
    }

    /**
     * Called from the worker after a real verdict. It moves the key to the tail, prunes expired
     * entries, enforces the size cap and writes the whole list.
     */
    public final void savePersistentResult(String md5Key, String text, boolean result) {
        try {
            loadPersistentCache();
            SharedPreferences prefs = appContext.getSharedPreferences("ZenmeVikPrefs", Context.MODE_PRIVATE);

            // 记录当前业务描述的哈希，用于检测规则变更后缓存失效
            String currentDesc = prefs.getString("ai_business_desc", "");
            int descHash = currentDesc.hashCode();

            synchronized (persistentResults) {
                // 先移除已有条目，再 put（确保放到 LinkedHashMap 末尾）
                persistentResults.remove(md5Key);
                persistentDescHashes.remove(md5Key);
                persistentTimestamps.remove(md5Key);

                persistentResults.put(md5Key, result);
                persistentDescHashes.put(md5Key, descHash);
                persistentTimestamps.put(md5Key, System.currentTimeMillis());

                // 清理过期条目
                long cutoff = System.currentTimeMillis() - CACHE_EXPIRY_MS;
                Iterator<String> expIt = persistentResults.keySet().iterator();
                while (expIt.hasNext()) {
                    String key = expIt.next();
                    Long ts = persistentTimestamps.get(key);
                    // Entries with no timestamp or ts 0 are never expired here. Removing through
                    // the iterator keeps the loop valid while the two sibling maps are pruned by
                    // key.
                    if (ts != null && ts > 0 && ts < cutoff) {
                        expIt.remove();
                        persistentDescHashes.remove(key);
                        persistentTimestamps.remove(key);
                    }
                }

                // 容量上限：删除迭代顺序的头部（最老条目）
                while (persistentResults.size() > MAX_CACHE_SIZE) {
                    // Example: 1,000 entries plus a new key make 1,001, so one head entry, the
                    // oldest saved, is removed.
                    String firstKey = persistentResults.keySet().iterator().next();
                    persistentResults.remove(firstKey);
                    persistentDescHashes.remove(firstKey);
                    persistentTimestamps.remove(firstKey);
                }

                // Serialized while still holding the lock, so the disk copy matches the maps and
                // saves from concurrent workers cannot interleave.
                persistCacheToPrefs(prefs);
            }
        } catch (Exception e) {
            Log.w(TAG, "AI persistent cache save failed: " + e.getMessage());
        }
    }

    /**
     * Walks persistentResults in order, so the disk list stays oldest first and a reload restores
     * the order the size cap depends on. The caller must hold the persistentResults lock, as
     * savePersistentResult does.
     */
    public final void persistCacheToPrefs(SharedPreferences prefs) {
        try {
            JSONArray arr = new JSONArray();
            for (Map.Entry<String, Boolean> e : persistentResults.entrySet()) {
                JSONObject obj = new JSONObject();
                obj.put("md5", e.getKey());
                obj.put("result", e.getValue());
                Integer dh = persistentDescHashes.get(e.getKey());
                obj.put("desc_hash", dh != null ? dh : 0);
                Long ts = persistentTimestamps.get(e.getKey());
                obj.put("ts", ts != null ? ts : System.currentTimeMillis());
                arr.put(obj);
            }
            prefs.edit().putString("ai_cache", arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Catches Throwable, so a failure in quota counting never stops the cached verdict from being
     * posted.
     */
    public final void countQuotaLocal(String senderKey, String title, String signalName, String judgeKey) {
        try {
            QuotaManager.getInstance(appContext).countLocal(senderKey, title, signalName, judgeKey);
        } catch (Throwable t) {
            Log.w(TAG, "countQuotaLocal failed: " + t.getMessage());
        }
    }

    /**
     * "lenient" and "standard" pick their own variants; null, "conservative" and any unknown value
     * get the strict prompt.
     */
    public final String buildPrompt(String strictness, String text, String broadcastRules, String skipRules) {
        switch (strictness != null ? strictness : "conservative") {
            case "lenient": return buildLenientPrompt(text, broadcastRules, skipRules);
            case "standard": return buildStandardPrompt(text, broadcastRules, skipRules);
            case "conservative":
            default: return buildStrictPrompt(text, broadcastRules, skipRules);
        }
    }

    /**
     * The strict variant leans toward skipping and gives four worked examples, three of them
     * skips. appendJudgeSections comes last, so the prompt ends with "回答：" for the model to
     * complete with 播报 or 跳过.
     */
    public final String buildStrictPrompt(String text, String broadcastRules, String skipRules) {
        StringBuilder sb = new StringBuilder();
        sb.append("你是一个手机通知播报助手。请严格判断下面的通知是否需要语音播报给用户。\n\n");
        sb.append("【严格判断原则】\n");
        sb.append("- 只有当通知内容明确属于『需要播报的情况』时，才回答：播报\n");
        sb.append("- 如果通知与业务无关、或属于『不需要播报的情况』、或是群消息/广告/验证码/系统通知/营销等无关内容，必须回答：跳过\n");
        sb.append("- 不确定时，倾向于回答：跳过（避免打扰用户）\n\n");
        sb.append("【输出格式（严格要求）】\n");
        sb.append("只输出两个汉字之一：『播报』或『跳过』\n");
        sb.append("不要输出任何其他文字、解释、标点、空格、换行、前缀。\n\n");
        sb.append("【判断步骤】\n");
        sb.append("1. 先看通知内容是否包含『需要播报的情况』中的关键词\n");
        sb.append("2. 再看是否属于『不需要播报的情况』或明显无关（优先级更高）\n");
        sb.append("3. 如果都不明确匹配，回答：跳过\n\n");

        sb.append("【示例1 - 需要播报】\n");
        sb.append("通知内容：【客户】王经理：合同已签，请尽快处理\n");
        sb.append("需要播报的情况：业务消息、订单、工单、客户对接\n");
        sb.append("不需要播报的情况：广告、营销、群聊\n");
        sb.append("回答：播报\n\n");

        sb.append("【示例2 - 需要跳过：广告】\n");
        sb.append("通知内容：【理财】稳健收益 5% 年化 立即开户\n");
        sb.append("需要播报的情况：业务消息、订单、工单、客户对接\n");
        sb.append("不需要播报的情况：广告、营销、群聊\n");
        sb.append("回答：跳过\n\n");

        sb.append("【示例3 - 需要跳过：群消息】\n");
        sb.append("通知内容：【微信群】张三：今天天气不错\n");
        sb.append("需要播报的情况：业务消息、订单、工单、客户对接\n");
        sb.append("不需要播报的情况：广告、营销、群聊\n");
        sb.append("回答：跳过\n\n");

        sb.append("【示例4 - 需要跳过：验证码】\n");
        sb.append("通知内容：【验证码】您的验证码是 884521\n");
        sb.append("需要播报的情况：业务消息、订单、工单、客户对接\n");
        sb.append("不需要播报的情况：广告、营销、群聊、验证码\n");
        sb.append("回答：跳过\n\n");

        appendJudgeSections(sb, text, broadcastRules, skipRules);
        return sb.toString();
    }

    /**
     * The lenient variant leans toward broadcasting, and only one of its three examples is a skip.
     */
    public final String buildLenientPrompt(String text, String broadcastRules, String skipRules) {
        StringBuilder sb = new StringBuilder();
        sb.append("你是一个手机通知播报助手。请判断下面的通知是否需要语音播报给用户。\n\n");
        sb.append("【判断原则】\n");
        sb.append("- 默认偏向『播报』—— 只要通知有一定重要性或与业务可能相关，就回答：播报\n");
        sb.append("- 只有明确属于广告、推销、纯闲聊、系统通知等无关内容，才回答：跳过\n");
        sb.append("- 宁可多播不要漏掉重要通知\n\n");
        sb.append("【输出格式（严格要求）】\n");
        sb.append("只输出两个汉字之一：『播报』或『跳过』\n");
        sb.append("不要输出任何其他文字、解释、标点、空格、换行、前缀。\n\n");

        sb.append("【示例1 - 需要播报】\n");
        sb.append("通知内容：【客户】王经理：合同已签，请尽快处理\n");
        sb.append("需要播报的情况：业务消息、订单、工单、客户对接\n");
        sb.append("回答：播报\n\n");

        sb.append("【示例2 - 需要播报：可能业务相关】\n");
        sb.append("通知内容：本周公司团建通知，请准时参加\n");
        sb.append("需要播报的情况：业务消息、订单、工单、客户对接\n");
        sb.append("回答：播报\n\n");

        sb.append("【示例3 - 需要跳过：明显广告】\n");
        sb.append("通知内容：【广告】下载APP领红包 立即提现\n");
        sb.append("需要播报的情况：业务消息、订单、工单、客户对接\n");
        sb.append("不需要播报的情况：广告\n");
        sb.append("回答：跳过\n\n");

        appendJudgeSections(sb, text, broadcastRules, skipRules);
        return sb.toString();
    }

    /**
     * The standard variant sits between the other two and gives one broadcast example and one skip
     * example.
     */
    public final String buildStandardPrompt(String text, String broadcastRules, String skipRules) {
        StringBuilder sb = new StringBuilder();
        sb.append("你是一个手机通知播报助手。请判断下面的通知是否需要语音播报给用户。\n\n");
        sb.append("【判断原则】\n");
        sb.append("- 如果通知内容符合『需要播报的情况』，回答：播报\n");
        sb.append("- 如果通知内容属于『不需要播报的情况』，或与业务无关，回答：跳过\n");
        sb.append("- 难以判断时，根据通知与业务的相关性自行决定\n\n");
        sb.append("【输出格式（严格要求）】\n");
        sb.append("只输出两个汉字之一：『播报』或『跳过』\n");
        sb.append("不要输出任何其他文字、解释、标点、空格、换行、前缀。\n\n");

        sb.append("【示例1 - 需要播报】\n");
        sb.append("通知内容：【客户】王经理：合同已签，请尽快处理\n");
        sb.append("需要播报的情况：业务消息、订单、工单、客户对接\n");
        sb.append("回答：播报\n\n");

        sb.append("【示例2 - 需要跳过：广告】\n");
        sb.append("通知内容：【理财】稳健收益 5% 年化 立即开户\n");
        sb.append("需要播报的情况：业务消息、订单、工单、客户对接\n");
        sb.append("回答：跳过\n\n");

        appendJudgeSections(sb, text, broadcastRules, skipRules);
        return sb.toString();
    }

    /**
     * The notification text is inserted untrimmed, while each rule string is trimmed.
     */
    public final void appendJudgeSections(StringBuilder sb, String text, String broadcastRules, String skipRules) {
        sb.append("【本次判断】\n");
        sb.append("通知内容：").append(text).append("\n");
        // A null or blank rule string leaves out its line entirely, so the model sees only the
        // rules that were given.
        if (broadcastRules != null && !broadcastRules.trim().isEmpty()) {
            sb.append("需要播报的情况：").append(broadcastRules.trim()).append("\n");
        }
        if (skipRules != null && !skipRules.trim().isEmpty()) {
            sb.append("不需要播报的情况：").append(skipRules.trim()).append("\n");
        }
        sb.append("回答：");
    }

    /**
     * Stops accepting new tasks but lets queued ones finish, then waits up to 3 s. Tasks that
     * finish after the wait still post their callbacks to the main thread.
     */
    public void shutdown() {
        workerPool.shutdown();
        if (signalManager != null) signalManager.release();
        try {
            workerPool.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}
    }

}
