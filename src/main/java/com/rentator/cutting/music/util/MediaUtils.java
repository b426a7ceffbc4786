package com.rentator.cutting.music.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.rentator.cutting.music.App;
import com.rentator.cutting.music.entity.MediaModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finding audio files on the device, time texts, and keeping the media store in step with the
 * files the app writes or deletes.
 */
public class MediaUtils {

    public interface LoadMediaCallback {
        void callback(ArrayList<MediaModel> list);
    }

    private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "wav", "aac", "amr", "ogg", "flac"};

    /**
     * Shared-storage folders searched (with their sub-folders) for the picker.
     */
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

    private static final int MAX_DEPTH = 8;

    /**
     * Lists the device's audio files by walking the shared-storage folders (Music, Download, ...)
     * and the app's audio folder, newest first. Loads off the main thread; the callback runs on
     * the main thread.
     */
    public static void loadAudios(Context context, LoadMediaCallback callback) {
        load(callback, () -> {
            List<File> files = new ArrayList<>();
            File root = Environment.getExternalStorageDirectory();
            if (root != null) {
                for (String folder : AUDIO_FOLDERS) {
                    collect(new File(root, folder), files, MAX_DEPTH);
                }
                // Files lying directly in the storage root.
                collect(root, files, 0);
            }
            collect(new File(App.getContext().getAudioPath()), files, MAX_DEPTH);
            return files;
        });
    }

    /**
     * Lists the audio files in one folder (not its sub-folders), newest first. Loads off the main
     * thread; the callback runs on the main thread.
     */
    public static void loadAudios(Context context, String dir, LoadMediaCallback callback) {
        load(callback, () -> {
            List<File> files = new ArrayList<>();
            collect(new File(dir), files, 0);
            return files;
        });
    }

    private interface FileSource {
        List<File> files();
    }

    private static void load(LoadMediaCallback callback, FileSource source) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ArrayList<MediaModel> list = new ArrayList<>();
            try {
                List<File> files = source.files();
                // The same file can be reached twice (the app's folder lies inside Music).
                Set<String> seen = new HashSet<>();
                List<File> unique = new ArrayList<>();
                for (File file : files) {
                    if (seen.add(canonical(file))) {
                        unique.add(file);
                    }
                }
                Collections.sort(unique, (a, b) -> {
                    int byTime = Long.compare(b.lastModified(), a.lastModified());
                    return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
                });
                for (File file : unique) {
                    list.add(new MediaModel(file.getName(), file.getAbsolutePath(), readDuration(file.getAbsolutePath())));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            main.post(() -> callback.callback(list));
        }, "load-audios").start();
    }

    private static void collect(File dir, List<File> out, int depth) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                if (depth > 0) {
                    collect(child, out, depth - 1);
                }
            } else if (child.isFile() && child.length() > 0 && isAudio(child.getName())) {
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

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Duration text such as "03:25" (or "01:02:03" past an hour); "00:00" when unreadable.
     */
    private static String readDuration(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            int ms = Math.max(player.getDuration(), 0);
            int seconds = ms / 1000;
            if (seconds >= 3600) {
                return updateTime3(ms);
            }
            return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        } catch (Exception e) {
            return "00:00";
        } finally {
            try {
                player.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Milliseconds as "HH:mm:ss", e.g. 3723000 gives "01:02:03".
     */
    public static String updateTime3(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * The prefix followed by the length from startSec to endSec as "HH:mm:ss", e.g.
     * ("裁剪时长：", 45, 15) gives "裁剪时长：00:00:30".
     */
    public static String formatTimeUnit1(String prefix, int endSec, int startSec) {
        return prefix + updateTime3(Math.max(endSec - startSec, 0) * 1000);
    }

    /**
     * Asks the media scanner to add (or update) the file, so other apps see a new work.
     */
    public static void refreshSystemMedia(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /**
     * Removes the file from the media store and deletes the file itself.
     */
    public static void deleteAudio(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            // No media store entry, or one this app may not remove: the file itself still goes.
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
