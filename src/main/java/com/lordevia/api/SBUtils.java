/*
 * Turns base64 text into a Bitmap by decoding it to raw bytes and handing the whole array to
 * BitmapFactory.
 */
package com.lordevia.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class SBUtils {

    /**
     * Decodes a base64 image. An empty string decodes to no bytes and gives null.
     */
    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
