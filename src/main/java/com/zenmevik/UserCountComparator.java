/*
 * Orders templates by useCount, highest first: compare swaps its arguments into Integer.compare,
 * so counts 3, 10 and 7 sort to 10, 7, 3.
 */
package com.zenmevik;

import java.util.Comparator;

// 按使用人数降序排列模板
public class UserCountComparator implements Comparator<TemplateManager.TemplateInfo> {
    public final KeywordsFragment fragment;
    public UserCountComparator(KeywordsFragment fragment) { this.fragment = fragment; }
    @Override
    public int compare(TemplateManager.TemplateInfo a, TemplateManager.TemplateInfo b) {
        return Integer.compare(b.useCount, a.useCount); // 降序
    }
}
