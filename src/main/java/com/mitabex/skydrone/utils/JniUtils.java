/*
 * Loads native-lib and chooses one of two native gesture recognition calls by storage mode.
 * Android 10 and later with scoped storage uses the second call; older releases, or legacy
 * storage, use the first.
 */
package com.mitabex.skydrone.utils;

import android.os.Build;
import android.os.Environment;

public class JniUtils {

    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Runs the native gesture recognition variant that matches the storage mode.
     */
    public static int[] gestureRecognition() {
        int[] result;
        // The SDK check comes first, because isExternalStorageLegacy exists only from Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
            result = nativeGestureRecognition2();
        } else {
            result = nativeGestureRecognition();
        }
        return result;
    }

    public static native int[] nativeGestureRecognition();

    public static native int[] nativeGestureRecognition2();

}
