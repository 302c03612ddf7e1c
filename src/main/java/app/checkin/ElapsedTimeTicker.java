package app.checkin;

import android.os.Handler;

/**
 * Elapsed time ticker. Runs every second in order to update
 * the elapsed time label of the host fragment.
 */
public class ElapsedTimeTicker implements Runnable {
    public final TodayFragment   host;
    public final String          startTimestamp;

    public ElapsedTimeTicker(TodayFragment fragment, String startTimestamp) {
        host = fragment;
        this.startTimestamp = startTimestamp;
    }

    @Override
    public void run() {
        // A stopped clock resets tickCount and stops the cycle; a running clock posts this ticker
        // again every 1000 ms, updates the label and counts the tick.
        if (host.clockStopped) {
            // =======
            // STOP
            // =======
            host.tickCount = 0;
            Handler handler = host.handler;
            if (handler != null) {
                // Stop calling the ticker while the clock is stopped
                handler.removeCallbacks(host.tickRunnable);
                // Clearing both fields means a second stopped run finds no handler and does
                // nothing more.
                host.handler = null;
                host.tickRunnable = null;
            }
        } else {
            // =======
            // RUNNING / RESUME
            // =======
            host.handler.postDelayed(this, 1000L);
            host.updateTimeLabel(startTimestamp);
            // 60 * 60 = 3600 ticks, one hour at one tick per second.
            if (++host.tickCount >= 60 * 60) {
                // Refresh the day after an hour of ticks
                host.refreshDay();
            }
        }
    }
}
