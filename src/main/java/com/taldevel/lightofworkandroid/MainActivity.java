/*
 * Hosts the main screens in one fragment container, switched by a bottom navigation bar and by
 * back presses. showFragment maps a screen number to a fragment and hands most of these fragments
 * this activity. handleBack switches on the screen name in currentScreen to decide where back
 * leads, and on the way it clears stored stops or stops the LocationManager intent. Going back
 * from project selection walks a project tree, stored as JSON in shared preferences, to climb to
 * the parent project. onCreate also sets the osmdroid user agent, checks Google Play services and
 * starts push registration.
 */
package com.taldevel.lightofworkandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.callbacks.DialogCancelListener;
import app.callbacks.MainPushCallback;
import app.checkin.StopSelectFragment;
import app.checkin.TodayFragment;
import app.push.register.PushRegistrar;
import app.stop.TimeLineFragment;
import com.google.android.gms.common.GoogleApiAvailability;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import projects.ProjectSelectFragment;
import projects.ProjectsFragment;
import settings.SettingsFragment;
import common.LogUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
   public static final int DEFAULT_STATE = 0;
   /**
    * Screen name read by showFragment and handleBack. onCreate sets it to "INIT" only when there
    * is no saved state.
    */
   public String currentScreen;
   /**
    * Built in the constructor, so it already exists when onCreate registers it with the navigation
    * view.
    */
   public final BottomNavigationView.OnNavigationItemSelectedListener navigationListener;
   /**
    * Id of the project whose parent back navigation looks up. "0" is the top level, from which
    * back leads to the today screen.
    */
   public String selectedProjectId;
   public final String tag;

   public MainActivity() {
      StringBuilder tagBuilder = LogUtils.builder("LOW - ");
      tagBuilder.append(this.getClass().getSimpleName());
      this.tag = tagBuilder.toString();
      this.selectedProjectId = "0";
      this.navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
         @Override
         public boolean onNavigationItemSelected(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_checkin) {
               // The four checks are independent. An item matching none of them still returns
               // true, so it is shown as selected.
               MainActivity.this.showFragment(1);
            }

            if (item.getItemId() == R.id.navigation_dashboard) {
               MainActivity.this.showFragment(2);
            }

            if (item.getItemId() == R.id.navigation_setting) {
               MainActivity.this.showFragment(3);
            }

            if (item.getItemId() == R.id.navigation_projects) {
               MainActivity.this.showFragment(6);
            }

            return true;
         }
      };
   }

   /**
    * The OK button's DialogCancelListener receives this activity. Unlike LoginActivity's dialog,
    * the title is always set here, even when it is empty.
    */
   public static void showMessage(MainActivity activity, String title, String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(title);
      builder.setMessage(message);
      String okLabel = activity.getResources().getString(R.string.button_ok);
      DialogInterface.OnClickListener okListener = new DialogCancelListener(activity);
      builder.setPositiveButton(okLabel, okListener);
      builder.show();
   }

   // Searches the project tree for the selected project and returns its parent id, or null.
   public final String findParentProjectId(JSONObject projects) throws JSONException {
      Iterator keys = projects.keys();
      JSONObject project = null;
      String parentId = null;

      while(keys.hasNext()) {
         // Each value is read as a project object; a JSONException from a missing field or a wrong
         // type propagates to handleBack.
         project = (JSONObject)projects.get((String)keys.next());
         // A project whose pro_id matches gives its pro_padre as the answer. A later matching key
         // overwrites an earlier answer.
         if (project.getString("pro_id").equalsIgnoreCase(this.selectedProjectId)) {
            parentId = project.getString("pro_padre");
         } else if (project.getInt("contadorSubProyectos") > 0 && project.has("subProyectos") && parentId == null) {
            project = (JSONObject)project.get("subProyectos");
            String found = this.findParentProjectId(project);
            parentId = null;
            if (found != null) {
               parentId = found;
            }
         }
      }

      return parentId;
   }

   public final void showFragment(int screen) {
      FragmentManager fragmentManager = this.getSupportFragmentManager();
      androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
      Fragment fragment;
      if (screen == 1) {
         // Leaving either map screen for today first calls stopService with the LocationManager
         // intent.
         if (this.currentScreen.equalsIgnoreCase("MAP_STOP") || this.currentScreen.equalsIgnoreCase("MAP_CHECK")) {
            Intent intent = new Intent(this, LocationManager.class);
            this.stopService(intent);
         }

         fragment = new TodayFragment();
      } else if (screen == 2) {
         TimeLineFragment timeLine = new TimeLineFragment();
         timeLine.mainActivity = this;
         fragment = timeLine;
      } else if (screen == 3) {
         SettingsFragment settings = new SettingsFragment();
         settings.mainActivity = this;
         fragment = settings;
      } else if (screen == 4) {
         StopSelectFragment stopSelect = new StopSelectFragment();
         stopSelect.mainActivity = this;
         stopSelect.context = this;
         fragment = stopSelect;
      } else if (screen == 5) {
         ProjectSelectFragment projectSelect = new ProjectSelectFragment();
         projectSelect.mainActivity = this;
         fragment = projectSelect;
      } else {
         ProjectsFragment projectsFragment = new ProjectsFragment();
         projectsFragment.mainActivity = this;
         fragment = projectsFragment;
      }

      // No back-stack entry is added, so going back between screens is handled by handleBack
      // rather than by the fragment manager.
      transaction.replace(R.id.main_fragment, fragment);
      transaction.commit();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // 4 is SCREEN_ORIENTATION_SENSOR.
      this.setRequestedOrientation(4);
      this.setContentView(R.layout.activity_main);
      IConfigurationProvider appConfig = Configuration.getInstance();
      String packageName = this.getPackageName();
      // osmdroid sends this value as the HTTP User-Agent on its network requests, so the package
      // name identifies the app.
      appConfig.setUserAgentValue(packageName);
      BottomNavigationView navView = (BottomNavigationView)this.findViewById(R.id.nav_view);
      // 1 is LABEL_VISIBILITY_LABELED, so every navigation item shows its label.
      navView.setLabelVisibilityMode(1);
      navView.setOnNavigationItemSelectedListener(this.navigationListener);
      // Only a fresh start sets "INIT" and shows today; after a recreation the fragment manager
      // restores the fragment that was shown.
      if (savedInstanceState == null) {
         this.currentScreen = "INIT";
         this.showFragment(1);
      }

      int versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
      GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
      int status = availability.isGooglePlayServicesAvailable(this, versionCode);
      // 0 is ConnectionResult.SUCCESS. Otherwise a resolvable problem starts Play services' own
      // repair flow, and anything else gets only a short toast.
      if (status != 0) {
         if (availability.isUserResolvableError(status)) {
            availability.makeGooglePlayServicesAvailable(this);
         } else {
            Toast.makeText(this, "Erroo", 0).show();
         }
      }

      Log.i(this.tag, "INICIAMOS push");
      // Registration runs here as well, with MainPushCallback, because a user who is already
      // logged in skips the login form that registers.
      PushRegistrar registrar = new PushRegistrar(this);
      registrar.listener = new MainPushCallback(this);
      registrar.register();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // 4 is KEYCODE_BACK. It is always consumed here, so the default back handling that would
      // finish the activity never runs.
      if (keyCode == 4) {
         this.handleBack();
         return true;
      } else {
         return super.onKeyDown(keyCode, event);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Any options item, including the action bar's up button, counts as back; returning false
      // leaves the event unconsumed for other handlers.
      this.handleBack();
      return false;
   }

   public final void handleBack() {
      String screen = this.currentScreen;
      switch(screen) {
      // These five screens go back to today. MAP_CHECK also clears stored stops and stops the
      // LocationManager intent, and STOP_SELECT clears stops only.
      case "SETTINGS":
      case "PROJECTS_LIST":
      case "TIME_LINE":
      case "STOP_SELECT":
      case "MAP_CHECK":
         if (this.currentScreen.equalsIgnoreCase("MAP_CHECK")) {
            this.clearStops();
            Intent intent = new Intent(this, LocationManager.class);
            this.stopService(intent);
         }

         if (this.currentScreen.equalsIgnoreCase("STOP_SELECT")) {
            this.clearStops();
         }

         this.showFragment(1);
         break;
      // Time editing returns to the timeline, screen 2.
      case "TIME_EDIT":
         this.showFragment(2);
         break;
      // Back on the home screen finishes this activity and moves its task to the background.
      case "INIT":
         this.finish();
         this.moveTaskToBack(true);
         break;
      // About returns to settings, screen 3.
      case "ABOUT":
         this.showFragment(3);
         break;
      case "PROYECT_SELECT": {
         // A stored parent selection replaces selectedProjectId before the climb; an empty value
         // keeps the current id.
         SharedPreferences prefs = this.getSharedPreferences("TaldeVel_shared_preferences", 0);
         if (!prefs.getString("TaldeVel_proyecto_padre_selected", "").equalsIgnoreCase("")) {
            this.selectedProjectId = prefs.getString("TaldeVel_proyecto_padre_selected", "");
         }

         // "0" is the top level, so back leaves project selection for today.
         if (this.selectedProjectId.equalsIgnoreCase("0")) {
            this.showFragment(1);
         } else {
            String parentId;
            try {
               // A missing list parses from an empty string and throws a JSONException. That
               // exception is caught, parentId becomes null, and the id stays as it was.
               JSONObject projects = new JSONObject(prefs.getString("TaldeVel_proyectos", ""));
               parentId = this.findParentProjectId(projects);
            } catch (JSONException e) {
               e.printStackTrace();
               parentId = null;
            }

            if (parentId != null) {
               this.selectedProjectId = parentId;
            }

            // The id, climbed or not, is saved as the selected parent before screen 5, project
            // selection, is shown.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("TaldeVel_proyecto_padre_selected", this.selectedProjectId);
            editor.apply();
            this.showFragment(5);
         }
         break;
      }
      case "MAP_STOP": {
         // From a stop map, back stops the LocationManager intent and returns to stop selection,
         // screen 4.
         Intent intent = new Intent(this, LocationManager.class);
         this.stopService(intent);
         this.showFragment(4);
         break;
      }
      // Any other screen name returns to today.
      default:
         this.showFragment(1);
         break;
      }

   }

   /**
    * Removes the stored stop list and the "externo" entry. Keys that are missing or already empty
    * are left alone, and apply writes the change asynchronously.
    */
   public final void clearStops() {
      SharedPreferences prefs = this.getSharedPreferences("TaldeVel_shared_preferences", 0);
      SharedPreferences.Editor editor = prefs.edit();
      if (!prefs.getString("TaldeVel_stops", "").equalsIgnoreCase("")) {
         editor.remove("TaldeVel_stops");
      }

      if (!prefs.getString("TaldeVel_externo", "").equalsIgnoreCase("")) {
         editor.remove("TaldeVel_externo");
      }

      editor.apply();
   }
}
