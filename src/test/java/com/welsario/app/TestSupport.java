package com.welsario.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Helpers for tests that run the app against the local servers (scripts/start-servers.sh). */
public final class TestSupport {

    private TestSupport() {}

    /** Runs the main looper until the condition holds; Parse, Volley and Glide answer on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) { return; }
            if (System.currentTimeMillis() > end) { fail("condition not met in 20 s"); }
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the main looper until it has stayed empty for a moment (at most 3 s), so that no answer of one test
     *  reaches the next one's looper. */
    public static void settle() {
        long end = System.currentTimeMillis() + 3000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** A name no earlier run has used. */
    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Signs up a user with the columns SignUp sets, and leaves it logged in. */
    public static ParseUser newUser(String fullName) throws ParseException {
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        String username = unique("u");
        user.setUsername(username);
        user.setPassword("secret1");
        user.setEmail(username + "@example.com");
        user.put(Configurations.USER_FULLNAME, fullName);
        user.put(Configurations.USER_FULLNAME_LOWERCASE, fullName.toLowerCase());
        user.put(Configurations.USER_CAN_GET_PUSH, true);
        for (String column : new String[]{Configurations.USER_FOLLOWED_BY, Configurations.USER_IS_FOLLOWING,
                Configurations.USER_MUTED_BY, Configurations.USER_HAS_BLOCKED, Configurations.USER_REPORTED_BY,
                Configurations.USER_IN_COLLECTIONS}) {
            user.put(column, new ArrayList<String>());
        }
        user.signUp();
        return user;
    }

    /** Logs in again as a user made by newUser. */
    public static ParseUser logIn(ParseUser user) throws ParseException {
        return ParseUser.logIn(user.getUsername(), "secret1");
    }

    /** Saves a text buzz of the logged-in user with the columns PostBuzz sets (not a draft). */
    public static com.parse.ParseObject newBuzz(String text, java.util.List<String> inCollections) throws ParseException {
        com.parse.ParseObject buzz = unsavedBuzz(text, inCollections);
        buzz.save();
        return buzz;
    }

    /** Renders a buzz row of that list and checks it reads "See Media", as with Settings' previews off. */
    public static void assertSeeMedia(android.widget.ListView list, int position) {
        android.widget.TextView seeMedia = list.getAdapter().getView(position, null, list).findViewById(R.id.cbImagesTxt);
        waitFor(() -> "See Media".contentEquals(seeMedia.getText()));
        org.junit.Assert.assertEquals(android.view.View.VISIBLE, seeMedia.getVisibility());
    }

    /** newBuzz's buzz, not saved yet. */
    public static com.parse.ParseObject unsavedBuzz(String text, java.util.List<String> inCollections) {
        ParseUser me = ParseUser.getCurrentUser();
        com.parse.ParseObject buzz = new com.parse.ParseObject(Configurations.BUZZ_CLASS_NAME);
        buzz.put(Configurations.BUZZ_TEXT, text);
        buzz.put(Configurations.BUZZ_USER_POINTER, me);
        buzz.put(Configurations.BUZZ_KEYWORDS, java.util.Arrays.asList(text.replace(",", "").toLowerCase().split(" ")));
        for (String column : new String[]{Configurations.BUZZ_REBUZZED_BY, Configurations.BUZZ_BOOKMARKED_BY,
                Configurations.BUZZ_LIKED_BY, Configurations.BUZZ_REPORTED_BY, Configurations.BUZZ_MUTED_BY,
                Configurations.BUZZ_BLOCKED_BY}) {
            buzz.put(column, new ArrayList<String>());
        }
        buzz.put(Configurations.BUZZ_REPLIES, 0);
        buzz.put(Configurations.BUZZ_LIKES, 0);
        buzz.put(Configurations.BUZZ_REBUZZES, 0);
        buzz.put(Configurations.BUZZ_IS_PINNED, false);
        buzz.put(Configurations.BUZZ_IN_COLLECTIONS, new ArrayList<>(inCollections));
        buzz.put(Configurations.BUZZ_FILE_TYPE, "");
        buzz.put(Configurations.BUZZ_IMAGES, 0);
        buzz.put(Configurations.BUZZ_HAS_MEDIA, false);
        buzz.put(Configurations.BUZZ_IS_DRAFT, false);
        buzz.put(Configurations.BUZZ_FOLLOWED_BY, new ArrayList<>(java.util.Collections.singletonList(me.getObjectId())));
        return buzz;
    }

    /** Saves a collection owned by the logged-in user with the columns CreateEditCollection sets. */
    public static com.parse.ParseObject newCollection(String name, String... memberIds) throws ParseException {
        com.parse.ParseObject coll = new com.parse.ParseObject(Configurations.COLLECTIONS_CLASS_NAME);
        coll.put(Configurations.COLLECTIONS_NAME, name);
        coll.put(Configurations.COLLECTIONS_DESCRIPTION, "About " + name);
        coll.put(Configurations.COLLECTIONS_OWNER, ParseUser.getCurrentUser());
        coll.put(Configurations.COLLECTIONS_MEMBERS, new ArrayList<>(java.util.Arrays.asList(memberIds)));
        coll.save();
        return coll;
    }

    /** The newest alert dialog still showing (Configurations.simpleAlert and the screens' own alerts), or null. */
    public static androidx.appcompat.app.AlertDialog latestAlert() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof androidx.appcompat.app.AlertDialog && shown.get(i).isShowing()) {
                return (androidx.appcompat.app.AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of latestAlert() and runs its handler. */
    public static void tapAlert(int which) {
        latestAlert().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of latestAlert(), or null. */
    public static String latestAlertMessage() {
        androidx.appcompat.app.AlertDialog alert = latestAlert();
        if (alert == null) { return null; }
        android.widget.TextView message = alert.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The lines of .run/mails.jsonl (mail.php and password reset) that contain the text. */
    public static java.util.List<String> mailsWith(String text) throws java.io.IOException {
        java.nio.file.Path file = java.nio.file.Paths.get(".run/mails.jsonl");
        if (!java.nio.file.Files.exists(file)) { return new ArrayList<>(); }
        java.util.List<String> found = new ArrayList<>();
        for (String line : java.nio.file.Files.readAllLines(file)) {
            if (line.contains(text)) { found.add(line); }
        }
        return found;
    }

    /** Calls the rewards API stand-in (R.string.domain_name): form is URL-encoded or null; returns the body. */
    public static String rewards(String method, String path, String form) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8088" + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), "UTF-8");
    }

    /** Makes a rewards player with that score and keeps it in prefs "userEmail"/"userId" as Login does; returns its id. */
    public static String newPlayer(android.content.Context ctx, int points) throws Exception {
        String email = unique("p") + "@example.com";
        rewards("POST", "/api/players/login", "email=" + java.net.URLEncoder.encode(email, "UTF-8") + "&password=secret1");
        String id = String.valueOf(new org.json.JSONArray(rewards("POST", "/api/players/getplayerdata",
                "email=" + java.net.URLEncoder.encode(email, "UTF-8"))).getJSONObject(0).getInt("id"));
        rewards("GET", "/updatepoints/" + id + "/" + points, null);
        ctx.getSharedPreferences("userEmail", android.content.Context.MODE_PRIVATE).edit().putString("userEmail", email).commit();
        ctx.getSharedPreferences("userId", android.content.Context.MODE_PRIVATE).edit().putString("userId", id).commit();
        return id;
    }

    /** The score the rewards API stand-in holds for the player in prefs "userEmail". */
    public static int playerScore(android.content.Context ctx) throws Exception {
        String email = ctx.getSharedPreferences("userEmail", android.content.Context.MODE_PRIVATE).getString("userEmail", "");
        return new org.json.JSONArray(rewards("POST", "/api/players/getplayerdata",
                "email=" + java.net.URLEncoder.encode(email, "UTF-8"))).getJSONObject(0).getInt("score");
    }

    /** Taps the item with that text in the newest dialog still showing (the ActionSheet of a row's options button). */
    public static void tapSheetItem(String text) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                android.view.View item = viewWithText(shown.get(i).getWindow().getDecorView(), text);
                if (item == null) { fail("no item \"" + text + "\" in the latest dialog"); }
                item.performClick();
                return;
            }
        }
        fail("no dialog showing");
    }

