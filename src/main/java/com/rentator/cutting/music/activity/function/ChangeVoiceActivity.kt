/*
 * Plays an audio file, lets the user try eight voice effects on it through FmodSound, record new
 * audio, and save the effected result. init loads the source path into orgAudio, and initView
 * wires a MediaPlayer for the unmodified sound and a grid of effect choices. Effects play from
 * tempAudio, a WAV path that is reused from a .wav source or made by an RxFFmpeg conversion. A
 * recording event swaps in a new source and resets the effect to position 0. Saving waits for the
 * video ad, then renders tempAudio with the checked effect into a new WAV file.
 */
package com.rentator.cutting.music.activity.function

import android.Manifest
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.SeekBar
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.demon.fmodsound.FmodSound
import com.demon.soundcoding.AmrToWav
import com.rentator.cutting.music.App
import com.rentator.cutting.music.R
import com.rentator.cutting.music.adapter.VoiceAdapter
import com.rentator.cutting.music.entity.MediaModel
import com.rentator.cutting.music.entity.event.RecordStopEvent
import com.rentator.cutting.music.util.FileUtils
import com.rentator.cutting.music.util.MediaUtils
import com.rentator.cutting.music.util.MyPermissionsUtils
import com.rentator.cutting.music.util.launchIO
import com.rentator.cutting.music.view.MyRxFFmpegSubscriber
import com.rentator.cutting.music.view.OnSaveListener
import com.rentator.cutting.music.view.record.AudioRecordDialog

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import java.io.IOException

import kotlinx.android.synthetic.main.activity_fun_change_voice.*
import kotlinx.coroutines.GlobalScope

import org.fmod.FMOD
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

/**
 * 变声器页面
 */
class ChangeVoiceActivity : BaseFunActivity() {

    override fun getContentViewId(): Int = R.layout.activity_fun_change_voice

    override fun init() {
        initTopBar(topBar, "变声")

        // Setup runs only when loadAudio() reports success, which also sets mAudio.
        if (loadAudio()) {
            // orgAudio must be set before initView, which hands it to the MediaPlayer as its data
            // source.
            orgAudio = mAudio.path
            FMOD.init(this)
            initView()
            showAd(bannerView)
        }
    }

