/*
 * Lets the user pick one or more local audio files and passes the choice to one of several editing
 * screens, or back to the caller, depending on an integer in the launch intent. That integer, read
 * once in init into flag, decides how many items the adapter may check and where sure() sends
 * them. A full storage grant loads the list; anything else shows a placeholder with a settings
 * button, and a later grant shows a loading state and loads again. Tapping a cell previews it
 * through one shared MediaPlayer.
 */
package com.rentator.cutting.music.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rentator.cutting.music.R
import com.rentator.cutting.music.activity.function.ChangeSpeedActivity
import com.rentator.cutting.music.activity.function.ChangeVoiceActivity
import com.rentator.cutting.music.activity.function.CutterActivity
import com.rentator.cutting.music.activity.function.MixingActivity
import com.rentator.cutting.music.activity.function.SplicingActivity
import com.rentator.cutting.music.activity.function.TransformActivity
import com.rentator.cutting.music.adapter.PickerAudioAdapter
import com.rentator.cutting.music.base.BaseActivity
import com.rentator.cutting.music.entity.MediaModel
import com.rentator.cutting.music.util.MediaUtils
import org.jetbrains.anko.startActivity

/**
 * 描述：选择音频
 */
class PickerAudioActivity : BaseActivity(), PickerAudioAdapter.Listener {
    companion object {
        /**
         * 位置
         */
        const val paramsPosition = "position"

        @JvmStatic
        fun show(context: Context, position: Int) {
            // Anko's startActivity builds the intent from the pair, so the mode arrives as the
            // position extra.
            context.startActivity<PickerAudioActivity>(paramsPosition to position)
        }

        /**
         * Result extra key used when flag is 6 to return the checked items.
         */
        const val pickerAudio = "pickerAudio"
    }

    private lateinit var adapter: PickerAudioAdapter

    /**
     * Mode from the launch intent, -1 if the extra is missing; the values 0 to 6 each select a
     * destination in sure().
     */
    private var flag = 0

    private val mMediaPlayer = MediaPlayer()

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("选择音频")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        // The right-hand confirm button drives sure(), which validates the selection before
        // leaving.
        findViewById<QMUITopBarLayout>(R.id.topBar).addRightTextButton("确定", R.id.top_bar_right_text).setOnClickListener { sure() }

        flag = intent.getIntExtra(paramsPosition, -1)

        // Selection cap passed to the adapter: mode 4 allows 2 items, mode 6 allows 10, and every
        // other mode, including the missing-extra -1, allows 1.
        val multipleNumbers = when (flag) {
            4 -> 2
            6 -> 10
            else -> 1
        }

