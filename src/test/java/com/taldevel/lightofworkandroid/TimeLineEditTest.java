/*
 * Drives the time line screen of MainActivity through the local server. It lists one day by
 * period, opens a day's start, stop and end rows in StopEditFragment, and checks both the
 * parameters each request sends and the rows shown after a reply. openTimeLine logs in, waits for
 * the first data and switches tabs. openRow, pickTime and saveButton make an edit, and confirm
 * accepts the success dialog and returns the reloaded list. loaded is the sync point for each
 * step: it waits until the shown time line has no request open, so rows(tl) reads the list after
 * the reply. The seed day for the first login runs 08:00–16:30 with stops at 10:00–10:15 and
 * 13:00–13:30.
 */
package com.taldevel.lightofworkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.stop.StopEditFragment;
import app.stop.TimeLineFragment;
import stubs.StandInServer;

/** Time line, editing of days and stops and the way back, against the stand-in (luis's day today). */
@RunWith(RobolectricTestRunner.class)
public class TimeLineEditTest {
    /**
     * Worked out once per class from the local date. The seed day is expected to match it, since
     * the first row reads "Día: " plus this value.
     */
    private static final String TODAY = LocalDate.now().toString();
    private StandInServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // The same server that setUp just reset, kept so the test can read the requests it
        // received.
        server = TestHost.server();
    }

    @Test
    public void tabsLoadTheirPeriodAndListTheDaysWithTotals() throws Exception {
        TimeLineFragment tl = openTimeLine();
        // sent(name, i) is the i-th request for that function since the reset; the first load asks
        // for the month that contains today.
        assertEquals(TODAY, sent("obtener_datos_multiples_dias", 0).get("fecha"));
        assertEquals("mensual", sent("obtener_datos_multiples_dias", 0).get("periodoTiempo"));
        // 08:00 to 16:30 is 8:30, and the two stops take away 15 and 30 minutes, leaving the
        // 07:45:00 total.
        assertEquals(Arrays.asList("Día: " + TODAY, "Horas: 07:45:00", "Entrada: 08:00:00", "Parada: 10:00:00 - 10:15:00",
                "Parada: 13:00:00 - 13:30:00", "Salida: 16:30:00"), rows(tl));
        assertEquals("Total del periodo: 07:45:00", tl.periodText.getText().toString());

        tl.previousMonthItem.getActionView().performClick();
        loaded();
        assertEquals("mesanterior", sent("obtener_datos_multiples_dias", 1).get("periodoTiempo"));
        assertEquals(main.getString(R.string.tl_no_data), tl.periodText.getText().toString());
        // The previous month has no days, so the total line shows the no-data text and the list is
        // empty.
        assertEquals(Arrays.asList(), rows(tl));

        tl.currentWeekItem.getActionView().performClick();
        loaded();
        assertEquals("semanal", sent("obtener_datos_multiples_dias", 2).get("periodoTiempo"));
        assertEquals("Total del periodo: 07:45:00", tl.periodText.getText().toString());

        // A pull repeats the current period, so the fourth request is weekly again and the same
        // six rows return.
        TestHost.pullDown(tl.swipeRefresh);
        loaded();
        assertEquals("semanal", sent("obtener_datos_multiples_dias", 3).get("periodoTiempo"));
        assertEquals(6, rows(tl).size());
    }

    @Test
    public void editsDayAndStopsAndReturnsToTheChangedTimeLine() throws Exception {
        TimeLineFragment tl = openTimeLine();

        StopEditFragment edit = openRow(tl, 0);
        // Moving the start from 08:00 to 07:30 adds 30 minutes, which turns 07:45:00 into
        // 08:15:00.
        pickTime(edit.initPicker, 7, 30);
        edit.saveButton.performClick();
        tl = confirm(R.string.tle_init_time_ok);
        Map<String, String> day = sent("editar_dia", 0);
        assertEquals("incio", day.get("tipo_edicion"));
        // The new time is sent as epoch seconds for today at 07:30 in the device's zone.
        assertEquals(String.valueOf(epoch(7, 30)), day.get("fecha_nueva"));
        assertEquals("Horas: 08:15:00", rows(tl).get(1));
        assertEquals("Entrada: 07:30:00", rows(tl).get(2));

        // Child 1 is the first stop; only its end moves, from 10:15 to 10:20.
        edit = openRow(tl, 1);
        pickTime(edit.endPicker, 10, 20);
        edit.saveButton.performClick();
        tl = confirm(R.string.tle_stop_edit_ok);
        assertEquals(String.valueOf(epoch(10, 20)), sent("editar_parada", 0).get("hora_fin"));
        assertEquals("2", sent("editar_parada", 0).get("parada_tipo"));
        assertEquals("Parada: 10:00:00 - 10:20:00", rows(tl).get(3));

        // Child 2 is now the 13:00 stop. Once it is deleted, the end row comes straight after the
        // remaining stop.
        edit = openRow(tl, 2);
        edit.deleteButton.performClick();
        tl = confirm(R.string.tle_stop_delete_ok);
        assertEquals(Arrays.asList("Entrada: 07:30:00", "Parada: 10:00:00 - 10:20:00", "Salida: 16:30:00"), rows(tl).subList(2, 5));

        main.findViewById(R.id.action_add_stop).performClick();
        TestHost.waitFor(() -> true);
        edit = (StopEditFragment) shown();
        // Opening the type selector comes before choosing spinner position 2; the request then
        // carries parada_tipo "3".
        edit.linearSelectType.performClick();
        edit.stopSpinner.setSelection(2);
        pickTime(edit.initPicker, 14, 0);
        pickTime(edit.endPicker, 14, 30);
        edit.saveButton.performClick();
        tl = confirm(R.string.tle_stop_add_ok);
        assertEquals("3", sent("anadir_parada", 0).get("parada_tipo"));
        assertTrue(rows(tl).contains("Parada: 14:00:00 - 14:30:00"));
    }

    @Test
    public void aDayStillRunningIsListedAndItsStartAndStopsEditedWithoutAnEndBound() {
        // The second seed login has a day with a start and one stop but no end, so only two rows
        // follow the day and total rows.
        TimeLineFragment tl = openTimeLine("marta");
        assertEquals(Arrays.asList("Entrada: 00:00:00", "Parada: 00:10:00 - 00:20:00"), rows(tl).subList(2, 4));

        StopEditFragment edit = openRow(tl, 0);
        pickTime(edit.initPicker, 0, 5);
        edit.saveButton.performClick();
        tl = confirm(R.string.tle_init_time_ok);
        assertEquals(String.valueOf(epoch(0, 5)), sent("editar_dia", 0).get("fecha_nueva"));

        edit = openRow(tl, 1);
        // With no end row, the stop's end can move to 00:30 and no end-of-day check refuses it.
        pickTime(edit.endPicker, 0, 30);
        edit.saveButton.performClick();
        tl = confirm(R.string.tle_stop_edit_ok);
        assertEquals(Arrays.asList("Entrada: 00:05:00", "Parada: 00:10:00 - 00:30:00"), rows(tl).subList(2, 4));
    }

    @Test
    public void backFromTheEditScreenReturnsToTheTimeLine() throws Exception {
        TimeLineFragment tl = openTimeLine();
        openRow(tl, 1);
        // Opening a row switches currentScreen to the edit screen, and back must restore both the
        // fragment and the name.
        assertEquals("TIME_EDIT", main.currentScreen);
        back();
        assertTrue(shown() instanceof TimeLineFragment);
        assertEquals("TIME_LINE", main.currentScreen);
    }

    @Test
    public void timeChecksRefuseStartsAfterEndsAndEditsOutsideTheDayWithoutARequest() {
        TimeLineFragment tl = openTimeLine();
        StopEditFragment edit = openRow(tl, 0);
        // A start at 17:00 is after the day's 16:30 end, and the message quotes that end.
        pickTime(edit.initPicker, 17, 0);
        assertSaveRefused(edit, main.getString(R.string.tle_date_error_4) + " (16:30:00)");

        back();
        // back leaves the time line reloading, so loaded waits before child 3, the end row, is
        // opened.
        edit = openRow(loaded(), 3);
        // An end at 08:00 falls before the day's start, and the message quotes the 08:00:00 start.
        pickTime(edit.endPicker, 8, 0);
        assertSaveRefused(edit, main.getString(R.string.tle_date_error_5) + " (08:00:00)");

        back();
        edit = openRow(loaded(), 1);
        // Saving with nothing changed shows tle_msg instead of sending anything.
        edit.saveButton.performClick();
        assertEquals(main.getString(R.string.tle_msg), TestHost.dialogMessage());
        pickTime(edit.initPicker, 10, 30);
        // A stop start of 10:30 is after the stop's own 10:15 end.
        assertSaveRefused(edit, main.getString(R.string.tle_date_error_1));
        pickTime(edit.initPicker, 7, 45);
        // A stop start of 07:45 is before the day starts at 08:00.
        assertSaveRefused(edit, main.getString(R.string.tle_date_error_2) + " (08:00:00)");
        pickTime(edit.initPicker, 16, 0);
        pickTime(edit.endPicker, 16, 45);
        // A stop of 16:00–16:45 runs past the day's 16:30 end.
        assertSaveRefused(edit, main.getString(R.string.tle_date_error_3) + " (16:30:00)");
        // Every refusal above happens on the device, so the server never receives an edit.
        assertTrue(server.received("editar_dia").isEmpty());
        assertTrue(server.received("editar_parada").isEmpty());
    }

    @Test
    public void serverErrorShowsTheSaveFailedMessageAndReturnsToTheTimeLine() {
        openTimeLine();
        main.findViewById(R.id.action_add_stop).performClick();
        TestHost.waitFor(() -> true);
        StopEditFragment add = (StopEditFragment) shown();
        pickTime(add.initPicker, 10, 0);
        pickTime(add.endPicker, 10, 5);
        add.saveButton.performClick();
        TimeLineFragment tl = confirm(R.string.tle_error_return);
        // The server answers this add with an error flag. The app reports that the save failed,
        // returns to the list, and the list keeps its six rows.
        assertTrue(server.received("anadir_parada").get(0).reply().contains("\"error\":\"Si\""));
        assertEquals(6, rows(tl).size());
    }

    @Test
    public void durationsShowHoursMinutesAndSecondsWithoutCapOnHours() {
        TimeLineFragment tl = new TimeLineFragment();
        // Seconds are split into hours, minutes and seconds: 3725 is 1 h, 2 min and 5 s, and
        // 360000 is 100 h, so hours grow past two digits.
        assertEquals("00:00:00", tl.formatDuration(0));
        assertEquals("01:02:05", tl.formatDuration(3725));
        assertEquals("23:59:59", tl.formatDuration(86399));
        assertEquals("100:00:00", tl.formatDuration(360000));
    }

    /**
     * Taps save, checks the refusal message, then closes the dialog and requires the very same
     * edit fragment to be still on screen.
     */
    private void assertSaveRefused(StopEditFragment edit, String message) {
        edit.saveButton.performClick();
        assertEquals(message, TestHost.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> true);
        assertTrue(shown() == edit);
    }

    // ---------------------------------------------------------------- helpers

    private TimeLineFragment openTimeLine() {
        return openTimeLine("luis");
    }

    private TimeLineFragment openTimeLine(String login) {
        TestHost.logIn(login);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's first load stores TaldeVel_actividades, and switching tabs waits for it
        // so the time line does not start mid-load.
        TestHost.waitFor(() -> main.getSharedPreferences("TaldeVel_shared_preferences", 0).contains("TaldeVel_actividades"));
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        return loaded();
    }

    /** The time line shown, once the reply to its last request has been handled. */
    private TimeLineFragment loaded() {
        // The time line is ready once its loader exists and conexions, the requests still open, is
        // empty.
        TestHost.waitFor(() -> shown() instanceof TimeLineFragment && ((TimeLineFragment) shown()).loader != null
                && ((TimeLineFragment) shown()).loader.conexions.isEmpty());
        return (TimeLineFragment) shown();
    }

    private void back() {
        // Unlike SettingsTest, this back goes through dispatchKeyEvent, as the system delivers the
        // key.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestHost.waitFor(() -> true);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private Map<String, String> sent(String function, int index) {
        return server.received(function).get(index).params();
    }

    private static long epoch(int hour, int minute) {
        // For example, epoch(7, 30) is today at 07:30 in the JVM's default zone, in seconds since
        // the epoch.
        return LocalDate.now().atTime(hour, minute).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** The texts of the list rows, as drawn. */
    private static List<String> rows(TimeLineFragment tl) {
        List<String> out = new ArrayList<>();
        collect(tl.listView, out);
        return out;
    }

    /**
     * A TextView is taken whole and its children are not searched further. Other groups are walked
     * depth-first, so the texts come out in layout order and only rows that currently have views
     * are included.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps the child row of the first day (0 = start, then the stops, then the end). */
    private StopEditFragment openRow(TimeLineFragment tl, int child) {
        ExpandableListView list = tl.listView;
        // The list position is child + 1 because position 0 is the first day's group row, and the
        // id passed is the child index. This relies on the first group being expanded and on
        // screen.
        list.performItemClick(list.getChildAt(child + 1), child + 1, child);
        TestHost.waitFor(() -> true);
        return (StopEditFragment) shown();
    }

    private static void pickTime(TextView picker, int hour, int minute) {
        picker.performClick();
        // The click opens a TimePickerDialog, which becomes the latest dialog. Setting the time
        // and pressing OK delivers it to the picker's listener.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }


    /** Waits for the reply, reads the success dialog, taps OK and returns the time line it reopens, loaded. */
    private TimeLineFragment confirm(int message) {
        // Edits reply off the main thread, so the looper keeps running until an AlertDialog is
        // both created and showing.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(message), TestHost.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return loaded();
    }
}
