/*
 * Checks that WatchVideo plays a buzz's video, plays a local clip, or shows an alert, running
 * under Robolectric against the local servers. With an objectID extra the screen loads the buzz
 * and plays the URL of its video file, so the test waits for the URI to be set. With a videoURL
 * extra it plays that URI at once. The tests read the screen's videoView and closeButton fields
 * directly.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** WatchVideo (M3) against the local servers. */
@RunWith(RobolectricTestRunner.class)
public class WatchVideoTest {

    @Test
    public void m3_playsTheVideoOfABuzz() throws Exception {
        TestSupport.newUser("Video Owner");
        // Starts from TestSupport's plain text buzz and adds a small video file, the video file
        // type and the media flag before saving, so the video file has a server URL.
        ParseObject buzz = TestSupport.unsavedBuzz("Watch my ten second clip of the waves", new ArrayList<>());
        buzz.put(Configurations.BUZZ_VIDEO, new ParseFile("video.mp4", "waves".getBytes(StandardCharsets.UTF_8)));
        buzz.put(Configurations.BUZZ_FILE_TYPE, "video");
        buzz.put(Configurations.BUZZ_HAS_MEDIA, true);
        buzz.save();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchVideo.class).putExtra("objectID", buzz.getObjectId());
        WatchVideo watch = Robolectric.buildActivity(WatchVideo.class, intent).setup().get();
        // The buzz is fetched off the main thread, so the test polls until a URI has been set.
        TestSupport.waitFor(() -> shadowOf(watch.videoView).getVideoURIString() != null);
        assertEquals(buzz.getParseFile(Configurations.BUZZ_VIDEO).getUrl(), shadowOf(watch.videoView).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(watch.videoView).getCurrentVideoState());

        watch.closeButton.performClick();
        assertTrue(watch.isFinishing());
    }

    @Test
    public void m3_playsALocalClip() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchVideo.class).putExtra("videoURL", "content://media/external/video/7");
        WatchVideo watch = Robolectric.buildActivity(WatchVideo.class, intent).setup().get();
        // No wait is needed here, because the URI comes straight from the intent.
        assertEquals("content://media/external/video/7", shadowOf(watch.videoView).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(watch.videoView).getCurrentVideoState());
    }

    @Test
    public void anUnknownBuzzGivesAnAlert() throws Exception {
        TestSupport.newUser("Video Seeker");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchVideo.class).putExtra("objectID", "noSuchBuzz");
        WatchVideo watch = Robolectric.buildActivity(WatchVideo.class, intent).setup().get();
        TestSupport.waitFor(() -> TestSupport.latestAlertMessage() != null);
        // For the missing id, the alert shows the query error's message, and no video URI is set.
        assertEquals("no results found for query", TestSupport.latestAlertMessage());
        assertEquals(null, shadowOf(watch.videoView).getVideoURIString());
    }
}
