/*
 * Trim screen: a MediaPlayer plays the chosen audio while two draggable handles over the waveform
 * set startTime and endTime in milliseconds, which the time labels and the playback loop both
 * read. Handle positions become times through startTimeAt and endTimeAt, with rightCutX, the right
 * handle's starting x, as the full width. Play starts the player and a main-thread Handler that
 * checks the position every 50 ms and rewinds to startTime once endTime is passed. doSave shows a
 * video ad, and the cut itself runs in adCloseCallBack, where ffmpeg copies the selected span into
 * a new file in the audio folder.
 */
package com.rentator.cutting.music.activity.function

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.widget.RelativeLayout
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
import kotlinx.android.synthetic.main.activity_fun_cutter.*
import org.jetbrains.anko.startActivity
import java.io.File

/**
 * 裁剪：两个拖动手柄选出 startTime..endTime，保存时用 ffmpeg 剪出这一段。
 */
class CutterActivity : BaseFunActivity() {

    /**
     * Owned by this screen: prepared in initView and released in onDestroy.
     */
    private val modelMediaPlayer: MediaPlayer = MediaPlayer()

    /** 裁剪起止（毫秒） */
    var startTime = 0
    /**
     * Set to the full duration in the prepared callback, so before any drag the selection is the
     * whole file.
     */
    var endTime = 0

    /** 左右裁剪边界（左手柄的最左 x、右手柄的最右 x） */
    private var leftCutX = 0f
    /**
     * Both are read once after the first layout and then stay fixed; rightCutX is also the divisor
     * in startTimeAt and endTimeAt.
     */
    private var rightCutX = 0f

