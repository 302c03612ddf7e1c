/*
 * Reads and writes per-day work records, stops and check-out flags in shared preferences. Each
 * change loads the whole stored JSON, edits one day or removes keys, and writes the full string
 * back through saveDay or an editor. Each write therefore replaces the stored set wholesale.
 * todayKey is fixed when the object is built and serves as both the day key and the prefix of the
 * check-out flag, so an instance kept past midnight still addresses the day it was created on.
 */
package app.worktime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import org.osmdroid.util.GeoPoint;

/**
 * Keeps every day's data as one JSON object keyed by day, stored as a string in shared preferences
 * under "TaldeVel_jsonTiempoTotal".
 */
public class WorkTimeStore {
    public SharedPreferences prefs;
    public String todayKey;
    public String checkOutKey;

    public WorkTimeStore(Context c) {
        this.prefs = c.getSharedPreferences("TaldeVel_shared_preferences", Context.MODE_PRIVATE);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", c.getResources().getConfiguration().locale);
        String todayLocal = sdf.format(new Date());

        String[] dateParts = todayLocal.split("-");
        // parseInt drops leading zeros, so day 05 and month 03 become 5-3 followed by the year; a
        // stored day key must use this unpadded form for loadToday to find it.
        this.todayKey = Integer.parseInt(dateParts[0]) + "-" + Integer.parseInt(dateParts[1]) + "-" + Integer.parseInt(dateParts[2]);

        // The day prefix makes the flag per-day, so a flag stored under another day's key is never
        // seen by isCheckedOut.
        checkOutKey = this.todayKey + "TaldeVel_" + "checkOut";
    }

    /**
     * Only entries holding text are removed, and the editor is opened only when at least one of
     * the two keys is non-empty.
     */
    public void clearCheckOut() {
        if (!prefs.getString(checkOutKey, "").equalsIgnoreCase("") ||
            !prefs.getString("TaldeVel_externo", "").equalsIgnoreCase("")
        ) {
            Editor editor = prefs.edit();

            if (!prefs.getString(checkOutKey, "").equalsIgnoreCase("")) {
                editor.remove(checkOutKey);
            }
            if (!prefs.getString("TaldeVel_externo", "").equalsIgnoreCase("")) {
                editor.remove("TaldeVel_externo");
            }
            editor.apply();
        }
    }

    /**
     * Keys are gathered first and removed afterward, so the object is not changed while its key
     * iterator is running; matching against todayKey ignores letter case.
     */
    public void removeOtherDays() {
        ArrayList<String> others = new ArrayList<>();
        JSONObject json = this.loadAllDays();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            if (!key.equalsIgnoreCase(todayKey)) {
                others.add(key);
            }
        }

        for (String key : others) {
            json.remove(key);
        }

        Editor editor = prefs.edit();
        editor.putString("TaldeVel_jsonTiempoTotal", json.toString());
        editor.apply();
    }

    public void clearDailyStops() {
        JSONObject json = loadToday();
        // The stop dictionary is emptied rather than deleted, so the day keeps an empty
        // diccionarioParadasDiarias; nothing is saved when the day has no such entry.
        if (json.has("diccionarioParadasDiarias")) {
            try {
                ArrayList<String> stopKeys = new ArrayList<>();
                JSONObject stops = (JSONObject) json.get("diccionarioParadasDiarias");

                Iterator<String> keys = stops.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    stopKeys.add(key);
                }

                for (String stopTimestampKey : stopKeys) {
                    stops.remove(stopTimestampKey);
                }
                json.put("diccionarioParadasDiarias", stops);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.saveDay(json);
        }
    }

    /**
     * Returns an empty object when nothing is stored or the stored text fails to parse; a later
     * saveDay then writes back only today's entry, and the unreadable text is lost.
     */
    public final JSONObject loadAllDays() {
        JSONObject json = new JSONObject();
        if (!prefs.getString("TaldeVel_jsonTiempoTotal", "").equalsIgnoreCase("")) {
            try {
                json = new JSONObject(prefs.getString("TaldeVel_jsonTiempoTotal", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Stops are keyed by lastWorkDateTimestamp, so a second stop with the same value replaces the
     * first. The finish time is the current time in whole seconds, and pos must not be null
     * because its coordinates are read directly.
     */
    public void recordStop(long lastWorkDateTimestamp, int activityId, GeoPoint pos) {
        JSONObject json = this.loadToday();

        JSONObject stops = new JSONObject();
        JSONObject stopDic;

        try {
            if (json.has("diccionarioParadasDiarias")) {
                stops = json.getJSONObject("diccionarioParadasDiarias");
            }

            stopDic = new JSONObject();
            stopDic.put("lastWorkDateTimestamp", String.valueOf(lastWorkDateTimestamp));
            stopDic.put("act_id", String.valueOf(activityId));
            stopDic.put("paradaFinishDateTimestamp", String.valueOf(System.currentTimeMillis() / 1000));
            stopDic.put("latitudFinal", String.valueOf(pos.getLatitude()));
            stopDic.put("longitudFinal", String.valueOf(pos.getLongitude()));

            stops.put(String.valueOf(lastWorkDateTimestamp), stopDic);
            json.put("diccionarioParadasDiarias", stops);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        this.saveDay(json);
    }

    /**
     * True for any non-empty flag except "No" in any letter case; for example, "Si" gives true
     * while "no" or "NO" give false.
     */
    public boolean isCheckedOut() {
        return !prefs.getString(checkOutKey, "").equalsIgnoreCase("") &&
               !prefs.getString(checkOutKey, "").equalsIgnoreCase("No");
    }

    /**
     * Edits the passed object in place, removing lastWorkDate and todayStartDate from every day
     * entry, and returns its text, or "" when it has no keys. A value that is not an object throws
     * JSONException, which stops the loop early but still returns the text, with only the days
     * handled so far cleaned.
     */
    public String toCleanJson(JSONObject jsonObject) {
        String str = "";

        if (jsonObject.length() > 0) {
            Iterator<String> i = jsonObject.keys();

            try {
                while (i.hasNext()) {
                    String key = i.next();
                    JSONObject objetoJson = jsonObject.getJSONObject(key);
                    if (objetoJson.has("lastWorkDate")) {
                        objetoJson.remove("lastWorkDate");
                    }
                    if (objetoJson.has("todayStartDate")) {
                        objetoJson.remove("todayStartDate");
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }

            str = jsonObject.toString();
        }

        return str;
    }

    /**
     * Replaces today's whole entry in the stored set, so callers must pass the complete day
     * object; any field they leave out is lost.
     */
    public final void saveDay(JSONObject json) {
        JSONObject jsonAll = this.loadAllDays();
        try {
            jsonAll.put(this.todayKey, json);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        Editor editor = prefs.edit();
        editor.putString("TaldeVel_jsonTiempoTotal", jsonAll.toString());
        editor.apply();
    }

    /**
     * A missing day yields a new empty object, so callers can add fields to it and hand it to
     * saveDay.
     */
    public final JSONObject loadToday() {
        JSONObject json = new JSONObject();
        JSONObject jsonAll = this.loadAllDays();
        if (jsonAll.has(this.todayKey)) {
            try {
                json = jsonAll.getJSONObject(this.todayKey);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

}
