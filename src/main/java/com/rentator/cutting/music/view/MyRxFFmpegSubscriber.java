package com.rentator.cutting.music.view;

import android.app.Activity;

import io.microshow.rxffmpeg.RxFFmpegSubscriber;

/**
 * Hands an FFmpeg job's end (delivered on the main thread) to the screen's OnSaveListener:
 * finished to saveSuccess, error or cancel to saveFail. The screen disposes it when it is destroyed.
 */
public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {
    private OnSaveListener mListener;

    public MyRxFFmpegSubscriber(Activity activity) {
    }

    public MyRxFFmpegSubscriber setListener(OnSaveListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onFinish() {
        mListener.saveSuccess();
    }

    @Override
    public void onProgress(int progress, long progressTime) {
    }

    @Override
    public void onCancel() {
        mListener.saveFail();
    }

    @Override
    public void onError(String message) {
        mListener.saveFail();
    }
}
