// A small stand-in written for this project, replacing the RxFFmpeg library's progress item.
// RxFFmpegInvoke emits none: nothing in the app reads progress.
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {
}
