/*
 * Shows a map centred on the device's position with one button that records a check-out, check-in,
 * stop opening or stop closing, chosen by the mode field (1 to 4); any other mode hides the map
 * and button. The mode, activityId and checkInData fields are set on the instance before it is
 * shown, as startLocationUpdates itself does when it builds a replacement. onCreateView sets the
 * title, then checks the fine-location permission or calls startLocationUpdates directly. That
 * method wires the button, configures the map and registers location listeners. Positions reach
 * updateLocation, which moves lastPoint and keeps it in shared preferences. A tap writes stop and
 * day records through WorkTimeStore and sends the stored totals with ServerClient, and onPause and
 * onDetach cancel that request and stop the updates.
 */
package app.checkin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.worktime.ServerClient;
import app.worktime.WorkTimeStore;
import com.taldevel.lightofworkandroid.MainActivity;
import com.taldevel.lightofworkandroid.R;
import com.dorrovio.utils.UtilsRequestPermissions;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.DefaultConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Map fragment that displays the location on an OpenStreetMap view
 * and handles check-in/stop actions with timestamps.
 */

public class CheckInMapFragment extends Fragment {
    public static final int NO_MODE;

    public Context              context;
    public WorkTimeStore        dataStore;
    /**
     * Open record being closed by the button: the click handler reads "usr_par_fecha_ini" as epoch
     * seconds and "usr_par_act_id" as the activity id, both through toString, so string and int
     * values parse alike.
     */
    public JSONObject           checkInData;
    /**
     * Written as "act_id" into each new stop; mode 1 forces it to 1 in onCreateView.
     */
    public int                  activityId   = 0;
    /**
     * Selects title, screen label and which records a tap writes; per the title strings, 1 is
     * check-out, 2 check-in, 3 opening a stop and 4 closing one.
     */
    public int                  mode         = 0;
    public Button               checkButton;
    /**
     * Latest known position, taken from preferences in startLocationUpdates and replaced by
     * updateLocation; the click handler only reads it after locationReceived is true, which
     * updateLocation sets in the same call that assigns it.
     */
    public GeoPoint             lastPoint;
    public SharedPreferences    prefs;
    public IMapController       mapController;
    public MapView              mapView;
    public MyLocationNewOverlay locationOverlay;
    /**
     * True once a latitude is stored, so updateLocation still saves the first fix when it matches
     * nothing.
     */
    public boolean              hasSavedPoint = false;
    /**
     * Set by the first updateLocation call; until then a tap only shows the wait message.
     */
    public boolean              locationReceived = false;
    /**
     * Created and cleared by RecenterRunnable and ZoomAnimator, which share it with recenterTask
     * to run and stop the zoom animation.
     */
    public Handler              recenterHandler;
    public Runnable             recenterTask;
    /**
     * Holds the request from the latest tap so lifecycle callbacks can cancel it.
     */
    public ServerClient         checkInRequest = null;
    public final String         logTag = "LOW - " + getClass().getSimpleName();
    public LocationManager      locationManager;
    /**
     * Read by updateLocation, which needs it non-null.
     */
    public Location             currentLocation;
    public LocationListener     locationListener;

    static {
        NO_MODE = 0;
    }


    public CheckInMapFragment() {
        // Required empty default constructor.
    }

