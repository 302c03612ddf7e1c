/*
 * Raises the map zoom from 10.0 by 0.1 per run, reposting itself on the fragment's recenterHandler
 * every 1 ms while the level is at most 18. After that it clears the shared handler and task and
 * animates to lastPoint.
 */
package app.checkin;

public class ZoomAnimator implements Runnable {
    public final CheckInMapFragment fragment;
    public double zoomLevel;

    public ZoomAnimator(CheckInMapFragment fragment) {
        this.fragment = fragment;
        this.zoomLevel = 10.0;
    }

    @Override
    public void run() {
        // About 80 increments run; 0.1 adds with rounding error, so whether one last step to about
        // 18.1 happens depends on that sum.
        if(this.zoomLevel <= 18) {
            this.zoomLevel += 0.1;
            this.fragment.mapController.setZoom(this.zoomLevel);

            this.fragment.recenterHandler.postDelayed(this, 1);
        }
        // Position now
        else{
            if(this.fragment.recenterHandler != null && this.fragment.recenterTask != null) {
                this.fragment.recenterHandler.removeCallbacks(this.fragment.recenterTask);
                this.fragment.recenterHandler = null;
                this.fragment.recenterTask = null;
            }
            this.fragment.mapController.animateTo(this.fragment.lastPoint);
        }
    }
}
