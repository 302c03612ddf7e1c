package projects;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.checkin.TodayFragment;
import app.push.register.PushOptions;
import app.push.register.PushSettings;
import app.worktime.RowAdapter;
import app.worktime.ServerClient;
import app.worktime.WorkTimeStore;

import com.taldevel.lightofworkandroid.MainActivity;
import com.taldevel.lightofworkandroid.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the projects under the selected parent project and lets the user assign one for today
 * or open a parent project to see its subprojects.
 */
public class ProjectSelectFragment extends Fragment {

    /**
     * Compared as text, ignoring case, with each project's pro_id and pro_padre; stays "0" unless
     * a stored parent other than "" or "0" is found.
     */
    @NonNull
    public String parentProjectId = "0";

    @NonNull
    public final String logTag = "LOW - " + getClass().getSimpleName();

    @Nullable
    public ServerClient syncTask = null;

    public ArrayList<PushSettings> projects;

    public ArrayList<PushOptions> projectItems;

    public ArrayList<String> projectNames;

    public Context context;

    public SharedPreferences preferences;

    public int selectedProjectId;

    public MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        View root = inflater.inflate(R.layout.fragment_proyect_select, container, false);
        boolean haveProjects = false;

        // Only looked up when not already set; openFragment sets it on the new fragment before
        // showing it.
        if (context == null) {
            context = getActivity();
        }

        // Store the settings values
        preferences = context.getSharedPreferences("TaldeVel_shared_preferences", Context.MODE_PRIVATE);
        // 0 when no project has been stored.
        selectedProjectId = preferences.getInt("TaldeVel_pro_id", 0);

        // Get a reference to the ListView
        ListView mListView = (ListView) root.findViewById(R.id.listview);

