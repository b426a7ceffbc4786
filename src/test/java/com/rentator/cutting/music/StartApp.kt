/*
 * Runs a full first launch: starts SignInServer and the duration provider, builds StartActivity,
 * agrees to the privacy dialog, then keeps building whichever activity was last started until none
 * follows within ten seconds. The final screen is reported by printing its visible texts and, when
 * drawing works, a PNG of its window. Only println output reports the outcome; nothing is
 * asserted.
 */
package com.rentator.cutting.music

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rentator.cutting.music.activity.StartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command (not a test): a new user's first start inside Robolectric. Agrees to the
 * privacy dialog, follows each screen that the app opens, then prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        TestSupport.startServer()
        TestSupport.mediaInfo()
        var activity: Activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Null-safe because the dialog only shows on a first run; without it no click happens.
        ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_privacy_agree)?.performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            var next: Intent? = null
            // The predicate stores the intent as a side effect; if nothing starts within 10 s,
            // next stays null and the loop ends on the last built screen.
            TestSupport.idleUntil(10000) { app.nextStartedActivity?.also { next = it } != null }
            val intent = next ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, intent).setup().get()
        }
        println("Screen: " + activity.javaClass.name)
        val texts = ArrayList<String>()
        collect(activity.window.decorView, texts)
        println("Texts: " + texts.joinToString(" | "))
        try {
            val root = activity.window.decorView
            // Bitmap.createBitmap throws on a zero width or height, so an unlaid window still gets
            // a 1×1 bitmap.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/start-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: " + png.absolutePath)
        } catch (e: Throwable) {
            println("No picture: $e")
        }
    }

    private fun collect(v: View, out: MutableList<String>) {
        // A hidden or gone view skips its whole subtree; a TextView with blank text falls back to
        // its content description.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
        else if (v.contentDescription != null) out.add(v.contentDescription.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
