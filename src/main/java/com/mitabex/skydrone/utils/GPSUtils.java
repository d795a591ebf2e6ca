/*
 * Holds two device checks that only apply from API level 27: whether the GPS provider is switched
 * off, and whether the phone should use software decoding. Below API 27 both return false.
 */
package com.mitabex.skydrone.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

public class GPSUtils {

    /**
     * 是否没有开启GPS
     */
    public static boolean isNotOpenGPS(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 27) {
            return false;
        }
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True only when the GPS provider is disabled, so a caller can prompt the user to turn it
        // on.
        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 是否开启软解，各家手机有差异
     */
    public static boolean isSoftEncode(int length) {
        if (android.os.Build.VERSION.SDK_INT < 27) {
            return false;
        }
        String phone_type = Build.MANUFACTURER;
        if (phone_type != null && phone_type.length() > 0) {
            phone_type = phone_type.toLowerCase();
            Dbug.i("manufacturer", "phone_type: " + phone_type);
            // The lowercased manufacturer decides: vivo always gets true, and huawei gets true
            // only when length is 2048. Any other maker, or a null or empty manufacturer, falls
            // through to false.
            switch (phone_type) {
                case "huawei":
                    if (length == 2048) {
                        return true;
                    }
                    break;
                case "vivo":
                    return true;
            }
        }

        return false;
    }

}
