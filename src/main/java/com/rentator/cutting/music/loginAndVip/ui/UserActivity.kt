/*
 * Shows the personal center: account details and VIP status read from UserManager's current user,
 * with buttons to change password, buy VIP, log out or delete the account. init fills both
 * sections once, and vipLauncher refills only the VIP section when VipActivity returns RESULT_OK.
 * Logging out and a confirmed deletion both clear the session, post a UserEvent so other screens
 * can refresh, and close this screen.
 */
package com.rentator.cutting.music.loginAndVip.ui

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.rxjava.rxlife.RxLife
import com.rentator.cutting.music.R
import com.rentator.cutting.music.base.BaseActivity
import com.rentator.cutting.music.entity.event.UserEvent
import com.rentator.cutting.music.loginAndVip.UserManager
import com.rentator.cutting.music.loginAndVip.VipConfig
import com.rentator.cutting.music.loginAndVip.model.AdConfigModel
import com.rentator.cutting.music.loginAndVip.model.User

import kotlinx.android.synthetic.main.login_activity_userinfo.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

import rxhttp.wrapper.param.RxHttp

class UserActivity : BaseActivity() {
    // Registered up front: launchers cannot be registered once the activity is started
    private val vipLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // User details are not reloaded here, since a purchase only changes VIP fields.
            updateVipInfo()
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.login_activity_userinfo
    }

    override fun init() {
        topBar.setTitle("个人中心")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        updateUserInfo()
        updateVipInfo()
    }

    private fun updateUserInfo() {
        val curUser: User = UserManager.getInstance().getCurUser()
        // RegisterActivity sends login type "1", so those accounts show their username and may
        // change password. Any other type shows the nickname and hides that button.
        if ("1" == curUser.loginType) {
            username.text = curUser.username
            nick.text = curUser.username
            changePassword.visibility = View.VISIBLE
        } else {
            username.text = curUser.nickName
            nick.text = curUser.nickName
            changePassword.visibility = View.GONE
        }
    }

    private fun updateVipInfo() {
        val curUser: User = UserManager.getInstance().getCurUser()
        if (UserManager.getInstance().isVip) {
            continueVip.visibility = View.GONE
            vipState.text = "已开通会员"
            vipType.text = VipConfig.getVipLableByValue(curUser.vipType)
            // VIP type "0" is shown as long-term. For other types the days row appears only when
            // vipDay is non-empty.
            if ("0" == curUser.vipType) {
                vipAvailableDays.text = "长期"
            } else {
                if (TextUtils.isEmpty(curUser.vipDay)) {
                    limitDayLayout.visibility = View.GONE
                } else {
                    limitDayLayout.visibility = View.VISIBLE
                    vipAvailableDays.text = curUser.vipDay
                }
            }
        } else {
            // Non-VIP users see the purchase button and a day count of 0.
            continueVip.visibility = View.VISIBLE
            vipState.text = "未开通会员"
            vipType.text = "普通用户"
            vipAvailableDays.text = "0"
        }
    }

    fun btnClick(view: View) {
        if (view === changePassword) {
            startActivity<ChangePasswordActivity>()
        }else if (view == continueVip) {
            // Going through vipLauncher lets a successful purchase refresh this screen without
            // recreating it.
            vipLauncher.launch(Intent(this, VipActivity::class.java))
        }else if (view === loginOut) {
            // The session is cleared before UserEvent is posted, so subscribers reading
            // UserManager see the logged-out state.
            UserManager.getInstance().logOut()
            EventBus.getDefault().post(UserEvent())
            Toast.makeText(this,"退出登录成功",Toast.LENGTH_SHORT).show()
            finish()
        }else if (view === delAccount) {
            showDelAccountDialog()
        }
    }

    private fun showDelAccountDialog() {
        QMUIDialog.MessageDialogBuilder(mContext)
                .setTitle("1.注销账号不是退出登录，注销后不可恢复。\n2.当您选择注销账号时，您的所有私有数据包括会员权益、将被不可恢复\n3.因您注销账号造成的会员权益损失，由用户个人承担。")
                .addAction("取消") { dialog, index -> dialog.dismiss() }
                .addAction("注销") { dialog, index ->
                    dialog.dismiss()
                    // Only the confirm action reaches the server; cancel just closes the dialog.
                    delAccount()
                }
                .show()
    }

    private fun delAccount() {
        showLoading("")
        // Sends the username and password held on the current user. RegisterActivity stores the
        // MD5Util.md5 result there, not the typed text.
        RxHttp.postForm("api/delAccount")
                .add("username", UserManager.getInstance().curUser.username)
                .add("appid", "YOUR_APP_ID")
                .add("password", UserManager.getInstance().curUser.password)
                .asClass(AdConfigModel::class.java)
                .to(RxLife.toMain(this))
                .subscribe( { model ->
                    hideLoading()
                    // The reply is parsed as AdConfigModel and only its code is read. Code 200
                    // logs out and closes the screen, and any other code keeps the session.
                    if (model.code == 200) {
                        UserManager.getInstance().logOut()
                        EventBus.getDefault().post(UserEvent())
                        Toast.makeText(this,"注销成功",Toast.LENGTH_SHORT).show()
                        finish()
                    } else Toast.makeText(this,"注销失败，请重试",Toast.LENGTH_SHORT).show()
                }) {
                    // A failed request shows the same message as a rejected one and leaves the
                    // user logged in.
                    hideLoading()
                    Toast.makeText(this,"注销失败，请重试",Toast.LENGTH_SHORT).show()
                }
    }
}
