/*
 * Reads the bytes free to the app on the primary external storage through StatFs, fresh on each
 * call.
 */
package com.mitabex.skydrone.utils;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {

    /**
     * 手机外部存储的可用字节数
     */
    public static long getSdCardFreeBytes() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }
}
