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
    private static App instance;

    private File audioDir;
    private File cacheDir;
    private File cacheTempDir;

    public static App getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: AdConfig's static fields read App.getContext() when the class loads.
        instance = this;
        // Saved works live in shared storage, so My works and the picker find them by folder.
        audioDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC + "/CuttingMusic");
        cacheDir = new File(getExternalCacheDir(), "audio");
        cacheTempDir = new File(cacheDir, "temp");
        LitePal.initialize(this);
        // The property lets a local stand-in of the config/sign-in server replace the fixed address.
        RxHttp.setBaseUrl(System.getProperty("music.server", AdConfig.baseUrl));
    }

    private static String makeDir(File dir) {
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Folder of the saved works (and of new recordings).
     */
    public String getAudioPath() {
        return makeDir(audioDir);
    }

    /**
     * Cache folder, e.g. for bundled clips copied out of the assets.
     */
    public String getCachePath() {
        return makeDir(cacheDir);
    }

    /**
     * Folder for intermediate files of a multi-step job (splicing).
     */
    public String getCacheTempPath() {
        return makeDir(cacheTempDir);
    }
}
