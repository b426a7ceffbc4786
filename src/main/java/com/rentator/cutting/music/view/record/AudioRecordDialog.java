package com.rentator.cutting.music.view.record;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rentator.cutting.music.App;
import com.rentator.cutting.music.R;
import com.rentator.cutting.music.entity.event.RecordStopEvent;
import com.rentator.cutting.music.util.FileUtils;
import com.rentator.cutting.music.util.MediaUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Records from the microphone into a new AMR file in the app's audio folder. The button starts
 * recording, then stops it: the file is posted as a RecordStopEvent and the dialog closes.
 * Cancelling (button or back key) discards a recording in progress.
 */
public class AudioRecordDialog extends Dialog {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRecorder mRecorder;
    private String mPath;
    private long mStartTime;

    private TextView tvTime;
    private TextView tvHint;
    private Button btnRecord;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            tvTime.setText(MediaUtils.updateTime3((int) (SystemClock.elapsedRealtime() - mStartTime)));
            mHandler.postDelayed(this, 1000);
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
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8f);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        tvTime = findViewById(R.id.tv_record_time);
        tvHint = findViewById(R.id.tv_record_hint);
        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(v -> {
            if (mRecorder == null) {
                start();
            } else {
                stop();
            }
        });
        findViewById(R.id.btn_record_cancel).setOnClickListener(v -> dismiss());
        // Any close other than stop (cancel, back key) throws the unfinished recording away.
        setOnDismissListener(dialog -> discard());
    }

    private void start() {
        mPath = App.getContext().getAudioPath() + "/" + FileUtils.getRandomFileName() + ".amr";
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(mPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            FileUtils.delFile(mPath);
            mPath = null;
            Toast.makeText(getContext(), "无法录音，请检查麦克风权限", Toast.LENGTH_SHORT).show();
            return;
        }
        mRecorder = recorder;
        mStartTime = SystemClock.elapsedRealtime();
        tvTime.setText(MediaUtils.updateTime3(0));
        tvHint.setText("录音中…");
        btnRecord.setText("停止录音");
        mHandler.postDelayed(mTicker, 1000);
    }

    private void stop() {
        mHandler.removeCallbacks(mTicker);
        MediaRecorder recorder = mRecorder;
        mRecorder = null;
        String path = mPath;
        mPath = null;
        boolean ok = true;
        try {
            recorder.stop();
        } catch (Exception e) {
            // stop() fails when nothing was recorded, e.g. right after start.
            ok = false;
        } finally {
            recorder.release();
        }
        if (ok) {
            EventBus.getDefault().post(new RecordStopEvent(path));
        } else {
            FileUtils.delFile(path);
            Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    private void discard() {
        mHandler.removeCallbacks(mTicker);
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception ignored) {
            }
            mRecorder.release();
            mRecorder = null;
            FileUtils.delFile(mPath);
            mPath = null;
        }
    }
}
