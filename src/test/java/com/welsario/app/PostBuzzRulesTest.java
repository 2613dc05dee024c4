/*
 * Robolectric tests of the checks PostBuzz applies to a buzz: minimum and maximum length, the live
 * character counter, banned words, a session that ends before posting, the picture limit, the
 * video length limit and the lifetime of location updates. Each test signs in a fresh user, opens
 * PostBuzz and drives its widgets directly. It then reads either their state or, through
 * PostBuzzTest.buzzesOf, what the server holds for that user.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** The rules and error paths PostBuzz's jobs rest on: length limits, banned words, media limits. */
@RunWith(RobolectricTestRunner.class)
public class PostBuzzRulesTest {

    /**
     * Configurations' fileType and gifName are static, so without this reset a value from an
     * earlier test in the same run could make PostBuzz treat media as already attached.
     */
    @Before
    public void resetState() {
        Configurations.fileType = "";
        Configurations.gifName = "";
        // Grants the app's own permission list up front, so PostBuzz's permission checks pass
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Configurations.permissions);
    }

    @Test
    public void aTooShortBuzzIsRefusedWithAHintAndNothingIsSaved() throws Exception {
        ParseUser me = TestSupport.newUser("Short Writer");
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();
        // 44 characters once the spaces around it are trimmed
        pb.buzzTxt.setText("   This buzz is just too short to be posted now   ");
        // Untrimmed, the text is 3 + 44 + 3 = 50 characters, which would meet a 50-character
        // minimum; the refusal shows the limit applies to the trimmed text.
        pb.buzzButton.performClick();

        assertEquals("SPAM! Your Welsario is below 50 characters. Your account might be At Risk", pb.buzzTxt.getError().toString());
        // The button stays enabled after a refusal, so the user can edit and tap again.
        assertTrue(pb.buzzButton.isEnabled());
        assertFalse(pb.isFinishing());
        assertEquals(0, PostBuzzTest.buzzesOf(me).size());
    }

    @Test
    public void textStopsAt260AndTheCounterTurnsRedFrom250() throws Exception {
        TestSupport.newUser("Long Writer");
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();

        pb.buzzTxt.setText(PostBuzzTest.repeat('a', 249));
        assertEquals("249/260", pb.charsCountTxt.getText().toString());
        assertEquals(Color.BLACK, pb.charsCountTxt.getCurrentTextColor());
        pb.buzzTxt.append("a");
        // The 250th character turns the counter red, so red starts at 250 inclusive.
        assertEquals(Color.RED, pb.charsCountTxt.getCurrentTextColor());

        pb.buzzTxt.setText(PostBuzzTest.repeat('b', 300));
        // Setting 300 characters keeps only 260: the field's limit cuts the text rather than
        // refusing it.
        assertEquals(260, pb.buzzTxt.length());
        assertEquals("260/260", pb.charsCountTxt.getText().toString());
    }

    @Test
    public void aBannedWordGetsAHint() throws Exception {
        TestSupport.newUser("Banned Writer");
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();
        pb.buzzTxt.setText("Honey");
        assertNull(pb.buzzTxt.getError());
        pb.buzzTxt.setText("Money");
        assertEquals("Error Come!", pb.buzzTxt.getError().toString());
        // Clearing the error first makes the next assertion prove the new text set it again,
        // rather than the old error staying.
        pb.buzzTxt.setError(null);
        pb.buzzTxt.setText("Earnest question: where can I earn some cash today");
        assertEquals("Error Come!", pb.buzzTxt.getError().toString());
    }

    @Test
    public void aPostWhoseAuthorCannotBeFetchedAlertsAndSavesNothing() throws Exception {
        ParseUser me = TestSupport.newUser("Ended Session");
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();
        // the session ends on the server (a log-out elsewhere) while the screen is open
        HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", "welsario");
        logout.setRequestProperty("X-Parse-Client-Key", "welsario-client-key");
        logout.setRequestProperty("X-Parse-Session-Token", me.getSessionToken());
        // A 200 confirms the server has already dropped the session before the post is tapped.
        assertEquals(200, logout.getResponseCode());

        pb.buzzTxt.setText(PostBuzzTest.LONG_TEXT + " after the session ended");
        pb.buzzButton.performClick();
        // The post fetches the author first; the server's refusal of the session token shows as an
        // alert, the hud is not left showing and the button is enabled again.
        assertEquals("Invalid session token", TestSupport.latestAlertMessage());
        assertFalse(Configurations.hud.isShowing());
        assertTrue(pb.buzzButton.isEnabled());
        TestSupport.settle();
        assertFalse(pb.isFinishing());
        // The ended session can no longer query the server, so the user signs in again before
        // checking that nothing was saved.
        TestSupport.logIn(me);
        assertEquals(0, PostBuzzTest.buzzesOf(me).size());
    }

    @Test
    public void aFifthPictureIsRefused() throws Exception {
        TestSupport.newUser("Many Pictures");
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();
        // One file is picked four times; each pick adds a thumbnail even though the picture is the
        // same.
        File picked = new File(pb.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), PostBuzzTest.jpeg(120, 90));
        for (int i = 0; i < 4; i++) {
            pb.addPhotosVideoButt.performClick();
            TestSupport.tapSheetItem("Pick from Gallery");
            Intent chooser = shadowOf(pb).getNextStartedActivityForResult().intent;
            shadowOf(pb).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        assertEquals(4, pb.imagesLayout.getChildCount());

        pb.addPhotosVideoButt.performClick();
        assertEquals("You can upload up to 4 images only!", TestSupport.latestAlertMessage());
        // The fifth tap leaves no picker waiting for a result.
        assertNull(shadowOf(pb).getNextStartedActivityForResult());
    }

    @Test
    public void aVideoLongerThanTheLimitIsRefused() throws Exception {
        TestSupport.newUser("Long Video");
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();
        // 40000 ms is 40 seconds, over the 30-second limit named in the alert.
        PostBuzzTest.pickVideo(pb, 40000, new byte[]{1, 2, 3});

        assertEquals("Your video is longer than 30 seconds. Please choose or take a shorter video",
                TestSupport.latestAlertMessage());
        assertEquals("", Configurations.fileType);
        assertNull(pb.videoURI);
        assertEquals(0, pb.imagesLayout.getChildCount());
    }

    @Test
    @Config(shadows = {TestSupport.RomeGeocoder.class})
    public void withoutALastKnownPlaceTheFirstUpdateIsUsedOnceAndASecondTapClearsIt() throws Exception {
        TestSupport.newUser("Late Fix");
        // No last known location is set here, so the place can only come from a location update.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        PostBuzz pb = Robolectric.buildActivity(PostBuzz.class).setup().get();

        pb.locationButton.performClick();
        assertEquals(View.INVISIBLE, pb.locationTxt.getVisibility());
        // Both providers are enabled, yet one tap registers a single update listener.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.9);
        fix.setLongitude(12.5);
        shadowOf(lm).simulateLocation(fix);
        // Idling the main looper runs the work the fix triggered, including the geocoder lookup
        // that the configured shadow answers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rome, Italy", pb.locationTxt.getText().toString());
        // The listener is removed after the first fix, so later fixes do not change the place.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        pb.locationButton.performClick();
        assertEquals(View.INVISIBLE, pb.locationTxt.getVisibility());
        // The second tap clears the stored location as well as hiding the text.
        assertNull(pb.currentLocation);
    }

    @Test
    @Config(shadows = {TestSupport.RomeGeocoder.class})
    public void turningLocationOffOrLeavingBeforeAFixStopsTheUpdates() throws Exception {
        TestSupport.newUser("No Fix");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<PostBuzz> controller = Robolectric.buildActivity(PostBuzz.class).setup();
        PostBuzz pb = controller.get();

        pb.locationButton.performClick();
        pb.locationButton.performClick(); // off again before a fix came
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        pb.locationButton.performClick();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        controller.pause().stop().destroy(); // the screen is left before a fix came
        // Destroying the screen removes the listener that was still waiting for a fix.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
