/*
 * Application subclass that sets up the Parse client, the default preferences, the fonts and a
 * placeholder progress dialog when the app starts. It also holds app-wide static state: settings,
 * flags that screens set and read, and the column names of the backend classes. Its static helpers
 * are shared by every screen: alerts, a single progress dialog, image loading from Parse files,
 * number and elapsed-time formatting, push plus notification saving, sound playback, bitmap
 * scaling, stream reading and a connectivity check. PREFS and hud are only assigned in onCreate,
 * so playSound and hideHUD rely on it having run first.
 */
package com.welsario.app;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

public class Configurations extends Application {

    // SETTINGS
    public static String TAG = "Welsario";
    public static String DARK_GREY = "#333333";
    public static String MAIN_COLOR = "#1E88E5";
    public static String HASHTAG_COLOR = "#1565C0";
    public static int MAX_CHARACTERS_FOR_BUZZ = 260;
    public static int NUMBER_OF_GIFS = 6;
    public static int VIDEO_MAX_DURATION = 30;
    public static String PATH_TO_MAIL_PHP_FILE = "http://127.0.0.1:8088/";
    public static String SUPPORT_EMAIL_ADDRESS = "support@welsario.com";
    public static String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static String[] buzzReportIssues = new String[]{
            "Spam", "Offensive content", "Violence or threats", "Nudity", "False information", "Other"
    };
    public static String[] userReportIssues = new String[]{
            "Fake account", "Harassment", "Spam account", "Impersonation", "Inappropriate profile", "Other"
    };
    /**
     * One list instance shared by every caller; anything added to it is seen by every other user
     * of the field.
     */
    public static List<String> empty = new ArrayList<>();

    // STATE
    public static SharedPreferences PREFS;
    public static Typeface popBold, popRegular, popSemibold;
    public static Dialog hud;
    /**
     * Set to true by EditProfile when a profile save succeeds.
     */
    public static boolean mustReload = false;
    public static boolean mustDismiss = false;
    /**
     * Filled from the "noMediaPreview" preference in onCreate.
     */
    public static boolean noMediaPreview = false;
    /**
     * playSound reads the "noPlaySounds" preference directly rather than this field.
     */
    public static boolean noPlaySounds = false;
    public static boolean buzzesNearby = false;
    public static boolean buzzesFromFollowing = false;
    public static String buzzIDFromPush = "";
    public static String pushTypeFromPush = "";
    public static String fileType = "";
    public static String gifName = "";
    /**
     * A single static list shared by all screens, so its contents outlive the screen that filled
     * it.
     */
    public static List<Bitmap> imagesForPreviewArray = new ArrayList<>();

    // USER CLASS
    public static String USER_CLASS_NAME = "_User";
    public static String USER_USERNAME = "username";
    public static String USER_FULLNAME = "fullName";
    public static String USER_FULLNAME_LOWERCASE = "fullNameLowercase";
    public static String USER_AVATAR = "avatar";
    public static String USER_COVER = "coverImage";
    public static String USER_BIO = "bio";
    public static String USER_WEBSITE = "website";
    public static String USER_IS_VERIFIED = "isVerified";
    public static String USER_CAN_GET_PUSH = "canGetPush";
    public static String USER_FOLLOWED_BY = "followedBy";
    public static String USER_IS_FOLLOWING = "isFollowing";
    public static String USER_MUTED_BY = "mutedBy";
    public static String USER_HAS_BLOCKED = "hasBlocked";
    public static String USER_REPORTED_BY = "reportedBy";
    public static String USER_IN_COLLECTIONS = "inCollections";
    /**
     * createdAt and updatedAt are the timestamps Parse maintains itself on every object.
     */
    public static String USER_CREATED_AT = "createdAt";

