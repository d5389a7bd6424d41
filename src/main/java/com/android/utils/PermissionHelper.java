/*
 * On Android 8.0 (API 26) and later, returns the stored boolean flag, which is false on the very
 * first call and true on every later one. On older versions it always returns true and stores
 * nothing.
 */
package com.android.utils;

import android.content.Context;
import android.os.Build;

public class PermissionHelper {
    private static final String TAG = "PermissionHelper";
    private static final String INSTALL_PERMISSION_FIRST_TIME = "INSTALL_PERMISSION_FIRST_TIME";

    /* Solo es para emular permisos que el android no lo represente como una validacion */
    public static boolean checkInstallPermissionFirstTimeEmulate(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SharedPreferenceUtils prefs = SharedPreferenceUtils.getInstance(context);
            boolean isFirstTime = prefs.getBoolanValue(INSTALL_PERMISSION_FIRST_TIME, false);
            // The flag is written only while it is still false, so the next call reads true.
            if (!isFirstTime)
                prefs.setValue(INSTALL_PERMISSION_FIRST_TIME, true);
            return isFirstTime;
        } else {
            return true;
        }
    }
}
