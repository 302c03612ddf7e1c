/*
 * Sends form-style requests to the work-time server and routes the replies to one ResponseHandler.
 * Request builders such as editDay and syncWithServer fill a parameter map with the task name plus
 * locale and time-zone data, then pass it to sendRequest. sendRequest creates a Connexion, records
 * it in conexions and parses the reply into a JSONObject. Replies flagged as errors, unparsable
 * replies and transport errors go to onRequestError; all other replies go to the handler method
 * matching the function name. context must be set before syncWithServer or getDeviceName is
 * called, and listener may stay null so that replies are ignored.
 */
package app.worktime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.taldevel.lightofworkandroid.R;
import com.dorrovio.utils.Connexion;
import com.dorrovio.utils.ConnexionListener;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {

    public Context context = null;
    /**
     * Read only when a reply arrives, so replacing it also changes where replies to requests still
     * pending are sent.
     */
    public ResponseHandler listener;
    public final String TAG = "LOW - " + ServerClient.class.getSimpleName();
    public String timeZoneOffset;
    
    /**
     * getRawOffset leaves out daylight saving, and the hour conversion truncates toward zero:
     * +5:30 is 19800000 ms and becomes "5", and −3:30 becomes "-3".
     */
    public ServerClient() {
        GregorianCalendar cal = new GregorianCalendar();
        int offset = cal.getTimeZone().getRawOffset();
        timeZoneOffset = String.valueOf(TimeUnit.HOURS.convert(offset,TimeUnit.MILLISECONDS));
    }
    
    /**
     * Holds each connection from sendRequest until a later completed reply prunes it, so cancelAll
     * can still reach requests that are running.
     */
    public final ArrayList<Connexion> conexions = new ArrayList<>();
    
    public void cancelAll() {
        for (Connexion c:conexions) {
            c.cancel();
        }
    }

    public void editDay(String usr_hash, String usr_hor_id, String dia, String tipo_edicion, String fecha_nueva) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tarea", "editar_dia");
        params.put("usr_hash", usr_hash);
        params.put("usr_hor_id", usr_hor_id);
        params.put("dia", dia);
        params.put("tipo_edicion", tipo_edicion);
        params.put("fecha_nueva", fecha_nueva);
        params.put("languageCode", Locale.getDefault().getLanguage());
        params.put("language", Locale.getDefault().toString());
        params.put("timeZoneOffsetHours", timeZoneOffset);
        // The reply comes back through onEditDay on the listener, or through onRequestError.
        sendRequest("editar_dia", params);
    }

    public void syncWithServer(String usr_hash, String json_datos) {
        HashMap<String, String> params = new HashMap<>();
        params.put("tarea", "sincronizar_cliente_servidor");
        params.put("usr_hash", usr_hash);
        // This SDK-level value is replaced by the app versionName further down when that lookup
        // succeeds, so the server sees the SDK level only if the package is not found.
        params.put("version", String.valueOf(Build.VERSION.SDK_INT));
        params.put("languageCode", Locale.getDefault().getLanguage());
        params.put("language", Locale.getDefault().toString());
        params.put("timeZoneOffsetHours", timeZoneOffset);
        params.put("bundle", context.getPackageName());
        params.put("dispostivo", getDeviceName());
        // build stays "0" only when the package lookup fails.
        String build = "0";
        PackageManager manager = context.getPackageManager();
        try {
            build = manager.getPackageInfo(context.getPackageName(), 0).versionName;

            Log.i(TAG, "build: " + build);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("build", build );
        params.put("json_datos", json_datos);
        try {
            final PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            params.put("version", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sendRequest("sincronizar_cliente_servidor", params);
    }

    /**
     * Returns the stored TaldeVel_device name when it is non-empty; otherwise it returns the
     * fallback "Android " with its trailing space.
     */
    public final String getDeviceName() {
        SharedPreferences prefs = context.getSharedPreferences("TaldeVel_shared_preferences", Context.MODE_PRIVATE);
        String dispositivo = "Android ";

        if (prefs != null) {
            if (prefs.getString("TaldeVel_device", "").length() > 0) {
                dispositivo = prefs.getString("TaldeVel_device", "");
            }
        }
        return dispositivo;
    }

    public final void sendRequest(String function, HashMap<String, String> parameters) {
        Connexion conexion = new Connexion(true, "YOUR_CONNEXION_KEY");
        // A null context is tolerated here, but the error-reply path reads context resources
        // whenever the reply carries no error_txt.
        if (this.context != null) {
            conexion.setContext(context);
        }
        // When the api.url system property is set, it overrides the default endpoint.
        conexion.setConnexionUrl(System.getProperty("api.url", "https://panel.example/api.php"));
        conexion.sendConnexion(function, parameters);
        conexion.setConnexionListener(new ConnexionListener() {
            @Override
            public void descargaTerminada(String functionn, String response) {
                Log.i(TAG, "valorConexion: " + functionn );
                Log.i(TAG, "respuestaConexion: " + response );
                try {
                    JSONObject array = new JSONObject(response);
                    // A reply with "error" equal to "Si" (in any case) goes only to
                    // onRequestError, with the request_error text when it has no "error_txt".
                    if (array.has("error") && array.getString("error").equalsIgnoreCase("Si")) {

                        if (listener != null) {
                            listener.onRequestError(array.has("error_txt") ? array.getString("error_txt")
                                    : context.getResources().getString(R.string.request_error));
                        }

                    } else if (listener != null) {

                        // Each function name listed maps to one handler method; a name not listed
                        // produces no callback at all.
                        switch (functionn) {

                            case "login":
                                listener.onLogin(array);
                                break;
                            case "obtener_datos_dia":
                                listener.onDayData(array);
                                break;
                            case "obtener_datos_multiples_dias":
                                listener.onMultipleDaysData(array);
                                break;
                            case "sincronizar_cliente_servidor":
                                listener.onSyncData(array);
                                break;
							case "enviar_device_token":
                                listener.onDeviceToken(array);
                                break;
                            case "eliminar_parada":
                                listener.onDeleteStop(array);
                                break;
                            case "editar_dia":
                                listener.onEditDay(array);
								break;
                            case "editar_parada":
                                listener.onEditStop(array);
                                break;
                            case "anadir_parada":
                                listener.onAddStop(array);
                                break;
                            case "obtener_proyectos_multiples_dias":
                                listener.onProjectsData(array);
                                break;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // A non-JSON body that contains "error" anywhere is dropped without a
                    // callback; any other unparsable body, such as an HTML page, reports the
                    // request_error text followed by the stack trace.
                    if (listener != null) {
                        // Si no contiene error, mostramos el popup
                        if (!response.contains("error")) {
                            listener.onRequestError(context.getResources().getString(R.string.request_error) + ": " + Log.getStackTraceString(e));
                        }
                    }
                }

                // Eliminamos las conexiones terminadas
                Iterator<Connexion> it = conexions.iterator();
                // Pruning runs only after a completed download, never in onError. It uses the
                // iterator's own remove so the list can shrink while it is being walked.
                for (; it.hasNext(); ) {
                    Connexion c = it.next();
                    if (c.getIfConexionFinished()) {
                        it.remove();
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (listener != null) {
                    listener.onRequestError(error);
                }
            }
        });

        conexions.add(conexion);
    }

    /**
     * Base handler with empty callbacks; subclasses override only the replies they need.
     */
    public static class ResponseHandler {
        public void onLogin(JSONObject json) {}
        public void onEditDay(JSONObject json) {}
        // Debe sobrescribirse en las subclases
        public void onRequestError(String msg) {
            // A subclass that does not override this gets a NullPointerException from every error
            // report.
            throw null;
        }
        public void onDayData(JSONObject json) {}
        public void onMultipleDaysData(JSONObject json) {}
        public void onSyncData(JSONObject json) {}
        public void onDeviceToken(JSONObject json) {}
        public void onDeleteStop(JSONObject json) {}
        public void onEditStop(JSONObject json) {}
        public void onAddStop(JSONObject json) {}
        public void onProjectsData(JSONObject json) {}
    }

}