    /**
     * Title and message start as the GPS-denied pair and are replaced by case: requestCode 1 with
     * disabled true gives the GPS-disabled pair, and 112 gives the map-disabled or map-denied
     * pair; for example, code 1 with disabled false keeps the denied text. The positive button
     * asks again for fine location when the code is 1 and for external storage otherwise.
     */
    public static void showLocationAlert(CheckInMapFragment fragment, boolean disabled, int requestCode) {
        String title = fragment.context.getResources().getString(R.string.inicio_gps_deny_title);
        String message = fragment.context.getResources().getString(R.string.inicio_gps_deny_msg);

        if (requestCode == 1 && disabled) {
            title = fragment.context.getResources().getString(R.string.inicio_gps_disable_title);
            message = fragment.context.getResources().getString(R.string.inicio_gps_disable_msg);
        } else if (requestCode == 112) {
            if (disabled) {
                title = fragment.context.getResources().getString(R.string.inicio_map_disable_title);
                message = fragment.context.getResources().getString(R.string.inicio_map_disable_msg);
            } else {
                title = fragment.context.getResources().getString(R.string.inicio_map_deny_title);
                message = fragment.context.getResources().getString(R.string.inicio_map_deny_msg);
            }
        }

        new AlertDialog.Builder(fragment.context).setTitle(title).setMessage(message)
                .setPositiveButton(fragment.context.getResources().getString(R.string.inicio_enable),
                        new PermissionDialogClickListener(fragment, requestCode))
                .setNegativeButton(fragment.context.getResources().getString(R.string.inicio_later),
                        new DialogCancelListener(fragment)).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across a host configuration change, so the fields set by its creator
        // survive.
        setRetainInstance(true);

        // A context set by the creator is kept; the activity fills it only when none was given.
        if ((getActivity() != null) && (context==null)) {
            context = getActivity();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_map_check_in, container, false);

        // Without a context nothing is set up: the plain layout is returned and mapView,
        // checkButton and locationOverlay stay null.
        if (context!=null) {

            String cli_title;
            boolean showMap = false;
            String screenLabel = "MAP_CHECK";

            switch (mode) {
                case 1: case 2:
                    // Modes 1 and 2 default a missing activity id to the string "1".
                    if (checkInData!=null && !checkInData.has("usr_par_act_id")) {
                        try {
                            checkInData.put("usr_par_act_id","1");
                        } catch (JSONException e) {e.printStackTrace();}
                    }
                    if (mode == 1) {
                        cli_title = context.getResources().getString(R.string.check_out);
                        // Check-out always opens its next stop with activity id 1.
                        activityId = 1;
                    }
                    else {
                        cli_title = context.getResources().getString(R.string.check_in);
                    }

                    showMap = true;
                    break;
                case 3:
                    screenLabel = "MAP_STOP";
                    cli_title = context.getResources().getString(R.string.check_open);

                    showMap = true;
                    break;
                case 4:
                    screenLabel = "MAP_STOP";
                    cli_title = context.getResources().getString(R.string.check_close);
                    // Mode 4 fills a missing id with activityId as an int, while modes 1 and 2
                    // store a string; the click handler converts either form with toString.
                    if (checkInData!=null && !checkInData.has("usr_par_act_id")) {
                        try {
                            checkInData.put("usr_par_act_id",activityId);
                        } catch (JSONException e) {e.printStackTrace();}
                    }

                    showMap = true;
                    break;
                default:
                    cli_title = context.getResources().getString(R.string.back);
                    break;
            }

            // Update title and action bar look (theme)
            if (getActivity() != null) {

                // This cast requires an AppCompatActivity host; any other type throws
                // ClassCastException.
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);

                    actionBar.setTitle(cli_title);

                    int colorCabeceras = getResources().getColor(R.color.colorBackgroundCabeceras);
                    ColorDrawable colorDrawable = new ColorDrawable(colorCabeceras);

                    actionBar.setBackgroundDrawable(colorDrawable);
                }

                ((MainActivity) getActivity()).currentScreen = screenLabel;
            } // end if

            // osmdroid sends this value as the user agent of its tile requests.
            Configuration.getInstance().setUserAgentValue("com.example.fieldtracker");
            mapView       = view.findViewById(R.id.map);
            checkButton   = view.findViewById(R.id.button);

            GpsMyLocationProvider source = new GpsMyLocationProvider(context);
            // The overlay's provider listens to the network provider as well as GPS.
            source.addLocationSource(LocationManager.NETWORK_PROVIDER);

            locationOverlay = new MyLocationNewOverlay(source, mapView);

