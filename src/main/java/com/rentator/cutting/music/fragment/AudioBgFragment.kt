/*
 * Lists background audio either from the assets folder "material" (type 0) or from MyMaterialModel
 * records saved with LitePal (any other type), and previews it with one MediaPlayer owned by the
 * fragment. Only the adapter matching type is initialized, so every method that touches an adapter
 * branches on type first. Two instances coordinate through EventBus: starting playback posts
 * AudioBgEvent with isUpdateUse false so the other instance stops its player, and choosing an item
 * posts it with true so the other clears its selection. getUsePath reads back the chosen item.
 */
package com.rentator.cutting.music.fragment

import android.media.MediaPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.rentator.cutting.music.R
import com.rentator.cutting.music.adapter.MaterialAdapter
import com.rentator.cutting.music.adapter.MyMaterialAdapter
import com.rentator.cutting.music.base.BaseFragment
import com.rentator.cutting.music.entity.MyMaterialModel
import com.rentator.cutting.music.entity.event.AudioBgEvent
import com.rentator.cutting.music.entity.event.AudioPauseEvent
import java.io.File
import kotlinx.android.synthetic.main.fragment_adutio_bg.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.LitePal

/**
 * type also tags every posted AudioBgEvent, so each instance can recognise and skip its own posts.
 */
class AudioBgFragment(private val type: Int) : BaseFragment(), MaterialAdapter.Listener,
    MyMaterialAdapter.Listener {
    private val mMediaPlayer = MediaPlayer()
    private lateinit var adapter: MaterialAdapter
    private lateinit var myAdapter: MyMaterialAdapter

    override fun getLayoutId(): Int {
        return R.layout.fragment_adutio_bg
    }

    override fun initKotlinWidget() {
        registerEventBus()
        if (type == 0) {
            adapter = MaterialAdapter(arrayListOf(), true).setListener(this)
            // Change animations are turned off, so rebinding a row for a new play or use position
            // redraws it without a cross-fade.
            adapter.apply {
                recycler_audio_bg.layoutManager = LinearLayoutManager(mContext)
                recycler_audio_bg.adapter = this
                (recycler_audio_bg.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
                    false
            }
            // Asset rows arrive asynchronously, while saved materials below are read synchronously
            // from the database.
            loadData()
        } else {
            myAdapter =
                MyMaterialAdapter(LitePal.findAll(MyMaterialModel::class.java), true).setListener(
                    this
                )
            myAdapter.apply {
                recycler_audio_bg.layoutManager = LinearLayoutManager(mContext)
                recycler_audio_bg.adapter = this
                (recycler_audio_bg.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
                    false
            }
            isEmpty()
        }
    }

    private fun loadData() {
        mutableListOf<String>().run {
            // Assets are listed off the main thread and handed to the adapter on the UI thread,
            // which hides the empty view even for an empty folder; a null listing throws inside
            // the try and leaves the list untouched.
            Thread {
                try {
                    for (child in mContext.assets.list("material")!!) add(child)
                    requireActivity().runOnUiThread {
                        empty_audio_bg.hide()
                        adapter.setNewInstance(this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()
        }
    }

    private fun isEmpty() {
        if (myAdapter.itemCount > 0) empty_audio_bg.hide()
        else empty_audio_bg.show("您还没有添加素材哦~", "可以去素材库中添加")
    }

    override fun onPlay(item: String, playPosition: Int, position: Int) {
        try {
            // Tapping the row that is already playing toggles it off: with row 2 playing
            // (playPosition 2), tapping row 2 pauses and clears the indicator, while tapping row 5
            // pauses and then falls through to play row 5.
            if (mMediaPlayer.isPlaying) {
                mMediaPlayer.pause()
                if (playPosition == position) {
                    adapter.updatePlayPosition(-1)
                    return
                }
            }
            // Posted before the player is reused, so the other instance stops its own playback.
            EventBus.getDefault().post(AudioBgEvent(type, false))
            EventBus.getDefault().post(AudioPauseEvent())
            // reset returns the player to idle, which setDataSource requires after an earlier
            // prepare or start.
            mMediaPlayer.reset()
            // use closes the asset descriptor once setDataSource returns.
            mContext.assets.openFd("material/$item").use {
                mMediaPlayer.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            mMediaPlayer.isLooping = false
            // prepare is synchronous, so start can follow directly; any failure lands in the catch
            // and shows a tip.
            mMediaPlayer.prepare()
            mMediaPlayer.setOnCompletionListener { adapter.updatePlayPosition(-1) }
            mMediaPlayer.start()
            adapter.updatePlayPosition(position)
        } catch (e: Exception) {
            showNormalTip(recycler_audio_bg, "播放失败！")
            e.printStackTrace()
        }
    }

    override fun onPlay(item: MyMaterialModel, playPosition: Int, position: Int) {
        try {
            if (mMediaPlayer.isPlaying) {
                mMediaPlayer.pause()
                if (playPosition == position) {
                    myAdapter.updatePlayPosition(-1)
                    return
                }
            }
            // A saved material whose file is gone is purged from the database and the list instead
            // of played, then the empty state is rechecked.
            if (File(item.path).exists()) {
                EventBus.getDefault().post(AudioBgEvent(type, false))
                EventBus.getDefault().post(AudioPauseEvent())
                mMediaPlayer.reset()
                mMediaPlayer.setDataSource(item.path)
                mMediaPlayer.isLooping = false
                mMediaPlayer.prepare()
                mMediaPlayer.setOnCompletionListener { myAdapter.updatePlayPosition(-1) }
                mMediaPlayer.start()
                myAdapter.updatePlayPosition(position)
            } else {
                showNormalTip(recycler_audio_bg, "素材已被删除！")
                LitePal.delete(MyMaterialModel::class.java, item.id)
                myAdapter.remove(item)
                myAdapter.updatePlayPosition(-1)
                isEmpty()
            }
        } catch (e: Exception) {
            showNormalTip(recycler_audio_bg, "播放失败！")
            e.printStackTrace()
        }
    }

    /**
     * Both use callbacks post with isUpdateUse true, so the other instance resets its use position
     * to -1.
     */
    override fun updateMyUse() {
        super.updateMyUse()
        EventBus.getDefault().post(AudioBgEvent(type, true))
    }

    override fun updateUse() {
        super.updateUse()
        EventBus.getDefault().post(AudioBgEvent(type, true))
    }

    /**
     * Gives the asset name relative to material for type 0, or the stored file path otherwise;
     * null when usePosition is -1.
     */
    fun getUsePath(): String? {
        return if (type == 0) {
            if (adapter.usePosition != -1) adapter.getItem(adapter.usePosition) else null
        } else {
            if (myAdapter.usePosition != -1) myAdapter.getItem(myAdapter.usePosition).path else null
        }
    }

    // Events from the other tab clear this tab's selection or stop its playback.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doAudioBgEvent(event: AudioBgEvent) {
        // Each instance also receives its own posts, so a matching type is ignored.
        if (event.type == type) return
        if (event.isUpdateUse) {
            if (type == 0) adapter.updateUsePosition(-1) else myAdapter.updateUsePosition(-1)
        } else {
            // Only a playing player is stopped; reset leaves it idle for the next onPlay.
            if (mMediaPlayer.isPlaying) {
                mMediaPlayer.pause()
                mMediaPlayer.reset()
                if (type == 0) adapter.updatePlayPosition(-1) else myAdapter.updatePlayPosition(-1)
            }
        }
    }

    override fun onDestroy() {
        // The player is released before the base teardown and cannot be used afterwards.
        mMediaPlayer.release()
        super.onDestroy()
    }
}
