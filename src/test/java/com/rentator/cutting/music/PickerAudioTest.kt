/*
 * Drives PickerAudioActivity under Robolectric against three real clips written by ffmpeg,
 * checking what it lists, how picks and previews behave per position, and what it hands on. The
 * @Before hook writes the clips and installs the duration provider. Each test then grants storage
 * (or not), opens the activity with a "position" extra, waits with loaded() for three laid-out
 * rows, and acts through small Activity extensions that click rows and read the adapter. Results
 * come from the shadow: the next started activity for positions 0–5, the result intent for
 * position 6, and the latest dialog for tips.
 */
package com.rentator.cutting.music

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.hjq.permissions.*
import com.rentator.cutting.music.activity.PickerAudioActivity
import com.rentator.cutting.music.activity.function.*
import com.rentator.cutting.music.adapter.PickerAudioAdapter
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PickerAudioTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun files() {
        // Must run before any clip is opened, so MediaPlayer reports each file's ffprobe length;
        // the expected labels 00:02, 00:03 and 00:01 come from the 2, 3 and 1 second tones below.
        TestSupport.mediaInfo()
        val root = Environment.getExternalStorageDirectory()
        // The index i sets descending modification times a minute apart, so a.mp3 is newest and
        // c.m4a oldest; c.m4a sits in the app's own audio folder and b.wav two levels under
        // Download.
        listOf(File(root, "Music/a.mp3") to 2, File(root, "Download/x/b.wav") to 3, File(App.getContext().audioPath, "c.m4a") to 1)
            .forEachIndexed { i, (f, s) -> TestSupport.tone(f, s).setLastModified(9_000_000_000L - i * 60000) }
        // A non-audio file next to the clips; the three-row count in loaded() expects it to be
        // left out.
        File(root, "Download/notes.txt").writeText("no audio")
    }

    private fun grant() = shadowOf(app).grantPermissions(*Permission.Group.STORAGE)
    private fun open(pos: Int) = Robolectric.buildActivity(PickerAudioActivity::class.java,
        Intent(app, PickerAudioActivity::class.java).putExtra("position", pos)).setup()
    private val Activity.rv get() = findViewById<RecyclerView>(R.id.recycler_audio)!!
    private val Activity.ad get() = rv.adapter as PickerAudioAdapter
    /**
     * Waits (20 s by default) until the adapter holds exactly three items and three rows are laid
     * out, failing otherwise; returning the activity lets calls chain.
     */
    private fun Activity.loaded() = apply { assertTrue(TestSupport.idleUntil { ad.itemCount == 3 && rv.childCount == 3 }) }
    private fun Activity.cell(i: Int, id: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(id)!!
    /**
     * Clicks each position in the given order and idles until layout settles, so each lookup sees
     * rows rebound after the previous click; iv_item2 is the check control, iv_item1 the preview
     * button.
     */
    private fun Activity.tap(vararg i: Int, id: Int = R.id.iv_item2) = i.forEach { cell(it, id).performClick(); TestSupport.idleUntil { !rv.isLayoutRequested } }
    /**
     * Indices into data in checkData's own order, so [2, 0] would mean row 2 was picked first.
     */
    private fun Activity.checked() = ad.checkData.map { ad.data.indexOf(it) }
    private fun Activity.sure() = findViewById<View>(R.id.top_bar_right_text)!!.performClick()
    /**
     * Depth-first over the latest dialog, collecting the text of every TextView leaf; other leaves
     * add nothing.
     */
    private fun tip(v: View = ShadowDialog.getLatestDialog().window!!.decorView): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { tip(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    @Test // files listed with durations; confirm opens the position's tool with the pick
    fun pickAndConfirm() {
        grant()
        // The list index is the position extra: 0 opens ChangeVoiceActivity, through 5 for
        // MixingActivity.
        listOf(ChangeVoiceActivity::class.java, ChangeSpeedActivity::class.java, CutterActivity::class.java, TransformActivity::class.java,
            SplicingActivity::class.java, MixingActivity::class.java).forEachIndexed { pos, cls ->
            val a = open(pos).get().loaded()
            assertEquals(listOf("a.mp3 00:02", "b.wav 00:03", "c.m4a 00:01"), (0..2).map { a.ad.data[it].name + " " + (a.cell(it, R.id.tv_item) as TextView).text })
            a.tap(1, 2)
            a.sure()
            val n = shadowOf(a).nextStartedActivity
            assertEquals(cls.name, n.component!!.className)
            val d = a.ad.data
            // Position 4 passes both picks as audioModels; positions 0–3 and 5 keep only the last
            // tap, so tapping 1 then 2 yields d[2] as audioModel.
            assertEquals(if (pos == 4) listOf(d[1], d[2]) else d[2], n.extras!!.get(if (pos == 4) "audioModels" else "audioModel"))
            assertTrue(a.isFinishing)
        }
    }

    @Test // rules: preview toggle and stop on leaving; tips; eviction, uncheck; position 6 returns the list
    fun rules() {
        grant()
        val c = open(4)
        val two = c.get().loaded()
        // Rows whose preview icon was inflated from the pause resource, that is, rows currently
        // previewing.
        fun playing() = (0..2).filter { shadowOf((two.cell(it, R.id.iv_item1) as ImageView).drawable).createdFromResId == R.mipmap.ic_picker_audio_pause }
        two.tap(0, id = R.id.iv_item1)
        assertEquals(listOf(0), playing())
        two.tap(0, id = R.id.iv_item1)
        assertEquals(listOf<Int>(), playing())
        // Starting row 2 while row 0 plays leaves only row 2 playing.
        two.tap(0, 2, id = R.id.iv_item1)
        assertEquals(listOf(2), playing())
        two.sure()
        assertEquals(listOf("请选择音频！"), tip())
        two.tap(0)
        two.sure()
        assertEquals(listOf("最少两个音频！"), tip())
        // With 0 already checked, picking 1 then 2 ends as [0, 2]: at two picks a new one replaces
        // the later pick, not the first.
        two.tap(1, 2)
        assertEquals(listOf(0, 2), two.checked())
        two.tap(2)
        assertEquals(listOf(0), two.checked())
        // Pausing must stop the preview without finishing; after destroy, released() requires
        // every MediaPlayer field on the activity to be in its end state.
        c.pause()
        TestSupport.idleUntil { !two.rv.isLayoutRequested }
        assertEquals(listOf<Int>(), playing())
        assertFalse(two.isFinishing)
        c.stop().destroy()
        assertTrue(TestSupport.released(two))
        val ten = open(6).get().loaded()
        // Position 6 returns all picks in tap order, here rows 2, 0, 1, as the pickerAudio extra
        // with RESULT_OK.
        ten.tap(2, 0, 1)
        ten.sure()
        assertEquals(Activity.RESULT_OK, shadowOf(ten).resultCode)
        assertEquals(ten.ad.data.run { listOf(get(2), get(0), get(1)) }, shadowOf(ten).resultIntent.getSerializableExtra(PickerAudioActivity.pickerAudio))
    }

    @Test // denied storage shows "去授权", which opens settings; coming back granted reloads
    fun deniedThenSettings() {
        val a = open(0).get()
        val r = shadowOf(a).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED, so both requested permissions come back denied.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(-1, -1))
        val go = a.findViewById<TextView>(R.id.empty_view_button)!!
        assertEquals("去授权", go.text.toString())
        go.performClick()
        val s = shadowOf(a).nextStartedActivityForResult
        assertEquals(XXPermissions.REQUEST_CODE, s.requestCode)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, s.intent.action)
        // Returning while still denied keeps the button; the same cancelled result after grant()
        // reloads, so the reload follows the permission state, not the result code.
        shadowOf(a).receiveResult(s.intent, Activity.RESULT_CANCELED, null)
        assertTrue(go.isShown)
        grant()
        shadowOf(a).receiveResult(s.intent, Activity.RESULT_CANCELED, null)
        a.loaded()
        assertFalse(a.findViewById<View>(R.id.empty_view)!!.isShown)
    }
}
