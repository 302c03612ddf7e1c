/*
 * Shows the user's work days for a chosen period as an expandable list, one group per day and one
 * child per start, stop or end entry, and opens an edit screen for an entry. onCreateView sets up
 * the views, preferences and today's date and asks for an options menu. onCreateOptionsMenu builds
 * three period tabs and clicks the current-month tab, which sets period and calls loadData.
 * loadData sends the request through a ServerClient whose DaysCallback hands the reply to
 * showDays, which rebuilds days, groupKeys and groupChildren and installs a new adapter. Child
 * clicks and the add-stop item both reach openDetail.
 */
package app.stop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taldevel.lightofworkandroid.MainActivity;
import com.taldevel.lightofworkandroid.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.MapHelper;
import app.push.register.PushPayload;
import app.worktime.ServerClient;

public class TimeLineFragment extends Fragment {
    /**
     * Tagged with the runtime class's simple name, so a subclass logs under its own name.
     */
    public final String logTag = "LOW - " + this.getClass().getSimpleName();

    /**
     * Day objects from the last reply, in the reverse key order that showDays sorts them into.
     */
    public ArrayList<JSONObject> days;
    public TextView periodText;
    /**
     * Parallel to groupChildren: index i of both lists describes the same day, and
     * ChildClickListener relies on this by reading groupChildren at the adapter's group position.
     */
    public ArrayList<String> groupKeys;
    public ArrayList<ArrayList> groupChildren;
    public ExpandableListView listView;
    public SwipeRefreshLayout swipeRefresh;
    public MenuItem previousMonthItem;
    public MenuItem currentMonthItem;
    public MenuItem currentWeekItem;
    /**
     * Null until the first loadData call; pause and detach check for that.
     */
    public ServerClient loader = null;
    public SharedPreferences prefs;
    public Context context;
    /**
     * Today as yyyy-MM-dd in the configuration locale, set in onCreateView and sent as fecha;
     * nothing else updates it while the view lives.
     */
    public String date;
    /**
     * One of mesanterior, mensual or semanal once a tab is clicked; before that it is null.
     */
    public String period;
    public MainActivity mainActivity;

