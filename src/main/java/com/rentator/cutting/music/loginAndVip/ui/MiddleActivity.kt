/*
 * Sign-in screen: it checks that both fields are filled, sends the username and MD5 password hash
 * to the server, and on code 200 saves the returned user with that hash, posts UserEvent so other
 * screens refresh, and closes. It is opened through show with isBuy; when isBuy is true and the
 * user is not a VIP, VipActivity follows the login. A RESULT_OK from registerLauncher also closes
 * this screen.
 */
package com.rentator.cutting.music.loginAndVip.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts

import com.rxjava.rxlife.RxLife
import com.rentator.cutting.music.R
import com.rentator.cutting.music.base.BaseActivity
import com.rentator.cutting.music.entity.event.UserEvent
import com.rentator.cutting.music.loginAndVip.MD5Util
import com.rentator.cutting.music.loginAndVip.UserManager
import com.rentator.cutting.music.loginAndVip.model.ApiModel
import com.rentator.cutting.music.loginAndVip.model.User

import kotlinx.android.synthetic.main.login_activity_middle.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

import rxhttp.wrapper.param.RxHttp

/**
 * 登录页；注册成功后一并关闭
 */
class MiddleActivity : BaseActivity() {

    // Registered up front: launchers cannot be registered once the activity is started
    val registerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Closing here returns straight to the screen that asked for sign-in.
            finish()
        }
    }

    private var isBuy: Boolean = false

    override fun getContentViewId(): Int {
        return R.layout.login_activity_middle
    }

    override fun init() {
        topBar.setTitle("登录")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        // isBuy is also handed on to RegisterActivity.show.
        isBuy = intent.getBooleanExtra("isBuy", false)
        login.setOnClickListener { check() }
        goRegister.setOnClickListener { RegisterActivity.show(this, isBuy) }
    }

    private fun check() {
        val account: String = et_account.text.toString()
        val password: String = et_password.text.toString()
        // Only emptiness is checked here, with no length rule as on the change-password screen.
        if (account.isEmpty() || password.isEmpty()) {
            showNormalTip(login, "请输入账号和密码")
            return
        }
        login(account, password)
    }

    private fun login(name: String, pass: String) {
        showLoadingC("登录中...")
        val encryptedPassword = MD5Util.md5(pass)
        RxHttp.postForm("api/doLogin")
            .add("appid", "YOUR_APP_ID")
            .add("username", name)
            .add("pwd", encryptedPassword)
            .add("loginType", "1")
            .asClass(ApiModel::class.java)
            .to(RxLife.toMain(this))
            .subscribe({ model: ApiModel ->
                hideLoading()
                if (model.code == 200) {
                    Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                    val user: User = model.obj
                    // The hash sent with this request is stored on the user, replacing whatever
                    // the reply carried in password.
                    user.password = encryptedPassword
                    UserManager.getInstance().saveUser(user)
                    // Posted before finish so the screens still open update their user info.
                    EventBus.getDefault().post(UserEvent())
                    // For example, a non-VIP sent here by showVideoAd's login prompt (isBuy true)
                    // goes on to VipActivity, while a VIP or a plain login just closes.
                    if (isBuy && user.isVip == 0)
                        startActivity<VipActivity>()
                    finish()
                } else showErrorTip(login, model.msg)
            }) { _: Throwable? ->
                hideLoading()
                showErrorTip(login, "网络异常，请重试！")
            }
    }

    companion object {
        @JvmStatic
        fun show(context: Context, isBuy: Boolean) {
            val intent = Intent(context, MiddleActivity::class.java)
            intent.putExtra("isBuy", isBuy)
            context.startActivity(intent)
        }
    }
}
