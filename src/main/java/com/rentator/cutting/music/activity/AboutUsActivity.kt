/*
 * Shows a static about screen using the layout id from getContentViewId. init titles the top bar,
 * sends its back button to onBackPressed, and fills three text views with a fixed version, the
 * support QQ from LoginConfig and the service hours.
 */
package com.rentator.cutting.music.activity

import com.rentator.cutting.music.R
import com.rentator.cutting.music.base.BaseActivity
import com.rentator.cutting.music.loginAndVip.LoginConfig
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_about_us.*

/**
 * 关于我们
 */
class AboutUsActivity : BaseActivity() {

    override fun getContentViewId(): Int {
        return R.layout.activity_about_us
    }

    override fun init() {
        topBar.setTitle("关于我们")
        topBar.addLeftBackImageButton()
            .setOnClickListener { onBackPressed() }
        var tv_app_version = findViewById<TextView>(R.id.tv_app_version)
        // The version text is a literal, so it does not follow the app's build version.
        tv_app_version.text = "V" + "1.4"
        var tv_customer_service = findViewById<TextView>(R.id.tv_customer_service)
        tv_customer_service.text = "客服QQ: " + LoginConfig.ServiceQQ
        var tv_service_des = findViewById<TextView>(R.id.tv_service_des)
        tv_service_des.text = "客服工作时间：工作日9:00-12:00,14:00-18:00。\n非工作日或者节假日时间可以qq留言，客服小姐姐看到消息后会第一时间为您解决处理哦！"
    }
}
