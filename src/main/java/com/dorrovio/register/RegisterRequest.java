/*
 * Collects app, device, library and location data into four JSON objects, encrypts each with
 * UtilsFunctions and saves them in one preferences edit. The caller sets context, listener and key
 * prefix before register, which reads them. Results go back only through the listener on the main
 * thread: registerFinish after a save, onError when building the JSON fails, and
 * updatePreferencesFinish for requestUpdatePreferences. Location values come from prefixed keys;
 * the outputs, ad values and extra data use unprefixed keys in the same file.
 */
package com.dorrovio.register;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RegisterRequest
 * Builds the registration data (jsonAppPush, jsonDevice, jsonLibreriaPush and jsonGeo) and stores it
 * encrypted in prefix + "Settings", where the push service reads it for the push server. The work
 * is local; the listener hears the result on the main thread.
 */
public class RegisterRequest {

	private String logTag = "RegisterLib - RegisterRequest";
	/**
	 * Key string given to UtilsFunctions; the AES key is its SHA-256, so whatever decrypts these
	 * values must use the same string.
	 */
	private String cryptoKey = "ENCRYPTION_KEY_PLACEHOLDER";

	/**
	 * Location keys that LocationGPS writes with the prefix. They go into jsonGeo without it.
	 */
	private static final String[] GEO_KEYS = {"latitude", "longitude", "location_date", "gpsActivo",
			"city", "country", "countryCode", "state", "street", "zip", "thoroughfare",
			"subThoroughfare", "subAdministrativeArea", "formattedAddressLines", "adminArea",
			"subLocality", "freatureName"};

	private Context context;
	private RegisterListener listener;
	private String prefix = "";
	/**
	 * Bound to the main looper, so listener calls run on the main thread whichever thread called
	 * register.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public RegisterRequest(Context context) {
		this.context = context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setListener(RegisterListener listener) {
		this.listener = listener;
	}

	public void setKeyPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Stores the registration data, then reports registerFinish. jsonAppPush, jsonDevice and
	 * jsonLibreriaPush hold no time or position, so they stay equal while the app and device do;
	 * the push service re-sends them only when they change.
	 */
	public void register(String registerType, String libVersion, String extraInfo, String registerData) {
		// Mode 0 is Context.MODE_PRIVATE; the file name carries the prefix, e.g. prefix "abc"
		// opens "abcSettings".
		SharedPreferences settings = context.getSharedPreferences(prefix + "Settings", 0);
		try {
			JSONObject jsonApp = new JSONObject();
			jsonApp.put("appHash", registerData);
			jsonApp.put("package", context.getPackageName());
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				jsonApp.put("versionName", info.versionName);
				jsonApp.put("versionCode", info.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e(logTag, e.getMessage(), e);
			}

			JSONObject jsonDevice = new JSONObject();
			jsonDevice.put("platform", "Android");
			jsonDevice.put("osVersion", Build.VERSION.RELEASE);
			jsonDevice.put("sdk", Build.VERSION.SDK_INT);
			jsonDevice.put("manufacturer", Build.MANUFACTURER);
			jsonDevice.put("model", Build.MODEL);
			jsonDevice.put("language", Locale.getDefault().toString());
			jsonDevice.put("timeZone", TimeZone.getDefault().getID());
			// Ad values are read from unprefixed keys in the same file; when a key is absent, the
			// default given here is sent.
			jsonDevice.put("adInfoDeviceId", settings.getString("adInfoDeviceId", ""));
			jsonDevice.put("adInfoDeviceOutEnabled", settings.getString("adInfoDeviceOutEnabled", ""));
			// Data given through RegisterLib.setExtraData travels with the device.
			if (settings.contains("jsonExtraUD")) {
				// If decryption fails, decrypt returns "error", which JSONObject cannot parse; the
				// JSONException path then reports onError and nothing at all is saved.
				jsonDevice.put("extraData", new JSONObject(UtilsFunctions.decrypt(settings.getString("jsonExtraUD", ""), cryptoKey)));
			}

			JSONObject jsonLibreria = new JSONObject();
			jsonLibreria.put("type", registerType);
			jsonLibreria.put("libVersion", libVersion);
			jsonLibreria.put("extraInfo", extraInfo);

			JSONObject jsonGeo = new JSONObject();
			// Only keys that are present are copied, with the prefix removed: with prefix "abc",
			// stored "abclatitude" becomes "latitude" in jsonGeo.
			for (String key : GEO_KEYS) {
				if (settings.contains(prefix + key)) {
					jsonGeo.put(key, settings.getString(prefix + key, ""));
				}
			}

			// All four values go through one editor, so a single apply commits them together;
			// apply updates memory at once and writes to disk later.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("jsonAppPush", UtilsFunctions.encrypt(jsonApp.toString(), cryptoKey));
			editor.putString("jsonDevice", UtilsFunctions.encrypt(jsonDevice.toString(), cryptoKey));
			editor.putString("jsonLibreriaPush", UtilsFunctions.encrypt(jsonLibreria.toString(), cryptoKey));
			editor.putString("jsonGeo", UtilsFunctions.encrypt(jsonGeo.toString(), cryptoKey));
			editor.apply();
		} catch (JSONException e) {
			Logger.e(logTag, e.getMessage(), e);
			// The early return keeps registerFinish from being sent after the error.
			reportError(e.getMessage());
			return;
		}
		Logger.v(logTag, "register " + registerType);
		// The listener is read when the runnable runs, so one set after register but before the
		// post runs still gets the call; with none set, the result is dropped.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.registerFinish();
			}
		});
	}

	/**
	 * Called from a background thread. There is nothing to fetch, so it answers
	 * updatePreferencesFinish on the main thread, after the caller has marked the update pending.
	 */
	public void requestUpdatePreferences() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.updatePreferencesFinish();
			}
		});
	}

	/**
	 * Posts onError so failures, like results, reach the listener on the main thread.
	 */
	private void reportError(final String error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onError(error);
			}
		});
	}
}
