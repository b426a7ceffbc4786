// A small stand-in written for this project, replacing the FmodSound voice-effect library.
// Saving an effect hands the work to the machine's ffmpeg program (audio filters per mode);
// playback has no sound device here, so it only keeps the playing state for the clip's length.
package com.demon.fmodsound

import java.io.IOException

object FmodSound {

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

    @JvmStatic
    fun stopPlay() {
        synchronized(lock) {
            playId++
            playing = false
            lock.notifyAll()
        }
    }

    /**
     * "Plays" [path]: blocks the calling (background) thread, playing, until [stopPlay], the next
     * play or the clip's length has passed. An unreadable file plays nothing.
     */
    @JvmStatic
    fun playSound(path: String, mode: Int) {
        val lengthMs = durationMs(path) ?: return
        synchronized(lock) {
            val id = ++playId
            playing = true
            lock.notifyAll() // an earlier play ends now
            val end = System.currentTimeMillis() + lengthMs
            while (playId == id) {
                val left = end - System.currentTimeMillis()
                if (left <= 0) break
                lock.wait(left)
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
        val command = arrayOf("ffmpeg", "-nostdin", "-y", "-i", inPath, "-af", filter(mode), "-c:a", "pcm_s16le", outPath)
        if (output(*command) != null) {
            listener.onFinish(inPath, outPath, 0)
        } else {
            listener.onError("ffmpeg could not apply voice $mode to $inPath")
        }
    }

    /** The ffmpeg audio filter chain of each mode, as the app's labels. */
    private fun filter(mode: Int): String = when (mode) {
        // Funny: faster and higher, like a sped-up tape.
        1 -> "aresample=44100,asetrate=44100*1.5,aresample=44100"
        // Uncle: pitch down, tempo kept.
        2 -> "aresample=44100,asetrate=44100*0.75,aresample=44100,atempo=1.3333"
        // Lolita: pitch up, tempo kept.
        3 -> "aresample=44100,asetrate=44100*1.4,aresample=44100,atempo=0.7143"
        // Robot: phases flattened in the frequency domain give a metallic voice.
        4 -> "afftfilt=real='hypot(re\\,im)*sin(0)':imag='hypot(re\\,im)*cos(0)':win_size=512:overlap=0.75"
        // Ethereal: long echoes.
        5 -> "aecho=0.8:0.9:500|1000:0.4|0.3"
        // Chorus of voices with a short echo.
        6 -> "chorus=0.5:0.9:50|60|40:0.4|0.32|0.3:0.25|0.4|0.3:2|2.3|1.3,aecho=0.8:0.88:60:0.4"
        // Horror: low, slow, trembling and echoing.
        7 -> "aresample=44100,asetrate=44100*0.7,aresample=44100,atempo=1.2," +
            "tremolo=f=6:d=0.5,aecho=0.8:0.88:120:0.5"
        else -> throw IllegalArgumentException("unknown voice mode $mode")
    }

    /** Length of the clip in ms as ffprobe reports it, or null. */
    private fun durationMs(path: String): Long? =
        output("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path)
            ?.trim()?.toDoubleOrNull()?.let { (it * 1000).toLong() }

    /** Runs [command]; what it printed if it exited with 0, else null. */
    private fun output(vararg command: String): String? = try {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val text = process.inputStream.bufferedReader().readText()
        if (process.waitFor() == 0) text else null
    } catch (e: IOException) {
        null
    }
}
