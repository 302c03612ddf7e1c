/*
 * Chooses which location fix the check-in map fragment keeps and relays GPS provider events to it.
 * Each new fix is compared with fragment.currentLocation by age, accuracy and provider. The winner
 * is written back to currentLocation, and fragment.updateLocation() is then called. Disabling the
 * provider shows a dialog, and status changes are only logged.
 */
package app.checkin;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.taldevel.lightofworkandroid.R;

public class LocationUpdateListener implements LocationListener {

    // Variables CheckInMapFragment necesarias
    public final CheckInMapFragment fragment;

    // Constructor con variables necesarias del CheckInMapFragment
    public LocationUpdateListener(CheckInMapFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Location update
     * @param newLocation Ubicación nueva
     */
    @Override
    public void onLocationChanged(final Location newLocation) {

        // Ubicación actual
        Location logLocation = fragment.currentLocation;

        // Ubicación tiene que estar definida
        if (fragment.currentLocation != null) {

            // Nueva ubicación tiene que estar definida
            if (newLocation != null) {
                // Fixes more than five minutes (300000 ms) newer win outright, and ones more than
                // five minutes older are discarded; e.g. a difference of 400000 ms replaces the
                // current fix without checking accuracy.
                long timeDiff = newLocation.getTime() - fragment.currentLocation.getTime();
                // Margen de 5 minutos
                boolean isSignificantlyNewer = timeDiff > 300000L;
                boolean isSignificantlyOlder = timeDiff < -300000L;
                boolean isNewer = timeDiff > 0;

                if (!isSignificantlyNewer && !isSignificantlyOlder) {
                    // The float difference is truncated toward zero, so a fix 0.6 m worse counts
                    // as equally accurate.
                    int accuracyDiff = (int)(newLocation.getAccuracy() - fragment.currentLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDiff > 0;
                    boolean isMoreAccurate = accuracyDiff < 0;
                    boolean isSignificantlyLessAccurate = accuracyDiff > 200;
                    String newProvider = newLocation.getProvider();
                    String logProvider = fragment.currentLocation.getProvider();
                    boolean isFromSameProvider = newProvider == null
                            ? logProvider == null
                            : newProvider.equals(logProvider);

                    // Within the window a fix is taken if it is more accurate, or newer and no
                    // less accurate, or newer, at most 200 m worse and from the same provider;
                    // e.g. 10 s newer and 150 m worse from the same provider is taken, but 250 m
                    // worse is not.
                    if (isMoreAccurate || (isNewer && !isLessAccurate) ||
                            (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)) {
                        logLocation = newLocation;
                    }
                } else if (isSignificantlyNewer) {
                    logLocation = newLocation;
                }
            }
        } else {
            // With no current fix, the new one is taken as is, even if null.
            logLocation = newLocation;
        }

        // Actualizar ubicación e interfaz
        fragment.currentLocation = logLocation;
        fragment.updateLocation();
    }

    @Override
    public void onProviderDisabled(String provider) {
        fragment.showMessageDialog(fragment.context.getResources().getString(R.string.map_gps_title),
                fragment.context.getResources().getString(R.string.map_gps_msg), false);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only status values 0 and 1 are logged; any other status is ignored.
        if (status == 0)
            Log.i(fragment.logTag, "GPS tracking service unnaccesible.");
        else if (status == 1)
            Log.i(fragment.logTag, "GPS trying to connect.");
    }

    @Override
    public void onProviderEnabled(String provider) {
    }
}
