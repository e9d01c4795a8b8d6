/*
 * Formats millisecond timestamps as date strings using a China locale, either directly or from a
 * file's last-modified time.
 */
package com.android.jalvirex.viewlibrary.imageselector.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String timeFormat(long photoModified, String format) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.CHINA);
        return dateFormat.format(new Date(photoModified));
    }

    public static String formatPhotoDate(long photoModified) {
        return timeFormat(photoModified,"yyyy-MM-dd");
    }

    public static String formatPhotoDate(String path) {
        File file = new File(path);
        if (file.exists()) {
            return formatPhotoDate(file.lastModified());
        }
        // A missing file yields this fixed string instead of formatting a time of 0.
        return "1970-01-01";
    }
}
