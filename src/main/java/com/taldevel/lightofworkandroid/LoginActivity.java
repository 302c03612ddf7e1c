/*
 * Shows the login form unless shared preferences already hold a non-empty user hash, in which case
 * it goes straight to MainActivity. onCreate makes that choice, wires the login, register and
 * password-recovery buttons, and starts push registration. A login tap checks both fields, hides
 * the button and sends a "login" request through a ServerClient, whose LoginCallback receives the
 * reply. Register and recovery open console pages in whatever app handles a view intent.
 */
package com.taldevel.lightofworkandroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.callbacks.LoginCallback;
import app.callbacks.LoginPushCallback;
import app.callbacks.MapHelper;
import app.push.register.PushRegistrar;
import app.worktime.ServerClient;
import common.LogUtils;

import java.util.HashMap;
import java.util.Locale;

public class LoginActivity extends AppCompatActivity {
   public static final int DEFAULT_STATE = 0;
   public EditText userInput;
   public EditText passwordInput;
   public Context context;
   public PushRegistrar pushRegistrar;
   public SharedPreferences sharedPreferences;
   public Button loginButton;
   /**
    * The login request's client: a request holds its Connexion only weakly, so the client stays
    * referenced until the reply.
    */
   public ServerClient loginClient;
   public final String tag = LogUtils.builder("LOW - ").append(this.getClass().getSimpleName()).toString();

   /**
    * Starts MainActivity on top of this one; nothing here calls finish, so this activity stays in
    * the back stack.
    */
   public final void openMain() {
      Intent intent = new Intent(this, MainActivity.class);
      this.startActivity(intent);
   }

   /**
    * The page name is appended to the console base URL with ".php", so "alta" becomes the base
    * followed by "alta.php", and the result goes out as an ACTION_VIEW intent.
    */
   public static void openPanelPage(LoginActivity activity, String page) {
      StringBuilder builder = new StringBuilder();
      builder.append("https://console.timeclock.example/");
      builder.append(page);
      builder.append(".php");
      String url = builder.toString();
      Uri uri = Uri.parse(url);
      Intent intent = new Intent("android.intent.action.VIEW", uri);
      activity.startActivity(intent);
   }

   /**
    * The OK button only cancels the dialog. A null or empty title leaves the dialog untitled, and
    * the login checks pass an empty title, so their warnings show as a message alone.
    */
   public final void showDialog(String title, String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(message);
      String okLabel = this.getResources().getString(R.string.button_ok);
      DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
         }
      };
      builder.setPositiveButton(okLabel, okListener);
      if (title != null && !title.equalsIgnoreCase("")) {
         builder.setTitle(title);
      }

      builder.show();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // On API 23 and below, AppCompat must be told to allow vector drawables loaded from
      // resources.
      if (Build.VERSION.SDK_INT <= 23) {
         AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
      }

      // 4 is SCREEN_ORIENTATION_SENSOR, so rotation follows the device sensor.
      this.setRequestedOrientation(4);
      SharedPreferences prefs = this.getSharedPreferences("TaldeVel_shared_preferences", 0);
      this.sharedPreferences = prefs;
      boolean loggedIn;
      // A missing or empty user hash counts as logged out, and so does a null preferences object.
      if (prefs != null) {
         loggedIn = !prefs.getString("TaldeVel_usr_hash", "").equalsIgnoreCase("");
      } else {
         loggedIn = false;
      }

      // In the logged-in branch no layout is set and the view fields stay null; only the
      // action-bar step below still runs.
      if (loggedIn) {
         this.openMain();
      } else {
         this.setContentView(R.layout.activity_login);
         // context keeps this activity so the login listener can hand it to the ServerClient.
         this.context = this;
         this.userInput = (EditText)this.findViewById(R.id.user);
         this.passwordInput = (EditText)this.findViewById(R.id.pass);
         this.loginButton = (Button)this.findViewById(R.id.login);
         View.OnClickListener loginListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               LoginActivity activity = LoginActivity.this;
               String user = activity.userInput.getText().toString();
               String password = activity.passwordInput.getText().toString();
               // The user field is checked before the password, so each tap shows at most one
               // warning.
               if (user.equalsIgnoreCase("")) {
                  activity.showDialog("", activity.getResources().getString(R.string.login_aviso_user));
               } else if (password.equalsIgnoreCase("")) {
                  activity.showDialog("", activity.getResources().getString(R.string.login_aviso_pass));
               } else {
                  // The button is disabled and made invisible (4 is View.INVISIBLE), so the
                  // request cannot be sent twice while it runs.
                  activity.loginButton.setEnabled(false);
                  activity.loginButton.setVisibility(4);
                  String logTag = activity.tag;
                  StringBuilder message = new StringBuilder();
                  message.append("checkLogIn: ");
                  message.append(user);
                  Log.i(logTag, message.toString());
                  ServerClient client = new ServerClient();
                  // The client is kept in a field so that it stays reachable until the reply
                  // arrives.
                  activity.loginClient = client;
                  client.context = activity.context;
                  client.listener = new LoginCallback(activity);
                  // The request carries the task "login", both credentials, the device language
                  // code and full locale (for example "es" and "es_ES"), and the client's
                  // time-zone offset.
                  HashMap params = MapHelper.mapOf("tarea", "login", "user", user);
                  params.put("password", password);
                  params.put("languageCode", Locale.getDefault().getLanguage());
                  params.put("language", Locale.getDefault().toString());
                  params.put("timeZoneOffsetHours", client.timeZoneOffset);
                  client.sendRequest("login", params);
               }
            }
         };
         this.loginButton.setOnClickListener(loginListener);
         ((Button)this.findViewById(R.id.register)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               LoginActivity.openPanelPage(LoginActivity.this, "alta");
            }
         });
         ((Button)this.findViewById(R.id.rec_pass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               LoginActivity.openPanelPage(LoginActivity.this, "recuperar");
            }
         });
         Log.i(this.tag, "se mete en setPushLib de LoginActivity");
         // Push registration runs each time the form is shown, and LoginPushCallback receives its
         // outcome.
         PushRegistrar registrar = new PushRegistrar(this);
         this.pushRegistrar = registrar;
         registrar.listener = new LoginPushCallback(this);
         registrar.register();
      }

      // This runs in both branches, so the action bar is hidden even while MainActivity is being
      // opened.
      if (this.getSupportActionBar() != null) {
         this.getSupportActionBar().hide();
      }

   }
}
