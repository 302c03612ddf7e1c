/*
 * Result callbacks of checkPermission; which one fires depends on the grant, the rationale answer
 * and the remembered first check.
 */
package com.dorrovio.utils;

/**
 * Receives the state of a runtime permission found by UtilsRequestPermissions.checkPermission.
 * Exactly one method is called per check.
 */
public interface UtilsRequestPermissionsListener {

    /**
     * The permission was denied with "don't ask again": a request is answered at once with a denial.
     */
    void onPermissionDisabled();

    /**
     * The permission is already granted; nothing is remembered in this case.
     */
    void onPermissionGranted();

    /**
     * The permission was denied before and may be asked for again (a rationale should be shown).
     */
    void onPermissionPreviouslyDenied();

    /**
     * The permission has never been asked for.
     */
    void onPermissionRequest();
}
