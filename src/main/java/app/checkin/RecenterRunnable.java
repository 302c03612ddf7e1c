/*
 * Runs once after the map's first layout: centres the map on lastPoint when one exists, then
 * stores a new Handler and ZoomAnimator in the fragment and starts the zoom 1 ms later.
 */
package app.checkin;

import android.os.Handler;

public class RecenterRunnable implements Runnable {

    public final CheckInMapFragment fragment;

    public RecenterRunnable(CheckInMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if(this.fragment.lastPoint != null) {
            this.fragment.mapController.setCenter(this.fragment.lastPoint);
        }

        // Animate the zoom step by step
        this.fragment.recenterHandler = new Handler();
        this.fragment.recenterTask = new ZoomAnimator(this.fragment);

        this.fragment.recenterHandler.postDelayed(this.fragment.recenterTask, 1);

    }
}
