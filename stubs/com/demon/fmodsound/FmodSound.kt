// A small stand-in written for this project, replacing the FmodSound voice-effect library.
// Saving an effect hands the work to the machine's ffmpeg program (audio filters per mode);
// playback has no sound device here, so it only keeps the playing state for the clip's length.
package com.demon.fmodsound

import java.io.File
import java.util.concurrent.TimeUnit

object FmodSound {

    /** Effect modes, as the app's labels: 1 funny ... 7 horror (0 is the unmodified voice). */
    const val MODE_FUNNY = 1
    const val MODE_UNCLE = 2
    const val MODE_LOLITA = 3
    const val MODE_ROBOT = 4
    const val MODE_ETHEREAL = 5
    const val MODE_CHORUS = 6
    const val MODE_HORROR = 7

    private const val FFMPEG_TIMEOUT_SECONDS = 120L
    private const val UNKNOWN_LENGTH_MS = 1000L

    interface ISaveSoundListener {
        fun onFinish(inputPath: String, outPath: String, resultCode: Int)
        fun onError(err: String?)
    }

    private val lock = Object()
    private var playId = 0
    @Volatile
    private var playing = false

    @JvmStatic
    fun isPlaying(): Boolean = playing

    /** Ends the current play, if any. */
    @JvmStatic
    fun stopPlay() {
        synchronized(lock) {
            playId++
            playing = false
            lock.notifyAll()
        }
    }

    /**
     * "Plays" [path] with effect [mode]: blocks the calling (background) thread, playing, until
     * [stopPlay] or the clip's length has passed. A missing file or an unknown mode plays nothing.
     */
    @JvmStatic
    fun playSound(path: String, mode: Int) {
        if (filterFor(mode) == null || !File(path).isFile) return
        val start = System.currentTimeMillis()
        val id = synchronized(lock) {
            playing = true
            lock.notifyAll() // an earlier play ends now
            ++playId
        }
        val end = start + (durationMs(path) ?: UNKNOWN_LENGTH_MS)
        synchronized(lock) {
            while (playId == id) {
                val left = end - System.currentTimeMillis()
                if (left <= 0) break
                try {
                    lock.wait(left)
                } catch (e: InterruptedException) {
                    break
                }
            }
            if (playId == id) playing = false
        }
    }

    /**
     * Writes [inPath] with effect [mode] (1..7) to [outPath] as WAV, then calls the listener on
     * this same thread: onFinish(inPath, outPath, 0) or onError(message).
     */
    @JvmStatic
    fun saveSoundAsync(inPath: String, mode: Int, outPath: String, listener: ISaveSoundListener) {
        val filter = filterFor(mode)
        if (filter == null) {
            listener.onError("unknown voice mode $mode")
            return
        }
        if (!File(inPath).isFile) {
            listener.onError("no such file: $inPath")
            return
        }
        val error = runFfmpeg(listOf("-i", inPath, "-vn", "-af", filter, "-c:a", "pcm_s16le", outPath))
        if (error == null) listener.onFinish(inPath, outPath, 0) else listener.onError(error)
    }

    /** The ffmpeg audio filter chain of each mode; null for a mode that has none. */
    private fun filterFor(mode: Int): String? = when (mode) {
        // Faster and higher, like a sped-up tape.
        MODE_FUNNY -> "aresample=44100,asetrate=44100*1.5,aresample=44100"
        // Pitch down, tempo kept.
        MODE_UNCLE -> "aresample=44100,asetrate=44100*0.75,aresample=44100,atempo=1.3333"
        // Pitch up, tempo kept.
        MODE_LOLITA -> "aresample=44100,asetrate=44100*1.4,aresample=44100,atempo=0.7143"
        // Phases flattened in the frequency domain give a metallic, robotic voice.
        MODE_ROBOT -> "afftfilt=real='hypot(re\\,im)*sin(0)':imag='hypot(re\\,im)*cos(0)':win_size=512:overlap=0.75"
        // Long echoes.
        MODE_ETHEREAL -> "aecho=0.8:0.9:500|1000:0.4|0.3"
        // Chorus of voices with a short echo.
        MODE_CHORUS -> "chorus=0.5:0.9:50|60|40:0.4|0.32|0.3:0.25|0.4|0.3:2|2.3|1.3,aecho=0.8:0.88:60:0.4"
        // Low, slow, trembling and echoing.
        MODE_HORROR -> "aresample=44100,asetrate=44100*0.7,aresample=44100,atempo=1.2," +
            "tremolo=f=6:d=0.5,aecho=0.8:0.88:120:0.5"
        else -> null
    }

    /** Runs ffmpeg with [args] (overwriting the output); null on success, else the last output lines. */
    private fun runFfmpeg(args: List<String>): String? {
        val program = if (File("/usr/bin/ffmpeg").canExecute()) "/usr/bin/ffmpeg" else "ffmpeg"
        return try {
            val process = ProcessBuilder(listOf(program, "-nostdin", "-hide_banner", "-y") + args)
                .redirectErrorStream(true)
                .start()
            process.outputStream.close()
            val output = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(FFMPEG_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroy()
                return "ffmpeg timed out"
            }
            val code = process.exitValue()
            if (code == 0) null else "ffmpeg exit $code: " + output.trim().lines().takeLast(5).joinToString("\n")
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    /** Length of the clip in ms as ffprobe reports it, or null. */
    private fun durationMs(path: String): Long? {
        val program = if (File("/usr/bin/ffprobe").canExecute()) "/usr/bin/ffprobe" else "ffprobe"
        return try {
            val process = ProcessBuilder(
                program, "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path
            ).redirectErrorStream(true).start()
            process.outputStream.close()
            val text = process.inputStream.bufferedReader().readText().trim()
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroy()
                null
            } else text.toDoubleOrNull()?.let { (it * 1000).toLong() }
        } catch (e: Exception) {
            null
        }
    }
}
