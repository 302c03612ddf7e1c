/*
 * Sets up everything outside the app that the tests rely on. There is one shared local server for
 * the JVM, and its URLs are published as the system properties api.url and push.url. Each setUp
 * points every other HTTP and HTTPS proxy at a dead port, resets the server's data, starts
 * Firebase once and grants location. Tests call setUp first and then logIn. The helpers that
 * follow restart an activity, read dialogs, trigger a pull-to-refresh and run the main looper
 * until a condition holds.
 */
package com.taldevel.lightofworkandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/** What the Android host and the network give the app on a device, set up for a test run. */
public final class TestHost {
    /**
     * Shared by every test in the JVM; it is created lazily by server() and never stopped.
     */
    private static StandInServer server;

    private TestHost() {
    }

    /** The stand-in server, started once for the JVM and reset to its seed for each test. */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port. The properties are set only once, together
            // with the start, so every later test sees the same URLs.
            server = StandInServer.start(0, Paths.get("stubs/seed.txt"));
            System.setProperty("api.url", server.apiUrl());
            System.setProperty("push.url", server.pushUrl());
        }
        return server;
    }

    /**
     * Firebase as its content provider would start it; no Google Play services (no ad-id service); no network
     * beyond this machine: every other http(s) fetch (map tiles, avatar, push image, Firebase) goes to a closed
     * loopback port and fails as it would offline.
     */
    public static Application setUp() throws IOException {
        // Both schemes are routed, so secure and plain fetches fail in the same way.
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        // Returns the data to its seed, so one test's requests and edits do not leak into the
        // next.
        server().reset();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric may keep the application between tests, and initializing the default
        // Firebase app a second time would fail.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        // Binding to this action is refused, which the existing comment above describes as having
        // no ad-id service.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Location is granted up front, so screens that need it do not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    /** Stores the login fields as LoginCallback does for a seed user. */
    public static void logIn(String login) {
        Context app = RuntimeEnvironment.getApplication();
        // Only the hash is written. The user's login name is not stored here, so callers that need
        // it store it themselves.
        app.getSharedPreferences("TaldeVel_shared_preferences", 0).edit()
                .putString("TaldeVel_usr_hash", StandInServer.userHash(login)).commit();
    }

    /** The activity the user comes back to after the system ended the process: a new one, from the saved state. */
    public static MainActivity restarted(ActivityController<MainActivity> controller) {
        Bundle state = new Bundle();
        // The state is saved before the old activity is stopped and destroyed, which is the order
        // the system uses when it ends the process.
        controller.saveInstanceState(state).pause().stop().destroy();
        return Robolectric.buildActivity(MainActivity.class).setup(state).get();
    }

    /** The message of the dialog shown last, or null when none was shown. */
    public static String dialogMessage() {
        // Returns the latest dialog even after it is dismissed, so the message of a closed dialog
        // can still be read.
        return ShadowDialog.getLatestDialog() == null ? null
                : ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** What a pull ends in: SwipeRefreshLayout calls its listener once its spinner animation ends (not drawn here). */
    public static void pullDown(SwipeRefreshLayout layout) {
        // Reads the private mListener field by reflection and calls it directly, skipping the
        // gesture and the animation.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /** Runs the main looper until the condition holds (server replies arrive from AsyncTask threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds with an AssertionError, so a reply that never comes fails the
        // test instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper is run before every check, so main-thread callbacks posted by background
            // replies run before the condition is read; a condition that is already true therefore
            // still costs one idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                // A short sleep lets background threads deliver their replies between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
