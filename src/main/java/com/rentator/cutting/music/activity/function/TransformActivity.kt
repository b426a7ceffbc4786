/*
 * Previews an audio file and re-encodes it into another container chosen by the user, with FFmpeg.
 * A MediaPlayer plays the loaded file, a main-looper Handler moves the seek bar and time label
 * along during playback, and a radio group stores the target extension in format. Saving calls
 * showVideoAd, and adCloseCallBack then runs a plain input-to-output FFmpeg command whose output
 * name ends in that extension. The OnSaveListener result either refreshes the media store and
 * closes the screen, or deletes the output. The pause, resume and destroy callbacks keep the
 * position and tear the player down after polling stops.
 */
package com.rentator.cutting.music.activity.function

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.SeekBar
import android.widget.Toast
import com.rentator.cutting.music.App
import com.rentator.cutting.music.R
import com.rentator.cutting.music.entity.MediaModel
import com.rentator.cutting.music.util.FileUtils
import com.rentator.cutting.music.util.MediaUtils
import com.rentator.cutting.music.view.MyRxFFmpegSubscriber
import com.rentator.cutting.music.view.OnSaveListener
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import kotlinx.android.synthetic.main.activity_fun_transform.*
import org.jetbrains.anko.startActivity

/**
 * 转码
 *
 */
class TransformActivity : BaseFunActivity() {

    private val modelMediaPlayer: MediaPlayer = MediaPlayer()

    // Polls the player every 50 ms while playing to update the seek bar and time label
    private val mHandler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Playback being stopped, paused or finished ends the polling chain. Pressing play
            // re-arms it through start().
            if (modelMediaPlayer.isPlaying) {
                // The seek bar works in milliseconds, because its max comes from the player's
                // duration.
                sb_audio.progress = modelMediaPlayer.currentPosition
                tv_start_time.text = MediaUtils.updateTime3(sb_audio.progress)
                postDelayed(runnable, 50)
            }
        }

        // Each tick re-enters handleMessage by posting this runnable, which sends message 0 after
        // 50 ms.
        private val runnable = Runnable { start() }

        fun start() {
            sendEmptyMessage(0)
        }
    }
    /**
     * File extension for the output. It stays "mp3" until the radio group reports another checked
     * button.
     */
    private var format = "mp3"
    override fun init() {
        initTopBar(topBar, "转码")
        // If loadAudio fails, initView never runs and the player is left without a data source.
        if (loadAudio()) {
            initView()
            showAd(bannerView)
        }
    }

    private fun initView() {
        modelMediaPlayer.setDataSource(mAudio.path)
        modelMediaPlayer.isLooping = false
        modelMediaPlayer.prepare()
        modelMediaPlayer.setOnPreparedListener {
            tv_end_time.text = MediaUtils.updateTime3(modelMediaPlayer.duration)
            sb_audio.max = modelMediaPlayer.duration
        }
        modelMediaPlayer.setOnCompletionListener {
            ib_play.setImageResource(R.mipmap.ic_play)
        }
        ib_play.setOnClickListener {
            if (modelMediaPlayer.isPlaying) {
                ib_play.setImageResource(R.mipmap.ic_play)
                modelMediaPlayer.pause()
            } else {
                ib_play.setImageResource(R.mipmap.ic_pause)
                modelMediaPlayer.start()
                mHandler.start()
            }
        }

        sb_audio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The player seeks only on release of the thumb, not while the user drags it.
                modelMediaPlayer.seekTo(sb_audio.progress)
                tv_start_time.text = MediaUtils.updateTime3(sb_audio.progress)
            }
        })


        // For example, checking rb_format3 sets "wav", so the output name ends in ".wav". Ids not
        // listed here keep the previous value.
        rg_format.setOnCheckedChangeListener { group, checkedId ->
            when(checkedId){
                R.id.rb_format1 -> format = "mp3"
                R.id.rb_format2 -> format = "m4a"
                R.id.rb_format3 -> format = "wav"
                R.id.rb_format4 -> format = "aac"
            }

        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_fun_transform
    }

    override fun doSave() {
        // This only triggers the ad; the conversion itself is started in adCloseCallBack.
        showVideoAd(true, true)
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        showLoadingC("处理中...")
        val out = App.getContext().audioPath + "/" + FileUtils.getRandomFileName() + "." + format
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        commands.append(mAudio.path)
        // No codec options are passed, so FFmpeg picks the output format from the extension of
        // out.
        commands.append(out)
        myRxFFmpegSubscriber = MyRxFFmpegSubscriber(this)
                .setListener(object : OnSaveListener {
                    override fun saveSuccess() {
                        hideLoading()
                        MediaUtils.refreshSystemMedia(this@TransformActivity, out)
                        Toast.makeText(this@TransformActivity, "音频已保存~", Toast.LENGTH_SHORT).show()
                        finish()
                    }

                    override fun saveFail() {
                        hideLoading()

                        // A failed run removes any partial file from the media store and from disk
                        // before the error tip appears.
                        MediaUtils.deleteAudio(this@TransformActivity, out)
                        FileUtils.delFile(out)
                        showNormalTip(topBar, "处理失败，可能格式不支持或已处理过！")
                    }
                })
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commands.build())
                .safeSubscribe(myRxFFmpegSubscriber)
    }
    /**
     * Position captured in onPause and restored in onResume.
     */
    private var msec = 0
    override fun onPause() {
        // The position is stored before pausing, so returning to the screen resumes from the same
        // spot.
        msec = modelMediaPlayer.currentPosition
        if (modelMediaPlayer.isPlaying) {
            ib_play.setImageResource(R.mipmap.ic_play)
            modelMediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Until the first pause, msec is 0, so this seeks to the beginning.
        modelMediaPlayer.seekTo(msec)
    }

    override fun onDestroy() {
        // Clearing queued poll messages before release keeps handleMessage from touching a
        // released MediaPlayer.
        mHandler.removeCallbacksAndMessages(null)
        modelMediaPlayer.release()
        super.onDestroy()
    }
    companion object {
        @JvmStatic
        fun show(context: Context, model: MediaModel) {
            // Passes the model under the AUDIO_MODEL extra.
            context.startActivity<TransformActivity>(AUDIO_MODEL to model)
        }
    }
}
