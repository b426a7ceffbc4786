package com.rentator.cutting.music.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class FileUtils {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * A new file name without extension: time to the millisecond and a counter,
     * e.g. "20240501_153012345_1".
     */
    public static String getRandomFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date()) + "_" + COUNTER.incrementAndGet();
    }

    /**
     * Deletes the file if there is one.
     */
    public static boolean delFile(String path) {
        return new File(path).delete();
    }
}
