/*
 * Lets the user pick a time range of the loaded audio with two draggable handles, preview that
 * range in a MediaPlayer and choose a background track from one of two tabs, then mixes both with
 * an FFmpeg amix command into a new MP3. The touch handlers turn handle positions into startTime
 * and endTime, which the preview loop in mHandler and the command built in save() both read.
 * Saving goes through doSave and then adCloseCallBack, which picks the track and starts the merge.
 * Tab 0 gives an asset name that is copied into the cache first, while tab 1 gives a path that is
 * used directly. Playback stops on pause, and both background tabs get an AudioBgEvent each time
 * playback is toggled or the screen pauses.
 */
package com.rentator.cutting.music.activity.function

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.tabs.TabLayout
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUIViewPager
import com.rentator.cutting.music.App
import com.rentator.cutting.music.R
import com.rentator.cutting.music.adapter.FragmentAdapter
import com.rentator.cutting.music.base.BaseFragment
import com.rentator.cutting.music.entity.MediaModel
import com.rentator.cutting.music.entity.event.AudioBgEvent
import com.rentator.cutting.music.entity.event.AudioPauseEvent
import com.rentator.cutting.music.fragment.AudioBgFragment
import com.rentator.cutting.music.util.AssetsUtils
import com.rentator.cutting.music.util.FileUtils
import com.rentator.cutting.music.util.MediaUtils
import com.rentator.cutting.music.view.MyRxFFmpegSubscriber
import com.rentator.cutting.music.view.OnSaveListener

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

/**
 * Des:混入背景音乐
 */
class MixingActivity : BaseFunActivity() {

    override fun getContentViewId(): Int {
        return R.layout.activity_fun_mixing
    }

    /**
     * 使用的背景音乐
     */
    private lateinit var audioBgFragment0: AudioBgFragment
    /**
     * Tab 0 yields an asset file name and tab 1 a file path, as adCloseCallBack reads them, and
     * both are created in initAudioBg.
     */
    private lateinit var audioBgFragment1: AudioBgFragment

    /**
     * 音频播放器
     */
    val modelMediaPlayer = MediaPlayer()

    override fun init() {
        initTopBar(findViewById(R.id.topBar), "背景音乐")
        //禁用滑动返回
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }

