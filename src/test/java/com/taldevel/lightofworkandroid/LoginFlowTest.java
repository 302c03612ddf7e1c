/*
 * Walks the login screen end to end against StandInServer through TestHost. Fields are filled and
 * the button is clicked, and the server records each request and answers it. The tests then check
 * the stored preferences, the dialog shown, the login button's state and the activity started. A
 * push token that is already stored is expected to be sent before MainActivity opens, and register
 * and password recovery only open web pages.
 */
package com.taldevel.lightofworkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import app.callbacks.LoginCallback;
import stubs.StandInServer;
import stubs.StandInServer.Received;

/** Logging in (LoginActivity, ServerClient, LoginCallback, PushRegistrar) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private StandInServer server;
    private LoginActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        server = TestHost.server();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The preference file the app writes login data into, read back by the assertions.
        prefs = activity.getSharedPreferences("TaldeVel_shared_preferences", 0);
    }

    private void logIn(String user, String password) {
        ((EditText) activity.findViewById(R.id.user)).setText(user);
        ((EditText) activity.findViewById(R.id.pass)).setText(password);
        activity.findViewById(R.id.login).performClick();
    }

    private Intent waitForStartedActivity() {
        // A one-element array lets the lambda keep the intent, because getNextStartedActivity
        // hands each started intent out only once and a second call would lose it.
        Intent[] started = new Intent[1];
        TestHost.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void rightPasswordStoresTheLoginFieldsAndOpensMain() {
        // The request runs at the tap and memory is collected before its reply is handled: the reply still comes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        logIn("luis", "clave");
        System.gc();
        Intent started = waitForStartedActivity();

        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        Received login = server.received("login").get(0);
        assertEquals("luis", login.params().get("user"));
        assertEquals("clave", login.params().get("password"));
        // The login reply gives user id 8; if no id were stored, getInt would return its default
        // of 0.
        assertEquals(8, prefs.getInt("TaldeVel_usr_id", 0));
        assertEquals(StandInServer.userHash("luis"), prefs.getString("TaldeVel_usr_hash", ""));
        assertEquals("luis", prefs.getString("TaldeVel_usr_login", ""));
        assertEquals("luis@example.com", prefs.getString("TaldeVel_email_usuario", ""));
        // Only the length of the stored e-mail MD5 is checked, since a hex MD5 digest is always 32
        // characters.
        assertEquals(32, prefs.getString("TaldeVel_email_usuario_md5", "").length());
        assertEquals("ACME", prefs.getString("TaldeVel_usuario_empresa_nombre", ""));
        assertEquals("acme01", prefs.getString("TaldeVel_usuario_empresa_hash", ""));
        assertEquals("ACME Industrias S.L.", prefs.getString("TaldeVel_usuario_empresa_nombre_completo", ""));
        assertEquals("empleado", prefs.getString("TaldeVel_usuario_grupo", ""));
        assertEquals("S", prefs.getString("TaldeVel_usuario_ver_tarjeta", ""));
        assertEquals("S", prefs.getString("TaldeVel_usuario_empresa_ver_tarjeta", ""));
        // No push token was stored, so nothing goes to enviar_device_token.
        assertTrue(server.received("enviar_device_token").isEmpty());
    }

    @Test
    public void storedPushTokenIsSentBeforeMainOpens() {
        prefs.edit().putString("TaldeVel_tokenPush", "fcm-token-1").commit();
        logIn("ana", "secret");
        Intent started = waitForStartedActivity();

        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        List<Received> sent = server.received("enviar_device_token");
        assertEquals(1, sent.size());
        // The token read from TaldeVel_tokenPush is sent once, with the terminal type and the
        // logged-in user's hash.
        assertEquals("fcm-token-1", sent.get(0).params().get("token"));
        assertEquals("Android", sent.get(0).params().get("tipoTerminal"));
        assertEquals(StandInServer.userHash("ana"), sent.get(0).params().get("usr_hash"));
    }

    @Test
    public void wrongPasswordShowsTheServerErrorAndBringsTheButtonBack() throws Exception {
        Button button = activity.findViewById(R.id.login);
        logIn("ana", "wrong");
        // The button hides as soon as the request is sent and comes back once the reply has been
        // handled.
        assertEquals(View.INVISIBLE, button.getVisibility());
        TestHost.waitFor(() -> button.getVisibility() == View.VISIBLE);

        // The expected text is taken from the reply StandInServer recorded, so the test does not
        // fix the server's wording.
        String errorText = new JSONObject(server.received("login").get(0).reply()).getString("error_txt");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(errorText, TestHost.dialogMessage());
        assertTrue(button.isEnabled());
        assertEquals("", prefs.getString("TaldeVel_usr_hash", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginReplyMissingAFieldShowsTheErrorAndBringsTheButtonBack() throws Exception {
        Button button = activity.findViewById(R.id.login);
        // Puts the button in the state a running request leaves it in, since onLogin is called
        // directly without one.
        button.setEnabled(false);
        button.setVisibility(View.INVISIBLE);
        // The reply carries an id and a hash but lacks the other fields; the test expects nothing
        // stored, not even the hash.
        new LoginCallback(activity).onLogin(new JSONObject("{\"usr_id\":\"8\",\"usr_hash\":\"h\"}"));

        assertTrue(button.isEnabled());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(TestHost.dialogMessage().startsWith(activity.getString(R.string.request_error)));
        assertEquals("", prefs.getString("TaldeVel_usr_hash", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void registerAndRecoverOpenTheirPages() {
        activity.findViewById(R.id.register).performClick();
        // Each intent is read right after its own click, so register and recovery cannot be
        // confused.
        Intent register = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.rec_pass).performClick();
        Intent recover = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals("https://console.timeclock.example/alta.php", register.getDataString());
        assertEquals(Intent.ACTION_VIEW, recover.getAction());
        assertEquals("https://console.timeclock.example/recuperar.php", recover.getDataString());
    }
}
