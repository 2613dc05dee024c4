/*
 * These Robolectric tests drive the app's push path against the Parse server and its push log.
 * Opening Home registers an installation for the signed-in user. A like, or a direct cloud call,
 * then writes a push record, and replaying that record's data as the push-open broadcast leads
 * through Home to the screen the push names. installationsOf and lastPushTo read server state
 * directly, and waitFor polls them because the writes land later. Configurations statics carry the
 * pending push between screens, so freshProcess clears them around every test.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.logIn;
import static com.welsario.app.TestSupport.newBuzz;
import static com.welsario.app.TestSupport.newUser;
import static com.welsario.app.TestSupport.unique;
import static com.welsario.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    /** The _Installation rows whose userID is that user (read with the master key: clients may not list them). */
    static JSONArray installationsOf(String userId) throws Exception {
        // The where clause is the JSON object with userID set to the id, URL-encoded so its braces
        // and quotes survive in the query string.
        String where = URLEncoder.encode(new JSONObject().put("userID", userId).toString(), "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/installations?where=" + where).openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "welsario");
        c.setRequestProperty("X-Parse-Master-Key", "welsario-master-key");
        // The body is decoded as UTF-8 and the matching rows come from its results array; any I/O
        // failure is thrown, and callers inside waitFor turn that into false and poll again.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONArray("results");
    }

    /** The data of the newest push recorded by the push stand-in for that user, or null. */
    static JSONObject lastPushTo(String userId) {
        try {
            // The path is relative, so it resolves against the test process's working directory.
            Path file = Paths.get(".run/pushes.jsonl");
            if (!Files.exists(file)) { return null; }
            JSONObject found = null;
            // Each line is one JSON record, and found is overwritten on every match, so the last
            // matching line wins: with two pushes to the same user, the second one's data is
            // returned.
            for (String line : Files.readAllLines(file)) {
                JSONObject push = new JSONObject(line);
                JSONObject where = push.getJSONObject("body").optJSONObject("where");
                // A record counts only if body.where targets this userID and its installations
                // array is non-empty; records with no where or no installations reached are
                // skipped.
                if (where != null && userId.equals(where.optString("userID")) && push.getJSONArray("installations").length() > 0) {
                    found = push.getJSONObject("body").getJSONObject("data");
                }
            }
            return found;
        } catch (Exception e) {
            // Any read or parse failure yields null, just as no push does, so pollers simply
            // retry.
            return null;
        }
    }

    /** Opens the push as the device does: the push-open broadcast, carrying the push's data. */
    static Intent openPush(JSONObject data) {
        Application app = RuntimeEnvironment.getApplication();
        // The explicit package keeps the broadcast inside this app, and the push data travels as a
        // JSON string under com.parse.Data.
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        // Idling the main looper runs the receiver, so the activity it starts is recorded before
        // it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // This is null if the receiver started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    static Home openHome(Intent intent) {
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        // Home counts as loaded once its list has an adapter and the shared static progress HUD is
        // hidden.
        waitFor(() -> home.buzzesListView.getAdapter() != null && !Configurations.hud.isShowing());
        return home;
    }

    /** The next started activity of that class (Home also asks for permissions). */
    static Intent nextOf(android.app.Activity activity, Class<?> screen) {
        Intent next;
        // This drains started activities in order and discards non-matching ones until a class
        // name matches; if none match, everything is consumed and null is returned.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) { return next; }
        }
        return null;
    }

    @Before
    @After
    public void freshProcess() {
        // statics of Configurations outlive a test here; an app starts with none pending
        Configurations.mustReload = false;
        // Empty strings mean no push is pending, which the like test expects to see again after
        // the details screen opens.
        Configurations.buzzIDFromPush = "";
        Configurations.pushTypeFromPush = "";
    }

    @Test
    public void homeRegistersThisDeviceForMyPushes() throws Exception {
        ParseUser me = newUser("Reg Registered");
        openHome(new Intent());
        // The token is read after Home has opened, and the poll needs exactly one row holding that
        // token, so a second registration keeps it false.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> {
            try {
                JSONArray rows = installationsOf(me.getObjectId());
                return rows.length() == 1 && token.equals(rows.getJSONObject(0).optString("deviceToken"));
            } catch (Exception e) {
                return false;
            }
        });
        // The row is read again after the wait so that its other fields can be checked.
        JSONObject row = installationsOf(me.getObjectId()).getJSONObject(0);
        assertEquals(me.getUsername(), row.getString("username"));
        assertEquals("YOUR_GCM_SENDER_ID", row.getString("GCMSenderId"));
        assertEquals("android", row.getString("deviceType"));
    }

    @Test
    public void aLikePushOpensTheLikedBuzzThroughHome() throws Exception {
        ParseUser author = newUser("Ann Pushed");
        ParseObject buzz = newBuzz(unique("push") + " a buzz that gets a like", new ArrayList<>());
        openHome(new Intent());
        // The author's installation must exist first, because lastPushTo ignores pushes that
        // reached no installation.
        waitFor(() -> {
            try { return installationsOf(author.getObjectId()).length() == 1; } catch (Exception e) { return false; }
        });

        // another user likes it in its thread: pushAndroid reaches the author's device
        newUser("Lee Pusher");
        // newUser left Lee signed in, so the like below is Lee's, and row 0 of the thread is the
        // buzz itself.
        BuzzDetails thread = Robolectric.buildActivity(BuzzDetails.class, new Intent().putExtra("objectID", buzz.getObjectId())).setup().get();
        waitFor(() -> thread.buzzesListView.getAdapter() != null);
        View cell = thread.buzzesListView.getAdapter().getView(0, null, thread.buzzesListView);
        // Waiting for the username means the cell is bound before its like button is tapped.
        waitFor(() -> ((TextView) cell.findViewById(R.id.cbUsernameTxt)).getText().length() > 0);
        cell.findViewById(R.id.cbLikeButton).performClick();
        // Only the newest push is checked for this buzzID, so an older push to the author does not
        // satisfy the wait.
        waitFor(() -> lastPushTo(author.getObjectId()) != null && buzz.getObjectId().equals(lastPushTo(author.getObjectId()).optString("buzzID")));
        JSONObject data = lastPushTo(author.getObjectId());
        assertEquals("like", data.getString("pushType"));
        // The text is the liker's name, " liked your Buzz", a newline, then the buzz text.
        assertEquals("Lee Pusher liked your Buzz\n" + buzz.getString(Configurations.BUZZ_TEXT), data.getString("data"));

        // the author opens it
        logIn(author);
        // The replay happens as the author, so Home loads for the push's recipient.
        Intent toHome = openPush(data);
        assertEquals(Home.class.getName(), toHome.getComponent().getClassName());
        Home home = openHome(toHome);
        // From the push data, Home starts BuzzDetails with the buzz id as objectID.
        Intent toDetails = nextOf(home, BuzzDetails.class);
        assertEquals(buzz.getObjectId(), toDetails.getStringExtra("objectID"));

        BuzzDetails details = Robolectric.buildActivity(BuzzDetails.class, toDetails).setup().get();
        waitFor(() -> details.buzzesListView.getAdapter() != null && details.buzzesListView.getAdapter().getCount() == 1);
        // Once the details screen has loaded, both pending-push statics are back to empty.
        assertEquals("", Configurations.buzzIDFromPush);
        assertEquals("", Configurations.pushTypeFromPush);
    }

    @Test
    public void aChatPushOpensChatsThroughHome() throws Exception {
        ParseUser me = newUser("Cy Chatter");
        openHome(new Intent());
        waitFor(() -> {
            try { return installationsOf(me.getObjectId()).length() == 1; } catch (Exception e) { return false; }
        });
        // The same cloud function is called directly, as a chat push to the user's own device,
        // with an empty buzzID.
        Map<String, Object> params = new HashMap<>();
        params.put("userObjectID", me.getObjectId());
        params.put("data", "Cy Chatter: hello");
        params.put("buzzID", "");
        params.put("pushType", "chat");
        ParseCloud.callFunction("pushAndroid", params);
        waitFor(() -> lastPushTo(me.getObjectId()) != null);

        Intent toHome = openPush(lastPushTo(me.getObjectId()));
        Home home = openHome(toHome);
        // A chat push sends Home on to Chats, and pushTypeFromPush still holds "chat" at that
        // point.
        assertTrue(nextOf(home, Chats.class) != null);
        assertEquals("chat", Configurations.pushTypeFromPush);
    }
}
