/*
 * Splash screen that asks the config server for the adSwitch value, sets AdConfig.adDisable from a
 * successful reply, then opens MainActivity and closes itself.
 */
package com.rentator.cutting.music.activity

import com.rxjava.rxlife.RxLife
import com.rentator.cutting.music.R
import com.rentator.cutting.music.ad.AdConfig
import com.rentator.cutting.music.base.BaseActivity
import com.rentator.cutting.music.loginAndVip.model.AdConfigModel

import org.jetbrains.anko.startActivity

import rxhttp.wrapper.param.RxHttp

/**
 * 启动过渡页：向配置服务查询广告开关后进入首页
 */
class LauncherActivity : BaseActivity() {

    override fun getContentViewId(): Int {
        return R.layout.activity_launcher
    }

    override fun init() {
        RxHttp.postForm(AdConfig.queryConfigByKey)
            .add("appid", "YOUR_APP_ID")
            .add("key", "adSwitch")
            .asClass(AdConfigModel::class.java)
            .to(RxLife.toMain(this))
            .subscribe({ model: AdConfigModel ->
                // "0" 关闭广告；查询失败时保留原值
                if (model.code == 200) AdConfig.adDisable = model.value == "0"
                // goMain runs on success and on error alike, so a failed query still leads to the
                // main screen.
                goMain()
            }) { goMain() }
    }

    private fun goMain() {
        startActivity<MainActivity>()
        finish()
    }
}
