/*
 * End-to-end Robolectric tests of the PostBuzz screen against the local Parse server, grouped P1
 * to P11. They cover the screen's display, text tools, mentions, pictures, videos, gifs, location,
 * the saved buzz, replies with their notification and push, reward points and drafts. Saves finish
 * on background threads, so waitForBuzz, waitForRows and waitForPush poll the server's results
 * through TestSupport.waitFor rather than reading them once. The static helpers at the end stage
 * media for the screen: a ContentProvider plus shadow media entries for videos, and generated
 * JPEGs for pictures. PostBuzzRulesTest reuses several of these helpers, and every test here runs
 * with the RomeGeocoder shadow answering geocoder lookups.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** PostBuzz (P1-P11) against the local servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.RomeGeocoder.class})
public class PostBuzzTest {

    // 54 characters, above the 50-character minimum on its own; tests append a suffix so each buzz
    // text differs.
    static final String LONG_TEXT = "Sunny morning at the harbour, boats leaving one by one";

    @Before
    public void resetState() {
        Configurations.fileType = "";
        Configurations.gifName = "";
        // mustReload is static and P8 expects the post to set it, so every test starts with it
        // false.
        Configurations.mustReload = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Configurations.permissions);
        // Coarse location is granted for the location test, where the toggle reads the last known
        // place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // ---- P1 ------------------------------------------------------------------------------------

    @Test
    public void p1_newBuzzShowsMyAvatarAndTheCounter() throws Exception {
        ParseUser me = TestSupport.newUser("Avatar Owner");
        me.put(Configurations.USER_AVATAR, new ParseFile("avatar.jpg", jpeg(64, 64)));
        // The avatar is saved on the server before PostBuzz opens, so the screen's fetch finds it.
        me.save();

        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();
        // The avatar loads asynchronously; only once it arrives is the view's drawable a
        // BitmapDrawable.
        TestSupport.waitFor(() -> pb.avatarImg.getDrawable() instanceof BitmapDrawable);

        pb.buzzTxt.setText("Hello");
        assertEquals("5/260", pb.charsCountTxt.getText().toString());
        // A buzz that is not a reply shows an empty replying-to line.
        assertEquals("", pb.replyingToTxt.getText().toString());
    }

    // ---- P2 ------------------------------------------------------------------------------------

    @Test
    public void p2_newLineIsDroppedHashtagButtonInsertsAndEmojiToggleOpensTheKeyboard() throws Exception {
        TestSupport.newUser("Text Writer");
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();

        pb.buzzTxt.setText("Two lines\n");
        // The newline is removed as it is typed, so the buzz stays on one line.
        assertEquals("Two lines", pb.buzzTxt.getText().toString());

        // The hashtag goes in at the cursor, so the cursor is moved to the end first.
        pb.buzzTxt.setSelection(pb.buzzTxt.length());
        pb.hashtagButton.performClick();
        assertEquals("Two lines#", pb.buzzTxt.getText().toString());

        InputMethodManager imm = (InputMethodManager) pb.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        pb.emojibtn.performClick();
        assertTrue(pb.emojibtn.isChecked());
        // Checking the emoji toggle also brings up the soft keyboard.
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    // ---- P3 ------------------------------------------------------------------------------------

    @Test
    public void p3_mentionSearchListsOthersButNotMeNorTheOnesIReportedAndInsertsTheUsername() throws Exception {
        // The unique prefix limits the search to users made by this test, since the server keeps
        // users from earlier tests and runs.
        String prefix = TestSupport.unique("Zed");
        ParseUser me = TestSupport.newUser(prefix + " Me");
        ParseUser friend = TestSupport.newUser(prefix + " Friend");
        ParseUser reported = TestSupport.newUser(prefix + " Reported");
        // The reported user lists me among its reporters, which keeps it out of my search, as the
        // count of one below shows.
        reported.put(Configurations.USER_REPORTED_BY, Collections.singletonList(me.getObjectId()));
        reported.save();
        // Each newUser call leaves the new user signed in, so me must sign in again before the
        // screen opens.
        TestSupport.logIn(me);

        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();
        pb.buzzTxt.setText("Hi ");
        // The cursor sits after "Hi " so the mention is inserted there.
        pb.buzzTxt.setSelection(3);
        pb.mentionButton.performClick();
        assertEquals(View.VISIBLE, pb.usersView.getVisibility());

        // The lowercase query still finds names that start with a capital, so the search ignores
        // case.
        pb.searchEditText.setText(prefix.toLowerCase());
        TestSupport.waitFor(() -> pb.usersListView.getAdapter() != null && pb.usersListView.getAdapter().getCount() > 0);
        // Letting the main looper settle after the first result appears means the count is read
        // after all pending list updates.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pb.usersListView.getAdapter().getCount());
        View row = pb.usersListView.getAdapter().getView(0, null, pb.usersListView);
        assertEquals(prefix + " Friend", ((TextView) row.findViewById(R.id.csTitleTxt)).getText().toString());

        shadowOf(pb.usersListView).performItemClick(0);
        // Tapping a row inserts "@" and the username at the cursor and closes the list.
        assertEquals("Hi @" + friend.getUsername(), pb.buzzTxt.getText().toString());
        assertEquals(View.INVISIBLE, pb.usersView.getVisibility());
    }

    // ---- P4 ------------------------------------------------------------------------------------

    @Test
    public void p4_cameraPictureIsTurnedByItsExifAndScaledAndAGalleryPictureJoinsItAndCanBeRemoved() throws Exception {
        TestSupport.newUser("Photo Taker");
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();

        pb.addPhotosVideoButt.performClick();
        TestSupport.tapSheetItem("Take a picture");
        Intent camera = shadowOf(pb).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT carries the Uri the camera should write to; instead of a camera, the test
        // writes the picture straight into pb.file.
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // 1000x500 landscape shot of a phone held upright (EXIF: rotate 90)
        writeJpegWithOrientation(pb.file, 1000, 500, 6);
        // No data intent comes back, as for a camera that wrote to its output, so the picture
        // PostBuzz shows can only come from pb.file.
        shadowOf(pb).receiveResult(camera, Activity.RESULT_OK, null);

        assertEquals("image", Configurations.fileType);
        assertEquals(1, pb.imagesLayout.getChildCount());
        Bitmap shot = pb.imagesArray.get(0);
        assertEquals(300, shot.getWidth());
        // Turned by 90 degrees, the 1000x500 shot becomes 500x1000; scaling that by 0.6 gives the
        // 300x600 kept here.
        assertEquals(600, shot.getHeight());

        pb.addPhotosVideoButt.performClick();
        TestSupport.tapSheetItem("Pick from Gallery");
        Intent chooser = shadowOf(pb).getNextStartedActivityForResult().intent;
        // Gallery picks go through a chooser, which the test answers with a file Uri.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(pb.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(200, 100));
        shadowOf(pb).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertEquals(2, pb.imagesLayout.getChildCount());
        Bitmap fromGallery = pb.imagesArray.get(1);

        // remove the first picture with its own button
        ((android.view.ViewGroup) pb.imagesLayout.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, pb.imagesLayout.getChildCount());
        // imagesArray keeps the thumbnails' order, so removing the first leaves only the gallery
        // picture.
        assertEquals(Collections.singletonList(fromGallery), pb.imagesArray);
    }

    // ---- P5 ------------------------------------------------------------------------------------

    @Test
    public void p5_chosenVideoShowsItsThumbnailPlaysInWatchVideoAndIsPosted() throws Exception {
        ParseUser me = TestSupport.newUser("Video Maker");
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();

        // 12000 ms is 12 seconds, under the 30-second limit, so the clip is accepted.
        Uri clip = pickVideo(pb, 12000, "clip-bytes".getBytes(StandardCharsets.UTF_8));

        assertEquals("video", Configurations.fileType);
        assertEquals(1, pb.imagesLayout.getChildCount());
        assertEquals(View.VISIBLE, pb.playVideoButton.getVisibility());

        pb.playVideoButton.performClick();
        Intent watch = shadowOf(pb).getNextStartedActivity();
        assertEquals(WatchVideo.class.getName(), watch.getComponent().getClassName());
        // WatchVideo gets the picked content Uri as a string.
        assertEquals(clip.toString(), watch.getStringExtra("videoURL"));

        pb.buzzTxt.setText(LONG_TEXT + " video");
        pb.buzzButton.performClick();
        ParseObject saved = waitForBuzz(me);
        assertEquals("video", saved.getString(Configurations.BUZZ_FILE_TYPE));
        assertTrue(saved.getBoolean(Configurations.BUZZ_HAS_MEDIA));
        // The uploaded video file holds exactly the bytes the content resolver serves for the Uri.
        assertEquals("clip-bytes", new String(saved.getParseFile(Configurations.BUZZ_VIDEO).getData(), StandardCharsets.UTF_8));
        // Besides the video, the posted buzz also has a first image file.
        assertNotNull(saved.getParseFile(Configurations.BUZZ_IMAGE1));
    }

    @Test
    public void p5_aVideoFromAProviderWithoutFilePathsIsShownAndPosted() throws Exception {
        ParseUser me = TestSupport.newUser("Cloud Video");
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();
        VideoProvider.noPathColumn = true; // as cloud and document providers
        try {
            pickVideo(pb, 12000, "cloud-clip".getBytes(StandardCharsets.UTF_8));
            assertEquals("video", Configurations.fileType);
            assertEquals(1, pb.imagesLayout.getChildCount());
            pb.buzzTxt.setText(LONG_TEXT + " from the cloud");
            pb.buzzButton.performClick();
        } finally {
            // The flag is static, so it is reset even if an assertion fails, and later picks see
            // the DATA column again.
            VideoProvider.noPathColumn = false;
        }
        ParseObject saved = waitForBuzz(me);
        // Even with no path column, the uploaded video holds the bytes served for the Uri.
        assertEquals("cloud-clip", new String(saved.getParseFile(Configurations.BUZZ_VIDEO).getData(), StandardCharsets.UTF_8));
    }

    // ---- P6 ------------------------------------------------------------------------------------

    @Test
    public void p6_gifFromTheGifListShowsCanBeRemovedAndIsPostedByName() throws Exception {
        ParseUser me = TestSupport.newUser("Gif Lover");
        // The controller is kept so pickGif can stop and restart PostBuzz around the GifsList
        // screen.
        ActivityController<PostBuzz> controller = Robolectric.buildActivity(PostBuzz.class).setup();
        PostBuzz pb = controller.get();

        pickGif(controller, 1);
        assertEquals(View.VISIBLE, pb.gifImage.getVisibility());
        assertEquals(View.VISIBLE, pb.removeGifButt.getVisibility());

        pb.removeGifButt.performClick();
        assertEquals(View.INVISIBLE, pb.gifImage.getVisibility());
        // Removing the gif clears the shared file type as well as hiding the image.
        assertEquals("", Configurations.fileType);

        pickGif(controller, 2);
        pb.buzzTxt.setText(LONG_TEXT + " gif");
        pb.buzzButton.performClick();
        ParseObject saved = waitForBuzz(me);
        assertEquals("gif", saved.getString(Configurations.BUZZ_FILE_TYPE));
        // Cell 2 of the list is posted under the name "gif2", and the gif buzz carries no image
        // files.
        assertEquals("gif2", saved.getString(Configurations.BUZZ_GIF_NAME));
        assertTrue(saved.getBoolean(Configurations.BUZZ_HAS_MEDIA));
        assertEquals(0, saved.getInt(Configurations.BUZZ_IMAGES));
    }

    // ---- P7 ------------------------------------------------------------------------------------

    @Test
    public void p7_locationToggleShowsCityAndCountryAndTheBuzzKeepsThePoint() throws Exception {
        ParseUser me = TestSupport.newUser("Traveller");
        // Last known locations are set before the screen opens, so the toggle can show the place
        // at once without waiting for an update.
        setLastKnownLocation(41.9, 12.5);
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();

        pb.locationButton.performClick();
        assertEquals(View.VISIBLE, pb.locationTxt.getVisibility());
        assertEquals("Rome, Italy", pb.locationTxt.getText().toString());

        pb.buzzTxt.setText(LONG_TEXT + " in Rome");
        pb.buzzButton.performClick();
        ParseGeoPoint point = waitForBuzz(me).getParseGeoPoint(Configurations.BUZZ_LOCATION);
        assertEquals(41.9, point.getLatitude(), 1e-6);
        // The saved point is exactly that last known location, 41.9 and 12.5.
        assertEquals(12.5, point.getLongitude(), 1e-6);
    }

    // ---- P8 ------------------------------------------------------------------------------------

    @Test
    public void p8_postSavesTheBuzzWithMyListsAndWhoBlockedMeThenCloses() throws Exception {
        ParseUser me = TestSupport.newUser("Main Poster");
        ParseUser blocker = TestSupport.newUser("Blocker Person");
        blocker.put(Configurations.USER_HAS_BLOCKED, Collections.singletonList(me.getObjectId()));
        blocker.save();
        // logIn returns the user object used from here on; me is then saved with the lists the
        // buzz must copy.
        me = TestSupport.logIn(me);
        me.put(Configurations.USER_FOLLOWED_BY, Arrays.asList("follower1", "follower2"));
        me.put(Configurations.USER_MUTED_BY, Collections.singletonList("muter1"));
        me.put(Configurations.USER_IN_COLLECTIONS, Collections.singletonList("collection1"));
        me.save();

        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();
        String text = "Hello, World of Buzzes: this one is long enough to be posted";
        pb.buzzTxt.setText(text);
        pb.buzzButton.performClick();

        ParseUser finalMe = me;
        // The predicate waits for the blocked-by list too, not only for the row, before the saved
        // buzz is read.
        ParseObject saved = waitForBuzz(me, b -> b.getList(Configurations.BUZZ_BLOCKED_BY) != null);
        assertEquals(text, saved.getString(Configurations.BUZZ_TEXT));
        assertEquals(finalMe.getObjectId(), saved.getParseUser(Configurations.BUZZ_USER_POINTER).getObjectId());
        // Keywords are the text lowercased and split at spaces: "Hello," loses its comma but
        // "Buzzes:" keeps its colon.
        assertEquals(Arrays.asList("hello", "world", "of", "buzzes:", "this", "one", "is", "long", "enough", "to", "be", "posted"),
                saved.getList(Configurations.BUZZ_KEYWORDS));
        for (String column : new String[]{Configurations.BUZZ_REBUZZED_BY, Configurations.BUZZ_BOOKMARKED_BY,
                Configurations.BUZZ_LIKED_BY, Configurations.BUZZ_REPORTED_BY}) {
            // Passing the column name as the message names the list that failed.
            assertEquals(column, Collections.emptyList(), saved.getList(column));
        }
        assertEquals(0, saved.getInt(Configurations.BUZZ_REPLIES));
        assertEquals(0, saved.getInt(Configurations.BUZZ_LIKES));
        assertEquals(0, saved.getInt(Configurations.BUZZ_REBUZZES));
        assertFalse(saved.getBoolean(Configurations.BUZZ_IS_PINNED));
        assertFalse(saved.getBoolean(Configurations.BUZZ_IS_DRAFT));
        assertNull(saved.get(Configurations.BUZZ_LOCATION));
        assertEquals("", saved.getString(Configurations.BUZZ_FILE_TYPE));
        assertFalse(saved.getBoolean(Configurations.BUZZ_HAS_MEDIA));
        assertEquals(0, saved.getInt(Configurations.BUZZ_IMAGES));
        assertEquals(Collections.singletonList("collection1"), saved.getList(Configurations.BUZZ_IN_COLLECTIONS));
        // The buzz's followed-by list is my own id followed by my followers, in order.
        assertEquals(Arrays.asList(me.getObjectId(), "follower1", "follower2"), saved.getList(Configurations.BUZZ_FOLLOWED_BY));
        assertEquals(Collections.singletonList("muter1"), saved.getList(Configurations.BUZZ_MUTED_BY));
        // The blocked-by list comes from other users whose has-blocked list holds my id, not from
        // my own user.
        assertEquals(Collections.singletonList(blocker.getObjectId()), saved.getList(Configurations.BUZZ_BLOCKED_BY));
        assertTrue(Configurations.mustReload);

        assertFalse(pb.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The screen closes only after a delay: it is still open right after the save and closed
        // once a second of main-looper time passes.
        assertTrue(pb.isFinishing());
    }

    // ---- P9 ------------------------------------------------------------------------------------

    @Test
    public void p9_replyNamesTheAuthorCountsOnTheParentAndPushesToTheAuthor() throws Exception {
        ParseUser author = TestSupport.newUser("Buzz Author");
        // The author's installation is registered first so the server has a device to push the
        // reply to.
        registerInstallation(author);
        // The author is signed in at this point, and the replying-to line later names the author
        // as the parent's writer.
        ParseObject parent = TestSupport.newBuzz("The parent buzz " + TestSupport.unique("p"), new ArrayList<>());
        // The replier is created last and so is the user signed in when the reply is posted.
        ParseUser replier = TestSupport.newUser("Quick Replier");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostBuzz.class)
                .putExtra("objectID", parent.getObjectId()).putExtra("isBuzzReply", true);
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class, intent).setup().get();
        // The replying-to line is filled only once the parent and its author are fetched, so the
        // test waits for any text.
        TestSupport.waitFor(() -> pb.replyingToTxt.length() > 0);
        assertEquals("Replying to @" + author.getUsername(), pb.replyingToTxt.getText().toString());

        pb.buzzTxt.setText(LONG_TEXT + " as a reply");
        pb.buzzButton.performClick();
        ParseObject reply = waitForBuzz(replier);
        assertEquals(parent.getObjectId(), reply.getParseObject(Configurations.BUZZ_REPLY_TO).getObjectId());
        // The reply count lives on the server's copy of the parent, so it is fetched before
        // reading.
        parent.fetch();
        assertEquals(1, parent.getInt(Configurations.BUZZ_REPLIES));

        // The expected text is the replier's name, a fixed phrase and the parent buzz's text.
        String message = "Quick Replier replied to your Welsario: " + parent.getString(Configurations.BUZZ_TEXT);
        ParseQuery<ParseObject> notifications = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME);
        notifications.whereEqualTo(Configurations.NOTIFICATIONS_BUZZ_POINTER, parent);
        List<ParseObject> rows = waitForRows(notifications, 1);
        assertEquals(message, rows.get(0).getString(Configurations.NOTIFICATIONS_TEXT));
        assertEquals("reply", rows.get(0).getString(Configurations.NOTIFICATIONS_PUSH_TYPE));
        assertEquals(author.getObjectId(), rows.get(0).getParseUser(Configurations.NOTIFICATIONS_OTHER_USER).getObjectId());

        // The push is found in .run/pushes.jsonl by the parent buzz's id.
        JSONObject push = waitForPush(parent.getObjectId());
        assertEquals(message, push.getJSONObject("body").getJSONObject("data").getString("alert"));
        assertEquals("reply", push.getJSONObject("body").getJSONObject("data").getString("pushType"));
        assertEquals(author.getObjectId(), push.getJSONObject("body").getJSONObject("where").getString("userID"));
    }

    // ---- P10 -----------------------------------------------------------------------------------

    @Test
    public void p10_aPostAddsTwoPointsToTheRewardsPlayerInPrefs() throws Exception {
        ParseUser me = TestSupport.newUser("Points Earner");
        Context ctx = RuntimeEnvironment.getApplication();
        // The rewards player starts at 5 points, so a post that adds 2 gives 7.
        TestSupport.newPlayer(ctx, 5);

        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();
        pb.buzzTxt.setText(LONG_TEXT + " for points");
        pb.buzzButton.performClick();
        waitForBuzz(me);
        // Gives the work queued after the save a second of main-looper time before the score is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TestSupport.waitFor(() -> {
            try {
                return TestSupport.playerScore(ctx) == 7;
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    // ---- P11 -----------------------------------------------------------------------------------

    @Test
    public void p11_cancelClosesAnEmptyBuzzAndOtherwiseOffersDiscardOrSaveDraft() throws Exception {
        ParseUser me = TestSupport.newUser("Draft Saver");
        PostBuzz empty = Robolectric.buildActivity(PostBuzz.class).setup().get();
        // Back on an empty buzz does not close the screen; only the dismiss button does.
        empty.onBackPressed();
        assertFalse(empty.isFinishing());
        empty.dismissButton.performClick();
        assertTrue(empty.isFinishing());

        PostBuzz discarded = Robolectric.buildActivity(PostBuzz.class).setup().get();
        discarded.buzzTxt.setText(LONG_TEXT + " not wanted");
        // With text entered, dismiss opens a sheet instead of closing at once.
        discarded.dismissButton.performClick();
        TestSupport.tapSheetItem("Discard");
        assertTrue(discarded.isFinishing());

        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();
        pb.buzzTxt.setText(LONG_TEXT + " kept for later");
        pb.dismissButton.performClick();
        TestSupport.tapSheetItem("Save Draft");
        ParseObject draft = waitForBuzz(me); // the only buzz: Discard saved nothing
        assertTrue(draft.getBoolean(Configurations.BUZZ_IS_DRAFT));
        assertEquals(LONG_TEXT + " kept for later", draft.getString(Configurations.BUZZ_TEXT));
        // the save's answer may reach the main looper after the row shows on the server
        TestSupport.waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return pb.isFinishing(); });
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Answers MediaStore's DATA column (or, if noPathColumn, only the name) for the content Uris of picked videos. */
    public static class VideoProvider extends ContentProvider {
        /**
         * Maps each content Uri string to the file path that query returns in the DATA column.
         */
        static final Map<String, String> PATHS = new HashMap<>();
        static boolean noPathColumn = false;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The single column is DISPLAY_NAME when noPathColumn is set, otherwise MediaStore's
            // DATA.
            MatrixCursor cursor = new MatrixCursor(new String[]{noPathColumn ? OpenableColumns.DISPLAY_NAME : MediaStore.Video.Media.DATA});
            // Each query returns exactly one row: the Uri's last segment, which pickVideo makes
            // the file name, or the mapped path, which is null for an unmapped Uri.
            cursor.addRow(new Object[]{noPathColumn ? uri.getLastPathSegment() : PATHS.get(uri.toString())});
            return cursor;
        }
        /**
         * Every Uri reports video/mp4, whatever file it names.
         */
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks a video of durationMs from the "gallery" through the sheet's "Choose a Video". */
    static Uri pickVideo(PostBuzz pb, int durationMs, byte[] bytes) throws Exception {
        // A unique name keeps picks from overwriting each other's files and map entries.
        File file = new File(pb.getCacheDir(), TestSupport.unique("clip") + ".mp4");
        Files.write(file.toPath(), bytes);
        Uri uri = Uri.parse("content://test.videos/" + file.getName());
        VideoProvider.PATHS.put(uri.toString(), file.getPath());
        // Registers the provider under the authority used in the Uri above, so queries on that Uri
        // reach VideoProvider.
        Robolectric.setupContentProvider(VideoProvider.class, "test.videos");
        // Each open of the Uri gets a fresh stream over the same bytes.
        shadowOf(pb.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(bytes));
        // The media player sees the content Uri with the given duration, the value the 30-second
        // check is tested against.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pb, uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Size, duration and frames are also registered for the file path, for code that reads
        // metadata from the file rather than the Uri.
        DataSource path = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // Frame times are in microseconds: a 12000 ms clip gives 12000 * 1000 / 2 = 6000000, its
        // midpoint.
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000L / 2, frame);
        // The same frame is also answered for a request scaled to 512x384.
        ShadowMediaMetadataRetriever.addScaledFrame(path, durationMs * 1000L / 2, 512, 384, frame);
        // The midpoint frame is registered for the content Uri source as well.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(pb, uri), durationMs * 1000L / 2, frame);

        pb.addPhotosVideoButt.performClick();
        TestSupport.tapSheetItem("Choose a Video");
        Intent chooser = shadowOf(pb).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(pb).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    /** GIF button -> GifsList -> tap cell `position` -> back to PostBuzz. */
    static void pickGif(ActivityController<PostBuzz> controller, int position) {
        PostBuzz pb = controller.get();
        pb.addGifButt.performClick();
        Intent next = shadowOf(pb).getNextStartedActivity();
        assertEquals(GifsList.class.getName(), next.getComponent().getClassName());
        // PostBuzz is paused and stopped, as when GifsList covers it.
        controller.pause().stop();
        GifsList gifs = Robolectric.buildActivity(GifsList.class, next).setup().get();
        shadowOf(gifs.gifsGridView).performItemClick(position);
        // GifsList was started without a result request, so the choice reaches PostBuzz only
        // through state read when it restarts and resumes.
        assertTrue(gifs.isFinishing());
        controller.restart().resume();
    }

    static void setLastKnownLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            // Stamped with the current time so the fix counts as recent.
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            // Both providers get the same fix, so whichever one PostBuzz asks gives the same
            // place.
            shadowOf(lm).setLastKnownLocation(provider, location);
        }
    }

    static List<ParseObject> buzzesOf(ParseUser user) throws Exception {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
        // Matches every buzz pointing at the user, drafts and replies included, with no filter on
        // the draft flag.
        query.whereEqualTo(Configurations.BUZZ_USER_POINTER, user);
        return query.find();
    }

    static ParseObject waitForBuzz(ParseUser user) {
        return waitForBuzz(user, b -> true);
    }

    static ParseObject waitForBuzz(ParseUser user, java.util.function.Predicate<ParseObject> ready) {
        ParseObject[] found = new ParseObject[1];
        TestSupport.waitFor(() -> {
            try {
                List<ParseObject> list = buzzesOf(user);
                // Only a single buzz counts: zero or two buzzes never match, so a duplicate post
                // keeps the wait going.
                if (list.size() == 1 && ready.test(list.get(0))) { found[0] = list.get(0); }
                return found[0] != null;
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        return found[0];
    }

    static List<ParseObject> waitForRows(ParseQuery<ParseObject> query, int count) {
        List<List<ParseObject>> found = new ArrayList<>();
        TestSupport.waitFor(() -> {
            try {
                List<ParseObject> list = query.find();
                // Only exactly count rows end the wait; more or fewer keep it polling.
                if (list.size() == count) { found.add(list); }
                return !found.isEmpty();
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        return found.get(0);
    }

    /** Saves this device's installation for `user`, as Home does when it registers for pushes. */
    static void registerInstallation(ParseUser user) throws Exception {
        ParseInstallation inst = ParseInstallation.getCurrentInstallation();
        // The push's where clause selects by userID, as P9's assertion on it shows, so the
        // installation carries the user's id and name.
        inst.put("userID", user.getObjectId());
        inst.put("username", user.getUsername());
        inst.save();
        Map<String, String> params = new HashMap<>();
        params.put("installationId", inst.getObjectId());
        params.put("deviceToken", "tok-" + user.getObjectId());
        // Calls the server's setDeviceToken function with the installation's id and a device token
        // built from the user's id.
        com.parse.ParseCloud.callFunction("setDeviceToken", params);
    }

    static JSONObject waitForPush(String buzzId) {
        JSONObject[] found = new JSONObject[1];
        TestSupport.waitFor(() -> {
            try {
                // Reads the whole file on every poll; if several lines match, the last one wins.
                for (String line : Files.readAllLines(Paths.get(".run/pushes.jsonl"))) {
                    if (line.contains("\"buzzID\":\"" + buzzId + "\"")) { found[0] = new JSONObject(line); }
                }
                return found[0] != null;
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        return found[0];
    }

    static byte[] jpeg(int width, int height) throws Exception {
        // A new TYPE_INT_RGB image is all black, so only its size matters.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A JPEG with an EXIF orientation tag (6 = turn 90 degrees). */
    static void writeJpegWithOrientation(File file, int width, int height, int orientation) throws Exception {
        byte[] plain = jpeg(width, height);
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'I', 'I', 0x2A, 0, 8, 0, 0, 0,
                1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, (byte) orientation, 0, 0, 0,
                0, 0, 0, 0};
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The block goes after the first two bytes of the encoded image and before the rest,
            // with the orientation value inside it.
            out.write(plain, 0, 2);
            out.write(exif);
            out.write(plain, 2, plain.length - 2);
        }
    }

    static String repeat(char c, int n) {
        // Builds the long texts for the length tests, such as 249 'a's or 300 'b's.
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}
