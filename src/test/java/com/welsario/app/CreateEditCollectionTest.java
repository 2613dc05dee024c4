/*
 * Robolectric tests drive CreateEditCollection in both its modes against a live Parse backend.
 * Given an objectID extra through editIntent, the screen edits that collection; built with no
 * intent, it creates one. type appends one character per call, so the field sees separate key
 * presses, while setText fills the field at once. The tests check the fields saved on the server,
 * each mode's title and button visibility, and the length limits on name and description. They
 * also check how the shared mustReload and mustDismiss flags pass a finish through Collections,
 * CollectionDetails and CollectionMembers.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.latestAlertMessage;
import static com.welsario.app.TestSupport.tapAlert;
import static com.welsario.app.TestSupport.newCollection;
import static com.welsario.app.TestSupport.newUser;
import static com.welsario.app.TestSupport.unique;
import static com.welsario.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** CreateEditCollection: edit, delete, create, the name and description limits (K9-K11, K14). */
@RunWith(RobolectricTestRunner.class)
public class CreateEditCollectionTest {

    static Intent editIntent(ParseObject coll) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateEditCollection.class);
        intent.putExtra("objectID", coll.getObjectId());
        return intent;
    }

    static EditText field(CreateEditCollection screen, int id) {
        return screen.findViewById(id);
    }

    /** Types the text one key at a time. */
    static void type(EditText field, String text) {
        // Each append is a separate text change, so any length check on the field runs after every
        // character, as it would while typing.
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    static String repeat(char c, int n) {
        // new char[n] holds n zero chars, and each is replaced with c; for example, repeat('n', 3)
        // gives nnn.
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void editSavesNameAndDescriptionAndCloses() throws Exception {
        ParseUser ann = newUser("Ann Member");
        ParseUser me = newUser("Me Editor");
        ParseObject coll = newCollection(unique("Old"), me.getObjectId(), ann.getObjectId());
        // Cleared so the later check proves that Done set it.
        Configurations.mustReload = false;

        CreateEditCollection screen = Robolectric.buildActivity(CreateEditCollection.class, editIntent(coll)).setup().get();
        // The objectID extra puts the screen in edit mode, with the current name and the
        // About-prefixed description already filled in.
        assertEquals("Edit Collection", ((TextView) screen.findViewById(R.id.cecTitleTxt)).getText().toString());
        assertEquals(coll.getString(Configurations.COLLECTIONS_NAME), field(screen, R.id.cecNameTxt).getText().toString());
        assertEquals("About " + coll.getString(Configurations.COLLECTIONS_NAME),
                field(screen, R.id.cecDescriptionTxt).getText().toString());

        String name = unique("New");
        field(screen, R.id.cecNameTxt).setText(name);
        field(screen, R.id.cecDescriptionTxt).setText("A new description");
        // Done saves and finishes. The test waits on isFinishing because the save runs in the
        // background.
        screen.findViewById(R.id.cecDoneButton).performClick();
        waitFor(screen::isFinishing);
        assertTrue(Configurations.mustReload);

        ParseObject saved = ParseQuery.getQuery(Configurations.COLLECTIONS_CLASS_NAME).get(coll.getObjectId());
        assertEquals(name, saved.getString(Configurations.COLLECTIONS_NAME));
        assertEquals("A new description", saved.getString(Configurations.COLLECTIONS_DESCRIPTION));
        // Editing changes only name and description: the owner and the member list, in their
        // order, stay as created.
        assertEquals(me.getObjectId(), saved.getParseUser(Configurations.COLLECTIONS_OWNER).getObjectId());
        assertEquals(Arrays.asList(me.getObjectId(), ann.getObjectId()), saved.getList(Configurations.COLLECTIONS_MEMBERS));
    }

    @Test
    public void aDeletedCollectionShowsTheErrorAndNoDone() throws Exception {
        newUser("Me Late");
        ParseObject coll = newCollection(unique("Gone"));
        coll.delete();

        // The deleted collection fails to load, so the alert shows Parse's message and Done is
        // hidden.
        CreateEditCollection screen = Robolectric.buildActivity(CreateEditCollection.class, editIntent(coll)).setup().get();
        assertEquals("Object not found.", latestAlertMessage());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cecDoneButton).getVisibility());
    }

    @Test
    public void deleteClosesDetailsAndReloadsCollections() throws Exception {
        ParseUser me = newUser("Me Deleter");
        ParseObject coll = newCollection(unique("Doomed"), me.getObjectId());
        Configurations.mustReload = false;
        Configurations.mustDismiss = false;

        // Collections and CollectionDetails are built and stopped first so they sit behind the
        // edit screen, like a back stack. Each is resumed after the delete.
        ActivityController<Collections> collections = Robolectric.buildActivity(Collections.class).setup();
        waitFor(() -> !Configurations.hud.isShowing());
        assertTrue(CollectionsTest.row(collections.get(), coll) != null);
        collections.pause().stop();
        ActivityController<CollectionDetails> details = Robolectric.buildActivity(CollectionDetails.class,
                new Intent().putExtra("objectID", coll.getObjectId())).setup();
        details.pause().stop();

        CreateEditCollection screen = Robolectric.buildActivity(CreateEditCollection.class, editIntent(coll)).setup().get();
        screen.findViewById(R.id.cecDeleteButton).performClick();
        // Delete asks for confirmation. Tapping the positive button removes the object from the
        // server and finishes the screen.
        assertEquals("Are you sure you want to delete this Collection?", latestAlertMessage());
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(screen::isFinishing);
        assertNull(CollectionsTest.serverMembers(coll));

        // On resume the details screen finishes itself. Collections then reloads without the
        // deleted row, with mustReload false.
        details.restart().start().resume();
        assertTrue(details.get().isFinishing());
        collections.restart().start().resume();
        assertFalse(Configurations.mustReload);
        waitFor(() -> !Configurations.hud.isShowing());
        assertNull(CollectionsTest.row(collections.get(), coll));
    }

    @Test
    public void createSavesMeAsOnlyMemberAndGoesOnToMembers() throws Exception {
        ParseUser me = newUser("Me Creator");
        Configurations.mustReload = false;
        Configurations.mustDismiss = false;
        // No intent means create mode: the title reads Create Room, and Delete and Manage Members
        // are hidden.
        ActivityController<CreateEditCollection> controller = Robolectric.buildActivity(CreateEditCollection.class).setup();
        CreateEditCollection screen = controller.get();
        assertEquals("Create Room", ((TextView) screen.findViewById(R.id.cecTitleTxt)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cecDeleteButton).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cecManageMembersButton).getVisibility());

        String name = unique("Room");
        type(field(screen, R.id.cecNameTxt), name);
        type(field(screen, R.id.cecDescriptionTxt), "Talk about rooms");
        // Done saves the new collection and then starts CollectionMembers with its id, so the test
        // waits for that started intent.
        screen.findViewById(R.id.cecDoneButton).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent members = shadowOf(screen).getNextStartedActivity();
        assertEquals(CollectionMembers.class.getName(), members.getComponent().getClassName());

        ParseObject saved = ParseQuery.getQuery(Configurations.COLLECTIONS_CLASS_NAME).get(members.getStringExtra("objectID"));
        assertEquals(name, saved.getString(Configurations.COLLECTIONS_NAME));
        assertEquals("Talk about rooms", saved.getString(Configurations.COLLECTIONS_DESCRIPTION));
        assertEquals(me.getObjectId(), saved.getParseUser(Configurations.COLLECTIONS_OWNER).getObjectId());
        // The creator is the owner and the only member.
        assertEquals(Arrays.asList(me.getObjectId()), saved.getList(Configurations.COLLECTIONS_MEMBERS));
        // The new room's name is also stored under UserRoom in WelsarioPref, as JSON with msg set
        // to 0.
        assertEquals("{\"name\":\"" + name + "\",\"msg\":0}", RuntimeEnvironment.getApplication()
                .getSharedPreferences("WelsarioPref", Context.MODE_PRIVATE).getString("UserRoom", null));

        // Done on the members screen closes this one too
        controller.pause().stop();
        // The members screen is built from the exact intent the create screen started, so it opens
        // the new collection.
        CollectionMembers membersScreen = Robolectric.buildActivity(CollectionMembers.class, members).setup().get();
        membersScreen.findViewById(R.id.cmDoneButton).performClick();
        assertTrue(membersScreen.isFinishing());
        // When the create screen resumes after Done on the members screen, it finishes as well.
        // Afterwards mustDismiss is false and mustReload is true.
        controller.restart().start().resume();
        assertTrue(screen.isFinishing());
        assertFalse(Configurations.mustDismiss);
        assertTrue(Configurations.mustReload);
    }

    @Test
    public void nameStopsAt25CharactersWithAnAlert() throws Exception {
        newUser("Me Typist");
        CreateEditCollection screen = Robolectric.buildActivity(CreateEditCollection.class).setup().get();
        EditText name = field(screen, R.id.cecNameTxt);
        // 24 characters pass with no alert. The 25th brings the alert, and two further keys are
        // dropped, so the length stays 25.
        type(name, repeat('n', 24));
        assertNull(latestAlertMessage());
        type(name, "n");
        assertEquals("Title can have max 25 characters", latestAlertMessage());
        type(name, "nn");
        assertEquals(25, name.getText().length());
    }

    @Test
    public void descriptionStopsAtTheBuzzLimitWithAnAlert() throws Exception {
        newUser("Me Writer");
        CreateEditCollection screen = Robolectric.buildActivity(CreateEditCollection.class).setup().get();
        EditText description = field(screen, R.id.cecDescriptionTxt);
        // setText puts MAX_CHARACTERS_FOR_BUZZ minus one characters in at once with no alert. The
        // next key reaches the limit and alerts, and further keys are dropped.
        description.setText(repeat('d', Configurations.MAX_CHARACTERS_FOR_BUZZ - 1));
        assertNull(latestAlertMessage());
        type(description, "d");
        assertEquals("Description can have max " + Configurations.MAX_CHARACTERS_FOR_BUZZ + " characters", latestAlertMessage());
        type(description, "dd");
        assertEquals(Configurations.MAX_CHARACTERS_FOR_BUZZ, description.getText().length());
    }

    @Test
    public void doneWithoutADescriptionSavesNothing() throws Exception {
        newUser("Me Hasty");
        CreateEditCollection screen = Robolectric.buildActivity(CreateEditCollection.class).setup().get();
        type(field(screen, R.id.cecNameTxt), "Only a name");
        // A name alone is not enough: Done alerts, collObj stays null so nothing was created, and
        // the hud is not left showing.
        screen.findViewById(R.id.cecDoneButton).performClick();
        assertEquals("Please enter a Name and a Description of your Collection.", latestAlertMessage());
        assertNull(screen.collObj);
        assertFalse(Configurations.hud.isShowing());
    }
}
