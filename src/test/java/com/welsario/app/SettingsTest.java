/*
 * Drives the settings activity under Robolectric and checks where each control stores its effect.
 * The push switch saves to the user on the server, while the preview and sound switches save to
 * Configurations.PREFS. Other controls start FollowScreen, post a mail through the PHP endpoint in
 * PATH_TO_MAIL_PHP_FILE, or start the terms screen. open seeds the two preferences before building
 * the activity, because the switches are set from them when the screen is created. Results that
 * arrive later, such as the server flag, the alerts and the sent mails, are polled with waitFor
 * instead of being read right after a click.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.latestAlert;
import static com.welsario.app.TestSupport.latestAlertMessage;
import static com.welsario.app.TestSupport.mailsWith;
import static com.welsario.app.TestSupport.tapAlert;
import static com.welsario.app.TestSupport.newUser;
import static com.welsario.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/** Settings: switches, muted and blocked lists, deactivation request, password reset, terms (T1-T6, S8, S9). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Uses commit rather than apply, so the values are written synchronously before the activity
     * is built. The switches show the inverse of these "no" preferences: noMediaPreview true
     * leaves the media switch unchecked, and noPlaySounds false leaves the sound switch checked.
     */
    static Settings open(boolean noMediaPreview, boolean noPlaySounds) {
        Configurations.PREFS.edit().putBoolean("noMediaPreview", noMediaPreview)
                .putBoolean("noPlaySounds", noPlaySounds).commit();
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    static Switch sw(Settings screen, int id) {
        return screen.findViewById(id);
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none. Tests pass a dialog's decor view to reach its input field.
     */
    static EditText editTextIn(View view) {
        if (view instanceof EditText) { return (EditText) view; }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
                if (found != null) { return found; }
            }
        }
        return null;
    }

    /**
     * Fetches a fresh copy of the user by id, so the value comes from the server rather than the
     * local object. It rethrows ParseException unchecked, so callers need not declare it.
     */
    static boolean serverCanGetPush(ParseUser user) {
        try {
            return ParseUser.getQuery().get(user.getObjectId()).getBoolean(Configurations.USER_CAN_GET_PUSH);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void opensWithMyNameVersionAndStoredChoices() throws Exception {
        ParseUser me = newUser("Me Settled");
        Settings screen = open(true, false);
        assertEquals("@" + me.getUsername(), ((TextView) screen.findViewById(R.id.settUsernameTxt)).getText().toString());
        assertEquals("21.0", ((TextView) screen.findViewById(R.id.settVersionTxt)).getText().toString());
        assertFalse(sw(screen, R.id.settMediaPreviewSwitch).isChecked());
        assertTrue(sw(screen, R.id.settSoundEffectsSwitch).isChecked());
        assertTrue(sw(screen, R.id.settPushNotificationsSwitch).isChecked());
    }

    /**
     * Opened with both preferences false, so the media and sound switches start checked and the
     * push switch starts checked. Turning push off is confirmed on the server by polling. One
     * click on the media switch stores noMediaPreview true. Two clicks on the sound switch store
     * noPlaySounds true and then false.
     */
    @Test
    public void switchesSavePushOnTheUserAndPreviewAndSoundInPrefs() throws Exception {
        ParseUser me = newUser("Me Switcher");
        Settings screen = open(false, false);

        sw(screen, R.id.settPushNotificationsSwitch).performClick();
        assertFalse(sw(screen, R.id.settPushNotificationsSwitch).isChecked());
        waitFor(() -> !serverCanGetPush(me));

        sw(screen, R.id.settMediaPreviewSwitch).performClick();
        assertTrue(Configurations.PREFS.getBoolean("noMediaPreview", false));
        sw(screen, R.id.settSoundEffectsSwitch).performClick();
        assertTrue(Configurations.PREFS.getBoolean("noPlaySounds", false));
        sw(screen, R.id.settSoundEffectsSwitch).performClick();
        assertFalse(Configurations.PREFS.getBoolean("noPlaySounds", true));
    }

    /**
     * Both buttons start FollowScreen with the viewer's id in "userID". The muted button sets the
     * isMutedAccounts flag and the blocked button sets isBlockedAccounts.
     */
    @Test
    public void mutedAndBlockedOpenMyLists() throws Exception {
        ParseUser me = newUser("Me Listing");
        Settings screen = open(false, false);

        screen.findViewById(R.id.settMutedAccountsButton).performClick();
        Intent muted = shadowOf(screen).getNextStartedActivity();
        assertEquals(FollowScreen.class.getName(), muted.getComponent().getClassName());
        assertEquals(me.getObjectId(), muted.getStringExtra("userID"));
        assertTrue(muted.getBooleanExtra("isMutedAccounts", false));

        screen.findViewById(R.id.settBlockedAccountsButton).performClick();
        Intent blocked = shadowOf(screen).getNextStartedActivity();
        assertEquals(FollowScreen.class.getName(), blocked.getComponent().getClassName());
        assertEquals(me.getObjectId(), blocked.getStringExtra("userID"));
        assertTrue(blocked.getBooleanExtra("isBlockedAccounts", false));
    }

    /**
     * Confirming the request must lead to the thanks alert. Exactly one mail must contain the
     * viewer's object-id line, and its subject, sender and body are checked. The username read
     * back from the server is unchanged, so the request only sends a mail.
     */
    @Test
    public void deactivationRequestMailsSupportAndThanks() throws Exception {
        ParseUser me = newUser("Me Leaving");
        Settings screen = open(false, false);

        screen.findViewById(R.id.settDeactivateAccountButton).performClick();
        assertTrue(latestAlertMessage().startsWith("Are you sure you want to deactivate your account?"));
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> latestAlertMessage() != null && latestAlertMessage().startsWith("Thanks, we've got your request."));

        List<String> mails = mailsWith("USER OBJECT ID: " + me.getObjectId());
        assertEquals(1, mails.size());
        JSONObject mail = new JSONObject(mails.get(0));
        assertEquals("Welsario - Account deactivation Request", mail.getString("subject"));
        assertEquals(Configurations.SUPPORT_EMAIL_ADDRESS, mail.getString("fromEmail"));
        assertEquals("@" + me.getUsername() + " is asking to deactivate his/her account:\nUSER OBJECT ID: " + me.getObjectId(),
                mail.getString("messageBody"));
        assertEquals(me.getUsername(), ParseUser.getQuery().get(me.getObjectId()).getUsername());
    }

    /**
     * Points the mail endpoint at a local socket that never replies and checks that confirming
     * returns within 10 seconds. The alert that follows must not be the thanks message. Then the
     * endpoint is pointed at a folder that does not exist, and the 404 text must appear in the
     * alert.
     */
    @Test
    public void aDeactivationRequestThatFailsKeepsTheScreenResponsiveAndSaysSo() throws Exception {
        newUser("Me Offline");
        Settings screen = open(false, false);
        String mailPath = Configurations.PATH_TO_MAIL_PHP_FILE;
        // Port 0 picks a free port, and the backlog of 1 lets the operating system accept the
        // request's connection even though the test never reads from it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Configurations.PATH_TO_MAIL_PHP_FILE = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            screen.findViewById(R.id.settDeactivateAccountButton).performClick();
            long tapped = System.currentTimeMillis();
            tapAlert(DialogInterface.BUTTON_POSITIVE);
            assertTrue(System.currentTimeMillis() - tapped < 10000);   // the server never answers; the screen does not wait
            // Takes the pending connection and closes it, so the waiting request ends with a
            // failure instead of hanging; the finally block then restores the real endpoint.
            silent.accept().close();
        } finally {
            Configurations.PATH_TO_MAIL_PHP_FILE = mailPath;
        }
        waitFor(() -> latestAlertMessage() != null);
        assertFalse(latestAlertMessage().startsWith("Thanks"));
        tapAlert(DialogInterface.BUTTON_POSITIVE);

        Configurations.PATH_TO_MAIL_PHP_FILE = mailPath + "no-such-folder/";
        try {
            screen.findViewById(R.id.settDeactivateAccountButton).performClick();
            tapAlert(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> "Your request could not be sent (404 Not Found). Please try again.".equals(latestAlertMessage()));
        } finally {
            Configurations.PATH_TO_MAIL_PHP_FILE = mailPath;
        }
    }

    /**
     * Types the user's email into the field found inside the reset dialog and presses its positive
     * button. After the confirmation alert, exactly one mail must be addressed to that email and
     * carry a reset link with a token. The lookup matches the literal JSON fragment
     * "toEmail":"<email>".
     */
    @Test
    public void passwordResetMailsALink() throws Exception {
        ParseUser me = newUser("Me Forgetful");
        Settings screen = open(false, false);

        screen.findViewById(R.id.settChangePasswordButton).performClick();
        AlertDialog dialog = latestAlert();
        editTextIn(dialog.getWindow().getDecorView()).setText(me.getEmail());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> latestAlertMessage() != null && latestAlertMessage().startsWith("You will shortly receive an email"));

        List<String> mails = mailsWith("\"toEmail\":\"" + me.getEmail() + "\"");
        assertEquals(1, mails.size());
        assertTrue(new JSONObject(mails.get(0)).getString("messageBody").contains("request_password_reset?token="));
    }

    /**
     * Pressing the positive button with the field left empty must show the server's own error text
     * as the alert message.
     */
    @Test
    public void passwordResetWithNoEmailShowsTheServersError() throws Exception {
        newUser("Me Blank");
        Settings screen = open(false, false);

        screen.findViewById(R.id.settChangePasswordButton).performClick();
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "you must provide an email".equals(latestAlertMessage()));
    }

    /**
     * The terms button must start TermsOfUse. Built from that intent, the screen shows the
     * terms_of_use string, and its back button finishes it.
     */
    @Test
    public void termsOpenAndCloseTermsOfUse() throws Exception {
        newUser("Me Reader");
        Settings screen = open(false, false);

        screen.findViewById(R.id.settTermsOfServiceButton).performClick();
        Intent terms = shadowOf(screen).getNextStartedActivity();
        assertEquals(TermsOfUse.class.getName(), terms.getComponent().getClassName());

        TermsOfUse termsScreen = Robolectric.buildActivity(TermsOfUse.class, terms).setup().get();
        assertEquals(screen.getString(R.string.terms_of_use),
                ((TextView) termsScreen.findViewById(R.id.touTermsTxt)).getText().toString());
        termsScreen.findViewById(R.id.touBackButton).performClick();
        assertTrue(termsScreen.isFinishing());
    }
}
