/*
 * Obtains a single location fix and stores it in a SharedPreferences file whose name and keys
 * start with a configurable prefix, optionally with reverse-geocoded address details.
 * getLocationOnce registers one listener with the GPS and network providers on the main looper and
 * tells LocationGPSListener whether registration succeeded. The first fix the listener receives is
 * saved as coordinates, time and a flag. It then unregisters from every provider, optionally runs
 * getMoreLocationData and calls newLocationAcquired. locationManager is shared state, set by
 * getLocationOnce and cleared after the first fix or by locationStop; set the prefix and options
 * before getLocationOnce, since the callback reads them when the fix arrives.
 */
package com.dorrovio.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

/**
 * Class LocationGPS, gestiona la localización vía GPS
 *
 */
public class LocationGPS {

    /**
     * When true, each fix also triggers a blocking Geocoder lookup inside the location callback.
     */
    private boolean moreLocationDataEnabled = false;
    private Context context = null;
    /**
     * Prepended to the preferences file name (prefix + "Settings") and to every key written; the
     * empty default gives a file named Settings and unprefixed keys.
     */
    private String sharedPrefsPrefix = "";
    private LocationListener locationListener;
    /**
     * Non-null only while a request is registered; onLocationChanged and locationStop set it back
     * to null.
     */
    private LocationManager locationManager = null;
    private LocationGPSListener listener;
    private String logTag = "UtilLib - LocationGPS";

    /**
     * Constructor
     * @param context contexto
     */
    public LocationGPS(Context context){
        this.context = context;

        // One listener object is registered with both providers, so a single removeUpdates with it
        // ends both registrations.
        this.locationListener = new LocationListener() {

            public void onLocationChanged(Location location) {

                Double latActual = location.getLatitude();
                Double lonActual = location.getLongitude();
                // %f always gives six decimals but uses the default locale's decimal mark, which
                // formatCoordinate normalises.
                String latitud = formatCoordinate(String.format(Locale.getDefault(),"%f", latActual));
                String longitud = formatCoordinate(String.format(Locale.getDefault(),"%f", lonActual));

                Logger.v(logTag, "GPS Entra en Accuracy Accuracy: " + location.getAccuracy());

                //Obtenemos las preferencias
                SharedPreferences prefs = LocationGPS.this.context.getSharedPreferences(sharedPrefsPrefix+"Settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString(sharedPrefsPrefix+"latitude",latitud);
                editor.putString(sharedPrefsPrefix+"longitude",longitud);
                // location_date is Location.getTime, milliseconds since the epoch, stored as text;
                // location "S" marks that a fix was saved.
                editor.putString(sharedPrefsPrefix+"location_date",""+location.getTime());
                editor.putString(sharedPrefsPrefix+"location","S");
                // apply updates the in-memory preferences at once and writes to disk later, so
                // readers of the same SharedPreferences see these values before the listener below
                // runs.
                editor.apply();

                // Unregistering right after the first fix makes the request one-shot; the
                // permission is checked again because removeUpdates can throw SecurityException.
                if (locationManager != null && UtilsFunctions.checkIfPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION,LocationGPS.this.context)) {
                    try{
                        locationManager.removeUpdates(locationListener);
                    }catch (SecurityException se){
                        if (listener!=null)
                            listener.onError("Error with Location Mamager "+se.getMessage());
                        Logger.e(logTag, "IOException: Error with Location Mamager " + se.getMessage(), se);
                    }

                    locationManager = null;
                }

                // Runs before newLocationAcquired, so when the lookup succeeds the address keys
                // are already in memory when the listener is notified.
                if (moreLocationDataEnabled)
                    getMoreLocationData(location.getLatitude(),location.getLongitude());

                if (listener != null)
                    listener.newLocationAcquired();
            }

            public void onStatusChanged(String provider, int status, Bundle extras){}

            public void onProviderEnabled(String provider){
                Logger.v(logTag, "GPS ACTIVADO POR EL USUARIO");
            }

            public void onProviderDisabled(String provider){
                Logger.v(logTag, "GPS DESACTIVADO POR EL USUARIO");
            }

        };

    }

