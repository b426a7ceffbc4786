// A small stand-in written for this project, replacing the RxFFmpeg library's runner: the command
// runs as the machine's ffmpeg program on the IO scheduler, results come on the main thread.
package io.microshow.rxffmpeg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.reactivestreams.Subscriber;

public class RxFFmpegInvoke {

    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final int TAIL_LINES = 8;

    /** Hands the cancel hook of a subscription being set up to the RxFFmpegSubscriber receiving it. */
    static final ThreadLocal<RxFFmpegSubscriber.CancelHook> SUBSCRIBING = new ThreadLocal<>();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /**
     * Runs {@code command} (program name first, as built by RxFFmpegCommandList). Exit code 0
     * completes; any other ends with an error carrying the last lines ffmpeg printed; cancelling
     * (dispose) kills the process.
     */
    public Flowable<RxFFmpegProgress> runCommandRxJava(final String[] command) {
        final Flowable<RxFFmpegProgress> source = Flowable.<RxFFmpegProgress>create(
                        emitter -> run(command, emitter), BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        return new Flowable<RxFFmpegProgress>() {
            @Override
            protected void subscribeActual(Subscriber<? super RxFFmpegProgress> subscriber) {
                // Subscribing reaches RxFFmpegSubscriber.onStart() synchronously, which takes the hook.
                RxFFmpegSubscriber.CancelHook hook = new RxFFmpegSubscriber.CancelHook();
                SUBSCRIBING.set(hook);
                try {
                    source.doOnCancel(hook::cancelled).subscribe(subscriber);
                } finally {
                    SUBSCRIBING.remove();
                }
            }
        };
    }

    private static void run(String[] command, FlowableEmitter<RxFFmpegProgress> emitter) {
        List<String> args = new ArrayList<>();
        List<String> given = new ArrayList<>(Arrays.asList(command));
        if (!given.isEmpty() && "ffmpeg".equals(given.get(0))) given.remove(0);
        args.add(new File("/usr/bin/ffmpeg").canExecute() ? "/usr/bin/ffmpeg" : "ffmpeg");
        args.add("-nostdin");
        args.add("-hide_banner");
        if (!given.contains("-y")) args.add("-y");
        args.addAll(given);

        if (emitter.isCancelled()) return;
        final Process process;
        try {
            process = new ProcessBuilder(args).redirectErrorStream(true).start();
        } catch (IOException e) {
            emitter.tryOnError(new RuntimeException("cannot start ffmpeg: " + e.getMessage(), e));
            return;
        }
        emitter.setCancellable(process::destroy);
        ArrayDeque<String> tail = new ArrayDeque<>();
        long durationMs = -1;
        try {
            process.getOutputStream().close();
            Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int ch;
            while ((ch = in.read()) != -1) {
                if (ch != '\n' && ch != '\r') {
                    line.append((char) ch);
                    continue;
                }
                if (line.length() == 0) continue;
                String text = line.toString();
                line.setLength(0);
                if (tail.size() == TAIL_LINES) tail.removeFirst();
                tail.addLast(text);
                Matcher d = DURATION.matcher(text);
                if (durationMs < 0 && d.find()) durationMs = millis(d);
                Matcher t = TIME.matcher(text);
                if (t.find() && !emitter.isCancelled()) {
                    long time = millis(t);
                    int percent = durationMs > 0 ? (int) Math.min(100, time * 100 / durationMs) : -1;
                    emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_RUNNING, percent, time));
                }
            }
            if (line.length() > 0) tail.addLast(line.toString());
            int code = process.waitFor();
            if (emitter.isCancelled()) return;
            if (code == 0) {
                emitter.onComplete();
            } else {
                emitter.tryOnError(new RuntimeException("ffmpeg exit " + code + ": " + String.join("\n", tail)));
            }
        } catch (IOException | InterruptedException e) {
            process.destroy();
            emitter.tryOnError(e);
        } finally {
            closeQuietly(process.getInputStream());
        }
    }

    private static long millis(Matcher m) {
        double seconds = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Double.parseDouble(m.group(3));
        return (long) (seconds * 1000);
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
