/*
 * Checks that ad slots stay harmless when no ad is served. The Games and Wallet screens are
 * launched, given two seconds of main-looper time for their interstitial requests to fail, and
 * must stay open with no dialog shown. The Collections and Chats lists are seeded with four rows
 * each so the fourth row carries a banner view, which must stay empty while the row's own content
 * still loads. Robolectric's ShadowLog records app logging, and that is how the test sees the
 * interstitial failure.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubView;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * True only when some entry under tag has exactly this message; the match uses equals, so a
     * message with extra text does not count.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) { return true; }
        }
        return false;
    }

    @Test
    public void interstitialsOfGamesAndWalletGetNoFillAndShowNothing() throws Exception {
        Games games = Robolectric.buildActivity(Games.class).setup().get();
        // Advances the paused main looper by two seconds so the posted ad callbacks run before the
        // log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(logged("TAG", "onInterstitialFailed: No ads found."));
        assertFalse(games.isFinishing());

        // A player record must exist before WalletActivity is built.
        TestSupport.newPlayer(RuntimeEnvironment.getApplication(), 10);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(wallet.isFinishing());
        // No dialog was raised by the failed interstitial.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannerRowsOfChatsAndCollectionsGetNoFillAndTheRowsStillShow() throws Exception {
        ParseUser me = TestSupport.newUser("Banner Tester");
        // Four collections so that position 3 exists; the fourth row is the one checked for a
        // banner.
        for (int i = 0; i < 4; i++) {
            TestSupport.newCollection(TestSupport.unique("Banner collection "), me.getObjectId());
        }
        for (int i = 0; i < 4; i++) {
            ParseUser other = TestSupport.newUser("Banner Friend " + i);
            // Restores me as the session user before each chat is saved.
            TestSupport.logIn(me);
            ParseObject chat = new ParseObject(Configurations.CHATS_CLASS_NAME);
            String myID = me.getObjectId(), userID = other.getObjectId();
            // The chat ID joins both object IDs with the smaller one first, so either user derives
            // the same ID; for example "b1" and "a9" give "a9b1" in either order.
            chat.put(Configurations.CHATS_ID, myID.compareTo(userID) < 0 ? myID + userID : userID + myID);
            chat.put(Configurations.CHATS_SENDER, other);
            chat.put(Configurations.CHATS_RECEIVER, me);
            chat.put(Configurations.CHATS_LAST_MESSAGE, "Hello " + i);
            chat.put(Configurations.CHATS_UNREAD_MESSAGES, 1);
            chat.put(Configurations.CHATS_DELETED_BY, new ArrayList<String>());
            chat.save();
        }

        Collections collections = Robolectric.buildActivity(Collections.class).setup().get();
        ListView collectionRows = collections.findViewById(R.id.collCollectionsListView);
        // Polls until the adapter holds all four rows, since the collections query finishes after
        // setup returns.
        TestSupport.waitFor(() -> collectionRows.getAdapter() != null && collectionRows.getAdapter().getCount() == 4);
        View fourthCollection = collectionRows.getAdapter().getView(3, null, collectionRows);
        AdView collectionBanner = fourthCollection.findViewById(R.id.adapter_adview);
        // Zero children means the banner received no ad content.
        assertEquals(0, collectionBanner.getChildCount());

        Chats chats = Robolectric.buildActivity(Chats.class).setup().get();
        ListView chatRows = chats.findViewById(R.id.chatsChatsListView);
        TestSupport.waitFor(() -> chatRows.getAdapter() != null && chatRows.getAdapter().getCount() == 4);
        View fourthChat = chatRows.getAdapter().getView(3, null, chatRows);
        MoPubView chatBanner = fourthChat.findViewById(R.id.banner_mopubview);
        assertEquals(View.VISIBLE, chatBanner.getVisibility());
        assertEquals(0, chatBanner.getChildCount());
        // The fourth chat row still fills its last-message text even though its banner is empty.
        TestSupport.waitFor(() -> ((android.widget.TextView) fourthChat.findViewById(R.id.cchatLastMessageTxt)).getText().toString().contains("Hello"));

        assertNull(TestSupport.latestAlert());
        assertFalse(collections.isFinishing());
        assertFalse(chats.isFinishing());
    }
}
