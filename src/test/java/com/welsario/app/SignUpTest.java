/*
 * Drives the sign-up activity under Robolectric: it fills its fields, taps sign up and checks both
 * the start of Home and the user record on the server. Logging out first keeps an earlier test's
 * session out of the way. Home is then built from the captured intent, because linking the rewards
 * player happens there. The player id stored in the "userId" preferences must equal the one the
 * rewards API returns for the same email.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
public class SignUpTest {

    @Test
    public void signUpMakesTheUserWithItsListsAndTheRewardsPlayerThenOpensHome() throws Exception {
        ParseUser.logOut();
        String username = TestSupport.unique("su");
        SignUp screen = Robolectric.buildActivity(SignUp.class).setup().get();
        ((EditText) screen.findViewById(R.id.suFullnameTxt)).setText("Sign Up Tester");
        ((EditText) screen.findViewById(R.id.suUsernameTxt)).setText(username);
        ((EditText) screen.findViewById(R.id.suEmailTxt)).setText(username + "@example.com");
        ((EditText) screen.findViewById(R.id.suPasswordTxt)).setText("secret1");
        screen.findViewById(R.id.suSignUpButton).performClick();
        // Polls with peek rather than get, so the intent stays queued for the
        // getNextStartedActivity call below.
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // fetch reloads the user from the server, so the checks below see what was stored rather
        // than local values.
        ParseUser user = ParseUser.getCurrentUser().fetch();
        assertEquals(username, user.getUsername());
        // The full name "Sign Up Tester" must be stored lowercased as "sign up tester".
        assertEquals("sign up tester", user.getString(Configurations.USER_FULLNAME_LOWERCASE));
        assertTrue(user.getBoolean(Configurations.USER_CAN_GET_PUSH));
        for (String column : new String[]{Configurations.USER_FOLLOWED_BY, Configurations.USER_IS_FOLLOWING,
                Configurations.USER_MUTED_BY, Configurations.USER_HAS_BLOCKED, Configurations.USER_REPORTED_BY,
                Configurations.USER_IN_COLLECTIONS}) {
            // The column name is the failure message, so a failing run names the list that was not
            // empty.
            assertTrue(column, user.getList(column).isEmpty());
        }

        Robolectric.buildActivity(Home.class, next).setup(); // Home links the rewards player
        // Polls until the "userId" preference is non-empty; the "" default keeps the check working
        // before anything is written.
        TestSupport.waitFor(() -> !screen.getSharedPreferences("userId", Context.MODE_PRIVATE).getString("userId", "").isEmpty());
        String userId = screen.getSharedPreferences("userId", Context.MODE_PRIVATE).getString("userId", "");
        assertEquals(username + "@example.com", screen.getSharedPreferences("userEmail", Context.MODE_PRIVATE).getString("userEmail", ""));
        // The email goes in a form body with '@' encoded as %40, and the id from the first element
        // of the returned array is compared as a string.
        JSONObject player = new JSONArray(TestSupport.rewards("POST", "/api/players/getplayerdata",
                "email=" + username + "%40example.com")).getJSONObject(0);
        assertEquals(String.valueOf(player.getInt("id")), userId);
    }

    @Test
    public void anEmptyFieldOnlyAlerts() {
        ParseUser.logOut();
        SignUp screen = Robolectric.buildActivity(SignUp.class).setup().get();
        ((EditText) screen.findViewById(R.id.suUsernameTxt)).setText(TestSupport.unique("su"));
        ((EditText) screen.findViewById(R.id.suPasswordTxt)).setText("secret1");
        screen.findViewById(R.id.suSignUpButton).performClick();
        assertEquals("You must fill all the fields to sign up.", TestSupport.latestAlertMessage());
        assertNull(ParseUser.getCurrentUser().getObjectId());
    }
}
