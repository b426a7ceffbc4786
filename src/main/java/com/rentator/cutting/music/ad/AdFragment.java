/*
 * Fragment version of AdActivity with the same ad routing, but it reports through fragmentAdClose
 * and fragmentAdDialogClose. It writes the same static AdActivity.curVideoClass, so activities and
 * fragments share one pending-video slot, and the latest requester wins. The fragment registers
 * with EventBus in onCreate and unregisters in onDestroy, so it only gets close events in between.
 * Its dialog flag is private to each fragment instance.
 */
package com.rentator.cutting.music.ad;

import android.content.Intent;
import android.os.Bundle;

import com.rentator.cutting.music.base.BaseFragment;
import com.rentator.cutting.music.loginAndVip.UserManager;
import com.rentator.cutting.music.loginAndVip.ui.MiddleActivity;
import com.rentator.cutting.music.loginAndVip.ui.VipActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description: FragmentAD
 */

public abstract class AdFragment extends BaseFragment {
    private boolean isShowDialog = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; the @Subscribe methods depend on this
        // registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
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
                if (!UserManager.getInstance().isLogin()) {
                    // On this path neither callback runs; the login screen is opened from the host
                    // activity instead.
                    MiddleActivity.show(getActivity(), true);
                } else if (UserManager.getInstance().isVip()) {
                    fragmentAdClose();
                } else {
                    getActivity().startActivity(new Intent(getActivity(), VipActivity.class));
                }
            } else {
                fragmentAdClose();
            }
        } else {
            // Overwrites any pending activity or fragment request, so the earlier requester will
            // not get fragmentAdClose or adCloseCallBack for its ad.
            AdActivity.curVideoClass = getClass().getName();
            AdManager.getInstance().setActivity(getActivity()).showVideoAd(autoPlay, needLoginOrVip);
        }
    }

    protected void loadDialogAd(){
        if (AdConfig.adDisable) {
            fragmentAdDialogClose();
        }else {
            isShowDialog = true;
            AdManager.getInstance().setActivity(getActivity()).loadDialogAdNew();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adClose(ADCloseEvent adCloseEvent) {
        // Matching is by class name alone, so an AdActivity subclass and an AdFragment subclass
        // with the same name would both compete for the event.
        if (getClass().getName().equals(AdActivity.curVideoClass)) {
            AdActivity.curVideoClass = null;
            fragmentAdClose();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adDialogClose(ADDialogCloseEvent adDialogCloseEvent) {
        if (isShowDialog){
            // Cleared before the callback so a second ADDialogCloseEvent does not run it again.
            isShowDialog = false;
            fragmentAdDialogClose();
        }
    }

    /**
     * 子类关闭广告后回调，重写该方法
     */
    protected void fragmentAdClose() {

    }

    protected void fragmentAdDialogClose() {

    }
}
