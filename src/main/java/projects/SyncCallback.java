/*
 * Handles the server's reply to the sync started when a project is assigned in
 * ProjectSelectFragment. Errors are only logged. A successful sync empties today's
 * "jsonProyectosDiarios" in WorkTimeStore and shows a dialog naming the project.
 */
package projects;

import android.util.Log;

import androidx.annotation.NonNull;

import app.worktime.ServerClient;
import app.worktime.WorkTimeStore;

import com.taldevel.lightofworkandroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncCallback extends ServerClient.ResponseHandler {
    @NonNull
    public final ProjectSelectFragment parentFragment;

    @NonNull
    public final WorkTimeStore storage;

    /**
     * Index of the clicked row, read against parentFragment.projectNames; buildItems fills that
     * list in the same order as the rows.
     */
    public final int position;

    public SyncCallback(@NonNull ProjectSelectFragment fragment, @NonNull WorkTimeStore storage, int position) {
        this.parentFragment = fragment;
        this.storage = storage;
        this.position = position;
    }

    @Override
    public void onRequestError(@NonNull String logError) {
        Log.i(parentFragment.logTag, logError);
    }

    @Override
    public void onSyncData(@NonNull JSONObject result) {
        // 3. Daily project diccionary reset for send data.
        JSONObject diaJSON = storage.loadToday();
        // Only an existing entry is replaced by an empty object; a day without it is not saved
        // again.
        if (diaJSON.has("jsonProyectosDiarios")) {
            JSONObject diccionarioLimpio = new JSONObject();
            diaJSON.remove("jsonProyectosDiarios");
            try {
                diaJSON.put("jsonProyectosDiarios", diccionarioLimpio);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Store the day
            storage.saveDay(diaJSON);
        }

        // Show message of Project Selected and reset date
        String messageDialog = parentFragment.getResources().getString(R.string.proyect_asign_1) + " " + parentFragment.projectNames.get(position) + " " + parentFragment.getResources().getString(R.string.proyect_asign_2);
        // Passing true makes the OK button open the today screen.
        parentFragment.showMessageDialog(messageDialog, true);
    }
}
