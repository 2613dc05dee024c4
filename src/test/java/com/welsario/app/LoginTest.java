/*
 * Robolectric tests of the Login screen against the Parse server and the rewards service. With the
 * right password the user must be signed in, the email stored in the "userEmail" preferences and
 * Home opened; Home then stores the rewards player's id under "userId". With a wrong password an
 * alert must appear and nothing must start. logIn builds the screen, types the credentials and
 * taps the button; login runs asynchronously, so the tests poll.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Login logIn(String username, String password) {
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) screen.findViewById(R.id.liUsernameTxt)).setText(username);
        ((EditText) screen.findViewById(R.id.liPasswordTxt)).setText(password);
        screen.findViewById(R.id.liLoginButton).performClick();
        return screen;
    }

    @Test
    public void logInOpensHomeAndLinksTheRewardsPlayer() throws Exception {
        ParseUser user = TestSupport.newUser("Login Tester");
        // The user is signed out first, so it is the screen that signs them in.
        ParseUser.logOut();
        // The test expects newUser to give its users the password secret1.
        Login screen = logIn(user.getUsername(), "secret1");
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        assertEquals(user.getEmail(), screen.getSharedPreferences("userEmail", Context.MODE_PRIVATE).getString("userEmail", ""));
        // Robolectric does not start the next activity on its own, so Home is built from the
        // captured intent.
        Robolectric.buildActivity(Home.class, next).setup(); // Home links the rewards player
        TestSupport.waitFor(() -> !screen.getSharedPreferences("userId", Context.MODE_PRIVATE).getString("userId", "").isEmpty());
        // The rewards service is asked for the player by email, form-encoded with @ written as
        // %40; that player's id must match the stored userId.
        JSONObject player = new JSONArray(TestSupport.rewards("POST", "/api/players/getplayerdata",
                "email=" + user.getEmail().replace("@", "%40"))).getJSONObject(0);
        assertEquals(String.valueOf(player.getInt("id")),
                screen.getSharedPreferences("userId", Context.MODE_PRIVATE).getString("userId", ""));
    }

    @Test
    public void aWrongPasswordAlertsAndStaysSignedOut() throws Exception {
        ParseUser user = TestSupport.newUser("Wrong Password Tester");
        ParseUser.logOut();
        Login screen = logIn(user.getUsername(), "not-the-password");
        TestSupport.waitFor(() -> TestSupport.latestAlertMessage() != null);

        assertEquals("Invalid username/password.", TestSupport.latestAlertMessage());
        // The current user object has no object id, so no one is signed in.
        assertNull(ParseUser.getCurrentUser().getObjectId());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The screen stays open so the user can try again.
        assertFalse(screen.isFinishing());
    }
}
