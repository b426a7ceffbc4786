/*
 * Screen for changing the password: it checks the new password's length and that both entries
 * match, then sends the old and new MD5 hashes with the saved username to the server. On code 200
 * it stores the new hash in the saved user.
 */
package com.rentator.cutting.music.loginAndVip.ui

import android.widget.Toast

import com.rxjava.rxlife.RxLife
import com.rentator.cutting.music.R
import com.rentator.cutting.music.base.BaseActivity
import com.rentator.cutting.music.loginAndVip.MD5Util
import com.rentator.cutting.music.loginAndVip.UserManager
import com.rentator.cutting.music.loginAndVip.model.ApiModel

import kotlinx.android.synthetic.main.login_activity_change_password.*

import rxhttp.wrapper.param.RxHttp

/**
 * 修改密码（账号密码登录的用户）
 */
class ChangePasswordActivity : BaseActivity() {

    override fun getContentViewId(): Int {
        return R.layout.login_activity_change_password
    }

    override fun init() {
        topBar.setTitle("修改密码")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        submit.setOnClickListener { check() }
    }

    private fun check() {
        val oldPassword: String = et_old_password.text.toString()
        val password: String = et_new_password.text.toString()
        // Only the new password has a length rule; the old one is sent as typed, even when empty.
        if (password.length < 6) {
            showNormalTip(submit, "密码的长度不能少于6个字符")
            return
        }
        val password1: String = et_new_password1.text.toString()
        if (password != password1) {
            showNormalTip(submit, "密码不一致")
            return
        }
        changePassword(oldPassword, password)
    }

    private fun changePassword(oldPass: String, newPass: String) {
        showLoadingC("请稍后...")
        val newEncrypted = MD5Util.md5(newPass)
        RxHttp.postForm("api/changePassword")
            .add("appid", "YOUR_APP_ID")
            .add("username", UserManager.getInstance().curUser.username)
            .add("password", MD5Util.md5(oldPass))
            .add("newPassword", newEncrypted)
            .asClass(ApiModel::class.java)
            .to(RxLife.toMain(this))
            .subscribe({ model: ApiModel ->
                hideLoading()
                if (model.code == 200) {
                    val user = UserManager.getInstance().curUser
                    // Re-reads and re-saves the saved user so its password hash matches the new
                    // one; the other fields are kept.
                    user.password = newEncrypted
                    UserManager.getInstance().saveUser(user)
                    Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else showErrorTip(submit, model.msg)
            }) { _: Throwable? ->
                hideLoading()
                // A failed request also closes the loading dialog, which the back key can't
                // dismiss.
                showErrorTip(submit, "网络异常，请重试！")
            }
    }
}
