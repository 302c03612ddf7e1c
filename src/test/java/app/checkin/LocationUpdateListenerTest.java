/*
 * Checks which incoming Location the listener keeps as the fragment's current one, and that the
 * map point follows it. takes() seeds currentLocation, passes one new location to
 * onLocationChanged and reports whether that one replaced the old.
 */
package app.checkin;

import static org.junit.Assert.*;

import android.app.Application;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which fix the map keeps as the current location. */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdateListenerTest {
    private final CheckInMapFragment fragment = new CheckInMapFragment();
    private final LocationUpdateListener listener = new LocationUpdateListener(fragment);

    @Before
    public void setUp() {
        // The fragment is never attached, so its prefs and mapController fields are filled by hand
        // from the Robolectric application.
        Application app = RuntimeEnvironment.getApplication();
        fragment.prefs = app.getSharedPreferences("TaldeVel_shared_preferences", 0);
        fragment.mapController = new MapView(app).getController();
    }

    @Test
    public void accuracyDecidesWithinFiveMinutesAndTheSameProviderMayLoseUpTo200Metres() {
        // Within five minutes, a location 60 s older but at 10 m beats the current 20 m one, and a
        // newer one at 20.5 m from another provider is still kept.
        assertTrue(takes(fix("gps", 0, 20), fix("network", -60_000, 10)));
        assertTrue(takes(fix("gps", 0, 20), fix("network", 60_000, 20.5f)));
        // Against 20 m: 150 m from the same provider is 130 m worse and kept, but from another
        // provider it is refused; 250 m is 230 m worse, past 200, and an older 30 m reading is
        // refused.
        assertTrue(takes(fix("gps", 0, 20), fix("gps", 60_000, 150)));
        assertFalse(takes(fix("gps", 0, 20), fix("network", 60_000, 150)));
        assertFalse(takes(fix("gps", 0, 20), fix("gps", 60_000, 250)));
        assertFalse(takes(fix("gps", 0, 20), fix("gps", -60_000, 30)));
        // past five minutes only the newer fix counts
        assertTrue(takes(fix("gps", 0, 5), fix("network", 300_001, 900)));
        assertFalse(takes(fix("gps", 0, 500), fix("gps", -300_001, 1)));
    }

    /** Whether the listener keeps the next fix; the map then shows whichever it kept. */
    private boolean takes(Location current, Location next) {
        fragment.currentLocation = current;
        listener.onLocationChanged(next);
        assertEquals(fragment.currentLocation.getLatitude(), fragment.lastPoint.getLatitude(), 1e-9);
        return fragment.currentLocation == next;
    }

    private static Location fix(String provider, long after, float accuracy) {
        Location fix = new Location(provider);
        fix.setTime(1_700_000_000_000L + after);
        fix.setAccuracy(accuracy);
        // Latitude is accuracy / 100, so 20 m gives 0.2 and 150 m gives 1.5, and the two locations
        // of a case sit at different points.
        fix.setLatitude(accuracy / 100.0);
        return fix;
    }
}
