/*
 * Robolectric tests of the Messages chat screen against the Parse server. Sending must show the
 * message, clear the input, keep a single Chats row per pair of users and push a chat notification
 * to the receiver; blank input or an unknown user must send nothing. open starts the screen for
 * the other user's id and waits for Configurations.hud to hide, and send types, taps and polls the
 * server until the row's last message matches. chatID builds the row key the screen is expected to
 * use. The tests expect the most recently created user to be the one logged in, and logIn switches
 * sides.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /** Opens the chat with userID as the logged-in user and waits for its messages. */
    static Messages open(String userID) {
        // The "userID" extra names the other side of the chat.
        Messages m = Robolectric.buildActivity(Messages.class, new Intent().putExtra("userID", userID)).setup().get();
        // The HUD hides once loading ends, so shown() then sees the loaded messages.
        waitFor(() -> !Configurations.hud.isShowing());
        return m;
    }

    static String chatID(ParseUser a, ParseUser b) {
        String x = a.getObjectId(), y = b.getObjectId();
        // The two ids are joined in ascending order, so both users get the same key: "b2" and "a1"
        // give "a1b2" in either order.
        return x.compareTo(y) < 0 ? x + y : y + x;
    }

    static ParseObject chatRow(String chatID) throws Exception {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME);
        query.whereEqualTo(Configurations.CHATS_ID, chatID);
        List<ParseObject> rows = query.find();
        // Each pair has at most one row; a second row would mean the chat was duplicated.
        assertTrue(rows.size() <= 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Types and sends a message, and waits until the Chats row holds it. */
    static void send(Messages m, String text, String chatID) {
        ((EditText) m.findViewById(R.id.msgMessageTxt)).setText(text);
        m.findViewById(R.id.msgSendButton).performClick();
        // The row is fetched again on each poll until it exists and holds this text as its last
        // message.
        waitForServer(() -> chatRow(chatID) != null && text.equals(chatRow(chatID).getString(Configurations.CHATS_LAST_MESSAGE)));
    }

    static List<String> shown(Messages m) {
        ListView list = m.findViewById(R.id.msgMessagesListView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a ParseObject with the text in its "message" field.
            texts.add(((ParseObject) list.getAdapter().getItem(i)).getString("message"));
        }
        return texts;
    }

    @Test
    public void sendingShowsTheMessageKeepsTheChatRowAndPushesAChat() throws Exception {
        ParseUser bea = newUser("Bea Talk");
        // Bea gets an installation so that pushes to her are recorded.
        addInstallation(bea.getObjectId());
        ParseUser me = newUser("Ann Talk");
        String chatID = chatID(me, bea);

        Messages m = open(bea.getObjectId());
        assertEquals("Bea Talk", ((TextView) m.findViewById(R.id.msgTitleTxt)).getText().toString());
        assertEquals(0, shown(m).size());
        send(m, "hello bea", chatID);
        assertEquals(Arrays.asList("hello bea"), shown(m));
        assertEquals("", ((EditText) m.findViewById(R.id.msgMessageTxt)).getText().toString());
        send(m, "are you there", chatID);

        ParseObject chat = chatRow(chatID);
        assertEquals(me.getObjectId(), chat.getParseUser(Configurations.CHATS_SENDER).getObjectId());
        assertEquals(bea.getObjectId(), chat.getParseUser(Configurations.CHATS_RECEIVER).getObjectId());
        // Two messages from me with no reply count 2 unread.
        assertEquals(2, chat.getInt(Configurations.CHATS_UNREAD_MESSAGES));
        assertEquals(0, chat.getList(Configurations.CHATS_DELETED_BY).size());
        // Each message sends one push; the second has the chat type and the text "sender name:
        // message".
        waitForServer(() -> pushesTo(bea.getObjectId()).size() == 2);
        assertTrue(pushesTo(bea.getObjectId()).get(1).contains("\"pushType\":\"chat\""));
        assertTrue(pushesTo(bea.getObjectId()).get(1).contains("Ann Talk: are you there"));
    }

    @Test
    public void theOtherSideSeesTheMessagesInOrderAndItsReplyRestartsTheUnreadCount() throws Exception {
        ParseUser bea = newUser("Bea Reply");
        ParseUser me = newUser("Ann Reply");
        String chatID = chatID(me, bea);
        Messages mine = open(bea.getObjectId());
        send(mine, "one", chatID);
        send(mine, "two", chatID);

        // The test switches to Bea, whose screen must find the same row through the sorted key.
        logIn(bea);
        Messages hers = open(me.getObjectId());
        assertEquals("Ann Reply", ((TextView) hers.findViewById(R.id.msgTitleTxt)).getText().toString());
        assertEquals(Arrays.asList("one", "two"), shown(hers));
        send(hers, "three", chatID);
        ParseObject chat = chatRow(chatID);
        assertEquals(bea.getObjectId(), chat.getParseUser(Configurations.CHATS_SENDER).getObjectId());
        assertEquals(me.getObjectId(), chat.getParseUser(Configurations.CHATS_RECEIVER).getObjectId());
        // Her reply makes her the sender and the receiver me, and the unread count starts again at
        // 1.
        assertEquals(1, chat.getInt(Configurations.CHATS_UNREAD_MESSAGES));
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        ParseUser bea = newUser("Bea Empty");
        ParseUser me = newUser("Ann Empty");
        Messages m = open(bea.getObjectId());
        ((EditText) m.findViewById(R.id.msgMessageTxt)).setText("   ");
        m.findViewById(R.id.msgSendButton).performClick();
        // Whitespace-only input is ignored and the send button stays enabled.
        assertTrue(m.findViewById(R.id.msgSendButton).isEnabled());
        assertEquals(0, shown(m).size());
        assertNull(chatRow(chatID(me, bea)));
    }

    @Test
    public void anUnknownUserGivesAnAlertAndNothingIsSent() throws Exception {
        ParseUser me = newUser("Ann Unknown");
        Messages m = open("nosuchuser");
        assertNotNull(latestAlertMessage());
        ((EditText) m.findViewById(R.id.msgMessageTxt)).setText("anyone?");
        m.findViewById(R.id.msgSendButton).performClick();
        assertEquals(0, shown(m).size());
        ParseQuery<ParseObject> mine = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME);
        mine.whereEqualTo(Configurations.CHATS_SENDER, me);
        // The check counts rows by sender, since with no second user there is no chat key to
        // query.
        assertEquals(0, mine.count());
    }
}
