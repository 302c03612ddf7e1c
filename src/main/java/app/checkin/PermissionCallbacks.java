/*
 * Maps permission outcomes for the check-in map fragment. A grant starts location updates. The
 * disabled, previously denied and request cases each show the fragment's location alert, passing
 * false as the second argument only for a previous denial.
 */
package app.checkin;

import com.dorrovio.utils.UtilsRequestPermissionsListener;

public class PermissionCallbacks implements UtilsRequestPermissionsListener {

    // Variables CheckInMapFragment necesarias
    public final CheckInMapFragment fragment;

    // Constructor con variables necesarias del CheckInMapFragment
    public PermissionCallbacks(CheckInMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPermissionDisabled() {
        CheckInMapFragment.showLocationAlert(fragment, true, 1);
    }

    @Override
    public void onPermissionGranted() {
        // Iniciar las actualizaciones ahora
        fragment.startLocationUpdates();
    }

    @Override
    public void onPermissionPreviouslyDenied() {
        CheckInMapFragment.showLocationAlert(fragment, false, 1);
    }

    @Override
    public void onPermissionRequest() {
        CheckInMapFragment.showLocationAlert(fragment, true, 1);
    }
}
