/*
 * Feeds replies straight into the ConnexionListener of a ServerClient and checks which
 * ResponseHandler callback each one reaches. setUp wires the client to the test application and to
 * a handler that records login replies and error messages. It then sends one login request so that
 * a Connexion exists, cancels it, and keeps that Connexion's listener for the tests to call.
 */
package app.worktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrovio.utils.Connexion;
import com.dorrovio.utils.ConnexionListener;
import com.taldevel.lightofworkandroid.R;
import com.taldevel.lightofworkandroid.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** How ServerClient routes what its Connexion hands back (the decrypted reply, or a transport error). */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    private final List<String> errors = new ArrayList<>();
    private final List<JSONObject> logins = new ArrayList<>();
    private ConnexionListener connexion;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        ServerClient client = new ServerClient();
        client.context = RuntimeEnvironment.getApplication();
        client.listener = new ServerClient.ResponseHandler() {
            @Override
            public void onLogin(JSONObject json) {
                logins.add(json);
            }

            @Override
            public void onRequestError(String msg) {
                errors.add(msg);
            }
        };
        client.sendRequest("login", new HashMap<>());
        // The request's own reply is not waited for: the replies below are handed over as Connexion does.
        client.cancelAll();
        // The first Connexion in conexions is the one created by the login request above.
        connexion = Connexion.getListener(client.conexions.get(0));
    }

    @Test
    public void errorReplyGoesOnlyToOnRequestError() {
        // Lower-case "si" counts as an error, and error_txt becomes the message given to
        // onRequestError.
        connexion.descargaTerminada("login", "{\"error\":\"si\",\"error_txt\":\"Usuario o contraseña incorrectos\"}");
        assertEquals(List.of("Usuario o contraseña incorrectos"), errors);
        assertTrue(logins.isEmpty());

        // Without error_txt the reply still reports an error; an "error" other than "Si" is a success.
        connexion.descargaTerminada("login", "{\"error\":\"Si\"}");
        // With "No" the reply goes to onLogin instead, so errors stays at two and logins reaches
        // one.
        connexion.descargaTerminada("login", "{\"error\":\"No\",\"usr_id\":\"7\"}");
        assertEquals(2, errors.size());
        assertEquals(1, logins.size());
    }

    @Test
    public void nonJsonReplyGoesToOnRequestErrorUnlessItSaysError() {
        // Text that is not JSON is reported as the request_error string with a colon and a space
        // in front.
        connexion.descargaTerminada("login", "<html>Bad gateway</html>");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith(RuntimeEnvironment.getApplication().getString(R.string.request_error) + ": "));

        // A transport failure comes as onError and then as the reply text itself, which is dropped.
        String failure = "error - AsyncHttpPost --> IO Error --> Connection refused";
        connexion.onError(failure);
        // The second delivery of the same failure text adds nothing, so errors holds only the
        // non-JSON message and the one from onError.
        connexion.descargaTerminada("login", failure);
        assertEquals(List.of(errors.get(0), failure), errors);
        assertTrue(logins.isEmpty());
    }
}