        // Parse the JSON string storing it into the ArrayList
        if (!preferences.getString("TaldeVel_proyectos", "").equalsIgnoreCase("")) {
            try {
                JSONObject projectsJSON;
                // Malformed JSON throws here, leaving haveProjects false so the warning text is
                // shown.
                projectsJSON = new JSONObject(preferences.getString("TaldeVel_proyectos", ""));

                // Parse the parent project id
                if (!preferences.getString("TaldeVel_proyecto_padre_selected", "").equalsIgnoreCase("") &&
                    !preferences.getString("TaldeVel_proyecto_padre_selected", "").equalsIgnoreCase("0")) {
                    parentProjectId = preferences.getString("TaldeVel_proyecto_padre_selected", "");
                }

                // Must be a new list before collectProjects, which only appends to it.
                projects = new ArrayList<>();
                collectProjects(projectsJSON);
                // Build the project items to show
                if (projects.size() > 0) {
                    haveProjects = true;
                    // projectNames and projectItems are filled in the same order as projects, so
                    // one list position indexes all three, here and in SyncCallback.
                    buildItems();

                    // Create a RowAdapter to show project from the main parent
                    RowAdapter adapter = new RowAdapter(
                            context,
                            android.R.layout.simple_list_item_1,
                            projectNames,
                            projectItems);

                    // Assign adapter to ListView
                    mListView.setAdapter(adapter);

                    // ListView Item Click Listener
                    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The position indexes projects directly, relying on the adapter rows
                            // keeping that order.
                            PushSettings chosenItem = projects.get(position);
                            String messageDialog = chosenItem.title + " " + getResources().getString(R.string.proyect_current);

                            // This reduces to "same id and chosen project enabled". Example:
                            // selected 5, chosen 5 and enabled shows the message; chosen 5 but not
                            // enabled opens it as a parent.
                            if (selectedProjectId == chosenItem.id &&
                                (selectedProjectId != chosenItem.id || chosenItem.enabled)) {
                                showMessageDialog(messageDialog, false);
                            } else if (chosenItem.enabled) {
                                WorkTimeStore storage = new WorkTimeStore(context);
                                storage.removeOtherDays();

                                // 2. Asign the selected project for today
                                int chosenProjectId = chosenItem.id;
                                JSONObject dateJSON = storage.loadToday();
                                // Built from scratch, so today's diccionarioProyectosDiarios is
                                // replaced and holds only the chosen project.
                                JSONObject diccionarioProyectosDiarios = new JSONObject();
                                JSONObject fechaDiaDict = new JSONObject();
                                JSONObject proyectoDia = new JSONObject();
                                try {
                                    // Set the date in correct format to store in the JSON
                                    long currentTime = System.currentTimeMillis();
                                    // Whole seconds as text, e.g. 12345678 ms gives "12345".
                                    String currentTimeSeconds = String.valueOf(currentTime / 1000L);
                                    proyectoDia.put("startDateTimestamp", currentTimeSeconds);
                                    // Gives {"<project id>": {"<seconds>": {"startDateTimestamp":
                                    // "<seconds>"}}}.
                                    fechaDiaDict.put(currentTimeSeconds, proyectoDia);
                                    diccionarioProyectosDiarios.put(String.valueOf(chosenProjectId), fechaDiaDict);

                                    dateJSON.put("diccionarioProyectosDiarios", diccionarioProyectosDiarios);
                                    dateJSON.put("lastWorkDateTimestamp", currentTimeSeconds);
                                    // Milliseconds stored as a number, unlike
                                    // lastWorkDateTimestamp in seconds as text; the clock is read
                                    // again, so the two can differ slightly.
                                    dateJSON.put("lastWorkDate", System.currentTimeMillis());
                                } catch (JSONException e) {
                                    // On failure the partly filled dateJSON is still saved below.
                                    e.printStackTrace();
                                }

                                // Store the JSON
                                storage.saveDay(dateJSON);

                                /*
                                 *  PROJECT TIME SERVER SYNC
                                 */
                                // jsonTiempoTotal to string
                                @Nullable
                                String jsonTiempoTotalString = null;
                                try {
                                    // With nothing stored, "" fails to parse and null is passed to
                                    // syncWithServer.
                                    JSONObject tiempoTotalJSON = new JSONObject(preferences.getString("TaldeVel_jsonTiempoTotal", ""));
                                    jsonTiempoTotalString = storage.toCleanJson(tiempoTotalJSON);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Kept in a field so onDetach() and onPause() can cancel it.
                                syncTask = new ServerClient();
                                syncTask.context = context;
                                // The position lets the callback read the project name from
                                // projectNames.
                                syncTask.listener = new SyncCallback(ProjectSelectFragment.this, storage, position);
                                syncTask.syncWithServer(preferences.getString("TaldeVel_usr_hash", ""), jsonTiempoTotalString);
                            } else {
                                // If is a parent
                                SharedPreferences.Editor preferencesEditor = preferences.edit();
                                // Store the selected parent project id
                                preferencesEditor.putString("TaldeVel_proyecto_padre_selected", String.valueOf(chosenItem.id));
                                // Apply all changes
                                preferencesEditor.apply();

                                // Reopens this list, which reads the parent id just stored.
                                openFragment(1);
                            }
                        }
                    };

                    // Add ListView Item Click Listener
                    mListView.setOnItemClickListener(itemClickListener);
                }
            } catch (JSONException pe) {
                // Only the top-level parse can fail here; errors in single entries are caught
                // inside collectProjects and parseProject.
                pe.printStackTrace();
            }
        }

        // If there are not projects shows and information message
        if (!haveProjects) {
            ((TextView) root.findViewById(com.dorrovio.utils.R.id.info)).setText(context.getResources().getString(R.string.proyect_warning));
            // INVISIBLE keeps the list's space in the layout, unlike GONE.
            mListView.setVisibility(View.INVISIBLE);
        }

        // Setup Actionbar
        if (getActivity() != null) {
            // Assumes the host is an AppCompatActivity, and below a MainActivity; any other host
            // throws ClassCastException.
            AppCompatActivity mActivity = (AppCompatActivity) getActivity();
            ActionBar mActionBar = mActivity.getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setTitle(R.string.proyect_title);
                ColorDrawable mColorDrawable = new ColorDrawable(getResources().getColor(R.color.colorBackgroundCabeceras));

                // Change background color
                mActionBar.setBackgroundDrawable(mColorDrawable);
            }

            // Mark the current screen
            ((MainActivity) getActivity()).currentScreen = "PROYECT_SELECT";
        }

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Null until a project has been assigned from the list.
        if (syncTask != null) {
            syncTask.cancelAll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (syncTask != null) {
            syncTask.cancelAll();
        }
    }

    /*
     * FRAGMENTS CHANGES METHODS
     */

    /**
     * Opens another fragment in the main container.
     *
     * @param fragment 1 opens this project list again, any other value opens the today screen
     */
    public final void openFragment(int fragment) {
        Fragment form_fragment;

        // 1 reopens this list; any other value, 2 in this class, opens the today screen.
        switch(fragment)
        {
            case 1:
                form_fragment = new ProjectSelectFragment();

                // Get context and pass to fragment
                ((ProjectSelectFragment) form_fragment).context = context;
                break;
            default:
                form_fragment = new TodayFragment();

                // Get context and pass to fragment
                ((TodayFragment) form_fragment).context = context;
        }

        if (getActivity() != null) {
            // Insert the fragment by replacing any existing fragment
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replace whatever is in the fragment_container view with this fragment
            fragmentTransaction.replace(R.id.main_fragment, form_fragment);
            // Add the transaction to the back stack
            fragmentTransaction.addToBackStack(null);
            // Commit the transaction
            fragmentTransaction.commit();
        } else {
            // Without a host the fragments cannot be swapped, so a dialog is shown instead.
            String messageText = getResources().getString(R.string.proyect_error_load);
            // If was an ERROR show info in a dialog
            showMessageDialog(messageText, true);
        }
    }

    /**
     * Builds the names and row options shown for the collected projects.
     */
    public final void buildItems() {
        projectNames = new ArrayList<>();
        projectItems = new ArrayList<>();
        for (PushSettings project : projects) {
            // We set the title
            projectNames.add(project.title);

            // We create the options
            PushOptions projectItem = new PushOptions();
            // We set the icon
            projectItem.icon = R.drawable.ic_tabbar_list;
            // We add the hashtag in case it exist
            String hashtag = project.getHashtag();
            // A null or empty hashtag leaves iconColor unset.
            if (hashtag == null || hashtag.length() <= 0) {
                // No replace hashtag
            } else {
                projectItem.iconColor = hashtag;
            }
            String messageText;
            // Not enabled means the row is a parent with subprojects: labeled as such and marked
            // with an arrow.
            if (!project.enabled) {
                // We set the text "+ subproyects"
                messageText = context.getResources().getString(R.string.proyect_subproyects);
                projectItem.showArrow = true;
            } else {
                // We set the text "Asignable"
                messageText = context.getResources().getString(R.string.proyect_asign);
            }
            projectItem.description = messageText;
            projectItems.add(projectItem);
        }
    }

    /**
     * Reads one project from its JSON.
     */
    @NonNull
    public final PushSettings parseProject(@NonNull JSONObject jsonObject) {
        @NonNull
        PushSettings parsedProject = new PushSettings();
        try {
            // pro_id is read as text and parsed; a non-numeric id throws NumberFormatException,
            // which this catch does not handle.
            parsedProject.id = Integer.parseInt(jsonObject.getString("pro_id"));
            parsedProject.title = jsonObject.getString("pro_nombre");
            parsedProject.color = jsonObject.getString("pro_color");

            // A project with subprojects is not assignable, unless it is the selected parent itself
            if (!(jsonObject.getInt("contadorSubProyectos") == 0) &&
                !(jsonObject.getString("pro_id").equalsIgnoreCase(parentProjectId))) {
                parsedProject.enabled = false;
            }
        } catch (JSONException e) {
            // The partly filled object is still returned and added to the list.
            e.printStackTrace();
        }

        return parsedProject;
    }

    /**
     * Collects the selected parent project and its direct children, searching the whole tree.
     */
    public final void collectProjects(@NonNull JSONObject jsonObject) {
        Iterator<String> iterator = jsonObject.keys();

        while(iterator.hasNext()) {
            String currentKey = iterator.next();

            try {
                JSONObject subJsonObject;
                subJsonObject = (JSONObject) jsonObject.get(currentKey);

                // Collect the given parent and its direct children
                if (subJsonObject.getString("pro_id").equalsIgnoreCase(parentProjectId) ||
                    subJsonObject.getString("pro_padre").equalsIgnoreCase(parentProjectId)) {
                    PushSettings projectItem = parseProject(subJsonObject);
                    projects.add(projectItem);
                }

                // Check if exist more projects
                if ((subJsonObject.getInt("contadorSubProyectos") > 0) &&
                    subJsonObject.has("subProyectos")) {
                    // recursive call
                    collectProjects((JSONObject) subJsonObject.get("subProyectos"));
                }

            } catch (JSONException pe) {
                // A bad entry is logged and skipped; the remaining keys are still processed.
                Log.e(logTag, "refreshDayInfo: " + pe.toString());
            }
        }
    }

    /*
     * DIALOG AND NOTIFICATION METHODS
     */

    /**
     * Shows a message in a dialog.
     *
     * @param message Message to show
     * @param changeFragment Whether to open the today screen when the dialog is confirmed
     */
    public final void showMessageDialog(@NonNull String message, boolean changeFragment) {
        // Builds a dialog showing the message
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
                // true opens the today screen once the dialog is confirmed; false only closes it.
                if (changeFragment) {
                    openFragment(2);
                }
            }
        });
        builder.show();
    }
}
