/*
 * Drives LoginActivity under Robolectric with TestHost's setup: with a stored login it hands
 * straight over to MainActivity, and with empty fields it only warns. The first test builds
 * MainActivity from the very intent LoginActivity started, then checks the fragment and the
 * navigation menu it shows.
 */
package com.taldevel.lightofworkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.checkin.TodayFragment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    @Test
    public void storedHashOpensMainActivityWithToday() {
        // Stores a login before LoginActivity is created; the activity is then expected to start
        // MainActivity at once.
        TestHost.logIn("ana");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        TestHost.waitFor(() -> true);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        assertTrue(shown instanceof TodayFragment);
        BottomNavigationView navigation = main.findViewById(R.id.nav_view);
        assertEquals(4, navigation.getMenu().size());
    }

    @Test
    public void emptyFieldsWarnUserFirstThenPasswordAndSendNothing() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button login = activity.findViewById(R.id.login);

        // With both fields empty the user warning comes first; only once the user field is filled
        // does the password warning appear.
        login.performClick();
        assertEquals(activity.getString(R.string.login_aviso_user), TestHost.dialogMessage());

        ((EditText) activity.findViewById(R.id.user)).setText("ana");
        login.performClick();
        assertEquals(activity.getString(R.string.login_aviso_pass), TestHost.dialogMessage());
        // Neither click may reach the server: no login request is recorded.
        assertTrue(TestHost.server().received("login").isEmpty());
    }

}
