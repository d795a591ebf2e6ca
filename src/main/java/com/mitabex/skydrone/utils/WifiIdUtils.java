/*
 * Sorts the numeric resolution ids reported by the stream into resolution categories and camera
 * features. Each id is a fixed hex constant, grouped by product line. Each isFakeResolution
 * predicate tests membership in one category. getFakeResolution checks them in a fixed order and
 * returns the matching FAKE_RESOLUTION constant from IConstants, or FAKE_RESOLUTION_ORIGIN when
 * none match; StreamClient.functionMessage stores this value. isDoubleCamera and isNoSupport test
 * the same ids separately, so an id can have a resolution category and also count as double camera
 * or unsupported.
 */
package com.mitabex.skydrone.utils;

import com.mitabex.skydrone.tools.IConstants;

public class WifiIdUtils implements IConstants {

    // q8 480
    private static final int HASAKEE_Q8_480 = 0x3e;
    private static final int FPV_RESOLUTION_VGA = 0x19;

    /***************************A系列***************************/
    private static final int PRO26_RESOLUTION_480 = 0x69;
    private static final int PRO26_RESOLUTION_720 = 0x6d;
    private static final int PRO26_RESOLUTION_1080 = 0x70;
    private static final int PRO26_RESOLUTION_4k = 0x77;

    /***************************双摄2.0***************************/
    private static final int PRO26_DOUBLE_RESOLUTION_720 = 0x79;
    private static final int PRO26_DOUBLE_RESOLUTION_1080 = 0x7b;
    private static final int PRO26_DOUBLE_RESOLUTION_4K = 0x7c;

    // FPV
    private static final int FPV_RESOLUTION_480 = 0x1a;
    private static final int FPV_RESOLUTION_720 = 0x1b;
    private static final int FPV_RESOLUTION_1080 = 0x1d;
    private static final int FPV_RESOLUTION_4K = 0x1e;

    // 默认
    private static final int RESOLUTION_480 = 0x05;
    private static final int RESOLUTION_720 = 0x09;
    private static final int RESOLUTION_720_1080 = 0x0b;
    private static final int RESOLUTION_1080 = 0x0c;
    private static final int RESOLUTION_4k = 0x13;

    // 双摄
    private static final int DOUBLE_RESOLUTION_720 = 0x15;
    private static final int DOUBLE_RESOLUTION_1080 = 0x17;
    private static final int DOUBLE_RESOLUTION_4K = 0x18;

    //F双摄
    private static final int F_RESOLUTION_1080 = 0xd4;

    // normal
    private static final int XKY_RESOLUTION_4K = 0x3C;
    // double
    private static final int XKY_RESOLUTION_DOUBLE_4K = 0x3D;

    //100fpv 720
    private static final int DF_100_FPV_720 = 0x32;
    // e19 720p
    private static final int E19_EACHINE_720 = 0x0a;


    /**
     * Each id here appears in only one resolution predicate, so the order only decides the answer
     * if a group later gains an id that another group already holds. Example: 0x17 fails the 480,
     * 640×720 and 720 checks and matches 1080, giving FAKE_RESOLUTION_1080; an unlisted id such as
     * 0 gives FAKE_RESOLUTION_ORIGIN.
     */
    public static int getFakeResolution(int number) {
        if (isFakeResolution480(number)) {
            return FAKE_RESOLUTION_480;
        } else if (isFakeResolution640720(number)) {
            return FAKE_RESOLUTION_640_720;
        } else if (isFakeResolution720(number)) {
            return FAKE_RESOLUTION_720;
        } else if (isFakeResolution1080(number)) {
            return FAKE_RESOLUTION_1080;
        } else if (isFakeResolution4K(number)) {
            return FAKE_RESOLUTION_4K;
        } else if (isFakeResolution7201080(number)) {
            return FAKE_RESOLUTION_720_1080;
        }
        return FAKE_RESOLUTION_ORIGIN;
    }

    /**
     * 640*720
     */
    public static boolean isFakeResolution640720(int number) {
        // Only the FPV VGA id, 0x19, maps to this category.
        return number == FPV_RESOLUTION_VGA;
    }

    /**
     * 480
     */
    public static boolean isFakeResolution480(int number) {
        return number == RESOLUTION_480 ||
                number == PRO26_RESOLUTION_480 ||
                number == FPV_RESOLUTION_480 ||
                number == HASAKEE_Q8_480;
    }

    /**
     * 720 / 1080
     */
    public static boolean isFakeResolution7201080(int number) {
        return number == RESOLUTION_720_1080;
    }

    /**
     * 720 或 720双摄
     */
    public static boolean isFakeResolution720(int number) {
        // Accepts the single-camera and double-camera 720 ids of every product line listed above.
        return number == RESOLUTION_720 || number == DOUBLE_RESOLUTION_720 ||
                number == PRO26_RESOLUTION_720 || number == PRO26_DOUBLE_RESOLUTION_720
                || number == FPV_RESOLUTION_720 || number == DF_100_FPV_720
                || number == E19_EACHINE_720;
    }

    /**
     * 1080  或 1080双摄
     */
    public static boolean isFakeResolution1080(int number) {
        // Accepts the single-camera and double-camera 1080 ids, including 0xd4.
        return number == RESOLUTION_1080 || number == DOUBLE_RESOLUTION_1080
                || number == PRO26_RESOLUTION_1080 || number == PRO26_DOUBLE_RESOLUTION_1080
                || number == FPV_RESOLUTION_1080 || number == F_RESOLUTION_1080;
    }

    /**
     * 4K  或 4K双摄
     */
    public static boolean isFakeResolution4K(int number) {
        // Accepts the single-camera and double-camera 4K ids, including both 0x3C and 0x3D.
        return number == RESOLUTION_4k || number == DOUBLE_RESOLUTION_4K
                || number == PRO26_RESOLUTION_4k || number == PRO26_DOUBLE_RESOLUTION_4K ||
                number == FPV_RESOLUTION_4K || number == XKY_RESOLUTION_4K || number == XKY_RESOLUTION_DOUBLE_4K;
    }

    /**
     * 双摄
     */
    public static boolean isDoubleCamera(int number) {
        // These ids are also accepted by the 720, 1080 or 4K predicates; only the camera count is
        // tested here.
        return number == DOUBLE_RESOLUTION_720 ||
                number == DOUBLE_RESOLUTION_1080 || number == DOUBLE_RESOLUTION_4K ||
                number == PRO26_DOUBLE_RESOLUTION_720 || number == PRO26_DOUBLE_RESOLUTION_1080 ||
                number == PRO26_DOUBLE_RESOLUTION_4K
                || number == XKY_RESOLUTION_DOUBLE_4K;
    }

    public static boolean isNoSupport(int number) {
        // Covers the FPV ids 0x1a, 0x1b, 0x1d and 0x1e, plus decimal 41, 43 and 44. FPV VGA (0x19)
        // is not in the list, so it is not reported as unsupported. The FPV ids listed here still
        // get a resolution category from getFakeResolution.
        return number == FPV_RESOLUTION_480 || number == FPV_RESOLUTION_720
                || number == FPV_RESOLUTION_1080 || number == FPV_RESOLUTION_4K
                || number == 41 || number == 43
                || number == 44;
    }
}
