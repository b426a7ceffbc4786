// A small stand-in written for this project, replacing the sound-coding library's AMR to WAV
// converter; the machine's ffmpeg program does the conversion.
package com.demon.soundcoding;

import java.io.File;

public final class AmrToWav {

    /**
     * Converts {@code path} to a WAV file beside it (same name, ".wav") and returns the WAV's
     * path, or "" if the conversion failed. With {@code deleteSource} the input is removed after
     * a successful conversion.
     */
    public static String makeAmrToWav(String path, boolean deleteSource) {
        File wav = new File(path.replaceFirst("\\.[^./]*$", "") + ".wav");
        try {
            // ffmpeg's console output is not read, so it goes nowhere.
            Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-i", path, "-c:a", "pcm_s16le", wav.getPath())
                    .redirectErrorStream(true)
                    .redirectOutput(new File("/dev/null"))
                    .start();
            if (process.waitFor() != 0) {
                wav.delete();
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        if (deleteSource) new File(path).delete();
        return wav.getPath();
    }
}
