/*
 * Shows one of three bundled HTML pages in a WebView, chosen by the integer "type" extra that
 * showRule puts on the launching intent. init sets the title and asset page, and once the page
 * finishes loading it passes the app's name strings into the page's own JavaScript functions.
 */
package com.rentator.cutting.music.activity

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import com.rentator.cutting.music.R
import com.rentator.cutting.music.base.BaseActivity
import com.rentator.cutting.music.loginAndVip.LoginConfig
import kotlinx.android.synthetic.main.activity_privacy.*
import org.jetbrains.anko.startActivity

class PrivacyActivity : BaseActivity() {
    override fun getContentViewId() = R.layout.activity_privacy
    override fun init() {
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        val type = intent.getIntExtra("type", 0)
        webView.settings.javaScriptEnabled = true
        // The client is set before loadUrl below so that onPageFinished runs for that page; the
        // page functions can only be called once it has loaded.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                webView.evaluateJavascript("setCompany('" + getString(R.string.companyname) + "')") {}
                webView.evaluateJavascript("textModify('" + getString(R.string.app_name) + "')") {}
                webView.evaluateJavascript("setQQ('service@mail.example')") {}
                // Only the purchase-notes page receives the extra content and service value.
                if (type == VIPRULE) {
                    webView.evaluateJavascript("setVipContent('音乐剪辑，变声处理，丰富玩法，无广告打扰')") {}
                    webView.evaluateJavascript("setqq('" + LoginConfig.ServiceQQ + "')") {}
                }
            }
        }
        // A missing extra defaults to 0, so the privacy policy shows. ShowUserAgreement (1) has no
        // branch of its own and falls to else, which loads user_agreement.html.
        when (type) {
            ShowPolicy -> {
                topBar.setTitle("隐私政策")
                webView.loadUrl("file:///android_asset/privacy_policy.html")
            }
            VIPRULE -> {
                topBar.setTitle("购买须知")
                webView.loadUrl("file:///android_asset/vip.html")
            }
            else -> {
                topBar.setTitle("用户协议")
                webView.loadUrl("file:///android_asset/user_agreement.html")
            }
        }
    }

    companion object {
        const val ShowPolicy = 0 //显示隐私政策
        const val ShowUserAgreement = 1 //显示用户协议
        const val VIPRULE = 2 //vip购买协议
        @JvmStatic
        fun showRule(context: Context?, type: Int) {
            // A null context returns without starting anything.
            context ?: return
            context.startActivity<PrivacyActivity>("type" to type)
        }
    }
}
