/*
 * Shows a sound library with two lists: built-in clips listed from the "material" assets folder in
 * a two-column grid, and user-added clips stored through LitePal in a single-column list. Audio
 * chosen in the picker comes back through the result launcher, is saved as a MyMaterialModel and
 * appended to the user list. Both lists share one MediaPlayer, so starting a clip in one list
 * clears the play marker of the other. Tapping the row that is already playing only pauses it. The
 * player is reset when the screen pauses during playback and released in onDestroy.
 */
package com.rentator.cutting.music.activity

import android.content.Intent
import android.media.MediaPlayer

import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.rentator.cutting.music.R
import com.rentator.cutting.music.ad.AdActivity
import com.rentator.cutting.music.adapter.MaterialAdapter
import com.rentator.cutting.music.adapter.MyMaterialAdapter
import com.rentator.cutting.music.entity.MediaModel
import com.rentator.cutting.music.entity.MyMaterialModel
import com.rentator.cutting.music.util.MyPermissionsUtils

import java.io.File

import kotlinx.android.synthetic.main.activity_material.*

import org.litepal.LitePal

/**
 * 描述：素材库
 */
class MaterialActivity : AdActivity(), MaterialAdapter.Listener, MyMaterialAdapter.Listener {
    //素材适配器
    private lateinit var adapter: MaterialAdapter

    //我的素材适配器
    private lateinit var myAdapter: MyMaterialAdapter

    //媒体播放器
    private val mMediaPlayer = MediaPlayer()