    private static android.view.View viewWithText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text)) { return view; }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = viewWithText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) { return found; }
            }
        }
        return null;
    }

    /** The object as the server holds it now, or null when it is gone. */
    public static com.parse.ParseObject onServer(String className, String objectId) {
        try {
            return com.parse.ParseQuery.getQuery(className).get(objectId);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A mutable list of ids, as list columns come from the server. */
    public static java.util.List<String> ids(String... ids) {
        return new ArrayList<>(java.util.Arrays.asList(ids));
    }

    /** Like waitFor, for a condition read from the servers (asked every 200 ms). */
    public static void waitForServer(java.util.concurrent.Callable<Boolean> condition) {
        waitFor(() -> {
            try {
                if (condition.call()) { return true; }
                Thread.sleep(175);
                return false;
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    /** Registers a device of userId as Home's push registration does, so that pushAndroid reaches it. */
    public static void addInstallation(String userId) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:1337/parse/installations").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Parse-Application-Id", "welsario");
        c.setRequestProperty("X-Parse-Client-Key", "welsario-client-key");
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(("{\"deviceType\":\"android\",\"installationId\":\"" + UUID.randomUUID() + "\",\"userID\":\""
                + userId + "\",\"deviceToken\":\"" + unique("tok-") + "\"}").getBytes("UTF-8"));
        if (c.getResponseCode() != 201) { fail("installation not saved: HTTP " + c.getResponseCode()); }
    }

    /** The lines of .run/pushes.jsonl (what the push stand-in was asked to send) that go to userId. */
    public static java.util.List<String> pushesTo(String userId) throws java.io.IOException {
        java.nio.file.Path file = java.nio.file.Paths.get(".run/pushes.jsonl");
        java.util.List<String> found = new ArrayList<>();
        if (!java.nio.file.Files.exists(file)) { return found; }
        for (String line : java.nio.file.Files.readAllLines(file)) {
            if (line.contains("\"where\":{\"userID\":\"" + userId + "\"}")) { found.add(line); }
        }
        return found;
    }

    /** Shadow of Geocoder (use with @Config(shadows = ...)): every point is in "Rome, Italy". */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class RomeGeocoder {
        @org.robolectric.annotation.Implementation
        protected static boolean isPresent() {
            return true;
        }

        @org.robolectric.annotation.Implementation
        protected java.util.List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            android.location.Address address = new android.location.Address(java.util.Locale.ITALY);
            address.setLocality("Rome");
            address.setCountryName("Italy");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return java.util.Collections.singletonList(address);
        }
    }
}
