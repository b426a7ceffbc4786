/*
 * Covers the My works and material library screens with real tone files and the LitePal store.
 * Shared helpers read only visible views: views() walks the tree, texts() keeps non-blank TextView
 * text, and row lookups idle the main looper first so bindings are current. Playing rows are found
 * by comparing each row's button drawable with ic_pause, and dialogs are confirmed by their button
 * text. pick() answers the activity's picker request itself, with a chosen result code and file
 * list.
 */
package com.rentator.cutting.music

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rentator.cutting.music.activity.MaterialActivity
import com.rentator.cutting.music.activity.MyWorksActivity
import com.rentator.cutting.music.activity.PickerAudioActivity
import com.rentator.cutting.music.ad.AdConfig
import com.rentator.cutting.music.entity.MediaModel
import com.rentator.cutting.music.entity.MyMaterialModel
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WorksMaterialTest {
    @Before
    fun setUp() {
        TestSupport.mediaInfo()
        AdConfig.adDisable = true
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() { AdConfig.adDisable = false }

    /**
     * Pre-order, root first; a hidden or gone view drops its whole subtree.
     */
    private fun views(v: View): List<View> = if (v.visibility != View.VISIBLE) listOf()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)!!
    private fun Activity.shown(id: Int) = texts(findViewById(id)!!)
    /**
     * idleUntil(0) never loops: it idles the main looper once and returns true, so the lookup sees
     * pending binds.
     */
    private fun RecyclerView.row(i: Int) = TestSupport.idleUntil(0) { true }.let { findViewHolderForAdapterPosition(i)!!.itemView }
    /**
     * The first non-blank visible text of each row, taken as its name.
     */
    private fun RecyclerView.names() = (0 until adapter!!.itemCount).map { texts(row(it))[0] }
    private fun RecyclerView.click(i: Int, id: Int) = row(i).findViewById<View>(id)!!.performClick()
    /**
     * Rows whose button shares ic_pause's constant state, that is, rows showing the pause icon.
     */
    private fun RecyclerView.playing() = context.getDrawable(R.mipmap.ic_pause)!!.constantState.let { p ->
        (0 until adapter!!.itemCount).filter { row(it).findViewById<ImageView>(R.id.qib_item)!!.drawable.constantState == p } }

    /**
     * Clicks the first visible view in the latest dialog whose text is 确定.
     */
    private fun confirm() = views(dialog()).first { it is TextView && it.text == "确定" }.performClick()
    private fun pick(a: Activity, code: Int, vararg files: File) {
        a.findViewById<View>(R.id.ib_material_add)!!.performClick()
        val i = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(PickerAudioActivity::class.java.name, i.component!!.className)
        // 6 is the picker position that returns a list rather than opening a tool.
        assertEquals(6, i.getIntExtra("position", -1))
        // Each file becomes a MediaModel with a fixed 00:01 duration label.
        val data = Intent().putExtra("pickerAudio", files.mapTo(ArrayList()) { MediaModel(it.name, it.path, "00:01") })
        shadowOf(a).receiveResult(i, code, data)
    }

    private fun stored() = LitePal.findAll(MyMaterialModel::class.java).map { it.name }

    // My works lists the audio folder, plays with a toggle, deletes after the confirm dialog.
    @Test
    fun myWorks() {
        val dir = App.getContext().audioPath
        // Three 1 s tones at 300, 600 and 900 Hz; names are compared as a set, so list order is
        // not checked.
        val files = (1..3).map { TestSupport.tone(File(dir, "w$it.mp3"), 1, 300 * it).name }
        val c = Robolectric.buildActivity(MyWorksActivity::class.java).setup()
        val a = c.get()
        val rv = a.list(R.id.recycler_my_works)
        TestSupport.idleUntil { rv.adapter!!.itemCount == 3 }
        assertEquals(files.toSet(), rv.names().toSet())
        // Playing another row stops the first; tapping the playing row again stops it.
        rv.click(0, R.id.qib_item)
        assertEquals(listOf(0), rv.playing())
        rv.click(1, R.id.qib_item)
        assertEquals(listOf(1), rv.playing())
        rv.click(1, R.id.qib_item)
        assertEquals(listOf<Int>(), rv.playing())

        // Each delete of row 0 shifts the next work up, so three rounds empty both the list and
        // the folder.
        repeat(3) { rv.click(0, R.id.qtv_item); confirm() }
        assertEquals(0, rv.adapter!!.itemCount)
        assertTrue(files.none { File(dir, it).exists() })
        assertTrue("您还没有作品哦~" in a.shown(R.id.empty_my_work))
        c.pause().stop().destroy()
        assertTrue(TestSupport.released(a))
    }

    // bundled clips listed and played; picked materials are stored, survive a restart, play and delete.
    @Test
    fun materialLibrary() {
        // Destructured into the two files that are picked later.
        val (x, y) = listOf("x", "y").map { TestSupport.tone(File(Environment.getExternalStorageDirectory(), "Music/$it.mp3"), 1) }
        val c = Robolectric.buildActivity(MaterialActivity::class.java).setup()
        var a: Activity = c.get()
        val def = a.list(R.id.recycler_default_material)
        val bundled = a.assets.list("material")!!.toList()
        TestSupport.idleUntil { def.adapter!!.itemCount == bundled.size }
        // The default list mirrors assets/material in listing order.
        assertEquals(bundled, def.names())
        def.click(1, R.id.qib_item)
        assertEquals(listOf(1), def.playing())
        assertTrue("您还没有添加素材哦~" in a.shown(R.id.empty_my_material))

        pick(a, Activity.RESULT_OK, x, y)
        assertEquals(listOf("x.mp3", "y.mp3"), a.list(R.id.recycler_my_material).names())
        // After destroy every MediaPlayer field must be released; the new activity below must
        // reload x and y from the store.
        c.pause().stop().destroy()
        assertTrue(TestSupport.released(a))

        a = Robolectric.buildActivity(MaterialActivity::class.java).setup().get()
        val my = a.list(R.id.recycler_my_material)
        assertEquals(listOf("x.mp3", "y.mp3"), my.names())
        my.click(1, R.id.qib_item)
        assertEquals(listOf(1), my.playing())
        // Deleting row 0 after confirming removes x.mp3 from both the list and LitePal.
        my.click(0, R.id.qtv_item)
        confirm()
        assertEquals(listOf("y.mp3"), my.names())
        assertEquals(listOf("y.mp3"), stored())
    }

    // a cancelled pick adds nothing; a stored file that is gone is removed on play with a tip.
    @Test
    fun materialCancelAndMissingFile() {
        val gone = TestSupport.tone(File(App.getContext().cachePath, "gone.mp3"), 1)
        val a = Robolectric.buildActivity(MaterialActivity::class.java).setup().get()
        val my = a.list(R.id.recycler_my_material)
        // A cancelled result adds nothing even with a file in the data; the OK result then stores
        // it.
        pick(a, Activity.RESULT_CANCELED, gone)
        assertEquals(0, my.adapter!!.itemCount)
        pick(a, Activity.RESULT_OK, gone)
        assertEquals(listOf("gone.mp3"), stored())
        // Deleting the file makes play fail: the tip shows and the entry leaves both the list and
        // the store.
        gone.delete()
        my.click(0, R.id.qib_item)
        assertTrue("素材已被删除！" in texts(dialog()))
        assertEquals(0, my.adapter!!.itemCount)
        assertEquals(listOf<String>(), stored())
    }
}
