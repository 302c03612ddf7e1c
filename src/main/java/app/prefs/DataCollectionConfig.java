/*
 * Decides whether data collection is on by default for one persistence key and keeps that setting
 * in a preferences file of its own. The constructor picks the storage context, opens the file
 * named after the key, and caches the starting value in dataCollectionDefaultEnabled. That value
 * comes from the stored flag when one exists, and from the manifest otherwise.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.events.Publisher;

public class DataCollectionConfig {
   public final Context context;
   public final SharedPreferences sharedPreferences;
   public final Publisher publisher;
   public boolean dataCollectionDefaultEnabled;

   public DataCollectionConfig(Context context, String persistenceKey, Publisher publisher) {
      // On API 24 and later the preferences live in device-protected storage, so they can be read
      // before the user first unlocks the device.
      if (Build.VERSION.SDK_INT >= 24) {
         context = ContextCompat.createDeviceProtectedStorageContext(context);
      }

      this.context = context;
      // Each persistence key gets its own file, and mode 0 is MODE_PRIVATE.
      this.sharedPreferences = context.getSharedPreferences("com.google.firebase.common.prefs:" + persistenceKey, 0);
      this.publisher = publisher;
      this.dataCollectionDefaultEnabled = this.readDataCollectionDefault();
   }

   // Reads the flag from the manifest meta-data; enabled unless it says otherwise.
   private static boolean readManifestDefault(PackageManager packageManager, String packageName) {
      try {
         if (packageManager != null) {
            // Flag 128 is PackageManager.GET_META_DATA; without it metaData would be null and the
            // manifest value would never be seen.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 128);
            if (applicationInfo != null) {
               Bundle metaData = applicationInfo.metaData;
               if (metaData != null && metaData.containsKey("firebase_data_collection_default_enabled")) {
                  boolean enabled = applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
                  return enabled;
               }
            }
         }
      } catch (PackageManager.NameNotFoundException e) {
      }

      // A null package manager, missing meta-data, an absent key and an unknown package name all
      // end here.
      return true;
   }

   // A stored value wins over the manifest default.
   private boolean readDataCollectionDefault() {
      // The fallback true in getBoolean is never used, because contains is checked first.
      return this.sharedPreferences.contains("firebase_data_collection_default_enabled") ? this.sharedPreferences.getBoolean("firebase_data_collection_default_enabled", true) : readManifestDefault(this.context.getPackageManager(), this.context.getPackageName());
   }
}
