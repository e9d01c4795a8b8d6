/*
 * Builds, without creating it on disk, a File path for a new JPEG named after the current time. It
 * goes in the public Pictures directory when external storage is mounted and write permission is
 * granted, and otherwise in the app's external cache directory.
 */
package com.android.jalvirex.viewlibrary.imageselector.utils;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.jalvirex.framework.support.grand.TKPermission;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    public static File createTmpFile(Context context) {
        File pictureDirectory;
        String photoFileName;
        String storeState = Environment.getExternalStorageState();
        if (storeState.equals(Environment.MEDIA_MOUNTED) &&
                TKPermission.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, context)) {
            pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The name only goes down to seconds, so two calls within the same second produce the
            // same path.
            photoFileName = "multi_image_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
            return new File(pictureDirectory, photoFileName + ".jpg");
        } else {
            pictureDirectory = context.getExternalCacheDir();
            photoFileName = "multi_image_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
            return new File(pictureDirectory, photoFileName + ".jpg");
        }
    }
}
