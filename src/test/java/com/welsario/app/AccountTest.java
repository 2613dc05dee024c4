/*
 * Drives the Account profile screen under Robolectric against a live Parse backend. Each test
 * creates users and buzzes through TestSupport, opens a profile by username and checks the header,
 * the buzz tabs, the buttons and the intents the screen starts. Asynchronous work is awaited in
 * two ways: waitFor polls the screen, mostly until the progress HUD in Configurations is hidden,
 * while waitForServer polls fresh copies fetched from the server. Configurations.hud, mustReload
 * and PREFS are static and outlive any single activity. next() consumes each started intent, so
 * every check sees only what the latest tap launched.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs TestSupport.settle after every test so replies still pending from one test are handled
     * before the next one starts.
     */
    @After
    public void settleAnswers() {
        TestSupport.settle();
    }

    /**
     * An empty list, passed as the second argument of every newBuzz and unsavedBuzz call in this
     * class.
     */
    static final List<String> NONE = new ArrayList<>();

    /**
     * setup() takes the activity through create, start and resume, so its loading has begun before
     * the controller is returned; tests keep the controller when they must drive later lifecycle
     * steps.
     */
    static ActivityController<Account> controller(String username, boolean isCurrentUser) {
        Intent intent = new Intent().putExtra("uUsername", username).putExtra("isCurrentUser", isCurrentUser);
        return Robolectric.buildActivity(Account.class, intent).setup();
    }

    /** Opens a profile and waits until its header and buzzes are shown. */
    static Account open(String username, boolean isCurrentUser) {
        Account account = controller(username, isCurrentUser).get();
        // A username label that starts with "@" is taken as the sign that the header has been
        // filled, together with the hidden HUD.
        waitFor(() -> !Configurations.hud.isShowing() && text(account, R.id.accUsernameTxt).startsWith("@"));
        return account;
    }

    static String text(Account a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static List<String> buzzTexts(Account a) {
        ListView list = a.findViewById(R.id.accBuzzesListView);
        // Before any list has loaded the adapter is null, and the helper then returns an empty
        // list rather than failing.
        String[] texts = new String[list.getAdapter() == null ? 0 : list.getAdapter().getCount()];
        for (int i = 0; i < texts.length; i++) {
            // Keeps the adapter's order, which lets tests assert the order of the rows and not
            // only their contents.
            texts[i] = ((ParseObject) list.getAdapter().getItem(i)).getString(Configurations.BUZZ_TEXT);
        }
        return Arrays.asList(texts);
    }

    /**
     * The shadow returns and removes the next started intent, or null when nothing was started, so
     * two calls in a row report two separate launches.
     */
    static Intent next(Account a) { return shadowOf(a).getNextStartedActivity(); }

    /**
     * Fetches a fresh copy by id, so assertions see the server's state rather than a local object
     * that may lag behind it.
     */
    static ParseUser user(ParseUser u) throws Exception { return ParseUser.getQuery().get(u.getObjectId()); }

    @Test
    public void ownProfileShowsMyRefetchedHeaderAndReloadsWhenAsked() throws Exception {
        ParseUser b = newUser("Bo Fan");
        ParseUser me = newUser("Ann Own");
        // A website is set so the link button is expected to be visible on the owner's own
        // profile.
        me.put(Configurations.USER_WEBSITE, "https://ann.example.com");
        me.put(Configurations.USER_IS_FOLLOWING, ids(b.getObjectId()));
        me.save();
        // B's follow reaches my row through the cloud function only: my local copy does not know it
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", me.getObjectId());
        params.put("followedBy", ids(me.getObjectId(), b.getObjectId()));
        ParseCloud.callFunction("followUnfollowUser", params);

        // An empty username with isCurrentUser true opens the signed-in user's own profile.
        ActivityController<Account> controller = controller("", true);
        Account a = controller.get();
        waitFor(() -> !Configurations.hud.isShowing() && text(a, R.id.accUsernameTxt).startsWith("@"));
        assertEquals("Ann Own", text(a, R.id.accFullnameTxt));
        assertEquals("@" + me.getUsername(), text(a, R.id.accUsernameTxt));
        // No bio was set for this user, so the screen is expected to show its placeholder text.
        assertEquals("No Bio yet. Edit your profile to show something about you to the community.", text(a, R.id.accBioTxt));
        assertEquals(View.VISIBLE, a.findViewById(R.id.accWebsiteButton).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.accUserOptionsButton).getVisibility());
        // The followedBy list sent above has two entries, one of them the owner's own id; the
        // expected "1" requires that the screen refetched the user and did not count the owner's
        // own entry.
        assertEquals("1", text(a, R.id.accFollowersTxt));
        assertEquals("1", text(a, R.id.accFollowingTxt));
        assertEquals("Edit profile", text(a, R.id.accFollowEditProfileButton));

        a.findViewById(R.id.accFollowEditProfileButton).performClick();
        // On the owner's own profile the follow button becomes the edit button and opens
        // EditProfile.
        assertEquals(EditProfile.class.getName(), next(a).getComponent().getClassName());

        // EditProfile saves and raises mustReload: the profile shows the new details when back
        me.put(Configurations.USER_FULLNAME, "Ann Renamed");
        me.put(Configurations.USER_BIO, "New bio");
        me.save();
        // The flag is raised by hand, as the saved edit would raise it, and the lifecycle walk
        // below runs the screen's return path.
        Configurations.mustReload = true;
        controller.pause().stop().restart().start().resume();
        waitFor(() -> !Configurations.hud.isShowing() && text(a, R.id.accFullnameTxt).equals("Ann Renamed"));
        assertEquals("New bio", text(a, R.id.accBioTxt));
        // The reload also clears the flag, so a later return to the screen does not reload again.
        assertFalse(Configurations.mustReload);
    }

    @Test
    public void anotherUsersProfileShowsTheirHeader() throws Exception {
        ParseUser c = newUser("Cy Fan");
        ParseUser b = newUser("Bea Other");
        b.put(Configurations.USER_BIO, "Bea's bio");
        // An empty website is expected to hide the link button, as the INVISIBLE check further
        // down shows.
        b.put(Configurations.USER_WEBSITE, "");
        b.save();
        ParseUser me = newUser("Ann Visitor");
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", b.getObjectId());
        // Again the owner's own id plus one follower, so exactly one follower is expected.
        params.put("followedBy", ids(b.getObjectId(), c.getObjectId()));
        ParseCloud.callFunction("followUnfollowUser", params);

        Account a = open(b.getUsername(), false);
        assertEquals("Bea Other", text(a, R.id.accFullnameTxt));
        assertEquals("@" + b.getUsername(), text(a, R.id.accUsernameTxt));
        assertEquals("Bea's bio", text(a, R.id.accBioTxt));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.accWebsiteButton).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.accUserOptionsButton).getVisibility());
        assertEquals("1", text(a, R.id.accFollowersTxt));
        // This user follows nobody, so the following count reads 0.
        assertEquals("0", text(a, R.id.accFollowingTxt));
        assertEquals("Follow", text(a, R.id.accFollowEditProfileButton));
    }

    @Test
    public void tabsListTheirBuzzesMediaAndLikesWithThePinnedOneFirst() throws Exception {
        // Created first, so the liked buzz below belongs to this user and not to b; it can appear
        // only on b's Liked tab.
        newUser("Cy Author");
        ParseObject liked = newBuzz("a buzz by cy that bea liked", NONE);
        ParseUser b = newUser("Bea Tabs");
        liked.put(Configurations.BUZZ_LIKED_BY, ids(b.getObjectId()));
        liked.save();
        ParseObject pinned = unsavedBuzz("bea pinned buzz", NONE);
        pinned.put(Configurations.BUZZ_IS_PINNED, true);
        pinned.save();
        newBuzz("bea plain buzz", NONE);
        ParseObject media = unsavedBuzz("bea media buzz", NONE);
        media.put(Configurations.BUZZ_HAS_MEDIA, true);
        media.put(Configurations.BUZZ_IMAGE1, new ParseFile("image.jpg", new byte[]{1, 2, 3}));
        media.save();
        // The draft and the buzz reported by the viewer are both b's buzzes but must not be
        // listed.
        ParseObject draft = unsavedBuzz("bea draft", NONE);
        draft.put(Configurations.BUZZ_IS_DRAFT, true);
        draft.save();
        ParseObject reported = newBuzz("bea buzz I reported", NONE);
        ParseUser me = newUser("Ann Tabs");
        reported.put(Configurations.BUZZ_REPORTED_BY, ids(me.getObjectId()));
        // The reporting user is created last and is the one who views b's profile.
        reported.save();

        Configurations.PREFS.edit().putBoolean("noMediaPreview", true).apply();
        Account a = open(b.getUsername(), false);
        // Pinned comes first, then the rest newest first: the media buzz was saved after the plain
        // one and so comes before it.
        assertEquals(Arrays.asList("bea pinned buzz", "bea media buzz", "bea plain buzz"), buzzTexts(a));
        // The count label counts only the three listed buzzes, not the draft or the reported one.
        assertEquals("3 Welsario", text(a, R.id.accBuzzesTxt));
        ListView list = a.findViewById(R.id.accBuzzesListView);
        // Builds row 0's view straight from the adapter to read the label button on the pinned
        // row.
        TextView label = list.getAdapter().getView(0, null, list).findViewById(R.id.cbRebuzzedUserButton);
        waitFor(() -> "Pinned Welsario".contentEquals(label.getText()));
        if (label.isEnabled()) { label.performClick(); } // a tap reaches an enabled button only
        // Nothing may be started from the pinned label, whether or not it could be tapped.
        assertNull(next(a));

        a.findViewById(R.id.accMediaButton).performClick();
        waitFor(() -> !Configurations.hud.isShowing());
        assertEquals(Arrays.asList("bea media buzz"), buzzTexts(a));
        assertEquals("1 Welsario", text(a, R.id.accBuzzesTxt));
        // The media tab's row is expected to show its media, checked by
        // TestSupport.assertSeeMedia.
        assertSeeMedia(a.findViewById(R.id.accBuzzesListView), 0);

        a.findViewById(R.id.accLikedButton).performClick();
        waitFor(() -> !Configurations.hud.isShowing());
        // The Liked tab lists buzzes that b liked, even when someone else wrote them.
        assertEquals(Arrays.asList("a buzz by cy that bea liked"), buzzTexts(a));

        a.findViewById(R.id.accBuzzesButton).performClick();
        waitFor(() -> !Configurations.hud.isShowing());
        assertEquals(3, buzzTexts(a).size());
        // The no-buzz layout stays hidden while the tab has rows.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.accNoBuzzLayout).getVisibility());

        // a quick second tab: the first tab's answer is not added to the second's list
        a.findViewById(R.id.accMediaButton).performClick();
        a.findViewById(R.id.accBuzzesButton).performClick();
        waitFor(() -> !Configurations.hud.isShowing());
        // Lets the media tab's late reply arrive before the check, so the assertion would catch it
        // if it were appended.
        settle();
        assertEquals(Arrays.asList("bea pinned buzz", "bea media buzz", "bea plain buzz"), buzzTexts(a));
    }

    @Test
    public void aFailedFetchOfMeShowsTheError() throws Exception {
        newUser("Ann Ended");
        // the session ends on the server, as a log out on another device does
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:1337/parse/logout").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "welsario");
        c.setRequestProperty("X-Parse-Client-Key", "welsario-client-key");
        // The current session's own token, so the server ends exactly the session the app is
        // using.
        c.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
        assertEquals(200, c.getResponseCode());
        // Waits until fetching the current user fails, which confirms the server has dropped the
        // session before the profile is opened.
        waitForServer(() -> {
            try { ParseUser.getCurrentUser().fetch(); return false; } catch (com.parse.ParseException e) { return true; }
        });
        controller("", true);
        waitFor(() -> latestAlertMessage() != null);
        // The alert is expected to carry the server's error text unchanged.
        assertEquals("Invalid session token", latestAlertMessage());
    }

    @Test
    public void followButtonFollowsWithPushAndNotificationThenUnfollows() throws Exception {
        ParseUser b = newUser("Bea Followed");
        ParseObject buzz = newBuzz("bea buzz to follow", NONE);
        // Registers an installation for b so that following b can send b a push.
        addInstallation(b.getObjectId());
        ParseUser me = newUser("Ann Follower");

        Account a = open(b.getUsername(), false);
        a.findViewById(R.id.accFollowEditProfileButton).performClick();
        // Checked right after the click, with no wait: the label changes before the server
        // answers, while the follower count is awaited.
        assertEquals("Following", text(a, R.id.accFollowEditProfileButton));
        waitFor(() -> text(a, R.id.accFollowersTxt).equals("1"));
        // All four server effects are polled together, since they may land at different times.
        waitForServer(() -> user(b).getList(Configurations.USER_FOLLOWED_BY).contains(me.getObjectId())
                && user(me).getList(Configurations.USER_IS_FOLLOWING).contains(b.getObjectId())
                && buzz.fetch().getList(Configurations.BUZZ_FOLLOWED_BY).contains(me.getObjectId())
                && pushesTo(b.getObjectId()).size() == 1);
        assertTrue(pushesTo(b.getObjectId()).get(0).contains("\"pushType\":\"follow\""));
        ParseQuery<ParseObject> notes = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME);
        // Notification rows are filtered by b as the other user, and exactly one is expected for a
        // single follow.
        notes.whereEqualTo(Configurations.NOTIFICATIONS_OTHER_USER, b);
        List<ParseObject> rows = notes.find();
        assertEquals(1, rows.size());
        assertEquals("follow", rows.get(0).getString(Configurations.NOTIFICATIONS_PUSH_TYPE));
        assertEquals("Ann Follower started to follow you", rows.get(0).getString(Configurations.NOTIFICATIONS_TEXT));
        assertEquals(me.getObjectId(), rows.get(0).getParseUser(Configurations.NOTIFICATIONS_CURRENT_USER).getObjectId());

        a.findViewById(R.id.accFollowEditProfileButton).performClick();
        assertEquals("Follow", text(a, R.id.accFollowEditProfileButton));
        waitFor(() -> text(a, R.id.accFollowersTxt).equals("0"));
        // Unfollowing reverses all three lists; the push count is not checked again.
        waitForServer(() -> !user(b).getList(Configurations.USER_FOLLOWED_BY).contains(me.getObjectId())
                && !user(me).getList(Configurations.USER_IS_FOLLOWING).contains(b.getObjectId())
                && !buzz.fetch().getList(Configurations.BUZZ_FOLLOWED_BY).contains(me.getObjectId()));
    }

    @Test
    public void optionsMuteBlockAndReport() throws Exception {
        ParseUser b = newUser("Bea Options");
        ParseObject buzz = newBuzz("bea buzz for options", NONE);
        ParseUser me = newUser("Ann Options");
        String at = "@" + b.getUsername();

        Account a = open(b.getUsername(), false);
        a.findViewById(R.id.accUserOptionsButton).performClick();
        // tapSheetItem picks the option by its label text.
        tapSheetItem("Mute " + at);
        waitFor(() -> ("You've just muted " + at + ". You won't see " + at
                + "'s Welsario in your timeline and they won't know they've been muted").equals(latestAlertMessage()));
        // Checked without waiting once the alert is shown, while the buzz's muted list may lag
        // behind and is polled.
        assertTrue(user(b).getList(Configurations.USER_MUTED_BY).contains(me.getObjectId()));
        waitForServer(() -> buzz.fetch().getList(Configurations.BUZZ_MUTED_BY).contains(me.getObjectId()));

        a.findViewById(R.id.accUserOptionsButton).performClick();
        tapSheetItem("Block " + at);
        waitFor(() -> ("You've just blocked " + at + ", which will no longer be able to follow or message you.").equals(latestAlertMessage()));
        // Blocking is recorded on the viewer's own row in hasBlocked, whereas muting is recorded
        // on the other user's row in mutedBy.
        assertTrue(user(me).getList(Configurations.USER_HAS_BLOCKED).contains(b.getObjectId()));
        waitForServer(() -> buzz.fetch().getList(Configurations.BUZZ_BLOCKED_BY).contains(me.getObjectId()));
        // 1 s later the tab reloads: their buzzes are hidden behind the blocked note
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> !Configurations.hud.isShowing());
        assertEquals(at + " is blocked", text(a, R.id.accNoBuzzTitleTxt));
        assertEquals(View.VISIBLE, a.findViewById(R.id.accNoBuzzLayout).getVisibility());
        assertEquals(0, buzzTexts(a).size());

        a.findViewById(R.id.accUserOptionsButton).performClick();
        tapSheetItem("Report " + at);
        Intent report = next(a);
        assertEquals(ReportIssue.class.getName(), report.getComponent().getClassName());
        assertEquals(b.getObjectId(), report.getStringExtra("userID"));
        // The default of true makes this fail when the extra is missing, not only when it is true.
        assertFalse(report.getBooleanExtra("isReportingBuzz", true));
    }

    @Test
    public void followersAndFollowingOpenFollowScreen() throws Exception {
        ParseUser b = newUser("Bea Counts");
        newUser("Ann Counts");
        Account a = open(b.getUsername(), false);
        a.findViewById(R.id.accFollowersButton).performClick();
        // Each click's intent is taken with next(), so the following intent below is not mixed up
        // with this one.
        Intent followers = next(a);
        assertEquals(FollowScreen.class.getName(), followers.getComponent().getClassName());
        assertEquals(b.getObjectId(), followers.getStringExtra("userID"));
        // The default of false means this passes only when the extra is present and true; the
        // following check uses the opposite default for the same reason.
        assertTrue(followers.getBooleanExtra("isFollowers", false));
        a.findViewById(R.id.accFollowingButton).performClick();
        Intent following = next(a);
        assertEquals(b.getObjectId(), following.getStringExtra("userID"));
        assertFalse(following.getBooleanExtra("isFollowers", true));
    }

    @Test
    public void websiteOpensInTheBrowser() throws Exception {
        ParseUser b = newUser("Bea Site");
        b.put(Configurations.USER_WEBSITE, "https://bea.example.com/page");
        b.save();
        newUser("Ann Site");
        Account a = open(b.getUsername(), false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.accWebsiteButton).getVisibility());
        a.findViewById(R.id.accWebsiteButton).performClick();
        Intent browser = next(a);
        // The browser intent is expected to use ACTION_VIEW with the saved website as its data.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://bea.example.com/page", browser.getDataString());
    }

    @Test
    public void messageOpensTheChatTheInboxOrSaysIAmBlocked() throws Exception {
        ParseUser c = newUser("Cy Chat");
        ParseUser me = newUser("Ann Chat");
        ParseUser b = newUser("Bea Blocker");
        b.put(Configurations.USER_HAS_BLOCKED, ids(me.getObjectId()));
        b.save();
        // logIn makes this user the viewer for the three profiles opened below.
        logIn(me);

        Account other = open(c.getUsername(), false);
        other.findViewById(R.id.accMessageButton).performClick();
        Intent chat = next(other);
        assertEquals(Messages.class.getName(), chat.getComponent().getClassName());
        assertEquals(c.getObjectId(), chat.getStringExtra("userID"));

        Account blocker = open(b.getUsername(), false);
        blocker.findViewById(R.id.accMessageButton).performClick();
        // No chat is started when the profile owner has blocked the viewer; an alert is shown
        // instead.
        assertNull(next(blocker));
        assertEquals("@" + b.getUsername() + " has blocked you.", latestAlertMessage());

        Account own = open("", true);
        own.findViewById(R.id.accMessageButton).performClick();
        // On the viewer's own profile the message button opens the Chats list rather than a single
        // chat.
        assertEquals(Chats.class.getName(), next(own).getComponent().getClassName());
    }

    @Test
    public void avatarAndCoverOpenThePreview() throws Exception {
        ParseUser b = newUser("Bea Pics");
        newUser("Ann Pics");
        Account a = open(b.getUsername(), false);
        a.findViewById(R.id.accAvatarButton).performClick();
        Intent avatar = next(a);
        assertEquals(ImagesPeview.class.getName(), avatar.getComponent().getClassName());
        assertEquals(b.getObjectId(), avatar.getStringExtra("userObjectID"));
        // A default of false asserted true, and below a default of true asserted false, so each
        // check requires the extra to be present.
        assertTrue(avatar.getBooleanExtra("isAvatarImg", false));
        a.findViewById(R.id.accCoverButton).performClick();
        Intent cover = next(a);
        assertEquals(b.getObjectId(), cover.getStringExtra("userObjectID"));
        assertFalse(cover.getBooleanExtra("isAvatarImg", true));
    }
}