    /**
     * Método que arregla el formato de las coordenadas
     * @param cordenada coordenadas
     * @return formato de coordenadas
     */
    private String formatCoordinate(String cordenada) {
        // Converts locale-formatted text to dot-decimal: in a comma locale "40,416775" becomes
        // "40.416775", parses to 40.416775 and prints as "40.416775". "3,500000" becomes "3.5",
        // and "-3,000000" becomes "-3" because NumberFormat returns a Long for whole values. If
        // parsing fails, the comma-replaced text is returned.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        try {
            cordenada = cordenada.replace(',', '.');
            Number number = nf.parse(cordenada);
            cordenada = number.toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return cordenada;
    }

    /**
     * Método para obtener los datos de la dirección de unas coordenadas mediante Geocoder
     * @param lat Latitud
     * @param lon Longitud
     */
    private void getMoreLocationData(Double lat, Double lon) {
        Logger.v(logTag, "Entra en getMoreLocationData");
        // Addresses are requested in English, so names such as the country come back in English
        // whatever the device locale.
        Geocoder gcd = new Geocoder(context, Locale.ENGLISH);
        List<Address> adress;
        try {
            // getFromLocation blocks until the geocoder answers and asks for at most four
            // candidates; most fields come from the first one only.
            adress = gcd.getFromLocation(lat, lon, 4);
            Logger.v(logTag, "Adress size " + adress.size() + " Total: "+adress);
            if (adress.size() > 0) {
                String strCalle = adress.get(0).getAddressLine(0);
                String strLocalidad = adress.get(0).getLocality();
                String strCountryName = adress.get(0).getCountryName();
                String strCountryCode = adress.get(0).getCountryCode();
                String strPostalCode = adress.get(0).getPostalCode();
                String strThoroughfare = adress.get(0).getThoroughfare();
                String strSubThoroughfare = adress.get(0).getSubThoroughfare();
                String strAdminArea = adress.get(0).getAdminArea();
                String strSubAdminArea = adress.get(0).getSubAdminArea();
                String strSubLocality = adress.get(0).getSubLocality();
                String strFeatureName = adress.get(0).getFeatureName();

                // The postal code falls back to the first candidate that has one, rechecking index
                // 0; if none has one, zip is stored as null.
                if (strPostalCode==null){
                    int i=0;
                    while ((strPostalCode==null) && i<adress.size()){
                        strPostalCode = adress.get(i).getPostalCode();
                        i++;
                    }
                }

                SharedPreferences prefs = context.getSharedPreferences(sharedPrefsPrefix+"Settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString(sharedPrefsPrefix+"city",strLocalidad);
                editor.putString(sharedPrefsPrefix+"country",strCountryName);
                editor.putString(sharedPrefsPrefix+"countryCode",strCountryCode);
                // "state" is written from strAdminArea, the region within the country.
                editor.putString(sharedPrefsPrefix+"state",strAdminArea);
                editor.putString(sharedPrefsPrefix+"street",strCalle);
                editor.putString(sharedPrefsPrefix+"zip",strPostalCode);

                editor.putString(sharedPrefsPrefix+"thoroughfare",strThoroughfare);
                editor.putString(sharedPrefsPrefix+"subThoroughfare",strSubThoroughfare);
                editor.putString(sharedPrefsPrefix+"subAdministrativeArea",strSubAdminArea);
                // String concatenation turns missing parts into the text null, e.g. a missing
                // subThoroughfare gives "Main St null, ...".
                editor.putString(sharedPrefsPrefix+"formattedAddressLines",strThoroughfare + " "+strSubThoroughfare+", "+strPostalCode+", "
                        +strLocalidad+", "+strSubAdminArea+", "+strCountryName);

                editor.putString(sharedPrefsPrefix+"adminArea",strAdminArea);
                editor.putString(sharedPrefsPrefix+"subLocality",strSubLocality);
                editor.putString(sharedPrefsPrefix+"freatureName",strFeatureName);

                // moreLocation "S" is written only when at least one address came back; an empty
                // result leaves every address key as it was.
                editor.putString(sharedPrefsPrefix+"moreLocation","S");
                editor.apply();
            }
        } catch (IOException | IndexOutOfBoundsException e) {
            // A failed lookup keeps the saved coordinates and only reports the error;
            // newLocationAcquired is still called afterwards.
            if (listener != null)
                listener.onError("Error with geocoder "+e.getMessage());
            Logger.e(logTag, "IOException: Error with geocoder "+e.getMessage(), e);
        }
    }


    /**
     * Activación de la localización de captura de una sola vez con GPS o Wifi -> usa listerner
     */
    public void getLocationOnce(){
        Logger.v(logTag,"Entra en localizar GPS");
        // Stays false when the permission is missing, no provider is enabled or registration
        // throws, and locationEnabled then receives false.
        boolean gpsActivado = false;
        // Without the permission nothing is registered and gpsActivo is not written at all.
        if(UtilsFunctions.checkIfPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION,context)){

            SharedPreferences prefs = context.getSharedPreferences(sharedPrefsPrefix+"Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            Logger.v(logTag, "Tiene permiso de GPS");

            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                try {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // GPS with 0 ms and 0 m minimums delivers fixes as fast as the provider
                        // can; the removal in the callback limits this to one.
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                0L,
                                0.0f, locationListener, Looper.getMainLooper());
                    }

                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // The network provider runs alongside GPS with a 45 s minimum interval;
                        // whichever fix arrives first ends both.
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                45000L,
                                0.0f,locationListener, Looper.getMainLooper());
                    }

