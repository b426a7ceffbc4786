package com.rentator.cutting.music.loginAndVip;

/**
 * 登录模块配置
 */
public class LoginConfig {
    // 客服QQ，关于我们和购买须知页面展示
    public static final String ServiceQQ = "800000000";
}
