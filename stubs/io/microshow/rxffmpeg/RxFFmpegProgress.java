// A small stand-in written for this project, replacing the RxFFmpeg library's progress item.
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {

    public static final int STATE_RUNNING = 1;

    /** Always {@link #STATE_RUNNING} for the items this stand-in emits. */
    public int state;
    /** Percent done (0..100), or -1 when the input duration is unknown. */
    public int progress;
    /** Position reached in the output, in milliseconds. */
    public long progressTime;

    public RxFFmpegProgress(int state, int progress, long progressTime) {
        this.state = state;
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
