/*
 * Tells whether the Play Store app can be used: installed and enabled.
 */
package playcore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Checks on the Play Store app (package com.android.vending).
 */
public final class PlayStoreUtils {

    private PlayStoreUtils() {
    }

    /** True when the Play Store app is installed and enabled. */
    public static boolean isAvailable(Context context) {
        try {
            ApplicationInfo info =
                    context.getPackageManager().getApplicationInfo("com.android.vending", 0);
            // An app that is installed but disabled gives false here.
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed: getApplicationInfo throws, and that is reported as false.
            return false;
        }
    }
}
