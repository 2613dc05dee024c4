/*
 * Runs Robolectric tests of the Drafts list and of reopening a draft in PostBuzz, against a Parse
 * server reached through TestSupport. The @Before method resets the shared Configurations statics
 * and seeds the server with another user's draft, one posted buzz and three drafts of the test
 * user, saved in text, GIF, image order, so newest first the list reads image, GIF, text. Each
 * test builds an activity, polls with TestSupport.waitFor until the asynchronous query has filled
 * the ListView, then clicks rows or buttons and checks the rows or the server copy. The static
 * helpers at the end build unsaved drafts and read a row's text and thumbnail views.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Drafts (P12-P14) and opening a draft in PostBuzz, against the local servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.RomeGeocoder.class})
public class DraftsTest {

    // The user whose drafts are listed; p13 counts this user's buzzes after posting.
    ParseUser me;
    // Kept so tests can compare row texts and object ids with the drafts saved in setup.
    ParseObject textDraft, gifDraft, imageDraft;

    /** Me with three drafts (text, GIF, picture with a location) and one posted buzz; another user with a draft. */
    @Before
    public void makeDrafts() throws Exception {
        // Configurations fields are static and outlive a single test, so each run starts from
        // empty type and GIF name and no pending reload.
        Configurations.fileType = "";
        Configurations.gifName = "";
        Configurations.mustReload = false;
        // The draft saved on the next line belongs to this user, giving p12 a row that must not
        // show up in the test user's list.
        ParseUser other = TestSupport.newUser("Other Drafter");
        draft("Someone else's draft, never listed for me").save();

        me = TestSupport.newUser("Drafts Keeper");
        // Not marked as a draft, so the list must leave it out; it is also one of the four buzzes
        // p13 counts.
        TestSupport.newBuzz("A posted buzz that is not a draft at all", new ArrayList<>());
        textDraft = draft("First draft with words only, for the list");
        textDraft.save();
        gifDraft = draft("Second draft with a funny GIF to show off");
        // A GIF draft names its GIF and has no image file; p12 still expects a thumbnail for it.
        gifDraft.put(Configurations.BUZZ_FILE_TYPE, "gif");
        gifDraft.put(Configurations.BUZZ_GIF_NAME, "gif3");
        gifDraft.put(Configurations.BUZZ_HAS_MEDIA, true);
        gifDraft.save();
        imageDraft = draft("Third draft with a picture taken in the old town");
        imageDraft.put(Configurations.BUZZ_FILE_TYPE, "image");
        imageDraft.put(Configurations.BUZZ_IMAGES, 1);
        // One image file, with BUZZ_IMAGES set to 1 above, is what PostBuzz restores as a single
        // child of imagesLayout in p13.
        imageDraft.put(Configurations.BUZZ_IMAGE1, new ParseFile("image.jpg", PostBuzzTest.jpeg(80, 60)));
        imageDraft.put(Configurations.BUZZ_HAS_MEDIA, true);
        // With the RomeGeocoder shadow in @Config, p13 expects this point to show as "Rome,
        // Italy".
        imageDraft.put(Configurations.BUZZ_LOCATION, new ParseGeoPoint(41.9, 12.5));
        imageDraft.save();
    }

    @Test
    public void p12_listsOnlyMyDraftsNewestFirstWithAThumbnailByFileType() {
        Drafts drafts = Robolectric.buildActivity(Drafts.class).setup().get();
        // The adapter is only set once the drafts query has returned, so waiting for it avoids
        // reading an empty list.
        TestSupport.waitFor(() -> drafts.draftsListView.getAdapter() != null);

        // Three rows: the test user's three drafts, without the other user's draft or the posted
        // buzz.
        assertEquals(3, drafts.draftsListView.getAdapter().getCount());
        // Row 0 is the image draft because it was saved last, so newest-first order puts it on
        // top.
        View imageRow = drafts.draftsListView.getChildAt(0);
        View gifRow = drafts.draftsListView.getChildAt(1);
        View textRow = drafts.draftsListView.getChildAt(2);
        assertEquals(imageDraft.getString(Configurations.BUZZ_TEXT), text(imageRow));
        assertEquals(gifDraft.getString(Configurations.BUZZ_TEXT), text(gifRow));
        assertEquals(textDraft.getString(Configurations.BUZZ_TEXT), text(textRow));

        // Thumbnails load asynchronously after the rows exist, so both are polled for a drawable.
        TestSupport.waitFor(() -> image(imageRow).getDrawable() != null && image(gifRow).getDrawable() != null);
        // The text-only draft has no media, so its thumbnail view is hidden.
        assertEquals(View.INVISIBLE, image(textRow).getVisibility());

        // the text draft's row, scrolled off and reused for the picture and the GIF drafts, shows their thumbnails
        for (int position = 0; position < 2; position++) {
            // Binding position 2 first puts the recycled row into the hidden-thumbnail state, so
            // the next bind must make the thumbnail visible again; a row that kept INVISIBLE fails
            // the assertion.
            drafts.draftsListView.getAdapter().getView(2, textRow, drafts.draftsListView);
            drafts.draftsListView.getAdapter().getView(position, textRow, drafts.draftsListView);
            assertEquals(View.VISIBLE, image(textRow).getVisibility());
        }
    }

    @Test
    public void p13_aTappedDraftOpensInPostBuzzRestoredAndPostingItEditsThatRow() throws Exception {
        // The controller is kept so the test can later stop and restart Drafts and see it reload.
        ActivityController<Drafts> controller = Robolectric.buildActivity(Drafts.class).setup();
        Drafts drafts = controller.get();
        TestSupport.waitFor(() -> drafts.draftsListView.getChildCount() == 3);
        // Row 0 is the image draft; tapping its cell layout starts PostBuzz.
        drafts.draftsListView.getChildAt(0).findViewById(R.id.cdCellLayout).performClick();
        // Pausing and stopping Drafts here lets restart().resume() below run the path that reloads
        // the list.
        controller.pause().stop();
        Intent open = shadowOf(drafts).getNextStartedActivity();
        assertEquals(PostBuzz.class.getName(), open.getComponent().getClassName());
        // The draft is identified to PostBuzz only by its object id and the isDraft flag.
        assertEquals(imageDraft.getObjectId(), open.getStringExtra("objectID"));
        assertTrue(open.getBooleanExtra("isDraft", false));

        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class, open).setup().get();
        assertEquals(imageDraft.getString(Configurations.BUZZ_TEXT), pb.buzzTxt.getText().toString());
        assertEquals("Rome, Italy", pb.locationTxt.getText().toString());
        // The saved image is downloaded asynchronously before it appears in imagesLayout.
        TestSupport.waitFor(() -> pb.imagesLayout.getChildCount() == 1);
        // Opening an image draft sets the shared fileType, which PostBuzz then uses when posting.
        assertEquals("image", Configurations.fileType);

        pb.buzzTxt.append(", now posted");
        pb.buzzButton.performClick();
        // Each poll refetches the draft from the server until posting has cleared BUZZ_IS_DRAFT.
        TestSupport.waitFor(() -> {
            try {
                imageDraft.fetch();
                return !imageDraft.getBoolean(Configurations.BUZZ_IS_DRAFT);
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        assertEquals("Third draft with a picture taken in the old town, now posted", imageDraft.getString(Configurations.BUZZ_TEXT));
        assertEquals(1, imageDraft.getInt(Configurations.BUZZ_IMAGES));
        assertEquals(41.9, imageDraft.getParseGeoPoint(Configurations.BUZZ_LOCATION).getLatitude(), 1e-6);
        // 4 is the posted buzz plus the three drafts, so posting edited the draft instead of
        // adding a fifth buzz.
        assertEquals(4, PostBuzzTest.buzzesOf(me).size());

        // back on Drafts, the posted one has left the list
        controller.restart().resume();
        // Only the text and GIF drafts are left once the posted image draft drops out.
        TestSupport.waitFor(() -> drafts.draftsListView.getAdapter().getCount() == 2);
        // The reload on resume is expected to clear the flag it consumed.
        assertFalse(Configurations.mustReload);
    }

    @Test
    public void p13_anOpenedVideoDraftIsSavedWithItsVideoAndPostedWithANewlyChosenOne() throws Exception {
        // Made here rather than in setup so the other tests keep exactly three drafts.
        ParseObject videoDraft = draft("Fourth draft with a short clip from the beach");
        videoDraft.put(Configurations.BUZZ_FILE_TYPE, "video");
        videoDraft.put(Configurations.BUZZ_IMAGES, 1);
        videoDraft.put(Configurations.BUZZ_IMAGE1, new ParseFile("image.jpg", PostBuzzTest.jpeg(80, 60)));
        // The clip bytes are a known string so later assertions can tell the old clip from the new
        // one.
        videoDraft.put(Configurations.BUZZ_VIDEO, new ParseFile("video.mp4", "draft-clip".getBytes(StandardCharsets.UTF_8)));
        videoDraft.put(Configurations.BUZZ_HAS_MEDIA, true);
        videoDraft.save();
        // The same two extras that a tap on a Drafts row sends.
        Intent open = new Intent().putExtra("objectID", videoDraft.getObjectId()).putExtra("isDraft", true);

        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class, open).setup().get();
        TestSupport.waitFor(() -> pb.imagesLayout.getChildCount() == 1);
        assertEquals("video", Configurations.fileType);
        // Dismissing offers a sheet whose "Save Draft" item saves the buzz as a draft again.
        pb.dismissButton.performClick();
        TestSupport.tapSheetItem("Save Draft");
        ParseObject saved = savedAfter(videoDraft);
        assertTrue(saved.getBoolean(Configurations.BUZZ_IS_DRAFT));
        // Resaving a draft that was not changed keeps its video and its preview image.
        assertEquals("draft-clip", new String(saved.getParseFile(Configurations.BUZZ_VIDEO).getData(), StandardCharsets.UTF_8));
        assertTrue(saved.getParseFile(Configurations.BUZZ_IMAGE1).getData().length > 0);

        // Permissions are granted so that picking a video in the second PostBuzz goes ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Configurations.permissions);
        PostBuzz again = Robolectric.buildActivity(PostBuzz.class, open).setup().get();
        TestSupport.waitFor(() -> again.imagesLayout.getChildCount() == 1);
        // The new clip replaces the draft's one; only the bytes are checked, as "new-clip" on the
        // server.
        PostBuzzTest.pickVideo(again, 12000, "new-clip".getBytes(StandardCharsets.UTF_8));
        again.buzzButton.performClick();
        // Polls the server copy until posting has turned the draft into a posted buzz.
        TestSupport.waitFor(() -> !TestSupport.onServer(Configurations.BUZZ_CLASS_NAME, saved.getObjectId())
                .getBoolean(Configurations.BUZZ_IS_DRAFT));
        ParseObject posted = TestSupport.onServer(Configurations.BUZZ_CLASS_NAME, saved.getObjectId());
        assertEquals("new-clip", new String(posted.getParseFile(Configurations.BUZZ_VIDEO).getData(), StandardCharsets.UTF_8));
    }

    /** The buzz as the server has it once a later save (PostBuzz saves twice) has landed. */
    static ParseObject savedAfter(ParseObject buzz) {
        // A one-element array lets the lambda hand its last fetched object back out.
        ParseObject[] found = new ParseObject[1];
        TestSupport.waitFor(() -> {
            found[0] = TestSupport.onServer(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId());
            // The local copy's updatedAt comes from the save in the test, so only a save made
            // afterwards passes this check.
            return found[0].getUpdatedAt().after(buzz.getUpdatedAt());
        });
        return found[0];
    }

    @Test
    public void p14_deleteAsksThenRemovesTheDraftAndReloads() throws Exception {
        Drafts drafts = Robolectric.buildActivity(Drafts.class).setup().get();
        TestSupport.waitFor(() -> drafts.draftsListView.getChildCount() == 3);
        // Row 1 is the GIF draft, in the middle of the newest-first list.
        drafts.draftsListView.getChildAt(1).findViewById(R.id.cdDeleteButton).performClick();

        assertEquals("Are you sure you want to delete this Draft?", TestSupport.latestAlertMessage());
        // Confirming the alert is what starts the delete; nothing is removed on the click alone.
        TestSupport.tapAlert(DialogInterface.BUTTON_POSITIVE);

        // The reload keeps newest-first order, so the image draft stays above the text draft.
        TestSupport.waitFor(() -> drafts.draftsListView.getAdapter().getCount() == 2);
        assertEquals(imageDraft.getString(Configurations.BUZZ_TEXT), text(drafts.draftsListView.getChildAt(0)));
        assertEquals(textDraft.getString(Configurations.BUZZ_TEXT), text(drafts.draftsListView.getChildAt(1)));
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
        query.whereEqualTo("objectId", gifDraft.getObjectId());
        // A zero count shows the draft was deleted on the server, not only hidden from the list.
        assertEquals(0, query.count());
    }

    @Test
    public void p14_scrollingWhileTheListReloadsAfterADeleteAsksForNoGoneRow() throws Exception {
        List<ParseObject> more = new ArrayList<>();
        // Four more drafts make seven in all, more rows than the screen shows.
        for (int i = 0; i < 4; i++) { more.add(draft("One more draft to fill the screen, number " + i)); }
        ParseObject.saveAll(more);
        Drafts drafts = Robolectric.buildActivity(Drafts.class).setup().get();
        TestSupport.waitFor(() -> drafts.draftsListView.getChildCount() > 0);
        assertTrue(drafts.draftsListView.getChildCount() < 7); // the last rows are below the screen
        // Deleting row 0 starts a reload while rows below are still unbound.
        drafts.draftsListView.getChildAt(0).findViewById(R.id.cdDeleteButton).performClick();
        TestSupport.tapAlert(DialogInterface.BUTTON_POSITIVE);

        // The count drops below 7 once the delete has reached the list but possibly before the new
        // data is in.
        TestSupport.waitFor(() -> drafts.draftsListView.getAdapter().getCount() < 7);
        // Scrolling now makes the list ask the adapter for rows; the test fails if it asks for the
        // deleted position.
        drafts.draftsListView.scrollListBy(200); // before the list has come back
        // After the reload settles, six drafts remain.
        TestSupport.waitFor(() -> drafts.draftsListView.getAdapter().getCount() == 6);
    }

    /** An unsaved draft of the logged-in user. */
    static ParseObject draft(String text) {
        ParseObject buzz = TestSupport.unsavedBuzz(text, new ArrayList<>());
        // This flag is what separates a draft from a posted buzz in every query these tests check.
        buzz.put(Configurations.BUZZ_IS_DRAFT, true);
        return buzz;
    }

    static String text(View row) {
        // Reads the text shown in a row's cdDraftTxt view.
        return ((TextView) row.findViewById(R.id.cdDraftTxt)).getText().toString();
    }

    static ImageView image(View row) {
        // The row's thumbnail view, checked for a drawable and for visibility.
        return row.findViewById(R.id.cdDraftImg);
    }
}
