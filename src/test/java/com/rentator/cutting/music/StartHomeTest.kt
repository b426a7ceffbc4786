/*
 * Covers the screens from first start to home and the mine pages under Robolectric. Each test
 * builds activities directly with start() and reads the intents they fire through next(), which
 * takes the oldest unread started intent from the application shadow, so every expected launch
 * must be consumed in order. Tests that change the ad switch or the RxHttp base URL rely on
 * reset() to restore both afterwards, the URL from the "music.server" system property.
 */
package com.rentator.cutting.music

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rentator.cutting.music.activity.*
import com.rentator.cutting.music.ad.AdConfig
import com.rentator.cutting.music.entity.event.UserEvent
import com.rentator.cutting.music.loginAndVip.*
import com.rentator.cutting.music.loginAndVip.model.User
import com.rentator.cutting.music.loginAndVip.ui.*
import org.greenrobot.eventbus.EventBus
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import rxhttp.wrapper.param.RxHttp
import standin.SignInServer

@RunWith(RobolectricTestRunner::class)
class StartHomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun next() = shadowOf(app).nextStartedActivity
    /**
     * Null when nothing was started since the last read.
     */
    private fun opened() = next()?.component?.className
    private inline fun <reified T> cls() = T::class.java.name
    private fun <T : Activity> start(c: Class<T>, i: Intent? = null) = Robolectric.buildActivity(c, i).setup().get()
    private fun Activity.v(id: Int) = findViewById<View>(id)!!
    private fun Activity.text(id: Int) = (v(id) as TextView).text.toString()
    /**
     * Clicks the row at position i, or the child view id inside it; the receiver must be a
     * RecyclerView with that holder bound.
     */
    private fun View.tap(i: Int, id: Int? = null) =
        (this as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView.let { if (id == null) it else it.findViewById<View>(id)!! }.performClick()

    @After
    fun reset() {
        AdConfig.adDisable = false
        RxHttp.setBaseUrl(System.getProperty("music.server"))
    }

    @Test // privacy dialog on the first run only; disagree closes, agree goes to the launcher
    fun firstRunPrivacy() {
        val no = start(StartActivity::class.java)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_privacy_disagree)!!.performClick()
        assertTrue(no.isFinishing)
        assertNull(next())
        val yes = start(StartActivity::class.java)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_privacy_agree)!!.performClick()
        assertTrue(yes.isFinishing)
        assertEquals(cls<LauncherActivity>(), opened())
        // A third start after agreeing finishes at once and still opens the launcher; only two
        // dialogs were ever shown, so none appears once agreed.
        assertTrue(start(StartActivity::class.java).isFinishing)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertEquals(cls<LauncherActivity>(), opened())
    }

    @Test // the launcher sets the ad switch from the config answer, keeps it when unreachable, opens home
    fun launcherAdSwitch() {
        val server = SignInServer.start(0)
        // Points RxHttp at url, waits until the launcher finishes, requires MainActivity next, and
        // reports the ad switch it left.
        fun launch(url: String): Boolean {
            RxHttp.setBaseUrl(url)
            val l = start(LauncherActivity::class.java)
            assertTrue(TestSupport.idleUntil { l.isFinishing })
            assertEquals(cls<MainActivity>(), opened())
            return AdConfig.adDisable
        }
        try {
            server.setAdsOn(false)
            // Order matters: the unreachable address only shows that the switch is kept because
            // the previous call left it true; ads on then clears it.
            assertTrue(launch(server.baseUrl()))
            assertTrue(launch("http://127.0.0.1:1/m/"))
            server.setAdsOn(true)
            assertFalse(launch(server.baseUrl()))
        } finally {
            server.stop()
        }
    }

    @Test // six tools open the picker with their position; works, material, mine
    fun homeButtons() {
        // Turns the ad switch off for this test; reset() turns it back.
        AdConfig.adDisable = true
        val a = start(MainActivity::class.java)
        // Row i's qib_item must open the picker with position i, the same numbering
        // PickerAudioTest uses.
        for (i in 0..5) {
            a.v(R.id.recycler_main).tap(i, R.id.qib_item)
            val n = next()
            assertEquals(cls<PickerAudioActivity>(), n.component!!.className)
            assertEquals(i, n.getIntExtra(PickerAudioActivity.paramsPosition, -1))
        }
        mapOf(R.id.ib_works to cls<MyWorksActivity>(), R.id.ib_material to cls<MaterialActivity>(), R.id.top_bar_right_image to cls<MineActivity>())
            .forEach { (id, c) -> a.v(id).performClick(); assertEquals(c, opened()) }
    }

    @Test // "登录/注册" or the name, refreshed by UserEvent; the six entries
    fun mine() {
        val a = start(MineActivity::class.java)
        assertEquals("登录/注册", a.text(R.id.tv_personal))
        // With no user signed in, row 1 opens MiddleActivity with isBuy true.
        a.v(R.id.recycler_mine).tap(1)
        assertTrue(next().run { component!!.className == cls<MiddleActivity>() && getBooleanExtra("isBuy", false) })
        // loginType "1" shows the username and "0" the nickname; each UserEvent post refreshes the
        // label from the saved user.
        for ((type, shown) in listOf("1" to "mineUser", "0" to "Nick")) {
            UserManager.getInstance().saveUser(User().apply { username = "mineUser"; nickName = "Nick"; loginType = type })
            EventBus.getDefault().post(UserEvent())
            assertEquals(shown, a.text(R.id.tv_personal))
        }
        // Rows 4 and 5 both open PrivacyActivity, told apart by type 0 and 1 (i - 4).
        listOf(cls<UserActivity>(), cls<VipActivity>(), cls<AboutUsActivity>(), cls<FeedbackActivity>(), cls<PrivacyActivity>(), cls<PrivacyActivity>())
            .forEachIndexed { i, c ->
                a.v(R.id.recycler_mine).tap(i)
                val n = next()
                assertEquals(c, n.component!!.className)
                if (i > 3) assertEquals(i - 4, n.getIntExtra("type", -1))
            }
    }

    @Test // about us, feedback, the three html pages by type
    fun aboutFeedbackPrivacy() {
        val about = start(AboutUsActivity::class.java)
        assertEquals("V1.4", about.text(R.id.tv_app_version))
        assertTrue(about.text(R.id.tv_customer_service).endsWith(LoginConfig.ServiceQQ))
        val fb = start(FeedbackActivity::class.java)
        // Submitting with nothing typed still shows the toast and closes.
        fb.v(R.id.submit).performClick()
        assertEquals("谢谢您的宝贵意见~", ShadowToast.getTextOfLatestToast())
        assertTrue(fb.isFinishing)
        // The index is the type extra: 0, 1 and 2 load privacy_policy, user_agreement and vip from
        // assets.
        listOf("privacy_policy", "user_agreement", "vip").forEachIndexed { t, f ->
            val p = start(PrivacyActivity::class.java, Intent(app, PrivacyActivity::class.java).putExtra("type", t))
            assertEquals("file:///android_asset/$f.html", shadowOf(p.v(R.id.webView) as WebView).lastLoadedUrl)
        }
    }
}
