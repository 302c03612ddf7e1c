/*
 * Drives a device registration: it fetches the advertising id in background, stores it in shared
 * preferences, may ask the registration client to refresh preferences, waits for location if
 * asked, and then registers, possibly after an account picker. Register parameters and the
 * registration client are static, so every instance shares them with AdIdFetchTask and
 * PickerActivity. Two flags gate the final call: callToRegisterPending defers it to
 * updatePreferencesFinish, and waitUntilGPSAcquired defers it to the location callbacks.
 * onPostExecute, newLocationAcquired, locationEnabled(false) and updatePreferencesFinish each
 * register only when the other flag is clear. registerFinish marks the package as registered.
 */
package com.dorrovio.register;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;

import com.dorrovio.utils.LocationGPS;
import com.dorrovio.utils.LocationGPSListener;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RegisterLib
 * This library is created for get AdUser information.
 */
public class RegisterLib implements RegisterListener, LocationGPSListener
{

	private String logTag = "RegisterLib - RegisterLib";
	
	private LocationGPS locationGps = null;
	
	/**
	 * Set through setWaitUntilGPSAdquiredToRegister and cleared by either location callback. It
	 * only takes effect if set before the fetch task reaches onPostExecute.
	 */
	private  Boolean waitUntilGPSAcquired = false;
	
	/**
	 * Set to true in the background task just before the preferences update request, and reset by
	 * updatePreferencesFinish.
	 */
	private Boolean callToRegisterPending = false;

    /**
     * Gives the settings file name prefix + "Settings". PickerActivity reads the same file by its
     * literal name, so the two must stay equal.
     */
    private String prefix = "dorrovio_";

	/* Attributes */
	private Context context;
	
	/**
	 * These statics are overwritten by every register call on any instance, and PickerActivity
	 * reads them later through the static getters.
	 */
	private static String libVersion;
	private static String registerData;
	private static String extraInfo;
	
	private static String registerType;
	private static RegisterRequest registrationClient;
	
	private RegisterLibListener listener;
	
	private String settingsName;
	
	/**
	 * RegisterLib
	 * @param context
	 * Context used for preferences, location and the registration client.
 	 */
	public  RegisterLib (Context context){
		this.context = context;
	}

    /**
     * Prepares the registration client and the GPS, then fetches the advertising id in background.
     */
    private void fetchAdvertisingId(){

        // Each fetch builds a new client and replaces the static one, with this instance as its
        // listener.
        registrationClient = new RegisterRequest(this.context);
        registrationClient.setContext(this.context);
        registrationClient.setListener(this);
        registrationClient.setKeyPrefix(prefix);

    	locationGps = new LocationGPS(this.context);
    	locationGps.setSharedPrefrencesPrefix(prefix);
        locationGps.setLocationGPSListener(this);
        locationGps.setGetMoreLocationData(true);
        
    	Logger.i(logTag, "INICIO de coger el GAID");

        try
        {
            // The thread pool executor is used because getAdInfo blocks its thread while waiting
            // for the service binder. A task that fails to start is reported to the listener.
            new AdIdFetchTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e)
        {
            Logger.e(logTag, e.getMessage(), e);
            if (listener != null)
                listener.onError(e.getMessage());
        }
    }

	/**
	 * Function for include the register data.
	 * @param extraData
	 * JSONObject stored encrypted; null removes the stored data.
	 */
	public void setExtraData(JSONObject extraData)
	{
        // This file is prefix + "Settings" without the package name, the same file the fetch task
        // uses, not the settingsName file that register uses.
        SharedPreferences settings = context.getSharedPreferences(prefix + "Settings", 0);
        SharedPreferences.Editor editor = settings.edit();
        if (extraData != null)
			editor.putString("jsonExtraUD", UtilsFunctions.encrypt(extraData.toString(), "ENCRYPTION_KEY_PLACEHOLDER"));
		else
			editor.remove("jsonExtraUD");
		editor.apply();
	}
	
	@Override
	public void locationEnabled(Boolean status)
	{
		if (status){
			//En breve tendremos localización
			Logger.v(logTag, "Localización Activada");
		}else{
			//En breve NO tendremos localización
			Logger.v(logTag, "Localización NO Activada");
			// With location off, no fix will arrive to end the wait, so registration goes ahead
			// now unless a preferences update is still pending.
			if (waitUntilGPSAcquired && !callToRegisterPending)
				callToRegisterIfNeeded();
			// Cleared so that a later fix does not register a second time.
			waitUntilGPSAcquired = false;
		}
	}

