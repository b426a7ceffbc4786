/*
 * Global ad settings kept in static fields: target and running counts for rewarded and
 * interstitial ads, keys for a usage record, fixed ad unit ids exposed through getters, and two
 * on/off switches. AdActivity and AdFragment read adDisable to decide whether to bypass AdManager.
 */
package com.rentator.cutting.music.ad;

import com.rentator.cutting.music.App;

public class AdConfig {
    public static final String AD_LOG_TAG = "广告TAG";
    // 激励广告总需要看的次数
    public static int rewardAmount = 8;
    // 累计看广告的次数
    public static int showVideoCount = 0;
    // 插屏广告计数
    public static int dialogAdAmount = 6;
    public static int showDialogAdCount = 0;

    public static final String baseUrl = "http://203.0.113.10/m/";
    public static final String queryConfigByKey = "api/queryConfigByKey";


    public static final int freeUse = 2;
    /**
     * Computed during class initialization, so App.getContext() must already return a context the
     * first time any AdConfig member is used.
     */
    public static final String useRecord = App.getContext().getPackageName() + ".UseRecord";
    public static final String allUseCount = "AllUseCount";


    /**
     * These ids are constants; each getter below returns its matching field unchanged.
     */
    private static final String AD_APP_ID = "YOUR_AD_APP_ID";
    private static final String SplashCodeId = "YOUR_SPLASH_CODE_ID";   //开屏广告代码id
    private static final String VideoCodeId = "YOUR_VIDEO_CODE_ID";    //激励广告代码id
    private static final String BannerCodeId = "YOUR_BANNER_CODE_ID";   //banner广告代码id
    private static final String DialogCodeId = "YOUR_DIALOG_CODE_ID";   //dialog插屏广告代码id

    // 控制广告展不展
    public static boolean isShowAd = true;

    // 后端配置的参数，默认开启
    public static boolean adDisable = false;

    public static String getAdAppId() {
        return AD_APP_ID;
    }

    public static String getSplashCodeId() {
        return SplashCodeId;
    }

    public static String getVideoCodeId() {
        return VideoCodeId;
    }

    public static String getBannerCodeId() {
        return BannerCodeId;
    }

    public static String getDialogCodeId() {
        return DialogCodeId;
    }
}
