package com.rentator.cutting.music.view.record;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.rentator.cutting.music.App;
import com.rentator.cutting.music.R;
import com.rentator.cutting.music.entity.event.RecordStopEvent;
import com.rentator.cutting.music.util.FileUtils;
import com.rentator.cutting.music.util.MediaUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * Records from the microphone into a new AMR file in the app's audio folder. The button starts
 * recording, then stops it: the file is posted as a RecordStopEvent and the dialog closes.
 * Any other close (cancel button, back key) discards a recording in progress.
 */
public class AudioRecordDialog extends Dialog {
    private MediaRecorder mRecorder;
    private String mPath;
    private long mStartTime;

    private TextView tvTime;
    private Button btnRecord;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            tvTime.setText(MediaUtils.updateTime3((int) (SystemClock.elapsedRealtime() - mStartTime)));
            tvTime.postDelayed(this, 1000);
        }
    };

    public AudioRecordDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_audio_record);
        setCanceledOnTouchOutside(false);
        tvTime = findViewById(R.id.tv_record_time);
        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(v -> {
            if (mRecorder == null) {
                start();
            } else {
                stop();
            }
        });
        findViewById(R.id.btn_record_cancel).setOnClickListener(v -> dismiss());
        setOnDismissListener(dialog -> {
            tvTime.removeCallbacks(mTicker);
            if (mRecorder != null) {
                mRecorder.release();
                FileUtils.delFile(mPath);
            }
        });
    }

    private void start() {
        mPath = App.getContext().getAudioPath() + "/" + FileUtils.getRandomFileName() + ".amr";
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(mPath);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            // The microphone could not be opened: the dismiss listener drops the recorder.
            dismiss();
            return;
        }
        mRecorder.start();
        mStartTime = SystemClock.elapsedRealtime();
        btnRecord.setText("停止录音");
        tvTime.postDelayed(mTicker, 1000);
    }

    private void stop() {
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before anything was recorded: nothing to hand on.
            dismiss();
            return;
        }
        mRecorder.release();
        mRecorder = null;
        EventBus.getDefault().post(new RecordStopEvent(mPath));
        dismiss();
    }
}
