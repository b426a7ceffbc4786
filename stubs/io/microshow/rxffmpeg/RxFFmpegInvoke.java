// A small stand-in written for this project, replacing the RxFFmpeg library's runner: the command
// runs as the machine's ffmpeg program on the IO scheduler, results come on the main thread.
package io.microshow.rxffmpeg;

import java.io.File;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class RxFFmpegInvoke {

    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /**
     * Runs {@code command} (as built by RxFFmpegCommandList). No progress items are emitted: exit
     * code 0 completes, any other ends with an error; cancelling (dispose) kills the process.
     */
    public Flowable<RxFFmpegProgress> runCommandRxJava(String[] command) {
        return Flowable.<RxFFmpegProgress>create(emitter -> run(command, emitter), BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void run(String[] command, FlowableEmitter<RxFFmpegProgress> emitter) {
        try {
            // ffmpeg's console output is not read, so it goes nowhere.
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(new File("/dev/null"))
                    .start();
            emitter.setCancellable(process::destroy);
            int code = process.waitFor();
            if (code == 0) {
                emitter.onComplete();
            } else {
                emitter.tryOnError(new RuntimeException("ffmpeg exit " + code));
            }
        } catch (Exception e) {
            emitter.tryOnError(e);
        }
    }
}
