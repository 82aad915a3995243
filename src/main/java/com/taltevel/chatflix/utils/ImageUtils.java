/*
 * Decodes the image at a content URI into a Bitmap, using ImageDecoder on Android 9 and later and
 * BitmapFactory on older versions.
 */
package com.taltevel.chatflix.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    public static Bitmap decodeBitmap(ContentResolver contentResolver, Uri uri) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(contentResolver, uri);
            return ImageDecoder.decodeBitmap(source);
        } else {
            // The stream is closed by try-with-resources; BitmapFactory returns null for
            // undecodable data, while ImageDecoder throws an IOException.
            try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(inputStream);
            }
        }
    }
}