    //选择音频的返回结果，需在界面启动前注册
    private val pickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Only a successful result that carries an intent is handled, so a cancelled pick
            // changes nothing.
            if (it.resultCode == RESULT_OK && it.data != null) {
                val data = it.data!!
                val pickerAudio = data.getSerializableExtra(PickerAudioActivity.pickerAudio)
                // The extra is read as a serializable list and each element is type-checked, so
                // entries that are not MediaModel are skipped.
                if (pickerAudio != null && pickerAudio is ArrayList<*>) {
                    for (any in pickerAudio) {
                        if (any is MediaModel) {
                            //保存到sql
                            val model = MyMaterialModel()
                            model.name = any.name
                            model.path = any.path
                            // The row is saved before it is added to the list, so findAll returns
                            // it again on the next launch.
                            model.save()

                            myAdapter.addData(model)
                            isEmpty()
                        }
                    }
                }
            }
        }

    override fun getContentViewId(): Int {
        return R.layout.activity_material
    }

    override fun init() {
        topBar.setTitle("素材库")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        ib_material_add.setOnClickListener {
            //添加素材
            val intent = Intent(this, PickerAudioActivity::class.java)
            intent.putExtra(PickerAudioActivity.paramsPosition, 6)
            pickerLauncher.launch(intent)
        }

        //默认素材
        adapter = MaterialAdapter(ArrayList(), false).setListener(this)
        recycler_default_material.layoutManager = GridLayoutManager(this, 2)
        recycler_default_material.adapter = adapter
        (recycler_default_material.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        //我的素材
        val mySoundModelList = LitePal.findAll(MyMaterialModel::class.java)
        // Starts from every saved MyMaterialModel row, so isEmpty below reflects stored clips
        // before any pick.
        myAdapter = MyMaterialAdapter(mySoundModelList, false).setListener(this)
        recycler_my_material.layoutManager = LinearLayoutManager(this)
        recycler_my_material.adapter = myAdapter
        (recycler_my_material.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        isEmpty()

        loadData()

        //广告数据
        loadDialogAd()
        showBannerAd(bannerView)
    }

    /**
     * Lists the asset folder on a worker thread and hands the names to the grid on the UI thread.
     * If listing throws, the empty view for built-in clips stays and the error is only printed.
     */
    private fun loadData() {
        val list = arrayListOf<String>()
        Thread {
            try {
                // Each entry is a bare file name inside "material", which onPlay later opens as
                // material/<name>.
                assets.list("material")!!.forEach {
                    list.add(it)
                }
                runOnUiThread {
                    empty_default_material.hide()
                    adapter.setNewInstance(list)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    //是否显示空布局
    fun isEmpty() {
        // The empty view follows the user list's item count, so this is called after every add,
        // removal or delete callback.
        if (myAdapter.itemCount > 0)
            empty_my_material.hide()
        else empty_my_material.show("您还没有添加素材哦~", "")
    }

    /**
     * 试听
     */
    override fun onPlay(item: String, playPosition: Int, position: Int) {
        // If a clip is playing, it is paused first, and when the tapped row is the one already
        // playing the call ends there as a stop toggle. For example, if row 3 is playing, tapping
        // row 3 pauses it and clears the marker, while tapping row 5 pauses row 3 and then starts
        // row 5.
        try {
            if (mMediaPlayer.isPlaying) {//需要停掉之前的音频
                mMediaPlayer.pause()//不是释放，可以继续播放
                if (playPosition == position) {//点击了同一个，只需要执行停止的操作即可
                    adapter.updatePlayPosition(-1)
                    return
                }
            }
            //更新我的素材中的播放icon
            myAdapter.updatePlayPosition(-1)

            // The player may still be paused or prepared with an earlier clip, so it is reset
            // before a new source is set.
            mMediaPlayer.reset()
            // The asset descriptor gives an offset and length, so the player reads only this clip,
            // and use closes the descriptor once the source is set.
            assets.openFd("material/$item").use { fileDescriptor ->
                mMediaPlayer.setDataSource(
                    fileDescriptor.fileDescriptor,
                    fileDescriptor.startOffset,
                    fileDescriptor.length
                )
            }
            mMediaPlayer.isLooping = false
            mMediaPlayer.prepare()
            // The completion listener is replaced on every play, so it clears the marker of the
            // list that started this clip.
            mMediaPlayer.setOnCompletionListener {
                adapter.updatePlayPosition(-1)
            }
            mMediaPlayer.start()
            // The marker is set only after start succeeds; an exception anywhere above leaves it
            // unchanged and shows a tip instead.
            adapter.updatePlayPosition(position)
        } catch (e: Exception) {
            showNormalTip(topBar, "播放失败！")
            e.printStackTrace()
        }
    }

    override fun onPlay(item: MyMaterialModel, playPosition: Int, position: Int) {
        // User clips play only through the permission callback, because they are read from the
        // file at item.path.
        MyPermissionsUtils.requestPermissionsTurn(this, {
            playMyMaterial(item, playPosition, position)
        }, "android.permission.READ_EXTERNAL_STORAGE")
    }

    /**
     * 删除
     */
    override fun onDelete() {
        // Pauses playback from either list, then refreshes the empty view.
        if (mMediaPlayer.isPlaying)
            mMediaPlayer.pause()
        isEmpty()
    }

    private fun playMyMaterial(item: MyMaterialModel, playPosition: Int, position: Int) {
        try {
            if (mMediaPlayer.isPlaying) {//需要停掉之前的音频
                mMediaPlayer.pause()//不是释放，可以继续播放
                if (playPosition == position) {//点击了同一个，只需要执行停止的操作即可
                    myAdapter.updatePlayPosition(-1)
                    return
                }
            }
            //更新默认素材中的播放icon
            adapter.updatePlayPosition(-1)

            // A path that no longer exists is treated as deleted: the row is dropped from the
            // database and the list, the marker is cleared and the empty view refreshed.
            val file = File(item.path)
            if (file.exists()) {
                mMediaPlayer.reset()
                mMediaPlayer.setDataSource(item.path)
                mMediaPlayer.isLooping = false
                mMediaPlayer.prepare()
                mMediaPlayer.setOnCompletionListener {
                    myAdapter.updatePlayPosition(-1)
                }
                mMediaPlayer.start()
                myAdapter.updatePlayPosition(position)
            } else {
                showNormalTip(topBar, "素材已被删除！")
                LitePal.delete(MyMaterialModel::class.java, item.id)
                myAdapter.remove(item)
                myAdapter.updatePlayPosition(-1)
                isEmpty()
            }
        } catch (e: Exception) {
            showNormalTip(topBar, "播放失败！")
            e.printStackTrace()
        }
    }

    override fun onPause() {
        // Only a playing player is reset and has both markers cleared; a paused player is left as
        // it is.
        if (mMediaPlayer.isPlaying) {
            mMediaPlayer.pause()
            mMediaPlayer.reset()
            adapter.updatePlayPosition(-1)
            myAdapter.updatePlayPosition(-1)
        }
        super.onPause()
    }

    override fun onDestroy() {
        // One player serves the whole activity, so it is released only here.
        mMediaPlayer.release()
        super.onDestroy()
    }
}
