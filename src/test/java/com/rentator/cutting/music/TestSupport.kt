package com.rentator.cutting.music

import android.media.MediaPlayer
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import standin.SignInServer
import java.io.File

/** What the device would give the app here: clip durations, the local server, time for background work. */
object TestSupport {
    private var server: SignInServer? = null

    /** Starts the sign-in/config stand-in once, on the port that the "music.server" property names. */
    fun startServer() {
        if (server == null) {
            val url = System.getProperty("music.server", "http://127.0.0.1:18931/m/")
            server = SignInServer.start(Regex(":(\\d+)/").find(url)!!.groupValues[1].toInt())
        }
    }

    /** Tells Robolectric's MediaPlayer each file's real length (ffprobe), as a device would know it. */
    fun mediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider { ds: DataSource ->
            val path = ReflectionHelpers.getField<String>(ds, "dataSource")
            ShadowMediaPlayer.MediaInfo(if (File(path).isFile) durationMs(path) else 3000, 0)
        }
    }

    /** Whether [o] holds MediaPlayers and each has been released. */
    fun released(o: Any) = o.javaClass.declaredFields.filter { it.type == MediaPlayer::class.java }
        .map { it.isAccessible = true; shadowOf(it.get(o) as MediaPlayer).state }
        .let { it.isNotEmpty() && it.all { s -> s == ShadowMediaPlayer.State.END } }

    fun durationMs(path: String): Int {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path)
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText().trim()
        p.waitFor()
        return ((out.toDoubleOrNull() ?: 0.0) * 1000).toInt()
    }

    fun codec(path: String): String {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", "stream=codec_name", "-of", "csv=p=0", path)
            .redirectErrorStream(true).start()
        return p.inputStream.bufferedReader().readText().trim().also { p.waitFor() }
    }

    /** Writes a tone of the given length with ffmpeg. */
    fun tone(file: File, seconds: Int, freq: Int = 440): File {
        file.parentFile?.mkdirs()
        val p = ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=$freq:duration=$seconds", file.path)
            .redirectErrorStream(true).start()
        p.inputStream.readBytes()
        check(p.waitFor() == 0) { "ffmpeg failed" }
        return file
    }

    /** Idles the main looper until [done] holds, giving background threads time (ffmpeg, HTTP). */
    fun idleUntil(timeoutMs: Long = 20000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }
}