    private fun initView() {
        modelMediaPlayer.setDataSource(orgAudio)
        modelMediaPlayer.isLooping = false
        modelMediaPlayer.prepare()
        modelMediaPlayer.setOnPreparedListener {
            tv_start_time.setText(R.string._00_00_00)
            // Seek bar units are player milliseconds, so a 90000 ms track gives max 90000 and a
            // progress value can go straight to seekTo.
            tv_end_time.text = MediaUtils.updateTime3(modelMediaPlayer.duration)
            sb_audio.max = modelMediaPlayer.duration
        }
        modelMediaPlayer.setOnCompletionListener {
            ib_play.setImageResource(R.mipmap.ic_play)
        }
        ib_play.setOnClickListener {
            // FMOD playback is stopped first so the effected sound and the plain MediaPlayer never
            // play together.
            if (FmodSound.isPlaying()) {
                FmodSound.stopPlay()
            }
            if (modelMediaPlayer.isPlaying) {
                ib_play.setImageResource(R.mipmap.ic_play)
                modelMediaPlayer.pause()
            } else {
                ib_play.setImageResource(R.mipmap.ic_pause)
                modelMediaPlayer.start()
                // Starts the handler loop, which updates the bar only while the player keeps
                // playing.
                mHandler.start()
            }
        }
        sb_audio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The seek is applied only when the drag ends, not on every progress change.
                modelMediaPlayer.seekTo(sb_audio.progress)
                tv_start_time.text = MediaUtils.updateTime3(sb_audio.progress)
            }
        })
        adapter = VoiceAdapter(arrayListOf("正常", "搞笑", "大叔", "萝莉", "机器人", "空灵", "混合", "恐怖"))
        // Both players are paused before switching; position 0 only moves the check mark, and any
        // other effect needs a WAV in tempAudio.
        adapter.setOnItemClickListener { _, _, position ->
            if (modelMediaPlayer.isPlaying) {
                ib_play.setImageResource(R.mipmap.ic_play)
                modelMediaPlayer.pause()
            }
            if (FmodSound.isPlaying()) {
                FmodSound.stopPlay()
            }
            adapter.updateCheck(position)
            if (position != 0) {
                if (tempAudio.isEmpty()) {
                    // A .wav source is used directly, so tempAudio can equal orgAudio; the delete
                    // calls later compare the two before removing tempAudio.
                    if (orgAudio.endsWith(".wav")) {
                        tempAudio = orgAudio
                        GlobalScope.launchIO { FmodSound.playSound(tempAudio, position) }
                    } else {
                        // Conversion is asynchronous; its success callback starts playback with
                        // the check position set just above.
                        changeWav()
                    }
                } else {
                    GlobalScope.launchIO {
                        FmodSound.playSound(tempAudio, position)
                    }
                }

            }
        }
        recycler_voice.layoutManager = GridLayoutManager(this, 4)
        recycler_voice.adapter = adapter

        (recycler_voice.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        ib_record.setOnClickListener {
            MyPermissionsUtils.requestPermissionsTurn(this@ChangeVoiceActivity, object : MyPermissionsUtils.HavePermissionListener {
                override fun havePermission() {
                    record()
                }
            }, Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * tempAudio gets its random .wav path before ffmpeg runs, and ffmpeg takes the output format
     * from that extension.
     */
    fun changeWav() {
        showLoadingC("处理中...")
        tempAudio = App.getContext().audioPath + "/" + FileUtils.getRandomFileName() + ".wav"
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        commands.append(orgAudio)
        commands.append(tempAudio)
        myRxFFmpegSubscriber = MyRxFFmpegSubscriber(this)
            .setListener(object : OnSaveListener {
                override fun saveSuccess() {
                    hideLoading()
                    GlobalScope.launchIO {
                        FmodSound.playSound(tempAudio, adapter.checkPosition)
                    }
                }

                // Clearing tempAudio makes the next effect click try the conversion again instead
                // of playing a missing file.
                override fun saveFail() {
                    hideLoading()
                    MediaUtils.deleteAudio(this@ChangeVoiceActivity, tempAudio)
                    FileUtils.delFile(tempAudio)
                    tempAudio = ""
                    showNormalTip(topBar, "处理失败，可能格式不支持或已处理过！")
                }
            })
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commands.build())
            .safeSubscribe(myRxFFmpegSubscriber)
    }

    /**
     * Both players are stopped before the recording dialog opens.
     */
    fun record() {
        if (FmodSound.isPlaying()) {
            FmodSound.stopPlay()
        }
        if (modelMediaPlayer.isPlaying) {
            ib_play.setImageResource(R.mipmap.ic_play)
            modelMediaPlayer.pause()
        }
        AudioRecordDialog(this@ChangeVoiceActivity).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun doRecordStopEvent(event: RecordStopEvent) {
        println("doRecordStopEvent: ${event.path}")
        val oldAudio = orgAudio
        orgAudio = event.path
        // tempAudio may point at the source audio itself, which must not be deleted
        if (tempAudio != oldAudio) FileUtils.delFile(tempAudio)
        MediaUtils.refreshSystemMedia(App.getContext(), orgAudio)
        // A .wav recording is used as is; other formats go through AmrToWav, which runs here on
        // the main thread.
        tempAudio = if (orgAudio.endsWith(".wav")) {
            orgAudio
        } else AmrToWav.makeAmrToWav(orgAudio, false)
        // reset is needed before a prepared MediaPlayer can take a new data source.
        modelMediaPlayer.reset()
        modelMediaPlayer.setDataSource(orgAudio)
        modelMediaPlayer.prepare()
        // The new audio has no effect applied yet, so the effect choice goes back to position 0.
        adapter.updateCheck(0) //如果修改了音频，变声重置
    }

    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume; 0 until the
     * first pause.
     */
    private var msec = 0
    override fun onResume() {
        super.onResume()
        modelMediaPlayer.seekTo(msec)
    }

    override fun doSave() {
        // Position 0 is the unmodified sound, so there is nothing to save; otherwise saving
        // continues in adCloseCallBack after the ad.
        if (adapter.checkPosition == 0) {
            showNormalTip(topBar, "没有变声，无需保存！")
        } else {
            showVideoAd(false, false)
        }
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        showLoadingC("处理中...")
        GlobalScope.launchIO {
            // Each save writes to a new random file name, so a save does not overwrite an earlier
            // one.
            val path = App.getContext().audioPath + "/" + FileUtils.getRandomFileName() + ".wav"
            FmodSound.saveSoundAsync(
                tempAudio,
                adapter.checkPosition,
                path,
                object : FmodSound.ISaveSoundListener {
                    override fun onFinish(inputPath: String, outPath: String, resultCode: Int) {
                        // The listener's UI work is posted to the main thread; after a successful
                        // save the activity closes.
                        runOnUiThread {
                            hideLoading()
                            MediaUtils.refreshSystemMedia(this@ChangeVoiceActivity, outPath)
                            Toast.makeText(this@ChangeVoiceActivity, "音频已保存~", Toast.LENGTH_SHORT)
                                .show()
                            finish()
                        }
                    }

                    override fun onError(err: String?) {
                        // The output file is removed on error before the tip is shown.
                        FileUtils.delFile(path)
                        runOnUiThread {
                            hideLoading()
                            showErrorTip(topBar, "变声失败:$err")
                        }
                    }
                })
        }
    }

    override fun onPause() {
        if (FmodSound.isPlaying()) {
            FmodSound.stopPlay()
        }
        // The position is saved, playing or paused; onResume seeks back to it.
        msec = modelMediaPlayer.currentPosition
        if (modelMediaPlayer.isPlaying) {
            ib_play.setImageResource(R.mipmap.ic_play)
            modelMediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // FMOD is closed, pending handler messages are dropped and the player is released before
        // tempAudio is removed.
        FMOD.close()
        mHandler.removeCallbacksAndMessages(null)
        modelMediaPlayer.release()
        // tempAudio may point at the source audio itself, which must not be deleted
        if (tempAudio != orgAudio) FileUtils.delFile(tempAudio)
        super.onDestroy()
    }

    /**
     * Set in initView; checkPosition holds the chosen effect, with 0 meaning no effect.
     */
    lateinit var adapter: VoiceAdapter
    /**
     * Plays only the unmodified orgAudio; effected sound goes through FmodSound.
     */
    internal val modelMediaPlayer = MediaPlayer()
    /**
     * A self-repeating main-thread loop: each message updates the bar and time, then posts the
     * runnable 50 ms later, about 20 updates a second. The loop stops once the player is not
     * playing, and ib_play starts it again.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (modelMediaPlayer.isPlaying) {
                sb_audio.progress = modelMediaPlayer.currentPosition
                tv_start_time.text = MediaUtils.updateTime3(sb_audio.progress)
                postDelayed(runnable, 50) //延迟50毫秒
            }
        }

        //通知Handler执行
        fun start() {
            // The message code 0 is not checked in handleMessage; any message runs one update.
            sendEmptyMessage(0)
        }

        //利用Runnable实现循环
        private val runnable = Runnable {
            //Handler收到消息后再发送消息给自己
            start()
        }
    }
    /**
     * Path of the current source audio, replaced when a recording finishes.
     */
    internal var orgAudio = ""
    /**
     * WAV path that FMOD plays and saves from; empty means none has been made yet, and it may be
     * the same path as orgAudio.
     */
    internal var tempAudio = ""

    companion object {
        @JvmStatic
        fun show(context: Context, model: MediaModel) {
            // Starts the screen with the model passed as an extra under the AUDIO_MODEL key.
            context.startActivity<ChangeVoiceActivity>(AUDIO_MODEL to model)
        }
    }

}
