/*
 * Exercises each audio tool end to end: a real tone is written with ffmpeg, passed in the same
 * extras the picker uses, the tool's controls are driven, and save is clicked. setUp grants
 * storage, turns ads off and saves a fresh VIP user before every test; tearDown restores the ad
 * switch and stops FMOD playback. saved() waits for the screen to finish and lists the audio
 * folder, after which ffprobe and ffmpeg helpers check the output's length, codec and loudness.
 * Failure paths read the latest dialog's text instead.
 */
package com.rentator.cutting.music

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.demon.fmodsound.FmodSound
import com.rentator.cutting.music.activity.function.*
import com.rentator.cutting.music.ad.AdConfig
import com.rentator.cutting.music.entity.MediaModel
import com.rentator.cutting.music.entity.event.RecordStopEvent
import com.rentator.cutting.music.loginAndVip.UserManager
import com.rentator.cutting.music.loginAndVip.model.User
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The six audio tools, each saving from a tone behind the save gate. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val outDir get() = File(App.getContext().audioPath)

    @Before
    fun setUp() {
        TestSupport.mediaInfo()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AdConfig.adDisable = true
        // nanoTime gives each test a distinct username.
        UserManager.getInstance().saveUser(User().apply { username = "tools${System.nanoTime()}"; isVip = 1 })
    }

    @After
    fun tearDown() {
        AdConfig.adDisable = false
        FmodSound.stopPlay()
    }

    /**
     * Sources go in filesDir, away from the audio folder that saved() lists; f = 0 gives a silent
     * tone, which splice relies on.
     */
    private fun src(name: String, s: Int, f: Int = 440) = TestSupport.tone(File(app.filesDir, name), s, f)
    private fun model(f: File) = MediaModel(f.name, f.path, "")

    /**
     * Needs at least one file: more than one goes in AUDIO_MODELS as a list, otherwise the first
     * goes in AUDIO_MODEL.
     */
    private fun <T : Activity> open(c: Class<T>, vararg f: File): ActivityController<T> {
        val i = Intent(app, c)
        if (f.size > 1) i.putExtra(BaseFunActivity.AUDIO_MODELS, ArrayList(f.map(::model)))
        else i.putExtra(BaseFunActivity.AUDIO_MODEL, model(f[0]))
        return Robolectric.buildActivity(c, i).setup()
    }

    private fun Activity.v(id: Int): View = findViewById(id)!!
    private fun Activity.save() = v(R.id.top_bar_right_text).performClick()

    /** Waits for the screen to close after a save; the files in the audio folder. */
    private fun saved(a: Activity): List<File> {
        // Waits up to 60 s; the list holds everything in the folder, so callers subtract files
        // they put there themselves.
        assertTrue("screen closes", TestSupport.idleUntil(60000) { a.isFinishing })
        return outDir.listFiles()!!.toList()
    }

    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
        else -> ""
    }

    private fun tip() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    private fun click(r: RecyclerView, pos: Int, id: Int = 0) {
        TestSupport.idleUntil { r.adapter!!.itemCount > pos }
        // Forces a measure and a 1000×2000 layout so the holder at pos is bound before it is
        // looked up; id 0 means the row itself.
        r.measure(0, 0); r.layout(0, 0, 1000, 2000)
        val v = r.findViewHolderForAdapterPosition(pos)!!.itemView
        (if (id == 0) v else v.findViewById<View>(id)!!).performClick()
    }

    /**
     * Sends a DOWN at (5, 5) and one MOVE dx to the right, with no UP; the tests read handle
     * positions right after the move.
     */
    private fun drag(v: View, dx: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5f + dx, 5f, 0))
    }

    private fun loud(p: String, at: Double): Boolean {
        val pr = ProcessBuilder("ffmpeg", "-ss", "$at", "-t", "0.5", "-i", p, "-af", "volumedetect", "-f", "null", "-")
            .redirectErrorStream(true).start()
        val t = pr.inputStream.bufferedReader().readText().also { pr.waitFor() }
        // Parses volumedetect's max_volume for 0.5 s starting at at; above -40 dB counts as sound.
        return Regex("max_volume: (-?[\\d.]+)").find(t)!!.groupValues[1].toDouble() > -40
    }

    private fun assertMs(expect: Int, f: File, tol: Int = 150) =
        assertEquals(f.name, expect.toDouble(), TestSupport.durationMs(f.path).toDouble(), tol.toDouble())

    // mode 0 has nothing to save; a recording replaces the source and resets the mode; the mode is saved as WAV.
    @Test
    fun changeVoice() {
        val c = open(ChangeVoiceActivity::class.java, src("v.mp3", 2))
        val a = c.get()
        a.save()
        assertEquals("没有变声，无需保存！", tip())
        // Choosing row 2 starts FMOD playback of a converted temp file, whose path is kept to
        // check below.
        click(a.v(R.id.recycler_voice) as RecyclerView, 2)
        assertTrue(TestSupport.idleUntil { FmodSound.isPlaying() })
        val converted = a.tempAudio
        val rec = TestSupport.tone(File(outDir, "rec.wav"), 3)
        // A finished recording replaces the source: the temp file is deleted and the mode goes
        // back to 0.
        EventBus.getDefault().post(RecordStopEvent(rec.path))
        assertFalse(File(converted).exists())
        assertEquals(0, a.adapter.checkPosition)
        click(a.v(R.id.recycler_voice) as RecyclerView, 4)
        a.save()
        // rec.wav sits in the audio folder, so it is removed from the list; the result must be one
        // WAV of the recording's 3000 ms, not the source's 2000 ms.
        val out = saved(a) - rec
        c.destroy()
        assertTrue(TestSupport.released(a))
        assertTrue(rec.exists())
        assertEquals(1, out.size)
        assertTrue(out[0].name.endsWith(".wav"))
        assertEquals("pcm_s16le", TestSupport.codec(out[0].path))
        assertMs(3000, out[0])
    }

    // 2.0 halves the length.
    @Test
    fun changeSpeed() {
        val a = open(ChangeSpeedActivity::class.java, src("s.wav", 4)).get()
        // rb_speed4 is 2.0, so the 4 s source becomes about 2000 ms.
        a.v(R.id.rb_speed4).performClick()
        a.save()
        val out = saved(a).single()
        assertTrue(out.name.endsWith(".mp3"))
        assertMs(2000, out)
    }

    // the dragged handles choose 1.0 s .. 2.5 s of 4 s.
    @Test
    fun cut() {
        val a = open(CutterActivity::class.java, src("c.wav", 4)).get()
        val l = a.v(R.id.iv_cutter_left)
        val r = a.v(R.id.iv_cutter_right)
        // The right handle rests at x = w, the track width; moving the left by w/4 gives 1000 ms
        // of 4000, and moving the right to 5w/8 gives 2500 ms.
        val w = r.x
        assertTrue(w > 0)
        drag(l, w / 4)
        drag(r, -w * 3 / 8)
        assertEquals(1000.0, a.startTime.toDouble(), 10.0)
        assertEquals(2500.0, a.endTime.toDouble(), 10.0)
        // The 1.5 s cut shows as 00:00:01, whole seconds only.
        assertEquals("裁剪时长：00:00:01", (a.v(R.id.tv_cut_time) as TextView).text)
        a.save()
        assertMs(1500, saved(a).single(), 60)
    }

    // rules: handles stop at each other and at the edges; the edges map to 0 and the full length.
    @Test
    fun cutterHandleLimits() {
        val a = open(CutterActivity::class.java, src("c.wav", 4)).get()
        val l = a.v(R.id.iv_cutter_left)
        val r = a.v(R.id.iv_cutter_right)
        val w = r.x
        assertEquals(4000, a.endTime)
        drag(r, -w / 2)
        // Dragging the left a full w would pass the right handle at w/2, so it stops one handle
        // width before it.
        drag(l, w)
        assertEquals(r.x - l.width, l.x)
        assertTrue(a.startTime < a.endTime)
        // Dragging right past the edge clamps at w, which maps to the full 4000 ms; the left
        // clamps at 0.
        drag(r, w)
        assertEquals(w, r.x)
        assertEquals(4000, a.endTime)
        drag(l, -w)
        assertEquals(0f, l.x)
        assertEquals(0, a.startTime)
        // Position over width times length: 200/800 × 60000 = 15000 and 600/800 × 60000 = 45000.
        assertEquals(15000, CutterActivity.startTimeAt(200f, 800f, 60000))
        assertEquals(45000, CutterActivity.endTimeAt(600f, 800f, 60000))
    }

    // the chosen format is written.
    @Test
    fun convert() {
        val a = open(TransformActivity::class.java, src("t.wav", 2)).get()
        // rb_format2 writes AAC in an .m4a file.
        a.v(R.id.rb_format2).performClick()
        a.save()
        val out = saved(a).single()
        assertTrue(out.name.endsWith(".m4a"))
        assertEquals("aac", TestSupport.codec(out.path))
        assertMs(2000, out)
    }

    // two clips joined in the given order.
    @Test
    fun splice() {
        val a = open(SplicingActivity::class.java, src("a.wav", 2), src("b.wav", 3, 0)).get()
        a.save()
        val out = saved(a).single()
        // 2 s plus 3 s gives 5000 ms; sound at 0.5 s and silence at 3.5 s show the 440 Hz clip
        // comes first, and the temp cache must be empty afterwards.
        assertMs(5000, out, 200)
        assertTrue(loud(out.path, 0.5))
        assertFalse(loud(out.path, 3.5))
        assertEquals(0, File(App.getContext().cacheTempPath).listFiles()!!.size)
    }

    // no music chosen gives a tip; a bundled clip is mixed into the trimmed range.
    @Test
    fun mix() {
        val c = open(MixingActivity::class.java, src("m.wav", 4))
        val a = c.get()
        a.save()
        // With no background music the tip shows and nothing is written.
        assertEquals("未使用背景音乐！", tip())
        assertEquals(0, outDir.listFiles()!!.size)
        val tab0 = a.supportFragmentManager.fragments[0].requireView()
        // Row 0 of the first tab's list picks a bundled clip.
        click(tab0.findViewById<RecyclerView>(R.id.recycler_audio_bg)!!, 0, R.id.qtv_item)
        // Setting startTime and endTime directly selects 1000..3000 ms of the 4 s source, so about
        // 2000 ms is saved.
        a.startTime = 1000
        a.endTime = 3000
        a.save()
        assertMs(2000, saved(a).single(), 100)
        val tabs = a.supportFragmentManager.fragments.toList()
        c.destroy()
        // Both tab fragments must hold MediaPlayers and have released them all.
        assertTrue(tabs.size == 2 && tabs.all(TestSupport::released))
    }

    // Failure path: an unreadable source leaves no output or temp files, shows the tip, and the screen stays.
    @Test
    fun unreadableSource() {
        // A text file named .mp3: conversion and splicing both fail with a tip, the screens stay
        // open, and neither output nor temp files remain.
        val bad = File(app.filesDir, "bad.mp3").apply { writeText("not audio") }
        val t = open(TransformActivity::class.java, bad).get()
        t.save()
        assertTrue(TestSupport.idleUntil { tip() == "处理失败，可能格式不支持或已处理过！" })
        assertFalse(t.isFinishing)
        val s = open(SplicingActivity::class.java, src("a.wav", 2), bad).get()
        s.save()
        assertTrue(TestSupport.idleUntil { tip() == "拼接失败，可能格式不支持或已处理过！" })
        assertFalse(s.isFinishing)
        assertEquals(0, outDir.listFiles()!!.size)
        assertEquals(0, File(App.getContext().cacheTempPath).listFiles()!!.size)
    }
}
