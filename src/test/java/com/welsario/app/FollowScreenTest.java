/*
 * Tests FollowScreen, which lists a user's followers, followings, muted or blocked accounts,
 * chosen by a boolean flag extra next to "userID"; any other flag gives the Following list. Follow
 * relations are set up like the app does, writing the follower's USER_IS_FOLLOWING and calling the
 * followUnfollowUser cloud function for the followed user. The open helper builds the screen and
 * waits for the adapter and for the progress HUD to close; row builds a fresh row view that tests
 * click and read. Server effects of taps are polled with waitForServer, and @After clears the
 * static mustReload flag that follow taps set.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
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
public class FollowScreenTest {

    @After
    public void noReloadPending() {
        // Follow taps set this static flag, so it is cleared before the next test.
        Configurations.mustReload = false;
    }

    static FollowScreen open(String userID, String flag) {
        Intent intent = new Intent().putExtra("userID", userID).putExtra(flag, true);
        FollowScreen screen = Robolectric.buildActivity(FollowScreen.class, intent).setup().get();
        // The adapter appears after the users query, and the HUD closes when loading is done; both
        // must hold before rows are read.
        waitFor(() -> list(screen).getAdapter() != null && !Configurations.hud.isShowing());
        return screen;
    }

    static ListView list(FollowScreen s) { return s.findViewById(R.id.fsFollowListView); }

    static List<String> usernames(FollowScreen s) {
        List<String> names = new ArrayList<>();
        ListView list = list(s);
        // A missing adapter yields an empty name list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((ParseUser) list.getAdapter().getItem(i)).getUsername());
        }
        return names;
    }

    /** The row view the list's adapter makes for position i. */
    static View row(FollowScreen s, int i) { return list(s).getAdapter().getView(i, null, list(s)); }

    static String title(FollowScreen s) { return ((TextView) s.findViewById(R.id.fsTitleTxt)).getText().toString(); }

    /**
     * Fetches the user again so lists changed by cloud functions are seen.
     */
    static ParseUser user(ParseUser u) throws Exception { return ParseUser.getQuery().get(u.getObjectId()); }

    /** u follows target the way the follow buttons do: u's USER_IS_FOLLOWING, target's USER_FOLLOWED_BY by cloud. */
    static void follow(ParseUser u, ParseUser target) throws Exception {
        // Logs in as u so its own record can be saved.
        ParseUser me = logIn(u);
        // Replaces u's following list with just the target, which is enough for these tests.
        me.put(Configurations.USER_IS_FOLLOWING, ids(target.getObjectId()));
        me.save();
        // The target's current list is copied from the server, so existing followers are kept when
        // the new one is appended.
        List<String> followedBy = new ArrayList<>(user(target).getList(Configurations.USER_FOLLOWED_BY));
        followedBy.add(u.getObjectId());
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", target.getObjectId());
        params.put("followedBy", followedBy);
        // The function is given the whole new followedBy list, not just the added id.
        ParseCloud.callFunction("followUnfollowUser", params);
    }

    @Test
    public void followersAndFollowingListsNewestFirst() throws Exception {
        ParseUser b = newUser("Bea Star");
        ParseUser c = newUser("Cy Fan");
        ParseUser d = newUser("Di Fan");
        // c follows first and d second, so newest first the followers list is d, c.
        follow(c, b);
        follow(d, b);

        FollowScreen followers = open(b.getObjectId(), "isFollowers");
        assertEquals("Followers", title(followers));
        assertEquals(Arrays.asList(d.getUsername(), c.getUsername()), usernames(followers));

        // "isNothing" is not a screen flag, so the screen falls back to the Following list.
        FollowScreen following = open(c.getObjectId(), "isNothing");
        assertEquals("Following", title(following));
        assertEquals(Arrays.asList(b.getUsername()), usernames(following));
        View row = row(following, 0);
        assertEquals("Bea Star", ((TextView) row.findViewById(R.id.cfNameTxt)).getText().toString());
        assertEquals("@" + b.getUsername(), ((TextView) row.findViewById(R.id.cfUsernameTxt)).getText().toString());
        // A user with no bio shows this placeholder text.
        assertEquals("This User has not posted his/her Bio yet.", ((TextView) row.findViewById(R.id.cfBioTxt)).getText().toString());
        // logged in as d, who follows b too
        assertEquals("Following", ((Button) row.findViewById(R.id.cfFollowButton)).getText().toString());
    }

    @Test
    public void theScreenOpensWithoutWaitingForTheServer() throws Exception {
        ParseUser b = newUser("Bea Star");
        ActivityController<FollowScreen> c = Robolectric.buildActivity(FollowScreen.class,
                new Intent().putExtra("userID", b.getObjectId()).putExtra("isFollowers", true)).create();
        // Only create() has run, so the title still differs; the user is loaded later, not inside
        // onCreate.
        assertNotEquals("Followers", title(c.get())); // onCreate did not wait for the user
        c.start().resume().visible();
        waitFor(() -> title(c.get()).equals("Followers") && !Configurations.hud.isShowing());
    }

    @Test
    public void twoQuickFollowTapsUpdateEachUsersOwnBuzzes() throws Exception {
        ParseUser b = newUser("Bea Star");
        ParseUser c = newUser("Cy Fan");
        // Each buzz is made right after its author's newUser call, so cBuzz is c's and dBuzz is
        // d's.
        ParseObject cBuzz = newBuzz("cy buzz", new ArrayList<>());
        ParseUser d = newUser("Di Fan");
        ParseObject dBuzz = newBuzz("di buzz", new ArrayList<>());
        follow(c, b);
        follow(d, b);
        // Ann is logged in last and is the one tapping the follow buttons.
        ParseUser me = newUser("Ann Quick");

        FollowScreen s = open(b.getObjectId(), "isFollowers");
        // Row 0 is d and row 1 is c; the two taps are made without waiting between them.
        row(s, 0).findViewById(R.id.cfFollowButton).performClick();
        row(s, 1).findViewById(R.id.cfFollowButton).performClick();
        waitForServer(() -> cBuzz.fetch().getList(Configurations.BUZZ_FOLLOWED_BY).contains(me.getObjectId())
                && dBuzz.fetch().getList(Configurations.BUZZ_FOLLOWED_BY).contains(me.getObjectId()));
        settle();
        // Each buzz must hold its author and then Ann, so neither tap wrote the other user's list
        // onto the wrong buzz.
        assertEquals(ids(c.getObjectId(), me.getObjectId()), cBuzz.fetch().getList(Configurations.BUZZ_FOLLOWED_BY));
        assertEquals(ids(d.getObjectId(), me.getObjectId()), dBuzz.fetch().getList(Configurations.BUZZ_FOLLOWED_BY));
        // each update reloads the list 1 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> !Configurations.hud.isShowing());
        settle();
        // The reloaded list keeps the same newest-first order.
        assertEquals(Arrays.asList(d.getUsername(), c.getUsername()), usernames(s));
    }

    @Test
    public void mutedAccountsListAndUnmute() throws Exception {
        ParseUser b = newUser("Bea Muted");
        ParseObject buzz = unsavedBuzz("bea muted buzz", new ArrayList<>());
        ParseUser me = newUser("Ann Muter");
        // The buzz is marked muted by Ann before saving, and the cloud call below marks Bea as
        // muted by Ann.
        buzz.put(Configurations.BUZZ_MUTED_BY, ids(me.getObjectId()));
        buzz.save();
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", b.getObjectId());
        params.put("mutedBy", ids(me.getObjectId()));
        ParseCloud.callFunction("muteUnmuteUser", params);

        // Muted and blocked lists are opened for the logged-in user's own id.
        FollowScreen s = open(me.getObjectId(), "isMutedAccounts");
        assertEquals("Muted accounts", title(s));
        assertEquals(Arrays.asList(b.getUsername()), usernames(s));
        Button unmute = row(s, 0).findViewById(R.id.cfFollowButton);
        assertEquals("Unmute", unmute.getText().toString());
        unmute.performClick();
        // The unmute alert is shown at once on the tap.
        assertEquals("You've just unmuted @" + b.getUsername(), latestAlertMessage());
        // Unmuting must clear both Bea's USER_MUTED_BY and the buzz's BUZZ_MUTED_BY.
        waitForServer(() -> user(b).getList(Configurations.USER_MUTED_BY).isEmpty()
                && buzz.fetch().getList(Configurations.BUZZ_MUTED_BY).isEmpty());
    }

    @Test
    public void blockedAccountsListAndUnblock() throws Exception {
        ParseUser b = newUser("Bea Blocked");
        ParseObject buzz = unsavedBuzz("bea blocked buzz", new ArrayList<>());
        ParseUser me = newUser("Ann Blocker");
        buzz.put(Configurations.BUZZ_BLOCKED_BY, ids(me.getObjectId()));
        buzz.save();
        // Ann's own record holds the block, and the buzz is marked in BUZZ_BLOCKED_BY.
        me.put(Configurations.USER_HAS_BLOCKED, ids(b.getObjectId()));
        me.save();

        FollowScreen s = open(me.getObjectId(), "isBlockedAccounts");
        assertEquals("Blocked accounts", title(s));
        assertEquals(Arrays.asList(b.getUsername()), usernames(s));
        Button unblock = row(s, 0).findViewById(R.id.cfFollowButton);
        assertEquals("Unblock", unblock.getText().toString());
        unblock.performClick();
        // Unlike unmuting, this alert is waited for rather than read right after the tap.
        waitFor(() -> ("You've just unblocked @" + b.getUsername()).equals(latestAlertMessage()));
        waitForServer(() -> user(me).getList(Configurations.USER_HAS_BLOCKED).isEmpty()
                && buzz.fetch().getList(Configurations.BUZZ_BLOCKED_BY).isEmpty());
    }

    @Test
    public void followButtonInAListFollowsWithPushAndNotification() throws Exception {
        ParseUser b = newUser("Bea Star");
        ParseUser c = newUser("Cy Fan");
        ParseObject buzz = newBuzz("cy buzz", new ArrayList<>());
        // Registers an installation for c so a follow push can be sent to c.
        addInstallation(c.getObjectId());
        follow(c, b);
        ParseUser me = newUser("Ann Lister");
        // Cleared so the assertion after the tap shows that this tap set the flag.
        Configurations.mustReload = false;

        FollowScreen s = open(b.getObjectId(), "isFollowers");
        assertEquals(Arrays.asList(c.getUsername()), usernames(s));
        Button follow = row(s, 0).findViewById(R.id.cfFollowButton);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        // The button label flips at once, before the server calls finish.
        assertEquals("Following", follow.getText().toString());
        assertTrue(Configurations.mustReload);
        // One tap updates c, Ann, c's buzz and sends exactly one push, all checked together.
        waitForServer(() -> user(c).getList(Configurations.USER_FOLLOWED_BY).contains(me.getObjectId())
                && user(me).getList(Configurations.USER_IS_FOLLOWING).contains(c.getObjectId())
                && buzz.fetch().getList(Configurations.BUZZ_FOLLOWED_BY).contains(me.getObjectId())
                && pushesTo(c.getObjectId()).size() == 1);
        assertTrue(pushesTo(c.getObjectId()).get(0).contains("\"pushType\":\"follow\""));
        ParseQuery<ParseObject> notes = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME);
        notes.whereEqualTo(Configurations.NOTIFICATIONS_OTHER_USER, c);
        notes.whereEqualTo(Configurations.NOTIFICATIONS_PUSH_TYPE, "follow");
        // Exactly one follow notification is stored for c.
        assertEquals(1, notes.count());

        // A new row view is built so its button reflects the follow that was just made; tapping it
        // unfollows.
        Button again = row(s, 0).findViewById(R.id.cfFollowButton);
        again.performClick();
        assertEquals("Follow", again.getText().toString());
        waitForServer(() -> !user(c).getList(Configurations.USER_FOLLOWED_BY).contains(me.getObjectId())
                && !user(me).getList(Configurations.USER_IS_FOLLOWING).contains(c.getObjectId()));
    }

    @Test
    public void rowOpensTheUsersProfile() throws Exception {
        ParseUser b = newUser("Bea Star");
        ParseUser c = newUser("Cy Fan");
        follow(c, b);
        FollowScreen s = open(b.getObjectId(), "isFollowers");
        // Tapping the cell layout, not the button, opens the profile.
        row(s, 0).findViewById(R.id.cfCellLayout).performClick();
        Intent account = shadowOf(s).getNextStartedActivity();
        assertEquals(Account.class.getName(), account.getComponent().getClassName());
        assertEquals(c.getUsername(), account.getStringExtra("uUsername"));
        // Defaulting to true makes the check fail if the extra is missing.
        assertFalse(account.getBooleanExtra("isCurrentUser", true));
    }
}
