// A small stand-in written for this project, replacing the RxFFmpeg library's subscriber: turns
// the end of the command into onFinish / onError(String).
package io.microshow.rxffmpeg;

import io.reactivex.rxjava3.subscribers.DisposableSubscriber;

public abstract class RxFFmpegSubscriber extends DisposableSubscriber<RxFFmpegProgress> {

    public abstract void onFinish();

    /** Never called: RxFFmpegInvoke reports no progress. */
    public abstract void onProgress(int progress, long progressTime);

    /**
     * Never called: dispose() (final in DisposableSubscriber) just ends the command. The app
     * disposes only when its screen is destroyed, when there is no one left to tell.
     */
    public abstract void onCancel();

    public abstract void onError(String message);

    @Override
    public void onNext(RxFFmpegProgress progress) {
    }

    @Override
    public void onComplete() {
        onFinish();
    }

    @Override
    public void onError(Throwable t) {
        onError(t.toString());
    }
}
