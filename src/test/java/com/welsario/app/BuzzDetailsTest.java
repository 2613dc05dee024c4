/*
 * Tests the BuzzDetails thread screen against the Parse backend. Each test seeds a root buzz and
 * its replies through TestSupport, opens the activity with the root's ID as the objectID extra,
 * and waits in waitLoaded until the list adapter is set or the screen is finishing, and the shared
 * HUD is hidden. The Configurations statics mustReload, buzzIDFromPush and pushTypeFromPush act as
 * signals between screens, so they are reset around every test and asserted after screen actions.
 * Helpers read row texts, inflate single rows, fake a drag and build unsaved replies that tests
 * can flag before saving.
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
import static com.welsario.app.TestSupport.unique;
import static com.welsario.app.TestSupport.unsavedBuzz;
import static com.welsario.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuzzDetailsTest {

    @After
    public void settleAnswers() {
        TestSupport.settle();
    }

    /**
     * Empty collection-ID list, passed to newBuzz and unsavedBuzz for buzzes that belong to no
     * collection; it is shared, so no test may add to it.
     */
    static final List<String> NONE = new ArrayList<>();

    /**
     * Running this both before and after each test means neither a leftover value nor a value set
     * by this test reaches the next one.
     */
    @Before
    @After
    public void freshProcess() {
        // statics of Configurations outlive a test here; an app starts with none pending
        Configurations.mustReload = false;
        Configurations.buzzIDFromPush = "";
        Configurations.pushTypeFromPush = "";
    }

    /**
     * setup takes the activity through create, start and resume. The controller is returned so a
     * test can drive later lifecycle steps.
     */
    static ActivityController<BuzzDetails> controller(ParseObject root) {
        ActivityController<BuzzDetails> controller = Robolectric.buildActivity(BuzzDetails.class,
                new Intent().putExtra("objectID", root.getObjectId())).setup();
        waitLoaded(controller.get());
        return controller;
    }

    static BuzzDetails open(ParseObject root) {
        return controller(root).get();
    }

    static void waitLoaded(BuzzDetails screen) {
        waitFor(() -> (screen.buzzesListView.getAdapter() != null || screen.isFinishing()) && !Configurations.hud.isShowing());
    }

    static List<String> texts(BuzzDetails screen) {
        List<String> list = new ArrayList<>();
        Adapter adapter = screen.buzzesListView.getAdapter();
        // A null adapter yields an empty list instead of an exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            list.add(((ParseObject) adapter.getItem(i)).getString(Configurations.BUZZ_TEXT));
        }
        return list;
    }

    static View row(BuzzDetails screen, int position) {
        View cell = screen.buzzesListView.getAdapter().getView(position, null, screen.buzzesListView);
        // Waits for the username text because the author's data fills in after the view is built.
        waitFor(() -> ((TextView) cell.findViewById(R.id.cbUsernameTxt)).getText().length() > 0);
        return cell;
    }

    /** A finger dragging the list up by 40 pixels. */
    static void drag(View list) {
        long t = SystemClock.uptimeMillis();
        // Each step is {action, y} at x = 30: down at y 60, moves to 40 and 20, up at 20, so the
        // finger rises 40 pixels. Each event time is 20 ms after the previous one.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 60}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_UP, 20}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, step[0], 30, step[1], 0));
        }
    }

    /**
     * Left unsaved so callers can set draft, reported or muted fields and save once.
     */
    static ParseObject reply(ParseObject root, String text) throws Exception {
        ParseObject reply = unsavedBuzz(text, NONE);
        reply.put(Configurations.BUZZ_REPLY_TO, root);
        return reply;
    }

    @Test
    public void threadShowsTheRootThenItsRepliesOldestFirstAndClearsThePushStatics() throws Exception {
        String tag = unique("thread");
        ParseUser me = newUser("Tom Threader");
        newUser("Ann Rooted");
        ParseObject root = newBuzz(tag + " the root", NONE);
        reply(root, tag + " first reply").save();
        reply(root, tag + " second reply").save();
        ParseObject draft = reply(root, tag + " draft reply");
        draft.put(Configurations.BUZZ_IS_DRAFT, true);
        ParseObject reported = reply(root, tag + " reported reply");
        reported.put(Configurations.BUZZ_REPORTED_BY, Arrays.asList(me.getObjectId()));
        ParseObject muted = reply(root, tag + " muted reply");
        muted.put(Configurations.BUZZ_MUTED_BY, Arrays.asList(me.getObjectId()));
        ParseObject.saveAll(Arrays.asList(draft, reported, muted));
        // Me logs in only after seeding, so the thread is viewed by a user who wrote none of it.
        logIn(me);
        Configurations.buzzIDFromPush = root.getObjectId();
        Configurations.pushTypeFromPush = "like";

        ActivityController<BuzzDetails> controller = controller(root);
        BuzzDetails screen = controller.get();
        assertEquals(Arrays.asList(tag + " the root", tag + " first reply", tag + " second reply"), texts(screen));
        // Opening the thread resets both push statics to empty strings.
        assertEquals("", Configurations.buzzIDFromPush);
        assertEquals("", Configurations.pushTypeFromPush);

        // back from posting a reply: mustReload reloads the thread
        reply(root, tag + " my reply").save();
        Configurations.mustReload = true;
        // Resume is held back so the drag lands while the screen is still returning to the front.
        controller.pause().stop().restart().start();
        drag(screen.buzzesListView); // a scroll while the thread is queried again
        controller.resume();
        waitLoaded(screen);
        // The new reply lands at index 3, after the root and the two earlier replies, which shows
        // oldest-first order; the reload also clears mustReload.
        assertEquals(tag + " my reply", texts(screen).get(3));
        assertFalse(Configurations.mustReload);

        Configurations.buzzIDFromPush = root.getObjectId();
        screen.backButton.performClick();
        // The back button clears buzzIDFromPush as well as finishing the screen.
        assertEquals("", Configurations.buzzIDFromPush);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRootIHaveReportedClosesTheThreadAndAsksForAReload() throws Exception {
        ParseUser me = newUser("Rita Reporter");
        newUser("Ann Reported");
        ParseObject root = unsavedBuzz(unique("gone") + " a reported root", NONE);
        // The root is saved with me in its reportedBy list, so the screen closes on load and sets
        // mustReload.
        root.put(Configurations.BUZZ_REPORTED_BY, Arrays.asList(me.getObjectId()));
        root.save();
        logIn(me);

        BuzzDetails screen = open(root);
        assertTrue(screen.isFinishing());
        assertTrue(Configurations.mustReload);
    }

    @Test
    public void replyBarOpensPostBuzzForTheRoot() throws Exception {
        newUser("Ray Replier");
        ParseObject root = newBuzz(unique("bar") + " a root to answer", NONE);
        BuzzDetails screen = open(root);

        // The reply button starts PostBuzz with the root's ID and isBuzzReply set to true.
        screen.buzzReplyButton.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PostBuzz.class.getName(), next.getComponent().getClassName());
        assertEquals(root.getObjectId(), next.getStringExtra("objectID"));
        assertTrue(next.getBooleanExtra("isBuzzReply", false));
    }

    @Test
    public void replyRowsShowTheThreadLineAndActLikeFeedRows() throws Exception {
        String tag = unique("rows");
        newUser("Ann Answered");
        ParseObject root = newBuzz(tag + " the root", NONE);
        ParseObject answer = reply(root, tag + " an answer");
        answer.put(Configurations.BUZZ_IMAGE1, new ParseFile("image.jpg", new byte[]{1, 2, 3}));
        answer.put(Configurations.BUZZ_HAS_MEDIA, true);
        answer.save();
        // Captured before the next newUser call, while the answer's author is still the current
        // user.
        ParseUser author = ParseUser.getCurrentUser();
        ParseUser me = newUser("Lu Liker");
        Configurations.PREFS.edit().putBoolean("noMediaPreview", true).apply();
        BuzzDetails screen = open(root);
        // Position 1 is the reply that carries the image, checked with the noMediaPreview
        // preference on.
        assertSeeMedia(screen.buzzesListView, 1);

        View rootCell = row(screen, 0);
        // The root row hides the thread line and shows rebuzz; reply rows show the line and hide
        // both rebuzz and reply.
        assertEquals(View.INVISIBLE, rootCell.findViewById(R.id.cbVerticalLine).getVisibility());
        assertEquals(View.VISIBLE, rootCell.findViewById(R.id.cbRebuzzButton).getVisibility());
        View replyCell = row(screen, 1);
        assertEquals(View.VISIBLE, replyCell.findViewById(R.id.cbVerticalLine).getVisibility());
        assertEquals(View.INVISIBLE, replyCell.findViewById(R.id.cbRebuzzButton).getVisibility());
        assertEquals(View.INVISIBLE, replyCell.findViewById(R.id.cbReplyButton).getVisibility());

        replyCell.findViewById(R.id.cbLikeButton).performClick();
        // The like count shows "1" at once, before the server write that the next line waits for.
        assertEquals("1", ((TextView) replyCell.findViewById(R.id.cbLikesTxt)).getText().toString());
        waitFor(() -> onServer(Configurations.BUZZ_CLASS_NAME, answer.getObjectId()).getInt(Configurations.BUZZ_LIKES) == 1);

        replyCell.findViewById(R.id.cbOptionsButton).performClick();
        tapSheetItem("Mute @" + author.getUsername());
        waitFor(() -> latestAlertMessage() != null && latestAlertMessage().startsWith("You've just muted @" + author.getUsername()));
        waitFor(() -> onServer(Configurations.BUZZ_CLASS_NAME, answer.getObjectId()).getList(Configurations.BUZZ_MUTED_BY).contains(me.getObjectId()));
        // Advances the main looper 1.1 seconds so work posted after the mute alert can run before
        // the reload is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitLoaded(screen);
        assertEquals(Arrays.asList(tag + " the root"), texts(screen));
    }

    @Test
    public void deletingMyRootDeletesItsRepliesAndNotificationsAndCloses() throws Exception {
        String tag = unique("delroot");
        ParseUser me = newUser("Dora Deleter");
        ParseObject root = newBuzz(tag + " my root", NONE);
        newUser("Ola Answerer");
        ParseObject answer = reply(root, tag + " an answer");
        answer.save();
        // The notification is written by the answerer, still the current user, to me, with the
        // root as its buzz pointer.
        ParseObject notification = new ParseObject(Configurations.NOTIFICATIONS_CLASS_NAME);
        notification.put(Configurations.NOTIFICATIONS_TEXT, "Ola Answerer replied to your Welsario");
        notification.put(Configurations.NOTIFICATIONS_CURRENT_USER, ParseUser.getCurrentUser());
        notification.put(Configurations.NOTIFICATIONS_OTHER_USER, me);
        notification.put(Configurations.NOTIFICATIONS_PUSH_TYPE, "reply");
        notification.put(Configurations.NOTIFICATIONS_BUZZ_POINTER, root);
        notification.save();
        logIn(me);
        BuzzDetails screen = open(root);

        row(screen, 0).findViewById(R.id.cbOptionsButton).performClick();
        tapSheetItem("Delete Welsario");
        assertEquals("Are you sure you want to delete this Buzz?", latestAlertMessage());
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(screen::isFinishing);
        assertTrue(Configurations.mustReload);
        assertNull(onServer(Configurations.BUZZ_CLASS_NAME, root.getObjectId()));
        assertNull(onServer(Configurations.BUZZ_CLASS_NAME, answer.getObjectId()));
        waitFor(() -> onServer(Configurations.NOTIFICATIONS_CLASS_NAME, notification.getObjectId()) == null);
    }

    @Test
    public void deletingMyReplyReloadsTheThreadWithoutIt() throws Exception {
        String tag = unique("delreply");
        newUser("Ann Asked");
        ParseObject root = newBuzz(tag + " a question", NONE);
        newUser("Dan Deleter");
        ParseObject answer = reply(root, tag + " my answer");
        answer.save();
        BuzzDetails screen = open(root);

        row(screen, 1).findViewById(R.id.cbOptionsButton).performClick();
        tapSheetItem("Delete Reply");
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(screen).equals(Arrays.asList(tag + " a question")));
        assertFalse(screen.isFinishing());
        assertNull(onServer(Configurations.BUZZ_CLASS_NAME, answer.getObjectId()));
        assertTrue(onServer(Configurations.BUZZ_CLASS_NAME, root.getObjectId()) != null);
    }
}