        // The player, the handles, the tabs and the banner are set up only when loadAudio()
        // returns true.
        if (loadAudio()) {
            initView()
            initAudioBg()
            showAd(findViewById<FrameLayout>(R.id.bannerView))
        }
    }

    private fun initView() {
        modelMediaPlayer.setDataSource(mAudio.path)
        modelMediaPlayer.isLooping = false
        // prepare() is synchronous, so duration can be read right after this call, and the drag
        // handlers rely on it being valid.
        modelMediaPlayer.prepare()

        // Sets endTime to the full duration, so the first range covers the whole track until the
        // right handle is moved.
        modelMediaPlayer.setOnPreparedListener {
            findViewById<TextView>(R.id.tv_end_time).text = MediaUtils.updateTime3(modelMediaPlayer.duration)
            endTime = modelMediaPlayer.duration
            findViewById<TextView>(R.id.tv_cut_time).text = MediaUtils.formatTimeUnit1("裁剪时长：", endTime / 1000, startTime / 1000)
        }

        modelMediaPlayer.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.ib_play).setImageResource(R.mipmap.ic_play)
        }

        /**
         * 第一次绘制
         */
        findViewById<ImageView>(R.id.iv_cutter_left).post {
            //设置中线各位置
            val cutterChooseLayoutParams = findViewById<ImageView>(R.id.iv_cutter_audio).layoutParams as RelativeLayout.LayoutParams
            cutterChooseLayoutParams.marginStart = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
            cutterChooseLayoutParams.marginEnd = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
            findViewById<ImageView>(R.id.iv_cutter_audio).layoutParams = cutterChooseLayoutParams
            //设置背景条高度
            val cutterBackgroundLayoutParams = findViewById<View>(R.id.v_cutter_audio_bg).layoutParams as RelativeLayout.LayoutParams
            cutterBackgroundLayoutParams.height = findViewById<ImageView>(R.id.iv_cutter_audio).height
            cutterBackgroundLayoutParams.marginStart = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
            cutterBackgroundLayoutParams.marginEnd = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
            findViewById<View>(R.id.v_cutter_audio_bg).layoutParams = cutterBackgroundLayoutParams
            //设置选中条
            val cutterChooseBackgroundLayoutParams = findViewById<View>(R.id.v_cutter_audio_bg_cut).layoutParams as RelativeLayout.LayoutParams
            cutterChooseBackgroundLayoutParams.height = findViewById<ImageView>(R.id.iv_cutter_audio).height
            cutterChooseBackgroundLayoutParams.marginStart = -findViewById<ImageView>(R.id.iv_cutter_left).width / 2
            cutterChooseBackgroundLayoutParams.marginEnd = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
            findViewById<View>(R.id.v_cutter_audio_bg_cut).layoutParams = cutterChooseBackgroundLayoutParams
            //赋值裁剪边界
            leftCutX = findViewById<ImageView>(R.id.iv_cutter_left).x
            rightCutX = findViewById<ImageView>(R.id.iv_cutter_right).x
        }

        var lastLeftX = 0f
        // event.x is relative to the handle itself, so the gap between the current touch and the
        // grab point is how far the finger moved past the handle. The handle is kept between
        // leftCutX and one handle width before the right handle, so the two handles never overlap.
        findViewById<ImageView>(R.id.iv_cutter_left).setOnTouchListener { _, event ->
            val downX = event.x
            if (event.action == MotionEvent.ACTION_DOWN) {
                lastLeftX = event.x
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                val moveX = downX - lastLeftX
                if (findViewById<ImageView>(R.id.iv_cutter_left).x + moveX < leftCutX) {
                    findViewById<ImageView>(R.id.iv_cutter_left).x = leftCutX
                } else if (findViewById<ImageView>(R.id.iv_cutter_left).x + moveX > findViewById<ImageView>(R.id.iv_cutter_right).x - findViewById<ImageView>(R.id.iv_cutter_left).width) {
                    findViewById<ImageView>(R.id.iv_cutter_left).x = findViewById<ImageView>(R.id.iv_cutter_right).x - findViewById<ImageView>(R.id.iv_cutter_left).width
                } else {
                    findViewById<ImageView>(R.id.iv_cutter_left).x = findViewById<ImageView>(R.id.iv_cutter_left).x + moveX
                }
                // Keeps the highlighted bar starting at the left handle's centre, with its width
                // spanning to the right handle.
                findViewById<View>(R.id.v_cutter_audio_bg_cut).x = findViewById<ImageView>(R.id.iv_cutter_left).x + findViewById<ImageView>(R.id.iv_cutter_left).width / 2
                val chooseBgLayoutParams = findViewById<View>(R.id.v_cutter_audio_bg_cut).layoutParams as RelativeLayout.LayoutParams
                chooseBgLayoutParams.width = (findViewById<ImageView>(R.id.iv_cutter_right).x - findViewById<ImageView>(R.id.iv_cutter_left).x).toInt()
                findViewById<View>(R.id.v_cutter_audio_bg_cut).layoutParams = chooseBgLayoutParams
                // Maps x onto the track. With rightCutX 800, x 200 and duration 60000, startTime
                // is 200 / 800 * 60000 = 15000 ms.
                startTime = if (findViewById<ImageView>(R.id.iv_cutter_left).x == 0.0f) {
                    0
                } else {
                    (findViewById<ImageView>(R.id.iv_cutter_left).x / rightCutX * modelMediaPlayer.duration).toInt()
                }
                findViewById<TextView>(R.id.tv_start_time).text = MediaUtils.updateTime3(startTime)
                findViewById<TextView>(R.id.tv_cut_time).text = MediaUtils.formatTimeUnit1("裁剪时长：", endTime / 1000, startTime / 1000)
                // Moves playback to the new start, so the preview always begins at the left
                // handle.
                modelMediaPlayer.seekTo(startTime)
            }
            return@setOnTouchListener true
        }
        var lastRightX = 0f
        // Mirrors the left handler, clamping between one handle width after the left handle and
        // rightCutX.
        findViewById<ImageView>(R.id.iv_cutter_right).setOnTouchListener { _, event ->
            val downX = event.x
            if (event.action == MotionEvent.ACTION_DOWN) {
                lastRightX = event.x
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                val moveX = downX - lastRightX
                if (findViewById<ImageView>(R.id.iv_cutter_right).x + moveX > rightCutX) {
                    findViewById<ImageView>(R.id.iv_cutter_right).x = rightCutX
                } else if (findViewById<ImageView>(R.id.iv_cutter_right).x + moveX < findViewById<ImageView>(R.id.iv_cutter_left).x + findViewById<ImageView>(R.id.iv_cutter_left).width) {
                    findViewById<ImageView>(R.id.iv_cutter_right).x = findViewById<ImageView>(R.id.iv_cutter_left).x + findViewById<ImageView>(R.id.iv_cutter_left).width
                } else {
                    findViewById<ImageView>(R.id.iv_cutter_right).x = findViewById<ImageView>(R.id.iv_cutter_right).x + moveX
                }
                val chooseBgLayoutParams = findViewById<View>(R.id.v_cutter_audio_bg_cut).layoutParams as RelativeLayout.LayoutParams
                chooseBgLayoutParams.width = (findViewById<ImageView>(R.id.iv_cutter_right).x - findViewById<ImageView>(R.id.iv_cutter_left).x).toInt()
                findViewById<View>(R.id.v_cutter_audio_bg_cut).layoutParams = chooseBgLayoutParams
                // Counts back from the end. With rightCutX 800, x 600 and duration 60000, endTime
                // is 60000 - (200 / 800 * 60000) = 45000 ms. It equals the duration exactly only
                // at the right limit.
                endTime = if (findViewById<ImageView>(R.id.iv_cutter_right).x == rightCutX) {
                    modelMediaPlayer.duration
                } else {
                    modelMediaPlayer.duration - ((rightCutX - findViewById<ImageView>(R.id.iv_cutter_right).x) / rightCutX * modelMediaPlayer.duration).toInt()
                }
                findViewById<TextView>(R.id.tv_end_time).text = MediaUtils.updateTime3(endTime)
                findViewById<TextView>(R.id.tv_cut_time).text = MediaUtils.formatTimeUnit1("裁剪时长：", endTime / 1000, startTime / 1000)
            }
            return@setOnTouchListener true
        }

        //播放控制
        findViewById<QMUIAlphaImageButton>(R.id.ib_play).setOnClickListener {
            // Both background tabs, by index 0 and 1, receive false before the main track is
            // toggled.
            EventBus.getDefault().post(AudioBgEvent(0, false))
            EventBus.getDefault().post(AudioBgEvent(1, false))
            if (modelMediaPlayer.isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.ib_play).setImageResource(R.mipmap.ic_play)
                modelMediaPlayer.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.ib_play).setImageResource(R.mipmap.ic_pause)
                modelMediaPlayer.start()
                // Starts the polling loop that stops the preview at endTime.
                mHandler.start()
            }
        }
    }

    /**
     * 裁剪起始
     */
    var startTime = 0

    /**
     * 裁剪结束
     */
    var endTime = 0

    /**
     * 左右裁剪边界
     */
    private var leftCutX = 0f
    private var rightCutX = 0f

    /**
     * 播放进度监听
     */
    private val mHandler = @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
        // Runs every 50 ms while the player is playing and is short of endTime. Otherwise it
        // pauses and seeks back to startTime, so both reaching the end of the range and pausing
        // with the button leave the player at the left handle on the next tick.
        override fun handleMessage(msg: Message) {
            if (modelMediaPlayer.isPlaying && modelMediaPlayer.currentPosition < endTime) {
                postDelayed(runnable, 50)
            } else {
                if (modelMediaPlayer.isPlaying) {
                    modelMediaPlayer.pause()
                }
                modelMediaPlayer.seekTo(startTime)
                findViewById<QMUIAlphaImageButton>(R.id.ib_play).setImageResource(R.mipmap.ic_play)
            }
        }

        // Each tick posts this runnable, which sends the next message, so the loop goes on until
        // the player stops or onDestroy clears the queue.
        private val runnable = Runnable {
            start()
        }

        fun start() {
            sendEmptyMessage(0)
        }
    }

    private fun initAudioBg() {
        // The indices match the ones used in AudioBgEvent and the order of the tab titles below.
        audioBgFragment0 = AudioBgFragment(0)
        audioBgFragment1 = AudioBgFragment(1)

        val list = ArrayList<BaseFragment>()
        list.add(audioBgFragment0)
        list.add(audioBgFragment1)
        // The titles are matched to the fragments by list position.
        val fragmentAdapter = FragmentAdapter(supportFragmentManager, list, arrayListOf("默认素材", "我的素材"))
        findViewById<QMUIViewPager>(R.id.qvp_audio_bg).adapter = fragmentAdapter
        findViewById<TabLayout>(R.id.tl_mixing).setupWithViewPager(findViewById<QMUIViewPager>(R.id.qvp_audio_bg))
    }

    /**
     * Only shows the ad; the merge itself starts in adCloseCallBack.
     */
    override fun doSave() {
        showVideoAd(true, true)
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // A choice in tab 0 wins over tab 1. Tab 0's value goes through copyMusic, and tab 1's is
        // passed straight to save().
        val usePath0 = audioBgFragment0.getUsePath()
        if (usePath0.isNullOrEmpty()) {
            val usePath1 = audioBgFragment1.getUsePath()
            if (usePath1.isNullOrEmpty()) {
                showNormalTip(findViewById(R.id.topBar), "未使用背景音乐！")
            } else {
                showLoadingC("合成中...")
                save(usePath1)
            }
        } else {
            showLoadingC("合成中...")
            copyMusic(usePath0)
        }
    }

    private fun copyMusic(name: String) {
        // Copying assets is file IO, so it runs on a plain thread, and every UI and FFmpeg step is
        // moved back with runOnUiThread.
        Thread {
            val music = "material/$name"
            val newPath: String = App.getContext().cachePath + "/" + name
            // An earlier copy in the cache is reused as it is, without being copied again.
            if (File(newPath).exists()) {
                runOnUiThread {
                    save(newPath)
                }
            } else if (AssetsUtils.copyFile(this, music, newPath)) {
                runOnUiThread {
                    save(newPath)
                }
            } else {
                runOnUiThread {
                    hideLoading()
                    // Removes a partly written copy, so the exists check above will not reuse a
                    // broken file next time.
                    FileUtils.delFile(newPath)
                    showNormalTip(findViewById(R.id.topBar), "合成失败，可能格式不支持或已处理过！")
                }
            }
        }.start()
    }

    fun save(musicPath: String) {
        // A random name keeps each output from overwriting earlier results in audioPath.
        val outFilePath = App.getContext().audioPath + "/" + FileUtils.getRandomFileName() + ".mp3"
        val commandBuilder = RxFFmpegCommandList()
        // Because -ss and -t come before the first -i, they trim only the main audio. Integer
        // division gives whole seconds, so startTime 15500 becomes 15 and a range of 15000 to
        // 45000 gives -t 30.
        commandBuilder.append("-ss")
        commandBuilder.append((startTime / 1000).toString())
        commandBuilder.append("-t")
        commandBuilder.append(((endTime - startTime) / 1000).toString())
        commandBuilder.append("-i")
        commandBuilder.append(mAudio.path)
        commandBuilder.append("-i")
        commandBuilder.append(musicPath)
        commandBuilder.append("-filter_complex")
        // duration=first makes the output as long as the trimmed main audio, whatever the length
        // of the background track.
        commandBuilder.append("amix=inputs=2:duration=first")
        commandBuilder.append("-strict")
        commandBuilder.append("-2")//允许使用实验性编码器
        commandBuilder.append(outFilePath)
        // The subscriber is stored in the inherited field before subscribing, and its listener
        // gets the result.
        myRxFFmpegSubscriber = MyRxFFmpegSubscriber(this).setListener(object : OnSaveListener {

            override fun saveSuccess() {
                hideLoading()
                // The new file is registered in the media store, and the screen closes only on
                // success.
                MediaUtils.refreshSystemMedia(this@MixingActivity, outFilePath)
                Toast.makeText(this@MixingActivity, "音频已保存~", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun saveFail() {
                hideLoading()
                // On failure the output is dropped both from the media store and from disk.
                MediaUtils.deleteAudio(this@MixingActivity, outFilePath)
                FileUtils.delFile(outFilePath)
                showNormalTip(findViewById(R.id.topBar), "合成失败，可能格式不支持或已处理过！")
            }
        })
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandBuilder.build())
            .safeSubscribe(myRxFFmpegSubscriber)
    }

    /**
     * 暂停时记录的播放进度
     */
    private var msec = 0

    /**
     * Pauses the main preview when another player asks, and keeps the position so onResume can
     * restore it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doAudioPauseEvent(event: AudioPauseEvent) {
        if (modelMediaPlayer.isPlaying) {
            msec = modelMediaPlayer.currentPosition
            findViewById<QMUIAlphaImageButton>(R.id.ib_play).setImageResource(R.mipmap.ic_play)
            modelMediaPlayer.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        modelMediaPlayer.seekTo(msec)
    }

    override fun onDestroy() {
        // The pending ticks are cleared before release, so the polling loop cannot call a released
        // player.
        mHandler.removeCallbacksAndMessages(null)
        modelMediaPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        // The position is saved, playing or paused, and onResume seeks back to it.
        msec = modelMediaPlayer.currentPosition
        if (modelMediaPlayer.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.ib_play).setImageResource(R.mipmap.ic_play)
            modelMediaPlayer.pause()
        }
        // The same false events as the play button, so no background preview keeps playing while
        // the screen is hidden.
        EventBus.getDefault().post(AudioBgEvent(0, false))
        EventBus.getDefault().post(AudioBgEvent(1, false))
        super.onPause()
    }

    companion object {
        /**
         * Lets Java callers call show as a static method.
         */
        @JvmStatic
        fun show(context: Context, model: MediaModel) {
            // The model is passed under the extra key AUDIO_MODEL.
            context.startActivity<MixingActivity>(AUDIO_MODEL to model)
        }
    }

}
