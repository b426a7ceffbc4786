package com.rentator.cutting.music.ad;

import android.app.Activity;
import android.app.Dialog;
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
    private static AdManager instance;

    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private boolean videoLoaded = false;
    private Dialog dialogAd;
    private Dialog videoAd;

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public AdManager setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
        return this;
    }

    private Activity liveActivity() {
        Activity activity = activityRef.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }

    /**
     * 横幅广告放入容器
     */
    public void showBannerBottom(ViewGroup container) {
        if (container == null || liveActivity() == null) {
            return;
        }
        AdNetwork.showBanner(container, AdConfig.getBannerCodeId());
    }

    /**
     * 插屏广告，关闭后发送 ADDialogCloseEvent
     */
    public void loadDialogAdNew() {
        Activity activity = liveActivity();
        if (activity == null) {
            return;
        }
        dismiss(dialogAd);
        dialogAd = AdNetwork.showInterstitial(activity, AdConfig.getDialogCodeId(), () -> {
            dialogAd = null;
            EventBus.getDefault().post(new ADDialogCloseEvent());
        });
    }

    /**
     * 预加载激励视频，autoPlay 为 true 时加载完即播放
     */
    public void loadFullVideoAd(boolean autoPlay) {
        videoLoaded = true;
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
        Activity activity = liveActivity();
        if (activity == null) {
            return;
        }
        UserManager userManager = UserManager.getInstance();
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
            int used = record.getInt(AdConfig.allUseCount, 0);
            if (used >= AdConfig.freeUse) {
                activity.startActivity(new Intent(activity, VipActivity.class));
                return;
            }
            record.edit().putInt(AdConfig.allUseCount, used + 1).commit();
        }
        if (videoLoaded) {
            playVideo();
        } else {
            loadFullVideoAd(true);
        }
    }

    private void playVideo() {
        Activity activity = liveActivity();
        if (activity == null) {
            return;
        }
        videoLoaded = false;
        dismiss(videoAd);
        videoAd = AdNetwork.showRewardVideo(activity, AdConfig.getVideoCodeId(), () -> {
            videoAd = null;
            EventBus.getDefault().post(new ADCloseEvent());
        });
    }

    private static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 所属页面已销毁，窗口已不在
            }
        }
    }

    /**
     * 关闭未关的广告（不回调）并解除与页面的绑定
     */
    public void destroy() {
        dismiss(dialogAd);
        dismiss(videoAd);
        dialogAd = null;
        videoAd = null;
        videoLoaded = false;
        activityRef = new WeakReference<>(null);
    }
}
