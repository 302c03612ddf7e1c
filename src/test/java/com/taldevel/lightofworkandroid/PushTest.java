/*
 * Checks push handling under Robolectric against the push and work-time endpoints of
 * StandInServer. Starting MainActivity or LoginActivity registers the device: once a location is
 * fed, or at once with location off, encrypted JSON blocks land in the push preferences and
 * PushLibFirebaseMessagingService is started with a PushManager as its static listener. A new
 * token from that service is registered or changed on the push server, and also sent with the
 * user's hash to the work-time server. Arriving messages become notifications and a dialog, chosen
 * by collapse_key, and PushRequestHandler and Connexion are checked by handing them replies
 * directly.
 */
package com.taldevel.lightofworkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorrovio.register.RegisterLib;
import com.dorrovio.utils.Connexion;
import com.dorrovio.utils.ConnexionListener;
import com.dorrovio.utils.UtilsFunctions;
import com.google.firebase.messaging.RemoteMessage;
import com.taldevel.lightofworkandroid.prlib.PushLibFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import push.PushListener;
import push.PushManager;
import push.PushRequestHandler;
import stubs.StandInServer;

/** Push: registration, tokens to the stand-in push and work-time servers, arriving messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Key the push preferences are encrypted with; stored() decrypts with it, and the Connexion
     * test builds its Connexion with it.
     */
    private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    private Application app;
    private SharedPreferences settings;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
        // The preferences that registration and token handling write into: appHash, deviceToken
        // and the encrypted JSON blocks.
        settings = app.getSharedPreferences("dorrovio_Settings", Context.MODE_PRIVATE);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() throws IOException {
        // PushLibFirebaseMessagingService.listener is static, so it is reset to keep one test's
        // PushManager or recording listener from receiving another test's events.
        PushLibFirebaseMessagingService.listener = null;
        // One test clears push.url; it is set back to the test server's push endpoint so that
        // later tests reach it.
        System.setProperty("push.url", TestHost.server().pushUrl());
    }

    @Test
    @Config(shadows = PushTest.AddressGeocoder.class)
    public void mainActivityStartRegistersWithTheFixAndStartsThePushService() throws Exception {
        // With a user logged in, starting MainActivity registers the device; feedFix then supplies
        // the location that registration asks for.
        TestHost.logIn("ana");
        Robolectric.buildActivity(MainActivity.class).setup();
        feedFix();

        assertEquals("YOUR_APP_HASH", settings.getString("appHash", ""));
        assertEquals(R.drawable.ic_notification_lollipop_white, settings.getInt("idLogoSmall", 0));
        assertEquals(app.getColor(R.color.colorPrimary), settings.getInt("idColorResource", 0));
        // RegisterLib logs an error under the PushLib tag during this start, and registration
        // still goes on to store its data.
        assertTrue(ShadowLog.getLogsForTag("PushLib").stream().anyMatch(l -> l.type == Log.ERROR && l.msg.startsWith("[RegisterLib - RegisterLib]")));
        assertEquals("", stored("jsonDevice").getString("adInfoDeviceId"));
        assertEquals("YOUR_APP_HASH", stored("jsonAppPush").getString("appHash"));
        assertEquals("2.0531", stored("jsonLibreriaPush").getString("libVersion"));
        JSONObject geo = stored("jsonGeo");
        // Latitude is stored as text taken from the location fed in, while country and state come
        // from AddressGeocoder.
        assertEquals("43.26", geo.getString("latitude"));
        assertEquals("si", geo.getString("gpsActivo"));
        assertEquals("Spain", geo.getString("country"));
        assertEquals("Basque Country", geo.getString("state"));
        assertEquals(PushLibFirebaseMessagingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The started service gets the PushManager as its listener, which tearDown clears
        // afterwards.
        assertTrue(PushLibFirebaseMessagingService.listener instanceof PushManager);
    }

    @Test
    public void loggedOutLoginRegistersAtOnceWhenLocationIsOff() throws Exception {
        // With location off and no login, registration does not wait for a location: the geo block
        // says no and has no latitude.
        shadowOf(locationManager).setLocationEnabled(false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        TestHost.waitFor(() -> settings.contains("jsonGeo"));

        assertEquals("no", stored("jsonGeo").getString("gpsActivo"));
        assertFalse(stored("jsonGeo").has("latitude"));
        assertEquals(PushLibFirebaseMessagingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tokensReachThePushServerAndTheUsersDevice() throws Exception {
        PushLibFirebaseMessagingService service = newService();
        TestHost.logIn("ana");
        Robolectric.buildActivity(MainActivity.class).setup();
        feedFix();

        // The stand-in refuses a blank token: a registration error, so the stored token is dropped again.
        service.onNewToken(" ");
        // The blank token is stored first and removed only once the error reply has been handled,
        // hence the wait.
        assertEquals(" ", settings.getString("deviceToken", null));
        TestHost.waitFor(() -> !settings.contains("deviceToken"));

        service.onNewToken("tok1");
        TestHost.waitFor(() -> received("enviar_device_token").size() == 1);
        // Index 1, because the refused blank token was the first pushlibRegistrarToken request the
        // server received.
        Map<String, String> registered = received("pushlibRegistrarToken").get(1).params();
        assertEquals("tok1", registered.get("token"));
        assertEquals("YOUR_APP_HASH", new JSONObject(registered.get("jsonApp")).getString("appHash"));
        assertEquals("43.26", new JSONObject(registered.get("jsonGeo")).getString("latitude"));
        // The same token also goes to the work-time server under the user's hash and is kept in
        // TaldeVel_tokenPush.
        assertEquals("tok1", tokenSentFor("ana", 0));
        assertEquals("tok1", app.getSharedPreferences("TaldeVel_shared_preferences", 0).getString("TaldeVel_tokenPush", ""));

        service.onNewToken("tok2");
        TestHost.waitFor(() -> received("enviar_device_token").size() == 2);
        // A second, different token is a change, sent with the old and new values rather than as a
        // new registration.
        Map<String, String> changed = received("pushlibCambioToken").get(0).params();
        assertEquals("tok1", changed.get("tokenAntiguo"));
        assertEquals("tok2", changed.get("tokenNuevo"));
        assertEquals("tok2", tokenSentFor("ana", 1));

        // The same token again sends nothing while the data stay; after a start in another language it updates.
        service.onNewToken("tok2");
        Locale locale = Locale.getDefault();
        // Restarting MainActivity under a Spanish locale changes the device data, so the unchanged
        // token now triggers a data update carrying language es_ES.
        Locale.setDefault(new Locale("es", "ES"));
        Robolectric.buildActivity(MainActivity.class).setup();
        feedFix();
        service.onNewToken("tok2");
        TestHost.waitFor(() -> received("pushlibActualizarDatosTerminal").size() == 1);
        // The default locale is put back before the assertions, so other tests run with the usual
        // one.
        Locale.setDefault(locale);
        assertEquals("es_ES", new JSONObject(received("pushlibActualizarDatosTerminal").get(0).params().get("jsonDevice")).getString("language"));
        // No further token change was sent; the repeated token counted only as a data update.
        assertEquals(1, received("pushlibCambioToken").size());
    }

    @Test
    public void aRegistrationThePushServerNeverGotIsSentAgain() throws Exception {
        PushLibFirebaseMessagingService service = newService();
        // appHash is set by hand because no activity registers here; newService was created before
        // it, as its comment requires.
        settings.edit().putString("appHash", "YOUR_APP_HASH").commit();
        System.clearProperty("push.url"); // the push server as the app knows it, out of reach here
        service.onNewToken("tok1");
        // The unreachable request ends like a refused one: deviceToken is removed, so the same
        // token is not treated as already registered.
        TestHost.waitFor(() -> !settings.contains("deviceToken"));

        System.setProperty("push.url", TestHost.server().pushUrl());
        // With push.url back on the test server, the same tok1 is registered exactly once.
        service.onNewToken("tok1");
        TestHost.waitFor(() -> received("pushlibRegistrarToken").size() == 1);
    }

    @Test
    public void messagesShowNotificationsAndTheMainDialog() throws Exception {
        PushLibFirebaseMessagingService service = newService();
        // The service runs in the foreground from creation, with a notification that has a small
        // icon.
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        TestHost.logIn("ana");
        Robolectric.buildActivity(MainActivity.class).setup();

        // A pushlib-normal message gives a notification with titulo and message that opens
        // LoginActivity, and the running MainActivity shows the same text in a dialog.
        service.onMessageReceived(message("collapse_key", "pushlib-normal", "titulo", "Aviso", "message", "Reunión a las 10"));
        Notification shown = notification("Aviso");
        assertEquals("Reunión a las 10", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LoginActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Aviso", dialogTitle());
        assertEquals("Reunión a las 10", TestHost.dialogMessage());

        // Firebase's own notification format is marked by gcm.n.e: the notification gets the fixed
        // title Firebase Push Notification with gcm.n.body, while the dialog uses gcm.n.title.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Firebase", "gcm.n.body", "Cuerpo"));
        assertEquals("Cuerpo", notification("Firebase Push Notification").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Firebase", dialogTitle());
        assertEquals("Cuerpo", TestHost.dialogMessage());

        // The picture cannot be downloaded (the stand-in has none): no notification, the dialog still comes.
        String picture = TestHost.server().pushUrl().replace(StandInServer.PUSH_PATH, "/none.png");
        service.onMessageReceived(message("collapse_key", "pushlib-normal", "titulo", "Foto", "message", "Con foto",
                "androidNotyStyle", "bigPictureStyle", "bigPictureStyleUrlImage", picture));
        // The dialog comes only after the download attempt, so it is waited for; no notification
        // is posted without the picture.
        TestHost.waitFor(() -> "Con foto".equals(TestHost.dialogMessage()));
        assertNull(notification("Foto"));
    }

    @Test
    public void collapseKeyChoosesTheTargetSilenciosaHidesAndBroadcastIsSent() throws Exception {
        PushLibFirebaseMessagingService service = newService();
        Robolectric.buildActivity(LoginActivity.class).setup();
        List<Intent> broadcasts = new ArrayList<>();
        // Records local broadcasts of the app.AVISO action, which the later messages name in their
        // broadcast field.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("app.AVISO"));

        // pushlib-abrirurl makes the notification open urlnoti through an ACTION_VIEW intent.
        service.onMessageReceived(message("collapse_key", "pushlib-abrirurl", "titulo", "Web", "urlnoti", "https://panel.example/x"));
        Intent web = shadowOf(notification("Web").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://panel.example/x", web.getDataString());

        // pushlib-extras still opens LoginActivity, but copies each extraN field into the intent's
        // extras.
        service.onMessageReceived(message("collapse_key", "pushlib-extras", "titulo", "Extras", "extra1", "uno", "extra5", "cinco"));
        Intent extras = shadowOf(notification("Extras").contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), extras.getComponent().getClassName());
        assertEquals("uno", extras.getStringExtra("extra1"));
        assertEquals("cinco", extras.getStringExtra("extra5"));

        // Another key is shown only while the app is not in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[] {app.getPackageName()});
        // IMPORTANCE_CACHED marks the only listed process as not in the foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        service.onMessageReceived(message("collapse_key", "otro", "titulo", "Otro", "broadcast", "app.AVISO", "extra2", "dos"));
        assertNotNull(notification("Otro"));
        // The broadcast named in the message carries the message's extras and may arrive later, so
        // it is waited for.
        TestHost.waitFor(() -> broadcasts.size() == 1);
        assertEquals("dos", broadcasts.get(0).getStringExtra("extra2"));
        // silenciosa set to si suppresses the notification even in the background.
        service.onMessageReceived(message("collapse_key", "otro", "titulo", "Callado", "silenciosa", "si"));
        assertNull(notification("Callado"));
    }

    @Test
    public void requestHandlerRoutesRepliesByFunctionAndResult() {
        PushLibFirebaseMessagingService service = newService();
        // refreshedToken is the token the registration events report, since the replies carry
        // none.
        service.refreshedToken = "tok";
        List<String> events = new ArrayList<>();
        PushLibFirebaseMessagingService.listener = new PushListener() {
            public void onRegisterToken(String token) { events.add("register " + token); }
            public void onUpdateToken(String token) { events.add("update " + token); }
            public void onUpdateSettings() { events.add("settings"); }
            public void onError(String error) { events.add(error); }
        };
        PushRequestHandler handler = new PushRequestHandler();
        // The handler reports to the service, and events reach the list only through the static
        // listener set above.
        handler.context = service;
        handler.listener = service;

        settings.edit().putString("deviceToken", "tok").commit();
        // A token-change error reports errorDescripcion and keeps deviceToken. A registration
        // error, even with the value padded as " si ", reports its description and removes the
        // token.
        handler.descargaTerminada("pushlibCambioToken", "{\"error\":\"si\",\"errorDescripcion\":\"no\"}");
        assertTrue(settings.contains("deviceToken"));
        handler.descargaTerminada("pushlibRegistrarToken", "{\"error\":\" si \",\"errorDescripcion\":\"mal\"}");
        assertFalse(settings.contains("deviceToken"));
        handler.descargaTerminada("pushlibRegistrarToken", "{\"resultado\":\"REGISTERED\"}");
        handler.descargaTerminada("pushlibRegistrarToken", "{\"resultado\":\"UPDATED\"}");
        handler.descargaTerminada("pushlibCambioToken", "{\"resultado\":\"OK\"}");
        handler.descargaTerminada("pushlibCambioToken", "{\"resultado\":\"KO\"}");
        handler.descargaTerminada("pushlibActualizarDatosTerminal", "{\"resultado\":\"OK\"}");
        handler.descargaTerminada("pushlibCambioToken", "{\"error\":\"no\"}");
        assertEquals(Arrays.asList("Error --> pushlibCambioToken --> no", "Error --> pushlibRegistrarToken --> mal",
                "register tok", "settings", "register tok", "update tok", "Error --> pushlibCambioToken"), events);
    }

    @Test
    public void connexionAnswersEachRequestUnderItsName() {
        List<String> answered = new ArrayList<>();
        Connexion connexion = new Connexion(true, KEY);
        connexion.setConnexionUrl(System.getProperty("push.url"));
        connexion.setConnexionListener(new ConnexionListener() {
            public void descargaTerminada(String function, String reply) { answered.add(function); }
            public void onError(String error) { answered.add(error); }
        });
        HashMap<String, String> log = new HashMap<>();
        log.put("tarea", "sendLog");
        // Both requests go out on one Connexion before either is answered and carry the same
        // parameters, so only the function name tells the replies apart.
        connexion.sendConnexion("first", log);
        connexion.sendConnexion("second", log);
        TestHost.waitFor(() -> answered.size() == 2);
        // Replies may come back in either order, so the names are sorted before comparing.
        answered.sort(null);
        assertEquals(Arrays.asList("first", "second"), answered);
    }

    /** The collector clears a task's weak reference once nothing else holds its owner; the task then ends quietly. */
    @Test
    public void tasksWhoseOwnerWasCollectedEndQuietly() {
        Connexion.HttpPostTask post = new Connexion.HttpPostTask("a=1", new Connexion());
        // Clearing connexionRef by reflection has the same effect as the collector clearing it.
        // Both task steps then run directly on the test thread and must end without throwing.
        ReflectionHelpers.<WeakReference<?>>getField(post, "connexionRef").clear();
        post.onPostExecute(post.doInBackground());

        RegisterLib.AdIdFetchTask fetch = new RegisterLib.AdIdFetchTask(new RegisterLib(app));
        // The same check for RegisterLib.AdIdFetchTask, through its libRef field.
        ReflectionHelpers.<WeakReference<?>>getField(fetch, "libRef").clear();
        fetch.onPostExecute(fetch.doInBackground());
    }

    /** The device's geocoder, which knows one address for every position. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and always answers with this single address.
            Address address = new Address(Locale.ENGLISH);
            address.setCountryName("Spain");
            address.setAdminArea("Basque Country");
            return Arrays.asList(address);
        }
    }

    /**
     * The service as FCM keeps it. Created before the app stores its appHash: with an appHash and no token, onCreate
     * asks FCM (Google's servers) for one, which no test may do.
     */
    private static PushLibFirebaseMessagingService newService() {
        return Robolectric.buildService(PushLibFirebaseMessagingService.class).create().get();
    }

    /** Waits for registration to ask for a location, gives it a fix, and waits for the registration data it stores. */
    private void feedFix() {
        // A location simulated before any listener is registered would reach nobody, so this waits
        // for the request first.
        TestHost.waitFor(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.26);
        fix.setLongitude(-2.93);
        fix.setTime(1700000000000L);
        shadowOf(locationManager).simulateLocation(fix);
        // Done once jsonGeo is stored and the location listeners have been removed again.
        TestHost.waitFor(() -> settings.contains("jsonGeo") && shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    private JSONObject stored(String key) throws Exception {
        // Each stored block is an encrypted JSON string, decrypted with KEY before parsing.
        return new JSONObject(UtilsFunctions.decrypt(settings.getString(key, ""), KEY));
    }

    private static String tokenSentFor(String login, int index) {
        Map<String, String> sent = received("enviar_device_token").get(index).params();
        // Also checks that the token was sent under this login's hash.
        assertEquals(StandInServer.userHash(login), sent.get("usr_hash"));
        return sent.get("token");
    }

    private static List<StandInServer.Received> received(String function) {
        try {
            return TestHost.server().received(function);
        } catch (IOException e) {
            // IOException from the server lookup is rethrown unchecked, so the helper fits inside
            // waitFor conditions without handling it.
            throw new AssertionError(e);
        }
    }

    private static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        // pairs alternates key and value; an odd count makes pairs[i + 1] run past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** The posted notification with this title, or null. */
    private Notification notification(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notification listed whose EXTRA_TITLE matches, so of several with one
        // title only the first is seen.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    private static String dialogTitle() {
        // Reads the appcompat title view of the latest dialog, which must be an appcompat
        // AlertDialog for the cast to work.
        TextView view = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(androidx.appcompat.R.id.alertTitle);
        return view.getText().toString();
    }
}
