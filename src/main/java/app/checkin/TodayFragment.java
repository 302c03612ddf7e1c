/*
 * Shows one day's work-time summary and turns it into a list of tappable actions. On resume, on
 * swipe-to-refresh, or when a date is picked from the menu, refreshDay sends one request for the
 * selected day. Its response handler fills the header, hours, lunch lines, stop and project counts
 * and current project, and stores several values in shared preferences. It also sums stop
 * durations and decides whether the elapsed-time label is drawn once or handed to a ticker posted
 * on a Handler. For today only, rebuildActions builds rows whose position is the index openAction
 * uses to pick the next screen, and fragment fields carry the state between these steps.
 */
package app.checkin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taldevel.lightofworkandroid.MainActivity;
import com.taldevel.lightofworkandroid.R;

import app.callbacks.MapHelper;
import app.push.register.PushInfo;
import app.worktime.ServerClient;
import app.worktime.WorkTimeStore;
import projects.ProjectSelectFragment;

import androidx.appcompat.app.ActionBar;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TodayFragment extends Fragment {

    /**
     * Created in onCreateView. Its stored check-out value decides whether rebuildActions offers
     * check-out or check-in, and the response handler clears it when no active stop from the
     * server matches it.
     */
    public WorkTimeStore dayStore;
    public SharedPreferences prefs;
    public View rootView;
    public LinearLayout actionsLayout;
    public TextView timeView;
    public TextView titleView;
    public TextView initHourView;
    public TextView endHourView;
    public TextView lunchStartView;
    public TextView lunchEndView;
    public TextView stopCountView;
    public TextView projectCountView;
    public TextView currentProjectView;
    public ImageView avatarView;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * True when the selected date formats to the same yyyy-MM-dd string as todayDate. It is
     * recomputed in refreshDay before each request, and the handler, rebuildActions and
     * updateTimeLabel all branch on it.
     */
    public boolean isToday = false;
    /**
     * Set to true by onPause, onDetach and openAction, by a response for another day or with
     * active stops, and by rebuildActions when only check-in is offered. The handler starts a
     * ticker only when this is false and there are no active stops.
     */
    public boolean clockStopped = true;
    /**
     * True only when contadorParadasActivas is positive and paradasActivas is present in the last
     * response. It also decides which screen position 1 opens in openAction.
     */
    public boolean hasActiveStops = false;
    public boolean hasProjects = false;
    /**
     * True when the last segundosTotalesDia differs from the copy kept in preferences. While set
     * with a positive total, updateTimeLabel adds the server total for today instead of
     * subtracting stopSeconds.
     */
    public boolean totalChanged = false;
    /**
     * Seconds reported by the server for the whole day. 0 when the last response carried no total.
     */
    public long totalDaySeconds = 0;
    /**
     * Seconds of today's stops, summed by accumulateStopTime. For today, updateTimeLabel subtracts
     * it from the elapsed time unless the server total takes over.
     */
    public long stopSeconds = 0;
    /**
     * The handler and the runnable are set together when a ticker is posted. refreshDay removes
     * the pending callback and nulls both before a new request, so a ticker from an earlier
     * response is dropped.
     */
    public Runnable tickRunnable;
    public Handler handler;
    public DatePickerDialog datePicker;
    /**
     * The day a request is made for. It is set to now on view creation and on swipe refresh, and
     * to the picked date by the dialog listener.
     */
    public Date selectedDate;
    /**
     * Parallel to actionHints: entry i of each list belongs to the same row, and i is the index
     * that row passes to openAction.
     */
    public ArrayList<String> actionLabels;
    public ArrayList<String> actionHints;
    /**
     * Today as yyyy-MM-dd in the configuration locale, written by updateToday and compared with
     * the selected day in refreshDay.
     */
    public String todayDate;
    public int tickCount = 0;
    public Context context;
    /**
     * A query suffix that is appended twice when the avatar URL is assembled in onCreateView.
     */
    public String gravatarQuery;
    public String avatarUrl;
    public ServerClient dataFetcher;
    /**
     * The last day response. rebuildActions and openAction read it, so both rely on a response
     * having arrived first.
     */
    public JSONObject dayJson;
    /**
     * Parsed from actividades. It is handed to the stop selection screen and saved there under
     * "stops".
     */
    public JSONObject activitiesJson;
    /**
     * Holds the last entry visited in paradasActivas. openAction passes it to both the stop
     * selection and the map screen.
     */
    public JSONObject activeStopJson;
    public final String logTag = "LOW - " + getClass().getSimpleName();
    public final Calendar calendar = Calendar.getInstance();
    /**
     * One entry per actividades item, holding its act_id and whether act_es_parada equals S.
     * accumulateStopTime uses the list to decide which stops count.
     */
    public ArrayList<PushInfo> activities;
    /**
     * Starts with no client, and onPause and onDetach check dataFetcher for null before
     * cancelling.
     */
    public TodayFragment() {
        dataFetcher = null;
    }

    /**
     * Downloads the avatar image on the thread pool and sets it on avatarView. It ignores its
     * string arguments and reads avatarUrl, so that field has to be set before the task is
     * executed, as onCreateView does.
     */
    @SuppressLint("StaticFieldLeak")
    public class AvatarTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        public Bitmap doInBackground(String... strArr) {
            // Any exception while opening or decoding is caught and turned into null, which
            // onPostExecute replaces with the launcher icon.
            try (InputStream stream = new URL(avatarUrl).openStream()) {
                return BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                // The message can be null, so it is logged only when present, and the stack trace
                // is printed in either case.
                if (e.getMessage() != null) {
                    Log.e("Error", e.getMessage());
                }
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // The bitmap is wrapped in a rounded drawable with an 80-pixel corner radius
                // before it is shown.
                Resources resources = TodayFragment.this.context.getResources();
                androidx.core.graphics.drawable.RoundedBitmapDrawable drawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(resources, bitmap);
                drawable.setCornerRadius(80.0f);
                TodayFragment.this.avatarView.setImageDrawable(drawable);
            } else {
                TodayFragment.this.avatarView.setImageResource(R.drawable.ic_launcher);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The hosting activity is the context for preferences, resources and view creation. If it
        // is null here, prefs stays null and refreshDay sends no request.
        this.context = getActivity();
        this.gravatarQuery = "?r=g&s=100&d=";
        Context context = this.context;
        if (context != null) {
            // Mode 0 is MODE_PRIVATE. The same preferences hold the user hash, the device kind,
            // the stored activities, projects and the day total.
            this.prefs = context.getSharedPreferences("TaldeVel_shared_preferences", 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The calendar item opens datePicker, which onCreateView builds. The menu is requested
        // there through setHasOptionsMenu(true).
        menuInflater.inflate(R.menu.calendar, menu);
        menu.findItem(R.id.action_calendar).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                TodayFragment.this.datePicker.show();
                return true;
            }
        });
    }

    /**
     * Inflates the layout and caches the views that the response handler fills. It wires swipe
     * refresh and date picking, styles the action bar, starts the avatar download when a hash is
     * stored, and stores a device kind when none exists yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = inflater.inflate(R.layout.fragment_init, viewGroup, false);
        // A new store is made each time the view is created; the response handler and the action
        // code read it through this field.
        dayStore = new WorkTimeStore(context);
        this.timeView = (TextView) this.rootView.findViewById(com.dorrovio.utils.R.id.time);
        this.titleView = (TextView) this.rootView.findViewById(R.id.data_title);
        // Style 1 is Typeface.BOLD, applied to the light sans-serif family for both headings.
        this.titleView.setTypeface(Typeface.create("sans-serif-light", 1));
        ((TextView) this.rootView.findViewById(R.id.acciones)).setTypeface(Typeface.create("sans-serif-light", 1));
        this.initHourView = (TextView) this.rootView.findViewById(R.id.init_hour);
        this.endHourView = (TextView) this.rootView.findViewById(R.id.end_hour);
        this.lunchStartView = (TextView) this.rootView.findViewById(R.id.init_lunch);
        // Both lunch lines start hidden. The handler shows each one only when the matching lunch
        // field is in the response.
        this.lunchStartView.setVisibility(View.GONE);
        this.lunchEndView = (TextView) this.rootView.findViewById(R.id.end_lunch);
        this.lunchEndView.setVisibility(View.GONE);
        this.stopCountView = (TextView) this.rootView.findViewById(R.id.stop_number);
        this.projectCountView = (TextView) this.rootView.findViewById(R.id.proyect_number);
        this.currentProjectView = (TextView) this.rootView.findViewById(R.id.current_proyect);
        this.avatarView = (ImageView) this.rootView.findViewById(R.id.data_img);
        // Color 0 is fully transparent, so only the avatar drawable shows.
        this.avatarView.setBackgroundColor(0);
        this.actionsLayout = (LinearLayout) this.rootView.findViewById(R.id.actions_layout);
        this.swipeRefresh = (SwipeRefreshLayout) this.rootView.findViewById(R.id.swipe_refresh);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe refresh always returns to today rather than reloading a picked date. The
                // spinner is turned off right away, not when the response arrives.
                TodayFragment.this.selectedDate = new Date();
                TodayFragment.this.refreshDay();
                TodayFragment.this.swipeRefresh.setRefreshing(false);
            }
        });
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // The picker's month is 0-based like
                // Calendar's, so it is stored unchanged. The time of day stays as when the
                // calendar was made.
                TodayFragment.this.calendar.set(Calendar.YEAR, year);
                TodayFragment.this.calendar.set(Calendar.MONTH, month);
                TodayFragment.this.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                TodayFragment.this.selectedDate = TodayFragment.this.calendar.getTime();
                TodayFragment.this.refreshDay();
            }
        };
        // The dialog opens on the calendar's current date, which is the fragment's creation time
        // until a date is picked.
        this.datePicker = new DatePickerDialog(this.context, dateSetListener, this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH));
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            // Casts the host to AppCompatActivity here and to MainActivity below, so the fragment
            // expects to be hosted by MainActivity.
            ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.app_name);
                ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.colorBackgroundCabeceras));
                actionBar.setBackgroundDrawable(colorDrawable);
            }
            ((MainActivity) getActivity()).currentScreen = "INIT";
        }
        // Today is selected and the summary lines are shown until a response says the day has no
        // data.
        this.selectedDate = new Date();
        setSummaryVisibility(false);
        // Without a stored hash no avatar request is made, and avatarView keeps its layout image.
        String string = this.prefs.getString("TaldeVel_email_usuario_md5", "");
        if (!string.equalsIgnoreCase("")) {
            // The URL joins two resource strings, the stored hash and gravatarQuery twice, exactly
            // as they are, with no encoding.
            StringBuilder sb = new StringBuilder();
            sb.append(this.context.getResources().getString(R.string.grav_url));
            sb.append(string);
            sb.append(gravatarQuery);
            sb.append(this.context.getResources().getString(R.string.low_url_1));
            sb.append(gravatarQuery);
            sb.append(this.context.getResources().getString(R.string.low_url_2));
            this.avatarUrl = sb.toString();
            new AvatarTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
        SharedPreferences sharedPreferences = this.prefs;
        // The device kind is computed only when none is stored, so later views reuse the first
        // result.
        if (sharedPreferences != null && sharedPreferences.getString("TaldeVel_device", "").length() == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Width and height in inches are pixels divided by the physical dots per inch on each
            // axis. For example, 1080 by 1920 pixels at 400 dpi gives 2.7 and 4.8 inches, a
            // diagonal of about 5.5, so Phone.
            float f = ((float) displayMetrics.widthPixels) / displayMetrics.xdpi;
            float f2 = ((float) displayMetrics.heightPixels) / displayMetrics.ydpi;
            // screens with a diagonal of 7 inches or more count as tablets
            String deviceKind = Math.sqrt(Math.pow((double) f2, 2.0d) + Math.pow((double) f, 2.0d)) >= 7.0d ? "Tablet" : "Phone";
            SharedPreferences.Editor edit = this.prefs.edit();
            edit.putString("TaldeVel_device", deviceKind);
            edit.apply();
        }
        TextView textView = this.titleView;
        Resources resources = this.context.getResources();
        Object[] objArr = new Object[1];
        objArr[0] = "0";
        // The header shows the count "0" until the first response replaces it.
        textView.setText(String.format(resources.getString(R.string.inicio_today_cabecera), objArr));
        this.context.getSharedPreferences("dorrovio_Settings", 0);
        return this.rootView;
    }

    @Override
    public void onPause() {
        // Asks the current client to cancel its requests and marks the clock stopped while the
        // fragment is paused.
        Log.i(this.logTag, "se mete en el onPause");
        super.onPause();
        ServerClient client = this.dataFetcher;
        if (client != null) {
            client.cancelAll();
        }
        this.clockStopped = true;
    }

    @Override
    public void onResume() {
        Log.i(this.logTag, "se mete en el onResume");
        // Refreshes todayDate, then reloads selectedDate. Coming back to the fragment therefore
        // shows the last chosen day again.
        updateToday();
        refreshDay();
        super.onResume();
    }

    @Override
    public void onDetach() {
        // Does the same cancel and stop as onPause when the fragment leaves its activity.
        Log.i(this.logTag, "se mete en el onDetach");
        super.onDetach();
        ServerClient client = this.dataFetcher;
        if (client != null) {
            client.cancelAll();
        }
        this.clockStopped = true;
    }

    /**
     * Requests the selected day's data. It first resets tickCount, refreshes todayDate and removes
     * any pending ticker. It then builds a new ServerClient whose handler redraws the screen from
     * the reply. When prefs is null, nothing is sent.
     */
    public final void refreshDay() {
        this.tickCount = 0;
        updateToday();
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacks(this.tickRunnable);
            this.handler = null;
            this.tickRunnable = null;
        }
        Log.i(this.logTag, "today: " + this.todayDate);
        if (prefs != null) {
            // Both dates use yyyy-MM-dd in the same locale, so the plain string comparison decides
            // isToday.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", getResources().getConfiguration().locale);
            String selectedDay = simpleDateFormat.format(selectedDate);
            this.isToday = selectedDay.equalsIgnoreCase(this.todayDate);
            String string = this.prefs.getString("TaldeVel_usr_hash", "");
            // Each refresh makes its own client, and onPause and onDetach cancel whichever one the
            // field holds.
            this.dataFetcher = new ServerClient();
            ServerClient client = dataFetcher;
            client.context = this.context;
            client.listener = new ServerClient.ResponseHandler() {
                @Override
                public void onDayData(JSONObject jSONObject) {
                    String string;
                    // Activities, stop seconds, the day total and the project flag are reset on
                    // every response, so repeated refreshes don't add the same stops twice and
                    // nothing is kept from another day.
                    dayJson = jSONObject;
                    activities = new ArrayList<>();
                    stopSeconds = 0;
                    totalDaySeconds = 0;
                    hasProjects = false;
                    String string2 = "";
                    // true when the day has no check-in
                    boolean noDayData = false;
                    try {
                        JSONObject jSONObject2;
                        // When dia is present it fills the header. The today header is used when
                        // the selected day is today, otherwise the other-day header; without dia
                        // the count shown is "0".
                        if (dayJson.has("dia")) {
                            string = String.format(context.getResources().getString(R.string.inicio_today_cabecera_otro_dia), new Object[]{dayJson.getString("dia")});
                            if (isToday) {
                                string = String.format(context.getResources().getString(R.string.inicio_today_cabecera), new Object[]{dayJson.getString("dia")});
                            }
                        } else {
                            string = String.format(context.getResources().getString(R.string.inicio_today_cabecera_otro_dia), new Object[]{"0"});
                            if (isToday) {
                                string = String.format(context.getResources().getString(R.string.inicio_today_cabecera), new Object[]{"0"});
                            }
                        }
                        titleView.setText(string);
                        if (dayJson.has("actividades")) {
                            // The actividades value is parsed from its string form, and that same
                            // string is saved to preferences after the loop.
                            activitiesJson = new JSONObject(dayJson.getString("actividades"));
                            Iterator keys = activitiesJson.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                jSONObject2 = (JSONObject) activitiesJson.get(key);
                                PushInfo pushInfo = new PushInfo();
                                pushInfo.id = Integer.parseInt(jSONObject2.getString("act_id"));
                                // An act_es_parada of S, in any letter case, marks the activity as
                                // a stop for accumulateStopTime.
                                pushInfo.isStop = jSONObject2.getString("act_es_parada").equalsIgnoreCase("S");
                                activities.add(pushInfo);
                            }
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("TaldeVel_actividades", dayJson.getString("actividades"));
                            edit.apply();
                        }
                        // All hour, lunch, count, project and stop handling happens only when
                        // usr_hor_inicio is present. Otherwise noDayData is set, and
                        // setSummaryVisibility shows the no-data text.
                        if (dayJson.has("usr_hor_inicio")) {
                            // The value is split on spaces and the second token is shown, so a
                            // value shaped like "D T" shows T. The lunch and end-hour fields are
                            // read the same way.
                            String[] split = dayJson.getString("usr_hor_inicio").split(" ");
                            TextView textView = initHourView;
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(context.getResources().getString(R.string.inicio_data_init_hour));
                            stringBuilder.append(": ");
                            stringBuilder.append(split[1]);
                            textView.setText(stringBuilder.toString());
                            if (dayJson.has("usr_hor_inicio_timestamp")) {
                                // string2 takes the check-in timestamp only here, and it stays
                                // empty when that field is missing.
                                string2 = dayJson.getString("usr_hor_inicio_timestamp");
                            }
                            if (dayJson.has("parada_comida_inicio")) {
                                lunchStartView.setVisibility(View.VISIBLE);
                                String[] split2 = dayJson.getString("parada_comida_inicio").split(" ");
                                TextView textView2 = lunchStartView;
                                StringBuilder stringBuilder2 = new StringBuilder();
                                stringBuilder2.append(context.getResources().getString(R.string.inicio_lunch_init_hour));
                                stringBuilder2.append(": ");
                                stringBuilder2.append(split2[1]);
                                textView2.setText(stringBuilder2.toString());
                            } else {
                                lunchStartView.setVisibility(View.GONE);
                            }
                            if (dayJson.has("parada_comida_fin")) {
                                lunchEndView.setVisibility(View.VISIBLE);
                                String[] split3 = dayJson.getString("parada_comida_fin").split(" ");
                                TextView textView3 = lunchEndView;
                                StringBuilder stringBuilder3 = new StringBuilder();
                                stringBuilder3.append(context.getResources().getString(R.string.inicio_lunch_end_hour));
                                stringBuilder3.append(": ");
                                stringBuilder3.append(split3[1]);
                                textView3.setText(stringBuilder3.toString());
                            } else {
                                lunchEndView.setVisibility(View.GONE);
                            }
                            if (dayJson.has("usr_hor_fin")) {
                                String[] split4 = dayJson.getString("usr_hor_fin").split(" ");
                                TextView textView4 = endHourView;
                                StringBuilder stringBuilder4 = new StringBuilder();
                                stringBuilder4.append(context.getResources().getString(R.string.inicio_data_end_hour));
                                stringBuilder4.append(": ");
                                stringBuilder4.append(split4[1]);
                                textView4.setText(stringBuilder4.toString());
                            } else {
                                // Without usr_hor_fin the end-hour line is cleared, so a value
                                // from an earlier response does not stay on screen.
                                endHourView.setText("");
                            }
                            if (dayJson.has("cuantasParadas")) {
                                int i = dayJson.getInt("cuantasParadas");
                                StringBuilder stringBuilder5 = new StringBuilder();
                                stringBuilder5.append(context.getResources().getString(R.string.inicio_data_stop_number_1));
                                stringBuilder5.append(" ");
                                stringBuilder5.append(i);
                                stringBuilder5.append(" ");
                                String stringBuilder6 = stringBuilder5.toString();
                                // The singular text is used only for exactly 1; 0 and 2 or more
                                // use the plural. For 3 the line reads the first label, " 3 ",
                                // then the plural text, and the project count below works the same
                                // way.
                                if (i == 1) {
                                    StringBuilder stringBuilder7 = new StringBuilder();
                                    stringBuilder7.append(stringBuilder6);
                                    stringBuilder7.append(context.getResources().getString(R.string.inicio_data_stop_number_2_sing));
                                    stringBuilder6 = stringBuilder7.toString();
                                } else {
                                    StringBuilder stringBuilder8 = new StringBuilder();
                                    stringBuilder8.append(stringBuilder6);
                                    stringBuilder8.append(context.getResources().getString(R.string.inicio_data_stop_number_2_plur));
                                    stringBuilder6 = stringBuilder8.toString();
                                }
                                stopCountView.setText(stringBuilder6);
                            }
                            if (dayJson.has("contadorProyectosHoy")) {
                                int i2 = dayJson.getInt("contadorProyectosHoy");
                                StringBuilder stringBuilder9 = new StringBuilder();
                                stringBuilder9.append(context.getResources().getString(R.string.inicio_data_proyect_number_1));
                                stringBuilder9.append(" ");
                                stringBuilder9.append(i2);
                                stringBuilder9.append(" ");
                                String stringBuilder10 = stringBuilder9.toString();
                                if (i2 == 1) {
                                    StringBuilder stringBuilder11 = new StringBuilder();
                                    stringBuilder11.append(stringBuilder10);
                                    stringBuilder11.append(context.getResources().getString(R.string.inicio_data_proyect_2_sing));
                                    stringBuilder10 = stringBuilder11.toString();
                                } else {
                                    StringBuilder stringBuilder12 = new StringBuilder();
                                    stringBuilder12.append(stringBuilder10);
                                    stringBuilder12.append(context.getResources().getString(R.string.inicio_data_proyect_2_plur));
                                    stringBuilder10 = stringBuilder12.toString();
                                }
                                projectCountView.setText(stringBuilder10);
                            }
                            // An entry in proyectosHoy without pro_tiem_fecha_fin and with
                            // pro_nombre sets the current-project line and stores its pro_id. If
                            // several entries qualify, the last one iterated wins, and a JSON
                            // error skips only that entry.
                            if (dayJson.has("proyectosHoy")) {
                                jSONObject2 = dayJson.getJSONObject("proyectosHoy");
                                Iterator keys2 = jSONObject2.keys();
                                while (keys2.hasNext()) {
                                    String str = (String) keys2.next();
                                    try {
                                        JSONObject jSONObject3 = (JSONObject) jSONObject2.get(str);
                                        if (!jSONObject3.has("pro_tiem_fecha_fin")) {
                                            try {
                                                if (jSONObject3.has("pro_nombre")) {
                                                    TextView textView5 = currentProjectView;
                                                    StringBuilder stringBuilder13 = new StringBuilder();
                                                    stringBuilder13.append(context.getResources().getString(R.string.inicio_data_current_proyect));
                                                    stringBuilder13.append(": ");
                                                    stringBuilder13.append(jSONObject3.getString("pro_nombre"));
                                                    textView5.setText(stringBuilder13.toString());
                                                    SharedPreferences.Editor edit2 = prefs.edit();
                                                    edit2.putInt("TaldeVel_pro_id", Integer.parseInt(jSONObject3.getString("pro_id")));
                                                    edit2.apply();
                                                }
                                            } catch (JSONException ignored) {
                                            }
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }
                            } else {
                                // Shown only when proyectosHoy is absent from the response.
                                currentProjectView.setText(context.getResources().getString(R.string.inicio_no_proyect));
                            }
                            if (dayJson.has("proyectos")) {
                                // hasProjects enables the project row in rebuildActions. The
                                // stored parent selection is reset to "0" each time a project list
                                // arrives.
                                hasProjects = true;
                                SharedPreferences.Editor edit3 = prefs.edit();
                                edit3.putString("TaldeVel_proyectos", dayJson.getString("proyectos"));
                                edit3.putString("TaldeVel_proyecto_padre_selected", "0");
                                edit3.apply();
                            }
                            // The stored check-out is cleared unless contadorParadasActivas is
                            // positive and paradasActivas is present.
                            if (!dayJson.has("contadorParadasActivas") || dayJson.getInt("contadorParadasActivas") <= 0
                                    || !dayJson.has("paradasActivas")) {
                                dayStore.clearCheckOut();
                                hasActiveStops = false;
                            } else {
                                hasActiveStops = true;
                                // Becomes true when any active stop's usr_par_fecha_ini equals the
                                // stored check-out value. An empty value and "No" both count as
                                // nothing stored, and a mismatch clears the stored value after the
                                // loop.
                                boolean storedStartActive = false;
                                JSONObject jSONObject4 = dayJson.getJSONObject("paradasActivas");
                                Iterator keys3 = jSONObject4.keys();
                                while (keys3.hasNext()) {
                                    String str2 = (String) keys3.next();
                                    try {
                                        activeStopJson = (JSONObject) jSONObject4.get(str2);
                                        // stored start of the stop, "No" when none is stored
                                        String storedStart = "No";
                                        if (!dayStore.prefs.getString(dayStore.checkOutKey, "").equalsIgnoreCase("")
                                                && !dayStore.prefs.getString(dayStore.checkOutKey, "").equalsIgnoreCase("No")) {
                                            storedStart = dayStore.prefs.getString(dayStore.checkOutKey, "");
                                        }
                                        if (storedStart.equalsIgnoreCase(activeStopJson.getString("usr_par_fecha_ini"))) {
                                            storedStartActive = true;
                                        }
                                    } catch (JSONException e) {
                                        Log.e(logTag, "refreshDayInfo: " + e.toString());
                                    }
                                }
                                if (!storedStartActive) {
                                    dayStore.clearCheckOut();
                                }
                            }
                            if (dayJson.has("contadorParadasHoy")) {
                                int intValue2 = dayJson.getInt("contadorParadasHoy");
                                // Stop time is summed only when there are stops today, paradasHoy
                                // exists and this response produced at least one activity.
                                if (intValue2 > 0 && dayJson.has("paradasHoy") && activities.size() > 0) {
                                    accumulateStopTime();
                                }
                            }
                        } else {
                            noDayData = true;
                        }
                        if (dayJson.has("segundosTotalesDia")) {
                            // The total arrives as a string and is parsed to a long, and
                            // totalChanged compares that string with the stored copy. For example,
                            // stored "3600" and received "3900" sets it to true and stores "3900";
                            // a later refresh that again gets "3900" sets it to false.
                            totalDaySeconds = Long.valueOf(dayJson.getString("segundosTotalesDia")).longValue();
                            if (!prefs.getString("TaldeVel_segundosTotalesDia", "").equalsIgnoreCase(dayJson.getString("segundosTotalesDia"))) {
                                totalChanged = true;
                                SharedPreferences.Editor edit4 = prefs.edit();
                                edit4.putString("TaldeVel_segundosTotalesDia", dayJson.getString("segundosTotalesDia"));
                                edit4.apply();
                            } else {
                                totalChanged = false;
                            }
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    // A zero total with a known check-in timestamp first sets the zero-time text
                    // on the label.
                    if (totalDaySeconds == 0 && !string2.equalsIgnoreCase("")) {
                        timeView.setText(context.getResources().getString(R.string.inicio_time_zero));
                    }
                    // For another day, string2 becomes the server total so updateTimeLabel prints
                    // it unchanged. For today with active stops, string2 keeps the check-in
                    // timestamp, but the label is drawn only once.
                    if (!isToday || hasActiveStops) {
                        clockStopped = true;
                        if (!isToday) {
                            string2 = String.valueOf(totalDaySeconds);
                        }
                    } else {
                        clockStopped = false;
                    }
                    // The action list shows only for today and is
                    // changed only when it is in the opposite state.
                    int i3 = isToday ? View.INVISIBLE : View.VISIBLE;
                    int i4 = isToday ? View.VISIBLE : View.INVISIBLE;
                    if (actionsLayout.getVisibility() == i3) {
                        actionsLayout.setVisibility(i4);
                    }
                    setSummaryVisibility(noDayData);
                    if (isToday) {
                        // When the server total is positive and changed, or string2 is "0", the
                        // start becomes now. The elapsed part in updateTimeLabel then begins at
                        // zero and the total is added to it.
                        if ((totalDaySeconds > 0 && totalChanged) || string2.equalsIgnoreCase("0")) {
                            string2 = String.valueOf(System.currentTimeMillis() / 1000);
                        }
                        // rebuildActions runs before the clock check below, because it sets
                        // clockStopped when only check-in is offered, and that keeps the ticker
                        // from starting.
                        rebuildActions();
                    }
                    timeView.setText("");
                    // Stopped cases and days with active stops draw the label once. Otherwise
                    // ElapsedTimeTicker gets the fragment and string2 and is posted to run after
                    // one second.
                    if (hasActiveStops || clockStopped) {
                        tickCount = 0;
                        updateTimeLabel(string2);
                        return;
                    }
                    TodayFragment.this.handler = new Handler();
                    tickRunnable = new ElapsedTimeTicker(TodayFragment.this, string2);
                    TodayFragment.this.handler.postDelayed(tickRunnable, 1000);
                }

                @Override
                public void onRequestError(String str) {
                    Log.i(logTag, str);
                }
            };
            // The parameters are the task name, the stored user hash, the selected day, the
            // language code, the full locale and the client's time-zone offset.
            HashMap params = MapHelper.mapOf("tarea", "obtener_datos_dia", "usr_hash", string);
            params.put("dia", selectedDay);
            params.put("languageCode", Locale.getDefault().getLanguage());
            params.put("language", Locale.getDefault().toString());
            params.put("timeZoneOffsetHours", client.timeZoneOffset);
            client.sendRequest("obtener_datos_dia", params);
        }
    }

    /**
     * Removes the rows of an earlier build, then adds one row and one hint per action. With a
     * check-in and no stored check-out, the actions are check-out and then either end-stop when
     * contadorParadasActivas is positive, or stop plus project when hasProjects is set. Otherwise
     * only check-in is offered. Row positions are the indexes openAction receives.
     */
    public final void rebuildActions() {
        ArrayList<String> arrayList = this.actionLabels;
        if (arrayList != null && arrayList.size() > 0) {
            for (int i = 0; i < this.actionLabels.size(); i++) {
                // Rows carry ids i+1 and hints ids i+11. At most three actions exist, so the ids 1
                // to 3 and 11 to 13 never clash when they are looked up here.
                LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(i + 1);
                this.actionsLayout.removeView(linearLayout);
                TextView textView = (TextView) this.rootView.findViewById(i + 11);
                this.actionsLayout.removeView(textView);
            }
            this.actionLabels = null;
            if (this.actionHints != null) {
                this.actionHints = null;
            }
        }
        this.actionLabels = new ArrayList<>();
        this.actionHints = new ArrayList<>();
        if (this.dayJson.has("usr_hor_inicio") && !this.dayStore.isCheckedOut()) {
            String string3 = this.context.getResources().getString(R.string.inicio_check_out);
            this.actionHints.add(this.context.getResources().getString(R.string.inicio_exp_checkout));
            this.actionLabels.add(string3);
            // A JSON error while reading the active-stop count leaves only the check-out row.
            try {
                if (this.dayJson.has("contadorParadasActivas") && this.dayJson.getInt("contadorParadasActivas") > 0) {
                    this.actionLabels.add(this.context.getResources().getString(R.string.inicio_stop_end));
                    this.actionHints.add(this.context.getResources().getString(R.string.inicio_exp_stop_2));
                } else {
                    this.actionLabels.add(this.context.getResources().getString(R.string.inicio_stop));
                    this.actionHints.add(this.context.getResources().getString(R.string.inicio_exp_stop_1));
                    if (this.hasProjects) {
                        this.actionLabels.add(this.context.getResources().getString(R.string.inicio_proyect));
                        this.actionHints.add(this.context.getResources().getString(R.string.inicio_exp_proyect));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String string4 = this.context.getResources().getString(R.string.check_in);
            this.actionLabels.add(string4);
            this.actionHints.add(this.context.getResources().getString(R.string.inicio_exp_checkin));
            // Only check-in is offered, so the clock stays stopped for this response.
            this.clockStopped = true;
        }
        ArrayList<String> arrayList4 = this.actionLabels;
        if (arrayList4 != null && arrayList4.size() > 0) {
            for (int i2 = 0; i2 < this.actionLabels.size(); i2++) {
                // Copied into a final local so that each click listener keeps its own position.
                final int index = i2;
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the row fills the width and wraps
                // its height.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                final LinearLayout linearLayout2 = new LinearLayout(this.context);
                linearLayout2.setId(i2 + 1);
                linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout2.setLayoutParams(layoutParams);
                TextView textView2 = new TextView(this.context);
                textView2.setText((CharSequence) this.actionLabels.get(i2));
                textView2.setTextSize(15.0f);
                textView2.setTypeface(Typeface.create((Typeface) null, 1));
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -1);
                // In the horizontal row the label takes 4 of 5 weight parts and the arrow takes 1.
                // Gravity 80 is Gravity.BOTTOM and 8388613 below is Gravity.END.
                layoutParams2.weight = 4.0f;
                textView2.setLayoutParams(layoutParams2);
                textView2.setGravity(80);
                linearLayout2.addView(textView2);
                ImageView imageView = new ImageView(this.context);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, -2);
                layoutParams3.weight = 1.0f;
                layoutParams3.gravity = 8388613;
                imageView.setLayoutParams(layoutParams3);
                imageView.setImageResource(R.drawable.ic_arrow_forward_black_16dp);
                linearLayout2.addView(imageView);
                linearLayout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row and its hint both open the same action.
                        TodayFragment.openAction(TodayFragment.this, index);
                    }
                });
                this.actionsLayout.addView(linearLayout2);
                final TextView textView3 = new TextView(this.context);
                textView3.setId(i2 + 11);
                textView3.setText((CharSequence) this.actionHints.get(i2));
                textView3.setTextSize(13.0f);
                // The bottom margin is 30 pixels times densityDpi over 160, truncated to an int
                // first. 480 dpi gives 90 and 240 dpi gives 30.
                float f = (float) this.context.getResources().getDisplayMetrics().densityDpi;
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, -2);
                layoutParams4.setMargins(0, 0, 0, 30 * ((int) (f / 160.0f)));
                textView3.setLayoutParams(layoutParams4);
                this.actionsLayout.addView(textView3);
                textView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TodayFragment.openAction(TodayFragment.this, index);
                    }
                });
            }
        }
    }

    /**
     * When noData is true, it puts the no-data text in initHourView and hides the end-hour, stop,
     * project and current-project lines; when false, it shows them. A view is changed only if it
     * is in the opposite state, so a GONE view stays GONE.
     */
    public final void setSummaryVisibility(boolean noData) {
        int i = noData ? View.VISIBLE : View.INVISIBLE;
        int i2 = noData ? View.INVISIBLE : View.VISIBLE;
        if (noData) {
            this.initHourView.setText(this.context.getResources().getString(R.string.inicio_no_data));
        }
        if (this.endHourView.getVisibility() == i) {
            this.endHourView.setVisibility(i2);
        }
        if (this.stopCountView.getVisibility() == i) {
            this.stopCountView.setVisibility(i2);
        }
        if (this.projectCountView.getVisibility() == i) {
            this.projectCountView.setVisibility(i2);
        }
        if (this.currentProjectView.getVisibility() == i) {
            this.currentProjectView.setVisibility(i2);
        }
    }

    // Opens the screen for the action at position i of the actions list
    public static void openAction(TodayFragment fragment, int i) {
        // clockStopped is set for every position before the target is chosen. Positions 0 and 1
        // open the map screen or stop selection, 2 opens project selection, and any other position
        // opens nothing.
        Fragment nextFragment = null;
        String str = "stops";
        String str2 = "externo";
        fragment.clockStopped = true;
        int i2 = 1;
        // Position 1 without an active stop that carries usr_par_act_id opens stop selection.
        // Position 0, and position 1 with such a stop, open the map screen.
        if (i == 0 || i == 1) {
            if (i == 1 && (!fragment.hasActiveStops || fragment.activeStopJson == null
                    || !fragment.activeStopJson.has("usr_par_act_id"))) {
                StopSelectFragment stopSelectFragment = new StopSelectFragment();
                stopSelectFragment.context = fragment.context;
                // Each JSON source is loaded and saved, under "stops" or "externo", only when it
                // is present.
                if (fragment.activitiesJson != null) {
                    stopSelectFragment.loadStops(fragment.activitiesJson);
                    stopSelectFragment.saveToPreferences(fragment.activitiesJson, str);
                }
                if (fragment.activeStopJson != null) {
                    stopSelectFragment.externalData = fragment.activeStopJson;
                    stopSelectFragment.saveToPreferences(fragment.activeStopJson, str2);
                }
                nextFragment = stopSelectFragment;
            } else {
                CheckInMapFragment checkInMapFragment = new CheckInMapFragment();
                checkInMapFragment.context = fragment.context;
                // mode is 1 at position 0 when there is a check-in and no stored check-out, 2 at
                // position 0 otherwise, and 4 at position 1 with an active stop.
                if (i == 0) {
                    if (!fragment.dayJson.has("usr_hor_inicio") || fragment.dayStore.isCheckedOut()) {
                        i2 = 2;
                    }
                } else {
                    i2 = 4;
                }
                checkInMapFragment.mode = i2;
                checkInMapFragment.checkInData = fragment.activeStopJson;
                nextFragment = checkInMapFragment;
            }
        } else if (i == 2) {
            ProjectSelectFragment projectSelectFragment = new ProjectSelectFragment();
            projectSelectFragment.context = fragment.context;
            nextFragment = projectSelectFragment;
        }
        // The new screen replaces main_fragment and is added to the back stack, so Back returns
        // here and onResume reloads the day.
        if (nextFragment != null && fragment.getActivity() != null) {
            FragmentManager manager = fragment.getActivity().getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.main_fragment, nextFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Builds the "label: HH:MM:SS" line. For today, str is the start as epoch seconds and the
     * elapsed time is now minus str. Otherwise str is the server's day total in seconds, shown as
     * it is. An empty or "0" str counts as zero elapsed.
     */
    public final void updateTimeLabel(String str) {
        long longValue;
        String str2;
        // An empty string or "0" gives zero elapsed time before the today adjustment below.
        if (str.equalsIgnoreCase("") || str.equalsIgnoreCase("0")) {
            longValue = 0;
        } else {
            if (!this.isToday) {
                longValue = Long.valueOf(str).longValue();
            } else {
                longValue = (System.currentTimeMillis() / 1000) - Long.valueOf(str).longValue();
            }
        }
        // For example, on today with now minus str equal to 5000 and stopSeconds 600, the result
        // is 4400, shown as 01:13:20. With a positive, changed total of 7200, onDayData set str to
        // now, so the label shows 02:00:00.
        if (!this.isToday) {
            // Another day's total already leaves its stops out.
        } else if (this.totalDaySeconds <= 0 || !this.totalChanged) {
            longValue -= this.stopSeconds;
        } else {
            longValue += this.totalDaySeconds;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(isToday ? this.context.getResources().getString(R.string.inicio_today)
                : this.context.getResources().getString(R.string.inicio_time));
        stringBuilder.append(": ");
        String stringBuilder2 = stringBuilder.toString();
        // Hours come first, then the remainder is split into minutes and seconds. Each part under
        // 10 gets a leading zero, and hours of 100 or more print all their digits.
        int i = (int) (longValue / 3600);
        int i2 = (int) (longValue - ((long) ((i * 60) * 60)));
        int i3 = i2 / 60;
        int i4 = i2 % 60;
        if (i < 10) {
            str2 = "0";
        } else {
            str2 = "";
        }
        StringBuilder stringBuilder3 = new StringBuilder();
        stringBuilder3.append(str2);
        stringBuilder3.append(i);
        stringBuilder3.append(":");
        String stringBuilder4 = stringBuilder3.toString();
        if (i3 < 10) {
            StringBuilder stringBuilder5 = new StringBuilder();
            stringBuilder5.append(stringBuilder4);
            stringBuilder5.append("0");
            stringBuilder4 = stringBuilder5.toString();
        }
        StringBuilder stringBuilder6 = new StringBuilder();
        stringBuilder6.append(stringBuilder4);
        stringBuilder6.append(i3);
        stringBuilder6.append(":");
        String stringBuilder7 = stringBuilder6.toString();
        if (i4 < 10) {
            StringBuilder stringBuilder8 = new StringBuilder();
            stringBuilder8.append(stringBuilder7);
            stringBuilder8.append("0");
            stringBuilder7 = stringBuilder8.toString();
        }
        StringBuilder stringBuilder9 = new StringBuilder();
        stringBuilder9.append(stringBuilder7);
        stringBuilder9.append(i4);
        String stringBuilder10 = stringBuilder9.toString();
        StringBuilder stringBuilder11 = new StringBuilder();
        stringBuilder11.append(stringBuilder2);
        stringBuilder11.append(stringBuilder10);
        this.timeView.setText(stringBuilder11.toString());
    }

    /**
     * Recomputed on every refresh, so a fragment kept open across midnight compares against the
     * new date.
     */
    public final void updateToday() {
        this.todayDate = new SimpleDateFormat("yyyy-MM-dd", getResources().getConfiguration().locale).format(new Date());
    }

    /**
     * Adds each paradasHoy entry's duration to stopSeconds when some activity is a stop and the
     * entry either lacks usr_par_act_id or matches that activity's id. The end is
     * usr_par_fecha_fin, or now when it is missing, in epoch seconds; a start of 1000 and an end
     * of 1600 add 600. A JSONException propagates to the handler in onDayData.
     */
    public final void accumulateStopTime() throws JSONException {
        if (this.activities.size() > 0) {
            JSONObject jSONObject = this.dayJson.getJSONObject("paradasHoy");
            Iterator keys = jSONObject.keys();
            while (keys.hasNext()) {
                JSONObject jSONObject2 = (JSONObject) jSONObject.get((String) keys.next());
                Iterator it = this.activities.iterator();
                boolean z = false;
                while (true) {
                    if (it.hasNext()) {
                        PushInfo pushInfo = (PushInfo) it.next();
                        if (pushInfo.isStop && (!jSONObject2.has("usr_par_act_id") || pushInfo.id == Integer.parseInt(jSONObject2.getString("usr_par_act_id")))) {
                            z = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (z) {
                    this.stopSeconds += (jSONObject2.has("usr_par_fecha_fin") ? Long.parseLong(jSONObject2.getString("usr_par_fecha_fin")) : System.currentTimeMillis() / 1000) - Long.parseLong(jSONObject2.getString("usr_par_fecha_ini"));
                }
            }
        }
    }
}