    public TimeLineFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its fields such as context, period and loader, when the
        // activity is recreated on a configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_stop, menu);
        MenuItem action_add_stop = menu.findItem(R.id.action_add_stop);
        // Tab types: 1 = previous month, 2 = current month, 3 = current week
        previousMonthItem = menu.findItem(R.id.mes_anterior);
        previousMonthItem.setActionView(makeTabView(1));
        currentMonthItem = menu.findItem(R.id.mes_actual);
        currentMonthItem.setActionView(makeTabView(2));
        currentWeekItem = menu.findItem(R.id.semana_actual);
        currentWeekItem.setActionView(makeTabView(3));
        // Clicking the fresh current-month tab runs its listener: it marks that tab selected, sets
        // period to mensual and makes the first loadData call, so data loads only once this menu
        // is built.
        currentMonthItem.getActionView().performClick();
        action_add_stop.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Starts a new stop (code 3) dated today; passing false makes openDetail flag the
                // editor as adding.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", getResources().getConfiguration().locale);
                PushPayload sd = new PushPayload(3, df.format(new Date()));
                openDetail(TimeLineFragment.this, sd, false);
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_time_line, container, false);
        // A retained instance keeps its earlier context, so getActivity is used only when none is
        // set yet.
        if (context == null) {
            context = getActivity();
        }
        if (context != null) {
            // Mode 0 is Context.MODE_PRIVATE; loadData reads the user hash from this file.
            prefs = context.getSharedPreferences("TaldeVel_shared_preferences", 0);
        }
        periodText = (TextView) rootView.findViewById(R.id.period);
        listView = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
        Date c = Calendar.getInstance().getTime();
        date = new SimpleDateFormat("yyyy-MM-dd", getResources().getConfiguration().locale).format(c);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden right after the request is sent, not when the reply
                // arrives.
                loadData(TimeLineFragment.this);
                swipeRefresh.setRefreshing(false);
            }
        });

        // Needed for onCreateOptionsMenu to run, which in turn triggers the first data load.
        setHasOptionsMenu(true);

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.colorBackgroundCabeceras));
                actionBar.setBackgroundDrawable(cd);
            }

            ((MainActivity) getActivity()).currentScreen = "TIME_LINE";

        }
        return rootView;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Both pause and detach cancel the latest loader's requests; a later tab click or swipe
        // issues a new one.
        if (loader != null) {loader.cancelAll();}
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loader != null) {loader.cancelAll();}
    }

    /**
     * Builds the multi-day request from the stored user hash, date and period, plus the device
     * language and the loader's time zone offset, and sends it; the reply goes to a new
     * DaysCallback bound to this fragment.
     */
    public static void loadData(TimeLineFragment tl) {
        // prefs is set in onCreateView only when a context was found. Without it, no request is made.
        if (tl.prefs == null) { return; }
        // Each call replaces loader, so onDetach and onPause cancel through whichever client was created last.
        tl.loader = new ServerClient();
        tl.loader.context = tl.context;
        tl.loader.listener = new DaysCallback(tl);
        String companyUserHash = tl.prefs.getString("TaldeVel_usr_hash", "");
        String mDate = tl.date;
        String period = tl.period;
        HashMap parameters = MapHelper.mapOf("tarea", "obtener_datos_multiples_dias", "usr_hash", companyUserHash);
        parameters.put("fecha", mDate);
        parameters.put("periodoTiempo", period);
        // For a Spanish-Spain default locale these two values are es and es_ES.
        parameters.put("languageCode", Locale.getDefault().getLanguage());
        parameters.put("language", Locale.getDefault().toString());
        parameters.put("timeZoneOffsetHours", tl.loader.timeZoneOffset);

        tl.loader.sendRequest("obtener_datos_multiples_dias", parameters);
    }

    /**
     * Reads segundos as seconds since the epoch and formats the clock time in the device's default
     * time zone; with a UTC zone, 45296 becomes 12:34:56.
     */
    public final String formatTime(long segundos) {
        Calendar cal = Calendar.getInstance(getResources().getConfiguration().locale);
        cal.setTimeInMillis(segundos * 1000L);
        return DateFormat.format("HH:mm:ss", cal).toString();
    }

    /**
     * Rebuilds the whole list from a dias object. Days become groups, each holding its start
     * entry, its stops and, when the day has ended, an end entry. A new adapter then replaces the
     * old one, with every group expanded.
     */
    public static void showDays(TimeLineFragment tl, JSONObject daysJO) {
        ArrayList<JSONObject> dias = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();

        Iterator iter = daysJO.keys();

        while(iter.hasNext()) {
            String key = (String) iter.next();
            keys.add(key);
        }

        // Keys sort as strings in descending order, so keys 2, 10 and 9 come out as 9, 2, 10.
        Collections.sort(keys, Collections.reverseOrder());

        // The try wraps the whole loop, so a JSONException here keeps only the days added before
        // it.
        try {
            for (String key : keys) {
                if (daysJO.has(key)) {
                    JSONObject o = (JSONObject) daysJO.get(key);
                    dias.add(o);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tl.days = dias;

        // Maps each group key to its entries for the adapter; two days with equal keys share one
        // map entry, the one put last, while groupChildren keeps both.
        HashMap<String, List<PushPayload>> mapChildren;

        mapChildren = new HashMap<>();
        tl.groupChildren = new ArrayList<>();
        tl.groupKeys = new ArrayList<>();

        // Entry codes: 1 = start of the work day, 2 = end of the work day, 3 = stop
        PushPayload push, push1;
        ArrayList<PushPayload> day;
        String key;
        // The catch sits inside the loop, so a day missing a required field is skipped and the
        // rest still show.
        for (JSONObject d : tl.days) {
            try {
                day = new ArrayList<>();
                String date = d.getString("usr_hor_dia");
                // dd, the formatted day start, serves as both the shown label and the author of
                // the start entry.
                String dd = tl.formatTime(Long.parseLong(d.getString("usr_hor_inicio")));
                push = new PushPayload(1, date);
                push.label = dd;
                push.author = dd;
                push.status = d.getString("usr_hor_id");
                // A day still running has no usr_hor_fin, and its start then has no end bound.
                if (d.has("usr_hor_fin")) {
                    push.summary = tl.formatTime(Long.parseLong(d.getString("usr_hor_fin")));
                }
                day.add(push);

                JSONObject paradas;
                if (d.has("paradasHoy")) {
                    paradas = (JSONObject) d.get("paradasHoy");
                    // Stops keep the order that paradas.keys() yields; they are not sorted by
                    // time.
                    Iterator<String> paradaKeys = paradas.keys();
                    while (paradaKeys.hasNext()) {
                        push = new PushPayload(3, date);
                        String sd = paradaKeys.next();
                        // The stop's key in paradasHoy becomes its status.
                        push.status = sd;
                        dd = tl.formatTime(Long.parseLong(d.getString("usr_hor_inicio")));
                        push.author = dd;
                        JSONObject parada = (JSONObject) paradas.get(String.valueOf(sd));
                        // A start or end time is taken only when the stop also has usr_par_act_id
                        // and the value is non-empty; otherwise label or subject keeps its initial
                        // value.
                        if (parada.has("usr_par_act_id") && parada.has("usr_par_fecha_ini")) {
                            if (parada.getString("usr_par_fecha_ini").length() > 0) {
                                push.label = tl.formatTime(Long.parseLong(parada.getString("usr_par_fecha_ini"))); // usr_par_fecha_ini
                            }
                        }

                        if (parada.has("usr_par_act_id") && parada.has("usr_par_fecha_fin")) {
                            if (parada.getString("usr_par_fecha_fin").length() > 0) {
                                push.subject = tl.formatTime(Long.parseLong(parada.getString("usr_par_fecha_fin"))); // usr_par_fecha_fin
                            }
                        }
                        if (parada.has("usr_par_act_id") && parada.getString("usr_par_act_id").length() > 0) {
                            push.sequence = parada.getString("usr_par_act_id"); // usr_par_act_id
                        }

                        // Each stop also carries the day end as summary once the day has ended.
                        if (d.has("usr_hor_fin")) {
                            push.summary = tl.formatTime(Long.parseLong(d.getString("usr_hor_fin")));
                        }
                        day.add(push);
                    }
                }

                // Without usr_hor_fin no end entry is added, so a day with two stops has three
                // children while open and four once ended.
                if (d.has("usr_hor_fin")) {
                    push1 = new PushPayload(2, date);
                    push1.author = tl.formatTime(Long.parseLong(d.getString("usr_hor_inicio")));
                    push1.subject = tl.formatTime(Long.parseLong(d.getString("usr_hor_fin")));
                    push1.status = d.getString("usr_hor_id"); // usr_hor_id
                    day.add(push1);
                }
                // The key is date/HH:MM:SS of the day's total; getGroupView splits it on / and
                // shows parts 0 and 1, so it relies on the date holding no /.
                key = date + "/" + tl.formatDuration(Long.parseLong(d.getString("segundosTotalesDia")));
                mapChildren.put(key, day);
                tl.groupKeys.add(key);
                tl.groupChildren.add(day);
            }
            catch (JSONException ignored) { }
        }

        // The adapter is an inner class and needs this fragment as its outer instance.
        TimeLineAdapter adapter = tl.new TimeLineAdapter(tl.context, tl.groupKeys, mapChildren);

        tl.listView.setAdapter(adapter);

        // A new listener is set with each adapter, reading the groupChildren just rebuilt.
        tl.listView.setOnChildClickListener(new ChildClickListener(tl));

        // Every group starts expanded after each reload.
        for (int i = 0; i < tl.groupChildren.size(); i++) {
            tl.listView.expandGroup(i);
        }
    }

    /**
     * Builds HH:MM:SS with each part padded to two digits: for 3725, horas is 1, minutos is (3725
     * - 3600) / 60 = 2 and segs is 125 % 60 = 5, giving 01:02:05. Hours of 100 or more print all
     * their digits, so 360000 gives 100:00:00.
     */
    public final String formatDuration(long segundos){
        int horas = (int) (segundos / 3600);
        int minutos = (int) (segundos - (horas * 3600)) / 60;
        int segs = (int) (segundos - (horas * 3600)) % 60;
        String h = "";
        String separator = ":";

        if (horas < 10) {h = "0";}
        h += horas;
        h += separator;
        if (minutos < 10) {h += "0";}
        h += minutos;
        h += separator;
        if (segs < 10) {h += "0";}
        h += segs;
        return h;
    }

    /**
     * Returns an unselected tab. Its click swaps in a highlighted copy for itself and fresh
     * unselected tabs for the other two, stores the matching period and reloads. The highlighted
     * copy has no click listener, so clicking the active tab again does nothing.
     */
    public final TextView makeTabView(final int tabType) {
        TextView sel = new TextView(context);
        sel.setPadding(10, 0, 10, 0);
        final String cabecera = getTabCaption(tabType);
        sel.setText(cabecera);
        sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView selected = new TextView(context);
                selected.setPadding(10, 0, 10, 0);
                selected.setText(cabecera);
                selected.setTextColor(getResources().getColor(R.color.colorPrimary));
                switch (tabType) {
                    case 1:
                        previousMonthItem.setActionView(selected);
                        currentMonthItem.setActionView(makeTabView(2));
                        currentWeekItem.setActionView(makeTabView(3));
                        period = "mesanterior";
                        break;
                    case 2:
                        currentMonthItem.setActionView(selected);
                        previousMonthItem.setActionView(makeTabView(1));
                        currentWeekItem.setActionView(makeTabView(3));
                        period = "mensual";
                        break;
                    case 3:
                        currentWeekItem.setActionView(selected);
                        previousMonthItem.setActionView(makeTabView(1));
                        currentMonthItem.setActionView(makeTabView(2));
                        period = "semanal";
                        break;
                    // An unknown tabType changes no tab or period but still reloads with the
                    // previous period.
                    default:
                        break;
                }

                loadData(TimeLineFragment.this);
            }
        });
        return sel;
    }

    /**
     * Reads the caption from the menu item for that tab type, so that item field must be assigned
     * before makeTabView is called; any other type gives null.
     */
    private String getTabCaption(int tabType) {
        String ret = null;
        switch (tabType) {
            case 1:
                ret = (String) previousMonthItem.getTitle();
                break;
            case 2:
                ret = (String) currentMonthItem.getTitle();
                break;
            case 3:
                ret = (String) currentWeekItem.getTitle();
                break;
        }
        return ret;
    }


    /**
     * Serves groupKeys as the groups and the key-to-entries map as the children; ids are plain
     * positions, so hasStableIds returns false.
     */
    public class TimeLineAdapter extends BaseExpandableListAdapter {
        public Context context;
        public List<String> groups;
        public HashMap<String, List<PushPayload>> children;

        public TimeLineAdapter(Context c, List<String> groups, HashMap<String, List<PushPayload>> children) {
            context = c;
            this.groups = groups;
            this.children = children;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            List cl = children.get(groups.get(groupPosition));
            // A key absent from the map yields null here and zero in getChildrenCount.
            return cl != null ? cl.get(childPosition) : null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            PushPayload pmh = (PushPayload) getChild(groupPosition, childPosition);
            View view = convertView;
            String cellText = null;
            // A recycled convertView is reused as it is, and only its text and image are
            // overwritten.
            if (view == null) {
                LayoutInflater infalInflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = infalInflater.inflate(
                        R.layout.timeline_listview_cell_2, null);
            }

            TextView textView = (TextView) view.findViewById(R.id.tl_text);
            ImageView img = (ImageView) view.findViewById(R.id.tl_img);
            // Start rows show label and end rows show subject; any other code leaves cellText null
            // and keeps whatever image the recycled view had.
            switch (pmh.code) {
                case 1: {
                    cellText = context.getResources().getString(R.string.tl_begin) + ": " + pmh.getLabel();
                    img.setImageResource(R.drawable.ic_action_in);
                    break;
                }
                case 3: {
                    // An empty subject means the stop has no end time yet, so the unfinished
                    // format with only the start time is used.
                    if (pmh.getSubject().length() > 0) {
                        cellText = String.format(context.getResources().getString(R.string.tl_parada), pmh.getLabel(), pmh.getSubject());
                    } else {
                        cellText = String.format(context.getResources().getString(R.string.tl_parada_sin_finalizar), pmh.getLabel());
                    }
                    // sequence holds usr_par_act_id; values other than 1, 2 and 3 get the unknown
                    // icon.
                    switch (pmh.sequence) {
                        case "1":
                            img.setImageResource(R.drawable.ic_action_ausencia_personal);
                            break;
                        case "2":
                            img.setImageResource(R.drawable.ic_action_sin_ordenador);
                            break;
                        case "3":
                            img.setImageResource(R.drawable.ic_action_comida);
                            break;
                        default:
                            img.setImageResource(R.drawable.ic_action_desconocido);
                    }
                    break;
                }
                case 2: {
                    cellText = context.getResources().getString(R.string.tl_end) + ": " + pmh.getSubject();
                    img.setImageResource(R.drawable.ic_action_out);
                    break;
                }
            }

            textView.setText(cellText);
            textView.setTextSize(13);

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            List cl = children.get(groups.get(groupPosition));
            return cl != null ? cl.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String day = (String) getGroup(groupPosition);
            View view = convertView;
            if (view == null) {
                LayoutInflater inf = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inf.inflate(R.layout.timeline_listview_cell_1, null);
            }

            // Parts 0 and 1 are the date and the day's total, as showDays joined them.
            String[] splitDay = day.split("/");
            TextView textView = (TextView) view.findViewById(R.id.day_text);
            textView.setText(context.getResources().getString(R.string.tl_day) + ": " + splitDay[0]);
            textView = (TextView) view.findViewById(R.id.hours_text);
            textView.setText(context.getResources().getString(R.string.tl_hours) + ": " + splitDay[1]);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * stopData is the very entry the list holds, while originalStopData is a separate PushPayload
     * with code, detail, status, sequence, label and subject copied from it after the defaults
     * below.
     */
    public static void openDetail(TimeLineFragment tl, PushPayload pmh, boolean modifyDetail) {
        StopEditFragment sdf = new StopEditFragment(false);

        sdf.stopData = pmh;
        PushPayload pmh1 = new PushPayload(pmh.code, pmh.detail);
        sdf.originalStopData = pmh1;
        pmh1.status = pmh.status;
        pmh1.sequence = pmh.sequence;

        // Empty times are replaced on the list's own entry too, so the copy and stopData both hold
        // 00:00:00.
        if (pmh.getLabel().length() == 0) { pmh.label = "00:00:00"; }
        if (pmh.getSubject().length() == 0) { pmh.subject = "00:00:00"; }
        sdf.originalStopData.label = pmh.getLabel();
        sdf.originalStopData.subject = pmh.getSubject();

        sdf.context = tl.context;
        // Only adding sets isAdding; for an edit it keeps the value the constructor gave.
        if (!modifyDetail) { sdf.isAdding = true; }
        // Nothing opens when getActivity() returns null.
        if (tl.getActivity() != null) {
            FragmentManager fragmentManager = tl.getActivity().getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.main_fragment, sdf);
            // Adding to the back stack lets Back return to the timeline.
            fragmentTransaction.addToBackStack(null);

            fragmentTransaction.commit();
        }
    }
}
