/*
 * Previews an audio file and writes a tempo-changed copy of it with FFmpeg. A MediaPlayer plays
 * the file that loadAudio loaded, a main-looper Handler keeps the seek bar and elapsed-time label
 * in step during playback, and a radio group stores the chosen tempo in speed. Saving only calls
 * showVideoAd. The encoding runs in adCloseCallBack, which builds an atempo command, writes to a
 * random .mp3 name under the app's audio path and reports the result through an OnSaveListener.
 * The lifecycle callbacks pause playback and remember the position, and onDestroy stops polling
 * before it releases the player.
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
import kotlinx.android.synthetic.main.activity_fun_change_speed.*
import org.jetbrains.anko.startActivity

/**
 * 变速
 *
 */
class ChangeSpeedActivity : BaseFunActivity() {

    private val modelMediaPlayer: MediaPlayer = MediaPlayer()

    // Polls the player every 50 ms while playing to update the seek bar and time label
    private val mHandler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // The loop schedules its next tick only during playback, so a pause or the end of the
            // track stops it. The play button starts it again through start().
            if (modelMediaPlayer.isPlaying) {
                // Both progress and max are in milliseconds, because max is set from duration and
                // progress from currentPosition.
                sb_audio.progress = modelMediaPlayer.currentPosition
                tv_start_time.text = MediaUtils.updateTime3(sb_audio.progress)
                postDelayed(runnable, 50)
            }
        }

        // Posting this runnable sends message 0 again, which is how each tick schedules the next
        // one.
        private val runnable = Runnable { start() }

        fun start() {
            sendEmptyMessage(0)
        }
    }
    /**
     * Tempo factor passed to the atempo filter. It stays 0.5 until the radio group reports a
     * different checked button.
     */
    private var speed = 0.5f
    override fun init() {
        initTopBar(topBar, "变速")
        // The player and the banner are set up only when loadAudio succeeds, so otherwise the
        // player never gets a data source.
        if (loadAudio()) {
            initView()
            showAd(bannerView)
        }
    }

    private fun initView() {
        modelMediaPlayer.setDataSource(mAudio.path)
        modelMediaPlayer.isLooping = false
        modelMediaPlayer.prepare()
        modelMediaPlayer.setOnPreparedListener{
            tv_end_time.text = MediaUtils.updateTime3(modelMediaPlayer.duration)
            sb_audio.max = modelMediaPlayer.duration
        }
        modelMediaPlayer.setOnCompletionListener{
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
                // The player seeks only when the drag ends, so it is not repositioned on every
                // progress change.
                modelMediaPlayer.seekTo(sb_audio.progress)
                tv_start_time.text = MediaUtils.updateTime3(sb_audio.progress)
            }
        })

        // An id not listed below leaves speed unchanged. For example, checking rb_speed2 sets
        // 0.75, so the filter argument becomes atempo=0.75.
        rg_speed.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_speed1 -> speed = 0.5f
                R.id.rb_speed2 -> speed = 0.75f
                R.id.rb_speed3 -> speed = 1.5f
                R.id.rb_speed4 -> speed = 2.0f
            }
        }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_fun_change_speed
    }

    override fun doSave() {
        // This only shows the ad; the FFmpeg work starts in adCloseCallBack.
        showVideoAd(true, true)
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        showLoadingC("处理中...")
        // The output is always .mp3, whatever the input format, e.g. <audioPath>/<random
        // name>.mp3.
        val out = App.getContext().audioPath + "/" + FileUtils.getRandomFileName() + ".mp3"
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        commands.append(mAudio.path)
        commands.append("-filter_complex")
        // FFmpeg's atempo changes playback speed without shifting pitch, so 2.0 halves the length
        // and 0.5 doubles it.
        commands.append("atempo=$speed")
        commands.append(out)
        myRxFFmpegSubscriber = MyRxFFmpegSubscriber(this)
                .setListener(object : OnSaveListener {
                    override fun saveSuccess() {
                        hideLoading()
                        MediaUtils.refreshSystemMedia(this@ChangeSpeedActivity, out)
                        Toast.makeText(this@ChangeSpeedActivity, "音频已保存~", Toast.LENGTH_SHORT).show()
                        finish()
                    }

                    override fun saveFail() {
                        hideLoading()

                        // The partial output is removed from both the media store and the file
                        // system before the error tip is shown.
                        MediaUtils.deleteAudio(this@ChangeSpeedActivity,out)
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
        // The position is read before pausing so that onResume can seek back to it.
        msec = modelMediaPlayer.currentPosition
        if (modelMediaPlayer.isPlaying) {
            ib_play.setImageResource(R.mipmap.ic_play)
            modelMediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // On the first resume msec is still 0, so the player seeks to the start.
        modelMediaPlayer.seekTo(msec)
    }

    override fun onDestroy() {
        // Pending poll messages are cleared first, so handleMessage can never query a player that
        // has been released.
        mHandler.removeCallbacksAndMessages(null)
        modelMediaPlayer.release()
        super.onDestroy()
    }
    companion object {
        @JvmStatic
        fun show(context: Context, model: MediaModel) {
            // Passes the model under the AUDIO_MODEL extra.
            context.startActivity<ChangeSpeedActivity>(AUDIO_MODEL to model)
        }
    }
}
