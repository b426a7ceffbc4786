/*
 * Shows a profile header and a three-column grid of six settings icons. The header shows the
 * username for login type "1", the nickname for other types, or a login prompt when signed out. It
 * is refreshed whenever a UserEvent arrives. The profile and VIP actions open their own screens
 * when the user is logged in. Otherwise they open MiddleActivity, passing false from the profile
 * action and true from the VIP action.
 */
package com.rentator.cutting.music.activity

import androidx.recyclerview.widget.GridLayoutManager

import com.rentator.cutting.music.R
import com.rentator.cutting.music.adapter.MineAdapter
import com.rentator.cutting.music.base.BaseActivity
import com.rentator.cutting.music.entity.event.UserEvent
import com.rentator.cutting.music.loginAndVip.UserManager
import com.rentator.cutting.music.loginAndVip.ui.MiddleActivity
import com.rentator.cutting.music.loginAndVip.ui.UserActivity
import com.rentator.cutting.music.loginAndVip.ui.VipActivity

import kotlinx.android.synthetic.main.activity_mine.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

/**
 * 描述：我的
 */
class MineActivity : BaseActivity() {
    override fun getContentViewId(): Int {
        return R.layout.activity_mine
    }

    override fun init() {
        // Registered at the start of init so doEventMessage can receive UserEvent posts.
        registerEventBus()

        topBar.addLeftBackImageButton().setOnClickListener { finish() }

        showUserInfo()
        tv_personal.setOnClickListener { goPersonal() }
        iv_vip.setOnClickListener { goVip() }

        // The order of the icons fixes the positions handled in the click listener below, so the
        // two must change together.
        val mipmapList = arrayListOf<Int>()
        mipmapList.add(R.mipmap.ic_mine_personal)
        mipmapList.add(R.mipmap.ic_mine_vip2)
        mipmapList.add(R.mipmap.icon_set_about_us)
        mipmapList.add(R.mipmap.icon_set_feedback)
        mipmapList.add(R.mipmap.icon_set_privacy_policy)
        mipmapList.add(R.mipmap.icon_set_user_agreement)

        val adapter = MineAdapter(mipmapList)
        // Positions 0 and 1 reuse the header actions, and any other position does nothing.
        adapter.setOnItemClickListener { _, _, position ->
            when (position) {
                0 -> goPersonal()
                1 -> goVip()//会员中心
                2 -> startActivity<AboutUsActivity>() //关于我们
                3 -> startActivity<FeedbackActivity>() //问题反馈
                4 -> PrivacyActivity.showRule(this, PrivacyActivity.ShowPolicy)//隐私政策
                5 -> PrivacyActivity.showRule(this, PrivacyActivity.ShowUserAgreement)//用户协议
            }
        }
        recycler_mine.layoutManager = GridLayoutManager(this, 3)
        recycler_mine.adapter = adapter
    }

    private fun showUserInfo() {
        if (UserManager.getInstance().isLogin()) {
            val curUser = UserManager.getInstance().curUser
            if ("1" == curUser.loginType) {
                tv_personal.text = curUser.username
            } else {
                tv_personal.text = curUser.nickName
            }
        } else {
            tv_personal.text = "登录/注册"
        }
    }

    private fun goPersonal() {
        if (UserManager.getInstance().isLogin()) {
            startActivity<UserActivity>()
        } else {
            MiddleActivity.show(this, false)
        }
    }

    private fun goVip() {
        if (UserManager.getInstance().isLogin()) {
            startActivity<VipActivity>()
        } else {
            MiddleActivity.show(this, true)
        }
    }

    /**
     * Runs on the main thread, so the header TextView can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doEventMessage(event: UserEvent) {
        showUserInfo()
    }
}
