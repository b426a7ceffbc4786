/*
 * Lists the audio files found in the app's audio directory and plays them one at a time through a
 * single MediaPlayer owned by the activity. init sets up the top bar and list, then requests the
 * storage group. loadData runs only on a full grant; otherwise the empty view offers a button to
 * the permission settings, and turnSystemPermissionBack retries the load. The adapter reports taps
 * and deletions through onPlay and onDelete. The activity calls updatePlayPosition to mark the
 * playing row, with -1 meaning none.
 */
package com.rentator.cutting.music.activity

import android.Manifest
import android.media.MediaPlayer
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rentator.cutting.music.App
import com.rentator.cutting.music.R
import com.rentator.cutting.music.ad.AdActivity
import com.rentator.cutting.music.adapter.MyWorksAdapter
import com.rentator.cutting.music.entity.MediaModel
import com.rentator.cutting.music.util.MediaUtils
import com.rentator.cutting.music.util.MyPermissionsUtils

/**
 * 描述：我的作品
 */
class MyWorksActivity : AdActivity(), MyWorksAdapter.Listener {
    private lateinit var adapter: MyWorksAdapter

    /**
     * One player is shared by every row; it is reset for each new track and released only in
     * onDestroy, after which it must not be used.
     */
    private val mMediaPlayer = MediaPlayer()

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("我的作品")
        findViewById<QMUITopBarLayout>(R.id.topBar)
            .addLeftBackImageButton()
            .setOnClickListener { finish() }

        adapter = MyWorksAdapter(arrayListOf())
                .setListener(this)
        with(findViewById<RecyclerView>(R.id.recycler_my_works)){
            layoutManager = LinearLayoutManager(this@MyWorksActivity)
            // Inside with, the bare name adapter resolves to the RecyclerView property, so the
            // qualified receiver is needed to assign the activity's field.
            adapter = this@MyWorksActivity.adapter
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
        XXPermissions.with(this)
                .permission(Permission.Group.STORAGE)
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                        // A partial grant (all false) is treated the same as a denial.
                        if (all) loadData() else noPermission()
                    }

                    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                        super.onDenied(permissions, never)
                        noPermission()
                    }
                })
    }

    private fun loadData() {
        // The ad helpers inherited from AdActivity are reached only once storage access is
        // granted.
        loadDialogAd()
        showBannerAd(findViewById<FrameLayout>(R.id.bannerView))
        MediaUtils.loadAudios(this, App.getContext().getAudioPath(), object : MediaUtils.LoadMediaCallback {
            override fun callback(list: ArrayList<MediaModel>) {
                // The callback replaces the whole list, and the placeholder is then derived from
                // the resulting item count, so a directory with no audio shows the no-works
                // message.
                adapter.setNewInstance(list)
                isEmpty(adapter.itemCount > 0)
            }
        })
    }

    /**
     * Takes the inverse of its name: true hides the placeholder, false shows it.
     */
    private fun isEmpty(isNotEmpty: Boolean) {
        if (isNotEmpty) {
            findViewById<QMUIEmptyView>(R.id.empty_my_work).hide()
        } else {
            findViewById<QMUIEmptyView>(R.id.empty_my_work).show("您还没有作品哦~", "")
        }
    }

    private fun noPermission() {
        findViewById<QMUIEmptyView>(R.id.empty_my_work)
                .show(false, "未授予访问存储权限，无法查看我的作品", null, "去授权") {
                    // Opens the permission page for the same storage group that init requested.
                    XXPermissions.startPermissionActivity(this@MyWorksActivity, Permission.Group.STORAGE)
                }
    }

    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        // Reloads only when the whole group is now granted; otherwise the permission placeholder
        // stays.
        if (XXPermissions.isGranted(this, Permission.Group.STORAGE)) {
            loadData()
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_my_works

    override fun onDelete(isNotEmpty: Boolean) {
        // Stops sound from a row that may just have been removed, then refreshes the placeholder
        // from the adapter's report.
        if (mMediaPlayer.isPlaying) {
            mMediaPlayer.pause()
        }
        isEmpty(isNotEmpty)
    }

    /**
     * 列表播放
     */
    override fun onPlay(item: MediaModel, playPosition: Int, position: Int) {
        // Playback starts only after the helper calls havePermission for read access.
        MyPermissionsUtils.requestPermissionsTurn(this, object : MyPermissionsUtils.HavePermissionListener {
            override fun havePermission() {
                playMyWorks(item, playPosition, position)
            }
        }, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * 播放我的作品
     */
    private fun playMyWorks(item: MediaModel, playPosition: Int, position: Int) {
        try {
            // Only a playing track can be toggled off; if the player is paused or has finished,
            // tapping the same row restarts it from the beginning.
            if (mMediaPlayer.isPlaying) {
                mMediaPlayer.pause()
                //如果点击的同一个音频 那么就停止
                if (playPosition == position) {
                    adapter.updatePlayPosition(-1)
                    return
                }
            }
            // MediaPlayer accepts setDataSource only in its idle state, so reset must come first;
            // prepare is synchronous and may throw on an unreadable path, which lands in the catch
            // and shows a failure tip.
            mMediaPlayer.reset()
            mMediaPlayer.setDataSource(item.path)
            mMediaPlayer.isLooping = false
            mMediaPlayer.prepare()
            // When a track ends on its own, the highlight is cleared by passing -1.
            mMediaPlayer.setOnCompletionListener { adapter.updatePlayPosition(-1) }
            mMediaPlayer.start()
            // Example: with row 2 playing, tapping row 5 pauses, resets, starts row 5 and moves
            // the highlight to 5; tapping row 2 again instead pauses and sets -1.
            adapter.updatePlayPosition(position)
        } catch (e: Exception) {
            showNormalTip(findViewById<QMUITopBarLayout>(R.id.topBar), "播放失败！")
            e.printStackTrace()
        }
    }

    override fun onPause() {
        // Reset returns the player to idle so the next onPlay starts fresh, and clearing the
        // highlight keeps the list from showing a stopped track as playing.
        if (mMediaPlayer.isPlaying) {
            mMediaPlayer.pause()
            mMediaPlayer.reset()
            adapter.updatePlayPosition(-1)
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Frees the player before the superclass teardown runs.
        mMediaPlayer.release()
        super.onDestroy()
    }
}
