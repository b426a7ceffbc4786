/*
 * Lists the VIP kinds that can be bought and maps a stored vipType value to its display label.
 */
package com.rentator.cutting.music.loginAndVip;

import java.util.Arrays;
import java.util.List;

/**
 * 会员种类：value 存在 User.vipType 中，"0" 为永久会员
 */
public class VipConfig {

    public static class VipKind {
        /**
         * Compared with equals, so it must match the stored vipType text exactly.
         */
        public final String value;
        public final String label;
        public final String price;
        // 有效天数，永久会员为空
        public final String days;

        VipKind(String value, String label, String price, String days) {
            this.value = value;
            this.label = label;
            this.price = price;
            this.days = days;
        }
    }

    // VipActivity 按此顺序展示
    public static final List<VipKind> VIP_KINDS = Arrays.asList(
            new VipKind("0", "永久会员", "68元", ""),
            new VipKind("1", "年度会员", "38元", "365"),
            new VipKind("2", "月度会员", "12元", "30"));

    /**
     * A linear search over VIP_KINDS; an unknown or null value falls through to the ordinary-user
     * label, e.g. "5" gives that label.
     */
    public static String getVipLableByValue(String value) {
        for (VipKind kind : VIP_KINDS) {
            if (kind.value.equals(value)) {
                return kind.label;
            }
        }
        return "普通用户";
    }
}
