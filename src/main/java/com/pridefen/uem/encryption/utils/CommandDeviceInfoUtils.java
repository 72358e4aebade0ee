/*
 * Static getters for device identity and the app's encryption version, each returning a fixed text
 * or a platform value, with "unknown" as the fallback when no identifier is available.
 */
package com.pridefen.uem.encryption.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class CommandDeviceInfoUtils {

    public static String getInfoSerialNumber() {

            // Build.SERIAL exists only from API level 9 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                return "unknown";
            }

            return Build.SERIAL;
    }

    public static String getInfoUDID(Context context) {
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Covers both null and empty results from the settings provider.
            if (!TextUtils.isEmpty(android_id)) {
                return android_id;
            }
            return "unknown";
    }

    public static String getEncryptionVersion() {
        StringBuilder sb = new StringBuilder(7);
        sb.append("13.3.3");
        sb.append(" (build ").append(167).append(")");
        return sb.toString();
    }

    public static int getEncryptionBuildNumber() {
        return 13300167;
    }
}
