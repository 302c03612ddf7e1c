/*
 * Sends requests to the push server through Connexion objects and interprets the JSON replies.
 * Results and errors go to the listener, which is cast to PushLibFirebaseMessagingService.
 * sendRequest creates and starts one Connexion per call and keeps it in connexions.
 * descargaTerminada then drops every finished connexion and dispatches on the function name. A
 * reply whose "error" is "si" becomes handleError with errorDescripcion, and a string starting
 * with "error - AsyncHttpPost" becomes a "Conection Error". loadStoredData reads four encrypted
 * JSON strings from preferences, returns them decrypted and stores copies of three of them under
 * "Ant" keys. context must be set before loadStoredData runs.
 */
package push;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldevel.lightofworkandroid.prlib.PushLibFirebaseMessagingService;
import com.dorrovio.utils.Connexion;
import com.dorrovio.utils.ConnexionListener;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class PushRequestHandler implements ConnexionListener {
    public PushServiceCallback listener;
    /**
     * Required by loadStoredData. sendRequest only skips setContext while it is null.
     */
    public Context context = null;
    /**
     * With the default empty value the preferences file is named "Settings". With prefsPrefix "App"
     * it is "AppSettings".
     */
    public String prefsPrefix = "";
    /**
     * Grows by one on each sendRequest and shrinks only when a reply arrives in descargaTerminada.
     */
    public ArrayList<Connexion> connexions = new ArrayList<>();

    public final HashMap<String, String> loadStoredData() {
        HashMap<String, String> storedData = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences(prefsPrefix + "Settings", Context.MODE_PRIVATE);
        // A missing key falls back to the encrypted form of "[]", so stored and default values
        // both pass through decrypt below.
        final String jsonApp = prefs.getString("jsonAppPush", UtilsFunctions.encrypt("[]", "ENCRYPTION_KEY_PLACEHOLDER"));
        final String jsonDevice = prefs.getString("jsonDevice", UtilsFunctions.encrypt("[]", "ENCRYPTION_KEY_PLACEHOLDER"));
        final String jsonLibreria = prefs.getString("jsonLibreriaPush", UtilsFunctions.encrypt("[]", "ENCRYPTION_KEY_PLACEHOLDER"));
        final String jsonGeo = prefs.getString("jsonGeo", UtilsFunctions.encrypt("[]", "ENCRYPTION_KEY_PLACEHOLDER"));
        // The map keys differ from the preference keys: "jsonAppPush" is returned as "jsonApp" and
        // "jsonLibreriaPush" as "jsonLibreria".
        storedData.put("jsonApp", UtilsFunctions.decrypt(jsonApp, "ENCRYPTION_KEY_PLACEHOLDER"));
        storedData.put("jsonDevice", UtilsFunctions.decrypt(jsonDevice, "ENCRYPTION_KEY_PLACEHOLDER"));
        storedData.put("jsonLibreria", UtilsFunctions.decrypt(jsonLibreria, "ENCRYPTION_KEY_PLACEHOLDER"));
        storedData.put("jsonGeo", UtilsFunctions.decrypt(jsonGeo, "ENCRYPTION_KEY_PLACEHOLDER"));
        // The still-encrypted values are copied to the "Ant" keys before anything new is saved.
        // jsonGeo gets no copy. apply writes asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("jsonAppAnt", jsonApp);
        editor.putString("jsonDeviceAnt", jsonDevice);
        editor.putString("jsonLibreriaAntPush", jsonLibreria);
        editor.apply();
        return storedData;
    }

    public final void sendRequest(String func, HashMap<String, String> data, String url) {
        Connexion con = new Connexion(true, "ENCRYPTION_KEY_PLACEHOLDER");
        con.setConnexionListener(this);
        if (null != context) {
            con.setContext(context);
        }
        con.setConnexionUrl(url);
        con.sendConnexion(func, data);
        // Tracked after sending. A connexion is removed once a later reply finds it finished.
        connexions.add(con);
    }

    @Override
    public void descargaTerminada(String func, String data) {
        // Removes every connexion that reports finished, not only the one for func.
        // iterator.remove avoids a ConcurrentModificationException.
        for (Iterator<Connexion> iterator = connexions.iterator(); iterator.hasNext(); ) {
            Connexion con = iterator.next();
            if (con.getIfConexionFinished()) {
                iterator.remove();
            }
        }

        try {
            JSONObject jsonData = null;
            // A null data string throws here and ends in the catch below as "Error --> " + func.
            if (!data.startsWith("error - AsyncHttpPost")) {
                jsonData = new JSONObject(data);
                if (null != listener) {
                    // Only an "error" value that trims to exactly "si" counts as failure. A
                    // missing key or any other value is success.
                    boolean error = (jsonData.has("error") && jsonData.getString("error").trim().equals("si"));
                    if (!error) {
                        // A missing "resultado" throws JSONException, which is caught below as a
                        // generic error.
                        if (func.equals("pushlibRegistrarToken")) {
                            ((PushLibFirebaseMessagingService) listener).handleRegisterResult(jsonData.getString("resultado").trim());
                        }
                        if (func.equals("pushlibCambioToken")) {
                            ((PushLibFirebaseMessagingService) listener).handleTokenUpdated(jsonData.getString("resultado").trim());
                        }
                        // A successful terminal-data update only produces a log line.
                        if (func.equals("pushlibActualizarDatosTerminal")) {
                            String result = jsonData.getString("resultado").trim();
                            if (result.equals("OK") && PushLibFirebaseMessagingService.listener != null) {
                                Logger.d("PushLib", "onUpdateSettings");
                            }
                        }
                    } else {
                        ((PushLibFirebaseMessagingService) listener).handleError("Error --> " + func + " --> " + jsonData.getString("errorDescripcion").trim());
                    }
                }

                // Checked even when listener is null. The sendLog reply comes back here with func
                // "sendLog", which matches no branch above.
                boolean logRequested = (jsonData.has("devolverLog") && jsonData.getString("devolverLog").trim().equals("si"));
                if (logRequested && !Logger.getLoggingActive()) {
                    HashMap<String, String> postData = new HashMap<>();
                    postData.put("tarea", "sendLog");
                    postData.put("jsonLog", String.valueOf(Logger.getLogMesages()));
                    // The URL comes from the system property "push.url" when it is set.
                    sendRequest("sendLog", postData, System.getProperty("push.url", "https://push.example/apis/api_push_v3.php"));
                }
            } else {
                // This JSON only carries the message text for handleError.
                jsonData = new JSONObject();
                jsonData.put("error", "si");
                jsonData.put("errorDescripcion", "Conection Error");
                if (null != listener) {
                    ((PushLibFirebaseMessagingService) listener).handleError("Error --> " + func + " --> " + jsonData.getString("errorDescripcion"));
                }
            }

        } catch (Exception e) {
            // Parse errors, missing keys and a null reply all end here and are reported only by
            // function name.
            Logger.e("PushLib - RequestData", e.getMessage(), e);
            if (null != listener) {
                ((PushLibFirebaseMessagingService) listener).handleError("Error --> " + func);
            }
        }
    }

    @Override
    public void onError(String error) {
        if (null != listener) {
            ((PushLibFirebaseMessagingService) listener).handleError("Error --> Server Error: " + error);
        }
    }
}
