/*
 * These Robolectric tests cover the report screen. It is opened with a buzz objectID or a userID,
 * plus isReportingBuzz to choose which, and it lists reasons from Configurations. Tapping a reason
 * adds the signed-in user to the target's reported-by list, sends a mail to support and shows a
 * thanks alert. reportedBy and mailsWith read those outcomes back from the server, waiting because
 * they arrive later. One test points the mail URL at a socket that never answers, to show that the
 * alert appears anyway.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.latestAlertMessage;
import static com.welsario.app.TestSupport.tapAlert;
import static com.welsario.app.TestSupport.mailsWith;
import static com.welsario.app.TestSupport.newBuzz;
import static com.welsario.app.TestSupport.newUser;
import static com.welsario.app.TestSupport.unique;
import static com.welsario.app.TestSupport.waitFor;
import static com.welsario.app.TestSupport.waitForServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** ReportIssue: report a buzz or a user, the mail to support, the thanks dialog (R1-R4). */
@RunWith(RobolectricTestRunner.class)
public class ReportIssueTest {

    static ReportIssue open(Intent intent) {
        // mustReload is static and an earlier test can leave it true; clearing it first lets the
        // tests tell whether the thanks button set it or cancel left it false.
        Configurations.mustReload = false;
        return Robolectric.buildActivity(ReportIssue.class, intent).setup().get();
    }

    static void tapReason(ReportIssue screen, int position) {
        ListView list = screen.findViewById(R.id.riReportListView);
        // A fresh row view is built for the position and passed with the position as both position
        // and id, so the list's item listener runs as on a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static List<String> reportedBy(String className, String objectId) {
        try {
            return ParseQuery.getQuery(className).get(objectId).getList(Configurations.BUZZ_REPORTED_BY);
        } catch (ParseException e) {
            // The checked ParseException is wrapped so that this helper can be used inside waitFor
            // lambdas.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void reportingABuzzHidesItFromMeMailsSupportAndThanks() throws Exception {
        newUser("Ann Poster");
        String text = unique("rude words ");
        ParseObject buzz = newBuzz(text, new ArrayList<>());
        // The reporter is created last, so the reporter, not the poster, is signed in when the
        // report is made.
        ParseUser me = newUser("Me Reporter");

        ReportIssue screen = open(new Intent(RuntimeEnvironment.getApplication(), ReportIssue.class)
                .putExtra("objectID", buzz.getObjectId()).putExtra("isReportingBuzz", true));
        assertEquals("Help us understand the problem. What is going on with this Buzz?",
                ((TextView) screen.findViewById(R.id.riIssueTxt)).getText().toString());
        ListView list = screen.findViewById(R.id.riReportListView);
        // There is one row per entry in buzzReportIssues, and row 1 is the reason tapped below.
        assertEquals(Configurations.buzzReportIssues.length, list.getAdapter().getCount());
        assertEquals("Offensive content", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.criOptionTxt)).getText().toString());

        tapReason(screen, 1);
        // The thanks alert is already showing straight after the tap, before any mail is
        // confirmed.
        assertEquals("Thanks for letting us know. We'll check it out withint 24 hours.", latestAlertMessage());
        // The mail is matched by the buzz's object id, which its body contains.
        waitForServer(() -> mailsWith(buzz.getObjectId()).size() == 1);
        List<String> mails = mailsWith(buzz.getObjectId());
        JSONObject mail = new JSONObject(mails.get(0));
        assertEquals("Welsario - Report Issue Notification", mail.getString("subject"));
        assertEquals(Configurations.SUPPORT_EMAIL_ADDRESS, mail.getString("toEmail"));
        // The buzz body holds four lines: "@<reporter> HAS REPORTED A BUZZ:", "BUZZ: <text>",
        // "OBJECT ID: <id>" and "ISSUE: <reason>".
        assertEquals("@" + me.getUsername() + " HAS REPORTED A BUZZ:\nBUZZ: " + text + "\nOBJECT ID: "
                + buzz.getObjectId() + "\nISSUE: Offensive content", mail.getString("messageBody"));
        waitFor(() -> reportedBy(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId()).contains(me.getObjectId()));