        adapter = PickerAudioAdapter(arrayListOf(), multipleNumbers)
                .setListener(this)
        with(findViewById<RecyclerView>(R.id.recycler_audio)){
            // Four cells per row.
            layoutManager = GridLayoutManager(this@PickerAudioActivity, 4)
            adapter = this@PickerAudioActivity.adapter
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
        XXPermissions.with(this).permission(Permission.Group.STORAGE)
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        if (allGranted) loadData() else noPermission()
                    }

                    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                        super.onDenied(permissions, never)
                        noPermission()
                    }
                })
    }

    private fun loadData() {
        // Uses the loader overload without a directory argument; the callback replaces the list
        // and then refreshes the placeholder.
        MediaUtils.loadAudios(this, object : MediaUtils.LoadMediaCallback {
            override fun callback(list: ArrayList<MediaModel>) {
                adapter.setNewInstance(list)
                isEmpty()
            }
        })
    }

    private fun isEmpty() {
        // Reads the count after setNewInstance, so an empty result shows the no-audio message.
        if (adapter.itemCount > 0) {
            findViewById<QMUIEmptyView>(R.id.empty_view).hide()
        } else {
            findViewById<QMUIEmptyView>(R.id.empty_view).show("暂无本地音频！", "")
        }
    }

    private fun noPermission() {
        findViewById<QMUIEmptyView>(R.id.empty_view)
                .show(false, "未授予访问存储权限，无法获取本地音频", null, "去授权") {
                    XXPermissions.startPermissionActivity(this@PickerAudioActivity, Permission.Group.STORAGE)
                }
    }

    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        if (XXPermissions.isGranted(this, Permission.Group.STORAGE)) {
            // Switches the placeholder into its loading state until the callback in loadData
            // replaces it.
            findViewById<QMUIEmptyView>(R.id.empty_view).show(true, "正在加载...", null, null, null)
            loadData()
        }
    }

    private fun sure() {
        // If nothing is checked, a tip is shown and the screen stays open.
        if (adapter.checkData.isEmpty()) {
            showNormalTip(findViewById<QMUITopBarLayout>(R.id.topBar), "请选择音频！")
            return
        }
        // Single-item modes forward only checkData[0]; for these modes the cap passed to the
        // adapter is 1.
        when (flag) {
            0 -> ChangeVoiceActivity.show(this, adapter.checkData[0])
            1 -> ChangeSpeedActivity.show(this, adapter.checkData[0])
            2 -> CutterActivity.show(this, adapter.checkData[0])
            3 -> TransformActivity.show(this, adapter.checkData[0])
            // Splicing requires exactly two items; with one checked, the tip is shown and the
            // early return keeps the screen open instead of reaching finish.
            4 -> if (adapter.checkData.size == 2) {
                SplicingActivity.show(this, adapter.checkData)
            } else {
                showNormalTip(findViewById<QMUITopBarLayout>(R.id.topBar), "最少两个音频！")
                return
            }
            5 -> MixingActivity.show(this, adapter.checkData[0])
            6 -> {
                // Flag 6 returns the selection to the calling screen as RESULT_OK instead of
                // opening a tool.
                val intent = Intent()
                intent.putExtra(pickerAudio, adapter.checkData)
                setResult(Activity.RESULT_OK, intent)
            }
            else -> {
            }
        }
        // Reached by every mode that did not return early, including unknown flags, which close
        // the screen without forwarding anything.
        finish()
    }

    override fun onPlay(model: MediaModel, playPosition: Int, position: Int) {
        try {
            // Tapping the playing cell pauses it and clears the highlight; tapping another cell,
            // or a stopped one, loads and starts that file.
            if (mMediaPlayer.isPlaying) {
                mMediaPlayer.pause()
                //如果点击的同一个音频 那么就停止
                if (playPosition == position) {
                    adapter.updatePlayPosition(-1)
                    return
                }
            }
            // Reset comes before setDataSource because MediaPlayer only accepts a new source in
            // the idle state; a bad path or failing prepare ends in the catch with a failure tip.
            mMediaPlayer.reset()
            mMediaPlayer.setDataSource(model.path)
            mMediaPlayer.isLooping = false
            mMediaPlayer.prepare()
            // Clears the highlight once the preview finishes.
            mMediaPlayer.setOnCompletionListener { adapter.updatePlayPosition(-1) }
            mMediaPlayer.start()
            adapter.updatePlayPosition(position)
        } catch (e: Exception) {
            showNormalTip(findViewById<QMUITopBarLayout>(R.id.topBar), "播放失败！")
            e.printStackTrace()
        }
    }

    override fun onPause() {
        // Stops a running preview when the screen leaves the foreground and resets the player, so
        // the next tap reloads the file.
        if (mMediaPlayer.isPlaying) {
            mMediaPlayer.pause()
            mMediaPlayer.reset()
            adapter.updatePlayPosition(-1)
        }
        super.onPause()
    }

    override fun onDestroy() {
        // The player is released here once and is not recreated.
        mMediaPlayer.release()
        super.onDestroy()
    }

    override fun getContentViewId(): Int = R.layout.activity_picker_audio
}
