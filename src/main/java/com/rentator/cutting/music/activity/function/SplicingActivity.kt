/*
 * Lets the user preview the first two loaded clips on separate players and seek bars, then joins
 * every loaded clip, in order, into one MP3. Each play button pauses the other player before
 * toggling its own. A main-looper handler then polls that player's position every 50 ms while it
 * plays. Saving starts when the ad closes: change converts the clips one at a time into cache temp
 * files and chains to the next index on success, and after the last one splicing concatenates
 * them. Temp files are deleted after both success and failure.
 */
package com.rentator.cutting.music.activity.function

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.SeekBar
import com.rentator.cutting.music.App
import com.rentator.cutting.music.R
import com.rentator.cutting.music.entity.MediaModel
import com.rentator.cutting.music.util.FileUtils
import com.rentator.cutting.music.util.MediaUtils
import com.rentator.cutting.music.view.MyRxFFmpegSubscriber
import com.rentator.cutting.music.view.OnSaveListener
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import kotlinx.android.synthetic.main.activity_fun_splicing.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class SplicingActivity : BaseFunActivity() {

    companion object {
        @JvmStatic
        fun show(context: Context, model: ArrayList<MediaModel>) {
            // The clip list is passed as an intent extra under the AUDIO_MODELS key.
            context.startActivity<SplicingActivity>(AUDIO_MODELS to model)
        }
    }

    override fun init() {
        initTopBar(topBar, "拼接")
        // The view setup and the banner ad run only when loadAudios returns true.
        if (loadAudios()) {
            initView()

            showAd(bannerView)
        }
    }

    private fun initView() {
        // Indexes 0 and 1 are read directly, so this needs at least two clips; with fewer, the
        // indexing throws.
        modelMediaPlayer.setDataSource(mAudios[0].path)
        modelMediaPlayer.isLooping = false
        modelMediaPlayer.prepare()
        modelMediaPlayer.setOnPreparedListener {
            tv_end_time.text = MediaUtils.updateTime3(modelMediaPlayer.duration)
            sb_audio.max = modelMediaPlayer.duration
        }
        // Only the icon is reset here; the polling loop stops by itself once isPlaying turns
        // false.
        modelMediaPlayer.setOnCompletionListener { ib_play.setImageResource(R.mipmap.ic_play) }
        //开始或暂停播放
        ib_play.setOnClickListener {
            // Pausing the other player first keeps at most one clip audible at a time.
            if (modelMediaPlayer1.isPlaying) {
                ib_play1.setImageResource(R.mipmap.ic_play)
                modelMediaPlayer1.pause()
            }

            if (modelMediaPlayer.isPlaying) {
                ib_play.setImageResource(R.mipmap.ic_play)
                modelMediaPlayer.pause()
            } else {
                ib_play.setImageResource(R.mipmap.ic_pause)
                modelMediaPlayer.start()
                // This starts the position-polling loop, which ends whenever playback stops, so
                // every resume needs a new start call.
                mHandler.start()
            }
        }
        sb_audio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // The player seeks only when the drag ends, so the handler's progress updates during a
            // drag never move playback.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                //滑动拖动条改变时的回调
                modelMediaPlayer.seekTo(sb_audio.progress)
                tv_start_time.text = MediaUtils.updateTime3(sb_audio.progress)
            }
        })

        modelMediaPlayer1.setDataSource(mAudios[1].path)
        modelMediaPlayer1.isLooping = false
        modelMediaPlayer1.prepare()
        modelMediaPlayer1.setOnPreparedListener {
            tv_end_time1.text = MediaUtils.updateTime3(modelMediaPlayer1.duration)
            sb_audio1.max = modelMediaPlayer1.duration
        }
        modelMediaPlayer1.setOnCompletionListener { ib_play1.setImageResource(R.mipmap.ic_play) }
        //开始或暂停播放
        ib_play1.setOnClickListener {
            if (modelMediaPlayer.isPlaying) {
                ib_play.setImageResource(R.mipmap.ic_play)
                modelMediaPlayer.pause()
            }

            if (modelMediaPlayer1.isPlaying) {
                ib_play1.setImageResource(R.mipmap.ic_play)
                modelMediaPlayer1.pause()
            } else {
                ib_play1.setImageResource(R.mipmap.ic_pause)
                modelMediaPlayer1.start()
                mHandler1.start()
            }
        }
        sb_audio1.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                //滑动拖动条改变时的回调
                modelMediaPlayer1.seekTo(sb_audio1.progress)
                tv_start_time1.text = MediaUtils.updateTime3(sb_audio1.progress)
            }
        })
    }

    override fun getContentViewId(): Int = R.layout.activity_fun_splicing

    override fun doSave() {
        // The splice itself begins in adCloseCallBack, not here.
        showVideoAd(true, true)
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()

        showLoadingC("拼接中...")
        // Clearing first stops a repeated save from adding old paths to the concat list.
        tempPaths.clear()
        change(0)
    }

    /**
     * This converts clip `position` to temp{position}.mp3 and then recurses. With three clips: 0,
     * 1 and 2 each write a temp file, then i becomes 3, which is >= 3, so splicing runs. No codec
     * is given, so FFmpeg picks the output format from the .mp3 extension. That gives every temp
     * file the same format before the stream-copy concat.
     */
    fun change(position: Int) {
        val tempPath = "${App.getContext().cacheTempPath}/temp${position}.mp3"
        // The path is recorded before the command runs, so failure cleanup also removes a partly
        // written file.
        tempPaths.add(tempPath)
        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        commandList.append(mAudios[position].path)
        commandList.append(tempPath)
        // The subscriber is replaced on every step; each listener decides whether to continue the
        // chain.
        myRxFFmpegSubscriber = MyRxFFmpegSubscriber(this).setListener(object : OnSaveListener {
            override fun saveSuccess() {

                val i = position + 1
                if (i >= mAudios.size) {
                    splicing()
                } else {
                    change(i)
                }
            }

            override fun saveFail() {
                // File deletion runs off the main thread, and the UI calls are posted back to it.
                Thread {
                    tempPaths.forEach { FileUtils.delFile(it) }

                    runOnUiThread {
                        hideLoading()
                        showNormalTip(topBar, "拼接失败，可能格式不支持或已处理过！")
                    }
                }.start()
            }
        })
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build()).safeSubscribe(myRxFFmpegSubscriber)
    }

    fun splicing() {
        val outFilePath =
            "${App.getContext().audioPath}/${FileUtils.getRandomFileName()}.mp3"
        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        val sb = StringBuffer()
        sb.append("concat:")
        // The order of tempPaths follows mAudios, so the output keeps the clips in list order.
        tempPaths.forEach { s ->
            sb.append(s).append("|")
        }
        // This drops the trailing separator, e.g. "concat:a|b|" becomes "concat:a|b". tempPaths is
        // never empty here, because splicing runs only after at least one conversion has
        // succeeded.
        val substring = sb.substring(0, sb.length - 1)
        commandList.append(substring)
        // Stream copy joins the temp files without encoding them again.
        commandList.append("-acodec")
        commandList.append("copy")
        commandList.append(outFilePath)
        myRxFFmpegSubscriber = MyRxFFmpegSubscriber(this).setListener(object : OnSaveListener {
            override fun saveSuccess() {
                Thread {
                    tempPaths.forEach { FileUtils.delFile(it) }

                    runOnUiThread {
                        hideLoading()
                        // The media store is refreshed so the new file appears to media queries
                        // before the screen closes.
                        MediaUtils.refreshSystemMedia(this@SplicingActivity, outFilePath)
                        toast("音频已保存~")
                        finish()
                    }
                }.start()
            }

            override fun saveFail() {
                Thread {
                    tempPaths.forEach { FileUtils.delFile(it) }

                    runOnUiThread {
                        hideLoading()
                        // On failure, any media entry and the partial output file are both
                        // removed.
                        MediaUtils.deleteAudio(
                            this@SplicingActivity,
                            outFilePath
                        )
                        FileUtils.delFile(outFilePath)
                        showNormalTip(topBar, "拼接失败，可能格式不支持或已处理过！")
                    }
                }.start()
            }
        })
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build()).safeSubscribe(myRxFFmpegSubscriber)
    }

    /**
     * The handler runs on the main looper so it can update views. Each message sets the seek bar
     * and time label, then posts the runnable 50 ms later, and the runnable sends the next
     * message. The loop ends on the first message that finds the player stopped.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {

        private val runnable: Runnable = Runnable { start() }

        fun start() {
            sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {
            if (modelMediaPlayer.isPlaying) {
                sb_audio.progress = modelMediaPlayer.currentPosition
                tv_start_time.text = MediaUtils.updateTime3(sb_audio.progress)
                postDelayed(runnable, 50)
            }
        }
    }

    /**
     * Same polling loop as mHandler, for the second player and its seek bar.
     */
    private val mHandler1 = object : Handler(Looper.getMainLooper()) {

        private val runnable: Runnable = Runnable { start() }

        fun start() {
            sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {
            if (modelMediaPlayer1.isPlaying) {
                sb_audio1.progress = modelMediaPlayer1.currentPosition
                tv_start_time1.text = MediaUtils.updateTime3(sb_audio1.progress)
                postDelayed(runnable, 50)
            }
        }
    }

    val modelMediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Position saved in onPause and restored by onResume for the first player; msec1 does the same
     * for the second.
     */
    private var msec: Int = 0

    val modelMediaPlayer1: MediaPlayer = MediaPlayer()
    private var msec1: Int = 0

    /**
     * Intermediate cache files, filled by change and consumed by splicing.
     */
    val tempPaths = arrayListOf<String>()

    override fun onResume() {
        super.onResume()
        modelMediaPlayer.seekTo(msec)
        modelMediaPlayer1.seekTo(msec1)
    }

    override fun onDestroy() {
        // Pending polls are removed before release so that none reads a released player.
        mHandler.removeCallbacksAndMessages(null)
        mHandler1.removeCallbacksAndMessages(null)
        modelMediaPlayer.release()
        modelMediaPlayer1.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Each player's position is saved, playing or paused, and onResume seeks back to it.
        msec = modelMediaPlayer.currentPosition
        msec1 = modelMediaPlayer1.currentPosition
        // The icon is reset so the button shows the paused state when the screen returns.
        if (modelMediaPlayer.isPlaying) {
            ib_play.setImageResource(R.mipmap.ic_play)
            modelMediaPlayer.pause()
        }
        if (modelMediaPlayer1.isPlaying) {
            ib_play1.setImageResource(R.mipmap.ic_play)
            modelMediaPlayer1.pause()
        }
        super.onPause()
    }
}