        // The positive button on the thanks alert sets mustReload and finishes the screen.
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Configurations.mustReload);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reportingAUserMarksAllTheirBuzzesAndTheUser() throws Exception {
        ParseUser ann = newUser("Ann Spammer");
        ParseObject first = newBuzz("buy now", new ArrayList<>());
        ParseObject second = newBuzz("buy again", new ArrayList<>());
        ParseUser me = newUser("Me Reporter");

        ReportIssue screen = open(new Intent(RuntimeEnvironment.getApplication(), ReportIssue.class)
                .putExtra("userID", ann.getObjectId()).putExtra("isReportingBuzz", false));
        ListView list = screen.findViewById(R.id.riReportListView);
        assertEquals(Configurations.userReportIssues.length, list.getAdapter().getCount());

        // Row 2 of userReportIssues is tapped, and that same entry is expected in the mail.
        tapReason(screen, 2);
        waitFor(() -> reportedBy(Configurations.USER_CLASS_NAME, ann.getObjectId()).contains(me.getObjectId()));
        // Reporting a user also marks each of that user's buzzes, here both of them, with the
        // reporter's id.
        waitFor(() -> reportedBy(Configurations.BUZZ_CLASS_NAME, first.getObjectId()).contains(me.getObjectId())
                && reportedBy(Configurations.BUZZ_CLASS_NAME, second.getObjectId()).contains(me.getObjectId()));
        waitForServer(() -> mailsWith("OBJECT ID: " + ann.getObjectId()).size() == 1);
        List<String> mails = mailsWith("OBJECT ID: " + ann.getObjectId());
        // The user body has "USER: @<username>", and a space follows the object id before the
        // ISSUE line.
        assertEquals("@" + me.getUsername() + " HAS REPORTED A USER:\nUSER: @" + ann.getUsername() + "\nOBJECT ID: "
                        + ann.getObjectId() + " \nISSUE: " + Configurations.userReportIssues[2],
                new JSONObject(mails.get(0)).getString("messageBody"));
    }

    @Test
    public void aSlowMailServerDoesNotHoldUpTheThanks() throws Exception {
        newUser("Ann Poster");
        ParseObject buzz = newBuzz("slow words", new ArrayList<>());
        newUser("Me Patient");

        ReportIssue screen = open(new Intent(RuntimeEnvironment.getApplication(), ReportIssue.class)
                .putExtra("objectID", buzz.getObjectId()).putExtra("isReportingBuzz", true));
        String mailPath = Configurations.PATH_TO_MAIL_PHP_FILE;
        // Port 0 picks a free port on loopback with a backlog of 1; nothing ever accepts or
        // replies, so a mail request to it just waits.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Configurations.PATH_TO_MAIL_PHP_FILE = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            // The tap must return and show the alert well within 10 seconds, even though the mail
            // request hangs.
            long tapped = System.currentTimeMillis();
            tapReason(screen, 1);
            assertTrue(System.currentTimeMillis() - tapped < 10000);   // the server never answers; the screen does not wait
            assertEquals("Thanks for letting us know. We'll check it out withint 24 hours.", latestAlertMessage());
        } finally {
            // The static mail URL is restored even if an assertion fails, so later tests mail
            // normally.
            Configurations.PATH_TO_MAIL_PHP_FILE = mailPath;
        }
        // One reported-by entry shows that the report is still saved while the mail never
        // completes.
        waitFor(() -> reportedBy(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId()).size() == 1);
    }

    @Test
    public void cancelClosesWithoutReporting() throws Exception {
        newUser("Ann Poster");
        ParseObject buzz = newBuzz("fine words", new ArrayList<>());
        newUser("Me Hesitant");

        ReportIssue screen = open(new Intent(RuntimeEnvironment.getApplication(), ReportIssue.class)
                .putExtra("objectID", buzz.getObjectId()).putExtra("isReportingBuzz", true));
        // Cancel finishes the screen with no mail, no reported-by entry and mustReload still
        // false.
        screen.findViewById(R.id.riCancelButton).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(Configurations.mustReload);
        assertTrue(mailsWith(buzz.getObjectId()).isEmpty());
        assertTrue(reportedBy(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId()).isEmpty());
    }
}
