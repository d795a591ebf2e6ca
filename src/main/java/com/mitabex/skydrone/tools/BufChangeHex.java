package com.mitabex.skydrone.tools;

import android.os.SystemClock;

public class BufChangeHex {

    private static long lastClickTime;

    /**
     * 防抖：true when the previous call was less than ms ago.
     */
    public static boolean isFastDoubleClick(long ms) {
        long now = SystemClock.uptimeMillis();
        boolean isFast = lastClickTime != 0 && now - lastClickTime < ms;
        lastClickTime = now;
        return isFast;
    }
}
