/*
 * Home screen. init plays a fade transition, then builds the top bar, two shortcut buttons and a
 * three-column grid of six feature icons. Unless AdConfig.adDisable is set, it then loads a
 * full-screen video ad, a bottom banner and a dialog ad through the AdManager singleton. Tapping a
 * grid icon passes its position to PickerAudioActivity.show, and onDestroy destroys the AdManager
 * instance.
 */
package com.rentator.cutting.music.activity

import androidx.recyclerview.widget.GridLayoutManager
import com.rentator.cutting.music.R
import com.rentator.cutting.music.ad.AdActivity
import com.rentator.cutting.music.ad.AdConfig
import com.rentator.cutting.music.ad.AdManager
import com.rentator.cutting.music.adapter.MainAdapter
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity

class MainActivity : AdActivity() {

    /**
     * 获取内容视图ID
     */
    override fun getContentViewId(): Int {
        return R.layout.activity_main
    }

    override fun init() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        initView()
        showDialogAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        AdManager.getInstance().destroy()
    }

    /**
     * 进入主页时加载全屏、横幅和弹窗广告
     */
    private fun showDialogAd() {
        if (AdConfig.adDisable) {
            return
        }
        AdManager.getInstance().setActivity(this)
            .loadFullVideoAd(false)
        AdManager.getInstance().setActivity(this)
            .showBannerBottom(bannerView)
        loadDialogAd()
    }

    private fun initView() {
        topBar.setTitle(R.string.app_name)
        topBar.addRightImageButton(R.mipmap.ic_main_mine, R.id.top_bar_right_image).setOnClickListener {
            startActivity<MineActivity>()
        }
        ib_works.setOnClickListener { startActivity<MyWorksActivity>() }
        ib_material.setOnClickListener { startActivity<MaterialActivity>() }

        // Order matters: each icon's index becomes the position passed to
        // PickerAudioActivity.show. For example, tapping ic_main_btn03 passes 2.
        val list = arrayListOf<Int>(
            R.mipmap.ic_main_btn01,
            R.mipmap.ic_main_btn02,
            R.mipmap.ic_main_btn03,
            R.mipmap.ic_main_btn04,
            R.mipmap.ic_main_btn05,
            R.mipmap.ic_main_btn06
        )

        MainAdapter(list).apply {
            // Only clicks on the qib_item child view reach the child-click listener below.
            addChildClickViewIds(R.id.qib_item)
            setOnItemChildClickListener { _, _, position -> PickerAudioActivity.show(this@MainActivity, position) }
            // Three columns, so the six icons fill two rows.
            recycler_main.layoutManager = GridLayoutManager(this@MainActivity, 3)
            recycler_main.adapter = this
        }
    }
}
