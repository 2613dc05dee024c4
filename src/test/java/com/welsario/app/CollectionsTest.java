/*
 * Robolectric tests drive the Collections activity, with its my-collections and Discover tabs,
 * against a live Parse backend. open clears mustReload, builds the screen and waits for the hud to
 * hide. row finds a collection's row by object id and waits until the row's name is filled.
 * serverMembers reads the saved member list back. The tests create collections as different
 * logged-in users, then check list contents and order, row labels, and what Join, Unjoin and
 * Delete leave on the server.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.logIn;
import static com.welsario.app.TestSupport.tapAlert;
import static com.welsario.app.TestSupport.newCollection;
import static com.welsario.app.TestSupport.newUser;
import static com.welsario.app.TestSupport.unique;
import static com.welsario.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Collections: my collections, Discover with Join, Delete and Unjoin, Create (K1-K4). */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    /** The row of a collection in the screen's list, as its adapter builds it once the owner is fetched. */
    static View row(Collections screen, ParseObject coll) {
        ListView list = screen.findViewById(R.id.collCollectionsListView);
        // Returns null when the collection is not in the current tab's list, which the tests use
        // to prove a row has gone.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ParseObject) list.getAdapter().getItem(i)).getObjectId().equals(coll.getObjectId())) {
                View row = list.getAdapter().getView(i, null, list);
                TextView name = row.findViewById(R.id.ccollNameTxt);
                // Row text is filled after getView returns, so reading it straight away could see
                // an empty name.
                waitFor(() -> name.getText().length() > 0);
                return row;
            }
        }
        return null;
    }

    static Collections open() {
        Configurations.mustReload = false;
        Collections screen = Robolectric.buildActivity(Collections.class).setup().get();
        waitFor(() -> !Configurations.hud.isShowing());
        return screen;
    }

    /** The collection's members as saved on the server; null once it is deleted. */
    static List<String> serverMembers(ParseObject coll) {
        try {
            return ParseQuery.getQuery(Configurations.COLLECTIONS_CLASS_NAME).get(coll.getObjectId())
                    .getList(Configurations.COLLECTIONS_MEMBERS);
        } catch (ParseException e) {
            if (e.getCode() == ParseException.OBJECT_NOT_FOUND) { return null; }
            // Any other error is rethrown unchecked, so only a missing object reads as deleted.
            throw new RuntimeException(e);
        }
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myCollectionsListOwnAndJoinedOnesNewestFirst() throws Exception {
        ParseUser ann = newUser("Ann Owner");
        ParseUser cid = newUser("Cid Other");
        ParseUser me = newUser("Me Member");
        logIn(ann);
        // joined belongs to ann, with me as a member; NotMine has only ann; own is mine and is
        // created last.
        ParseObject joined = newCollection(unique("Joined"), ann.getObjectId(), me.getObjectId());
        newCollection(unique("NotMine"), ann.getObjectId());
        logIn(me);
        ParseObject own = newCollection(unique("Own"), me.getObjectId(), ann.getObjectId(), cid.getObjectId());

        Collections screen = open();
        ListView list = screen.findViewById(R.id.collCollectionsListView);
        // Only own and joined are listed, newest first, so own, made last, is item 0.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(own.getObjectId(), ((ParseObject) list.getAdapter().getItem(0)).getObjectId());

        View ownRow = row(screen, own);
        assertEquals(own.getString(Configurations.COLLECTIONS_NAME), text(ownRow, R.id.ccollNameTxt));
        assertEquals("About " + own.getString(Configurations.COLLECTIONS_NAME), text(ownRow, R.id.ccollDescriptionTxt));
        // The count leaves out the first id. own holds three ids (me, ann, cid) and shows 2
        // members; joined holds two and shows 1 members.
        assertEquals("2 members", text(ownRow, R.id.ccollMembersTxt));
        assertEquals("My own Collection", text(ownRow, R.id.ccollUserFullnameTxt));
        assertEquals("Delete", text(ownRow, R.id.ccollJoinDeleteButton));

        View joinedRow = row(screen, joined);
        assertEquals("1 members", text(joinedRow, R.id.ccollMembersTxt));
        assertEquals("by Ann Owner", text(joinedRow, R.id.ccollUserFullnameTxt));
        assertEquals("Unjoin", text(joinedRow, R.id.ccollJoinDeleteButton));
    }

    @Test
    public void aLongListRecyclesRowsAndScrollsWhileItReloads() throws Exception {
        ParseUser me = newUser("Me Scroller");
        // Ten collections make the list long enough that the last row starts below the screen.
        for (int i = 0; i < 10; i++) {
            newCollection(unique("Many"), me.getObjectId());
        }
        Collections screen = open();
        ListView list = screen.findViewById(R.id.collCollectionsListView);
        ParseObject first = (ParseObject) list.getAdapter().getItem(0);
        ParseObject last = (ParseObject) list.getAdapter().getItem(9);
        waitFor(() -> first.getParseUser(Configurations.COLLECTIONS_OWNER).isDataAvailable());
        // the last row, below the screen, is recycled for the first before its owner is fetched
        View recycled = list.getAdapter().getView(9, null, list);
        list.getAdapter().getView(0, recycled, list);
        // Waiting for the last owner lets that fetch finish after its row was reused for item 0.
        // The name must still be the first collection's and must not be overwritten by the late
        // fetch.
        waitFor(() -> last.getParseUser(Configurations.COLLECTIONS_OWNER).isDataAvailable());
        TestSupport.settle();
        assertEquals(first.getString(Configurations.COLLECTIONS_NAME), text(recycled, R.id.ccollNameTxt));
        // Tapping the reused row opens details for the collection the row now shows, passing that
        // collection's id as objectID.
        recycled.findViewById(R.id.ccollCellLayout).performClick();
        assertEquals(first.getObjectId(), shadowOf(screen).getNextStartedActivity().getStringExtra("objectID"));

        screen.findViewById(R.id.collYourCollectionsButton).performClick();
        // Scrolling while the tab reloads must still end with exactly ten items.
        list.scrollListBy(list.getHeight());
        waitFor(() -> !Configurations.hud.isShowing());
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void discoverListsOthersCollectionsAndJoinAddsMe() throws Exception {
        ParseUser ann = newUser("Ann Owner");
        ParseUser me = newUser("Me Joiner");
        // mine is my own collection; Open belongs to ann, with only her as a member.
        ParseObject mine = newCollection(unique("Mine"), me.getObjectId());
        logIn(ann);
        ParseObject coll = newCollection(unique("Open"), ann.getObjectId());
        logIn(me);

        Collections screen = open();
        // switching tab while my collections still load
        screen.findViewById(R.id.collYourCollectionsButton).performClick();
        screen.findViewById(R.id.collDiscoverButton).performClick();
        waitFor(() -> !Configurations.hud.isShowing());
        // Discover leaves out my own collection and offers Join on ann's.
        assertNull(row(screen, mine));
        View row = row(screen, coll);
        assertEquals("Join", text(row, R.id.ccollJoinDeleteButton));

        // Join adds me after ann on the server and drops the row from Discover. Back on my tab,
        // the same collection then shows Unjoin.
        row.findViewById(R.id.ccollJoinDeleteButton).performClick();
        waitFor(() -> !Configurations.hud.isShowing() && row(screen, coll) == null);
        assertEquals(Arrays.asList(ann.getObjectId(), me.getObjectId()), serverMembers(coll));

        screen.findViewById(R.id.collYourCollectionsButton).performClick();
        waitFor(() -> !Configurations.hud.isShowing());
        assertEquals("Unjoin", text(row(screen, coll), R.id.ccollJoinDeleteButton));
    }

    @Test
    public void unjoinRemovesMeAndDeleteRemovesMyCollection() throws Exception {
        ParseUser ann = newUser("Ann Owner");
        ParseUser me = newUser("Me Leaver");
        logIn(ann);
        ParseObject joined = newCollection(unique("Joined"), ann.getObjectId(), me.getObjectId());
        logIn(me);
        ParseObject own = newCollection(unique("Own"), me.getObjectId(), ann.getObjectId());

        Collections screen = open();
        // Unjoin asks for no confirmation: the row goes and only ann is left as a member.
        row(screen, joined).findViewById(R.id.ccollJoinDeleteButton).performClick();
        waitFor(() -> !Configurations.hud.isShowing() && row(screen, joined) == null);
        assertEquals(java.util.Collections.singletonList(ann.getObjectId()), serverMembers(joined));

        // Delete asks first. Confirming removes the object from the server and empties my list.
        row(screen, own).findViewById(R.id.ccollJoinDeleteButton).performClick();
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !Configurations.hud.isShowing() && ((ListView) screen.findViewById(R.id.collCollectionsListView)).getAdapter().getCount() == 0);
        assertNull(serverMembers(own));
    }

    @Test
    public void createSaysComingSoon() throws Exception {
        newUser("Me Creator");
        Collections screen = open();
        screen.findViewById(R.id.collCreateButton).performClick();
        // The expected toast text ends with a space.
        assertEquals("Coming Soon. ", ShadowToast.getTextOfLatestToast());
    }
}
