// A small stand-in written for this project, replacing the RxFFmpeg library's command builder.
// The list starts with "ffmpeg -nostdin -y" (the program, not reading the console, overwriting its
// output); the caller appends the rest.
package io.microshow.rxffmpeg;

import java.util.ArrayList;

public class RxFFmpegCommandList extends ArrayList<String> {

    public RxFFmpegCommandList() {
        add("ffmpeg");
        add("-nostdin");
        add("-y");
    }

    public RxFFmpegCommandList append(String s) {
        add(s);
        return this;
    }

    public String[] build() {
        return toArray(new String[0]);
    }
}
