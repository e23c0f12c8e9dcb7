/*
 * Compares dotted version strings numerically and offers a strict newer-than check built on that
 * comparison.
 */
package com.quanevo.weigh.util;

/**
 * 版本号比较工具
 *
 * <p>按点分数字逐段比较，缺少的段按 0 计：1.0.10 高于 1.0.9，1.1 等于 1.1.0。</p>
 */
public final class VersionComparator {

    private VersionComparator() {
        // 工具类不可实例化
    }

    /**
     * 比较两个版本号
     * @return 负数表示 a 低于 b，0 表示相同，正数表示 a 高于 b
     */
    public static int compare(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        // Walks the longer length and pads the shorter with 0: 1.1 against 1.1.0 compares 1=1,
        // 1=1, 0=0 and returns 0. A non-numeric or empty segment makes Integer.parseInt throw
        // NumberFormatException.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int nb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (na != nb) {
                return Integer.compare(na, nb);
            }
        }
        return 0;
    }

    /**
     * 判断候选版本是否比当前版本新
     * @param candidate 候选版本
     * @param current 当前版本
     */
    public static boolean isNewer(String candidate, String current) {
        return compare(candidate, current) > 0;
    }
}
