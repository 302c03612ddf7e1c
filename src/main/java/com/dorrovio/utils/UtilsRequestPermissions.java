/*
 * Sorts a permission into one of four states and reports it, without requesting anything: granted,
 * denied with a rationale to show, never asked, or blocked. The last two are told apart by a
 * per-permission boolean in a private preferences file.
 */
package com.dorrovio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.ActivityCompat;

/**
 * Class UtilsRequestPermissions, comprueba los permisos en tiempo de ejecución
 * <p>
 * Only checks: the permission itself is requested by the caller.
 */
public class UtilsRequestPermissions {

    /**
     * Preferences file that remembers which permissions have already been asked for, one boolean
     * per permission name.
     */
    private static final String PREFS_NAME = "dorrovio_Permissions";

    /**
     * Tells the listener the state of the permission. The platform cannot tell a permission never
     * asked for from one denied with "don't ask again" (neither shows a rationale), so the first
     * check of each permission is remembered: it reports onPermissionRequest and later ones
     * onPermissionDisabled.
     * @param activity actividad que pedirá el permiso
     * @param permission permiso, por ejemplo Manifest.permission.ACCESS_FINE_LOCATION
     * @param requestCode código con el que el llamante pedirá el permiso; aquí no se pide nada
     * @param listener recibe el resultado
     */
    public static void checkPermission(Activity activity, String permission, int requestCode, UtilsRequestPermissionsListener listener) {
        // Checked first, so a granted permission never touches the remembered flag.
        if (UtilsFunctions.checkIfPermissionGranted(permission, activity)) {
            listener.onPermissionGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            listener.onPermissionPreviouslyDenied();
        } else {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The flag is written only here: the first check of ACCESS_FINE_LOCATION while it is
            // denied without a rationale stores true and reports onPermissionRequest, and the next
            // such check reports onPermissionDisabled.
            if (!prefs.getBoolean(permission, false)) {
                prefs.edit().putBoolean(permission, true).apply();
                listener.onPermissionRequest();
            } else {
                listener.onPermissionDisabled();
            }
        }
    }
}