	@Override
	public void newLocationAcquired() {
		Logger.v(logTag, "Localización ADQUIRIDA");
		// Registers on the first fix only when the fetch deferred to the GPS and no preferences
		// update is outstanding.
		if (waitUntilGPSAcquired && !callToRegisterPending)
			callToRegisterIfNeeded();
		waitUntilGPSAcquired = false;
	}
	
	public void setWaitUntilGPSAdquiredToRegister (Boolean status)
	{
		waitUntilGPSAcquired = status;
	}

	@Override
	public void onError (String error)
	{
		if (listener != null)
			listener.onError(error);
	}

    /**
     * Register function that manage the GPS and other internal things.
     * Does nothing if the device is already registered.
     * @param pRegisterData
     * String. Data sent with the register.
     */
    public void register (String pRegisterData){

        registerType = "register";
        libVersion = "1.0231";
        extraInfo = "";
        registerData = pRegisterData;

        // The key includes the package name, for example "com.example.appdorrovio_Settings" for
        // package com.example.app.
        this.settingsName = context.getPackageName() + prefix + "Settings";
        SharedPreferences customSettings = context.getSharedPreferences(this.settingsName, 0);
        
        // A missing key reads as "", so a device that was never marked registered starts the
        // fetch.
        if (!customSettings.getString("registered", "").equalsIgnoreCase("true"))
            fetchAdvertisingId();
    }

    /**
     * Register function with all the register parameters.
     */
	public void register (String pRegisterType, String pLibVersion, String pExtraInfo, String pRegisterData){

		registerType = pRegisterType;
		libVersion = pLibVersion;
		extraInfo = pExtraInfo;
		registerData = pRegisterData;
		
		// Unlike the one-argument form, this skips the registered check and leaves settingsName
		// unset, so registerFinish does not mark this path as registered.
		fetchAdvertisingId();
	}

	/**
	 * Function for manage the end of register
	 */
	@Override
	public void registerFinish()
	{
		if (listener != null)
			listener.registerFinish();

		// settingsName is set only by the one-argument register.
		if (this.settingsName != null)
		{
			SharedPreferences customSettings = context.getSharedPreferences(this.settingsName, 0);
			SharedPreferences.Editor customSettingsEditor = customSettings.edit();
			customSettingsEditor.putString("registered", "true");
			customSettingsEditor.apply();
		}
	}


	/**
	 * Sets the listener notified of register results and errors.
	 * @param listener 
	 */
	public void setRegisterLibListener(RegisterLibListener listener) {
		this.listener = listener;
	}


	
	/**
	 * Registers directly, unless on API 26+ with GET_ACCOUNTS granted and no e-mail account,
	 * where the account picker is shown and registers on its result.
	 */
	@SuppressLint("MissingPermission")
	private void callToRegisterIfNeeded()
	{
		boolean registerDirectly = true;
		// The picker path applies only on API 26 or higher with GET_ACCOUNTS granted. Otherwise
		// registration happens directly.
		if (Build.VERSION.SDK_INT >= 26 && UtilsFunctions.checkIfPermissionGranted(android.Manifest.permission.GET_ACCOUNTS, context))
		{
			boolean manual = true;
			try
			{
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				Account[] accounts = AccountManager.get(context).getAccounts();
				if (accounts.length > 0)
				{
					// Any one account name that matches the e-mail pattern is enough to skip the
					// picker.
					for (Account account : accounts)
						if (emailPattern.matcher(account.name).matches())
							manual = false;
				}
			} catch (SecurityException e)
			{
				Log.e(this.logTag, "Error --->" + e);	
				// If listing accounts is refused, registration happens directly instead of through
				// the picker.
				manual = false;
			}
			if (manual)
			{
				// Registration is then left to PickerActivity.onActivityResult.
				registerDirectly = false;
				try
				{
					context.startActivity(new Intent(context, PickerActivity.class));
				} catch (SecurityException e)
				{
					Log.e(this.logTag, "Error --->" + e);
				}
			}
		}
		if (registerDirectly)
			registrationClient.register(registerType, libVersion, extraInfo, registerData);
    }

