/*
 * Robolectric tests that drive the Home activity against a Parse backend, covering the feed,
 * bookmarks mode, row rendering and buttons, links, the options sheet, billing, ads, paging and
 * the offline path. Each test seeds users and buzzes through the TestSupport helpers and tags its
 * buzz texts with unique() so its rows can be found in a feed shared with other tests. It then
 * opens Home with openHome and finds a row with texts or row. It taps views on that row and polls
 * with waitFor until the server state, read through onServer or notificationsFor, matches. The
 * ordering in each test treats the user created last, or the one passed to logIn, as the viewer of
 * the feed. Static state in Configurations and Home outlives a test, so freshProcess resets the
 * push-related statics before and after every test.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.assertSeeMedia;
import static com.welsario.app.TestSupport.latestAlertMessage;
import static com.welsario.app.TestSupport.logIn;
import static com.welsario.app.TestSupport.newBuzz;
import static com.welsario.app.TestSupport.newUser;
import static com.welsario.app.TestSupport.onServer;
import static com.welsario.app.TestSupport.tapAlert;
import static com.welsario.app.TestSupport.tapSheetItem;
import static com.welsario.app.TestSupport.unsavedBuzz;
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
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies shadowed activities, a controllable main looper, toasts and system
 * services, which the tests use to start Home, advance time and read what was started.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    // ---- helpers ----

    static final List<String> NONE = new ArrayList<>();

    /**
     * Lets TestSupport.settle run after every test; JUnit 4 fixes no order between this method and
     * freshProcess, which also runs after each test.
     */
    @After
    public void settleAnswers() {
        TestSupport.settle();
    }

    @Before
    @After
    public void freshProcess() {
        // statics of Configurations outlive a test here; an app starts with none pending
        Configurations.mustReload = false;
        Configurations.buzzIDFromPush = "";
        Configurations.pushTypeFromPush = "";
    }

    /**
     * Compares in this order so that a null latest alert gives false instead of throwing, which
     * lets waitFor keep polling until the alert appears.
     */
    static boolean isAlert(String message) {
        return message.equals(latestAlertMessage());
    }

    /**
     * setup() takes the activity through create, start and resume. The helper then waits for the
     * first load and consumes every activity start queued so far, so a later nextStarted in a test
     * only sees what its own tap started.
     */
    static Home openHome(Intent intent) {
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        waitLoaded(home);
        while (nextStarted(home) != null) { } // the permission requests
        return home;
    }

    /**
     * Both conditions are needed: the adapter shows that a load has finished at least once, and
     * the hidden HUD shows that no load is still in progress.
     */
    static void waitLoaded(Home home) {
        waitFor(() -> home.buzzesListView.getAdapter() != null && !Configurations.hud.isShowing());
    }

    /**
     * Reads the BUZZ_TEXT of each adapter item in list order, casting every item to ParseObject.
     * It returns an empty list when no adapter is set yet; an entry can be null for an item
     * without a text.
     */
    static List<String> texts(Home home) {
        List<String> list = new ArrayList<>();
        Adapter adapter = home.buzzesListView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            list.add(((ParseObject) adapter.getItem(i)).getString(Configurations.BUZZ_TEXT));
        }
        return list;
    }

    /** Renders the feed row of the buzz with that text, once its author is fetched. */
    static View row(Home home, String text) {
        // indexOf takes the first match; the texts carry a unique tag, so each one matches a
        // single row.
        int pos = texts(home).indexOf(text);
        assertTrue("no row for " + text, pos >= 0);
        // A null convertView makes the adapter build a new cell, so each call returns a fresh view
        // that is not attached to the ListView.
        View cell = home.buzzesListView.getAdapter().getView(pos, null, home.buzzesListView);
        // The username only fills in once the author has been fetched, so the header text is
        // polled until it is non-empty.
        waitFor(() -> ((TextView) cell.findViewById(R.id.cbUsernameTxt)).getText().length() > 0);
        return cell;
    }

    /**
     * Clicks the first ClickableSpan in the row's buzz text whose covered characters equal
     * linkText exactly, passing the TextView as the clicked view. It throws AssertionError when no
     * span matches, and a ClassCastException if the text holds no spans.
     */
    static void tapLink(View cell, String linkText) {
        TextView buzzTxt = cell.findViewById(R.id.cbBuzzTxt);
        Spanned spanned = (Spanned) buzzTxt.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(linkText)) {
                span.onClick(buzzTxt);
                return;
            }
        }
        throw new AssertionError("no link " + linkText);
    }

    /**
     * getNextStartedActivity removes the intent it returns from the queue and gives null when the
     * queue is empty; peekNextStartedActivity, used in some waits, leaves the intent in place.
     */
    static Intent nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Gives an empty list both when the object is gone (onServer returned null) and when the
     * column is unset. This lets the waitFor lambdas call contains or isEmpty directly, and makes
     * isEmpty true whether a column was emptied or never written.
     */
    static List<String> list(ParseObject obj, String column) {
        List<String> l = obj == null ? null : obj.getList(column);
        return l == null ? new ArrayList<>() : l;
    }

    /**
     * Advances the main looper clock by 1100 ms, just over one second, so tasks posted with a
     * delay of up to a second run. The follow, mute and block tests call it before waiting for the
     * feed to load again.
     */
    static void passOneSecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Counts the notifications that point at this buzz and carry this push type. A ParseException
     * yields -1, so a condition such as "== 1" stays false and waitFor keeps polling instead of
     * failing.
     */
    static int notificationsFor(ParseObject buzz, String pushType) {
        try {
            ParseQuery<ParseObject> q = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME);
            q.whereEqualTo(Configurations.NOTIFICATIONS_BUZZ_POINTER, buzz);
            q.whereEqualTo(Configurations.NOTIFICATIONS_PUSH_TYPE, pushType);
            return q.count();
        } catch (ParseException e) {
            return -1;
        }
    }

    // ---- F1-F3, F20: loading ----

    @Test
    public void feedListsBuzzesNewestFirstAndHidesReportedMutedBlocked() throws Exception {
        // The tag keeps these five buzzes apart from the rows other tests leave in the same feed.
        String tag = unique("feed");
        ParseUser author = newUser("Ann Author");
        newBuzz(tag + " older buzz", NONE);
        newBuzz(tag + " newer buzz", NONE);
        ParseObject reported = newBuzz(tag + " reported", NONE);
        ParseObject muted = newBuzz(tag + " muted", NONE);
        ParseObject blocked = newBuzz(tag + " blocked", NONE);
        // The buzzes are created before this user, and the reported, muted and blocked lists are
        // then filled with this user's id, the viewer of the feed opened below.
        ParseUser me = newUser("Mia Me");
        reported.put(Configurations.BUZZ_REPORTED_BY, Arrays.asList(me.getObjectId()));
        muted.put(Configurations.BUZZ_MUTED_BY, Arrays.asList(me.getObjectId()));
        blocked.put(Configurations.BUZZ_BLOCKED_BY, Arrays.asList(me.getObjectId()));
        ParseObject.saveAll(Arrays.asList(reported, muted, blocked));

        Home home = openHome(new Intent());
        List<String> mine = new ArrayList<>();
        // Keeps only this test's rows and skips null texts; the order of the feed is preserved.
        for (String t : texts(home)) { if (t != null && t.startsWith(tag)) { mine.add(t); } }
        // "newer buzz" was saved second, so it must come first; the reported, muted and blocked
        // buzzes must not appear at all.
        assertEquals(Arrays.asList(tag + " newer buzz", tag + " older buzz"), mine);
        // With rows present, the empty-feed layout must be INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, home.noBuzzLayout.getVisibility());
    }

    @Test
    public void pullToRefreshShowsABuzzPostedSinceTheFeedLoaded() throws Exception {
        ParseUser me = newUser("Rafa Refresh");
        Home home = openHome(new Intent());
        String text = unique("fresh") + " posted after the first load";
        newBuzz(text, NONE);
        // The buzz was saved after the first load, so it is absent until the feed is refreshed.
        assertFalse(texts(home).contains(text));

        // onRefresh is called directly, the same entry point a swipe-to-refresh gesture would
        // reach.
        home.onRefresh();
        BuzzDetailsTest.drag(home.buzzesListView); // the finger goes on scrolling while the feed reloads
        waitLoaded(home);
        assertTrue(texts(home).contains(text));
        // Once the reload is done, the refresh spinner must be stopped.
        assertFalse(home.refreshControl.isRefreshing());
    }

    @Test
    public void emptyBookmarksWithoutALocationShowTheEmptyTextAndTheLocationToast() throws Exception {
        // A brand-new user has no bookmarks, and no location permission is granted in this test,
        // unlike the next one.
        newUser("Nora Nobookmarks");
        Home home = openHome(new Intent().putExtra("isBookmarks", true));
        assertEquals(0, home.buzzesListView.getAdapter().getCount());
        assertEquals(View.VISIBLE, home.noBuzzLayout.getVisibility());
        assertEquals("Bookmarked Welsario will be shown here", home.noBuzzDescriptionTxt.getText().toString());
        // Without a location, the empty result also shows this toast asking the user to turn on
        // location.
        assertEquals("You have to start location of your device for your region's Buzz!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyFeedWithAKnownLocationIsRetriedNearbyWithoutTheToast() throws Exception {
        newUser("Lou Located");
        // Grants every permission in Configurations.permissions and sets a recent GPS fix, so Home
        // can read a last known location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Configurations.permissions);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.46);
        here.setLongitude(9.19);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Home home = openHome(new Intent().putExtra("isBookmarks", true));
        // Waits until Home has taken the location before a refresh, so that the second load can
        // use it.
        waitFor(() -> home.currentLocation != null);
        int toasts = ShadowToast.shownToastCount(); // the first answer may come before the location

        home.onRefresh();
        waitLoaded(home);
        // A refresh of an empty feed with a known location switches to the location-based search
        // flag and still shows the empty layout, without a new toast.
        assertTrue(home.isFindLocationWise);
        assertEquals(View.VISIBLE, home.noBuzzLayout.getVisibility());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void bookmarksModeListsOnlyMyBookmarks() throws Exception {
        // The viewer is created after both buzzes and only "kept" lists the viewer's id, so exact
        // list equality holds even though other tests' buzzes exist.
        String tag = unique("bm");
        ParseUser author = newUser("Bob Bookmarked");
        ParseObject kept = newBuzz(tag + " kept", NONE);
        newBuzz(tag + " not kept", NONE);
        ParseUser me = newUser("Bea Bookmarker");
        kept.put(Configurations.BUZZ_BOOKMARKED_BY, Arrays.asList(me.getObjectId()));
        kept.save();

        Home home = openHome(new Intent().putExtra("isBookmarks", true));
        assertEquals(Arrays.asList(tag + " kept"), texts(home));
        // Bookmarks mode changes the chrome: the title becomes "Bookmarks", the back button shows
        // and the tab bar is hidden; the back button finishes the activity.
        assertEquals("Bookmarks", home.titleTxt.getText().toString());
        assertEquals(View.VISIBLE, home.backButton.getVisibility());
        assertEquals(View.INVISIBLE, home.tabBar.getVisibility());
        home.backButton.performClick();
        assertTrue(home.isFinishing());
    }

    // ---- F4-F13: a row ----

    @Test
    public void rowShowsAuthorMediaCountsAndRebuzzOrReplyLabel() throws Exception {
        String tag = unique("row");
        ParseUser rebuzzer = newUser("Rex Rebuzzer");
        ParseUser author = newUser("Ann Media");
        ParseObject media = unsavedBuzz(tag + " with three images and a clip", NONE);
        media.put(Configurations.BUZZ_IMAGE1, new ParseFile("image.jpg", new byte[]{1, 2, 3}));
        media.put(Configurations.BUZZ_VIDEO, new ParseFile("video.mp4", new byte[]{4, 5, 6}));
        // Three images, with the first shown in the preview, produce the "+2" badge checked below
        // (3 − 1 = 2).
        media.put(Configurations.BUZZ_IMAGES, 3);
        media.put(Configurations.BUZZ_HAS_MEDIA, true);
        media.put(Configurations.BUZZ_FILE_TYPE, "video");
        // 1234 likes are shown in short form as "1.2K" (1234 / 1000 = 1.234, kept to one decimal).
        media.put(Configurations.BUZZ_LIKES, 1234);
        media.put(Configurations.BUZZ_REBUZZES, 1);
        // A rebuzz count together with the rebuzzer's id drives the "ReSkrawlled" label above the
        // row.
        media.put(Configurations.BUZZ_REBUZZED_BY, Arrays.asList(rebuzzer.getObjectId()));
        media.save();
        ParseObject reply = unsavedBuzz(tag + " a reply", NONE);
        reply.put(Configurations.BUZZ_REPLY_TO, media);
        ParseObject gif = unsavedBuzz(tag + " a gif", NONE);
        gif.put(Configurations.BUZZ_GIF_NAME, "gif0");
        gif.put(Configurations.BUZZ_FILE_TYPE, "gif");
        gif.put(Configurations.BUZZ_HAS_MEDIA, true);
        ParseObject.saveAll(Arrays.asList(reply, gif));
        // A third user is created last, so none of these buzzes belongs to the viewer.
        newUser("Vic Viewer");

        Home home = openHome(new Intent());
        View cell = row(home, tag + " with three images and a clip");
        String header = ((TextView) cell.findViewById(R.id.cbUsernameTxt)).getText().toString();
        // The header is the display name, " @", the username and a bullet separator; whatever
        // follows the bullet is not checked.
        assertTrue(header, header.startsWith("Ann Media @" + author.getUsername() + " \u2022 "));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.cbBuzzImg).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.cbPlayImg).getVisibility());
        assertEquals("+2", ((TextView) cell.findViewById(R.id.cbImagesTxt)).getText().toString());
        assertEquals("1.2K", ((TextView) cell.findViewById(R.id.cbLikesTxt)).getText().toString());
        assertEquals("1", ((TextView) cell.findViewById(R.id.cbRebuzzesTxt)).getText().toString());
        TextView label = cell.findViewById(R.id.cbRebuzzedUserButton);
        waitFor(() -> label.getText().length() > 0);
        // The label is filled after a separate user lookup, hence the wait before comparing.
        assertEquals(rebuzzer.getUsername() + " ReSkrawlled", label.getText().toString());

        View replyCell = row(home, tag + " a reply");
        TextView replyLabel = replyCell.findViewById(R.id.cbRebuzzedUserButton);
        waitFor(() -> replyLabel.getText().length() > 0);
        assertEquals("Replied to @" + author.getUsername(), replyLabel.getText().toString());
        // A reply row gets a "Replied to @author" label, and its rebuzz and reply buttons are
        // hidden.
        assertEquals(View.INVISIBLE, replyCell.findViewById(R.id.cbRebuzzButton).getVisibility());
        assertEquals(View.INVISIBLE, replyCell.findViewById(R.id.cbReplyButton).getVisibility());

        View gifCell = row(home, tag + " a gif");
        // A gif row shows the image view without the play icon or the image count.
        assertEquals(View.VISIBLE, gifCell.findViewById(R.id.cbBuzzImg).getVisibility());
        assertEquals(View.INVISIBLE, gifCell.findViewById(R.id.cbPlayImg).getVisibility());
        assertEquals(View.INVISIBLE, gifCell.findViewById(R.id.cbImagesTxt).getVisibility());

        Configurations.noMediaPreview = true; // Settings' "media previews" off
        for (String text : Arrays.asList(tag + " a gif", tag + " with three images and a clip")) {
            // The rows here are built after the flag changes, because assertSeeMedia works from
            // the row position rather than a view rendered earlier.
            assertSeeMedia(home.buzzesListView, texts(home).indexOf(text));
        }
    }

    /** An app started with Settings' "media previews" saved off. */
    public static class PreviewsOffApp extends Configurations {
        /**
         * Writes the preference with the synchronous commit() before super.onCreate(), so the
         * app's startup reads it already saved.
         */
        @Override
        public void onCreate() {
            android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("noMediaPreview", true).commit();
            // Starting the static at false means the assertion in the test can only pass if the
            // startup loads the saved preference.
            noMediaPreview = false; // as in a new process
            super.onCreate();
        }
    }

    @Test
    @org.robolectric.annotation.Config(application = PreviewsOffApp.class)
    public void theFirstHomeAfterAStartKeepsPreviewsOff() throws Exception {
        String text = unique("off") + " a picture";
        newUser("Pia Pictures");
        ParseObject media = unsavedBuzz(text, NONE);
        media.put(Configurations.BUZZ_IMAGE1, new ParseFile("image.jpg", new byte[]{1, 2, 3}));
        media.put(Configurations.BUZZ_HAS_MEDIA, true);
        media.save();
        // The static must already be true from application start, before Home is opened.
        assertTrue(Configurations.noMediaPreview);
        Home home = openHome(new Intent());
        assertSeeMedia(home.buzzesListView, texts(home).indexOf(text));
    }

    @Test
    public void aRowReusedBeforeItsAnswersCameShowsOnlyItsNewBuzz() throws Exception {
        String tag = unique("reuse");
        newUser("Ann Asked");
        // The reply is saved before the viewer exists, so its author is the first user; the plain
        // buzz, saved after, belongs to the viewer.
        ParseObject reply = unsavedBuzz(tag + " a reply", NONE);
        reply.put(Configurations.BUZZ_REPLY_TO, newBuzz(tag + " the question", NONE));
        reply.save();
        ParseUser me = newUser("Rui Reused");
        reply.put(Configurations.BUZZ_BOOKMARKED_BY, Arrays.asList(me.getObjectId()));
        reply.save();
        ParseObject plain = unsavedBuzz(tag + " a plain buzz", NONE);
        plain.put(Configurations.BUZZ_BOOKMARKED_BY, Arrays.asList(me.getObjectId()));
        plain.save();
        Home home = openHome(new Intent().putExtra("isBookmarks", true));
        Adapter adapter = home.buzzesListView.getAdapter();
        int replyPos = texts(home).indexOf(tag + " a reply"), plainPos = texts(home).indexOf(tag + " a plain buzz");

        // The first render of the reply gives the cell its reply label, which ends up disabled.
        View cell = adapter.getView(replyPos, null, home.buzzesListView);
        TextView label = cell.findViewById(R.id.cbRebuzzedUserButton);
        waitFor(() -> !label.isEnabled()); // "Replied to @..."
        adapter.getView(replyPos, cell, home.buzzesListView); // laid out again while scrolling...
        // The same cell is rendered again for the reply and then for the plain buzz, as ListView
        // recycling would do, before the reply's background answers have come in.
        adapter.getView(plainPos, cell, home.buzzesListView); // ...and reused for the plain buzz before the answers came
        TextView header = cell.findViewById(R.id.cbUsernameTxt);
        // The header must end up showing the plain buzz's author, who is the viewer.
        waitFor(() -> header.getText().toString().startsWith("Rui Reused @"));
        // settle() lets late answers for the reply arrive; the checks after it make sure none of
        // them overwrote the recycled cell.
        TestSupport.settle();
        assertTrue(header.getText().toString().startsWith("Rui Reused @"));
        // For the plain buzz the label must be empty and enabled again, and the rebuzz icon
        // hidden.
        assertEquals("", label.getText().toString());
        assertTrue(label.isEnabled());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.cbRebuzzIcon).getVisibility());
    }

    @Test
    public void likeAndUnlikeSaveTheBuzzAndNotifyTheAuthor() throws Exception {
        String text = unique("like") + " a buzz to like";
        ParseUser author = newUser("Ann Liked");
        ParseObject buzz = newBuzz(text, NONE);
        ParseUser me = newUser("Lee Liker");
        Home home = openHome(new Intent());
        View cell = row(home, text);

        cell.findViewById(R.id.cbLikeButton).performClick();
        // The count changes in the row at once, before the save has reached the server.
        assertEquals("1", ((TextView) cell.findViewById(R.id.cbLikesTxt)).getText().toString());
        waitFor(() -> { ParseObject b = onServer(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId());
            return b.getInt(Configurations.BUZZ_LIKES) == 1 && list(b, Configurations.BUZZ_LIKED_BY).contains(me.getObjectId()); });
        // A like sends exactly one notification of type "like" for this buzz.
        waitFor(() -> notificationsFor(buzz, "like") == 1);

        cell.findViewById(R.id.cbLikeButton).performClick();
        // A second tap undoes the like: the row drops back to "0", and the server count and
        // likedBy list are cleared.
        assertEquals("0", ((TextView) cell.findViewById(R.id.cbLikesTxt)).getText().toString());
        waitFor(() -> { ParseObject b = onServer(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId());
            return b.getInt(Configurations.BUZZ_LIKES) == 0 && list(b, Configurations.BUZZ_LIKED_BY).isEmpty(); });
    }

    @Test
    public void rebuzzAndUndoSaveTheBuzzAndNotifyTheAuthor() throws Exception {
        String text = unique("rebuzz") + " a buzz to rebuzz";
        ParseUser author = newUser("Ann Rebuzzed");
        ParseObject buzz = newBuzz(text, NONE);
        ParseUser me = newUser("Rob Rebuzzer");
        Home home = openHome(new Intent());
        View cell = row(home, text);

        cell.findViewById(R.id.cbRebuzzButton).performClick();
        assertEquals("1", ((TextView) cell.findViewById(R.id.cbRebuzzesTxt)).getText().toString());
        waitFor(() -> { ParseObject b = onServer(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId());
            return b.getInt(Configurations.BUZZ_REBUZZES) == 1 && list(b, Configurations.BUZZ_REBUZZED_BY).contains(me.getObjectId()); });
        // Rebuzzing records a notification whose push type is "reWelsario".
        waitFor(() -> notificationsFor(buzz, "reWelsario") == 1);

        // A second tap undoes the rebuzz on the server; this test does not check the row's count
        // after it.
        cell.findViewById(R.id.cbRebuzzButton).performClick();
        waitFor(() -> { ParseObject b = onServer(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId());
            return b.getInt(Configurations.BUZZ_REBUZZES) == 0 && list(b, Configurations.BUZZ_REBUZZED_BY).isEmpty(); });
    }

    @Test
    public void bookmarkAndUnbookmarkSaveTheBuzz() throws Exception {
        String text = unique("bmk") + " a buzz to keep";
        ParseUser author = newUser("Ann Kept");
        ParseObject buzz = newBuzz(text, NONE);
        ParseUser me = newUser("Kim Keeper");
        Home home = openHome(new Intent());
        View cell = row(home, text);

        cell.findViewById(R.id.cbBookmarkButton).performClick();
        // Bookmarking only changes the buzz's bookmarkedBy list; no notification is checked here.
        waitFor(() -> list(onServer(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId()), Configurations.BUZZ_BOOKMARKED_BY).contains(me.getObjectId()));
        cell.findViewById(R.id.cbBookmarkButton).performClick();
        waitFor(() -> list(onServer(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId()), Configurations.BUZZ_BOOKMARKED_BY).isEmpty());
    }

    @Test
    public void shareSendsTheTextThroughAChooser() throws Exception {
        String text = unique("share") + " a buzz to share";
        ParseUser me = newUser("Sam Sharer");
        newBuzz(text, NONE);
        Home home = openHome(new Intent());
        row(home, text).findViewById(R.id.buttonShare).performClick();

        Intent chooser = nextStarted(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the buzz text, a newline and a fixed link.
        assertEquals(text + "\nbit.ly/3bvqFPz", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void replyOpensPostBuzzAsAReply() throws Exception {
        String text = unique("reply") + " a buzz to answer";
        ParseUser me = newUser("Ray Replier");
        ParseObject buzz = newBuzz(text, NONE);
        Home home = openHome(new Intent());
        row(home, text).findViewById(R.id.cbReplyButton).performClick();

        Intent next = nextStarted(home);
        assertEquals(PostBuzz.class.getName(), next.getComponent().getClassName());
        // Home passes the buzz id as "objectID" and sets "isBuzzReply" so that PostBuzz opens as a
        // reply.
        assertEquals(buzz.getObjectId(), next.getStringExtra("objectID"));
        assertTrue(next.getBooleanExtra("isBuzzReply", false));
    }

    @Test
    public void linksOpenSearchProfileOrBrowserAndBadOnesAlert() throws Exception {
        String tag = unique("tag");
        ParseUser me = newUser("Lin Linker");
        // One text holds five kinds of link: a hashtag, a mention of the viewer, a mention of a
        // user who does not exist, a URL with a scheme and a URL without one.
        String text = "see #" + tag + " with @" + me.getUsername() + " and @nobody" + tag + " at https://example.com/x or www.example.org";
        newBuzz(text, NONE);
        Home home = openHome(new Intent());
        View cell = row(home, text);

        tapLink(cell, "#" + tag);
        Intent search = nextStarted(home);
        assertEquals(SearchesScreen.class.getName(), search.getComponent().getClassName());
        // The hashtag link opens SearchesScreen with the tag, '#' included, as the search string.
        assertEquals("#" + tag, search.getStringExtra("searchStr"));

        tapLink(cell, "@" + me.getUsername());
        // The mention starts Account only after the username is looked up, so the test peeks,
        // which does not consume the intent, until the start appears.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent account = nextStarted(home);
        assertEquals(Account.class.getName(), account.getComponent().getClassName());
        assertEquals(me.getUsername(), account.getStringExtra("uUsername"));
        assertTrue(account.getBooleanExtra("isCurrentUser", false));

        tapLink(cell, "@nobody" + tag);
        // An unknown username produces an alert instead of an activity start.
        waitFor(() -> isAlert("A User with this @username does not exist."));

        tapLink(cell, "https://example.com/x");
        Intent browser = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A URL with a scheme opens the browser through ACTION_VIEW with the URL as data.
        assertEquals("https://example.com/x", browser.getDataString());

        tapLink(cell, "www.example.org");
        // The URL without a scheme is rejected with an alert, and no activity is started.
        assertTrue(isAlert("This URL has an invalid format."));
        assertNull(nextStarted(home));
    }

    @Test
    public void avatarAndRebuzzerLabelOpenTheirProfiles() throws Exception {
        String text = unique("avatar") + " a rebuzzed buzz";
        ParseUser rebuzzer = newUser("Rex Label");
        ParseUser author = newUser("Ann Avatar");
        ParseObject buzz = unsavedBuzz(text, NONE);
        buzz.put(Configurations.BUZZ_REBUZZED_BY, Arrays.asList(rebuzzer.getObjectId()));
        buzz.put(Configurations.BUZZ_REBUZZES, 1);
        buzz.save();
        // The visitor is created last, so the avatar belongs to someone else and "isCurrentUser"
        // must be false.
        newUser("Vic Visitor");
        Home home = openHome(new Intent());
        View cell = row(home, text);

        cell.findViewById(R.id.cbAvatarImg).performClick();
        Intent account = nextStarted(home);
        assertEquals(Account.class.getName(), account.getComponent().getClassName());
        assertEquals(author.getUsername(), account.getStringExtra("uUsername"));
        assertFalse(account.getBooleanExtra("isCurrentUser", false));

        TextView label = cell.findViewById(R.id.cbRebuzzedUserButton);
        waitFor(() -> label.getText().length() > 0);
        label.performClick();
        // The rebuzzer label opens the rebuzzer's profile rather than the author's.
        assertEquals(rebuzzer.getUsername(), nextStarted(home).getStringExtra("uUsername"));
    }

    @Test
    public void mediaTapOpensTheVideoOrTheImages() throws Exception {
        String tag = unique("media");
        ParseUser me = newUser("Mo Media");
        // The video buzz also has an image, so it is the video field that decides that the tap
        // opens WatchVideo.
        ParseObject video = unsavedBuzz(tag + " a clip", NONE);
        video.put(Configurations.BUZZ_IMAGE1, new ParseFile("image.jpg", new byte[]{1, 2, 3}));
        video.put(Configurations.BUZZ_VIDEO, new ParseFile("video.mp4", new byte[]{4, 5, 6}));
        video.put(Configurations.BUZZ_IMAGES, 1);
        video.put(Configurations.BUZZ_HAS_MEDIA, true);
        video.save();
        ParseObject image = unsavedBuzz(tag + " a photo", NONE);
        image.put(Configurations.BUZZ_IMAGE1, new ParseFile("image.jpg", new byte[]{1, 2, 3}));
        image.put(Configurations.BUZZ_IMAGES, 1);
        image.put(Configurations.BUZZ_HAS_MEDIA, true);
        image.save();
        Home home = openHome(new Intent());

        row(home, tag + " a clip").findViewById(R.id.cbBuzzImg).performClick();
        Intent watch = nextStarted(home);
        assertEquals(WatchVideo.class.getName(), watch.getComponent().getClassName());
        assertEquals(video.getObjectId(), watch.getStringExtra("objectID"));

        row(home, tag + " a photo").findViewById(R.id.cbBuzzImg).performClick();
        Intent preview = nextStarted(home);
        assertEquals(ImagesPeview.class.getName(), preview.getComponent().getClassName());
        // The image viewer reads its id under "buzzObjectID", not the "objectID" key the video
        // player uses.
        assertEquals(image.getObjectId(), preview.getStringExtra("buzzObjectID"));
    }

    @Test
    public void rowTapOpensTheThreadOfTheBuzzOrOfItsParent() throws Exception {
        String tag = unique("tap");
        ParseUser me = newUser("Tia Tapper");
        ParseObject root = newBuzz(tag + " the root", NONE);
        ParseObject reply = unsavedBuzz(tag + " the reply", NONE);
        reply.put(Configurations.BUZZ_REPLY_TO, root);
        reply.save();
        Home home = openHome(new Intent());

        row(home, tag + " the root").findViewById(R.id.cbCellLayout).performClick();
        Intent details = nextStarted(home);
        assertEquals(BuzzDetails.class.getName(), details.getComponent().getClassName());
        // Tapping a top-level buzz opens its own thread in BuzzDetails.
        assertEquals(root.getObjectId(), details.getStringExtra("objectID"));

        row(home, tag + " the reply").findViewById(R.id.cbCellLayout).performClick();
        // For a reply the parent is looked up first, so the start is polled for; the thread opened
        // is the root's, not the reply's.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(root.getObjectId(), nextStarted(home).getStringExtra("objectID"));
    }

    // ---- F14-F19: the options sheet ----

    @Test
    public void followAndUnfollowFromTheOptionsSheet() throws Exception {
        String text = unique("follow") + " a buzz by someone to follow";
        ParseUser author = newUser("Fay Followed");
        ParseObject buzz = newBuzz(text, NONE);
        ParseUser me = newUser("Fin Follower");
        Home home = openHome(new Intent());

        row(home, text).findViewById(R.id.cbOptionsButton).performClick();
        // The sheet item names the author, so it reads "Follow" before and "Unfollow" after.
        tapSheetItem("Follow @" + author.getUsername());
        waitFor(() -> isAlert("You've just followed @" + author.getUsername()));
        // This is checked right after the alert, so the author's followedBy list is already saved
        // when the alert appears; the other lists are polled.
        assertTrue(list(onServer(Configurations.USER_CLASS_NAME, author.getObjectId()), Configurations.USER_FOLLOWED_BY).contains(me.getObjectId()));
        waitFor(() -> list(onServer(Configurations.USER_CLASS_NAME, me.getObjectId()), Configurations.USER_IS_FOLLOWING).contains(author.getObjectId()));
        waitFor(() -> list(onServer(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId()), Configurations.BUZZ_FOLLOWED_BY).contains(me.getObjectId()));
        waitFor(() -> notificationsFor(buzz, "follow") == 1);
        // Running the delayed work and waiting for the reload lets the sheet be rebuilt with the
        // new follow state.
        passOneSecond();
        waitLoaded(home);

        row(home, text).findViewById(R.id.cbOptionsButton).performClick();
        tapSheetItem("Unfollow @" + author.getUsername());
        waitFor(() -> isAlert("You've just unfollowed @" + author.getUsername()));
        assertFalse(list(onServer(Configurations.USER_CLASS_NAME, author.getObjectId()), Configurations.USER_FOLLOWED_BY).contains(me.getObjectId()));
        waitFor(() -> !list(onServer(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId()), Configurations.BUZZ_FOLLOWED_BY).contains(me.getObjectId()));
    }

    @Test
    public void muteHidesTheAuthorsBuzzesFromMyFeed() throws Exception {
        String text = unique("mute") + " a buzz by someone to mute";
        ParseUser author = newUser("Max Muted");
        ParseObject buzz = newBuzz(text, NONE);
        ParseUser me = newUser("Meg Muter");
        Home home = openHome(new Intent());

        row(home, text).findViewById(R.id.cbOptionsButton).performClick();
        tapSheetItem("Mute @" + author.getUsername());
        // The expected alert text, built with the author's username in two places.
        String alert = "You've just muted @" + author.getUsername() + ". You won't see @" + author.getUsername()
                + "'s Welsario in your timeline and they won't know they've been muted";
        waitFor(() -> isAlert(alert));
        // The mute is stored on the muted author, and on the buzz as mutedBy.
        assertTrue(list(onServer(Configurations.USER_CLASS_NAME, author.getObjectId()), Configurations.USER_MUTED_BY).contains(me.getObjectId()));
        waitFor(() -> list(onServer(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId()), Configurations.BUZZ_MUTED_BY).contains(me.getObjectId()));
        passOneSecond();
        waitLoaded(home);
        // After the reload the muted author's buzz is gone from the feed.
        assertFalse(texts(home).contains(text));
    }

    @Test
    public void blockHidesTheAuthorsBuzzesAndKeepsTheBlockOnMe() throws Exception {
        String text = unique("block") + " a buzz by someone to block";
        ParseUser author = newUser("Bo Blocked");
        ParseObject buzz = newBuzz(text, NONE);
        ParseUser me = newUser("Bel Blocker");
        Home home = openHome(new Intent());

        row(home, text).findViewById(R.id.cbOptionsButton).performClick();
        tapSheetItem("Block @" + author.getUsername());
        waitFor(() -> isAlert("You've just blocked @" + author.getUsername() + ", which will no longer be able to follow or message you."));
        // Unlike a mute, the block is stored on the viewer's own user in hasBlocked, as well as on
        // the buzz's blockedBy list.
        assertTrue(list(onServer(Configurations.USER_CLASS_NAME, me.getObjectId()), Configurations.USER_HAS_BLOCKED).contains(author.getObjectId()));
        waitFor(() -> list(onServer(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId()), Configurations.BUZZ_BLOCKED_BY).contains(me.getObjectId()));
        passOneSecond();
        waitLoaded(home);
        assertFalse(texts(home).contains(text));
    }

    @Test
    public void reportOpensReportIssueForTheBuzz() throws Exception {
        String text = unique("report") + " a buzz to report";
        ParseUser author = newUser("Rae Reported");
        ParseObject buzz = newBuzz(text, NONE);
        newUser("Rik Reporter");
        Home home = openHome(new Intent());

        row(home, text).findViewById(R.id.cbOptionsButton).performClick();
        tapSheetItem("Report this Welsario");
        Intent report = nextStarted(home);
        assertEquals(ReportIssue.class.getName(), report.getComponent().getClassName());
        assertEquals(buzz.getObjectId(), report.getStringExtra("objectID"));
        // ReportIssue gets the buzz id and the "isReportingBuzz" flag, so it reports the buzz
        // rather than a user.
        assertTrue(report.getBooleanExtra("isReportingBuzz", false));
    }

    @Test
    public void deleteOwnBuzzRemovesTheRowAndItsNotifications() throws Exception {
        String text = unique("delete") + " my buzz to delete";
        ParseUser other = newUser("Ola Other");
        ParseUser me = newUser("Dee Deleter");
        // The buzz is created after the viewer, so it is the viewer's own and the sheet offers
        // "Delete Welsario".
        ParseObject buzz = newBuzz(text, NONE);
        // A notification pointing at the buzz, which deleting the buzz must also remove.
        ParseObject notification = new ParseObject(Configurations.NOTIFICATIONS_CLASS_NAME);
        notification.put(Configurations.NOTIFICATIONS_TEXT, "Ola Other liked your Welsario");
        notification.put(Configurations.NOTIFICATIONS_CURRENT_USER, other);
        notification.put(Configurations.NOTIFICATIONS_OTHER_USER, me);
        notification.put(Configurations.NOTIFICATIONS_PUSH_TYPE, "like");
        notification.put(Configurations.NOTIFICATIONS_BUZZ_POINTER, buzz);
        notification.save();
        Home home = openHome(new Intent());

        row(home, text).findViewById(R.id.cbOptionsButton).performClick();
        tapSheetItem("Delete Welsario");
        // Deleting asks for confirmation first; the positive button confirms.
        assertEquals("Are you sure you want to delete this Welsario?", latestAlertMessage());
        tapAlert(DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> !texts(home).contains(text));
        // Checked without waiting: by the time the row has left the feed, the buzz is already gone
        // on the server.
        assertNull(onServer(Configurations.BUZZ_CLASS_NAME, buzz.getObjectId()));
        waitFor(() -> onServer(Configurations.NOTIFICATIONS_CLASS_NAME, notification.getObjectId()) == null);
    }

    @Test
    public void pinningASecondBuzzUnpinsTheFirst() throws Exception {
        String tag = unique("pin");
        ParseUser me = newUser("Pia Pinner");
        ParseObject first = newBuzz(tag + " first to pin", NONE);
        ParseObject second = newBuzz(tag + " second to pin", NONE);
        Home home = openHome(new Intent());

        row(home, tag + " first to pin").findViewById(R.id.cbOptionsButton).performClick();
        tapSheetItem("Pin Welsario to your Profile");
        waitFor(() -> isAlert("Your Welsario has been pinned to your Profile."));
        assertTrue(onServer(Configurations.BUZZ_CLASS_NAME, first.getObjectId()).getBoolean(Configurations.BUZZ_IS_PINNED));

        row(home, tag + " second to pin").findViewById(R.id.cbOptionsButton).performClick();
        tapSheetItem("Pin Welsario to your Profile");
        // Pinning the second buzz clears the pin on the first, so at most one buzz per profile
        // stays pinned.
        waitFor(() -> !onServer(Configurations.BUZZ_CLASS_NAME, first.getObjectId()).getBoolean(Configurations.BUZZ_IS_PINNED));
        assertTrue(onServer(Configurations.BUZZ_CLASS_NAME, second.getObjectId()).getBoolean(Configurations.BUZZ_IS_PINNED));
    }

    // ---- F23, X1 ----

    @Test
    public void withoutAStoreTheSubscriptionCheckLeavesMeUnsubscribed() throws Exception {
        newUser("Sue Subscriber");
        // A controller is kept so the activity can later be taken through pause, stop and destroy.
        org.robolectric.android.controller.ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        waitLoaded(controller.get());
        // Without a store, Home still creates the static billing client but leaves the
        // subscription flags false and the SKU details null.
        assertTrue(Home.billingClient != null);
        assertFalse(Home.isSubscribed);
        assertFalse(Home.isPurchaseLoaded);
        assertNull(Home.skuDetails);
        controller.pause().stop().destroy();
        // Destroying Home releases the static billing client.
        assertNull(Home.billingClient);
    }

    @Test
    public void nativeAdSlotsGetNoFillAndShowNoAd() throws Exception {
        String tag = unique("ads");
        ParseUser me = newUser("Ada Ads");
        List<ParseObject> buzzes = new ArrayList<>();
        // Four bookmarked buzzes, so the feed holds exactly these rows.
        for (int i = 0; i < 4; i++) {
            ParseObject buzz = unsavedBuzz(tag + " buzz " + i, NONE);
            buzz.put(Configurations.BUZZ_BOOKMARKED_BY, Arrays.asList(me.getObjectId()));
            buzzes.add(buzz);
        }
        ParseObject.saveAll(buzzes);
        Home home = openHome(new Intent().putExtra("isBookmarks", true));
        assertEquals(4, home.buzzesListView.getAdapter().getCount());

        // The row at index 3, the fourth row, is the one the test treats as carrying a native ad
        // slot.
        View cell = home.buzzesListView.getAdapter().getView(3, null, home.buzzesListView);
        waitFor(() -> ((TextView) cell.findViewById(R.id.cbUsernameTxt)).getText().length() > 0);
        // Running the main looper's pending tasks lets the ad load report its result.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup adContainer = cell.findViewById(R.id.adapternative_linearLayout);
        // With no fill, the ad container stays empty while the row still shows its buzz, and no
        // alert is raised.
        assertEquals(0, adContainer.getChildCount());
        assertTrue(((TextView) cell.findViewById(R.id.cbBuzzTxt)).getText().toString().startsWith(tag));
        assertNull(latestAlertMessage());
    }

    // ---- rules and error paths ----

    @Test
    public void theFeedPagesByAHundredUntilAShortPage() throws Exception {
        String tag = unique("page");
        ParseUser me = newUser("Pam Pager");
        // This user is created after the viewer, so logIn(me) below makes the viewer current again
        // before Home opens.
        newUser("Pat Pages");
        List<ParseObject> buzzes = new ArrayList<>();
        // 101 buzzes is one more than a page of 100.
        for (int i = 0; i < 101; i++) {
            ParseObject buzz = unsavedBuzz(tag + " buzz " + i, NONE);
            buzz.put(Configurations.BUZZ_BOOKMARKED_BY, Arrays.asList(me.getObjectId()));
            buzzes.add(buzz);
        }
        ParseObject.saveAll(buzzes);
        logIn(me);

        Home home = openHome(new Intent().putExtra("isBookmarks", true));
        // The first page is full (100), so another page is fetched; it holds 1, which is less than
        // 100, so paging stops with 101 rows.
        assertEquals(101, texts(home).size());
    }

    @Test
    public void offlineTheFeedAlertsAndLoadsNothing() throws Exception {
        newUser("Olly Offline");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Built directly instead of through openHome, whose wait for an adapter would never end
        // when no load happens.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals("Your Internet connection seems to be offline, please check it out and get connected to either WiFi or Mobile data.",
                latestAlertMessage());
        // No load runs offline, so no adapter is ever set.
        assertNull(home.buzzesListView.getAdapter());
    }
}