    // BUZZ CLASS
    public static String BUZZ_CLASS_NAME = "Buzz";
    public static String BUZZ_USER_POINTER = "userPointer";
    public static String BUZZ_TEXT = "text";
    public static String BUZZ_KEYWORDS = "keywords";
    public static String BUZZ_IMAGE1 = "image1";
    public static String BUZZ_IMAGE2 = "image2";
    public static String BUZZ_IMAGE3 = "image3";
    public static String BUZZ_IMAGE4 = "image4";
    public static String BUZZ_IMAGES = "images";
    public static String BUZZ_VIDEO = "video";
    public static String BUZZ_GIF_NAME = "gifName";
    public static String BUZZ_FILE_TYPE = "fileType";
    public static String BUZZ_HAS_MEDIA = "hasMedia";
    public static String BUZZ_LOCATION = "location";
    public static String BUZZ_LIKES = "likes";
    public static String BUZZ_LIKED_BY = "likedBy";
    public static String BUZZ_REBUZZES = "rebuzzes";
    public static String BUZZ_REBUZZED_BY = "rebuzzedBy";
    public static String BUZZ_REPLIES = "replies";
    public static String BUZZ_REPLY_TO = "replyTo";
    public static String BUZZ_BOOKMARKED_BY = "bookmarkedBy";
    /**
     * Holds the same column name as USER_REPORTED_BY, but on the Buzz class.
     */
    public static String BUZZ_REPORTED_BY = "reportedBy";
    public static String BUZZ_MUTED_BY = "mutedBy";
    public static String BUZZ_BLOCKED_BY = "blockedBy";
    public static String BUZZ_FOLLOWED_BY = "followedBy";
    public static String BUZZ_IN_COLLECTIONS = "inCollections";
    public static String BUZZ_IS_PINNED = "isPinned";
    public static String BUZZ_IS_DRAFT = "isDraft";
    public static String BUZZ_CREATED_AT = "createdAt";
    public static String BUZZ_UPDATED_AT = "updatedAt";

    // NOTIFICATIONS CLASS
    public static String NOTIFICATIONS_CLASS_NAME = "Notifications";
    public static String NOTIFICATIONS_TEXT = "text";
    public static String NOTIFICATIONS_CURRENT_USER = "currentUser";
    public static String NOTIFICATIONS_OTHER_USER = "otherUser";
    public static String NOTIFICATIONS_PUSH_TYPE = "pushType";
    public static String NOTIFICATIONS_BUZZ_POINTER = "buzzPointer";
    public static String NOTIFICATIONS_CREATED_AT = "createdAt";

    // CHATS CLASS
    public static String CHATS_CLASS_NAME = "Chats";
    /**
     * Messages builds this value by joining the two users' object ids, the lower one first.
     */
    public static String CHATS_ID = "chatID";
    public static String CHATS_SENDER = "sender";
    public static String CHATS_RECEIVER = "receiver";
    public static String CHATS_LAST_MESSAGE = "lastMessage";
    public static String CHATS_UNREAD_MESSAGES = "unreadMessages";
    public static String CHATS_DELETED_BY = "deletedBy";
    public static String CHATS_UPDATED_AT = "updatedAt";

    // COLLECTIONS CLASS
    public static String COLLECTIONS_CLASS_NAME = "Collections";
    public static String COLLECTIONS_NAME = "name";
    public static String COLLECTIONS_DESCRIPTION = "description";
    public static String COLLECTIONS_OWNER = "owner";
    public static String COLLECTIONS_MEMBERS = "members";
    public static String COLLECTIONS_CREATED_AT = "createdAt";


    @Override
    public void onCreate() {
        // Parse.initialize must run before any other Parse call, so it comes first in the app's
        // startup.
        super.onCreate();

        // INIT PARSE
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build()
        );
        // With automatic users enabled, ParseUser.getCurrentUser returns an anonymous user when
        // nobody has logged in, instead of null.
        ParseUser.enableAutomaticUser();