	@Override
	public void updatePreferencesFinish ()
	{
		// Runs when the client reports the update. It registers here only if no GPS wait is still
		// holding the call back.
		if (callToRegisterPending && !waitUntilGPSAcquired)
		{
			Logger.i(logTag, "llamamos callToRegisterIfNeeded en updatePreferencesFinish");
			callToRegisterIfNeeded();
		}
		// Always cleared, so onPostExecute and the location callbacks can register later.
		callToRegisterPending = false;
	}

	/**
	 * The task is static and holds the library weakly, so a fetch waiting to run or to report does
	 * not keep the instance alive.
	 */
	public static class AdIdFetchTask extends AsyncTask<Void, Integer, Boolean>
	{
		private WeakReference<RegisterLib> libRef;

		public AdIdFetchTask (RegisterLib lib)
		{
			this.libRef = new WeakReference<RegisterLib>(lib);
		}
		@Override
		public Boolean doInBackground (Void... voids)
		{
			// True when either stored advertising value changed during this fetch.
			boolean update = false;
			RegisterLib lib = libRef.get();
			if (lib == null)
				return update;
			Context con = RegisterLib.getContext(lib);
			SharedPreferences settings = con.getSharedPreferences(RegisterLib.getPrefix(lib) + "Settings", 0);
			SharedPreferences.Editor editor = settings.edit();
			try
			{
				AdIdProvider.AdIdInfo info = AdIdProvider.getAdInfo(RegisterLib.getContext(lib));
                // A null id never equals the stored string, so it counts as a change and is stored
                // as "".
                if (!settings.getString("adInfoDeviceId", "").equals(info.getId()))
                {
                	update = true;
                    editor.putString("adInfoDeviceId", info.getId() != null ? info.getId() : "");
            	}
                // Stored as the inverse of the limit flag, so a limited device stores "false".
                if (!settings.getString("adInfoDeviceOutEnabled", "").equals(String.valueOf(!info.isLimitAdTracking())))
                {
                	update = true;
                    editor.putString("adInfoDeviceOutEnabled", String.valueOf(!info.isLimitAdTracking()));
                }
                if (update)
                	editor.apply();
                Logger.d(RegisterLib.getLogTag(lib), "adInfoDeviceId: " + settings.getString("adInfoDeviceId", ""));
                Logger.d(RegisterLib.getLogTag(lib), "adInfoDeviceOutEnabled: " + settings.getString("adInfoDeviceOutEnabled", ""));
                
				// Preferences older than 15 days (or never saved) are not refreshed here
				boolean expired = false;
				// Timestamps are in seconds, and 3600 * 24 * 15 = 1,296,000. A value saved at t
				// counts as expired once t + 1,296,000 is below now, and a missing key counts as
				// expired at once.
				if (!settings.contains("fechaActualizacion") || (settings.getLong("fechaActualizacion", System.currentTimeMillis() / 1000) + (3600 * 24 * 15) < (System.currentTimeMillis() / 1000)))
					expired = true;
				
				if (!expired)
				{
					// From here on, registration is deferred to updatePreferencesFinish instead of
					// onPostExecute. The flag is set before the request, whose answer may come first.
					RegisterLib.setCallToRegisterPending(lib, true);
					RegisterLib.getRegistrationClient().requestUpdatePreferences();
				}
			} catch (Exception e)
            {
                // A failed getAdInfo is only logged. The task still returns, and onPostExecute
                // still runs.
                Logger.e(RegisterLib.getLogTag(lib), e.getMessage(), e);
            }
			return update;
		}
		
		@Override
        public void onPostExecute(final Boolean result)
		{
			// If the library was collected while the fetch ran, nothing more happens.
			if (libRef.get() == null)
				return;
			
			// When neither flag defers the call, registration happens here. Otherwise
			// updatePreferencesFinish or a location callback makes it later.
			if (!RegisterLib.isWaitUntilGPSAcquired(libRef.get()) && !RegisterLib.isCallToRegisterPending(libRef.get()))
			{
				RegisterLib.triggerRegisterIfNeeded(libRef.get());
				Logger.i(RegisterLib.getLogTag(libRef.get()), "llamamos callToRegisterIfNeeded en onPostExecute");
			}
			// Starts one location request whose callbacks may perform a deferred registration.
			RegisterLib.getLocationGps(libRef.get()).getLocationOnce();
            Logger.i(RegisterLib.getLogTag(libRef.get()), "FIN de coger el GAID");
		}
	}
	
