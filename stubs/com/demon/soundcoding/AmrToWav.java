// A small stand-in written for this project, replacing the sound-coding library's AMR to WAV
// converter; the machine's ffmpeg program does the conversion.
package com.demon.soundcoding;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public final class AmrToWav {

    private AmrToWav() {
    }

    /**
     * Converts {@code path} to a WAV file beside it (same name, ".wav") and returns the WAV's
     * path, or "" if the conversion failed. With {@code deleteSource} the input is removed after
     * a successful conversion.
     */
    public static String makeAmrToWav(String path, boolean deleteSource) {
        File in = new File(path);
        String name = in.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        File out = new File(in.getParentFile(), base + ".wav");
        if (out.getAbsolutePath().equals(in.getAbsolutePath())) return path;
        String program = new File("/usr/bin/ffmpeg").canExecute() ? "/usr/bin/ffmpeg" : "ffmpeg";
        try {
            Process p = new ProcessBuilder(program, "-nostdin", "-hide_banner", "-loglevel", "error", "-y",
                    "-i", path, "-c:a", "pcm_s16le", out.getAbsolutePath())
                    .redirectErrorStream(true).start();
            p.getOutputStream().close();
            try (InputStream output = p.getInputStream()) {
                byte[] buf = new byte[4096];
                while (output.read(buf) != -1) {
                    // drained so ffmpeg never blocks on a full pipe
                }
            }
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroy();
                return "";
            }
            if (p.exitValue() != 0 || !out.isFile()) {
                out.delete();
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        if (deleteSource) in.delete();
        return out.getAbsolutePath();
    }
}