                    gpsActivado = true;
                    // gpsActivo "si" means a request is registered, through GPS, network or both.
                    editor.putString(sharedPrefsPrefix+"gpsActivo","si");
                    editor.apply();

                }catch (SecurityException se){
                    if (listener!=null)
                        listener.onError("Error with Location Mamager "+se.getMessage());
                    Logger.e(logTag, "IOException: Error with Location Mamager "+se.getMessage(), se);
                    editor.putString(sharedPrefsPrefix+"gpsActivo","no");
                    editor.apply();
                    locationManager = null;
                }
            }else{
                editor.putString(sharedPrefsPrefix+"gpsActivo","no");
                editor.apply();
                locationManager = null;
            }
        }

        if (listener!=null)
            listener.locationEnabled(gpsActivado);
    }

    /**
     * Cancels a pending request; once a fix has arrived locationManager is already null and this
     * does nothing.
     */
    public void locationStop(){
        if (locationManager != null && UtilsFunctions.checkIfPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION,context)) {
            try{
                locationManager.removeUpdates(locationListener);
            }catch (SecurityException se){
                if (listener!=null)
                    listener.onError("Error with Location Mamager "+se.getMessage());
                Logger.e(logTag, "IOException: Error with Location Mamager "+se.getMessage(), se);
            }

            locationManager = null;
        }
    }

    /**
     * Establecer si queremos obtener un mayor detalle de la localizacion
     * @param getMoreLocationData boolean
     */
    public void setGetMoreLocationData(boolean getMoreLocationData){
        this.moreLocationDataEnabled = getMoreLocationData;
    }

    /**
     * Establecer el listener de la localización
     * @param locationGPSListener listener
     */
    public void setLocationGPSListener(LocationGPSListener locationGPSListener){
        this.listener = locationGPSListener;
    }

    /**
     * Establecemos el prefijo de las preferencias ( ej: "test_" para el SharedPreferences "test_Settings")
     * @param prefix Prefijo a añadir
     */
    public void setSharedPrefrencesPrefix(String prefix) {
        // A new prefix affects only later reads and writes; values saved under the old prefix stay
        // where they are.
        this.sharedPrefsPrefix = prefix;
    }
}
