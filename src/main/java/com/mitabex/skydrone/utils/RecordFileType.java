/*
 * Integer codes for kinds of recorded file, with 0 marking an invalid type.
 */
package com.mitabex.skydrone.utils;

public final class RecordFileType {
    public static final int NORMAL = 1;
    public static final int EMERGENCY = 2;
    public static final int LATENCY = 3;
    public static final int INVALID = 0;
}
