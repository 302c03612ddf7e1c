package app.checkin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.push.register.PushInfo;
import app.push.register.PushOptions;
import app.worktime.RowAdapter;

import com.taldevel.lightofworkandroid.MainActivity;
import com.taldevel.lightofworkandroid.R;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the stored stops; choosing one opens CheckInMapFragment in mode 3, or in mode 4 when
 * external data is present.
 */
public class StopSelectFragment extends androidx.fragment.app.Fragment {

    // Constants
    public static final int DEFAULT_INDEX = 0;

    // Operating Variables
    // Context
    public Context context;
    // -- Stops
    public ArrayList<PushInfo> stops;
    public ArrayList<String> stopNames;
    public ArrayList<PushOptions> stopIcons;
    // External data
    public JSONObject externalData;
    // Activity that shows this fragment (set by MainActivity)
    public MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Inicializador
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Crear el fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Vista desde el xml para el layout
        View rootView = inflater.inflate(R.layout.fragment_stop_select, container, false);

        // Cargar ActionBar y ajustar imagenes si estas disponibles
        if (getActivity() != null) {
            ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // CustomView tiene que estar habilitado
                actionBar.setDisplayHomeAsUpEnabled(true);
                ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.colorBackgroundCabeceras));
                actionBar.setBackgroundDrawable(colorDrawable);
                String title = getResources().getString(R.string.stop_title);
                // External data switches the header to the second title.
                if(externalData != null)title = getResources().getString(R.string.stop_title_2);
                actionBar.setTitle(title);
            }
            // Cambiar el título de la actividad
            ((MainActivity)getActivity()).currentScreen = "STOP_SELECT";
        }

        // Get preferences and add to global
        if(context == null) context = getActivity();
        // Same file and key prefix as saveToPreferences, so stops saved there are read back here.
        SharedPreferences myPrefs =
                context.getSharedPreferences("TaldeVel_shared_preferences", Context.MODE_PRIVATE);

        // Obtener la información global de las paradas
        try {
            // Cargar las paradas en los arrays
            if ((stops == null || stops.size() == 0) &&
                    !myPrefs.getString("TaldeVel_stops", "").equalsIgnoreCase("")) {
                // Stored stops load only when the caller assigned none and the stored text is
                // non-empty; stops set beforehand take priority.
                loadStops(new JSONObject(myPrefs.getString("TaldeVel_stops", "")));
            }

            // Cargar los datos externos
            if(externalData == null &&
                    !myPrefs.getString("TaldeVel_externo", "").equalsIgnoreCase("")) {
                // Like stops, external data set by the caller is never replaced from storage.
                externalData = new JSONObject(myPrefs.getString("TaldeVel_externo", ""));
            }

        } catch (JSONException e) {
            // Malformed stored JSON is skipped, and stops already loaded before the failure are
            // kept.
            e.printStackTrace();
        }

        // Cargar el ListView
        ListView listView = rootView.findViewById(R.id.listview);

        // Crear el ListViewAdapter
        if(stops != null && stops.size() > 0) {
            // Names and icons are passed as separate lists; rows are positioned by stopNames.
            RowAdapter adapter = new RowAdapter(context,
                    android.R.layout.simple_list_item_1, // Elemento
                    stopNames, // Lista de nombres
                    stopIcons); // Lista de objetos con imagenes

            // Asignar el adapter al listview
            listView.setAdapter(adapter);
            // Listener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                /* Ir al fragment de check-in seleccionando la parada */
                if (getActivity() != null) {

                    // Crear CheckInMapFragment y asignarle el tipo
                    CheckInMapFragment checkInFragment = new CheckInMapFragment();
                    checkInFragment.context = context;
                    // Position indexes stops, which loadStops fills in the same order as
                    // stopNames.
                    checkInFragment.activityId = stops.get(position).id;
                    // On success, mode 3 shows the stop-added message and mode 4 the stop-closed
                    // one.
                    int modes = 3;
                    if(externalData != null) {
                        checkInFragment.checkInData = externalData;
                        modes = 4;
                    }
                    checkInFragment.mode = modes;

                    // Iniciar el fragment
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // Ocultar la actual e iniciar el siguiente
                    fragmentTransaction.replace(R.id.main_fragment, checkInFragment);

                    // Mantener un log de los fragments para volver atras
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                }
            });
        } else {
            // Establecer el texto default
            TextView textView = rootView.findViewById(R.id.register);
            // With no stops, only the warning text shows and the list is hidden.
            textView.setText(context.getResources().getString(R.string.stop_warning));

            // Invisibilizar
            listView.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /* OTRAS FUNCIONES */

    /* Guardar en las preferencias */
    public final void saveToPreferences(JSONObject arr, String target) {
        SharedPreferences.Editor myPrefEditor =
                context.getSharedPreferences("TaldeVel_shared_preferences", Context.MODE_PRIVATE)
                        .edit();
        // Example: target "stops" writes "TaldeVel_stops", the key read when the view is
        // created.
        myPrefEditor.putString("TaldeVel_" + target, arr.toString());
        myPrefEditor.apply();
    }

    /* Cargar las paradas desde el JSON */
    public final void loadStops(JSONObject response) {

        // Paradas
        stops = new ArrayList<>();
        stopIcons = new ArrayList<>();
        stopNames = new ArrayList<>();

        // Parsear json object
        Iterator<String> iter = response.keys();
        while(iter.hasNext()) {
            String key = iter.next();

            try {
                // A JSON objects
                JSONObject parada = (JSONObject) response.get(key);
                PushInfo push = new PushInfo();
                // act_id arrives as text and is parsed to an int.
                push.id = Integer.parseInt(parada.getString("act_id"));
                push.name = parada.getString("act_nombre");
                // "S", in either case, marks the entry active.
                push.isStop = parada.getString("act_es_parada").equalsIgnoreCase("S");
                stops.add(push);

                // Add names and resources to stop arrays also
                stopNames.add(push.name);

                // Only ids 1 to 3 add an icon; any other id adds a name but no icon.
                switch (push.id) {
                    case 1:
                        stopIcons.add(new PushOptions(R.drawable.ic_action_ausencia_personal));
                        break;
                    case 2:
                        stopIcons.add(new PushOptions(R.drawable.ic_action_sin_ordenador));
                        break;
                    case 3:
                        stopIcons.add(new PushOptions(R.drawable.ic_action_comida));
                        break;
                    default:
                        break;
                }
            }catch (JSONException ignored) {}
        }
    }
}
