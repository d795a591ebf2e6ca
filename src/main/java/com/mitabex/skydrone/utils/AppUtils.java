/*
 * Static helpers for screen units, bitmaps, storage paths, capture names and the live stream. The
 * stream helpers read device settings and the device description from the application singleton,
 * and the address from the shared command client.
 */
package com.mitabex.skydrone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.mitabex.skydrone.base.MainApplication;
import com.mitabex.skydrone.beans.DeviceSettingInfo;
import com.mitabex.skydrone.tools.ClientManager;
import com.mitabex.skydrone.tools.IConstants;
import com.mitabex.skydrone.tools.TimeFormater;

import java.io.File;

public class AppUtils {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which
        // becomes 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Returns a turned copy; a null bitmap stays null.
     */
    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the turned edges; for 90 or 270 degrees, the result's width and height
        // swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The folder dirName under the app's external files dir, made first when isCreate is set.
     */
    public static String getAppStoragePath(Context context, String dirName, boolean isCreate) {
        // The base is IConstants.ROOT_PATH2. A failed mkdirs is only logged, and the path is
        // returned even if the folder does not exist.
        File dir = new File(IConstants.ROOT_PATH2, dirName);
        if (isCreate && !dir.exists() && !dir.mkdirs()) {
            Dbug.e("AppUtils", "mkdirs failed: " + dir);
        }
        return dir.getPath();
    }

    public static String getLocalPhotoName() {
        // Names resolve to the second, so two captures within the same second get the same name.
        return "JPG_" + TimeFormater.formatYMD_HMS(System.currentTimeMillis()) + ".jpg";
    }

    public static String getLocalVideoName() {
        return "REC_" + TimeFormater.formatYMD_HMS(System.currentTimeMillis()) + ".mp4";
    }

    public static String getAutoRearCameraKey(String uuid) {
        return "auto_rear_camera_" + uuid;
    }

    /**
     * 当前摄像头（1 前，2 后）的码流级别
     */
    public static int getStreamResolutionLevel() {
        DeviceSettingInfo info = MainApplication.getInstance().getDeviceSettingInfo();
        // Camera type 2 selects the rear level; any other value, not just 1, selects the front.
        return info.getCameraType() == 2 ? info.getRearLevel() : info.getFrontLevel();
    }

    public static int[] getRtsResolution(int level) {
        switch (level) {
            case IConstants.RTS_LEVEL_SD:
                return new int[]{640, 480};
            case IConstants.RTS_LEVEL_FHD:
                return new int[]{1920, 1080};
            default:
                // Any level other than SD and FHD falls back to 1280x720.
                return new int[]{1280, 720};
        }
    }

    public static int adjustRtsResolution(int width, int height) {
        // Picks the largest level that both sides reach: 1920x720 and 1280x1080 are both HD.
        if (width >= 1920 && height >= 1080) {
            return IConstants.RTS_LEVEL_FHD;
        } else if (width >= 1280 && height >= 720) {
            return IConstants.RTS_LEVEL_HD;
        }
        return IConstants.RTS_LEVEL_SD;
    }

    /**
     * 码流格式：0 JPEG, 1 H.264
     */
    public static int getRtsFormat() {
        return MainApplication.getInstance().getDeviceDesc().getVideoType();
    }

    public static String getRtspUrl() {
        MainApplication app = MainApplication.getInstance();
        boolean isRear = app.getDeviceSettingInfo().getCameraType() == 2;
        String url;
        if (app.getDeviceDesc().getVideoType() == 1) {
            url = isRear ? IConstants.RTSP_URL_REAR : IConstants.RTSP_URL;
        } else {
            url = isRear ? IConstants.RTSP_REAR_JPEG_URL : IConstants.RTSP_FRONT_JPEG_URL;
        }
        // The chosen pattern is filled with the command client's address, so the stream targets
        // the same device as the command link.
        return String.format(url, ClientManager.getClient().getAddress());
    }
}
