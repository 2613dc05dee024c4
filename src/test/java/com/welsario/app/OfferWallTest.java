/*
 * Robolectric tests for the offer wall screen and for the SDK's video check. Both finish on other
 * threads, so each test waits through TestSupport.waitFor on a log line or a callback flag. The
 * first test opens OfferWall, waits for the SDK's balance log, then taps the offers and tasks
 * views. The videoCheck helper turns the task's callback into a returned pair, which the other two
 * tests use.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ayetstudios.publishersdk.interfaces.VideoCheckCallback;
import com.ayetstudios.publishersdk.messages.VideoCheckResponseMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import unnamed.VideoCheckTask;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    /**
     * Compares the whole message exactly against every entry Robolectric logged under the tag, so
     * any change of wording makes the waits below never succeed.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) { return true; }
        }
        return false;
    }

    @Test
    public void offerWallShowsNoOffersABalanceOfZeroAndNoVideo() {
        OfferWall wall = Robolectric.buildActivity(OfferWall.class).setup().get();
        // The taps come only after the SDK has logged a zero balance, so they act on an
        // initialised SDK.
        TestSupport.waitFor(() -> logged("AyetSdk", "userBalanceInitialized - available balance: 0"));

        wall.findViewById(R.id.offers).performClick();
        assertNull(shadowOf(wall).getNextStartedActivity());

        wall.findViewById(R.id.tasks).performClick();
        TestSupport.waitFor(() -> logged("TAG", "Tapjoy send event video_unit failed with error: No content available"));
        assertEquals("Connect Success", ShadowToast.getTextOfLatestToast());
        // The count covers every toast shown since the test began, so a second toast from either
        // tap fails here.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(wall.isFinishing());
    }

    // Runs a VideoCheckTask and returns what its callback got: {isResultOk, responseMessage}
    private static Object[] videoCheck(String publisherId, String userId) {
        // One-element arrays stand in for writable locals: the anonymous callback fills them, and
        // waitFor polls done[0] until it is set.
        final Object[] result = new Object[2];
        final boolean[] done = {false};
        new VideoCheckTask(RuntimeEnvironment.getApplication(), publisherId, userId).execute(new VideoCheckCallback() {
            @Override
            public void onDone(Boolean isResultOk, VideoCheckResponseMessage responseMessage) {
                result[0] = isResultOk;
                result[1] = responseMessage;
                done[0] = true;
            }
        });
        TestSupport.waitFor(() -> done[0]);
        return result;
    }

    @Test
    public void videoCheckAsksTheAyetBaseUrlAndParsesTheAnswer() {
        Object[] result = videoCheck("welsario-publisher", "user-1");
        assertEquals(Boolean.TRUE, result[0]);
        VideoCheckResponseMessage message = (VideoCheckResponseMessage) result[1];
        assertEquals("success", message.getStatus());
        assertFalse(message.isVideoAvailable());
        assertEquals("no video available", message.getMessage());
    }

    @Test
    public void aVideoCheckTheApiDoesNotAnswerGivesNoResult() {
        // The API gives no answer for this user id, so the callback gets false and no message.
        Object[] result = videoCheck("welsario-publisher", "no/such/user");
        assertEquals(Boolean.FALSE, result[0]);
        assertNull(result[1]);
    }
}
