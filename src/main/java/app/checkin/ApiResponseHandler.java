/*
 * Receives the outcome of a server request made from CheckInMapFragment and acts on that
 * fragment's fields. On error it logs the message, re-enables the check button and shows an error
 * dialog. On success it stores any returned activities and clears saved check-out data according
 * to fragment.mode. It then prunes other days from the work-time store and shows a confirmation
 * chosen by the same mode. The fragment's mode must already be set when the response arrives,
 * since both the stored-state changes and the message depend on it.
 */
package app.checkin;

import android.content.SharedPreferences;
import android.util.Log;

import com.taldevel.lightofworkandroid.R;

import java.util.Map;

import app.worktime.ServerClient;
import app.worktime.WorkTimeStore;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseHandler extends ServerClient.ResponseHandler {

    // Variables CheckInMapFragment necesarias
    public final CheckInMapFragment fragment;

    // Constructor con variables necesarias del CheckInMapFragment
    public ApiResponseHandler(CheckInMapFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Error en el envio a la api
     */
    @Override
    public void onRequestError(String errMsg) {
        // Error en el envio
        Log.i(fragment.logTag, errMsg);
        fragment.checkButton.setEnabled(true);
        fragment.showMessageDialog(fragment.getResources().getString(R.string.map_error), errMsg, false);
    }

    /**
     * Datos recibidos de la api
     */
    @Override
    public void onSyncData(JSONObject result) {
        // Activities are saved as raw JSON text under "TaldeVel_actividades" in every mode; if
        // reading them throws, nothing is put but the editor is still applied.
        if (result.has("actividades")) {
            SharedPreferences.Editor editor = fragment.prefs.edit();
            try {
                editor.putString("TaldeVel_actividades", result.get("actividades").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.apply();
        }

        // Modos: 1 check-out, 2 check-in, 3 parada añadida, otro parada cerrada
        if (fragment.mode == 1) {
            // Borrar los check-out guardados
            WorkTimeStore store = fragment.dataStore;
            // Every preference key containing "TaldeVel_checkOut" is removed, each removal applied
            // at once; if no key matches, this editor is never applied.
            Map<String, ?> all = store.prefs.getAll();
            SharedPreferences.Editor editor = store.prefs.edit();
            if (all != null) {
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    if (entry.getKey().contains("TaldeVel_checkOut")) {
                        editor.remove(entry.getKey());
                        editor.apply();
                    }
                }
            }

            // Guardar la fecha del último día trabajado
            JSONObject workData = store.loadToday();
            String lastWorkDate;
            if (workData.has("lastWorkDateTimestamp")) {
                try {
                    lastWorkDate = workData.getString("lastWorkDateTimestamp");
                } catch (JSONException e) {
                    e.printStackTrace();
                    lastWorkDate = "No";
                }
            } else {
                lastWorkDate = "No";
            }
            // Written through a second editor after the removals; the value is "No" when today's
            // data has no lastWorkDateTimestamp or it cannot be read as a string.
            SharedPreferences.Editor lastWorkEditor = store.prefs.edit();
            lastWorkEditor.putString(store.checkOutKey, lastWorkDate);
            lastWorkEditor.apply();
        } else if (fragment.mode == 2) {
            fragment.dataStore.clearCheckOut();
        }
        // Days other than today are dropped in every mode, including 3 and 4.
        fragment.dataStore.removeOtherDays();

        String message = fragment.mode == 1 ? fragment.getResources()
                .getString(R.string.map_check_out_correcto) : fragment.mode == 2 ? fragment.getResources()
                .getString(R.string.map_check_in_correcto) : fragment.mode == 3 ?
                fragment.getResources().getString(R.string.map_parada_anadida) : fragment.getResources().getString(R.string.map_parada_cerrada);

        fragment.showMessageDialog("", message, true);
    }
}
