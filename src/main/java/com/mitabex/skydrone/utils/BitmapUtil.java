package com.mitabex.skydrone.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    public static void saveBitmap(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Dbug.e(TAG, "save " + path + " failed: " + e.getMessage());
        }
    }

    /**
     * Scales the picture to the size of the fake resolution type, as MjpegView records it; other
     * types keep it as it is.
     */
    public static Bitmap fakeBitmap(Bitmap bitmap, int fakeResolutionType, boolean isRecycle) {
        int width;
        int height;
        switch (fakeResolutionType) {
            case 1:
                width = 640;
                height = 480;
                break;
            case 3:
            case 6:
                width = 1280;
                height = 720;
                break;
            case 4:
                width = 1920;
                height = 1080;
                break;
            case 5:
                width = 2048;
                height = 1080;
                break;
            default:
                return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (isRecycle && scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
