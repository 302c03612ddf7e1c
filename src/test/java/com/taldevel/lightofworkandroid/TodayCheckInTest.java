/*
 * Robolectric tests that drive MainActivity through the Today screen, the check-in map and the
 * stop list against StandInServer, checking the shown texts, the action rows, the requests the
 * server logged and the shared preferences left behind. Each test logs a user in through TestHost,
 * builds the activity and waits until TodayFragment holds its day JSON before acting. The helpers
 * tap action rows by view id, feed a GPS fix through the shadow LocationManager and advance the
 * paused main looper so that posted work runs. tapCheckButton counts sync requests before a tap,
 * so it returns only after a new sync and the expected dialog.
 */
package com.taldevel.lightofworkandroid;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.checkin.CheckInMapFragment;
import app.checkin.LocationUpdateListener;
import app.checkin.StopSelectFragment;
import app.checkin.TodayFragment;
import app.worktime.ServerClient;
import app.worktime.WorkTimeStore;
import stubs.StandInServer;

/** Today, check in / check out and stops, run from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TodayCheckInTest {
    /**
     * Request name the server logs for each client-server sync; tests count its entries to know
     * that a tap reached the server.
     */
    private static final String SYNC = "sincronizar_cliente_servidor";
    private StandInServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
        server = TestHost.server();
        // The same preference file the app uses, so tests can read and set its keys, such as the
        // user hash, the last position and the stop list.
        prefs = app.getSharedPreferences("TaldeVel_shared_preferences", 0);
    }

    @Test
    public void todayShowsTheDayAndItsClockRunsAndRefreshesHourly() throws Exception {
        // luis works on project 12 from now on, synced as the project screen does
        ServerClient client = new ServerClient();
        client.context = app;
        // The JSON is keyed by today's key and puts project 12 under the current Unix second, so
        // Today's first day request already reports a current project.
        client.syncWithServer(StandInServer.userHash("luis"), "{\"" + new WorkTimeStore(app).todayKey
                + "\":{\"diccionarioProyectosDiarios\":{\"12\":{\"" + System.currentTimeMillis() / 1000 + "\":{}}}}}");
        // Today is started only after the server has logged the sync, so the day data it asks for
        // includes it.
        TestHost.waitFor(() -> !server.received(SYNC).isEmpty());

        TodayFragment today = today(start("luis"));
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertEquals(asList("Hoy, " + day, "Hora de entrada: 08:00:00", "Hora de salida: 16:30:00",
                "Inicio de la comida: 13:00:00", "Fin de la comida: 13:30:00", "Has hecho 2 paradas",
                "Has trabajado en 4 proyectos", "Proyecto actual: App"), texts(today, R.id.data_title, R.id.init_hour,
                R.id.end_hour, R.id.init_lunch, R.id.end_lunch, R.id.stop_number, R.id.proyect_number, R.id.current_proyect));
        assertEquals(asList("Fichar salida", "Iniciar parada", "Proyecto"), actions(today));

        // The prefix ends at the tens digit of the seconds, so 07:45:00 to 07:45:09 all pass,
        // however long the first idle takes.
        idle(Duration.ofSeconds(1)); // 8:30 less 45 minutes of pauses, then a second more each second
        String first = text(today, R.id.time);
        assertTrue(first, first.startsWith("Trabajado hoy: 07:45:0"));
        // Looper time alone is not relied on: more than a real second passes before the next tick
        // is run, so the shown time must differ.
        Thread.sleep(1100);
        idle(Duration.ofSeconds(1));
        assertNotEquals(first, text(today, R.id.time));
        // An hour of looper time runs the hourly refresh, seen as a second obtener_datos_dia
        // request after the one made at start.
        idle(Duration.ofHours(1));
        TestHost.waitFor(() -> server.received("obtener_datos_dia").size() == 2);
    }

    @Test
    public void calendarShowsAnotherDayWithoutActionsAndPullGoesBackToToday() throws Exception {
        MainActivity main = start("ana");
        // ana has no check-in today when the test starts.
        assertEquals(asList("No hay fichajes este día"), texts(today(main), R.id.init_hour));
        // A check-in is made first, so that the pull back to today at the end finds an open day
        // with actions.
        TodayFragment today = tapCheckButton(main, openMap(main, 0), "Entrada registrada correctamente");
        for (int i = 0; i < 2; i++) { // 08:00-17:00 less a 1 h lunch, each time it is picked
            // Months are 0-based, as in DatePickerDialog, so (2024, 4, 2) is sent as "2024-05-02".
            reload(today, () -> pickDay(main, 2024, 4, 2));
            List<StandInServer.Received> asked = server.received("obtener_datos_dia");
            assertEquals("2024-05-02", asked.get(asked.size() - 1).params().get("dia"));
            assertEquals(asList("Día 2024-05-02", "Hora de entrada: 08:00:00", "Hora de salida: 17:00:00",
                    "Tiempo trabajado: 08:00:00"), texts(today, R.id.data_title, R.id.init_hour, R.id.end_hour, R.id.time));
        }
        // For a past day the actions are hidden and no handler runs the clock.
        assertEquals(View.INVISIBLE, today.actionsLayout.getVisibility());
        assertNull(today.handler); // the clock stands still

        // Pulling down reloads today; the exit hour stays empty because ana has not checked out.
        reload(today, () -> TestHost.pullDown(today.swipeRefresh));
        assertTrue(text(today, R.id.init_hour).startsWith("Hora de entrada: "));
        assertEquals("", text(today, R.id.end_hour));
        assertEquals(View.VISIBLE, today.actionsLayout.getVisibility());
        assertEquals(asList("Fichar salida", "Iniciar parada", "Proyecto"), actions(today));
    }

    @Test
    public void checkInThenCheckOutAreSyncedAndShownOnToday() throws Exception {
        MainActivity main = start("ana");
        CheckInMapFragment map = openMap(main, 0);
        // The first action before check-in opens the map in mode 2; the other tests see 1 for
        // check-out, 3 for starting a stop and 4 for ending one.
        assertEquals(2, map.mode);
        map.checkButton.performClick();
        // Without a fix the tap only warns and sends nothing.
        assertEquals("Esperando la ubicación. Inténtalo de nuevo en unos segundos.", TestHost.dialogMessage());
        feedFix();
        // An unknown user hash makes the sync fail, and the button is enabled again once the error
        // is shown.
        prefs.edit().putString("TaldeVel_usr_hash", "nobody").commit(); // a sync error first
        map.checkButton.performClick();
        TestHost.waitFor(map.checkButton::isEnabled);
        assertEquals("Usuario no válido, vuelva a iniciar sesión", TestHost.dialogMessage());

        // Logging ana in again restores a valid hash for the next tap.
        TestHost.logIn("ana");
        TodayFragment today = tapCheckButton(main, map, "Entrada registrada correctamente");
        JSONObject day = sent().getJSONObject(new WorkTimeStore(app).todayKey);
        // The latitude fed by feedFix is sent as a string.
        assertEquals("43.26", day.getString("todayStartDateLatitud"));
        // The sent timestamp is in seconds; hour() formats it as Today shows it.
        assertEquals("Hora de entrada: " + hour(day.getLong("todayStartDateTimestamp")), text(today, R.id.init_hour));
        assertEquals(asList("Fichar salida", "Iniciar parada", "Proyecto"), actions(today));
        assertNotNull(today.handler);

        map = openMap(main, 0);
        assertEquals(1, map.mode);
        feedFix();
        // Waits until about 995 ms into a second: at 300 ms past a second (1995 - 300) % 1000 =
        // 695 ms are slept; at 996 ms, 999 ms are slept, reaching 995 ms into the next second.
        Thread.sleep((1995 - System.currentTimeMillis() % 1000) % 1000); // taps just before a second boundary
        today = tapCheckButton(main, map, "Salida registrada correctamente");
        assertTrue(new WorkTimeStore(app).isCheckedOut());
        assertEquals(asList("Fichar entrada"), actions(today));
        assertNull(today.handler);
        // The check-out sync carries act_id "1".
        assertTrue(sent().toString().contains("\"act_id\":\"1\""));
    }

    @Test
    public void locationPermissionIsAskedThenTheMapShowsTheStoredPoint() {
        // Both location permissions are denied before the activity starts, so the first action has
        // to ask.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Stored last position, which the map is expected to centre on once opened.
        prefs.edit().putFloat("TaldeVel_last_latitude", 40.4f).putFloat("TaldeVel_last_longitude", -3.7f).commit();
        MainActivity main = start("ana");
        tapAction(today(main), 0);
        assertEquals("El permiso de ubicación está desactivado. Actívalo en los ajustes de la aplicación.", TestHost.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.ACCESS_FINE_LOCATION), asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered by hand, with 0 being PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        idle(Duration.ofSeconds(2));
        CheckInMapFragment map = shown(main, CheckInMapFragment.class);
        // The position was stored as a float, so it is compared with a 0.001 tolerance.
        assertEquals(40.4, map.mapView.getMapCenter().getLatitude(), 0.001);
        assertEquals(-3.7, map.mapView.getMapCenter().getLongitude(), 0.001);
    }

    @Test
    public void aStopIsPickedStartedAndEnded() throws Exception {
        MainActivity main = start("ana");
        tapCheckButton(main, openMap(main, 0), "Entrada registrada correctamente");
        // Index 1 is the second action row, which opens the stop list.
        tapAction(today(main), 1);
        ListView list = shown(main, StopSelectFragment.class).getView().findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(2), 2, 2); // Comida
        CheckInMapFragment map = shown(main, CheckInMapFragment.class);
        // Picking a stop opens the map in mode 3.
        assertEquals(3, map.mode);
        TodayFragment today = tapCheckButton(main, map, "Parada iniciada correctamente");
        assertEquals(asList("Fichar salida", "Finalizar parada"), actions(today));
        assertEquals(asList("Has hecho 1 parada"), texts(today, R.id.stop_number));
        assertEquals(View.VISIBLE, today.lunchStartView.getVisibility());
        // While a stop runs, no handler runs the clock.
        assertNull(today.handler);

        // With a stop running, the second row ends it and opens the map in mode 4.
        map = openMap(main, 1);
        assertEquals(4, map.mode);
        today = tapCheckButton(main, map, "Parada finalizada correctamente");
        assertEquals(asList("Fichar salida", "Iniciar parada", "Proyecto"), actions(today));
        assertEquals(View.VISIBLE, today.lunchEndView.getVisibility());
        // Ending the stop starts the clock again.
        assertNotNull(today.handler);
        // Ending a stop leaves no TaldeVel_externo entry behind.
        assertFalse(prefs.contains("TaldeVel_externo"));
    }

    @Test
    public void backClimbsFromTheMapsAndTheStopList() {
        MainActivity main = start("luis");
        openMap(main, 0);
        assertEquals("MAP_CHECK", main.currentScreen);
        back(main);
        idle(Duration.ZERO);
        // Back on Today, the map's listeners no longer take location updates.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners()
                .stream().noneMatch(l -> l instanceof GpsMyLocationProvider || l instanceof LocationUpdateListener));
        tapAction(today(main), 1);
        assertEquals("STOP_SELECT", main.currentScreen);
        // The stop list is kept in TaldeVel_stops while it is shown, and back removes it.
        assertTrue(prefs.contains("TaldeVel_stops"));
        back(main);
        assertFalse(prefs.contains("TaldeVel_stops"));
        tapAction(today(main), 1);
        ListView list = shown(main, StopSelectFragment.class).getView().findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shown(main, CheckInMapFragment.class);
        assertEquals("MAP_STOP", main.currentScreen);
        back(main);
        // Back from a stop's map returns to the list with its 4 stops.
        assertEquals(4, ((ListView) shown(main, StopSelectFragment.class).getView().findViewById(R.id.listview)).getCount());
    }

    @Test
    public void theStopListIsBuiltAgainWhenTheUserComesBackAfterTheProcessEnded() {
        TestHost.logIn("luis");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tapAction(today(controller.get()), 1);
        // TestHost.restarted brings the activity back after the process ended; the stop list must
        // be built again with its 4 rows and its screen name.
        MainActivity main = TestHost.restarted(controller);
        assertEquals(4, ((ListView) shown(main, StopSelectFragment.class).getView().findViewById(R.id.listview)).getCount());
        assertEquals("STOP_SELECT", main.currentScreen);
    }

    private MainActivity start(String login) {
        TestHost.logIn(login);
        // setup() runs the activity through create, start and resume before Today is awaited.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        today(main);
        return main;
    }

    private static TodayFragment today(MainActivity main) {
        TodayFragment today = shown(main, TodayFragment.class);
        // dayJson is set only once Today has handled its day data.
        TestHost.waitFor(() -> today.dayJson != null);
        return today;
    }

    private static CheckInMapFragment openMap(MainActivity main, int action) {
        tapAction(shown(main, TodayFragment.class), action);
        return shown(main, CheckInMapFragment.class);
    }

    /** Feeds a fix unless the map has one, taps the map's button, waits for the message and goes back to Today with OK. */
    private TodayFragment tapCheckButton(MainActivity main, CheckInMapFragment map, String message) {
        int before = server.received(SYNC).size();
        // A fix is fed only when the map has none, since the second map of a test may already have
        // one.
        if (!map.locationReceived) {
            feedFix();
        }
        map.checkButton.performClick();
        // Both conditions are needed: the message alone could belong to an earlier dialog still
        // shown.
        TestHost.waitFor(() -> server.received(SYNC).size() > before && message.equals(TestHost.dialogMessage()));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return today(main);
    }

    private static void pickDay(MainActivity main, int year, int month, int day) {
        // performIdentifierAction returns true only if the calendar menu item was handled.
        assertTrue(((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu()
                .performIdentifierAction(R.id.action_calendar, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the action, then waits for Today to handle the day data it asks for. */
    private static void reload(TodayFragment today, Runnable action) {
        // Compared by identity: the action must lead to a new JSONObject, not to a change in the
        // old one.
        JSONObject before = today.dayJson;
        action.run();
        TestHost.waitFor(() -> today.dayJson != before);
    }

    private JSONObject sent() throws Exception {
        List<StandInServer.Received> syncs = server.received(SYNC);
        // The payload of the last sync, sent as the json_datos parameter.
        return new JSONObject(syncs.get(syncs.size() - 1).params().get("json_datos"));
    }

    private void feedFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.26);
        fix.setLongitude(-2.93);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling lets the providers' callbacks posted for the fix run.
        idle(Duration.ZERO);
    }

    private static void back(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void tapAction(TodayFragment today, int index) {
        // Action rows have ids 1, 2, 3 for indexes 0, 1, 2.
        today.rootView.findViewById(index + 1).performClick();
        idle(Duration.ZERO);
    }

    private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        idle(Duration.ZERO);
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        assertTrue(String.valueOf(fragment), type.isInstance(fragment));
        return type.cast(fragment);
    }

    private static void idle(Duration duration) {
        // idleFor runs every task due within the duration on the paused main looper; ZERO runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String hour(long epochSeconds) {
        // Seconds are turned into milliseconds for Date.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(epochSeconds * 1000));
    }

    private static List<String> texts(TodayFragment today, int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) {
            out.add(((TextView) today.rootView.findViewById(id)).getText().toString());
        }
        return out;
    }

    private static String text(TodayFragment today, int id) {
        return texts(today, id).get(0);
    }

    private static List<String> actions(TodayFragment today) {
        List<String> out = new ArrayList<>();
        // Only even children are read: they are the rows, each with its label as first child.
        for (int i = 0; i < today.actionsLayout.getChildCount(); i += 2) {
            out.add(((TextView) ((LinearLayout) today.actionsLayout.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return out;
    }

}
