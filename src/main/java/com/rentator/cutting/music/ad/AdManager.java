/*
 * Single shared entry to the ad network for banners, interstitials and reward videos; screens hand
 * it their activity first through setActivity, and destroy clears it again. Close callbacks become
 * EventBus events, ADDialogCloseEvent for interstitials and ADCloseEvent for reward videos, which
 * the waiting screens receive to carry on. showVideoAd also gates paid features on login, VIP
 * status and a free-use counter kept in SharedPreferences.
 */
package com.rentator.cutting.music.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.rentator.cutting.music.loginAndVip.UserManager;
import com.rentator.cutting.music.loginAndVip.ui.MiddleActivity;
import com.rentator.cutting.music.loginAndVip.ui.VipActivity;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

import standin.AdNetwork;

/**
 * Description: 广告管理（横幅、插屏、激励视频），广告来自 stubs/standin/AdNetwork。
 * AdConfig.adDisable 已由 AdActivity/AdFragment 在调用前处理。
 */
public class AdManager {
    private static final AdManager instance = new AdManager();

    /**
     * Held weakly so a finished screen can be collected; get() returns null before setActivity or
     * once the screen is gone.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    public static AdManager getInstance() {
        return instance;
    }

    public AdManager setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
        return this;
    }

    /**
     * 横幅广告放入容器
     */
    public void showBannerBottom(ViewGroup container) {
        AdNetwork.showBanner(container, AdConfig.getBannerCodeId());
    }

    /**
     * 插屏广告，关闭后发送 ADDialogCloseEvent
     */
    public void loadDialogAdNew() {
        AdNetwork.showInterstitial(activityRef.get(), AdConfig.getDialogCodeId(),
                () -> EventBus.getDefault().post(new ADDialogCloseEvent()));
    }

    /**
     * 激励视频无需预加载（广告网络的替身即时展示），autoPlay 为 true 时直接播放
     */
    public void loadFullVideoAd(boolean autoPlay) {
        if (autoPlay) {
            playVideo();
        }
    }

    /**
     * 激励视频，关闭后发送 ADCloseEvent。
     * 会员不看广告直接回调；needLoginOrVip 时未登录去登录，非会员可免费使用 AdConfig.freeUse 次（每次看完视频），
     * 用完后去开通会员，不回调。
     */
    public void showVideoAd(boolean autoPlay, boolean needLoginOrVip) {
        Activity activity = activityRef.get();
        UserManager userManager = UserManager.getInstance();
        // A VIP skips the ad entirely but still gets ADCloseEvent, so the waiting screen carries
        // on as if an ad had closed.
        if (userManager.isVip()) {
            EventBus.getDefault().post(new ADCloseEvent());
            return;
        }
        if (needLoginOrVip) {
            if (!userManager.isLogin()) {
                MiddleActivity.show(activity, true);
                return;
            }
            SharedPreferences record = activity.getSharedPreferences(AdConfig.useRecord, Context.MODE_PRIVATE);
            // The count is one shared total under a single key; e.g. with freeUse 3, uses 0, 1 and
            // 2 play the video and the fourth attempt opens VipActivity.
            int used = record.getInt(AdConfig.allUseCount, 0);
            if (used >= AdConfig.freeUse) {
                activity.startActivity(new Intent(activity, VipActivity.class));
                return;
            }
            // The use is counted before the video is shown.
            record.edit().putInt(AdConfig.allUseCount, used + 1).apply();
        }
        playVideo();
    }

    private void playVideo() {
        AdNetwork.showRewardVideo(activityRef.get(), AdConfig.getVideoCodeId(),
                () -> EventBus.getDefault().post(new ADCloseEvent()));
    }

    /**
     * 解除与页面的绑定
     */
    public void destroy() {
        activityRef = new WeakReference<>(null);
    }
}