	/**
	 * These static accessors let the nested static task and activity read instance state and the
	 * shared static register parameters.
	 */
	public static String getRegisterType() {
		return registerType;
	}
	
	public static Boolean isCallToRegisterPending(RegisterLib param) {
		return param.callToRegisterPending;
	}
	
	public static Boolean setCallToRegisterPending(RegisterLib lib, Boolean cTRP) {
		return lib.callToRegisterPending = cTRP;
	}
	
	public static void triggerRegisterIfNeeded(RegisterLib param) {
		param.callToRegisterIfNeeded();
	}
	
	public static LocationGPS getLocationGps(RegisterLib param) {
		return param.locationGps;
	}

	public static String getLibVersion() {
		return libVersion;
	}

	public static Boolean isWaitUntilGPSAcquired(RegisterLib param) {
		return param.waitUntilGPSAcquired;
	}

	public static String getExtraInfo() {
		return extraInfo;
	}
	
	public static String getPrefix(RegisterLib param) {
		return param.prefix;
	}
	
	public static Context getContext(RegisterLib param) {
		return param.context;
	}
	
	public static String getRegisterData() {
		return registerData;
	}
	
	public static RegisterRequest getRegistrationClient() {
		return registrationClient;
	}
	
	public static String getLogTag(RegisterLib param) {
		return param.logTag;
	}
	
	/**
	 * Shows the system account chooser and, once it returns, registers with the static parameters
	 * that the last register call set.
	 */
	public static class PickerActivity extends Activity
	{
		private String logTag = "RegisterLib - RegisterLib";
		private String cryptoKey = "ENCRYPTION_KEY_PLACEHOLDER";
		
		/**
		 * Ties the chooser result in onActivityResult back to the request made in pickUserAccount.
		 */
		private Integer requestCode = 1992;

	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
	        // resultCode is not checked, so registration runs whether an account was picked or the
	        // chooser was cancelled.
	        if (requestCode == this.requestCode)
	        {
	        	RegisterLib.getRegistrationClient().register(RegisterLib.getRegisterType(), RegisterLib.getLibVersion(), RegisterLib.getExtraInfo(), RegisterLib.getRegisterData());
	            finish();
	        }
	    }

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        String[] allowedTypes = null;
	        try
	        {
	        	// This literal must match prefix + "Settings" in RegisterLib.
	        	SharedPreferences settings = getApplicationContext().getSharedPreferences("dorrovio_Settings", 0);
	        	// The default is the encrypted "[]", so a missing key decrypts to "[]" and
	        	// allowedTypes stays null.
	        	String arrayAllowedTypes = UtilsFunctions.decrypt(settings.getString("jsonRequestI", UtilsFunctions.encrypt("[]", cryptoKey)), cryptoKey);
	        	if (!arrayAllowedTypes.equals("[]"))
	        	{
		    		JSONArray jsonTypes = new JSONArray(arrayAllowedTypes);
		    		allowedTypes = new String[jsonTypes.length()];
		    		for(int i=0; i< jsonTypes.length(); i++)
			    		allowedTypes[i] = jsonTypes.getString(i);
	        	}
	        } catch (JSONException e)
	        {
	            // On a parse error the chooser is still opened below.
	            Log.e(logTag, "Error --->" + e);
	        }
	        pickUserAccount(allowedTypes);
	    }

	    public void pickUserAccount(String[] allowedTypes) {
	        try {
		    	ArrayList<String> types = new ArrayList<String>();
		    	// "com.google" always comes first and duplicates are skipped, so the stored types
		    	// ["com.google", "x"] give ["com.google", "x"].
		    	types.add("com.google");
		    	if (allowedTypes != null && allowedTypes.length > 0)
			    	for(String type : allowedTypes)
			    		if (!types.contains(type))
			    			types.add(type);
	            // The false argument means the chooser is not forced to prompt for an account.
	            Intent intent = AccountManager.newChooseAccountIntent(null, null,
	                    types.toArray(new String[types.size()]), false, null, null, null,
	                    null);
	            startActivityForResult(intent, requestCode);
	        } catch (SecurityException e) {
	            Log.e(logTag, "Error --->" + e);
	        }
	    }
	}
}