    // Polls every 50 ms while playing; past endTime the player pauses and rewinds to startTime.
    private val mHandler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Polling continues only while playing and still short of endTime; a user pause or the
            // end of the file both fall into the else branch.
            if (modelMediaPlayer.isPlaying && modelMediaPlayer.currentPosition < endTime) {
                postDelayed(runnable, 50)
            } else {
                if (modelMediaPlayer.isPlaying) modelMediaPlayer.pause()
                // Seeking to startTime even after a user pause means the next Play starts again
                // from the cut start, not from where it stopped.
                modelMediaPlayer.seekTo(startTime)
                ib_play.setImageResource(R.mipmap.ic_play)
            }
        }

        // Re-sends message 0 so the check in handleMessage runs again after the delay.
        private val runnable = Runnable { start() }

        fun start() {
            sendEmptyMessage(0)
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_fun_cutter

    override fun init() {
        initTopBar(topBar, "裁剪")
        if (loadAudio()) {
            initView()
            showAd(bannerView)
        }
    }

    private fun initView() {
        modelMediaPlayer.setOnPreparedListener {
            // For example, a 3:25 file gives endTime 205000, and the cut length shown is built
            // from 205 and 0 seconds.
            endTime = modelMediaPlayer.duration
            tv_end_time.text = MediaUtils.updateTime3(endTime)
            tv_cut_time.text = MediaUtils.formatTimeUnit1("裁剪时长：", endTime / 1000, startTime / 1000)
        }
        modelMediaPlayer.setOnCompletionListener { ib_play.setImageResource(R.mipmap.ic_play) }
        modelMediaPlayer.setDataSource(mAudio.path)
        // The listeners are set before prepare() so endTime is filled from the prepared callback.
        modelMediaPlayer.prepare()

        // Handle widths are known after the first layout; half a handle of margin lines the bars
        // up with the handle centres.
        iv_cutter_left.post {
            val half = iv_cutter_left.width / 2
            val waveParams = iv_cutter_audio.layoutParams as RelativeLayout.LayoutParams
            waveParams.marginStart = half
            waveParams.marginEnd = half
            iv_cutter_audio.layoutParams = waveParams
            val bgParams = v_cutter_audio_bg.layoutParams as RelativeLayout.LayoutParams
            bgParams.height = iv_cutter_audio.height
            bgParams.marginStart = half
            bgParams.marginEnd = half
            v_cutter_audio_bg.layoutParams = bgParams
            val cutParams = v_cutter_audio_bg_cut.layoutParams as RelativeLayout.LayoutParams
            cutParams.height = iv_cutter_audio.height
            cutParams.marginStart = -half
            cutParams.marginEnd = half
            v_cutter_audio_bg_cut.layoutParams = cutParams
            // These starting positions are the drag limits: the left handle can't go left of
            // leftCutX and the right one can't go right of rightCutX.
            leftCutX = iv_cutter_left.x
            rightCutX = iv_cutter_right.x
        }

        var lastLeftX = 0f
        iv_cutter_left.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // The down point is not updated during the move because the handle moves under the
                // finger, so event.x stays relative to the same grab spot.
                lastLeftX = event.x
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                // event.x is relative to the handle, so its offset from the down point is the drag.
                val moveX = event.x - lastLeftX
                // Clamped between leftCutX and one handle width before the right handle, so the
                // handles never overlap; e.g. with the right handle at 600 and handles 40 wide,
                // the left one stops at 560.
                iv_cutter_left.x = when {
                    iv_cutter_left.x + moveX < leftCutX -> leftCutX
                    iv_cutter_left.x + moveX > iv_cutter_right.x - iv_cutter_left.width -> iv_cutter_right.x - iv_cutter_left.width
                    else -> iv_cutter_left.x + moveX
                }
                v_cutter_audio_bg_cut.x = iv_cutter_left.x + iv_cutter_left.width / 2
                updateCutWidth()
                // For example, x 150 with rightCutX 600 and a 200000 ms duration gives 150 / 600 *
                // 200000 = 50000 ms.
                startTime = startTimeAt(iv_cutter_left.x, rightCutX, modelMediaPlayer.duration)
                tv_start_time.text = MediaUtils.updateTime3(startTime)
                tv_cut_time.text = MediaUtils.formatTimeUnit1("裁剪时长：", endTime / 1000, startTime / 1000)
                // Seeking here previews the new start point straight away.
                modelMediaPlayer.seekTo(startTime)
            }
            true
        }
        var lastRightX = 0f
        iv_cutter_right.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                lastRightX = event.x
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                val moveX = event.x - lastRightX
                iv_cutter_right.x = when {
                    iv_cutter_right.x + moveX > rightCutX -> rightCutX
                    // This mirrors the left clamp: never left of the left handle's right edge and
                    // never past the right handle's starting x.
                    iv_cutter_right.x + moveX < iv_cutter_left.x + iv_cutter_left.width -> iv_cutter_left.x + iv_cutter_left.width
                    else -> iv_cutter_right.x + moveX
                }
                updateCutWidth()
                // For example, the right handle at 450 with rightCutX 600 and 200000 ms gives
                // 200000 - 150 / 600 * 200000 = 150000 ms.
                endTime = endTimeAt(iv_cutter_right.x, rightCutX, modelMediaPlayer.duration)
                tv_end_time.text = MediaUtils.updateTime3(endTime)
                tv_cut_time.text = MediaUtils.formatTimeUnit1("裁剪时长：", endTime / 1000, startTime / 1000)
            }
            true
        }

        ib_play.setOnClickListener {
            if (modelMediaPlayer.isPlaying) {
                ib_play.setImageResource(R.mipmap.ic_play)
                modelMediaPlayer.pause()
            } else {
                ib_play.setImageResource(R.mipmap.ic_pause)
                modelMediaPlayer.start()
                // Starts the 50 ms check so that playback stops and rewinds at endTime.
                mHandler.start()
            }
        }
    }

    private fun updateCutWidth() {
        val params = v_cutter_audio_bg_cut.layoutParams as RelativeLayout.LayoutParams
        // The highlighted bar spans from the left handle's x to the right handle's x.
        params.width = (iv_cutter_right.x - iv_cutter_left.x).toInt()
        v_cutter_audio_bg_cut.layoutParams = params
    }

    override fun doSave() {
        // The trim itself runs in adCloseCallBack below.
        showVideoAd(true, true)
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        showLoadingC("处理中...")
        // The output keeps the source's extension so ffmpeg picks the same container from the file
        // name, under a random name in the audio folder.
        val out = App.getContext().audioPath + "/" + FileUtils.getRandomFileName() + "." + File(mAudio.path).extension
        val commands = RxFFmpegCommandList()
        // -ss before -i seeks in the input, and -t is a length in seconds rather than an end time;
        // e.g. 12500..30000 ms gives -ss 12.5 -t 17.5.
        commands.append("-ss")
        commands.append((startTime / 1000.0).toString())
        commands.append("-t")
        commands.append(((endTime - startTime) / 1000.0).toString())
        commands.append("-i")
        commands.append(mAudio.path)
        commands.append(out)
        myRxFFmpegSubscriber = MyRxFFmpegSubscriber(this)
                .setListener(object : OnSaveListener {
                    override fun saveSuccess() {
                        hideLoading()
                        MediaUtils.refreshSystemMedia(this@CutterActivity, out)
                        Toast.makeText(this@CutterActivity, "音频已保存~", Toast.LENGTH_SHORT).show()
                        finish()
                    }

                    override fun saveFail() {
                        hideLoading()
                        // A failed run may leave a partial output file, so it is removed.
                        MediaUtils.deleteAudio(this@CutterActivity, out)
                        showNormalTip(topBar, "处理失败，可能格式不支持或已处理过！")
                    }
                })
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commands.build())
                .safeSubscribe(myRxFFmpegSubscriber)
    }

    private var msec = 0
    override fun onPause() {
        // The position is kept so that onResume returns the player to it.
        msec = modelMediaPlayer.currentPosition
        if (modelMediaPlayer.isPlaying) {
            ib_play.setImageResource(R.mipmap.ic_play)
            modelMediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        modelMediaPlayer.seekTo(msec)
    }

    override fun onDestroy() {
        // Pending checks are dropped before release because handleMessage calls the player.
        mHandler.removeCallbacksAndMessages(null)
        modelMediaPlayer.release()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun show(context: Context, model: MediaModel) {
            // The model travels as an extra under AUDIO_MODEL.
            context.startActivity<CutterActivity>(AUDIO_MODEL to model)
        }

        /** Left handle at x: its share of rightCutX of the duration. */
        @JvmStatic
        fun startTimeAt(leftX: Float, rightCutX: Float, duration: Int): Int = (leftX / rightCutX * duration).toInt()

        /** Right handle at x: counted back from the end by the share right of the handle. */
        @JvmStatic
        fun endTimeAt(rightX: Float, rightCutX: Float, duration: Int): Int =
                duration - ((rightCutX - rightX) / rightCutX * duration).toInt()
    }
}
