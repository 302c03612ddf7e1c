/*
 * Exercises WorkTimeStore against the Robolectric application's shared preferences: the key for
 * today's record, the JSON of all days kept under TaldeVel_jsonTiempoTotal, stop entries, the
 * check-out flag, and the export form that drops millisecond fields. Each test reads prefs and the
 * keys directly, so the stored layout itself is part of what is checked.
 */
package app.worktime;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class WorkTimeStoreTest {
    private final WorkTimeStore store = new WorkTimeStore(RuntimeEnvironment.getApplication());

    @Test
    public void todayIsKeyedWithoutZeroPaddingAndOtherDaysAreDropped() throws Exception {
        LocalDate today = LocalDate.now();
        // Day and month are not zero-padded: day 5 of month 3 gives "5-3-" followed by the year,
        // never "05-03-".
        assertEquals(today.getDayOfMonth() + "-" + today.getMonthValue() + "-" + today.getYear(), store.todayKey);
        assertEquals(store.todayKey + "TaldeVel_checkOut", store.checkOutKey);
        // Another day is written straight into the stored JSON; saveDay adds today beside it,
        // giving two entries, and removeOtherDays keeps only today.
        store.prefs.edit().putString("TaldeVel_jsonTiempoTotal", "{\"1-1-2020\":{\"a\":\"1\"}}").commit();
        store.saveDay(new JSONObject("{\"b\":\"2\"}"));
        assertEquals(2, store.loadAllDays().length());
        store.removeOtherDays();
        assertEquals("{\"" + store.todayKey + "\":{\"b\":\"2\"}}", store.prefs.getString("TaldeVel_jsonTiempoTotal", ""));
    }

    @Test
    public void recordStopWritesOneClosingEntryPerStopStart() throws Exception {
        store.saveDay(new JSONObject("{\"todayStartDateTimestamp\":\"1700000000\"}"));
        store.recordStop(1700000100L, 2, new GeoPoint(40.0, -3.0));
        // Both stops share the start time 1700000100, so this call overwrites the entry the first
        // one made, now with act 3 and its coordinates, all kept as strings.
        store.recordStop(1700000100L, 3, new GeoPoint(40.4, -3.7));
        JSONObject stops = store.loadToday().getJSONObject("diccionarioParadasDiarias");
        JSONObject stop = stops.getJSONObject("1700000100");
        // The finish time is the clock in seconds at the call, so it is checked to within one
        // second and removed before the exact comparison.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - stop.getLong("paradaFinishDateTimestamp")) <= 1);
        stop.remove("paradaFinishDateTimestamp");
        assertEquals("{\"1700000100\":{\"lastWorkDateTimestamp\":\"1700000100\",\"act_id\":\"3\",\"latitudFinal\":\"40.4\","
                + "\"longitudFinal\":\"-3.7\"}}", stops.toString());
        // Recording a stop leaves the day's other fields as they were.
        assertEquals("1700000000", store.loadToday().getString("todayStartDateTimestamp"));
    }

    @Test
    public void onlyAStoredTimeIsACheckOutAndClearingRemovesItWithTheOpenStop() {
        assertFalse(store.isCheckedOut());
        store.prefs.edit().putString(store.checkOutKey, "No").commit();
        // A stored "No" is not a check-out; only a time value is.
        assertFalse(store.isCheckedOut());
        store.prefs.edit().putString(store.checkOutKey, "1700000000").putString("TaldeVel_externo", "{}").commit();
        assertTrue(store.isCheckedOut());
        store.clearCheckOut();
        assertFalse(store.isCheckedOut());
        assertFalse(store.prefs.contains("TaldeVel_externo"));
    }

    @Test
    public void cleanJsonDropsTheMillisecondFieldsAndIsEmptyForNoDays() throws Exception {
        // With no days the result is an empty string, not "{}".
        assertEquals("", store.toCleanJson(new JSONObject()));
        JSONObject days = new JSONObject("{\"5-3-2024\":{\"todayStartDate\":1709625600000,"
                + "\"lastWorkDate\":1709625600000,\"todayStartDateTimestamp\":\"1709625600\"}}");
        assertEquals("{\"5-3-2024\":{\"todayStartDateTimestamp\":\"1709625600\"}}", store.toCleanJson(days));
    }
}
