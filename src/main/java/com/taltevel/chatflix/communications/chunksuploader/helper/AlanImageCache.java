package com.taltevel.chatflix.communications.chunksuploader.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class AlanImageCache {

    /**
     * Writes the bitmap as a JPEG file in the cache dir and returns its file Uri, or null when it
     * cannot be written. A null name gets a unique one.
     */
    public static Uri saveBitmap(Bitmap bitmap, String name, Context context) {
        File file = new File(context.getCacheDir(), (name != null ? name : UUID.randomUUID().toString()) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(file);
    }
}