            // Only modes 1 to 4 show the map; the default branch hides both views.
            if (showMap) {
                // 1.- Set check in / check out message
                checkButton.setText(cli_title);

                // 2.- Start getting geolocation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and up the fine-location permission is checked with request code 1
                    // before any location work.
                    UtilsRequestPermissions.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, 1, new PermissionCallbacks(this));
                }
                else {
                    // For Android versions < Marshmallow
                    startLocationUpdates();
                }

            } else {
                // INVISIBLE keeps the layout space while hiding both views.
                checkButton.setVisibility(View.INVISIBLE);
                mapView.setVisibility(View.INVISIBLE);
            }

        } // end Context

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A pending server request is cancelled so its result does not arrive after the fragment
        // is detached.
        if (this.checkInRequest != null) {this.checkInRequest.cancelAll();}

        // Also stores lastPoint in preferences before the listener is removed.
        this.stopLocationUpdates();

    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.checkInRequest != null) {this.checkInRequest.cancelAll();}

        this.stopLocationUpdates();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The overlay's provider listens from onCreateView on. The map turns it off only when the
        // overlay was added to it, so leaving the map turns it off here.
        if (this.locationOverlay != null) {this.locationOverlay.disableMyLocation();}
    }

    /**
     * Only codes 1 and 112 with the first result granted act; a denial or any other code does
     * nothing here. A 112 grant on API 23 and up goes on to check fine location, and any other
     * accepted case starts updates.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check if user has authorized the specific permission that was requested
        if ((requestCode == 1 || requestCode == 112) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (requestCode==112 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Check the location permission before getting location
                UtilsRequestPermissions.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, 1, new PermissionCallbacks(this));
            }
            else {
                startLocationUpdates();
            }

        } // end if granted
    } // end Request Permission

    /**
     * Requires context and checkButton from onCreateView. While TaldeVel_perms_granted is
     * unset, the call only stores the flag and builds a new instance, and the map is set up by
     * that instance.
     */
    public final void startLocationUpdates() {

        // prefs is assigned here, and getSavedPoint, savePoint and the button all read it, so they
        // depend on this call having run first.
        prefs = context.getSharedPreferences("TaldeVel_shared_preferences", Context.MODE_PRIVATE);

        // While the flag is unset, the else branch stores it and swaps in a fresh instance, whose
        // own call then reaches this branch.
        if (prefs.getBoolean("TaldeVel_perms_granted",false)) {
            // Permission Granted - Start getting location

            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Either provider being enabled is enough; with both off a dialog is shown and its OK
            // returns to TodayFragment.
            if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                // GPS is enabled - Button onClickListener

                // Encapsulate data storage
                dataStore = new WorkTimeStore(context);

                checkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Provider state is checked again at tap time, since it can change after
                        // setup.
                        if (locationManager!=null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {

                            if (!locationReceived) {
                                showMessageDialog("", getResources().getString(R.string.check_gps_wait), false);
                            }
                            else {

                                // Stays disabled for the rest of the handler so repeated taps do
                                // not write duplicate records.
                                checkButton.setEnabled(false); // Avoid multiple actions

                                dataStore.clearDailyStops();

                                // Record the stop of the current activity
                                if (mode == 1 || mode == 2 || mode == 4) {
                                    if (checkInData != null) {
                                        try {
                                            String ini_date = checkInData.get("usr_par_fecha_ini").toString();
                                            String ini_act = checkInData.get("usr_par_act_id").toString();

                                            dataStore.recordStop(Long.parseLong(ini_date), Integer.parseInt(ini_act), lastPoint);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Epoch seconds as a string, for example 123456789 ms gives
                                // "123456"; the same value keys the new stop and stamps the day.
                                String startTimestamp = String.valueOf(System.currentTimeMillis() / 1000L);

                                // Start new activity or Stop
                                if (mode == 1 || mode == 3) {
                                    JSONObject storedData = dataStore.loadToday();
                                    JSONObject dailyStops = new JSONObject();
                                    JSONObject newStop = new JSONObject();
                                    String stopTimestamp = startTimestamp;
                                    try {
                                        if (storedData.has("diccionarioParadasDiarias")) {
                                            dailyStops = (JSONObject) storedData.get("diccionarioParadasDiarias");
                                        }
                                        newStop.put("contieneRetraso", "No");
                                        newStop.put("lastWorkDateTimestamp", stopTimestamp);
                                        newStop.put("act_id", String.valueOf(activityId));
                                        newStop.put("latitudInicial", String.valueOf(lastPoint.getLatitude()));
                                        newStop.put("longitudInicial", String.valueOf(lastPoint.getLongitude()));
                                        // Stops are keyed by second, so a second stop written
                                        // within the same second replaces the first.
                                        dailyStops.put(stopTimestamp, newStop);
                                        storedData.put("diccionarioParadasDiarias", dailyStops);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    dataStore.saveDay(storedData);
                                }

                                dataStore.removeOtherDays();

                                // Store the beginning of the day
                                JSONObject days = dataStore.loadAllDays();
                                JSONObject day = new JSONObject();
                                try {
                                    // An existing day is updated in place, so fields not
                                    // written here keep their values.
                                    if (days.has(dataStore.todayKey)) {
                                        day = days.getJSONObject(dataStore.todayKey);
                                    }
                                    // Each time is stored twice, as the seconds string and as
                                    // milliseconds, and start and last-work coordinates both take
                                    // lastPoint.
                                    day.put("todayStartDateTimestamp", startTimestamp);
                                    day.put("todayStartDate", System.currentTimeMillis());
                                    day.put("todayStartDateLatitud", String.valueOf(lastPoint.getLatitude()));
                                    day.put("lastWorkDateLatitud", String.valueOf(lastPoint.getLatitude()));
                                    day.put("todayStartDateLongitud", String.valueOf(lastPoint.getLongitude()));
                                    day.put("lastWorkDateLongitud", String.valueOf(lastPoint.getLongitude()));
                                    day.put("lastWorkDateTimestamp", startTimestamp);
                                    day.put("lastWorkDate", System.currentTimeMillis());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dataStore.saveDay(day);

                                String payLoad = null;
                                try {
                                    // With no stored totals, parsing the empty default throws
                                    // JSONException and payLoad stays null.
                                    JSONObject timeTotal = new JSONObject(prefs.getString("TaldeVel_jsonTiempoTotal", ""));

                                    payLoad = dataStore.toCleanJson(timeTotal);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A new client is created on each tap and stored in checkInRequest
                                // so that onDetach and onPause can cancel it.
                                checkInRequest = new ServerClient();
                                checkInRequest.context = context;

                                checkInRequest.listener = new ApiResponseHandler(CheckInMapFragment.this);
                                // The user hash defaults to an empty string when not stored.
                                checkInRequest.syncWithServer(prefs.getString("TaldeVel_usr_hash",""),payLoad);
                            }

                        } else {
                            showMessageDialog(getResources().getString(R.string.check_gps_warning_title), getResources().getString(R.string.check_gps_warning_text), false);
                        }

                    } // end onClick
                });


                // A saved point lets RecenterRunnable centre the map before the first fix arrives.
                lastPoint = getSavedPoint();

                // Setup map view
                mapView.setTileSource(TileSourceFactory.MAPNIK);
                mapView.setMultiTouchControls(true);
                mapView.setUseDataConnection(true);
                mapView.setMultiTouchControls(true);

                mapController = mapView.getController();

                // Zoom and recenter once the map has been laid out
                MapView.OnFirstLayoutListener firstLayoutListener = new MapView.OnFirstLayoutListener() {
                    @Override
                    public void onFirstLayout(View v, int left, int top, int right, int bottom) {
                        // 10.0 is the same level ZoomAnimator starts from, so the animation
                        // continues from here.
                        mapController.setZoom(10.0);

                        // RecenterRunnable runs 50 ms after layout and starts the zoom animation.
                        new Handler().postDelayed(new RecenterRunnable(CheckInMapFragment.this), 50);
                    }
                };
                mapView.addOnFirstLayoutListener(firstLayoutListener);

                // Enable the location overlay with its provider
                // A provider that throws on registration is only logged; enableMyLocation goes on
                // with the remaining providers.
                locationOverlay.enableMyLocation();

                // Only latitude is tested here, while getSavedPoint needs both values non-zero; a
                // stored latitude 43.2 with longitude 0 makes this true although getSavedPoint
                // returns null.
                hasSavedPoint = prefs.getFloat("TaldeVel_last_latitude", 0) != 0;

                // Location listener to get location updates
                locationListener = new LocationUpdateListener(this);

                // Register the Location Manager with a call back to the location listener to receive the GPS location
                try {
                    // When GPS has a last fix the overlay is added to the map; otherwise the
                    // enabled providers are searched and a marker is placed instead.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                        currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        if (currentLocation == null) {

                            // The last non-null fix in getProviders order wins, not the newest
                            // one.
                            for (String provider : locationManager.getProviders(true)) {
                                Location l = locationManager.getLastKnownLocation(provider);

                                if (l == null) {
                                    continue;
                                }
                                currentLocation = l;

                                Log.i(logTag, "setLocation provider: " + provider);
                            }

                            // updateLocation needs a non-null currentLocation, hence this check.
                            if (currentLocation != null) {

                                // We have last known location
                                updateLocation();

                                // Add a marker at the last known location
                                Marker marker = new Marker(mapView);
                                double lat = currentLocation.getLatitude();
                                double lon = currentLocation.getLongitude();

                                marker.setPosition(new GeoPoint(lat,lon, 0.0));

                                mapView.getOverlays().add(marker);

                            }

                        } else {
                            mapView.getOverlays().add(locationOverlay);
                            Log.i(logTag, "Getting last known location.");
                        }

                        // A zero interval and zero distance ask for every update the provider
                        // delivers.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
                    }

                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener);
                    }
                } catch (SecurityException e) {
                    // Registration throws SecurityException when the permission is not held; it is
                    // only logged, so the map shows without live updates.
                    Log.e(logTag, e.getMessage(), e);
                }

            } else {

                // Location is not enabled on the device
                showMessageDialog(context.getResources().getString(R.string.map_gps_title), context.getResources().getString(R.string.map_gps_msg), true);

            }

        } else {
            // Permission not granted -> Store permission granted
            // Call CheckInMapFragment again

            SharedPreferences.Editor editor = prefs.edit();
            // apply writes asynchronously, but the in-memory preferences already hold the flag
            // when the new instance reads it.
            editor.putBoolean("TaldeVel_perms_granted",true);
            editor.apply();

            if (getActivity() != null) {

                // Create New map fragment instance in Main Activity with current parameters
                CheckInMapFragment mapFragment = new CheckInMapFragment();
                // The replacement gets the same context, record, activity id and mode, so it
                // rebuilds the same screen.
                mapFragment.context = context;

                if (checkInData != null) {
                    mapFragment.checkInData = checkInData;
                }
                mapFragment.activityId = activityId;
                mapFragment.mode = mode;

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.main_fragment, mapFragment);
                // The replacement goes on the back stack, so Back returns to the state before it.
                transaction.addToBackStack(null);
                transaction.commit();
            }

            else {

                // Reached only without a host activity: modes 1 and 2 return to TodayFragment on
                // OK, other modes stay.
                String alertMessage = "";
                boolean goBack = false;

                if (mode == 1 || mode == 2) {   // In activity
                    alertMessage = context.getResources().getString(R.string.map_loading_error_action);
                    goBack = true;
                } else {
                    alertMessage = context.getResources().getString(R.string.map_loading_error_stop);
                    goBack = false;
                }

                alertMessage += " " + context.getResources().getString(R.string.map_loading_error_2);

                showMessageDialog(context.getResources().getString(R.string.map_loading_error), alertMessage, goBack);
            }


        }
    }

    /**
     * A stored 0 means unset, so a real coordinate of exactly 0 on either axis reads as no saved
     * point and null is returned.
     */
    public final GeoPoint getSavedPoint() {
        if (prefs.getFloat("TaldeVel_last_latitude", 0) != 0 && prefs.getFloat("TaldeVel_last_longitude", 0) != 0) {
            return new GeoPoint(prefs.getFloat("TaldeVel_last_latitude", 0), prefs.getFloat("TaldeVel_last_longitude", 0));
        }
        return null;
    }

    /**
     * Coordinates are kept as floats, about seven significant digits, so a saved latitude can
     * differ slightly from lastPoint.
     */
    public final void savePoint() {

        if (this.lastPoint != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("TaldeVel_last_latitude", (float) this.lastPoint.getLatitude());
            editor.putFloat("TaldeVel_last_longitude", (float) this.lastPoint.getLongitude());
            editor.apply();

            hasSavedPoint = true;
        }

    }

    /**
     * The point is saved first; nulling the manager and listener marks updates as stopped, so the
     * second call from onPause and onDetach skips the removal.
     */
    public final void stopLocationUpdates(){

        savePoint();

        // Stop listening for location updates
        if ((locationManager != null) && (locationListener != null)) {

            if (getActivity() != null) {
                getActivity().stopService(new Intent(getActivity(), LocationManager.class));
            }

            locationManager.removeUpdates(locationListener);
            locationManager = null;
            locationListener = null;
        }
    }


    /**
     * Needs currentLocation and mapController set, which startLocationUpdates does before any
     * update can arrive.
     */
    public final void updateLocation() {

        double latitude = currentLocation.getLatitude();
        double longitude = currentLocation.getLongitude();

        if (!locationReceived) {
            Log.i(logTag, "Sending new locations -> LAT: " + latitude + " / LON: " + longitude);
            locationReceived = true;
        }

        // Update saved point
        lastPoint = new GeoPoint(latitude, longitude);

        // Center on user location
        mapController.animateTo(lastPoint);

        // Check if new saved point is different from old
        boolean isNew = false;

        GeoPoint saved = getSavedPoint();

        if (saved != null) {

            // Both sides use three decimals in the same locale, so for example saved 43.2631 and
            // new 43.2634 both give "43.263" and count as unchanged; three decimals of latitude
            // are roughly 110 m.
            String oldLat = String.format(Locale.getDefault(), "%.3f", saved.getLatitude());
            String oldLon = String.format(Locale.getDefault(), "%.3f", saved.getLongitude());

            String newLat = String.format(Locale.getDefault(), "%.3f", lastPoint.getLatitude());
            String newLon = String.format(Locale.getDefault(), "%.3f", lastPoint.getLongitude());

            isNew = !(oldLat.equalsIgnoreCase(newLat) && oldLon.equalsIgnoreCase(newLon));
        }

        // Only save when the position changed or no point was saved yet
        if (isNew || !hasSavedPoint) {
            this.savePoint();
        }
    }

    /**
     * An empty title leaves the dialog untitled; goBack makes OK return to TodayFragment.
     */
    public final void showMessageDialog(String cli_title, String cli_msg, final boolean goBack) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

        builder.setMessage(cli_msg);
        builder.setPositiveButton(getResources().getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                        if (goBack) {

                            // Clear the stored external flag
                            if (mode == 4) {

                                SharedPreferences.Editor editor = prefs.edit();
                                // The entry is removed only when it holds a non-empty value.
                                if (!prefs.getString("TaldeVel_externo","").equalsIgnoreCase("")) {
                                    editor.remove("TaldeVel_externo");
                                }
                                editor.apply();

                            }

                            // Return to TodayFragment

                            if (getActivity() != null) {
                                // Unlike the recreation in startLocationUpdates, this transaction
                                // has no addToBackStack(null) call.
                                TodayFragment todayFragment = new TodayFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.replace(R.id.main_fragment, todayFragment);
                                transaction.commit();
                            }


                        } // end if
                    }
                });

        if (!cli_title.equalsIgnoreCase("")) {
            builder.setTitle(cli_title);
        }

        builder.show();
    } // end showMessage


} // end CheckInMapFragment.java
