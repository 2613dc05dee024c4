/*
 * Tests the CollectionDetails screen and the JSON record the app keeps under "UserRoom" in the
 * "WelsarioPref" shared preferences. Users, collections and buzzes are seeded on Parse through
 * TestSupport, and logIn switches users so one user posts while another views. open launches the
 * screen with the collection's objectID extra and waits until it has loaded. Row contents and
 * server state are then polled with waitFor, since loads and saves run in the background.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.assertSeeMedia;
import static com.welsario.app.TestSupport.latestAlertMessage;
import static com.welsario.app.TestSupport.logIn;
import static com.welsario.app.TestSupport.newBuzz;
import static com.welsario.app.TestSupport.newCollection;
import static com.welsario.app.TestSupport.newUser;
import static com.welsario.app.TestSupport.unique;
import static com.welsario.app.TestSupport.unsavedBuzz;
import static com.welsario.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** CollectionDetails: buzzes and members tabs, join/unjoin/edit, new buzz, the "UserRoom" record (K5-K8, K15). */
@RunWith(RobolectricTestRunner.class)
public class CollectionDetailsTest {

    @After
    public void settleAnswers() {
        TestSupport.settle();
    }

    static CollectionDetails open(ParseObject coll) {
        // mustDismiss is a static on Configurations shared across screens, so it is cleared before
        // each launch.
        Configurations.mustDismiss = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionDetails.class);
        intent.putExtra("objectID", coll.getObjectId());
        CollectionDetails screen = Robolectric.buildActivity(CollectionDetails.class, intent).setup().get();
        Button joinEdit = screen.findViewById(R.id.cdJoinEditButton);
        // A click listener on the join/edit button, together with a hidden HUD, is the sign that
        // the collection has loaded.
        waitFor(() -> shadowOf(joinEdit).getOnClickListener() != null && !Configurations.hud.isShowing());
        return screen;
    }

    static ListView list(CollectionDetails screen) {
        return screen.findViewById(R.id.cdBuzzesMembersListView);
    }

    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((ParseObject) list.getAdapter().getItem(i)).getObjectId());
        }
        return ids;
    }

    static String userRoom() {
        // Returns the raw JSON string, or null when no record is stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("WelsarioPref", Context.MODE_PRIVATE)
                .getString("UserRoom", null);
    }

    static void putUserRoom(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("WelsarioPref", Context.MODE_PRIVATE)
                .edit().putString("UserRoom", json).commit();
    }

    @Test
    public void buzzesTabListsTheCollectionsPostedBuzzesOnly() throws Exception {
        ParseUser ann = newUser("Ann Poster");
        ParseUser me = newUser("Me Reader");
        logIn(ann);
        // Arguments after the name are member IDs, as the members check at the end of the join
        // test shows.
        ParseObject coll = newCollection(unique("Talk"), ann.getObjectId(), me.getObjectId());
        List<String> inColl = Arrays.asList(coll.getObjectId());
        ParseObject shown = unsavedBuzz(unique("shown ") + " in the collection", inColl);
        shown.put(Configurations.BUZZ_IMAGE1, new ParseFile("image.jpg", new byte[]{1, 2, 3}));
        shown.put(Configurations.BUZZ_VIDEO, new ParseFile("video.mp4", new byte[]{4, 5, 6}));
        shown.put(Configurations.BUZZ_HAS_MEDIA, true);
        shown.save();
        ParseObject draft = unsavedBuzz("a draft", inColl);
        draft.put(Configurations.BUZZ_IS_DRAFT, true);
        draft.save();
        ParseObject reported = unsavedBuzz("reported by me", inColl);
        reported.put(Configurations.BUZZ_REPORTED_BY, Arrays.asList(me.getObjectId()));
        reported.save();
        newBuzz("elsewhere", new ArrayList<>());
        logIn(me);
        putUserRoom("{\"name\":\"Talk\",\"msg\":0}");

        Configurations.PREFS.edit().putBoolean("noMediaPreview", true).apply();
        CollectionDetails screen = open(coll);
        assertEquals(coll.getString(Configurations.COLLECTIONS_NAME),
                ((TextView) screen.findViewById(R.id.cdTitleTxt)).getText().toString());
        waitFor(() -> list(screen).getAdapter() != null);
        // The list holds only the posted buzz's ID.
        assertEquals(Arrays.asList(shown.getObjectId()), ids(list(screen)));

        View row = list(screen).getAdapter().getView(0, null, list(screen));
        TextView username = row.findViewById(R.id.cbUsernameTxt);
        waitFor(() -> username.getText().length() > 0);
        assertEquals(shown.getString(Configurations.BUZZ_TEXT),
                ((TextView) row.findViewById(R.id.cbBuzzTxt)).getText().toString());
        assertTrue(username.getText().toString().startsWith("Ann Poster @" + ann.getUsername()));
        assertSeeMedia(list(screen), 0);
        // The stored record is unchanged by a visit to a collection with one buzz.
        assertEquals("{\"name\":\"Talk\",\"msg\":0}", userRoom());
    }

    @Test
    public void membersTabListsOthersAndClosesItsHudWhenIAmTheLastMember() throws Exception {
        ParseUser ann = newUser("Ann Owner");
        ParseUser cid = newUser("Cid Member");
        ParseUser me = newUser("Me Last");
        logIn(ann);
        ParseObject coll = newCollection(unique("Team"), ann.getObjectId(), cid.getObjectId(), me.getObjectId());
        logIn(me);

        CollectionDetails screen = open(coll);
        screen.findViewById(R.id.cdMembersButton).performClick();
        assertFalse(Configurations.hud.isShowing());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cdNewBuzzButton).getVisibility());
        // Polls until both other members are loaded, since the tab's query finishes after the
        // click.
        waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() == 2);
        List<String> shown = ids(list(screen));
        assertTrue(shown.containsAll(Arrays.asList(ann.getObjectId(), cid.getObjectId())));

        int annAt = shown.indexOf(ann.getObjectId());
        View row = list(screen).getAdapter().getView(annAt, null, list(screen));
        assertEquals("Ann Owner", ((TextView) row.findViewById(R.id.cfNameTxt)).getText().toString());
        Button follow = row.findViewById(R.id.cfFollowButton);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        // The button label flips at once, before the server save that the poll below confirms.
        assertEquals("Following", follow.getText().toString());
        waitFor(() -> {
            try {
                return ParseUser.getQuery().get(ann.getObjectId()).getList(Configurations.USER_FOLLOWED_BY)
                        .contains(me.getObjectId());
            } catch (ParseException e) {
                // A failed fetch counts as not yet and polling continues.
                return false;
            }
        });

        row.findViewById(R.id.cfCellLayout).performClick();
        Intent account = shadowOf(screen).getNextStartedActivity();
        assertEquals(Account.class.getName(), account.getComponent().getClassName());
        assertEquals(ann.getUsername(), account.getStringExtra("uUsername"));
    }

    @Test
    public void membersTabOfACollectionWithNoMembersClosesItsHud() throws Exception {
        newUser("Ann Owner");
        ParseObject coll = newCollection(unique("Empty"));
        newUser("Me Visitor");

        CollectionDetails screen = open(coll);
        screen.findViewById(R.id.cdMembersButton).performClick();
        assertFalse(Configurations.hud.isShowing());
    }

    @Test
    public void aDeletedCollectionShowsTheError() throws Exception {
        newUser("Me Late");
        ParseObject coll = newCollection(unique("Gone"));
        coll.delete();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionDetails.class);
        intent.putExtra("objectID", coll.getObjectId());
        Robolectric.buildActivity(CollectionDetails.class, intent).setup();
        waitFor(() -> latestAlertMessage() != null);
        assertEquals("Object not found.", latestAlertMessage());
    }

    @Test
    public void joinThenUnjoinClosesTheScreen() throws Exception {
        ParseUser ann = newUser("Ann Owner");
        ParseUser me = newUser("Me Visitor");
        logIn(ann);
        ParseObject coll = newCollection(unique("Club"), ann.getObjectId());
        logIn(me);

        CollectionDetails screen = open(coll);
        Button joinEdit = screen.findViewById(R.id.cdJoinEditButton);
        assertEquals("Join", joinEdit.getText().toString());
        joinEdit.performClick();
        assertEquals("Unjoin", joinEdit.getText().toString());
        waitFor(() -> CollectionsTest.serverMembers(coll).contains(me.getObjectId()));

        joinEdit.performClick();
        assertEquals("Join", joinEdit.getText().toString());
        waitFor(screen::isFinishing);
        assertEquals(Arrays.asList(ann.getObjectId()), CollectionsTest.serverMembers(coll));
    }

    @Test
    public void ownerGetsEditAndNewOpensPostBuzz() throws Exception {
        ParseUser me = newUser("Me Owner");
        ParseObject coll = newCollection(unique("Mine"), me.getObjectId());

        CollectionDetails screen = open(coll);
        Button joinEdit = screen.findViewById(R.id.cdJoinEditButton);
        assertEquals("Edit", joinEdit.getText().toString());
        joinEdit.performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(CreateEditCollection.class.getName(), edit.getComponent().getClassName());
        assertEquals(coll.getObjectId(), edit.getStringExtra("objectID"));

        screen.findViewById(R.id.cdNewBuzzButton).performClick();
        assertEquals(PostBuzz.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreThan2000BuzzesAreCountedInTheUserRoom() throws Exception {
        ParseUser me = newUser("Me Busy");
        ParseObject coll = newCollection(unique("Busy"), me.getObjectId());
        // seen by me only, so other tests' feeds do not page through them
        List<ParseObject> buzzes = new ArrayList<>();
        for (int i = 0; i < 2001; i++) {
            ParseObject buzz = unsavedBuzz("busy " + i, Arrays.asList(coll.getObjectId()));
            buzz.setACL(new ParseACL(me));
            buzzes.add(buzz);
        }
        // 2001 buzzes, one more than 20 pages of 100, saved in a single batch.
        ParseObject.saveAll(buzzes);
        try {
            putUserRoom("{\"name\":\"Busy\",\"msg\":0}");
            CollectionDetails screen = open(coll);
            // 21 pages of 100: wait page by page
            for (int page = 5; page <= 20; page += 5) {
                int pages = page;
                waitFor(() -> screen.buzzesArray.size() >= pages * 100);
            }
            waitFor(() -> list(screen).getAdapter() != null);
            assertEquals(2001, list(screen).getAdapter().getCount());
            // After all 2001 buzzes load, the stored record's msg changes from 0 to 1.
            assertEquals("{\"name\":\"Busy\",\"msg\":1}", userRoom());

            // a member with no room of his own on this device
            putUserRoom(null);
            CollectionDetails again = open(coll);
            for (int page = 5; page <= 20; page += 5) {
                int pages = page;
                waitFor(() -> again.buzzesArray.size() >= pages * 100);
            }
            waitFor(() -> list(again).getAdapter() != null);
            assertEquals(2001, list(again).getAdapter().getCount());
        } finally {
            // Runs even when an assertion fails, so the 2001 buzzes never outlive the test.
            ParseObject.deleteAll(buzzes);
        }
    }
}
