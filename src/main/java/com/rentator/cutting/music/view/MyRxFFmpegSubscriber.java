package com.rentator.cutting.music.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import io.microshow.rxffmpeg.RxFFmpegSubscriber;

/**
 * Hands an FFmpeg job's end to the screen's OnSaveListener on the main thread: finished to
 * saveSuccess, error or cancel to saveFail. Nothing is called once the screen is gone.
 */
public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {
    private final WeakReference<Activity> mActivity;
    private OnSaveListener mListener;

    public MyRxFFmpegSubscriber(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public MyRxFFmpegSubscriber setListener(OnSaveListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onFinish() {
        deliver(true);
    }

    @Override
    public void onProgress(int progress, long progressTime) {
    }

    @Override
    public void onCancel() {
        deliver(false);
    }

    @Override
    public void onError(String message) {
        deliver(false);
    }

    private void deliver(boolean success) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> deliver(success));
            return;
        }
        Activity activity = mActivity.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || mListener == null) {
            return;
        }
        if (success) {
            mListener.saveSuccess();
        } else {
            mListener.saveFail();
        }
    }
}
