package com.rentator.cutting.music.util;

import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class FileUtils {
    private static final Random RANDOM = new Random();
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * A new file name without extension: time to the millisecond, a counter and a random part,
     * e.g. "20240501_153012345_1_4821".
     */
    public static String getRandomFileName() {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        return time + "_" + COUNTER.incrementAndGet() + "_" + (1000 + RANDOM.nextInt(9000));
    }

    /**
     * Deletes the file if there is one; an empty path does nothing.
     */
    public static boolean delFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
