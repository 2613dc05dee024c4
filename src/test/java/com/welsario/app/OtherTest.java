/*
 * Robolectric tests of the navigation between the app's main screens: the buttons on Other, the
 * tab bars of Home, Search, Notifications, Other and Games, and the log-out path. Each test first
 * creates a user with TestSupport.newUser, which leaves that user signed in, since the Account
 * intent must carry that user's name. A click is judged only by the next intent the activity's
 * shadow recorded, so the helpers consume one started activity per click, in order.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherTest {

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the activity
     * started by this click and not one left over from an earlier click.
     */
    private static Intent clickAndGetStarted(Activity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void assertOpens(Activity screen, int buttonId, Class<?> target) {
        // If the click started nothing, the helper returns null and this line throws a
        // NullPointerException instead of a plain assertion failure.
        assertEquals(target.getName(), clickAndGetStarted(screen, buttonId).getComponent().getClassName());
    }

    @Test
    public void eachMenuButtonOpensItsScreen() throws Exception {
        ParseUser me = TestSupport.newUser("Other Tester");
        Other other = Robolectric.buildActivity(Other.class).setup().get();

        Intent account = clickAndGetStarted(other, R.id.othProfileButton);
        assertEquals(Account.class.getName(), account.getComponent().getClassName());
        // The profile button passes the signed-in user's name and marks the account as the current
        // user's own.
        assertEquals(me.getUsername(), account.getStringExtra("uUsername"));
        assertTrue(account.getBooleanExtra("isCurrentUser", false));

        Intent bookmarks = clickAndGetStarted(other, R.id.othBookmarksButton);
        assertEquals(Home.class.getName(), bookmarks.getComponent().getClassName());
        // Bookmarks have no screen of their own: Home opens with the isBookmarks flag.
        assertTrue(bookmarks.getBooleanExtra("isBookmarks", false));

        assertOpens(other, R.id.othWalletButton, WalletActivity.class);
        assertOpens(other, R.id.othChatsButton, Chats.class);
        assertOpens(other, R.id.othDraftsButton, Drafts.class);
        assertOpens(other, R.id.othCollectionsButton, Collections.class);
        assertOpens(other, R.id.othSettingsButton, Settings.class);
        assertOpens(other, R.id.othGamesLayout, Games.class);
        assertOpens(other, R.id.othOfferWallButton, OfferWall.class);
        assertOpens(other, R.id.othInvestmentButton, Investment.class);
    }

    @Test
    public void logOutSignsOutAndHomeThenAsksToSignUp() throws Exception {
        TestSupport.newUser("Logout Tester");
        Other other = Robolectric.buildActivity(Other.class).setup().get();
        assertOpens(other, R.id.othLogoutButton, Intro.class);
        assertTrue(other.isFinishing());
        // getCurrentUser still returns an object after log-out; what shows the user is gone is its
        // missing objectId.
        assertNull(ParseUser.getCurrentUser().getObjectId());

        // With nobody signed in, Home sends the user to SignUp during its own setup, before any
        // tap.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(SignUp.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabBarsOpenHomeSearchNotificationsAndMore() throws Exception {
        TestSupport.newUser("Tab Tester");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Home may start activities while it sets up, so the queue is emptied first and the first
        // check reads the tab's own intent.
        shadowOf(home).clearNextStartedActivities();
        assertOpens(home, R.id.tab2, Search.class);
        assertOpens(home, R.id.tab3, Notifications.class);
        assertOpens(home, R.id.tab4, Other.class);
        assertOpens(home, R.id.hNewBuzzButton, PostBuzz.class);

        // With isBookmarks set, Home shows a back button in place of the tab bar, and that button
        // closes the screen.
        Home bookmarks = Robolectric.buildActivity(Home.class,
                new Intent().putExtra("isBookmarks", true)).setup().get();
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.hBackButton).getVisibility());
        assertEquals(View.INVISIBLE, bookmarks.findViewById(R.id.hTabBar).getVisibility());
        bookmarks.findViewById(R.id.hBackButton).performClick();
        assertTrue(bookmarks.isFinishing());

        Search search = Robolectric.buildActivity(Search.class).setup().get();
        assertOpens(search, R.id.tab1, Home.class);
        assertOpens(search, R.id.tab3, Notifications.class);
        assertOpens(search, R.id.tab4, Other.class);

        Notifications notifications = Robolectric.buildActivity(Notifications.class).setup().get();
        assertOpens(notifications, R.id.tab1, Home.class);
        assertOpens(notifications, R.id.tab2, Search.class);
        assertOpens(notifications, R.id.tab4, Other.class);

        Other other = Robolectric.buildActivity(Other.class).setup().get();
        assertOpens(other, R.id.tab1, Home.class);
        assertOpens(other, R.id.tab2, Search.class);
        assertOpens(other, R.id.tab3, Notifications.class);

        Games games = Robolectric.buildActivity(Games.class).setup().get();
        assertOpens(games, R.id.tab1, Home.class);
        assertOpens(games, R.id.tab2, Search.class);
        assertOpens(games, R.id.tab3, Notifications.class);
        assertOpens(games, R.id.tab4, Other.class);
        games.onBackPressed();
        // Back from Games starts Other rather than only closing Games.
        assertEquals(Other.class.getName(), shadowOf(games).getNextStartedActivity().getComponent().getClassName());
    }
}
