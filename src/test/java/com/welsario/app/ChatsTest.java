/*
 * Tests the Chats inbox, and the NewMessage picker it opens, against the Parse backend. Chat rows
 * are produced by sending real messages through MessagesTest's Messages screen, so they carry the
 * same fields the app writes. Because write changes the session user, each test logs in as the
 * viewing user before opening the inbox. Helpers open the inbox, return a row once it is filled
 * and tap rows through performItemClick.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    /**
     * The HUD is hidden once the chats query has returned.
     */
    static Chats open() {
        Chats chats = Robolectric.buildActivity(Chats.class).setup().get();
        waitFor(() -> !Configurations.hud.isShowing());
        return chats;
    }

    static ListView list(Chats c) { return c.findViewById(R.id.chatsChatsListView); }

    /** from writes text to to through the Messages screen; ends logged in as from. */
    static void write(ParseUser from, ParseUser to, String text) throws Exception {
        logIn(from);
        Messages m = MessagesTest.open(to.getObjectId());
        MessagesTest.send(m, text, MessagesTest.chatID(from, to));
    }

    /** The row of position i once its users are loaded. */
    static View row(Chats c, int i) {
        // With no convertView, getView inflates a new row. Its last-message text stays empty until
        // the row is bound, which makes it the readiness signal.
        View row = list(c).getAdapter().getView(i, null, list(c));
        waitFor(() -> ((TextView) row.findViewById(R.id.cchatLastMessageTxt)).getText().length() > 0);
        return row;
    }

    static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /**
     * Both the position and the item id passed are i.
     */
    static void tap(Chats c, int i) { list(c).performItemClick(row(c, i), i, i); }

    @Test
    public void inboxListsMyChatsNewestFirstWithTheUnreadBadge() throws Exception {
        ParseUser cy = newUser("Cy Inbox");
        ParseUser bea = newUser("Bea Inbox");
        ParseUser me = newUser("Ann Inbox");
        write(bea, me, "hi ann");
        write(bea, me, "second hi");
        write(me, cy, "hello cy");
        ParseObject deleted = new ParseObject(Configurations.CHATS_CLASS_NAME);
        // The ID pairs me with a unique suffix so it can never match a real two-user chat.
        deleted.put(Configurations.CHATS_ID, me.getObjectId() + unique("x"));
        deleted.put(Configurations.CHATS_SENDER, ParseUser.getCurrentUser());
        deleted.put(Configurations.CHATS_RECEIVER, cy);
        deleted.put(Configurations.CHATS_LAST_MESSAGE, "deleted chat");
        deleted.put(Configurations.CHATS_UNREAD_MESSAGES, 0);
        // With me in deletedBy this chat is left out, so the adapter counts 2, not 3.
        deleted.put(Configurations.CHATS_DELETED_BY, ids(me.getObjectId()));
        deleted.save();

        Chats c = open();
        assertEquals(View.INVISIBLE, c.findViewById(R.id.chatsNoResultTxt).getVisibility());
        assertEquals(2, list(c).getAdapter().getCount());
        View sent = row(c, 0);
        assertTrue(text(sent, R.id.cchatUsernameTxt).startsWith("Cy Inbox @" + cy.getUsername() + " \u2022"));
        assertEquals("@" + me.getUsername() + " \u2022\u00a0hello cy", text(sent, R.id.cchatLastMessageTxt));
        assertEquals(View.INVISIBLE, sent.findViewById(R.id.cchatUnreadTxt).getVisibility());
        View received = row(c, 1);
        assertTrue(text(received, R.id.cchatUsernameTxt).startsWith("Bea Inbox @" + bea.getUsername() + " \u2022"));
        assertEquals("@" + bea.getUsername() + " \u2022\u00a0second hi", text(received, R.id.cchatLastMessageTxt));
        assertEquals(View.VISIBLE, received.findViewById(R.id.cchatUnreadTxt).getVisibility());
        assertEquals("2", text(received, R.id.cchatUnreadTxt));

        // a scroll reuses Bea's row for the chat with Cy, whose users are not loaded yet, and at once for Bea's
        Chats loading = Robolectric.buildActivity(Chats.class).create().start().get(); // no row drawn yet
        waitFor(() -> !Configurations.hud.isShowing() && list(loading).getAdapter() != null);
        // The same row view is bound first to Cy's chat, whose users are still loading, and then
        // to Bea's. After Cy's load completes the row must still show Bea's text and badge, so the
        // later bind wins.
        View reused = row(loading, 1);
        list(loading).getAdapter().getView(0, reused, list(loading));
        list(loading).getAdapter().getView(1, reused, list(loading));
        ParseObject cyChat = (ParseObject) list(loading).getAdapter().getItem(0);
        // Waiting for Cy's receiver data and then settling lets any late callback for the first
        // bind run before the row is checked.
        waitFor(() -> cyChat.getParseUser(Configurations.CHATS_RECEIVER).isDataAvailable());
        settle();
        assertEquals("@" + bea.getUsername() + " \u2022\u00a0second hi", text(reused, R.id.cchatLastMessageTxt));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.cchatUnreadTxt).getVisibility());
    }

    @Test
    public void noChatsShowsTheEmptyText() throws Exception {
        newUser("Ann Lonely");
        Chats c = open();
        assertEquals(View.VISIBLE, c.findViewById(R.id.chatsNoResultTxt).getVisibility());
    }

    @Test
    public void openingAChatAsItsReceiverClearsTheUnreadCount() throws Exception {
        ParseUser bea = newUser("Bea Open");
        ParseUser me = newUser("Ann Open");
        write(bea, me, "read me");
        logIn(me);
        Chats c = open();
        tap(c, 0);
        waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
        Intent messages = shadowOf(c).getNextStartedActivity();
        assertEquals(Messages.class.getName(), messages.getComponent().getClassName());
        assertEquals(bea.getObjectId(), messages.getStringExtra("userID"));
        // Polled through waitForServer because the reset is saved in the background.
        waitForServer(() -> MessagesTest.chatRow(MessagesTest.chatID(me, bea)).getInt(Configurations.CHATS_UNREAD_MESSAGES) == 0);
    }

    @Test
    public void aChatWithSomeoneWhoBlockedMeDoesNotOpen() throws Exception {
        ParseUser cy = newUser("Cy Blocker");
        ParseUser me = newUser("Ann Blocked");
        write(me, cy, "hello?");
        // logIn returns the logged-in user, so the block is saved from Cy's own session.
        ParseUser blocker = logIn(cy);
        blocker.put(Configurations.USER_HAS_BLOCKED, ids(me.getObjectId()));
        blocker.save();
        logIn(me);
        Chats c = open();
        tap(c, 0);
        waitFor(() -> ("@" + cy.getUsername() + " has blocked you!").equals(latestAlertMessage()));
        assertNull(shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void newMessagePicksAUserAndOpensTheChat() throws Exception {
        String name = unique("Pen");
        ParseUser bea = newUser(name + " Bea");
        ParseUser cy = newUser(name + " Cy");
        ParseUser me = newUser(name + " Ann");
        logIn(cy).put(Configurations.USER_HAS_BLOCKED, ids(me.getObjectId()));
        ParseUser.getCurrentUser().save();
        logIn(me);

        Chats c = open();
        c.findViewById(R.id.chatsNewMessageButton).performClick();
        Intent pick = shadowOf(c).getNextStartedActivity();
        assertEquals(NewMessage.class.getName(), pick.getComponent().getClassName());
        NewMessage n = Robolectric.buildActivity(NewMessage.class, pick).setup().get();
        waitFor(() -> !Configurations.hud.isShowing());
        EditText search = n.findViewById(R.id.nmSearchTxt);
        // Searching "@" plus the shared name prefix returns the other two users in this order, but
        // not me.
        search.setText("@" + name);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !Configurations.hud.isShowing());
        ListView users = n.findViewById(R.id.nmUsersListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            View row = users.getAdapter().getView(i, null, users);
            names.add(((TextView) row.findViewById(R.id.cnmUsernameTxt)).getText().toString());
        }
        assertEquals(Arrays.asList("@" + bea.getUsername(), "@" + cy.getUsername()), names);

        // Picking the user who blocked me only alerts; picking Bea starts Messages with her ID and
        // closes the picker.
        users.performItemClick(users.getAdapter().getView(1, null, users), 1, 1);
        assertEquals("@" + cy.getUsername() + " has blocked you.", latestAlertMessage());
        assertNull(shadowOf(n).getNextStartedActivity());

        users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
        Intent chat = shadowOf(n).getNextStartedActivity();
        assertEquals(Messages.class.getName(), chat.getComponent().getClassName());
        assertEquals(bea.getObjectId(), chat.getStringExtra("userID"));
        assertTrue(n.isFinishing());
    }
}
