package com.rentator.cutting.music

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.rentator.cutting.music.activity.MainActivity
import com.rentator.cutting.music.activity.function.ChangeSpeedActivity
import com.rentator.cutting.music.ad.ADDialogCloseEvent
import com.rentator.cutting.music.ad.AdActivity
import com.rentator.cutting.music.ad.AdConfig
import com.rentator.cutting.music.entity.MediaModel
import com.rentator.cutting.music.loginAndVip.UserManager
import com.rentator.cutting.music.loginAndVip.model.User
import com.rentator.cutting.music.loginAndVip.ui.MiddleActivity
import com.rentator.cutting.music.loginAndVip.ui.VipActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import standin.AdNetwork
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private var dialogCloses = 0
    @Subscribe fun onDialogClose(e: ADDialogCloseEvent) { dialogCloses++ }

    @Before fun up() {
        TestSupport.mediaInfo()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    }
    @After fun down() {
        AdConfig.adDisable = false
        AdActivity.curVideoClass = null
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    private val tone by lazy { TestSupport.tone(File(App.getContext().cacheDir, "t.mp3"), 2) }
    private var ctl: ActivityController<ChangeSpeedActivity>? = null
    // a new tool screen; the previous one is destroyed as on a device
    private fun tool(): ChangeSpeedActivity {
        ctl?.pause()?.stop()?.destroy()
        ctl = Robolectric.buildActivity(ChangeSpeedActivity::class.java,
            Intent().putExtra("audioModel", MediaModel("t.mp3", tone.path, "00:02"))).setup()
        return ctl!!.get()
    }
    private fun outputs() = File(App.getContext().audioPath).list()!!.size
    private fun save(a: Activity): String? {
        assertTrue(a.findViewById<View>(R.id.top_bar_right_text)!!.performClick())
        return shadowOf(a).nextStartedActivity?.component?.className
    }
    private fun user(vip: Int) = UserManager.getInstance().saveUser(User().apply { username = "adsuser"; isVip = vip })
    private fun adClose() = ShadowDialog.getLatestDialog()?.window?.decorView?.findViewWithTag<View>(AdNetwork.CLOSE_TAG)
    // the code id of the ad in the latest dialog, null if that is no ad
    private fun latestAd() = (adClose()?.parent as View?)?.contentDescription
    private fun savedBy(a: Activity, n: Int) = assertTrue(TestSupport.idleUntil { a.isFinishing && outputs() == n })

    // a tool's save gate: login, free uses after the video, then the VIP page; VIP saves at once
    @Test fun saveGate() {
        var a = tool()
        assertEquals(AdConfig.getDialogCodeId(), latestAd())
        assertEquals(MiddleActivity::class.java.name, save(a))
        user(0)
        repeat(AdConfig.freeUse) {
            a = tool()
            assertNull(save(a))
            assertEquals(AdConfig.getVideoCodeId(), latestAd())
            adClose()!!.performClick()
            savedBy(a, it + 1)
        }
        a = tool()
        assertEquals(VipActivity::class.java.name, save(a))
        assertEquals(AdConfig.getDialogCodeId(), latestAd())
        user(1)
        a = tool()
        assertNull(save(a))
        assertNull(latestAd())
        savedBy(a, AdConfig.freeUse + 1)
    }

    // ads off (AdConfig.adDisable): no ads, AdActivity's own gate (no free uses)
    @Test fun adsOff() {
        AdConfig.adDisable = true
        val a = tool()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(0, a.findViewById<ViewGroup>(R.id.bannerView)!!.childCount)
        assertEquals(MiddleActivity::class.java.name, save(a))
        user(0)
        assertEquals(VipActivity::class.java.name, save(a))
        user(1)
        assertNull(save(a))
        savedBy(a, 1)
    }

    // home shows a banner and an interstitial whose close posts ADDialogCloseEvent
    @Test fun homeAds() {
        EventBus.getDefault().register(this)
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(AdConfig.getBannerCodeId(), m.findViewById<ViewGroup>(R.id.bannerView)!!.getChildAt(0).contentDescription)
        assertEquals(AdConfig.getDialogCodeId(), latestAd())
        adClose()!!.performClick()
        assertEquals(1, dialogCloses)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
