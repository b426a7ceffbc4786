package com.rentator.cutting.music.loginAndVip.ui

import android.widget.RadioButton
import android.widget.Toast

import com.rentator.cutting.music.R
import com.rentator.cutting.music.activity.PrivacyActivity
import com.rentator.cutting.music.base.BaseActivity
import com.rentator.cutting.music.entity.event.UserEvent
import com.rentator.cutting.music.loginAndVip.UserManager
import com.rentator.cutting.music.loginAndVip.VipConfig

import kotlinx.android.synthetic.main.login_activity_vip.*

import org.greenrobot.eventbus.EventBus

import standin.PayService

/**
 * 开通会员：会员种类来自VipConfig，支付经 stubs/standin/PayService
 */
class VipActivity : BaseActivity() {

    private var selected: VipConfig.VipKind = VipConfig.VIP_KINDS[0]

    override fun getContentViewId(): Int {
        return R.layout.login_activity_vip
    }

    override fun init() {
        topBar.setTitle("开通会员")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        for (kind in VipConfig.VIP_KINDS) {
            val item = RadioButton(this)
            item.text = kind.label + "  " + kind.price
            item.setOnClickListener { selected = kind }
            vipKinds.addView(item)
            item.isChecked = kind === selected
        }
        vipRule.setOnClickListener { PrivacyActivity.showRule(this, PrivacyActivity.VIPRULE) }
        buy.setOnClickListener { purchase() }
    }

    private fun purchase() {
        if (!UserManager.getInstance().isLogin()) {
            MiddleActivity.show(this, false)
            return
        }
        if (UserManager.getInstance().isVip) {
            showNormalTip(buy, "您已是会员")
            return
        }
        val kind = selected
        PayService.pay(kind.value) { paid ->
            if (!paid) {
                showNormalTip(buy, "支付未完成，未开通会员")
            } else {
                val user = UserManager.getInstance().curUser
                user.isVip = 1
                user.vipType = kind.value
                user.vipDay = kind.days
                UserManager.getInstance().saveUser(user)
                EventBus.getDefault().post(UserEvent())
                Toast.makeText(this, "开通会员成功", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
