/*
 * Robolectric tests drive the CollectionMembers activity against a live Parse backend and check
 * both what the screen shows and what the server holds afterwards. Each test builds users,
 * collections and buzzes through TestSupport, logging in as whoever must create each record. It
 * then opens the screen with open, filters it with search and taps the row buttons that button
 * finds. serverList re-reads one list column so waitFor can poll until background saves arrive.
 * Configurations.mustReload, mustDismiss and hud are static and shared across screens, so open
 * clears both flags before each screen is built.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.latestAlertMessage;
import static com.welsario.app.TestSupport.logIn;
import static com.welsario.app.TestSupport.newBuzz;
import static com.welsario.app.TestSupport.newCollection;
import static com.welsario.app.TestSupport.newUser;
import static com.welsario.app.TestSupport.unique;
import static com.welsario.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseException;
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

/** CollectionMembers: members, search, Add and Remove, Done and Back (K12, K13). */
@RunWith(RobolectricTestRunner.class)
public class CollectionMembersTest {

    /**
     * Both flags are cleared first so later assertions see only what this screen set. The
     * isEditingMembers extra is added only when true; for false it is left out entirely rather
     * than stored as false.
     */
    static CollectionMembers open(ParseObject coll, boolean isEditingMembers) {
        Configurations.mustReload = false;
        Configurations.mustDismiss = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionMembers.class);
        intent.putExtra("objectID", coll.getObjectId());
        if (isEditingMembers) { intent.putExtra("isEditingMembers", true); }
        // setup() takes the activity through create, start and resume, so the returned screen is
        // already resumed and visible.
        return Robolectric.buildActivity(CollectionMembers.class, intent).setup().get();
    }

    static void search(CollectionMembers screen, String text) {
        EditText field = screen.findViewById(R.id.cmSearchEditText);
        field.setText(text);
        // Firing the search editor action does what the keyboard's search key does. Callers read
        // the adapter right after this returns, so waiting for the hud to hide is what lets them
        // see the results.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !Configurations.hud.isShowing());
    }

    static ListView list(CollectionMembers screen) {
        return screen.findViewById(R.id.cmMembersListView);
    }

    /** The Add/Remove button of a listed user's row. */
    static Button button(CollectionMembers screen, ParseUser user) {
        ListView list = list(screen);
        // Rows are matched by object id. A null convertView makes getView build a fresh row, so
        // the button's label reflects the item's current state. Returns null when the user is not
        // listed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ParseUser) list.getAdapter().getItem(i)).getObjectId().equals(user.getObjectId())) {
                return list.getAdapter().getView(i, null, list).findViewById(R.id.cfFollowButton);
            }
        }
        return null;
    }

    static List<String> serverList(String className, String objectId, String column) {
        try {
            // Any ParseException, including a missing object, is rethrown unchecked, so callers
            // need no try block.
            return ParseQuery.getQuery(className).get(objectId).getList(column);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void editingListsMembersAndMeWithoutAButton() throws Exception {
        ParseUser ann = newUser("Ann Member");
        ParseUser me = newUser("Me Owner");
        // Member ids are passed in order. The server checks below compare lists in that same
        // order, with new members appended at the end.
        ParseObject coll = newCollection(unique("Crew"), me.getObjectId(), ann.getObjectId());

        CollectionMembers screen = open(coll, true);
        // In editing mode Done is hidden and Back is the way out.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cmDoneButton).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cmBackButton).getVisibility());
        // The member list loads in the background, so the test waits until both me and ann have
        // rows before it reads any buttons.
        waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == 2);
        // me's row has its button hidden, while ann, a member, shows Remove.
        assertEquals(View.INVISIBLE, button(screen, me).getVisibility());
        assertEquals("Remove", button(screen, ann).getText().toString());
        assertFalse(Configurations.hud.isShowing());

        // Back both finishes the screen and raises the shared mustDismiss flag.
        screen.findViewById(R.id.cmBackButton).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(Configurations.mustDismiss);
    }

    @Test
    public void searchThenAddAndRemoveUpdateMembersUsersAndBuzzes() throws Exception {
        // A unique family prefix makes the search match only this run's cid and ann, which is why
        // exactly two rows come back.
        String family = unique("Zq");
        ParseUser cid = newUser(family + " Cid");
        ParseObject cidBuzz = newBuzz("cid posts", new ArrayList<>());
        ParseUser ann = newUser(family + " Ann");
        ParseUser me = newUser("Me Owner");
        ParseObject coll = newCollection(unique("Crew"), me.getObjectId(), ann.getObjectId());
        // ann is logged in so her own user record can be saved with the collection id. Her buzz is
        // then created already tagged with the collection, while cid's buzz starts untagged.
        logIn(ann);
        ann.put(Configurations.USER_IN_COLLECTIONS, new ArrayList<>(Arrays.asList(coll.getObjectId())));
        ann.save();
        ParseObject annBuzz = newBuzz("ann posts", Arrays.asList(coll.getObjectId()));
        logIn(me);

        CollectionMembers screen = open(coll, true);
        // Searching with the upper-cased prefix checks that the match ignores case.
        search(screen, family.toUpperCase());
        assertEquals(2, list(screen).getAdapter().getCount());
        Button add = button(screen, cid);
        Button remove = button(screen, ann);
        assertEquals("Add", add.getText().toString());
        assertEquals("Remove", remove.getText().toString());

        // The label flips to Remove and mustReload is raised at once. The three server lists are
        // then polled because the saves run in the background.
        add.performClick();
        assertEquals("Remove", add.getText().toString());
        assertTrue(Configurations.mustReload);
        // Adding appends cid after the existing members, tags cid's user record with the
        // collection and tags his buzz too.
        waitFor(() -> serverList(Configurations.COLLECTIONS_CLASS_NAME, coll.getObjectId(), Configurations.COLLECTIONS_MEMBERS)
                .equals(Arrays.asList(me.getObjectId(), ann.getObjectId(), cid.getObjectId())));
        waitFor(() -> serverList(Configurations.USER_CLASS_NAME, cid.getObjectId(), Configurations.USER_IN_COLLECTIONS)
                .equals(Arrays.asList(coll.getObjectId())));
        waitFor(() -> serverList(Configurations.BUZZ_CLASS_NAME, cidBuzz.getObjectId(), Configurations.BUZZ_IN_COLLECTIONS)
                .equals(Arrays.asList(coll.getObjectId())));

        // Remove undoes each of those writes for ann: she leaves the member list, and both her
        // user's collection list and her buzz's list end up empty.
        remove.performClick();
        assertEquals("Add", remove.getText().toString());
        waitFor(() -> serverList(Configurations.COLLECTIONS_CLASS_NAME, coll.getObjectId(), Configurations.COLLECTIONS_MEMBERS)
                .equals(Arrays.asList(me.getObjectId(), cid.getObjectId())));
        waitFor(() -> serverList(Configurations.USER_CLASS_NAME, ann.getObjectId(), Configurations.USER_IN_COLLECTIONS).isEmpty());
        waitFor(() -> serverList(Configurations.BUZZ_CLASS_NAME, annBuzz.getObjectId(), Configurations.BUZZ_IN_COLLECTIONS).isEmpty());
    }

    @Test
    public void addAndRemoveTappedTogetherMoveOnlyEachOnesBuzzes() throws Exception {
        String family = unique("Zr");
        ParseUser cid = newUser(family + " Cid");
        ParseObject cidBuzz = newBuzz("cid posts", new ArrayList<>());
        ParseUser ann = newUser(family + " Ann");
        ParseUser me = newUser("Me Owner");
        ParseObject coll = newCollection(unique("Crew"), me.getObjectId(), ann.getObjectId());
        logIn(ann);
        ParseObject annBuzz = newBuzz("ann posts", Arrays.asList(coll.getObjectId()));
        logIn(me);

        CollectionMembers screen = open(coll, true);
        search(screen, family);
        Button add = button(screen, cid);
        Button remove = button(screen, ann);
        // The two taps come back to back so both sets of updates run at the same time. The test
        // checks that each one tags or untags only its own user's buzz.
        add.performClick();
        remove.performClick();
        TestSupport.waitForServer(() -> serverList(Configurations.BUZZ_CLASS_NAME, cidBuzz.getObjectId(), Configurations.BUZZ_IN_COLLECTIONS)
                .equals(Arrays.asList(coll.getObjectId())) && serverList(Configurations.BUZZ_CLASS_NAME, annBuzz.getObjectId(),
                Configurations.BUZZ_IN_COLLECTIONS).isEmpty());
        // The one-second pause, followed by a repeat of both checks, catches a late write that
        // would undo either result after it was first seen.
        Thread.sleep(1000);
        assertEquals(Arrays.asList(coll.getObjectId()), serverList(Configurations.BUZZ_CLASS_NAME, cidBuzz.getObjectId(), Configurations.BUZZ_IN_COLLECTIONS));
        assertTrue(serverList(Configurations.BUZZ_CLASS_NAME, annBuzz.getObjectId(), Configurations.BUZZ_IN_COLLECTIONS).isEmpty());
    }

    @Test
    public void aDeletedCollectionShowsTheError() throws Exception {
        newUser("Me Late");
        // The collection is deleted before the screen opens, so its load fails and Parse's own
        // not-found message appears as the alert.
        ParseObject coll = newCollection(unique("Gone"));
        coll.delete();

        open(coll, true);
        assertEquals("Object not found.", latestAlertMessage());
    }

    @Test
    public void doneAfterASearchWithNoResultAsksForAMember() throws Exception {
        ParseUser me = newUser("Me Creator");
        ParseObject coll = newCollection(unique("Fresh"), me.getObjectId());

        // Opened with isEditingMembers false, which shows Done.
        CollectionMembers screen = open(coll, false);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cmDoneButton).getVisibility());
        search(screen, unique("nobody"));
        assertEquals(0, list(screen).getAdapter().getCount());
        // With me as the only member and the search list empty, Done shows an alert and leaves the
        // screen open with mustDismiss unset.
        screen.findViewById(R.id.cmDoneButton).performClick();
        assertEquals("Please add at least a member to this Collection!", latestAlertMessage());
        assertFalse(screen.isFinishing());
        assertFalse(Configurations.mustDismiss);
    }
}
