/*
 * Drives the login, registration, user-centre and VIP screens under Robolectric, against the local
 * server that is started before each test. Small helpers start an activity, type into fields,
 * click, and wait for the loading dialog to close. tip() reads every text in the latest dialog.
 * Screens are chained by starting the next activity with the intent the previous one launched, and
 * results are handed back with receiveResult. Login state lives in the UserManager singleton, and
 * each test registers a new name so accounts on the server do not clash.
 */
package com.rentator.cutting.music

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.rentator.cutting.music.activity.MineActivity
import com.rentator.cutting.music.loginAndVip.UserManager
import com.rentator.cutting.music.loginAndVip.ui.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.PayService

@RunWith(RobolectricTestRunner::class)
class LoginVipTest {
    /**
     * A getter, so getInstance is called on every use instead of being cached once.
     */
    private val um get() = UserManager.getInstance()
    private val pw = "secret1"

    @Before fun up() = TestSupport.startServer()
    /**
     * Resets the payment answer so that a paid answer set in vipPurchase does not carry into later
     * tests.
     */
    @After fun down() = PayService.answerPaidForTest(false)

    /**
     * setup() runs create, start and resume, so the views exist before any typing or clicking.
     */
    private fun <T : Activity> start(c: Class<T>, i: Intent? = null) = Robolectric.buildActivity(c, i).setup().get()
    private fun Activity.type(vararg p: Pair<Int, String>) = p.forEach { findViewById<EditText>(it.first)!!.setText(it.second) }
    /**
     * performClick returns true only when a click listener is set, so this also catches a view
     * with no handler.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id)!!.performClick())
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    // click, then wait for the server's answer (the loading dialog closes)
    private fun Activity.send(id: Int) {
        click(id)
        // The dialog captured right after the click is the one the test waits on; idleUntil gives
        // background work 20 s by default, and the assert fails on timeout.
        val d = ShadowDialog.getLatestDialog()
        assertTrue(TestSupport.idleUntil { !d.isShowing })
    }
    /**
     * Depth-first, with each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()
    /**
     * Collects all texts of the latest dialog, so checks use "in" instead of a fixed position.
     */
    private fun tip() = views(ShadowDialog.getLatestDialog().window!!.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
    /**
     * The value keeps at most 8 digits, e.g. a nanoTime of 123456789012 gives "user56789012".
     */
    private fun name() = "user" + System.nanoTime() % 100000000
    /**
     * The confirmation defaults to the password, so only the mismatch case passes a different one.
     */
    private fun fill(r: Activity, n: String, p: String = pw, p1: String = p) =
        r.type(R.id.et_account to n, R.id.et_password to p, R.id.et_password1 to p1)
    private fun register(n: String, r: Activity = start(RegisterActivity::class.java)) {
        // The agreement is ticked before submitting.
        fill(r, n); r.click(R.id.agreeLayout); r.send(R.id.register)
    }
    private fun login(n: String, p: String, m: Activity = start(MiddleActivity::class.java)) =
        m.apply { type(R.id.et_account to n, R.id.et_password to p); send(R.id.login) }

    // register from the login screen's button; success saves the user and closes both screens
    @Test fun register() {
        val m = start(MiddleActivity::class.java)
        m.click(R.id.goRegister)
        // The intent the login screen launched for a result, reused so that RegisterActivity gets
        // the same extras.
        val i = shadowOf(m).nextStartedActivityForResult.intent
        val r = start(RegisterActivity::class.java, i)
        val n = name()
        register(n, r)
        assertEquals(n, um.curUser.username)
        assertTrue(r.isFinishing)
        // Hands register's result code back to the login screen, which then finishes too.
        shadowOf(m).receiveResult(i, shadowOf(r).resultCode, null)
        assertTrue(m.isFinishing)
    }

    // register's checks, the last one the server's answer for a taken name
    @Test fun registerChecks() {
        val taken = name()
        register(taken)
        um.logOut()
        val r = start(RegisterActivity::class.java)
        // Uses click, not send: these tips come from input checks, with no server reply to wait
        // for.
        fun tipFor(n: String, p: String, p1: String): List<String> { fill(r, n, p, p1); r.click(R.id.register); return tip() }
        assertTrue("请输入账号" in tipFor("", pw, pw))
        assertTrue("密码的长度不能少于6个字符" in tipFor(name(), "abc", "abc"))
        assertTrue("密码不一致" in tipFor(name(), pw, "secret2"))
        // All fields are valid here but the agreement is not ticked yet.
        assertTrue("请阅读并勾选用户协议" in tipFor(name(), pw, pw))
        r.click(R.id.agreeLayout)
        fill(r, taken)
        r.send(R.id.register)
        assertTrue("账号已存在" in tip())
        assertFalse(um.isLogin || r.isFinishing)
    }

    // log in from Mine's VIP entry; a wrong password shows the server's message and saves nothing
    @Test fun login() {
        val n = name()
        register(n)
        um.logOut()
        val mine = start(MineActivity::class.java)
        mine.click(R.id.iv_vip)
        val m = start(MiddleActivity::class.java, shadowOf(mine).nextStartedActivity)
        login(n, "wrong12", m)
        assertTrue("账号或密码错误" in tip())
        // A failed login keeps the same screen open for the retry below.
        assertFalse(um.isLogin || m.isFinishing)
        login(n, pw, m)
        assertTrue(m.isFinishing)
        assertEquals(n, um.curUser.username)
        assertEquals(n, mine.text(R.id.tv_personal))
        // A successful login entered from Mine's VIP icon goes on to VipActivity.
        assertEquals(VipActivity::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
    }

    // user centre: name and VIP state, change password, log out, log in anew, delete the account
    @Test fun userCentre() {
        val n = name()
        register(n)
        var u = start(UserActivity::class.java)
        assertEquals(n, u.text(R.id.username))
        assertEquals("未开通会员", u.text(R.id.vipState))
        u.click(R.id.changePassword)
        val c = start(ChangePasswordActivity::class.java, shadowOf(u).nextStartedActivity)
        c.type(R.id.et_old_password to pw, R.id.et_new_password to "secret2", R.id.et_new_password1 to "secret2")
        c.send(R.id.submit)
        assertTrue(c.isFinishing)
        u.click(R.id.loginOut)
        assertFalse(um.isLogin)
        assertTrue(u.isFinishing)
        // login's default argument starts a fresh MiddleActivity.
        assertTrue(login(n, "secret2").isFinishing)
        u = start(UserActivity::class.java)
        u.click(R.id.delAccount)
        // The confirmation dialog's button is found by its label.
        views(ShadowDialog.getLatestDialog().window!!.decorView)
            .first { (it as? TextView)?.text?.toString() == "注销" }.performClick()
        // Deletion waits on the server, so the test idles until the user screen finishes.
        assertTrue(TestSupport.idleUntil { u.isFinishing })
        assertFalse(um.isLogin)
        login(n, "secret2")
        // The last password is refused after deletion, which shows the account is gone.
        assertTrue("账号或密码错误" in tip())
    }

    // unpaid purchase changes nothing; paid makes the user VIP and the user centre shows it
    @Test fun vipPurchase() {
        register(name())
        val u = start(UserActivity::class.java)
        u.click(R.id.continueVip)
        val i = shadowOf(u).nextStartedActivityForResult.intent
        val v = start(VipActivity::class.java, i)
        v.click(R.id.buy)
        assertTrue("支付未完成，未开通会员" in tip())
        assertFalse(um.isVip || v.isFinishing)
        PayService.answerPaidForTest(true)
        v.click(R.id.buy)
        assertTrue(um.isVip && v.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(v).resultCode)
        // Feeds VipActivity's result back so that UserActivity shows the new VIP state.
        shadowOf(u).receiveResult(i, Activity.RESULT_OK, null)
        assertEquals("已开通会员", u.text(R.id.vipState))
        assertEquals("长期", u.text(R.id.vipAvailableDays))
    }
}
