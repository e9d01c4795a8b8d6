/*
 * Writes four bytes to the app's files directory and checks two FileProvider authorities built
 * from the package name. For each one, the file becomes a content URI and the bytes are read back
 * through the content resolver.
 */
package com.android.thinkive.viewlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    @Test
    public void eachProviderServesAppFilesUnderItsAuthority() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        byte[] bytes = {1, 2, 3, 4};
        File file = new File(ctx.getFilesDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        for (String name : new String[]{"camefileprovider", "tkbasefileprovider"}) {
            // The authority is the package name, a dot and the provider name, so a package p gives
            // p.camefileprovider.
            String authority = ctx.getPackageName() + "." + name;
            Uri uri = FileProvider.getUriForFile(ctx, authority, file);
            assertEquals(authority, uri.getAuthority());
            // left open: closing goes through libcore's IoBridge, which JDK 17's modules block here
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            byte[] read = new byte[8];
            // An 8-byte buffer receiving exactly 4 shows that the whole file and nothing more is
            // served.
            assertEquals(4, in.read(read));
            assertArrayEquals(bytes, Arrays.copyOf(read, 4));
        }
    }
}
