package com.rentator.cutting.music;

import android.app.Application;
import android.os.Environment;

import com.rentator.cutting.music.ad.AdConfig;

import org.litepal.LitePal;

import java.io.File;

import rxhttp.wrapper.param.RxHttp;

/**
 * The application: holds the app-wide context and the audio and cache folders.
 */
public class App extends Application {
    /**
     * Saved works live in shared storage (Music/CuttingMusic), so My works and the picker find
     * them by folder.
     */
    private static final String AUDIO_FOLDER = "CuttingMusic";

    private static App instance;

    private String audioPath;
    private String cachePath;
    private String cacheTempPath;

    public static App getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: AdConfig's static fields read App.getContext() when the class loads.
        instance = this;
        initPaths();
        LitePal.initialize(this);
        // The property lets a local stand-in of the config/sign-in server replace the fixed address.
        RxHttp.setBaseUrl(System.getProperty("music.server", AdConfig.baseUrl));
    }

    private void initPaths() {
        File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        File audio = new File(music, AUDIO_FOLDER);
        // Where shared storage cannot be written, the app's own music folder is used instead.
        if (!audio.isDirectory() && !audio.mkdirs()) {
            File own = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            audio = new File(own != null ? own : getFilesDir(), AUDIO_FOLDER);
        }
        File cacheRoot = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File cache = new File(cacheRoot, "audio");
        audioPath = audio.getAbsolutePath();
        cachePath = cache.getAbsolutePath();
        cacheTempPath = new File(cache, "temp").getAbsolutePath();
        makeDir(audioPath);
        makeDir(cachePath);
        makeDir(cacheTempPath);
    }

    /**
     * Recreates the folder if something removed it since the start.
     */
    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * Folder of the saved works (and of new recordings).
     */
    public String getAudioPath() {
        return makeDir(audioPath);
    }

    /**
     * Cache folder, e.g. for bundled clips copied out of the assets.
     */
    public String getCachePath() {
        return makeDir(cachePath);
    }

    /**
     * Folder for intermediate files of a multi-step job (splicing).
     */
    public String getCacheTempPath() {
        return makeDir(cacheTempPath);
    }
}
