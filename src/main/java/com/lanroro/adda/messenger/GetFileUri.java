/*
 * Compresses the bitmap to PNG into <cache>/<name>.png and returns that file's absolute path.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a picture taken from a view into the app's cache folder, so that the next screen can be
 * handed its path ("imageData", "p_image") instead of the bitmap itself.
 */
public class GetFileUri {
    public static String getImageUri(Context context, Bitmap bitmap, String name) throws IOException {
        // Reusing a name overwrites the earlier file.
        File file = new File(context.getCacheDir(), name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // The quality value 100 is ignored for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }
}
