package com.welsario.app;

import static com.welsario.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    ParseUser me, bea, cy;
    ParseObject myBuzz;

    /** Bea likes, replies to and rebuzzes my buzz through Configurations.sendPushNotification, then Cy follows me
     * (the row Account's follow button saves); one row of Bea's goes to Cy. Ends logged in as me. */
    void receiveNotifications() throws Exception {
        cy = newUser("Cy Sender");
        me = newUser("Ann Receiver");
        myBuzz = newBuzz("my buzz about the sea", new ArrayList<>());
        bea = newUser("Bea Sender");
        String[] types = {"like", "reply", "rebuzz"};
        for (int i = 0; i < types.length; i++) {
            // Bea, the newest user, is logged in while these are sent.
            Configurations.sendPushNotification(myBuzz, Configurations.BUZZ_USER_POINTER,
                    "Bea Sender " + types[i] + "\nsecond line", types[i], RuntimeEnvironment.getApplication());
            // The lambda needs an effectively final copy of i + 1.
            int count = i + 1;
            // Each send must reach the server before the next one, which keeps the order like,
            // reply, rebuzz that the newest-first test depends on.
            waitForServer(() -> received(me).size() == count);
        }
        // This notification goes to Cy, not to me, so my list must leave it out.
        ParseObject toCy = new ParseObject(Configurations.NOTIFICATIONS_CLASS_NAME);
        toCy.put(Configurations.NOTIFICATIONS_TEXT, "Bea Sender started to follow you");
        toCy.put(Configurations.NOTIFICATIONS_CURRENT_USER, bea);
        toCy.put(Configurations.NOTIFICATIONS_OTHER_USER, cy);
        toCy.put(Configurations.NOTIFICATIONS_PUSH_TYPE, "follow");
        toCy.save();
        logIn(cy);
        // It is saved while Cy is logged in, so its current user is Cy.
        ParseObject follow = new ParseObject(Configurations.NOTIFICATIONS_CLASS_NAME);
        follow.put(Configurations.NOTIFICATIONS_TEXT, "Cy Sender started to follow you");
        follow.put(Configurations.NOTIFICATIONS_CURRENT_USER, ParseUser.getCurrentUser());
        follow.put(Configurations.NOTIFICATIONS_OTHER_USER, me);
        follow.put(Configurations.NOTIFICATIONS_PUSH_TYPE, "follow");
        follow.save();
        // logIn returns the user, which replaces me for the later queries and assertions.
        me = logIn(me);
    }

    static List<ParseObject> received(ParseUser user) throws Exception {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME);
        // A notification counts as received by a user when that user is its other user.
        query.whereEqualTo(Configurations.NOTIFICATIONS_OTHER_USER, user);
        return query.find();
    }

    static Notifications open() {
        Notifications screen = Robolectric.buildActivity(Notifications.class).setup().get();
        waitFor(() -> !Configurations.hud.isShowing());
        return screen;
    }

    static ListView list(Notifications n) { return n.findViewById(R.id.nNotificationsListView); }

    /** The row of position i once its sender (and buzz) are loaded. */
    static View row(Notifications n, int i, boolean withBuzz) {
        // A null convertView makes the adapter inflate a new row.
        View row = list(n).getAdapter().getView(i, null, list(n));
        waitFor(() -> ((TextView) row.findViewById(R.id.cnNotificationTxt)).getText().length() > 0
                && (!withBuzz || ((TextView) row.findViewById(R.id.cnBuzzTxt)).getText().length() > 0));
        return row;
    }

    static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    static int icon(View row) {
        // The shadow gives the resource id the drawable was made from, so it can be compared with
        // the R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.cnTypeIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheNotificationsIReceivedNewestFirst() throws Exception {
        receiveNotifications();
        Notifications n = open();
        List<String> types = new ArrayList<>();
        for (int i = 0; i < list(n).getAdapter().getCount(); i++) {
            types.add(((ParseObject) list(n).getAdapter().getItem(i)).getString(Configurations.NOTIFICATIONS_PUSH_TYPE));
        }
        // The follow was created last and comes first; the Bea-to-Cy row does not appear.
        assertEquals(Arrays.asList("follow", "rebuzz", "reply", "like"), types);
    }

    @Test
    public void rowShowsFirstLineTypeIconAndTheBuzz() throws Exception {
        receiveNotifications();
        Notifications n = open();
        View follow = row(n, 0, false);
        assertEquals("Cy Sender started to follow you", text(follow, R.id.cnNotificationTxt));
        assertEquals(R.drawable.follow_icon, icon(follow));
        // A follow refers to no buzz, so the buzz text stays empty.
        assertEquals("", text(follow, R.id.cnBuzzTxt));
        View rebuzz = row(n, 1, true);
        assertEquals(R.drawable.rebuzzed_butt, icon(rebuzz));
        View reply = row(n, 2, true);
        assertEquals(R.drawable.reply_butt_full, icon(reply));
        View like = row(n, 3, true);
        // Only the first line of "Bea Sender like\nsecond line" is shown.
        assertEquals("Bea Sender like", text(like, R.id.cnNotificationTxt));
        assertEquals(R.drawable.liked_butt, icon(like));
        assertEquals("my buzz about the sea", text(like, R.id.cnBuzzTxt));

        // a scroll reuses the like's row for Cy's follow, whose sender is not loaded yet, and at once for the like
        Notifications loading = Robolectric.buildActivity(Notifications.class).create().get(); // no row drawn yet
        waitFor(() -> !Configurations.hud.isShowing() && list(loading).getAdapter() != null);
        View reused = row(loading, 3, true);
        // Drawing Cy's follow into the like's view starts a load of Cy; the like is then drawn
        // back into the same view before that load finishes.
        list(loading).getAdapter().getView(0, reused, list(loading));
        list(loading).getAdapter().getView(3, reused, list(loading));
        ParseObject cyFollow = (ParseObject) list(loading).getAdapter().getItem(0);
        // Once Cy's data is available, settle() lets the pending callbacks run.
        waitFor(() -> cyFollow.getParseUser(Configurations.NOTIFICATIONS_CURRENT_USER).isDataAvailable());
        settle();
        // The late result for the follow must not overwrite the like that the view now shows.
        assertEquals("Bea Sender like", text(reused, R.id.cnNotificationTxt));
        assertEquals(R.drawable.liked_butt, icon(reused));

        logIn(bea); // Home and Account save a rebuzz as "reWelsario", BuzzDetails and CollectionDetails as "reskrall"
        // Both spellings of a rebuzz must get the rebuzz icon.
        for (String type : new String[]{"reWelsario", "reskrall"}) {
            // The expected count is taken before sending, so the wait knows when this one has
            // arrived.
            int count = received(me).size() + 1;
            Configurations.sendPushNotification(myBuzz, Configurations.BUZZ_USER_POINTER,
                    "Bea Sender " + type, type, RuntimeEnvironment.getApplication());
            waitForServer(() -> received(me).size() == count);
        }
        me = logIn(me);
        Notifications again = open();
        // The two newest rows are the two just sent.
        assertEquals(R.drawable.rebuzzed_butt, icon(row(again, 0, true)));
        assertEquals(R.drawable.rebuzzed_butt, icon(row(again, 1, true)));
    }

    @Test
    public void tapsOpenTheFollowersProfileOrTheBuzz() throws Exception {
        receiveNotifications();
        Notifications n = open();
        View follow = row(n, 0, false);
        list(n).performItemClick(follow, 0, 0);
        waitFor(() -> shadowOf(n).peekNextStartedActivity() != null);
        Intent account = shadowOf(n).getNextStartedActivity();
        assertEquals(Account.class.getName(), account.getComponent().getClassName());
        assertEquals(cy.getUsername(), account.getStringExtra("uUsername"));
        // The follower is not the logged-in user, so isCurrentUser is false.
        assertFalse(account.getBooleanExtra("isCurrentUser", false));

        View like = row(n, 3, true);
        list(n).performItemClick(like, 3, 3);
        waitFor(() -> shadowOf(n).peekNextStartedActivity() != null);
        Intent details = shadowOf(n).getNextStartedActivity();
        assertEquals(BuzzDetails.class.getName(), details.getComponent().getClassName());
        // Tapping the like row opens BuzzDetails for my buzz, passed as "objectID".
        assertEquals(myBuzz.getObjectId(), details.getStringExtra("objectID"));

        // The avatar button opens Account for the sender, Bea, and the test reads the started
        // intent without waiting.
        like.findViewById(R.id.cnAvatarButton).performClick();
        Intent sender = shadowOf(n).getNextStartedActivity();
        assertEquals(Account.class.getName(), sender.getComponent().getClassName());
        assertEquals(bea.getUsername(), sender.getStringExtra("uUsername"));
    }
}
