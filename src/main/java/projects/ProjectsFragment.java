/*
 * Shows the user's projects with their worked time for the current month, week or day, and reloads
 * them when the period changes or the list is pulled down. The options menu builds one button for
 * each period. A click highlights that button, rebuilds the other two, stores the server's period
 * value and calls loadProjects. loadProjects sends a request built from the saved user hash,
 * today's date and locale data. ProjectsResponseHandler receives the reply, turns each project
 * into a PushSettings through parseProject, and binds the sorted result through ProjectAdapter.
 * Pausing or detaching cancels the pending request.
 */
package projects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taldevel.lightofworkandroid.MainActivity;
import com.taldevel.lightofworkandroid.R;

import app.callbacks.MapHelper;
import app.push.register.PushSettings;
import app.worktime.ServerClient;
import common.LogUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsFragment extends Fragment {

    public static final int NONE = 0;

    /**
     * Log tag made of the prefix and the simple class name, for example "LOW - ProjectsFragment";
     * ProjectsResponseHandler logs request errors under it.
     */
    public final String tag = LogUtils.builder("LOW - ").append(getClass().getSimpleName()).toString();


    public SwipeRefreshLayout swipeRefresh;

    /**
     * Null until the first load; each loadProjects call replaces it with a new client, and
     * onPause/onDetach cancel through whichever client is current.
     */
    public ServerClient request = null;

    /**
     * Filled from the host activity in onCreateView unless already set; loadProjects, the adapter
     * and the period buttons all read it, so it must be set before any of them run.
     */
    public Context context;


    /**
     * Month, week and day menu items, assigned in onCreateOptionsMenu; createPeriodButton reads
     * their titles and swaps their action views.
     */
    public MenuItem mes, semana, dia;
    /**
     * Holds the server period value "mes_actual", "semana_actual" or "dia_actual", written only by
     * a period button click.
     */
    public String period;

    /**
     * totales shows the project count and periodo shows the date-range header or the warning text;
     * both are written by ProjectsResponseHandler.
     */
    public TextView totales, periodo;

    public ListView listView;

    public MainActivity mainActivity;


    /**
     * Only sends the request; the reply arrives later in ProjectsResponseHandler, which fills the
     * fragment's views. The fragment must be attached and have a context, because it reads
     * resources and shared preferences.
     */
    public static void loadProjects(ProjectsFragment f) {

        SharedPreferences prefs = f.context.getSharedPreferences("TaldeVel_shared_preferences", Context.MODE_PRIVATE);

        // Produces a four-digit year, month and day joined by hyphens, using the configuration
        // locale for formatting.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", f.getResources().getConfiguration().locale);

        // A fresh client per load, so a cancel in onPause reaches only the most recent request.
        f.request = new ServerClient();
        f.request.context = f.context;
        // The handler keeps this fragment and writes straight into its TextViews and ListView.
        f.request.listener = new ProjectsResponseHandler (f);

        // An empty hash is sent when none has been saved.
        String usrHash = prefs.getString("TaldeVel_usr_hash", "");
        String fecha = dateFormat.format(new Date());

        HashMap map = MapHelper.mapOf ("tarea", "obtener_proyectos_multiples_dias",
                        "usr_hash", usrHash);
        map.put("fecha", fecha);
        // period is null until a period button has been clicked. onCreateOptionsMenu clicks the month button so it
        // is set before the first load.
        map.put("periodoTiempo", f.period);
        map.put("languageCode", Locale.getDefault().getLanguage());
        map.put("language", Locale.getDefault().toString());
        // Read from the client just created, so it reflects that client's offset value.
        map.put("timeZoneOffsetHours", f.request.timeZoneOffset);
        f.request.sendRequest("obtener_proyectos_multiples_dias", map);
    }





    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.projects, menu);

        mes = menu.findItem(R.id.mes);
        mes.setActionView(createPeriodButton(1));

        semana = menu.findItem(R.id.semana);
        semana.setActionView(createPeriodButton(2));

        dia = menu.findItem(R.id.dia);
        dia.setActionView(createPeriodButton(3));

        // Fires the month button's listener, which marks month as selected and performs the first
        // load; there is no other automatic initial load.
        mes.getActionView().performClick();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_projects_list, container, false);

        this.totales = v.findViewById(R.id.totales);
        this.periodo = v.findViewById(R.id.periodo);
        this.listView = v.findViewById(R.id.listview);

        // Required for onCreateOptionsMenu to be called at all, which in turn triggers the first
        // load.
        this.setHasOptionsMenu(true);

        if (getActivity() != null) {
            ActionBar appBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (appBar != null) {
                appBar.setDisplayHomeAsUpEnabled(false);

                ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.colorBackgroundCabeceras));
                appBar.setBackgroundDrawable(colorDrawable);
            }

            ((MainActivity) getActivity()).currentScreen = "PROJECTS_LIST";

            // A context set earlier is kept; otherwise the activity serves as the context.
            if (this.context == null) {
                this.context = getActivity();
            }
        }


        //swipeRefresh
        swipeRefresh = v.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadProjects(ProjectsFragment.this);
                // The spinner is stopped as soon as the request is sent, not when the reply
                // arrives, since loadProjects returns right after sending.
                swipeRefresh.setRefreshing(false);
            }
        });

        return v;
    }




    @Override
    public void onDetach() {
        super.onDetach();

        if (request != null) {
            // Stops any pending reply from reaching views that are no longer attached.
            request.cancelAll();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Same cancellation as in onDetach; request may still be null here.
        if (request != null) {
            request.cancelAll();
        }
    }






    /**
     * Maps one project object onto PushSettings. Every key except fechaFinPeriodo is required,
     * and a missing one throws JSONException.
     */
    public final PushSettings parseProject(JSONObject object) throws JSONException {
        PushSettings pushSettings = new PushSettings();
        pushSettings.title = object.getString("nombre");
        pushSettings.color = object.getString("color");
        pushSettings.startDate = object.getString("fechaInicioPeriodo");

        // When the end date is absent, endDate keeps the default of a new PushSettings.
        if (object.has("fechaFinPeriodo")) {
            pushSettings.endDate = object.getString("fechaFinPeriodo");
        }

        pushSettings.seconds = object.getInt("segundos");
        pushSettings.formattedSeconds = object.getString("segundosFromateados");
        pushSettings.projectChain = object.getString("cadenaProyecto");
        // projectType 1 marks a project whose chain string matches its own name, ignoring case.
        // The adapter picks its type label from this.
        if (pushSettings.projectChain.equalsIgnoreCase(pushSettings.title)) {
            pushSettings.projectType = 1;
        } else {
            pushSettings.projectType = 2;
        }
        // Rounded to the nearest whole percent, for example 42.6 becomes 43, which is the value
        // the progress bar shows.
        pushSettings.percentage = (int) Math.round(object.getDouble("porcentaje")); //Porcentaje de tiempo con el total de tiempo trabajado
        pushSettings.parts = object.getInt("partes");
        return pushSettings;
    }



    /**
     * Inner class so it can read the fragment's context for the type labels. names and projects
     * are parallel lists matched by position, and the base adapter's count comes from names.
     */
    public class ProjectAdapter extends ArrayAdapter<String> {

        public Context context;
        public ArrayList<String> names;
        public ArrayList<PushSettings> projects;

        public ProjectAdapter (Context context, int resourceId, ArrayList<String> names, ArrayList<PushSettings> projects) {
            super (context, resourceId, names);
            this.context = context;
            this.names = names;
            this.projects = projects;
        }


        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Blank placeholder returned if no inflater is available.
            View row = new View (context);
            LayoutInflater inflater = LayoutInflater.from(context);
            if (inflater != null) {
                // A new row is inflated on every call; convertView is not reused.
                row = inflater.inflate(R.layout.projects_listview_cell, null, false);
                // When names is longer than projects, the extra rows stay as the empty cell
                // layout.
                if (this.projects.size() > position)
                {
                    PushSettings project = projects.get(position);
                    TextView title = row.findViewById(R.id.project_title);
                    TextView type = row.findViewById(R.id.project_type);
                    TextView period = row.findViewById(R.id.project_period);
                    TextView seconds = row.findViewById(R.id.project_seconds);
                    ImageView image = row.findViewById(R.id.img);
                    ProgressBar progres = row.findViewById(R.id.percentBar);


                    image.setImageResource(R.drawable.ic_tabbar_list);
                    // Color.parseColor throws IllegalArgumentException if the string from
                    // getHashtag is not a colour format it accepts, such as #RRGGBB.
                    image.setColorFilter(Color.parseColor(project.getHashtag()));
                    title.setText(this.names.get(position));
                    // Shows the type label for projectType 1 or 2, then ": " and the project
                    // chain.
                    type.setText(((project.projectType == 1) ? ProjectsFragment.this.context.getResources().getString(R.string.pl_proyect_type_1) : ProjectsFragment.this.context.getResources().getString(R.string.pl_proyect_type_2)) + ": " + project.projectChain);

                    // pl_mas_info is formatted with start date, end date and parts in that order;
                    // endDate is the PushSettings default when the reply had no end date.
                    period.setText(String.format(context.getResources().getString(R.string.pl_mas_info), project.startDate, project.endDate, project.parts));
                    seconds.setText(project.formattedSeconds);

                    progres.setProgress(project.percentage);
                    //Personalize the progress bar color
                    int[][] states = new int[][]{new int[]{android.R.attr.state_enabled},};
                    int [] color = new int [] { Color.parseColor(project.getHashtag()) };
                    // With one enabled state, getColorForState returns the project colour, so the
                    // tint is a single-colour list in that colour.
                    progres.setProgressTintList(ColorStateList.valueOf(new ColorStateList(states, color).getColorForState(states[0], color[0]))); // here the color will be set
                }
            }
            return row;
        }
    }



    /**
     * typ 1, 2 or 3 stands for month, week or day, and the matching menu item must already be
     * assigned because its title is read. Any other value leaves the label null and the click
     * changes no period.
     */
    public final TextView createPeriodButton(int typ) {
        TextView b = new TextView(context);

        b.setPadding(10,0,10,0);


        String label = null;
        switch (typ) {
            case 1:
                label = (String) mes.getTitle();
                break;
            case 2:
                label = (String) semana.getTitle();
                break;
            case 3:
                label = (String) dia.getTitle();
                break;
        }
        b.setText(label);

        // Final copies so the anonymous listener can capture them.
        final int index = typ;
        final String type = label;

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected period is shown as a coloured label with no click listener, so
                // clicking it again does nothing until another period is chosen.
                TextView butt = new TextView(context);
                butt.setPadding(20,0,20,0);

                butt.setText(type);
                butt.setTextColor(getResources().getColor(R.color.colorPrimary));

                switch (index){
                    case 1:
                            mes.setActionView(butt);
                            // The other two items get freshly built, clickable buttons, so exactly
                            // one period appears selected.
                            semana.setActionView(createPeriodButton(2));
                            dia.setActionView(createPeriodButton(3));
                        period = "mes_actual";
                        break;
                    case 2:
                            semana.setActionView(butt);
                            mes.setActionView(createPeriodButton(1));
                            dia.setActionView(createPeriodButton(3));
                        period = "semana_actual";
                        break;
                    case 3:
                            dia.setActionView(butt);
                            mes.setActionView(createPeriodButton(1));
                            semana.setActionView(createPeriodButton(2));
                        period = "dia_actual";
                        break;
                }

                // Reloads with the period value set just above.
                loadProjects (ProjectsFragment.this);
            }
        });

        return b;
    }
}
