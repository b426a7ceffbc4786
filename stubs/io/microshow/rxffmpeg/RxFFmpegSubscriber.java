// A small stand-in written for this project, replacing the RxFFmpeg library's subscriber: turns
// the progress stream into onProgress / onFinish / onError(String), and dispose() into onCancel().
package io.microshow.rxffmpeg;

import io.reactivex.rxjava3.subscribers.DisposableSubscriber;

public abstract class RxFFmpegSubscriber extends DisposableSubscriber<RxFFmpegProgress> {

    private volatile boolean terminated;

    public abstract void onFinish();

    /** @param progress percent done, -1 if unknown; @param progressTime output position in ms */
    public abstract void onProgress(int progress, long progressTime);

    /** Called once when the subscriber is disposed before the command ended. */
    public abstract void onCancel();

    public abstract void onError(String message);

    @Override
    protected void onStart() {
        // DisposableSubscriber.dispose() is final, so the runner's cancel hook calls onCancel().
        CancelHook hook = RxFFmpegInvoke.SUBSCRIBING.get();
        if (hook != null) {
            RxFFmpegInvoke.SUBSCRIBING.remove();
            hook.subscriber = this;
        }
        super.onStart();
    }

    @Override
    public void onNext(RxFFmpegProgress progress) {
        onProgress(progress.progress, progress.progressTime);
    }

    @Override
    public void onComplete() {
        terminated = true;
        onFinish();
    }

    @Override
    public void onError(Throwable t) {
        terminated = true;
        onError(t.getMessage() != null ? t.getMessage() : t.toString());
    }

    /** Links one subscription's cancellation to its subscriber. */
    static final class CancelHook {
        volatile RxFFmpegSubscriber subscriber;

        void cancelled() {
            RxFFmpegSubscriber s = subscriber;
            if (s != null && !s.terminated) {
                s.terminated = true;
                s.onCancel();
            }
        }
    }
}
