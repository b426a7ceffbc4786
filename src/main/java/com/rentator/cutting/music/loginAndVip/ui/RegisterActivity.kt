/*
 * Registers a new account from a name, a password typed twice and an agreement checkbox. Taps go
 * through onItemBtnClick, check validates the fields in a fixed order, and register posts the form
 * and handles the reply on the main thread. On success the user is saved, other screens hear a
 * UserEvent, RESULT_OK is set and the screen closes, first opening VipActivity when the caller
 * asked to buy right after registering.
 */
package com.rentator.cutting.music.loginAndVip.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

import com.rxjava.rxlife.RxLife
import com.rentator.cutting.music.R
import com.rentator.cutting.music.activity.PrivacyActivity
import com.rentator.cutting.music.base.BaseActivity
import com.rentator.cutting.music.entity.event.UserEvent
import com.rentator.cutting.music.loginAndVip.MD5Util
import com.rentator.cutting.music.loginAndVip.UserManager
import com.rentator.cutting.music.loginAndVip.model.ApiModel
import com.rentator.cutting.music.loginAndVip.model.User

import kotlinx.android.synthetic.main.login_activity_register.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

import rxhttp.wrapper.param.RxHttp

class RegisterActivity : BaseActivity(){

    override fun init() {
        topBar.addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener { finish() }
        topBar.updateBottomSeparatorColor(Color.TRANSPARENT)
        // Replaces the false default with the caller's flag; an Intent without the extra leaves it
        // false.
        isBuy = intent.getBooleanExtra("isBuy", false)
    }

    override fun getContentViewId(): Int {
        return R.layout.login_activity_register
    }

    private var isBuy :Boolean = false

    fun onItemBtnClick(v: View) {
        if (v == register) {
            check()
        }else if (v == agreeLayout){
            // The agreement state is the view's selected flag, which check reads later; the image
            // only mirrors it.
            agree.isSelected =!agree.isSelected
            if (agree.isSelected)
                agree.setImageResource(R.mipmap.login_checkbox_sel)
            else
                agree.setImageResource(R.mipmap.login_checkbox_nor)
        }else if (v == privateRule){
            // Opening either agreement text also counts as agreeing, so the box is ticked before
            // the rule screen starts.
            agree.isSelected =true
            agree.setImageResource(R.mipmap.login_checkbox_sel)
            PrivacyActivity.showRule(this, PrivacyActivity.ShowPolicy)
        }else if (v == userRule){
            agree.isSelected =true
            agree.setImageResource(R.mipmap.login_checkbox_sel)
            PrivacyActivity.showRule(this, PrivacyActivity.ShowUserAgreement)
        }
    }

    /**
     * Stops at the first rule that fails, so one tip shows per tap: an account of "abc" fails the
     * six-character rule and the passwords are never read. Empty fields get their own message
     * because they are tested before length.
     */
    private fun check() {
        val account: String = et_account.text.toString()
        if (account.isEmpty()) {
            showNormalTip(agreeLayout,"请输入账号")
            return
        }
        if (account.length < 6) {
            showNormalTip(agreeLayout,"账号的长度不能少于6个字符")
            return
        }
        val password: String = et_password.text.toString()
        if (password.isEmpty()) {
            showNormalTip(agreeLayout,"请输入密码")
            return
        }
        if (password.length < 6) {
            showNormalTip(agreeLayout,"密码的长度不能少于6个字符")
            return
        }
        val password1: String = et_password1.text.toString()
        // Raw texts are compared untrimmed, so a trailing space in only one field counts as a
        // mismatch.
        if (password != password1) {
            showNormalTip(agreeLayout,"密码不一致")
            return
        }
        if(!agree.isSelected){
            showNormalTip(agreeLayout,"请阅读并勾选用户协议")
            return
        }

        register(account, password)
    }

    private fun register(name: String,pass: String) {
        showLoadingC("请稍后...")
        // The MD5Util.md5 result is sent in place of the typed password, and the same value is
        // stored on the user after success.
        val encryptedPassword = MD5Util.md5( pass)
        RxHttp.postForm("api/doRegister")
            .add("appid", "YOUR_APP_ID")
            .add("username", name)
            .add("pwd", encryptedPassword)
            .add("loginType","1")
            .asClass(ApiModel::class.java)
            .to(RxLife.toMain(this))
            .subscribe({ model: ApiModel ->
                hideLoading()
                // Code 200 is success and 1 means the name is taken. Any other code shows the
                // server's msg, or a generic network message when msg is empty.
                if (model.code == 200) {
                    Toast.makeText(this, "注册成功", Toast.LENGTH_LONG).show()
                    val user: User = model.obj
                    user.password = encryptedPassword
                    UserManager.getInstance().saveUser(user)
                    EventBus.getDefault().post(UserEvent())
                    //先注册后购买
                    if(isBuy && user.isVip ==0)
                        // The VIP screen opens only for a purchase-first registration whose new
                        // user is not VIP; the result is set and this screen finishes in every
                        // success case.
                        startActivity<VipActivity>()
                    setResult(RESULT_OK)
                    finish()
                } else if (model.code == 1) {
                    showErrorTip(agreeLayout,"账号已存在")
                } else if(TextUtils.isEmpty(model.msg))
                    showErrorTip(agreeLayout,"网络异常，请重试！")
                else showErrorTip(agreeLayout,model.msg)
            }) { throwable: Throwable? ->
                hideLoading()
                // A transport or parse failure shows the generic message and leaves the form open
                // for another try.
                showErrorTip(agreeLayout,"网络异常，请重试！")
            }
    }

    companion object {
        @JvmStatic
        fun show(context: MiddleActivity, isBuy : Boolean) {
            // Launching through the caller's registerLauncher lets the RESULT_OK set after
            // registration reach that launcher's callback.
            var intent =Intent(context,RegisterActivity::class.java)
            intent.putExtra("isBuy",isBuy)
            context.registerLauncher.launch(intent)
        }
    }
}