        // INIT PREFS, FONTS AND HUD
        PREFS = PreferenceManager.getDefaultSharedPreferences(this);
        // Read only once here; a later write to the preference reaches this field only if the
        // field is also assigned directly.
        noMediaPreview = PREFS.getBoolean("noMediaPreview", false);
        // Built from system font families once, then reused by every screen's setTypeface calls.
        popBold = Typeface.create("sans-serif", Typeface.BOLD);
        popRegular = Typeface.create("sans-serif", Typeface.NORMAL);
        popSemibold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        // A dialog that is never shown, created so that hideHUD can call isShowing before any
        // showHUD without a null check.
        hud = new Dialog(this);
    }


    // SIMPLE ALERT
    public static void simpleAlert(String mess, Context ctx) {
        // ctx must be able to host a window, such as an activity, because the dialog is shown at
        // once; the "OK" button has no listener, so it only dismisses.
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setMessage(mess)
                .setTitle(R.string.app_name)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.logo);
        alert.create().show();
    }


    // PROGRESS HUD
    public static void showHUD(Context ctx) {
        // Dismisses any previous dialog first, so at most one progress dialog is on screen before
        // hud is replaced.
        hideHUD();
        hud = new Dialog(ctx);
        hud.setContentView(new ProgressBar(ctx));
        // Not cancelable, so the back key cannot close it; only hideHUD does.
        hud.setCancelable(false);
        hud.show();
    }

    public static void hideHUD() {
        // Does nothing when no dialog is showing, so repeated or unpaired calls are harmless.
        if (hud.isShowing()) { hud.dismiss(); }
    }


    // LOAD A PARSE FILE INTO AN IMAGEVIEW
    public static void getParseImage(ParseObject parseObj, String column, final ImageView imgView) {
        ParseFile fileObject = parseObj.getParseFile(column);
        // A row with no file in this column leaves the ImageView unchanged.
        if (fileObject == null) { return; }
        fileObject.getDataInBackground(new GetDataCallback() {
            public void done(byte[] data, ParseException error) {
                if (error == null && data != null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Bytes that fail to decode give a null bitmap; the current image then stays,
                    // and load errors are only logged.
                    if (bmp != null) { imgView.setImageBitmap(bmp); }
                } else if (error != null) {
                    Log.i(TAG, "getParseImage: " + error.getMessage());
                }
            }
        });
    }


    // 1234 -> 1.2K, 1234567 -> 1.2M
    public static String roundLargeNumber(int number) {
        // Values below 1000, including negatives, come back unchanged, e.g. 999 gives "999".
        if (number < 1000) { return String.valueOf(number); }
        // 1234 gives 1.234, which oneDecimal turns into "1.2", so the result is "1.2K"; 1000 gives
        // "1K".
        if (number < 1000000) { return oneDecimal(number / 1000.0) + "K"; }
        return oneDecimal(number / 1000000.0) + "M";
    }

    private static String oneDecimal(double value) {
        // Uses floor rather than rounding: 1999 gives 1.999, then floor(19.99) = 19, so "1.9" and
        // not "2.0". Locale.US keeps the dot separator, so the ".0" check in the next line works
        // on any device locale.
        String s = String.format(java.util.Locale.US, "%.1f", Math.floor(value * 10) / 10);
        // Drops a trailing ".0", e.g. 2000 gives "2.0", which becomes "2K".
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }


    // TIME AGO: 30s, 5m, 3h, 2d, 6w, 1y
    public static String timeAgoSinceDate(Date date) {
        // A date in the future is clamped to 0, giving "0s".
        long seconds = Math.max(0, (new Date().getTime() - date.getTime()) / 1000);
        if (seconds < 60) { return seconds + "s"; }
        // Integer division truncates: 119 seconds gives "1m" and 7199 seconds gives "1h".
        if (seconds < 3600) { return seconds / 60 + "m"; }
        if (seconds < 86400) { return seconds / 3600 + "h"; }
        if (seconds < 86400 * 7) { return seconds / 86400 + "d"; }
        // From 7 days on, the unit is whole weeks: 8 days (691200 seconds) divided by 604800 gives
        // "1w". A year is counted as 365 days.
        if (seconds < 86400 * 365) { return seconds / (86400 * 7) + "w"; }
        return seconds / (86400 * 365) + "y";
    }


    // SEND A PUSH TO THE USER IN userPointer OF obj AND SAVE THE NOTIFICATION
    public static void sendPushNotification(final ParseObject obj, String userPointer, final String message, final String pushType, final Context ctx) {
        // userPointer is a column name on obj that holds a user pointer. That user is fetched only
        // if its data is not loaded yet, then gets the push and is stored as otherUser on a new
        // Notifications row that points back to obj.
        obj.getParseUser(userPointer).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
            public void done(final ParseUser userObj, ParseException e) {
                // A failed fetch shows an alert and stops, so neither the push nor the
                // notification row is created.
                if (e != null) { simpleAlert(e.getMessage(), ctx); return; }
                // The notification below is saved even when pushAndroid returns early because the
                // user has turned pushes off.
                pushAndroid(userObj, message, obj.getObjectId(), pushType, ctx);
                ParseObject notificationObj = new ParseObject(NOTIFICATIONS_CLASS_NAME);
                notificationObj.put(NOTIFICATIONS_TEXT, message);
                notificationObj.put(NOTIFICATIONS_CURRENT_USER, ParseUser.getCurrentUser());
                notificationObj.put(NOTIFICATIONS_OTHER_USER, userObj);
                notificationObj.put(NOTIFICATIONS_PUSH_TYPE, pushType);
                notificationObj.put(NOTIFICATIONS_BUZZ_POINTER, obj);
                notificationObj.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) { Log.i(TAG, "NOTIFICATION SAVED IN THE DATABASE"); }
                        else { simpleAlert(e.getMessage(), ctx); }
                    }
                });
            }
        });
    }


    // PUSH TO THE USER'S DEVICES, IF THEY CAN GET PUSH
    public static void pushAndroid(final ParseUser userObj, final String message, String buzzID, String pushType, final Context ctx) {
        // A missing canGetPush column reads as false in Parse, so such users get no push.
        if (!userObj.getBoolean(USER_CAN_GET_PUSH)) { return; }
        HashMap<String, String> params = new HashMap<>();
        params.put("userObjectID", userObj.getObjectId());
        params.put("data", message);
        params.put("buzzID", buzzID);
        params.put("pushType", pushType);
        // Calls the cloud function "pushAndroid" with four string parameters; Messages passes ""
        // as buzzID for chat pushes.
        ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<Object>() {
            public void done(Object object, ParseException e) {
                if (e == null) {
                    Log.i(TAG, "PUSH SENT TO: " + userObj.getString(USER_USERNAME) + "\nMESSAGE: " + message);
                } else {
                    simpleAlert("ERROR ON PUSH: " + e.getMessage(), ctx);
                }
            }
        });
    }


    // PLAY A RAW SOUND, UNLESS SOUNDS ARE OFF IN SETTINGS
    public static void playSound(int rawRes, Context ctx) {
        if (PREFS.getBoolean("noPlaySounds", false)) { return; }
        // Each call creates its own player, so sounds can overlap. create returns null when the
        // resource cannot be prepared.
        MediaPlayer mp = MediaPlayer.create(ctx, rawRes);
        if (mp == null) { return; }
        // Releasing on completion frees each player once its sound ends.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }


    // SCALE A BITMAP SO ITS LONGER SIDE IS AT MOST maxSize
    public static Bitmap scaleBitmapToMaxSize(int maxSize, Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // Returns the same instance, not a copy, when both sides already fit.
        if (width <= maxSize && height <= maxSize) { return bm; }
        float ratio = (float) width / (float) height;
        // Example with 1200x800 and maxSize 600: ratio 1.5 gives 600x400. With 800x1200, the ratio
        // is about 0.667, so the else branch gives 400x600. A square image takes the else branch,
        // with both sides equal to maxSize.
        if (ratio > 1) { width = maxSize; height = Math.round(maxSize / ratio); }
        else { height = maxSize; width = Math.round(maxSize * ratio); }
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }


    // CHECK INTERNET CONNECTION
    // The whole text of a server's answer, "" when there is none (e.g. an error stream that is null)
    public static String readText(InputStream in) {
        if (in == null) return "";
        // The "\\A" delimiter matches only at the start of the input, so next() returns the whole
        // stream as one token. An empty stream makes hasNext false, giving "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        // Closing the Scanner also closes the InputStream it reads from.
        scanner.close();
        return text;
    }

    public static boolean isInternetConnectionAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
