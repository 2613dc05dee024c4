/*
 * Drives the search results activity under Robolectric, starting it with a "searchStr" extra and
 * checking which buzz texts its list shows and in what order. Each test seeds buzzes through
 * TestSupport helpers, signs in the last user it creates, sets the static filter flags in
 * Configurations, and opens the screen. After opening, it waits for Configurations.hud to stop
 * showing before reading the list adapter. The flags are shared static state, so noFilters clears
 * them around every test. The sort buttons, the filters activity and the location paths
 * (permission, last known fix, live update, no provider) are each exercised against that same
 * list.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchesScreenTest {

    @After
    public void settleAnswers() {
        TestSupport.settle();
    }

    /**
     * Shared empty list passed as the list argument to newBuzz and unsavedBuzz; one instance
     * serves every call, so nothing may add to it.
     */
    static final List<String> NONE = new ArrayList<>();

    @Before
    @After
    public void noFilters() {
        Configurations.buzzesNearby = false;
        Configurations.buzzesFromFollowing = false;
        Configurations.mustReload = false;
    }

    /**
     * setup() takes the activity through create, start and resume, and then the helper polls until
     * the hud is hidden. The controller is returned, not the activity, so a test can later pause,
     * stop and restart the same screen.
     */
    static ActivityController<SearchesScreen> open(String searchStr) {
        ActivityController<SearchesScreen> controller = Robolectric.buildActivity(SearchesScreen.class,
                new Intent().putExtra("searchStr", searchStr)).setup();
        waitFor(() -> !Configurations.hud.isShowing());
        return controller;
    }

    /**
     * Reads BUZZ_TEXT from each adapter item in adapter order. It returns an empty list while no
     * adapter is set, which lets tests poll it before the first load arrives.
     */
    static List<String> texts(SearchesScreen s) {
        ListView list = s.findViewById(R.id.ssBuzzesListView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((ParseObject) list.getAdapter().getItem(i)).getString(Configurations.BUZZ_TEXT));
        }
        return texts;
    }

    /**
     * Clicks a sort or filter button while the list is still flinging, then blocks until the hud
     * hides again. That way the next texts call sees the reloaded list rather than the old one.
     */
    static void tap(SearchesScreen s, int id) {
        ((ListView) s.findViewById(R.id.ssBuzzesListView)).fling(2000); // the list still coasts at the tap
        s.findViewById(id).performClick();
        waitFor(() -> !Configurations.hud.isShowing());
    }

    /**
     * Sets the geo point on the unsaved buzz and saves once, so the stored buzz already has its
     * location when the screen queries it.
     */
    static ParseObject buzzAt(String text, double latitude, double longitude) throws Exception {
        ParseObject buzz = unsavedBuzz(text, NONE);
        buzz.put(Configurations.BUZZ_LOCATION, new ParseGeoPoint(latitude, longitude));
        buzz.save();
        return buzz;
    }

    /**
     * Grants every permission in Configurations.permissions on the application shadow and enables
     * the GPS provider. It returns the manager so a test can set a last known location or push a
     * live one. Tests that never call it leave the permissions ungranted.
     */
    static LocationManager grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Configurations.permissions);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /**
     * Same coordinates as the "in milan" buzzes, so that buzz lies at distance zero from this fix.
     */
    static Location milan() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.46);
        here.setLongitude(9.19);
        return here;
    }

    /**
     * Seeds buzzes from three authors: one buzz without the word, one draft, and three buzzes
     * whose reported, muted or blocked column lists the viewer's id. All of these must be missing
     * from the results. The viewer's own buzz, created last, comes first. The uppercase search
     * string with its trailing comma still matches the lowercase word, and the title shows it
     * exactly as passed.
     */
    @Test
    public void resultsHoldTheWordLatestFirstWithoutHiddenOrDraftBuzzes() throws Exception {
        String word = unique("w");
        newUser("Cy Results");
        newBuzz("cy " + word + ", liked", NONE);
        newUser("Bea Results");
        newBuzz("bea first " + word, NONE);
        ParseObject draft = unsavedBuzz("bea draft " + word, NONE);
        draft.put(Configurations.BUZZ_IS_DRAFT, true);
        draft.save();
        newBuzz("bea other words", NONE);
        List<ParseObject> hidden = Arrays.asList(newBuzz("bea reported " + word, NONE),
                newBuzz("bea muted " + word, NONE), newBuzz("bea blocked " + word, NONE));
        ParseUser me = newUser("Ann Results");
        String[] columns = {Configurations.BUZZ_REPORTED_BY, Configurations.BUZZ_MUTED_BY, Configurations.BUZZ_BLOCKED_BY};
        // Pairs hidden.get(i) with columns[i]: index 0 is reported, 1 is muted and 2 is blocked,
        // and each column holds only the viewer's id.
        for (int i = 0; i < 3; i++) {
            hidden.get(i).put(columns[i], ids(me.getObjectId()));
            hidden.get(i).save();
        }
        newBuzz("my own " + word, NONE);

        SearchesScreen s = open(word.toUpperCase() + ",").get();
        assertEquals(word.toUpperCase() + ",", ((TextView) s.findViewById(R.id.ssTitleTxt)).getText().toString());
        assertEquals(Arrays.asList("my own " + word, "bea first " + word, "cy " + word + ", liked"), texts(s));
    }

    /**
     * The liked buzz has 5 likes, the photo buzz has an image and 1 like, and the video buzz has
     * an image, a video and the media flag. Latest order is newest first: video, photo, liked.
     * Most liked order puts 5 likes before 1 before the video buzz, which sets no likes. Photos
     * keeps only the photo buzz even though the video buzz also has an image. Latest brings back
     * all three.
     */
    @Test
    public void sortsByLikesPhotosAndVideos() throws Exception {
        String word = unique("w");
        newUser("Bea Sorts");
        ParseObject liked = unsavedBuzz("bea liked " + word, NONE);
        liked.put(Configurations.BUZZ_LIKES, 5);
        liked.save();
        ParseObject photo = unsavedBuzz("bea photo " + word, NONE);
        photo.put(Configurations.BUZZ_IMAGE1, new ParseFile("image.jpg", new byte[]{1, 2, 3}));
        photo.put(Configurations.BUZZ_LIKES, 1);
        photo.save();
        ParseObject video = unsavedBuzz("bea video " + word, NONE);
        video.put(Configurations.BUZZ_IMAGE1, new ParseFile("image.jpg", new byte[]{1, 2, 3}));
        video.put(Configurations.BUZZ_VIDEO, new ParseFile("video.mp4", new byte[]{4, 5, 6}));
        video.put(Configurations.BUZZ_HAS_MEDIA, true);
        video.save();
        newUser("Ann Sorts");

        // With the noMediaPreview preference stored before opening, assertSeeMedia is run on the
        // list with a count of 0.
        Configurations.PREFS.edit().putBoolean("noMediaPreview", true).apply();
        SearchesScreen s = open(word).get();
        assertSeeMedia(s.findViewById(R.id.ssBuzzesListView), 0);
        assertEquals(Arrays.asList("bea video " + word, "bea photo " + word, "bea liked " + word), texts(s));
        tap(s, R.id.ssMostLikedButton);
        assertEquals(Arrays.asList("bea liked " + word, "bea photo " + word, "bea video " + word), texts(s));
        tap(s, R.id.ssPhotosButton);
        assertEquals(Arrays.asList("bea photo " + word), texts(s));
        tap(s, R.id.ssVideosButton);
        assertEquals(Arrays.asList("bea video " + word), texts(s));
        tap(s, R.id.ssLatestButton);
        assertEquals(3, texts(s).size());
    }

    /**
     * Only the followed author's buzz may stay. The stranger's buzz is dropped, and so is the
     * viewer's own buzz even though it contains the word.
     */
    @Test
    public void fromPeopleIFollowKeepsTheirBuzzesButNotMine() throws Exception {
        String word = unique("w");
        newUser("Cy Stranger");
        newBuzz("cy " + word, NONE);
        newUser("Bea Followed");
        ParseObject followed = newBuzz("bea " + word, NONE);
        ParseUser me = newUser("Ann Following");
        // The list is changed through getList and then put back, so the column is set on the
        // object before the save writes it.
        followed.getList(Configurations.BUZZ_FOLLOWED_BY).add(me.getObjectId());
        followed.put(Configurations.BUZZ_FOLLOWED_BY, followed.getList(Configurations.BUZZ_FOLLOWED_BY));
        followed.save();
        newBuzz("mine " + word, NONE);

        Configurations.buzzesFromFollowing = true;
        SearchesScreen s = open(word).get();
        assertEquals(Arrays.asList("bea " + word), texts(s));
    }

    /**
     * The followed buzz lists both its author and the viewer in BUZZ_FOLLOWED_BY. Unfiltered, both
     * authors' buzzes show. After choosing people-you-follow in the filters activity and applying,
     * the results screen must show only the followed buzz when it comes back to the front, and
     * mustReload must be false again.
     */
    @Test
    public void filtersScreenAppliesPeopleYouFollowAndTheResultsReload() throws Exception {
        String word = unique("w");
        newUser("Cy Stranger");
        newBuzz("cy " + word, NONE);
        newUser("Bea Followed");
        ParseObject followed = newBuzz("bea " + word, NONE);
        ParseUser me = newUser("Ann Filters");
        followed.put(Configurations.BUZZ_FOLLOWED_BY, ids(followed.getParseUser(Configurations.BUZZ_USER_POINTER).getObjectId(), me.getObjectId()));
        followed.save();

        ActivityController<SearchesScreen> results = open(word);
        assertEquals(2, texts(results.get()).size());
        results.get().findViewById(R.id.ssFiltersButton).performClick();
        // Takes the intent the filters button queued and reuses it to build the filters activity,
        // so that activity gets exactly the extras the results screen sent.
        Intent filtersIntent = shadowOf(results.get()).getNextStartedActivity();
        assertEquals(SearchFilters.class.getName(), filtersIntent.getComponent().getClassName());
        // Pauses and stops the results screen as leaving it would, so the later restart, start and
        // resume follow a valid lifecycle order.
        results.pause().stop();

        SearchFilters filters = Robolectric.buildActivity(SearchFilters.class, filtersIntent).setup().get();
        assertEquals(android.view.View.VISIBLE, filters.findViewById(R.id.sfFromAnyoneImg).getVisibility());
        filters.findViewById(R.id.sfPeopleYouFollowButton).performClick();
        assertEquals(android.view.View.VISIBLE, filters.findViewById(R.id.sfPeopleYouFollowImg).getVisibility());
        assertEquals(android.view.View.INVISIBLE, filters.findViewById(R.id.sfFromAnyoneImg).getVisibility());
        filters.findViewById(R.id.sfApplyButton).performClick();
        assertTrue(filters.isFinishing());
        // Apply writes both preferences: buzzesFromFollowing true and buzzesNearby false. The
        // opposite defaults in the getters make each assertion fail if its key was never written.
        assertTrue(Configurations.PREFS.getBoolean("buzzesFromFollowing", false));
        assertFalse(Configurations.PREFS.getBoolean("buzzesNearby", true));

        results.restart().start().resume();
        waitFor(() -> !Configurations.hud.isShowing());
        assertEquals(Arrays.asList("bea " + word), texts(results.get()));
        assertFalse(Configurations.mustReload);
    }

    /**
     * Starts from a stored buzzesNearby of true, so the near-you mark shows. Choosing anywhere and
     * then cancelling must leave that value as it was, must never write buzzesFromFollowing, and
     * must not set mustReload.
     */
    @Test
    public void cancelInFiltersStoresNothingAndAsksNoReload() throws Exception {
        newUser("Ann Cancel");
        Configurations.PREFS.edit().putBoolean("buzzesNearby", true).apply();
        SearchFilters filters = Robolectric.buildActivity(SearchFilters.class).setup().get();
        assertEquals(android.view.View.VISIBLE, filters.findViewById(R.id.sfNearYouImg).getVisibility());
        filters.findViewById(R.id.sfAnywhereButton).performClick();
        filters.findViewById(R.id.sfCancelButton).performClick();
        assertTrue(filters.isFinishing());
        assertTrue(Configurations.PREFS.getBoolean("buzzesNearby", false));
        assertFalse(Configurations.PREFS.contains("buzzesFromFollowing"));
        assertFalse(Configurations.mustReload);
    }

    /**
     * Only buzzes within 100 miles of the last known fix stay. Bergamo is about 29 miles from
     * Milan and is kept; Rome is about 296 miles away and is dropped. The buzz with no location is
     * dropped as well.
     */
    @Test
    public void nearYouKeepsBuzzesWithin100MilesOfTheLastKnownLocation() throws Exception {
        String word = unique("w");
        newUser("Bea Places");
        buzzAt("in milan " + word, 45.46, 9.19);
        buzzAt("in bergamo " + word, 45.70, 9.67);
        buzzAt("in rome " + word, 41.90, 12.50);
        newBuzz("nowhere " + word, NONE);
        newUser("Ann Places");
        LocationManager lm = grantLocation();
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, milan());

        Configurations.buzzesNearby = true;
        SearchesScreen s = open(word).get();
        // a distance query gives the nearest first
        assertEquals(Arrays.asList("in milan " + word, "in bergamo " + word), texts(s));
    }

    /**
     * With permissions granted but no last known location, the first load shows nothing. One
     * simulated fix at Milan must trigger a load that keeps the Milan buzz and drops Rome. The
     * wait checks both that the hud is hidden and that the size is 1, because the reload happens
     * after the open has already returned.
     */
    @Test
    public void nearYouWithoutAKnownLocationWaitsForOneUpdate() throws Exception {
        String word = unique("w");
        newUser("Bea Update");
        buzzAt("in milan " + word, 45.46, 9.19);
        buzzAt("in rome " + word, 41.90, 12.50);
        newUser("Ann Update");
        LocationManager lm = grantLocation();

        Configurations.buzzesNearby = true;
        SearchesScreen s = open(word).get();
        assertEquals(0, texts(s).size());
        shadowOf(lm).simulateLocation(milan());
        waitFor(() -> !Configurations.hud.isShowing() && texts(s).size() == 1);
        assertEquals(Arrays.asList("in milan " + word), texts(s));
    }

    /**
     * The screen opens before any grant. The test then grants the permissions, sets a last known
     * fix and calls the permission callback with request code 10 and a granted result for each
     * entry. That must be enough to run the nearby load.
     */
    @Test
    public void nearYouLoadsOnceThePermissionsAreGranted() throws Exception {
        String word = unique("w");
        newUser("Bea Granted");
        buzzAt("in milan " + word, 45.46, 9.19);
        buzzAt("in rome " + word, 41.90, 12.50);
        newUser("Ann Granted");
        Configurations.buzzesNearby = true;
        SearchesScreen s = open(word).get();
        shadowOf(grantLocation()).setLastKnownLocation(LocationManager.GPS_PROVIDER, milan());
        int granted = PackageManager.PERMISSION_GRANTED;
        s.onRequestPermissionsResult(10, Configurations.permissions, new int[]{granted, granted, granted});
        waitFor(() -> !Configurations.hud.isShowing() && texts(s).size() == 1);
        assertEquals(Arrays.asList("in milan " + word), texts(s));
    }

    /**
     * Grants the permissions but then disables every provider the manager reports, including the
     * GPS provider that grantLocation had enabled. Opening with buzzesNearby set must then show
     * the location-service alert.
     */
    @Test
    public void nearYouWithEveryLocationProviderOffSaysSo() throws Exception {
        newUser("Ann Nowhere");
        LocationManager lm = grantLocation();
        for (String provider : lm.getAllProviders()) { shadowOf(lm).setProviderEnabled(provider, false); }
        Configurations.buzzesNearby = true;
        open("any");
        assertEquals("Failed to get your Location.\nGo into Settings and make sure Location Service is enabled", latestAlertMessage());
    }

    /**
     * Deletes one of the viewer's two buzzes through the row's options sheet and confirms the
     * dialog. The row is built directly from the adapter with no recycled view. The test waits
     * until its username text is filled before pressing options. After the list drops to one item,
     * a drag on the list must still show only the kept buzz.
     */
    @Test
    public void deletingMyBuzzLeavesTheOthersListed() throws Exception {
        String word = unique("w");
        newUser("Ann Deletes");
        newBuzz("keep " + word, NONE);
        newBuzz("delete " + word, NONE);
        SearchesScreen s = open(word).get();
        ListView list = s.findViewById(R.id.ssBuzzesListView);
        View row = list.getAdapter().getView(0, null, list);
        waitFor(() -> ((TextView) row.findViewById(R.id.cbUsernameTxt)).getText().length() > 0);
        row.findViewById(R.id.cbOptionsButton).performClick();
        tapSheetItem("Delete Welsario");
        ShadowChoreographer.setPaused(true); // the answer comes while the user scrolls, before the next frame
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(s).size() == 1);
        // Down at y 10 and then moves to y 90 and y 170 over 100 ms make a downward drag, sent
        // while the choreographer is paused.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 90, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 10, 170, 0));
        assertEquals(Arrays.asList("keep " + word), texts(s));
    }

    /**
     * Built without open, so nothing waits on the hud. setup alone must already have requested
     * permissions, with request code 10 and a list that includes fine location. Denying all three
     * results must show the permissions alert.
     */
    @Test
    public void nearYouWithLocationDeniedAsksForThePermissions() throws Exception {
        newUser("Ann Denied");
        Configurations.buzzesNearby = true;
        SearchesScreen s = Robolectric.buildActivity(SearchesScreen.class, new Intent().putExtra("searchStr", "any")).setup().get();
        assertEquals(10, shadowOf(s).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(s).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        s.onRequestPermissionsResult(10, Configurations.permissions, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Please enable all Permissions in order to properly use this app.", latestAlertMessage());
    }
}
