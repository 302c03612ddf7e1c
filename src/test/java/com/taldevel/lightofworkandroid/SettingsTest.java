/*
 * Drives the settings screen of MainActivity under Robolectric and checks what it lists, stores
 * and starts. Each test logs in a seed user, adjusts the shared preferences and then builds the
 * activity, because the rows and links are decided from those preferences when the screen is
 * shown. openSettings launches the activity and switches the bottom navigation to settings. rows,
 * tap and tapAndView then read the list through its adapter, click positions and report the intent
 * each click starts. The positions count the section headers too, so every row after the card row
 * moves up by one when that row is absent.
 */
package com.taldevel.lightofworkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.review.ReviewResultReceiver;
import settings.AboutFragment;
import settings.SettingsFragment;
import stubs.ReviewServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept so that a test can end this activity with saved state and rebuild it through
     * TestHost.restarted.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Starts or resets the server before anything is stored. logIn stores only the user hash,
        // and the login name is written next to it so both fields are present, as after a real
        // login.
        TestHost.setUp();
        TestHost.logIn("luis");
        prefs().edit().putString("TaldeVel_usr_login", "luis").commit();
    }

    @Test
    public void showsRegisteredLoginRowsAndLauncherAvatarWhenTheImageFails() {
        launch();
        // Stored after Today was built, so the only avatar fetch is the one of Settings.
        prefs().edit().putString("TaldeVel_usuario_ver_tarjeta", "S")
                .putString("TaldeVel_email_usuario_md5", "0bc83cb571cd1c50ba6f3e8a78ef1346").commit();
        // Settings is reached after the preferences change, so the list reads the card flag and
        // e-mail hash written just above.
        SettingsFragment settings = toSettings();

        // The title is built from the stored login name.
        assertEquals("Registrado como luis", ((TextView) main.findViewById(R.id.register)).getText().toString());
        // All eight rows are present, including the section titles, because the user card flag is
        // set and the user hash comes from logIn.
        assertEquals(Arrays.asList("Cerrar sesión", "Web", "Ir a la web de Light of Work", "Panel de gestión",
                "Ver ficha de usuario", "Otros", "Acerca de Light of Work", "Valorar la aplicación"), rows(settings));
        // The avatar fetch goes through the closed proxy set by TestHost, so its failure is logged
        // under the tag "Error" and the test waits until that log appears.
        TestHost.waitFor(() -> !ShadowLog.getLogsForTag("Error").isEmpty());
        // Runs what the failure posted to the main thread, so the fallback image is in place
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView avatar = main.findViewById(R.id.data_img);
        // After the failed fetch, the avatar shows the launcher icon resource.
        assertEquals(R.drawable.ic_launcher, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void logOutRemovesHashAndTodayKeysAndOpensTheLoginForm() {
        // These day-tracking keys are stored before launch so the test can prove that logging out
        // clears them.
        prefs().edit().putString("TaldeVel_todayStartDate", "1").putString("TaldeVel_lastWorkDate", "2")
                .putString("TaldeVel_todaySeconds", "3").commit();
        SettingsFragment settings = openSettings();
        // Position 0 is the log-out row.
        tap(settings, 0);

        for (String key : new String[] {"TaldeVel_usr_hash", "TaldeVel_todayStartDate", "TaldeVel_lastWorkDate", "TaldeVel_todaySeconds"}) {
            assertFalse(key, prefs().contains(key));
        }
        // The login name survives the log-out while the hash is removed.
        assertEquals("luis", prefs().getString("TaldeVel_usr_login", ""));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into a real LoginActivity to check that it shows the
        // form.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        assertNotNull(login.findViewById(R.id.user));
        assertNotNull(login.findViewById(R.id.pass));
        // With the hash gone, the login screen stays on its form and does not move on to another
        // activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void webPanelAndCardRowsOpenTheirUrls() {
        // A lowercase "s" is enough to show the card row here, since row 4 opens the user card
        // URL.
        prefs().edit().putString("TaldeVel_usuario_ver_tarjeta", "s").commit();
        SettingsFragment settings = openSettings();
        // The user card URL ends in the hash that logIn stored.
        String hash = prefs().getString("TaldeVel_usr_hash", "");

        // Positions 2, 3 and 4 are the web, panel and card rows; position 1 is the "Web" section
        // title.
        assertEquals("https://timeclock.example", tapAndView(settings, 2));
        assertEquals("https://panel.timeclock.example", tapAndView(settings, 3));
        assertEquals("https://panel.timeclock.example/tarjetas.php?iduser=" + hash, tapAndView(settings, 4));
    }

    @Test
    public void cardRowFollowsTheStoredFlags() {
        SettingsFragment settings = openSettings();
        assertFalse(rows(settings).contains("Ver ficha de usuario"));
        // Without any card flag there are seven rows: the eight of the first test minus the card
        // row.
        assertEquals(7, rows(settings).size());

        // Only the company may see the card: the row names the company and the URL carries its hash.
        prefs().edit().putString("TaldeVel_usuario_empresa_ver_tarjeta", "S")
                .putString("TaldeVel_usuario_empresa_hash", "emp42").commit();
        settings = openSettings();
        assertEquals("Ver ficha de empresa", rows(settings).get(4));
        assertEquals("https://panel.timeclock.example/tarjetas.php?idempresa=emp42", tapAndView(settings, 4));

        // The user flag without a user hash falls back to the company hash.
        prefs().edit().putString("TaldeVel_usuario_ver_tarjeta", "S").remove("TaldeVel_usr_hash").commit();
        settings = openSettings();
        assertEquals("Ver ficha de usuario", rows(settings).get(4));
        assertEquals("https://panel.timeclock.example/tarjetas.php?idempresa=emp42", tapAndView(settings, 4));
    }

    @Test
    public void aboutShowsVersionAndLinksAndBackReturnsToSettings() {
        SettingsFragment settings = openSettings();
        // With no card row, position 5 is the about row.
        tap(settings, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof AboutFragment);

        assertEquals("Light of Work v 1.0", ((TextView) main.findViewById(R.id.version)).getText().toString());
        main.findViewById(R.id.url_text_1).performClick();
        assertEquals("https://timeclock.example", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.url_text_2).performClick();
        assertEquals("https://timeclock.example/privacidad", shadowOf(main).getNextStartedActivity().getDataString());

        // Back is sent through onKeyDown, which is the activity's own handler, and the looper is
        // then run so the fragment transaction completes.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof SettingsFragment);
        // currentScreen follows the back navigation back to the settings name.
        assertEquals("SETTINGS", main.currentScreen);
    }

    @Test
    public void aboutIsBuiltAgainWhenTheUserComesBackAfterTheProcessEnded() {
        SettingsFragment settings = openSettings();
        tap(settings, 5);
        shadowOf(Looper.getMainLooper()).idle();
        // Saves the state, destroys the activity and builds a new one from that state, so the
        // about screen must be rebuilt from the saved bundle alone.
        main = TestHost.restarted(controller);
        assertTrue(shown() instanceof AboutFragment);
        assertEquals("Light of Work v 1.0", ((TextView) main.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void rateWithoutPlayStoreFailsAndShowsNothing() {
        SettingsFragment settings = openSettings();
        // Position 6 is the rating row when there is no card row.
        tap(settings, 6);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(main).getNextStartedActivity());
        // Type 6 is android.util.Log.ERROR. Without a Play Store service, the review request fails
        // with a logged error and starts no activity.
        assertTrue(ShadowLog.getLogsForTag("ReviewService").stream()
                .anyMatch(log -> log.type == 6 && log.msg.startsWith("Play Store app is either not installed")));
    }

    @Test
    public void rateWithPlayStoreStartsTheReviewDialogWrapper() {
        // Installs a review service into the application, so the rating flow gets an answer
        // instead of failing.
        ReviewServiceStandIn store = ReviewServiceStandIn.install(RuntimeEnvironment.getApplication());
        SettingsFragment settings = openSettings();
        tap(settings, 6);
        // The review reply arrives off the main thread, so the test keeps running the looper until
        // an activity start is queued.
        TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        // Exactly one review request is made, and it is made for this app's own package.
        assertEquals(Collections.singletonList(main.getPackageName()), store.requests);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayCoreDialogWrapperActivity.class.getName(), started.getComponent().getClassName());
        // The confirmation intent from the service's first answer is passed on unchanged to the
        // dialog wrapper activity.
        assertEquals(store.answers.get(0), started.getParcelableExtra("confirmation_intent"));
        assertTrue(started.hasExtra("window_flags"));
        assertTrue(started.getParcelableExtra("result_receiver") instanceof ReviewResultReceiver);
    }

    /**
     * Each call builds a new MainActivity, so a test can change preferences and then reopen
     * settings to see them applied.
     */
    private SettingsFragment openSettings() {
        launch();
        return toSettings();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, so its first screen is
        // already attached.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private SettingsFragment toSettings() {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_setting);
        // Runs the navigation's fragment transaction so that the settings fragment is in the
        // container.
        shadowOf(Looper.getMainLooper()).idle();
        // Removes every activity start queued by launch and navigation, so the next
        // getNextStartedActivity call sees only what a tap starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start opened is not this test's concern
        }
        // The cast fails the test if the navigation did not end on the settings screen.
        return (SettingsFragment) shown();
    }

    private Object shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private static List<String> rows(SettingsFragment settings) {
        // The adapter is read directly rather than the laid-out children, so rows that are off
        // screen are counted too.
        ListAdapter adapter = settings.listView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built afresh with no view to recycle, and the text comes from its
            // settings_row_text view.
            TextView title = adapter.getView(i, null, settings.listView).findViewById(R.id.settings_row_text);
            rows.add(title.getText().toString());
        }
        return rows;
    }

    private static void tap(SettingsFragment settings, int position) {
        // No row view is passed and the id equals the position; the list's item-click listener
        // receives both values.
        settings.listView.performItemClick(null, position, position);
    }

    private String tapAndView(SettingsFragment settings, int position) {
        tap(settings, position);
        // Only the first activity started after the tap is read. It must be an ACTION_VIEW intent,
        // whose data is the URL.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    private static SharedPreferences prefs() {
        // This is the preferences file the app uses; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("TaldeVel_shared_preferences", 0);
    }
}
