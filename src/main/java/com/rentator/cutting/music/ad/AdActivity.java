/*
 * Base activity that routes video, interstitial and banner ad requests to AdManager, or skips the
 * ad when AdConfig.adDisable is set and calls the subclass callbacks directly. A finished video is
 * matched to its requester through the static curVideoClass, which holds the requesting class
 * name. When an ADCloseEvent arrives on the main thread, only a subscriber whose class name
 * matches clears it and runs adCloseCallBack. Interstitials use the per-instance isShowDialog flag
 * instead, so only an activity that asked for a dialog ad reacts to ADDialogCloseEvent.
 */
package com.rentator.cutting.music.ad;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.rentator.cutting.music.base.BaseActivity;
import com.rentator.cutting.music.loginAndVip.UserManager;
import com.rentator.cutting.music.loginAndVip.ui.MiddleActivity;
import com.rentator.cutting.music.loginAndVip.ui.VipActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description: ActivityAD  不开启广告时必须回调adCloseCallBack
 */

public abstract class AdActivity extends BaseActivity {

    /**
     * True only between this instance requesting an interstitial and receiving its close event;
     * other subscribers ignore the broadcast.
     */
    protected boolean isShowDialog = false;
    /**
     * Shared by every AdActivity and AdFragment; each new video request overwrites it, and it is
     * set back to null once a matching subscriber consumes the close event.
     */
    public static String curVideoClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without registration the @Subscribe handlers below never receive the close events.
        registerEventBus();
    }

    /**
     * 广告展示
     * autoPlay是否自动播放
     * needLoginOrVip是否验证登录或vip
     */
    protected void showVideoAd(boolean autoPlay, boolean needLoginOrVip) {
        if (AdConfig.adDisable) {
            // 广告属性配置了不开启，直接处理登录/vip校验后回调
            if (needLoginOrVip) {
                // A user who is not logged in gets no callback; only a logged-in VIP reaches
                // adCloseCallBack on this path.
                if (!UserManager.getInstance().isLogin()) {
                    MiddleActivity.show(mActivity, true);
                } else if (UserManager.getInstance().isVip()) {
                    adCloseCallBack();
                } else {
                    mActivity.startActivity(new Intent(mActivity, VipActivity.class));
                }
            } else {
                adCloseCallBack();
            }
        } else {
            // Stored before the ad is shown so adClose can recognise the requester when the ad
            // finishes.
            curVideoClass = getClass().getName();
            AdManager.getInstance().setActivity(mActivity).showVideoAd(autoPlay, needLoginOrVip);
        }
    }

    protected void loadDialogAd(){
        if (AdConfig.adDisable) {
            adDialogCloseCallBack();
        }else {
            isShowDialog = true;
            AdManager.getInstance().setActivity(mActivity).loadDialogAdNew();
        }
    }

    /**
     * 展示banner广告
     */
    protected void showBannerAd(ViewGroup v) {
        if (AdConfig.adDisable) {
            // 不需要展示
            return;
        }
        AdManager.getInstance().setActivity(this).showBannerBottom(v);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adClose(ADCloseEvent adCloseEvent) {
        // The first matching subscriber to receive the event nulls curVideoClass, so a second live
        // instance of the same class fails this check and gets no callback.
        if (getClass().getName().equals(curVideoClass)) {
            curVideoClass = null;
            adCloseCallBack();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adDialogClose(ADDialogCloseEvent adDialogCloseEvent) {
        if (isShowDialog) {
            // Cleared before the callback so a repeated close event cannot run it twice.
            isShowDialog = false;
            adDialogCloseCallBack();
        }
    }


    /**
     * 子类关闭广告后回调，重写该方法
     */
    protected void adCloseCallBack() {

    }

    protected void adDialogCloseCallBack() {

    }

}
