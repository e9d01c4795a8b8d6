/*
 * Turns a Uri into a local file path. A Uri that is not a content Uri returns its own path. A
 * content Uri first uses the provider's _data column. Failing that, its content is copied into a
 * new folder under the app cache and the path of that copy is returned, or null if the copy fails.
 */
package com.jalvirex.fxc.open.base.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class FileUrlUtils {

    /**
     * file uri 取其路径；content uri 先查 _data 列，没有路径时把内容复制到应用缓存目录的文件里
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        String name = null;
        // A null projection asks for all columns. A column index of -1 means the provider lacks
        // that column, and the value then stays null.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    path = cursor.getString(index);
                }
                index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
            cursor.close();
        }
        if (!TextUtils.isEmpty(path)) {
            return path;
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        // 只取文件名，每次复制放在缓存目录下自己的目录里，同名文件互不覆盖
        File dir = new File(context.getCacheDir(), UUID.randomUUID().toString());
        dir.mkdirs();
        // getName drops any directory part, so a name such as ../a.pdf becomes a.pdf inside dir.
        File file = new File(dir, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The folder created above is left in the cache.
            return null;
        }
        return file.getAbsolutePath();
    }
}
