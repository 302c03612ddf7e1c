/*
 * Handles the server's replies to a login attempt from the login screen. A successful login copies
 * its non-empty fields into the activity's shared preferences, then either sends the stored push
 * token through the activity's push registrar or opens the main screen. Request errors, and login
 * responses missing a field, show a dialog and bring back the login button.
 */
package app.callbacks;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import app.push.register.PushRegistrar;
import app.worktime.ServerClient;

import com.taldevel.lightofworkandroid.LoginActivity;
import com.taldevel.lightofworkandroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCallback extends ServerClient.ResponseHandler {
    public final LoginActivity activity;

    public LoginCallback(final LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows the message with an empty title and re-enables and reveals the login button, so
     * another attempt can be made.
     */
    @Override
    public void onRequestError(String result) {
        Log.i(activity.tag, result);

        activity.showDialog("", result);
        activity.loginButton.setEnabled(true);
        activity.loginButton.setVisibility(View.VISIBLE);
    }

    /**
     * The device-token response is only logged; its contents do not affect opening the main
     * screen.
     */
    @Override
    public void onDeviceToken(JSONObject respuestaJson) {
        Log.i(activity.tag, "terminadoEnviarDeviceToken respuestaJson: " + respuestaJson.toString());

        activity.openMain();
    }

    @Override
    public void onLogin(JSONObject respuestaJson) {
        Log.i(activity.tag, "terminadoLogin respuestaJson recibida");
        // Store the non-empty login fields, then send the push token or open the app
        try {
            SharedPreferences.Editor editor = activity.sharedPreferences.edit();
            // getString throws JSONException when a key is absent. A response missing any field
            // therefore jumps to the catch before apply: nothing from this login is stored, and the
            // error is shown as a failed request.
            respuestaJson.getString("usr_id");
            // Each field is stored only when non-empty, so an empty value leaves any previously
            // saved preference in place; for example an empty usr_hash keeps the hash from an
            // earlier login.
            if (!respuestaJson.getString("usr_id").equals("")) {
                editor.putInt("TaldeVel_usr_id", Integer.parseInt(respuestaJson.getString("usr_id")));
            }
            if (!respuestaJson.getString("usr_hash").equals("")) {
                editor.putString("TaldeVel_usr_hash", respuestaJson.getString("usr_hash"));
            }
            if (!respuestaJson.getString("usr_login").equals("")) {
                editor.putString("TaldeVel_usr_login", respuestaJson.getString("usr_login"));
            }
            if (!respuestaJson.getString("usr_email").equals("")) {
                editor.putString("TaldeVel_email_usuario", respuestaJson.getString("usr_email"));
            }
            if (!respuestaJson.getString("md5_usr_email").equals("")) {
                editor.putString("TaldeVel_email_usuario_md5", respuestaJson.getString("md5_usr_email"));
            }
            if (!respuestaJson.getString("emp_nombre").equals("")) {
                editor.putString("TaldeVel_usuario_empresa_nombre", respuestaJson.getString("emp_nombre"));
            }
            if (!respuestaJson.getString("emp_hash").equals("")) {
                editor.putString("TaldeVel_usuario_empresa_hash", respuestaJson.getString("emp_hash"));
            }
            if (!respuestaJson.getString("emp_nombre_completo").equals("")) {
                editor.putString("TaldeVel_usuario_empresa_nombre_completo", respuestaJson.getString("emp_nombre_completo"));
            }
            if (!respuestaJson.getString("usr_grupo").equals("")) {
                editor.putString("TaldeVel_usuario_grupo", respuestaJson.getString("usr_grupo"));
            }
            if (!respuestaJson.getString("usr_vertarjeta").equals("")) {
                editor.putString("TaldeVel_usuario_ver_tarjeta", respuestaJson.getString("usr_vertarjeta"));
            }
            if (!respuestaJson.getString("emp_vertarjeta").equals("")) {
                editor.putString("TaldeVel_usuario_empresa_ver_tarjeta", respuestaJson.getString("emp_vertarjeta"));
            }
            editor.apply();
            // apply updates the in-memory preferences at once, so these reads see the values just
            // stored, falling back to earlier ones for fields the response left empty; both the
            // push token and the user hash must be non-empty to send the token.
            if (!activity.sharedPreferences.getString("TaldeVel_tokenPush", "").equalsIgnoreCase("")
                    && !activity.sharedPreferences.getString("TaldeVel_usr_hash", "").equalsIgnoreCase("")) {
                PushRegistrar pushRegistrar = activity.pushRegistrar;
                // With a registrar, the token is sent with false as its second argument and the
                // main screen is not opened here; with no registrar, nothing further happens.
                if (pushRegistrar != null) {
                    pushRegistrar.sendToken(activity.sharedPreferences.getString("TaldeVel_tokenPush", ""), false);
                    Log.i(activity.tag, "setLoginParams tokenPush enviado");
                }
            } else {
                Log.i(activity.tag, "setLoginParams openApp ");
                activity.openMain();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Routed through onRequestError so the dialog is shown and the login button comes
            // back; the text is the localized request error, a colon, then the exception message.
            onRequestError(activity.getResources().getString(R.string.request_error) + ": " + e.getMessage());
        }
    }
}
