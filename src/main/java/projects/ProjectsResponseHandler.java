/*
 * Handles the server's reply to the projects request by updating the fragment's total, period
 * header and list. The reply must carry "cuantosProyectos" and "proyectos" and a positive count;
 * otherwise, or if the count cannot be read, the list is hidden and a warning replaces the header.
 * Project entries are read from "proyectosTotales", either as an object of keyed entries or as an
 * array, and each is converted by the fragment's parseProject. The projects are sorted by seconds,
 * highest first, and the name list is rebuilt from their titles so both stay aligned for
 * ProjectAdapter.
 */
package projects;

import android.util.Log;
import android.view.View;

import com.taldevel.lightofworkandroid.R;

import app.worktime.ServerClient;
import app.push.register.PushSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsResponseHandler extends ServerClient.ResponseHandler {

    public final ProjectsFragment fragment;

    public ProjectsResponseHandler(ProjectsFragment listener) {
        super();

        this.fragment = listener;
    }

    @Override
    public void onRequestError(String message) {
        // Request failures are only logged; the list and texts keep what they showed before.
        Log.i(this.fragment.tag, message);
    }



    @Override
    public void onProjectsData (JSONObject response) {

        boolean error = false;


        // Both keys must be present, or the warning is shown without touching the total.
        if (!response.has("cuantosProyectos") || !response.has("proyectos")) {
            error = true;
        } else {
            try {

                // A non-numeric count throws, is caught by the outer catch, and leads to the
                // warning.
                int totalProyectos = response.getInt("cuantosProyectos");
                String tot = fragment.context.getResources().getString(R.string.pl_total) + ": " + totalProyectos;
                this.fragment.totales.setText(tot);

                // A count of zero (or less) shows the warning even though the total has already
                // been written.
                if (totalProyectos > 0) {
                    ArrayList<String> values = new ArrayList<>();
                    ArrayList<PushSettings> pushesP = new ArrayList<>();
                    // Parse errors from here on are only logged; the list stays visible
                    try {
                        // Because the list is made visible first, an error further on leaves the
                        // previous adapter and header in place.
                        this.fragment.listView.setVisibility(View.VISIBLE);

                        if (response.has("fechaInicioPeriodo")) {

                            // Once the start date exists, the end date is also required; without
                            // it the inner catch runs and the list is not updated.
                            String cabecera = String.format(fragment.context.getResources().getString(R.string.pl_lista_acabecera), response.getString("fechaInicioPeriodo"), response.getString("fechaFinPeriodo"));
                            this.fragment.periodo.setText(cabecera);
                        }


                        // If the key is missing, get throws into the inner catch. If the value is
                        // neither an object nor an array, an empty adapter is set.
                        if ((response.get("proyectosTotales") instanceof JSONObject)) {
                            JSONObject proyectos = (JSONObject) response.get("proyectosTotales");

                            // Key order does not matter here because the projects are sorted
                            // afterwards.
                            Iterator<String> keys = proyectos.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                JSONObject item = proyectos.getJSONObject(key);
                                values.add(item.getString("nombre"));

                                PushSettings pushSettings = (PushSettings) this.fragment.parseProject(item);
                                pushesP.add(pushSettings);
                            }
                        } else if ((response.get("proyectosTotales") instanceof JSONArray)) {
                            JSONArray arr = (JSONArray) response.get("proyectosTotales");
                            for (int j = 0; j < arr.length(); j++) {
                                JSONObject item = arr.getJSONObject(j);
                                values.add(item.getString("nombre"));

                                PushSettings pushSettings = (PushSettings) this.fragment.parseProject(item);
                                pushesP.add(pushSettings);
                            }
                        }

                        if (pushesP.size() > 0) {
                            // Descending by seconds; for example, projects with 3600 and 7200
                            // seconds end up as 7200 first, then 3600.
                            Collections.sort(pushesP, new ProjectSecondsComparator(this.fragment));
                            // Keep the names in the same order as the sorted projects
                            values.clear();
                            for (PushSettings project : pushesP) {
                                values.add(project.title);
                            }
                        }

                        // The layout id passed here goes only to the base adapter; the adapter's
                        // getView inflates its own cell layout.
                        ProjectsFragment.ProjectAdapter adapterList = this.fragment.new ProjectAdapter(this.fragment.context, android.R.layout.simple_list_item_1, values, pushesP);
                        this.fragment.listView.setAdapter(adapterList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    error = true;
                }
            } catch (JSONException e) {
                error = true;
                e.printStackTrace();
            }
        }

        if (error) {
            // Reached when keys are missing, the count is not positive, or reading the count
            // failed.
            this.fragment.listView.setVisibility(View.GONE);
            this.fragment.periodo.setText(this.fragment.context.getResources().getString(R.string.pl_warning));
        }
    }
}
