// A small stand-in written for this project, replacing the RxFFmpeg library's command builder.
// The list starts with "ffmpeg -y" (the program, overwriting its output); the caller appends the rest.
package io.microshow.rxffmpeg;

import java.util.ArrayList;

public class RxFFmpegCommandList extends ArrayList<String> {

    public RxFFmpegCommandList() {
        super();
        add("ffmpeg");
        add("-y");
    }

    public RxFFmpegCommandList append(String s) {
        add(s);
        return this;
    }

    /** The whole command, program name first, as handed to {@link RxFFmpegInvoke#runCommandRxJava}. */
    public String[] build() {
        return toArray(new String[0]);
    }
}
