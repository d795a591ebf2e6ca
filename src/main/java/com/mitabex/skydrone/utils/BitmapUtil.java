package com.mitabex.skydrone.utils;

import android.graphics.Bitmap;

import com.mitabex.skydrone.tools.IConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    public static void saveBitmap(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        new File(path).getParentFile().mkdirs();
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
        int[] size = getFakeResolutionSize(fakeResolutionType);
        if (size == null) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
        if (isRecycle && scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * {width, height} of a fake resolution type, as MjpegView records it; null for the others.
     */
    public static int[] getFakeResolutionSize(int fakeResolutionType) {
        switch (fakeResolutionType) {
            case IConstants.FAKE_RESOLUTION_480:
                return new int[]{640, 480};
            case IConstants.FAKE_RESOLUTION_720:
            case IConstants.FAKE_RESOLUTION_720_1080:
                return new int[]{1280, 720};
            case IConstants.FAKE_RESOLUTION_1080:
                return new int[]{1920, 1080};
            case IConstants.FAKE_RESOLUTION_4K:
                return new int[]{2048, 1080};
            default:
                return null;
        }
    }
}
