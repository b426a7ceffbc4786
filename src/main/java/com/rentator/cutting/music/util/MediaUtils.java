package com.rentator.cutting.music.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.rentator.cutting.music.entity.MediaModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Finding audio files on the device, time texts, and keeping the media store in step with the
 * files the app writes or deletes.
 */
public class MediaUtils {

    public interface LoadMediaCallback {
        void callback(ArrayList<MediaModel> list);
    }

    private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "wav", "aac", "amr", "ogg", "flac"};

    // Shared-storage folders searched with their sub-folders; the app's audio folder lies in Music.
    private static final String[] AUDIO_FOLDERS = {
            Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_PODCASTS,
            Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_ALARMS,
            Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_DOCUMENTS,
            "Recordings"
    };

    /**
     * The audio files in the shared-storage folders, newest first; the callback runs on the main thread.
     */
    public static void loadAudios(Context context, LoadMediaCallback callback) {
        File root = Environment.getExternalStorageDirectory();
        List<File> folders = new ArrayList<>();
        for (String folder : AUDIO_FOLDERS) {
            folders.add(new File(root, folder));
        }
        load(folders, true, callback);
    }

    /**
     * The audio files in one folder (not its sub-folders), newest first; the callback runs on the main thread.
     */
    public static void loadAudios(Context context, String dir, LoadMediaCallback callback) {
        load(Collections.singletonList(new File(dir)), false, callback);
    }

    private static void load(List<File> folders, boolean deep, LoadMediaCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<File> files = new ArrayList<>();
            for (File folder : folders) {
                collect(folder, deep, files);
            }
            Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            ArrayList<MediaModel> list = new ArrayList<>();
            for (File file : files) {
                list.add(new MediaModel(file.getName(), file.getPath(), readDuration(file.getPath())));
            }
            main.post(() -> callback.callback(list));
        }).start();
    }

    private static void collect(File dir, boolean deep, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (deep) {
                    collect(child, true, out);
                }
            } else if (isAudio(child.getName())) {
                out.add(child);
            }
        }
    }

    private static boolean isAudio(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String extension : AUDIO_EXTENSIONS) {
            if (lower.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Duration text such as "03:25"; "00:00" when unreadable.
     */
    private static String readDuration(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            int seconds = player.getDuration() / 1000;
            return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        } catch (IOException e) {
            return "00:00";
        } finally {
            player.release();
        }
    }

    /**
     * Milliseconds as "HH:mm:ss", e.g. 3723000 gives "01:02:03".
     */
    public static String updateTime3(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * The prefix and the length from startSec to endSec: ("裁剪时长：", 45, 15) gives "裁剪时长：00:00:30".
     */
    public static String formatTimeUnit1(String prefix, int endSec, int startSec) {
        return prefix + updateTime3((endSec - startSec) * 1000);
    }

    /**
     * Asks the media scanner to add (or update) the file, so other apps see a new work.
     */
    public static void refreshSystemMedia(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Deletes the file; the media scanner then drops it from the media store.
     */
    public static void deleteAudio(Context context, String path) {
        new File(path).delete();
        refreshSystemMedia(context, path);
    }
}
