/*
 * Collects int resource ids for layouts in public static fields that code in this package passes
 * to LayoutInflater. Some fields hold fixed integer literals while others read R.layout constants.
 * None of the fields is final, so any code can reassign one and every later read sees the new
 * value. HistoryAdapter reads itemHistory for its item rows and itemLoadMore for its footer.
 */
package app.history;

import com.zenmevik.R;

public abstract class LayoutIds {
    public static int layout_7f0b004b = 2131427403;
    public static int layout_7f0b004c = 2131427404;
    public static int layout_7f0b004d = 2131427405;
    public static int layout_7f0b001c = 2131427356;
    public static int layout_7f0b001d = 2131427357;
    public static int layout_7f0b001e = 2131427358;
    public static int layout_7f0b001f = 2131427359;
    public static int layout_7f0b0020 = 2131427360;
    public static int layout_7f0b0021 = 2131427361;
    public static int layout_7f0b0022 = 2131427362;
    public static int layout_7f0b0023 = 2131427363;
    public static int layout_7f0b0024 = 2131427364;
    public static int layout_7f0b0025 = 2131427365;
    public static int layout_7f0b0037 = 2131427383;
    public static int layout_7f0b0038 = 2131427384;
    public static int layout_7f0b0039 = 2131427385;
    public static int layout_7f0b003a = 2131427386;
    public static int layout_7f0b003b = 2131427387;
    public static int layout_7f0b003f = 2131427391;
    /**
     * Inflated per notification row; its root must contain every view ItemViewHolder looks up
     * through ResourceIds, or bind fails on a null view.
     */
    public static int itemHistory = 2131427392;
    /**
     * Inflated for the footer; it must hold the text and progress views LoadMoreViewHolder looks
     * up.
     */
    public static int itemLoadMore = 2131427393;
    public static int layout_7f0b0042 = 2131427394;
    public static int layout_7f0b0044 = 2131427396;
    public static int layout_7f0b0045 = 2131427397;
    public static int layout_7f0b0046 = 2131427398;
    public static int layout_7f0b0047 = 2131427399;
    public static int layout_7f0b0048 = 2131427400;
    public static int layout_7f0b0049 = 2131427401;
    public static int layout_7f0b004a = 2131427402;
    /**
     * From here on values come from the generated R class instead of literals, so they follow the
     * resource table produced at build time.
     */
    public static int fragmentKeywords = R.layout.fragment_keywords;
    public static int itemSharedTemplate = R.layout.item_shared_template;
    public static int itemTemplateHeader = R.layout.item_template_header;
    public static int itemTemplateSection = R.layout.item_template_section;
    public static int itemTemplateSignals = R.layout.item_template_signals;
    public static int itemTemplateRules = R.layout.item_template_rules;
    public static int itemTemplateButton = R.layout.item_template_button;
    public static int itemRule = R.layout.item_rule;
    public static int fragment_settings = R.layout.fragment_settings;
    public static int activity_app_manage = R.layout.activity_app_manage;
    public static int item_app = R.layout.item_app;
}
