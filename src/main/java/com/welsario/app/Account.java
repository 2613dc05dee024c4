/*
 * Shows one user's profile: header details, follower and following counts, and a list of posts
 * with three tabs (own posts, posts with media, liked posts), all read from Parse. onCreate takes
 * the target username from the intent, wires the header buttons and calls showUserDetails.
 * showUserDetails fetches the signed-in user, decides whether the profile is their own, fills the
 * header and, when asked, calls recallQuery. recallQuery resets the shared buzzesArray and skip,
 * then queryBuzzes pages through results 100 at a time and hands the list to showDataInListView,
 * whose adapter builds each cell and its actions. Follow, mute and block toggles edit list columns
 * on user records; updateBuzzes then copies the change into every post by that user and reloads
 * the list.
 */
package com.welsario.app;

import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.ActionSheet;
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface.ActionSheetCallBack;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdLoader;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.PangleAdRenderer;
import com.mopub.nativeads.PangleAdViewBinder;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.VerizonNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

import static com.welsario.app.Configurations.*;

/**
 * Activity whose fields are shared by the Parse callbacks and click listeners: the header views,
 * the target username and user object, and the paging state that queryBuzzes, recallQuery and the
 * list adapter all read and write.
 */
public class Account extends AppCompatActivity {

    /**
     * Header and tab views, bound once in onCreate; showUserDetails and queryBuzzes later write
     * text and visibility into them from their Parse callbacks.
     */
    TextView buzzesTxt, followingTxt, followersTxt, usernameTxt,fullnameTxt,noBuzzTitleTxt,noBuzzDescriptionTxt;
    AutoLinkTextView bioTxt;
    ListView buzzesListView;
    Button buzzesButton, mediaButton, likedButton, followEditProfileButton, backbutton,websiteButton, messageButton, newBuzzButton, userOptionsButton,followingButton,followersButton;
    RelativeLayout noBuzzLayout;
    CircleImageView avatarButton;
    ImageView verifiedBadge, coverButton;
    /**
     * Kept as a field so the many anonymous listeners and callbacks can build intents and alerts
     * without writing Account.this each time.
     */
    Context ctx = this;
    /**
     * The viewed user's record when the profile belongs to someone else. Only the other-user
     * branch of showUserDetails assigns it, so it stays null on one's own profile, and any handler
     * that reads it depends on that lookup having finished.
     */
    ParseUser userObj;
    /**
     * Username of the profile on screen. Most handlers compare it with the signed-in user's
     * username to choose between the own-profile path (current user) and the other-profile path
     * (userObj).
     */
    String uUsername = "";
    /**
     * Taken from the intent extras; when true, uUsername is replaced by the signed-in user's
     * username in onCreate and again in onStart.
     */
    boolean isCurrentUser = false;
    /**
     * Backing list for the adapter. recallQuery replaces it with a new list instead of clearing
     * it, so queryBuzzes callbacks can tell by reference whether they belong to the latest load.
     */
    List<ParseObject> buzzesArray = new ArrayList<>();
    /**
     * Offset for the next page in queryBuzzes; recallQuery resets it to 0 and each full page of
     * 100 advances it by 100.
     */
    int skip = 0;
    /**
     * Selected tab: "Welsario", "Media" or "Liked". queryBuzzes switches on these exact strings to
     * build its filters, and the pinned-post reordering runs only for "Welsario".
     */
    String sortChoice = "Welsario";
    /**
     * Filled by showUserDetails from the user's website column; the website button is visible only
     * when this is non-empty, and its click parses it as the browser URI.
     */
    String websiteURL = "";
    /**
     * Runs each time the screen becomes visible, including on return from screens this activity
     * opens, so it refreshes state that those screens may have changed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ParseUser currentUser = ParseUser.getCurrentUser();
        // Re-reads the signed-in username from the cached current user so the many uUsername
        // comparisons use its latest value rather than the one read in onCreate.
        if (isCurrentUser) {
            uUsername = currentUser.getString(USER_USERNAME);
        }
        // mustReload is a shared flag from Configurations. Clearing it before the reload means one
        // set of the flag produces exactly one full reload of header and list, even if onStart
        // runs again.
        if (mustReload){
            mustReload = false;
            showUserDetails(true);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        // Locks the screen to portrait; the layout is built for that orientation only.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Throws if the theme provides no support action bar; the screen draws its own header, so
        // the bar is hidden.
        Objects.requireNonNull(getSupportActionBar()).hide();
        //Change statusbar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor(DARK_GREY));
        }

        //Hooks
        coverButton = findViewById(R.id.accCoverButton);
        avatarButton = findViewById(R.id.accAvatarButton);
        verifiedBadge = findViewById(R.id.accVerifiedBadge);
        // Hidden until showUserDetails reads the verified flag; otherwise a stale badge could show
        // before data arrives.
        verifiedBadge.setVisibility(View.INVISIBLE);
        userOptionsButton = findViewById(R.id.accUserOptionsButton);
        // The options menu applies only to other users; showUserDetails makes it visible in its
        // other-user branch.
        userOptionsButton.setVisibility(View.INVISIBLE);
        backbutton = findViewById(R.id.accBackButton);
        buzzesTxt = findViewById(R.id.accBuzzesTxt);
        buzzesTxt.setTypeface(popBold);
        followEditProfileButton = findViewById(R.id.accFollowEditProfileButton);
        followEditProfileButton.setTypeface(popBold);
        fullnameTxt = findViewById(R.id.accFullnameTxt);
        fullnameTxt.setTypeface(popBold);
        usernameTxt = findViewById(R.id.accUsernameTxt);
        usernameTxt.setTypeface(popRegular);
        bioTxt = findViewById(R.id.accBioTxt);
        bioTxt.setTypeface(popRegular);
        followingTxt = findViewById(R.id.accFollowingTxt);
        followingTxt.setTypeface(popBold);
        followingButton = findViewById(R.id.accFollowingButton);
        followingButton.setTypeface(popRegular);
        followersTxt = findViewById(R.id.accFollowersTxt);
        followersTxt.setTypeface(popBold);
        followersButton = findViewById(R.id.accFollowersButton);
        followersButton.setTypeface(popRegular);
        messageButton = findViewById(R.id.accMessageButton);
        websiteButton = findViewById(R.id.accWebsiteButton);
        buzzesButton = findViewById(R.id.accBuzzesButton);
        buzzesButton.setTypeface(popBold);
        mediaButton = findViewById(R.id.accMediaButton);
        mediaButton.setTypeface(popBold);
        likedButton = findViewById(R.id.accLikedButton);
        likedButton.setTypeface(popBold);
        noBuzzLayout = findViewById(R.id.accNoBuzzLayout);
        // Hidden until queryBuzzes finishes and finds the list empty.
        noBuzzLayout.setVisibility(View.INVISIBLE);
        noBuzzTitleTxt = findViewById(R.id.accNoBuzzTitleTxt);
        noBuzzTitleTxt.setTypeface(popBold);
        noBuzzDescriptionTxt = findViewById(R.id.accNoBuzzDescriptionTxt);
        noBuzzDescriptionTxt.setTypeface(popRegular);
        buzzesListView = findViewById(R.id.accBuzzesListView);
        newBuzzButton = findViewById(R.id.accNewBuzzButton);

        //Receive data and show details
        final Bundle extras = getIntent().getExtras();
        // Reads the target username and flag from the launching intent. Intents built in this file
        // put "isCurrentUser" only when it is true, so an absent key reads as false from the
        // Bundle.
        uUsername = extras.getString("uUsername");
        isCurrentUser = extras.getBoolean("isCurrentUser");
        final ParseUser currentUser = ParseUser.getCurrentUser();
        // Own-profile launches take the username from the signed-in user instead of trusting the
        // extra.
        if (isCurrentUser) {
            uUsername = currentUser.getString(USER_USERNAME);
        }
        Log.i(TAG, "USERNAME: " + uUsername);
        Log.i(TAG, "IS CURRENT USER: " + isCurrentUser);
        // First load: true makes showUserDetails also start the post query once it knows whose
        // profile this is.
        showUserDetails(true);

        //Show Buzzes,media,liked accordingly
        buzzesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab sets sortChoice, moves the underline drawable to itself, clears the
                // other two tabs' backgrounds and calls recallQuery, which throws away the current
                // list and reloads from offset 0.
                sortChoice = "Welsario";
                buzzesButton.setBackgroundResource(R.drawable.bottom_line);
                mediaButton.setBackgroundColor(Color.TRANSPARENT);
                likedButton.setBackgroundColor(Color.TRANSPARENT);
                recallQuery();
            }
        });
        mediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortChoice = "Media";
                buzzesButton.setBackgroundColor(Color.TRANSPARENT);
                mediaButton.setBackgroundResource(R.drawable.bottom_line);
                likedButton.setBackgroundColor(Color.TRANSPARENT);
                recallQuery();
            }
        });
        likedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortChoice = "Liked";
                buzzesButton.setBackgroundColor(Color.TRANSPARENT);
                mediaButton.setBackgroundColor(Color.TRANSPARENT);
                likedButton.setBackgroundResource(R.drawable.bottom_line);
                recallQuery();
            }
        });

        //FollowEdit Button
        followEditProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On one's own profile this button opens EditProfile; on anyone else's it toggles
                // following.
                if (uUsername.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
                    Intent intent = new Intent(ctx, EditProfile.class);
                    startActivity(intent);
                } else {
                    // The viewed user's followed-by list holds the ids of their followers. If it
                    // already contains the signed-in user's id the tap unfollows; otherwise it
                    // follows. Both paths also edit the signed-in user's following list, save it
                    // in the background, and call updateBuzzes so every post by the viewed user
                    // gets the same followed-by change.
                    List followedByUser = userObj.getList(USER_FOLLOWED_BY);
                    if (followedByUser.contains(currentUser.getObjectId())) {
                        followedByUser.remove(currentUser.getObjectId());
                        followEditProfileButton.setText("Follow");
                        followEditProfileButton.setBackgroundResource(R.drawable.empty_butt);
                        followEditProfileButton.setTextColor(Color.parseColor(MAIN_COLOR));

                        List followingCurrentUser = currentUser.getList(USER_IS_FOLLOWING);
                        followingCurrentUser.remove(userObj.getObjectId());
                        currentUser.put(USER_IS_FOLLOWING,followingCurrentUser);
                        currentUser.saveInBackground();
                        // false asks updateBuzzes to remove the signed-in user's id from the
                        // followed-by list of each of the viewed user's posts; the follow branch
                        // passes true to add it.
                        updateBuzzes(userObj,false, BUZZ_FOLLOWED_BY, 0, new ArrayList<>());
                    } else {
                        followedByUser.add(currentUser.getObjectId());
                        followEditProfileButton.setText("Following");
                        followEditProfileButton.setBackgroundResource(R.drawable.full_butt);
                        followEditProfileButton.setTextColor(Color.WHITE);

                        List followingCurrentUser = currentUser.getList(USER_IS_FOLLOWING);
                        followingCurrentUser.add(userObj.getObjectId());
                        currentUser.put(USER_IS_FOLLOWING,followingCurrentUser);
                        currentUser.saveInBackground();
                        updateBuzzes(userObj,true, BUZZ_FOLLOWED_BY, 0, new ArrayList<>());

                        //SEND PUSH AND NOTIFICATION FOR FOLLOW ACTION
                        String pushMess = currentUser.getString(USER_FULLNAME) + " started to follow you";
                        // The message text is built once and reused for both the push and the
                        // notification row. The push is sent only when the viewed user's
                        // can-get-push flag is set.
                        if (userObj.getBoolean(USER_CAN_GET_PUSH)){
                            //SEND PUSH
                            final HashMap<String, String> params = new HashMap<String, String>();
                            // The "pushAndroid" cloud function receives the recipient id, text, an
                            // empty post id (a follow is not tied to any post) and the push type.
                            params.put("userObjectID", userObj.getObjectId());
                            params.put("data", pushMess);
                            params.put("buzzID", "");
                            params.put("pushType", "follow");
                            ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<Object>() {
                                public void done(Object object, ParseException e) {
                                    if (e == null) {
                                        Log.i(TAG, "PUSH SENT TO: " + userObj.getString(USER_USERNAME) + "\nMESSAGE: " + pushMess);
                                        Log.i(TAG,"BUZZ ID: " + Objects.requireNonNull(params.get("buzzID")).toString());
                                        Log.i(TAG,"PUSH TYPE: " + Objects.requireNonNull(params.get("pushType")).toString());
                                    } else {
                                        simpleAlert("ERROR ON PUSH: " + e.getMessage(), ctx);
                                    }
                                }
                            });
                        }
                        //SAVE NEW IN NOTIFICATIONS CLASS
                        ParseObject notificationObj = new ParseObject(NOTIFICATIONS_CLASS_NAME);
                        // A notification row is saved whether or not a push went out, linking the
                        // signed-in user as actor and the viewed user as recipient.
                        notificationObj.put(NOTIFICATIONS_TEXT, pushMess);
                        notificationObj.put(NOTIFICATIONS_CURRENT_USER,currentUser);
                        notificationObj.put(NOTIFICATIONS_OTHER_USER,userObj);
                        notificationObj.put(NOTIFICATIONS_PUSH_TYPE,"follow");
                        notificationObj.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null){
                                    Log.i(TAG,"NOTIFICATION SAVED IN THE DATABASE");
                                }else {
                                    simpleAlert(e.getMessage(),ctx);
                                }
                            }
                        });
                    }
                    // Reached on both follow and unfollow, with followedByUser already edited in
                    // memory by the branch above.
                    Log.i(TAG, "FOLLOWED_BY: " + followedByUser);
                    //Update cloudDB with followedByList
                    HashMap<String, Object> followParams = new HashMap<String, Object>();
                    // The whole edited followed-by list is sent to the "followUnfollowUser" cloud
                    // function keyed by the viewed user's id, so the server stores the list as
                    // computed here.
                    followParams.put("userId", userObj.getObjectId());
                    followParams.put("followedBy", followedByUser);
                    ParseCloud.callFunctionInBackground("followUnfollowUser", followParams, new FunctionCallback<Object>() {
                        public void done(Object response, ParseException e) {
                            if (e == null) {
                                // false refreshes only the header (counts and button state); the
                                // post list is reloaded by updateBuzzes instead.
                                showUserDetails(false);
                            } else {
                                simpleAlert(e.getMessage(),ctx);
                            }
                        }
                    });
                }
            }
        });
        //Show user options
        userOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewed user's muted-by list holds ids of users who muted them; its
                // membership picks the Mute or Unmute label now, and the same list is edited when
                // the option is chosen.
                final List mutedBy = userObj.getList(USER_MUTED_BY);
                Log.i(TAG, "MUTED BY: " + mutedBy);
                String muteString = "";
                if (mutedBy.contains(currentUser.getObjectId())) {
                    muteString = "Unmute @" + userObj.getString(USER_USERNAME);
                } else {
                    muteString = "Mute @" + userObj.getString(USER_USERNAME);
                }
                // The signed-in user's own has-blocked list holds ids they blocked; its membership
                // picks the Block or Unblock label.
                final List hasBlocked = currentUser.getList(USER_HAS_BLOCKED);
                Log.i(TAG,"HAS BLOCKED: " + hasBlocked);
                String blockString = "";
                if (hasBlocked.contains(userObj.getObjectId())){
                    blockString = "Unblock @" + userObj.getString(USER_USERNAME);
                }else {
                    blockString = "Block @" + userObj.getString(USER_USERNAME);
                }
                List arrayButtons = new ArrayList<>();
                arrayButtons.add(muteString);
                arrayButtons.add(blockString);
                arrayButtons.add("Report @" + userObj.getString(USER_USERNAME));
                // The action sheet reports the tapped entry by index, so the order of the three
                // add calls above fixes the meaning of positions 0, 1 and 2 in the switch below.
                ActionSheet actionSheet = new ActionSheet(ctx, arrayButtons);
                actionSheet.setTitle("Select option")
                        .setCancelTitle("Cancel")
                        .setColorTitle(Color.parseColor(DARK_GREY))
                        .setColorTitleCancel(Color.parseColor(MAIN_COLOR))
                        .setColorData(Color.parseColor(DARK_GREY))
                        .create(new ActionSheetCallBack() {
                            @Override
                            public void data(String data, final int position) {
                                // 0 toggles mute, 1 toggles block, 2 opens the report screen.
                                switch (position) {
                                    case 0:
                                        //MUTE/UNMUTE
                                        String muteAlertMess = "";
                                        // Toggle based on the list's state when the sheet opened.
                                        // Example: muted-by [x] where x is the signed-in id
                                        // becomes [], and updateBuzzes removes x from each of the
                                        // viewed user's posts.
                                        if (mutedBy.contains(currentUser.getObjectId())) {
                                            mutedBy.remove(currentUser.getObjectId());
                                            muteAlertMess = "You've just unmuted @" + userObj.getString(USER_USERNAME);
                                            updateBuzzes(userObj,false,BUZZ_MUTED_BY, 0, new ArrayList<>());
                                        } else {
                                            mutedBy.add(currentUser.getObjectId());
                                            muteAlertMess = "You've just muted @" + userObj.getString(USER_USERNAME) + ". You won't see @" + userObj.getString(USER_USERNAME) +"'s Welsario in your timeline and they won't know they've been muted";
                                            updateBuzzes(userObj,true,BUZZ_MUTED_BY, 0, new ArrayList<>());
                                        }
                                        //Update cloudDB with mutedByList
                                        HashMap<String, Object> params = new HashMap<>();
                                        // Muting changes the other user's record, so the full
                                        // edited list goes through the "muteUnmuteUser" cloud
                                        // function rather than a local save.
                                        params.put("userId", userObj.getObjectId());
                                        params.put("mutedBy", mutedBy);
                                        // Copied into a final local because the anonymous callback
                                        // below can only capture effectively final variables.
                                        final String finalMuteAlertMess = muteAlertMess;
                                        ParseCloud.callFunctionInBackground("muteUnmuteUser", params, new FunctionCallback<Object>() {
                                            @Override
                                            public void done(Object response, ParseException e) {
                                                if (e == null) {
                                                    simpleAlert(finalMuteAlertMess,ctx);
                                                } else {
                                                    simpleAlert(e.getMessage(),ctx);
                                                }
                                            }
                                        });
                                        break;
                                    case 1:
                                        //BLOCK/UNBLOCK
                                        String blockAlertMess = "";
                                        // Blocking edits only the signed-in user's own has-blocked
                                        // list, so it is saved directly on the current user;
                                        // updateBuzzes mirrors the change into the viewed user's
                                        // posts' blocked-by lists.
                                        if (hasBlocked.contains(userObj.getObjectId())){
                                            hasBlocked.remove(userObj.getObjectId());
                                            blockAlertMess = "You've just unblocked @" + userObj.getString(USER_USERNAME);
                                            updateBuzzes(userObj,false,BUZZ_BLOCKED_BY, 0, new ArrayList<>());
                                        }else {
                                            hasBlocked.add(userObj.getObjectId());
                                            blockAlertMess = "You've just blocked @" + userObj.getString(USER_USERNAME) + ", which will no longer be able to follow or message you.";
                                            updateBuzzes(userObj,true,BUZZ_BLOCKED_BY, 0, new ArrayList<>());
                                        }
                                        // Put back on the current user before saving; the alert
                                        // shows only after the save succeeds.
                                        currentUser.put(USER_HAS_BLOCKED,hasBlocked);
                                        final String finalBlockAlertMess = blockAlertMess;
                                        currentUser.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null){
                                                    simpleAlert(finalBlockAlertMess,ctx);
                                                }else {
                                                    simpleAlert(e.getMessage(),ctx);
                                                }
                                            }
                                        });
                                        break;
                                    case 2:
                                        //REPORT USER
                                        Intent intent = new Intent(ctx,ReportIssue.class);
                                        // isReportingBuzz false tells ReportIssue that the id is a
                                        // user id, not a post id.
                                        Bundle extras = new Bundle();
                                        extras.putString("userID",userObj.getObjectId());
                                        extras.putBoolean("isReportingBuzz",false);
                                        intent.putExtras(extras);
                                        startActivity(intent);
                                        break;
                                }
                            }
                        });
            }
        });
        //SHOW FOLLOWING
        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Following and followers open the same FollowScreen; they differ only in the
                // isFollowers flag.
                Intent intent = new Intent(ctx,FollowScreen.class);
                Bundle extras = new Bundle();
                // On one's own profile the current user's id is passed, since userObj is only set
                // for other users.
                if (uUsername.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))){
                    extras.putString("userID",currentUser.getObjectId());
                }else {
                    extras.putString("userID",userObj.getObjectId());
                }
                // false shows the accounts this user follows; the followers button passes true.
                extras.putBoolean("isFollowers",false);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        //SHOW FOLLOWERS
        followersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx,FollowScreen.class);
                Bundle extras = new Bundle();
                if (uUsername.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))){
                    extras.putString("userID",currentUser.getObjectId());
                }else {
                    extras.putString("userID",userObj.getObjectId());
                }
                extras.putBoolean("isFollowers",true);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        //Open website in the browser
        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // websiteURL is passed to Uri.parse as stored; the button is visible only when it
                // is non-empty.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteURL));
                startActivity(browserIntent);
            }
        });

        //Show Inbox. Chat with user if !isCurrentUser
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Own profile opens the chat list; another user's profile opens a direct chat
                // unless they have blocked the signed-in user.
                if (uUsername.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
                    //SHOW INBOX
                    Intent intnt = new Intent(ctx, Chats.class);
                    startActivity(intnt);
                } else {
                    // Checks the viewed user's has-blocked list for the signed-in user's id; if
                    // present only an alert is shown and no chat opens.
                    if (userObj.getList(USER_HAS_BLOCKED).contains(currentUser.getObjectId())){
                        simpleAlert("@" + userObj.getString(USER_USERNAME) + " has blocked you.",ctx);
                    }else {
                        //CHAT
                        Intent intent = new Intent(ctx, Messages.class);
                        Bundle extras = new Bundle();
                        extras.putString("userID", userObj.getObjectId());
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                }
            }
        });
        newBuzzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the composer with no extras, i.e. a new post rather than a reply.
                Intent intent = new Intent(ctx, PostBuzz.class);
                startActivity(intent);
            }
        });

        //Show avatarImage in ImagePreview
        avatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Avatar and cover both open ImagesPeview with the profile owner's id; isAvatarImg
                // selects which image it shows.
                Intent intent = new Intent(ctx, ImagesPeview.class);
                Bundle extras = new Bundle();
                if (uUsername.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
                    extras.putString("userObjectID", currentUser.getObjectId());
                }else {
                    extras.putString("userObjectID", userObj.getObjectId());
                }
                // true selects the avatar; the cover handler passes false for the same screen.
                extras.putBoolean("isAvatarImg", true);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        coverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, ImagesPeview.class);
                Bundle extras = new Bundle();
                if (uUsername.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
                    extras.putString("userObjectID", currentUser.getObjectId());
                }else {
                    extras.putString("userObjectID", userObj.getObjectId());
                }
                extras.putBoolean("isAvatarImg", false);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        //Close activity
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen and returns to whatever opened it.
                finish();
            }
        });

    }

    /**
     * Refreshes the header. recallQry controls whether the post list is reloaded too: true on
     * first load and on mustReload, false after a follow change.
     */
    void showUserDetails(boolean recallQry) {
        // Fetches the signed-in user from the server first, so the lists and counts below come
        // from the stored record rather than the cached copy.
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser currentUser, ParseException e) {
                // On failure only the alert shows; the header keeps its current contents.
                if (e != null) {
                    simpleAlert(e.getMessage(), ctx);
                    return;
                }
                // uUsername equal to the signed-in username means one's own profile; otherwise the
                // viewed user is looked up by username.
                if (uUsername.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
                    //Show currentUser's details
                    if (recallQry){
                        // On one's own profile queryBuzzes reads only the current user, so the
                        // list reload can start before the header is filled.
                        recallQuery();
                    }
                    // Avatar and cover columns are loaded into the two header images through
                    // getParseImage from Configurations.
                    getParseImage(currentUser, USER_AVATAR, avatarButton);
                    getParseImage(currentUser, USER_COVER, coverButton);
                    // The verified badge follows the user's flag in both directions, so a reload
                    // can also hide it.
                    if (currentUser.getBoolean(USER_IS_VERIFIED)) verifiedBadge.setVisibility(View.VISIBLE);
                    else verifiedBadge.setVisibility(View.INVISIBLE);
                    fullnameTxt.setText(currentUser.getString(USER_FULLNAME));
                    usernameTxt.setText("@" + currentUser.getString(USER_USERNAME));
                    userOptionsButton.setVisibility(View.INVISIBLE);

                    // A missing bio or an empty one shows the placeholder in grey. matches("") is
                    // true only for the empty string, so a bio holding just a space is shown as
                    // is.
                    if (currentUser.get(USER_BIO) != null) {
                        if (!currentUser.getString(USER_BIO).matches("")) {
                            bioTxt.setText(currentUser.getString(USER_BIO));
                        } else {
                            bioTxt.setText("No Bio yet. Edit your profile to show something about you to the community.");
                            bioTxt.setTextColor(Color.parseColor(DARK_GREY));
                        }
                    } else {
                            bioTxt.setText("No Bio yet. Edit your profile to show something about you to the community.");
                            bioTxt.setTextColor(Color.parseColor(DARK_GREY));
                    }
                    // The button shows only for a present, non-empty website; websiteURL is still
                    // assigned when the value is empty.
                    if (currentUser.get(USER_WEBSITE) != null){
                        websiteURL = currentUser.getString(USER_WEBSITE);
                        if (!websiteURL.matches("")){
                            websiteButton.setVisibility(View.VISIBLE);
                        }else {
                            websiteButton.setVisibility(View.INVISIBLE);
                        }
                    }else {
                        websiteButton.setVisibility(View.INVISIBLE);
                    }
                    followEditProfileButton.setText("Edit profile");
                    // The user's own id is removed before counting followers. Example: followed-by
                    // [own, a, b] shows 2.
                    List followedByList = currentUser.getList(USER_FOLLOWED_BY);
                    //Remove self userID
                    if (followedByList.contains(currentUser.getObjectId())){
                        followedByList.remove(currentUser.getObjectId());
                    }
                    // Follower count is the size of the followed-by list after the self id is
                    // dropped.
                    followersTxt.setText(String.valueOf(followedByList.size()));

                    // Following count is the raw size of the signed-in user's following list.
                    List followingList = currentUser.getList(USER_IS_FOLLOWING);
                    followingTxt.setText(String.valueOf(followingList.size()));
                } else {
                    // Show other user's details
                    ParseQuery<ParseUser> userParseQuery = ParseUser.getQuery();
                    // Looks up the profile owner by exact username match.
                    userParseQuery.whereEqualTo(USER_USERNAME, uUsername);
                    // Runs asynchronously; until it returns, userObj keeps its previous value
                    // (null on a fresh screen).
                    userParseQuery.findInBackground(new FindCallback<ParseUser>() {
                        @Override
                        public void done(List<ParseUser> objects, ParseException e) {
                            if (e == null) {
                                // The first match is taken as the profile owner.
                                userObj = objects.get(0);
                                // userObj is assigned before recallQuery runs because the
                                // other-user branch of queryBuzzes reads it for every filter.
                                if (recallQry){
                                    recallQuery();
                                }
                                getParseImage(userObj, USER_AVATAR, avatarButton);
                                getParseImage(userObj, USER_COVER, coverButton);
                                if (userObj.getBoolean(USER_IS_VERIFIED)) verifiedBadge.setVisibility(View.VISIBLE);
                                else verifiedBadge.setVisibility(View.INVISIBLE);

                                fullnameTxt.setText(userObj.getString(USER_FULLNAME));
                                usernameTxt.setText("@" + userObj.getString(USER_USERNAME));
                                // The options menu (mute, block, report) is shown only for other
                                // users.
                                userOptionsButton.setVisibility(View.VISIBLE);
                                // Same bio rules as the own-profile branch, with different
                                // placeholder wording.
                                if (userObj.get(USER_BIO) != null) {
                                    if (!userObj.getString(USER_BIO).matches("")) {
                                        bioTxt.setText(userObj.getString(USER_BIO));
                                    } else {
                                        bioTxt.setText("This User has not posted his/her Bio yet.");
                                        bioTxt.setTextColor(Color.parseColor(DARK_GREY));
                                    }
                                } else {
                                    bioTxt.setText("This User has not posted his/her Bio yet.");
                                    bioTxt.setTextColor(Color.parseColor(DARK_GREY));
                                }
                                // Same website rules as the own-profile branch.
                                if (userObj.get(USER_WEBSITE) != null){
                                    websiteURL = userObj.getString(USER_WEBSITE);
                                    if (!websiteURL.matches("")){
                                        websiteButton.setVisibility(View.VISIBLE);
                                    }else {
                                        websiteButton.setVisibility(View.INVISIBLE);
                                    }
                                }else {
                                    websiteButton.setVisibility(View.INVISIBLE);
                                }

                                // Follower count drops the viewed user's own id if present; the
                                // same list then decides the follow button state below.
                                List followedByList = userObj.getList(USER_FOLLOWED_BY);
                                //Remove self userID
                                if (followedByList.contains(userObj.getObjectId())){
                                    followedByList.remove(userObj.getObjectId());
                                }
                                // Example: followed-by [u, a] where u is the viewed user's id
                                // shows 1.
                                followersTxt.setText(String.valueOf(followedByList.size()));
                                List followingList = userObj.getList(USER_IS_FOLLOWING);
                                followingTxt.setText(String.valueOf(followingList.size()));
                                //Follow icon
                                if (followedByList.contains(currentUser.getObjectId())) {
                                    followEditProfileButton.setText("Following");
                                    followEditProfileButton.setBackgroundResource(R.drawable.full_butt);
                                    followEditProfileButton.setTextColor(Color.WHITE);
                                } else {
                                    followEditProfileButton.setText("Follow");
                                    followEditProfileButton.setBackgroundResource(R.drawable.empty_butt);
                                    followEditProfileButton.setTextColor(Color.parseColor(MAIN_COLOR));
                                }
                            } else {
                                // Clears the progress indicator that recallQuery may have shown,
                                // then reports the error.
                                hideHUD();
                                simpleAlert(e.getMessage(), ctx);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads one page of posts for the selected tab, appends it to buzzesArray and calls itself for
     * the next page while pages come back full; on the last page it shows the list.
     */
    void queryBuzzes() {
        // currentUser is the cached signed-in user; showUserDetails has refreshed it before the
        // first call.
        final ParseUser currentUser = ParseUser.getCurrentUser();
        // One-element list holding the signed-in user's id, used by the contained-in and
        // not-contained-in filters.
        final List currentUserId = java.util.Collections.singletonList(currentUser.getObjectId());
        //Read whether media previews should be shown in the list
        noMediaPreview = PREFS.getBoolean("noMediaPreview", noMediaPreview);

        // Filters are added one by one to this query depending on whose profile is shown and which
        // tab is active.
        ParseQuery<ParseObject> buzzesQuery = ParseQuery.getQuery(BUZZ_CLASS_NAME);
        // Own profile: drafts are excluded for every tab.
        if (uUsername.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
            // Welsario keeps the user's own posts, Media keeps their own posts flagged as having
            // media, Liked keeps posts by anyone whose liked-by array holds the user's id.
            buzzesQuery.whereEqualTo(BUZZ_IS_DRAFT,false);
            // show CurrentUser's BUZZES
            switch (sortChoice) {
                case "Welsario":
                    buzzesQuery.whereEqualTo(BUZZ_USER_POINTER, currentUser);
                    break;
                case "Media":
                    buzzesQuery.whereEqualTo(BUZZ_USER_POINTER, currentUser);
                    buzzesQuery.whereEqualTo(BUZZ_HAS_MEDIA, true);
                    break;
                case "Liked":
                    buzzesQuery.whereContainedIn(BUZZ_LIKED_BY, currentUserId);
                    break;
            }
        } else {
            // show OTHERS user BUZZES
            List otherUserId = new ArrayList();
            // The viewed user's id in a list, used by the Liked tab to find posts that user liked.
            otherUserId.add(userObj.getObjectId());
            // Whether the signed-in user has blocked the viewed user changes both the empty-state
            // text and the filters.
            List currentUserBlockedList = currentUser.getList(USER_HAS_BLOCKED);
            // Blocked case: the empty-state texts name the blocked user, and posts whose
            // blocked-by array holds the signed-in user's id are excluded; updateBuzzes adds that
            // id to each of the viewed user's posts when they are blocked.
            if (currentUserBlockedList.contains(userObj.getObjectId())){
                noBuzzTitleTxt.setText("@" + userObj.getString(USER_USERNAME) + " is blocked");
                noBuzzDescriptionTxt.setText("Tap the option button on the top-right corner of the screen if you want to Unblock @" + userObj.getString(USER_USERNAME));
                buzzesQuery.whereNotContainedIn(BUZZ_BLOCKED_BY,currentUserId);
            }else {
                // Not blocked: drafts are excluded, and so are posts the signed-in user has
                // reported.
                buzzesQuery.whereEqualTo(BUZZ_IS_DRAFT,false);
                buzzesQuery.whereNotContainedIn(BUZZ_REPORTED_BY,currentUserId);
            }
            // Same tab rules as on one's own profile, applied to the viewed user.
            switch (sortChoice) {
                case "Welsario":
                    buzzesQuery.whereEqualTo(BUZZ_USER_POINTER, userObj);
                    break;
                case "Media":
                    buzzesQuery.whereEqualTo(BUZZ_USER_POINTER, userObj);
                    buzzesQuery.whereEqualTo(BUZZ_HAS_MEDIA, true);
                    break;
                case "Liked":
                    buzzesQuery.whereContainedIn(BUZZ_LIKED_BY, otherUserId);
                    break;
            }
        }
        // Newest first, so the pinned reordering below and the list start from the latest post.
        buzzesQuery.orderByDescending(BUZZ_CREATED_AT);
        // Skips the rows already loaded by earlier pages of this same load.
        buzzesQuery.setSkip(skip);
        // Captures the list this load writes into; recallQuery replaces buzzesArray, so a reply
        // that arrives after a newer load started finds a different reference.
        final List<ParseObject> queriedArray = buzzesArray;
        buzzesQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                //A newer recallQuery has started: drop this answer
                if (queriedArray != buzzesArray) return;
                if (e == null) {
                    // Appends this page. A page of exactly 100 rows, the default Parse query
                    // limit, is taken to mean more may follow, so skip grows by 100 and the next
                    // page is requested into the same list. Example: 230 posts load as 100, 100
                    // and 30; the third reply ends the chain.
                    buzzesArray.addAll(objects);
                    if (objects.size() == 100) {
                        skip = skip + 100;
                        queryBuzzes();
                    } else {
                        // Last page: the progress indicator that recallQuery showed is cleared and
                        // the adapter is set on the list.
                        hideHUD();
                        showDataInListView();

                        // Count covers every page loaded, not just the final one.
                        if (buzzesArray.size() == 1) {
                            buzzesTxt.setText("1 Welsario");
                        }else {
                            int count = buzzesArray.size();
                            buzzesTxt.setText(count + " Welsario");
                        }

                        // Only the own-posts tab lifts pinned posts to the top. Each pinned post
                        // at index i is inserted at 0, which shifts it to i+1, and that copy is
                        // removed. Example: [A, B, P, C] with P pinned at index 2 becomes [P, A,
                        // B, P, C], then [P, A, B, C]. The list view is refreshed after each move
                        // or at the last index.
                        if (sortChoice.matches("Welsario")) {
                            // Move pinned Welsario to the top of the list
                            for (int i = 0; i < buzzesArray.size(); i++) {
                                ParseObject bObj = buzzesArray.get(i);
                                boolean isPinned = bObj.getBoolean(BUZZ_IS_PINNED);
                                if (isPinned) {
                                    buzzesArray.add(0,bObj);
                                    buzzesArray.remove(i+1);
                                    showDataInListView();
                                }else if (i == (buzzesArray.size()-1)){
                                    showDataInListView();
                                }
                            }
                        }
                        // The empty-state layout shows only when every page returned nothing.
                        if (buzzesArray.size() == 0) noBuzzLayout.setVisibility(View.VISIBLE);
                        else noBuzzLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Error path: hides the progress indicator and shows the message; buzzesArray
                    // keeps whatever pages already arrived.
                    hideHUD();
                    simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    /**
     * Builds a new adapter over buzzesArray and attaches it to the list view; queryBuzzes calls it
     * again after each change it makes.
     */
    void showDataInListView() {
        // Local adapter class; getCount and getItem read the activity's current buzzesArray field
        // each time they run.
        class ListAdapter extends BaseAdapter {
            private Context context;

            ListAdapter(Context context) {
                this.context = context;
            }

            /**
             * Builds one post cell. Text and controls are filled inside Parse callbacks after the
             * author record is ready, while the view itself is returned at once.
             */
            public View getView(final int position, View convertView, ViewGroup parent) {

                View view = convertView;
                // Reuses a recycled row when one is given, so every field and listener below is
                // set again for the new position rather than assumed blank.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.cell_buzz, null);
                }
                // The post shown in this row; listeners created in this call keep this object, not
                // the position.
                final ParseObject bObj = buzzesArray.get(position);
                final CircleImageView avatarButton = view.findViewById(R.id.cbAvatarImg);
                final ImageView verifiedBadge = view.findViewById(R.id.cbVerifiedBadge);
                final TextView usernameTxt = view.findViewById(R.id.cbUsernameTxt);
                final ImageView playImg = view.findViewById(R.id.cbPlayImg);
                final TextView imagesTxt = view.findViewById(R.id.cbImagesTxt);
                imagesTxt.setTypeface(popSemibold);
                final ImageView rebuzzIcon = view.findViewById(R.id.cbRebuzzIcon);
                final Button rebuzzedUserButton = view.findViewById(R.id.cbRebuzzedUserButton);
                rebuzzedUserButton.setTypeface(popRegular);
                final Button rebuzzButton = view.findViewById(R.id.cbRebuzzButton);
                rebuzzButton.setTypeface(popRegular);
                final TextView rebuzzesTxt = view.findViewById(R.id.cbRebuzzesTxt);
                rebuzzesTxt.setTypeface(popRegular);
                final Button replyButton = view.findViewById(R.id.cbReplyButton);
                final TextView repliesTxt = view.findViewById(R.id.cbRepliesTxt);
                repliesTxt.setTypeface(popRegular);
                final Button likeButton = view.findViewById(R.id.cbLikeButton);
                final TextView likesTxt = view.findViewById(R.id.cbLikesTxt);
                likesTxt.setTypeface(popRegular);
                final Button bookmarkButton = view.findViewById(R.id.cbBookmarkButton);
                final Button optionsButton = view.findViewById(R.id.cbOptionsButton);
                final ImageView verticalLine = view.findViewById(R.id.cbVerticalLine);
                // The thread line is always hidden on this screen.
                verticalLine.setVisibility(View.INVISIBLE);
                final AutoLinkTextView buzzTxt = view.findViewById(R.id.cbBuzzTxt);
                buzzTxt.setTypeface(popRegular);
                // Turns on hashtag, mention and URL detection; all three share one colour.
                buzzTxt.addAutoLinkMode(AutoLinkMode.MODE_HASHTAG, AutoLinkMode.MODE_MENTION, AutoLinkMode.MODE_URL); //Set autoLinks
                buzzTxt.setHashtagModeColor(Color.parseColor(HASHTAG_COLOR));
                buzzTxt.setUrlModeColor(Color.parseColor(HASHTAG_COLOR));
                buzzTxt.setMentionModeColor(Color.parseColor(HASHTAG_COLOR));
                final GifImageView buzzImgButton = view.findViewById(R.id.cbBuzzImg);
                buzzImgButton.setClipToOutline(true);
                final RelativeLayout cellLayout = view.findViewById(R.id.cbCellLayout);

                //[MoPUB - loadAds]
                //Hooks
                mAdContainer = view.findViewById(R.id.adapternative_linearLayout);
                mAdContainer.setTag(View.generateViewId());
                // The ad container starts hidden and shows only at positions 3, 6, 9 and so on up
                // to 60. Example: position 9 gets an ad, positions 0, 10 and 63 do not.
                mAdContainer.setVisibility(View.GONE);
                //show ads once every 3 cells
                if ((position == (3)) || (position == (6)) || (position == (9)) || (position == (12)) || (position == (15)) || (position == (18)) ||
                        (position == (21)) || (position == (24)) || (position == (27)) || (position == (30)) || (position == (33)) || (position == (36)) ||
                        (position == (39)) || (position == (42)) || (position == (45)) || (position == (48)) || (position == (51)) || (position == (54)) ||
                        (position == (57)) || (position == (60))){

                    // The ad request fills the container later, from its load callback.
                    loadNativeAd(mAdContainer);
                    mAdContainer.removeView(mAdContainer.getRootView());
                    mAdContainer.setVisibility(View.VISIBLE);
                }

                final ParseUser currentUser = ParseUser.getCurrentUser();
                // The author pointer may hold only an id, so it is fetched if needed before any
                // author-dependent field is bound.
                Objects.requireNonNull(bObj.getParseUser(BUZZ_USER_POINTER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(final ParseUser uObj, ParseException e) {
                        if (e == null) {
                            // Ids of users who reposted this post; the last one is used for the
                            // "Rebuzzed" label and its presence of the signed-in id sets the
                            // repost icon.
                            final List rebuzzedByList = bObj.getList(BUZZ_REBUZZED_BY);
                            boolean isPinned = bObj.getBoolean(BUZZ_IS_PINNED);
                            //The label opens a profile only once it names the rebuzzer
                            rebuzzedUserButton.setEnabled(false);
                            // The most recent reposter is taken as the last id in the list, since
                            // reposting appends the id. The label and icon are set only after the
                            // user lookup returns.
                            if (rebuzzedByList.size() != 0) {
                                String id = (String) rebuzzedByList.get(rebuzzedByList.size() - 1);
                                ParseQuery<ParseUser> reBuzzUserQuery = ParseQuery.getQuery(USER_CLASS_NAME);
                                reBuzzUserQuery.whereEqualTo("objectId", id);
                                reBuzzUserQuery.findInBackground(new FindCallback<ParseUser>() {
                                    @Override
                                    public void done(List<ParseUser> objects, ParseException e) {
                                        if (e == null) {
                                            if (objects.size() != 0) {
                                                ParseUser rebuzzerObj = objects.get(0);
                                                rebuzzedUserButton.setText(rebuzzerObj.getString(USER_USERNAME) + " Rebuzzed");
                                                rebuzzIcon.setVisibility(View.VISIBLE);
                                                // Enabled only here, once the label reads
                                                // "<username> Rebuzzed", because the click handler
                                                // takes the username from the label's first word.
                                                rebuzzedUserButton.setEnabled(true);
                                            }
                                        } else {
                                            simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            } else {
                                rebuzzIcon.setVisibility(View.INVISIBLE);
                                rebuzzedUserButton.setText("");
                            }
                            // A pinned post replaces the label with "Pinned Welsario" and the pin
                            // icon; otherwise the icon is reset to the repost drawable and hidden.
                            if (isPinned) {
                                rebuzzedUserButton.setText("Pinned Welsario");
                                rebuzzIcon.setImageResource(R.drawable.pinned_icon);
                                rebuzzIcon.setVisibility(View.VISIBLE);
                            } else {
                                rebuzzIcon.setVisibility(View.INVISIBLE);
                                rebuzzIcon.setImageResource(R.drawable.rebuzz_butt);
                                rebuzzedUserButton.setText("");
                            }
                            // Replies hide the repost and reply controls and their counts; the
                            // label becomes "Replied to @name" once both the parent post and its
                            // author are fetched.
                            if (bObj.get(BUZZ_REPLY_TO) != null) {
                                rebuzzButton.setVisibility(View.INVISIBLE);
                                rebuzzesTxt.setVisibility(View.INVISIBLE);
                                replyButton.setVisibility(View.INVISIBLE);
                                repliesTxt.setVisibility(View.INVISIBLE);
                                // Two nested fetches: first the parent post, then its author,
                                // because the label needs the author's username.
                                Objects.requireNonNull(bObj.getParseObject(BUZZ_REPLY_TO)).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject pObj, ParseException e) {
                                        if (e == null) {
                                            Objects.requireNonNull(pObj.getParseUser(BUZZ_USER_POINTER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                                @Override
                                                public void done(ParseUser uObj, ParseException e) {
                                                    if (e == null) {
                                                        String buzzedUsername = uObj.getString(USER_USERNAME);
                                                        rebuzzedUserButton.setText("Replied to @" + buzzedUsername);
                                                        rebuzzIcon.setImageResource(R.drawable.reply_butt_full);
                                                        rebuzzIcon.setVisibility(View.VISIBLE);
                                                        rebuzzedUserButton.setEnabled(false);
                                                    } else {
                                                        simpleAlert(e.getMessage(), ctx);
                                                    }
                                                }
                                            });
                                        } else {
                                            simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            } else {
                                rebuzzButton.setVisibility(View.VISIBLE);
                                rebuzzesTxt.setVisibility(View.VISIBLE);
                                replyButton.setVisibility(View.VISIBLE);
                                repliesTxt.setVisibility(View.VISIBLE);
                            }
                            //Recognize hashtags, Mentions and Urls
                            buzzTxt.setAutoLinkText(bObj.getString(BUZZ_TEXT));
                            // Clicks on detected hashtags, mentions and URLs are routed by the
                            // mode string.
                            buzzTxt.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                                @Override
                                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                                    // The mode's string form is compared with "Hashtag" and
                                    // "Mention"; any other mode is treated as a URL.
                                    String mode = autoLinkMode.toString();
                                    // Spaces are stripped from the matched text before it is used
                                    // as a search term, username or URL.
                                    String matchedTextClean = matchedText.replace(" ", "");
                                    // Hashtags open the search screen with the hashtag text as the
                                    // search string.
                                    if (mode.matches("Hashtag")) {
                                        //HASHTAG
                                        Intent intent = new Intent(ctx, SearchesScreen.class);
                                        Bundle extras = new Bundle();
                                        extras.putString("searchStr", matchedTextClean);
                                        intent.putExtras(extras);
                                        startActivity(intent);
                                    } else if (mode.matches("Mention")) {
                                        //MENTION
                                        final String username = matchedTextClean.replace("@", "");
                                        // A mention opens a profile only if a user with that exact
                                        // username exists; otherwise an alert says so.
                                        ParseQuery<ParseUser> userParseQuery = ParseUser.getQuery();
                                        userParseQuery.whereEqualTo(USER_USERNAME, username);
                                        userParseQuery.findInBackground(new FindCallback<ParseUser>() {
                                            @Override
                                            public void done(List<ParseUser> objects, ParseException e) {
                                                if (e == null) {
                                                    if (objects.size() != 0) {
                                                        Intent intent = new Intent(ctx, Account.class);
                                                        Bundle extras = new Bundle();
                                                        // isCurrentUser is put only when the mention names
                                                        // the signed-in user, matching what onCreate
                                                        // expects.
                                                        if (username.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))){
                                                            extras.putBoolean("isCurrentUser",true);
                                                        }
                                                        extras.putString("uUsername", username);
                                                        intent.putExtras(extras);
                                                        startActivity(intent);
                                                    } else {
                                                        simpleAlert("A User with this @username does not exist.", ctx);
                                                    }
                                                } else {
                                                    simpleAlert(e.getMessage(), ctx);
                                                }
                                            }
                                        });
                                    } else {
                                        // URL
                                        if (!matchedTextClean.startsWith("http://") && !matchedTextClean.startsWith("https://")) {
                                            simpleAlert("This URL has an invalid format.", ctx);
                                        } else {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(matchedTextClean));
                                            startActivity(browserIntent);
                                        }
                                    }
                                }
                            });
                            // Posts flagged with media show either images (first image present) or
                            // a GIF (GIF name present); unflagged posts hide all media views.
                            if (bObj.getBoolean(BUZZ_HAS_MEDIA)) {
                                //BUZZ with image/s
                                if (bObj.get(BUZZ_IMAGE1) != null) {
                                    // Image posts. With previews enabled the first image is loaded
                                    // into the cell; with previews off the cell shows the "See
                                    // Media" label instead.
                                    buzzImgButton.setVisibility(View.VISIBLE);
                                    //Show images on list
                                    if (!noMediaPreview) {
                                        //load image preview in the cell
                                        getParseImage(bObj, BUZZ_IMAGE1, buzzImgButton);
                                        // More than one image shows a "+N" overlay for the others.
                                        // Example: 3 images shows "+2"; 1 image hides it.
                                        int imageNo = bObj.getInt(BUZZ_IMAGES);
                                        if (imageNo > 1) {
                                            //Show number of images
                                            imagesTxt.setVisibility(View.VISIBLE);
                                            // The overlay counts the images beyond the one shown.
                                            imagesTxt.setText("+" + (imageNo - 1));
                                            imagesTxt.setTextColor(Color.WHITE);
                                        } else {
                                            imagesTxt.setVisibility(View.INVISIBLE);
                                        }
                                        // A video column adds the play overlay on top of the first
                                        // image.
                                        if (bObj.get(BUZZ_VIDEO) != null) {
                                            // Video Button Design
                                            playImg.setVisibility(View.VISIBLE);
                                        } else {
                                            playImg.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        //Don't load media preview - show "See Media" in the cell
                                        playImg.setVisibility(View.INVISIBLE);
                                        // Preview-off layout: no image is loaded, the background
                                        // is cleared, and the overlay text becomes a "See Media"
                                        // label in the main colour.
                                        buzzImgButton.setBackgroundColor(Color.TRANSPARENT);
                                        imagesTxt.setVisibility(View.VISIBLE);
                                        imagesTxt.setText("See Media");
                                        imagesTxt.setTextColor(Color.parseColor(MAIN_COLOR));
                                        imagesTxt.setTypeface(popRegular);
                                    }
                                }
                                //BUZZ with gif
                                else if (bObj.get(BUZZ_GIF_NAME) != null) {
                                    // GIF posts never show the count or play overlays.
                                    buzzImgButton.setVisibility(View.VISIBLE);
                                    playImg.setVisibility(View.INVISIBLE);
                                    imagesTxt.setVisibility(View.INVISIBLE);
                                    //Show Gif on list
                                    if (!noMediaPreview) {
                                        //load gif preview in the cell
                                        String gifNameStr = bObj.getString(BUZZ_GIF_NAME);
                                        // The stored GIF name is looked up as a drawable resource
                                        // in this app's package, so GIFs come from bundled
                                        // resources rather than the network.
                                        final int gifResourceId = getResources().getIdentifier(gifNameStr, "drawable", getPackageName());
                                        // Glide loads the resource and crops it to fill the cell
                                        // image.
                                        Glide.with(ctx).load(gifResourceId).centerCrop().into(buzzImgButton);
                                   } else {
                                        //Don't load media preview - show "See Media" in the cell
                                        playImg.setVisibility(View.INVISIBLE);
                                        buzzImgButton.setBackgroundColor(Color.TRANSPARENT);
                                        imagesTxt.setVisibility(View.VISIBLE);
                                        imagesTxt.setText("See Media");
                                        imagesTxt.setTextColor(Color.parseColor(MAIN_COLOR));
                                        imagesTxt.setTypeface(popRegular);
                                    }
                                }
                            } else {
                                // Text-only posts use 15sp text and remove the media views with
                                // GONE so they take no space.
                                buzzTxt.setTextSize(15);
                                buzzImgButton.setVisibility(View.GONE);
                                playImg.setVisibility(View.GONE);
                                imagesTxt.setVisibility(View.GONE);
                            }
                            //user Pointer Details
                            getParseImage(uObj, USER_AVATAR, avatarButton);
                            //Show User Details
                            String fullnameStr = TextUtils.htmlEncode(String.valueOf(uObj.getString(USER_FULLNAME)));
                            // Both names are HTML-escaped before being placed in the markup, so
                            // characters such as < in a name show as text instead of becoming
                            // tags.
                            String usernameStr = TextUtils.htmlEncode("@" + uObj.getString(USER_USERNAME));
                            // Bold full name, then the handle and a bullet-separated relative time
                            // in grey, rendered through Html.fromHtml.
                            String usernameText = "<strong>" + fullnameStr + "</strong>" + " <span><font color='#687683'>" + usernameStr + " \u2022 " + timeAgoSinceDate(bObj.getCreatedAt()) + "</font></span>";
                            usernameTxt.setText(Html.fromHtml(usernameText));
                            // Cell badge follows the author's verified flag in both directions so
                            // recycled rows don't keep a stale badge.
                            if (uObj.getBoolean(USER_IS_VERIFIED)) verifiedBadge.setVisibility(View.VISIBLE);
                            else verifiedBadge.setVisibility(View.INVISIBLE);
                            //Show rebuzz,reply,like and bookmarked
                            int rebuzzCount = bObj.getInt(BUZZ_REBUZZES);
                            // Counters are shown through roundLargeNumber, and icon states come
                            // from whether the signed-in id is in the matching list.
                            rebuzzesTxt.setText(roundLargeNumber(rebuzzCount));
                            if (rebuzzedByList.contains(currentUser.getObjectId())) {
                                rebuzzButton.setBackgroundResource(R.drawable.rebuzzed_butt);
                            } else {
                                rebuzzButton.setBackgroundResource(R.drawable.rebuzz_butt);
                            }
                            int repliesCount = bObj.getInt(BUZZ_REPLIES);
                            repliesTxt.setText(roundLargeNumber(repliesCount));
                            int likesCount = bObj.getInt(BUZZ_LIKES);
                            likesTxt.setText(roundLargeNumber(likesCount));
                            // Filled heart when the signed-in user's id is in liked-by, outline
                            // otherwise.
                            if (bObj.getList(BUZZ_LIKED_BY).contains(currentUser.getObjectId())) {
                                likeButton.setBackgroundResource(R.drawable.like_icon);
                            } else {
                                likeButton.setBackgroundResource(R.drawable.like_butt);
                            }
                            // Bookmark icon follows the bookmarked-by list the same way.
                            if (bObj.getList(BUZZ_BOOKMARKED_BY).contains(currentUser.getObjectId())) {
                                bookmarkButton.setBackgroundResource(R.drawable.bookmarked_butt);
                            } else {
                                bookmarkButton.setBackgroundResource(R.drawable.bookmark_butt);
                            }

                            //COMPLETION BLOCKS
                            rebuzzedUserButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The label text is split on spaces and its first word is used
                                    // as the username to open. Example: "alice Rebuzzed" opens
                                    // alice's profile.
                                    List rebuzzedUserList = Arrays.asList(rebuzzedUserButton.getText().toString().split(" "));
                                    String username = (String) rebuzzedUserList.get(0);
                                    Intent intent = new Intent(ctx, Account.class);
                                    Bundle extras = new Bundle();
                                    if (username.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
                                        extras.putBoolean("isCurrentUser", true);
                                    }
                                    extras.putString("uUsername", username);
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                }
                            });
                            buzzImgButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Image posts open the video player when a video exists,
                                    // otherwise the image viewer; GIF posts open the image viewer.
                                    // Text-only posts do nothing, as their image view is GONE.
                                    if (bObj.get(BUZZ_IMAGE1) != null) {
                                        // BUZZ with image/s
                                        if (bObj.get(BUZZ_VIDEO) != null) {
                                            //BUZZ with video
                                            Intent intent = new Intent(ctx, WatchVideo.class);
                                            Bundle extras = new Bundle();
                                            extras.putString("objectID", bObj.getObjectId());
                                            intent.putExtras(extras);
                                            startActivity(intent);
                                        } else {
                                            // BUZZ with ImagePeview
                                            Intent intent = new Intent(ctx, ImagesPeview.class);
                                            Bundle extras = new Bundle();
                                            extras.putString("buzzObjectID", bObj.getObjectId());
                                            intent.putExtras(extras);
                                            startActivity(intent);
                                        }
                                    } else if (bObj.get(BUZZ_GIF_NAME) != null) {
                                        // BUZZ with Gif
                                        Intent intent = new Intent(ctx, ImagesPeview.class);
                                        Bundle extras = new Bundle();
                                        extras.putString("buzzObjectID", bObj.getObjectId());
                                        intent.putExtras(extras);
                                        startActivity(intent);
                                    }
                                }
                            });
                            rebuzzButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Toggle based on whether the signed-in id is in the
                                    // reposted-by list at tap time.
                                    List rebuzzList = bObj.getList(BUZZ_REBUZZED_BY);
                                    if (rebuzzList.contains(currentUser.getObjectId())) {
                                        // RebuzzedBefore - UnRebuzz
                                        rebuzzList.remove(currentUser.getObjectId());
                                        bObj.put(BUZZ_REBUZZED_BY, rebuzzList);
                                        // The counter is decremented locally and the object saved
                                        // in the background; the count shown is read back from the
                                        // local object at once, without waiting for the save.
                                        bObj.increment(BUZZ_REBUZZES, -1);
                                        bObj.saveInBackground();
                                        rebuzzButton.setBackgroundResource(R.drawable.rebuzz_butt);
                                        int rebuzzCount = bObj.getInt(BUZZ_REBUZZES);
                                        // Shows the locally adjusted count.
                                        rebuzzesTxt.setText(roundLargeNumber(rebuzzCount)); //latest
                                    } else {
                                        // Rebuzz
                                        rebuzzList.add(currentUser.getObjectId());
                                        bObj.put(BUZZ_REBUZZED_BY, rebuzzList);
                                        // Repost path: adds the id, increments by 1, saves and
                                        // updates the icon and count.
                                        bObj.increment(BUZZ_REBUZZES, 1);
                                        bObj.saveInBackground();
                                        rebuzzButton.setBackgroundResource(R.drawable.rebuzzed_butt);
                                        int rebuzzCount = bObj.getInt(BUZZ_REBUZZES);
                                        rebuzzesTxt.setText(roundLargeNumber(rebuzzCount)); //latest
                                        //SEND PUSH AND LOCAL NOTIFICATION (important)
                                        String pushText = currentUser.getString(USER_FULLNAME) + " reSkrawlled your Welsario:\n" + bObj.getString(BUZZ_TEXT);
                                        // A push goes only on repost, not on undo;
                                        // sendPushNotification gets the post and its author column
                                        // to find the recipient.
                                        sendPushNotification(bObj,BUZZ_USER_POINTER,pushText,"reWelsario",ctx);
                                    }
                                }
                            });
                            replyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the composer with this post's id and isBuzzReply true,
                                    // so the new post is a reply to it.
                                    Intent intent = new Intent(ctx, PostBuzz.class);
                                    Bundle extras = new Bundle();
                                    extras.putString("objectID", bObj.getObjectId());
                                    extras.putBoolean("isBuzzReply", true);
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                }
                            });
                            likeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Like toggle with the same steps as repost: edit list, adjust
                                    // counter by one, save in background, update icon and count.
                                    List likedByList = bObj.getList(BUZZ_LIKED_BY);
                                    if (likedByList.contains(currentUser.getObjectId())) {
                                        // LikedBefore
                                        likedByList.remove(currentUser.getObjectId());
                                        bObj.put(BUZZ_LIKED_BY, likedByList);
                                        // Example: likes 5 and already liked becomes 4 on screen
                                        // before the save finishes.
                                        bObj.increment(BUZZ_LIKES, -1);
                                        bObj.saveInBackground();
                                        likeButton.setBackgroundResource(R.drawable.like_butt);
                                        int likesCount = bObj.getInt(BUZZ_LIKES);
                                        likesTxt.setText(roundLargeNumber(likesCount)); //latest
                                    } else {
                                        // NotLiked before
                                        likedByList.add(currentUser.getObjectId());
                                        bObj.put(BUZZ_LIKED_BY, likedByList);
                                        bObj.increment(BUZZ_LIKES, 1);
                                        bObj.saveInBackground();
                                        likeButton.setBackgroundResource(R.drawable.like_icon);
                                        int likesCount = bObj.getInt(BUZZ_LIKES);
                                        likesTxt.setText(roundLargeNumber(likesCount)); //latest
                                        //SEND PUSH AND LOCAL NOTIFICATION (important)
                                        String pushText = currentUser.getString(USER_FULLNAME) + " liked your Welsario\n" + bObj.getString(BUZZ_TEXT);
                                        // Only a new like sends a push; unliking sends nothing.
                                        sendPushNotification(bObj,BUZZ_USER_POINTER,pushText,"like",ctx);
                                    }
                                }
                            });
                            avatarButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the author's profile, passing isCurrentUser only when
                                    // the author is the signed-in user.
                                    String username = uObj.getString(USER_USERNAME);
                                    Intent intent = new Intent(ctx, Account.class);
                                    Bundle extras = new Bundle();
                                    if (username.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
                                        extras.putBoolean("isCurrentUser", true);
                                    }
                                    extras.putString("uUsername", username);
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                }
                            });
                            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Bookmark toggle edits only the bookmarked-by list: no
                                    // counter and no push.
                                    List bookmarkedByList = bObj.getList(BUZZ_BOOKMARKED_BY);
                                    if (bookmarkedByList.contains(currentUser.getObjectId())) {
                                        //Already bookmarked
                                        bookmarkedByList.remove(currentUser.getObjectId());
                                        bObj.put(BUZZ_BOOKMARKED_BY, bookmarkedByList);
                                        // Saved in the background; the icon changes without
                                        // waiting for the result.
                                        bObj.saveInBackground();
                                        bookmarkButton.setBackgroundResource(R.drawable.bookmark_butt);

                                    } else {
                                        //Not bookmarked yet
                                        bookmarkedByList.add(currentUser.getObjectId());
                                        bObj.put(BUZZ_BOOKMARKED_BY, bookmarkedByList);
                                        bObj.saveInBackground();
                                        bookmarkButton.setBackgroundResource(R.drawable.bookmarked_butt);
                                    }
                                }
                            });
                            optionsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The menu labels reflect the author's followed-by and
                                    // muted-by lists and the signed-in user's has-blocked list as
                                    // they are when the button is tapped.
                                    final List followedByUserList = uObj.getList(USER_FOLLOWED_BY);
                                    Log.i(TAG, "FOLLOWED BY - USER: " + followedByUserList);
                                    String followString = "";
                                    if (followedByUserList.contains(currentUser.getObjectId())) {
                                        followString = "Unfollow @" + uObj.getString(USER_USERNAME);
                                    } else {
                                        followString = "Follow @" + uObj.getString(USER_USERNAME);
                                    }
                                    // Author's muted-by list; edited in place when Mute or Unmute
                                    // is chosen.
                                    final List mutedByList = uObj.getList(USER_MUTED_BY);
                                    Log.i(TAG, "MUTED BY: " + mutedByList);
                                    String muteString = "";
                                    if (mutedByList.contains(currentUser.getObjectId())) {
                                        muteString = "Unmute @" + uObj.getString(USER_USERNAME);
                                    } else {
                                        muteString = "Mute @" + uObj.getString(USER_USERNAME);
                                    }
                                    // The signed-in user's has-blocked list; saved back to the
                                    // current user when Block or Unblock is chosen.
                                    final List hasBlockedList = currentUser.getList(USER_HAS_BLOCKED);
                                    Log.i(TAG, "HAS BLOCKED: " + hasBlockedList);
                                    String blockString = "";
                                    if (hasBlockedList.contains(uObj.getObjectId())) {
                                        blockString = "Unblock @" + uObj.getString(USER_USERNAME);
                                    } else {
                                        blockString = "Block @" + uObj.getString(USER_USERNAME);
                                    }
                                    // Entries added here decide the indexes reported to the sheet
                                    // callback, so their order must match the switch cases.
                                    final List arrayButtons = new ArrayList<>();

                                    // Posts by another user offer follow, mute, block and report
                                    // at positions 0 to 3; the signed-in user's own posts offer
                                    // delete and pin at positions 0 and 1.
                                    if (!uObj.getObjectId().matches(currentUser.getObjectId())) {
                                        //otherUser
                                        arrayButtons.add(followString);
                                        arrayButtons.add(muteString);
                                        arrayButtons.add(blockString);
                                        arrayButtons.add("Report this Welsario");
                                        ActionSheet actionSheet = new ActionSheet(ctx, arrayButtons);
                                        actionSheet.setTitle("Select option")
                                                .setCancelTitle("Cancel")
                                                .setColorTitle(Color.parseColor(DARK_GREY))
                                                .setColorTitleCancel(Color.parseColor(MAIN_COLOR))
                                                .setColorData(Color.parseColor(DARK_GREY))
                                                .create(new ActionSheetCallBack() {
                                                    @Override
                                                    public void data(String data, final int position) {
                                                        // 0 follow toggle, 1 mute toggle, 2 block toggle, 3
                                                        // report this post.
                                                        switch (position) {
                                                            case 0:
                                                                //FOLLOW/UNFOLLOW
                                                                String followAlertMess = "";
                                                                // Same follow steps as the header button: edit the
                                                                // author's followed-by list, edit and save the
                                                                // signed-in user's following list, run updateBuzzes
                                                                // over the author's posts, then send the list to
                                                                // "followUnfollowUser".
                                                                if (followedByUserList.contains(currentUser.getObjectId())) {
                                                                    followedByUserList.remove(currentUser.getObjectId());
                                                                    followAlertMess = "You've just unfollowed @" + uObj.getString(USER_USERNAME);
                                                                    updateBuzzes(uObj,false,BUZZ_FOLLOWED_BY, 0, new ArrayList<>());

                                                                    // The signed-in user's following list gets the
                                                                    // author's id removed and is saved in the
                                                                    // background.
                                                                    List followingCurrentUser = currentUser.getList(USER_IS_FOLLOWING);
                                                                    followingCurrentUser.remove(uObj.getObjectId());
                                                                    currentUser.put(USER_IS_FOLLOWING,followingCurrentUser);
                                                                    currentUser.saveInBackground();

                                                                } else {
                                                                    followedByUserList.add(currentUser.getObjectId());
                                                                    followAlertMess = "You've just followed @" + uObj.getString(USER_USERNAME);
                                                                    // true adds the signed-in id to the followed-by list
                                                                    // of each of the author's posts.
                                                                    updateBuzzes(uObj,true,BUZZ_FOLLOWED_BY, 0, new ArrayList<>());

                                                                    List followingCurrentUser = currentUser.getList(USER_IS_FOLLOWING);
                                                                    followingCurrentUser.add(uObj.getObjectId());
                                                                    currentUser.put(USER_IS_FOLLOWING,followingCurrentUser);
                                                                    currentUser.saveInBackground();

                                                                    //SEND PUSH AND NOTIFICATION FOR FOLLOW ACTION
                                                                    String pushMess = currentUser.getString(USER_FULLNAME) + " started following you";
                                                                    // The push recipient is found through this post's
                                                                    // author column, which is the followed user.
                                                                    sendPushNotification(bObj,BUZZ_USER_POINTER,pushMess,"follow",ctx);

                                                                }
                                                                //Update cloudDB with followedByList
                                                                HashMap<String, Object> followParams = new HashMap<>();
                                                                // The full edited list is sent to the cloud
                                                                // function; the alert shows only after it succeeds.
                                                                followParams.put("userId", uObj.getObjectId());
                                                                followParams.put("followedBy", followedByUserList);
                                                                final String finalFollowAlertMess = followAlertMess;
                                                                ParseCloud.callFunctionInBackground("followUnfollowUser", followParams, new FunctionCallback<Object>() {
                                                                    @Override
                                                                    public void done(Object response, ParseException e) {
                                                                        if (e == null) {
                                                                            simpleAlert(finalFollowAlertMess, ctx);
                                                                        } else {
                                                                            simpleAlert(e.getMessage(), ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                            case 1:
                                                                //MUTE/UNMUTE
                                                                String muteAlertMess = "";
                                                                // Same mute steps as the header menu, applied to
                                                                // this post's author.
                                                                if (mutedByList.contains(currentUser.getObjectId())) {
                                                                    mutedByList.remove(currentUser.getObjectId());
                                                                    muteAlertMess = "You've just unmuted @" + uObj.getString(USER_USERNAME);
                                                                    updateBuzzes(uObj,false,BUZZ_MUTED_BY, 0, new ArrayList<>());
                                                                } else {
                                                                    mutedByList.add(currentUser.getObjectId());
                                                                    muteAlertMess = "You've just muted @" + uObj.getString(USER_USERNAME) + ". You won't see @" + uObj.getString(USER_USERNAME) +"'s Welsario in your timeline and they won't know they've been muted";
                                                                    updateBuzzes(uObj,true,BUZZ_MUTED_BY, 0, new ArrayList<>());
                                                                }
                                                                //Update cloudDB with mutedByList
                                                                HashMap<String, Object> params = new HashMap<>();
                                                                params.put("userId", uObj.getObjectId());
                                                                params.put("mutedBy", mutedByList);
                                                                final String finalMuteAlertMess = muteAlertMess;
                                                                // Mute changes the author's record, so it goes
                                                                // through the "muteUnmuteUser" cloud function.
                                                                ParseCloud.callFunctionInBackground("muteUnmuteUser", params, new FunctionCallback<Object>() {
                                                                    @Override
                                                                    public void done(Object response, ParseException e) {
                                                                        if (e == null) {
                                                                            simpleAlert(finalMuteAlertMess,ctx);
                                                                        } else {
                                                                            simpleAlert(e.getMessage(),ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                            case 2:
                                                                //BLOCK/UNBLOCK
                                                                String blockAlertMess = "";
                                                                // Same block steps as the header menu; the signed-in
                                                                // user's own record is saved directly.
                                                                if (hasBlockedList.contains(uObj.getObjectId())) {
                                                                    hasBlockedList.remove(uObj.getObjectId());
                                                                    blockAlertMess = "You've just unblocked @" + uObj.getString(USER_USERNAME);
                                                                    updateBuzzes(uObj,false,BUZZ_BLOCKED_BY, 0, new ArrayList<>());
                                                                } else {
                                                                    hasBlockedList.add(uObj.getObjectId());
                                                                    blockAlertMess = "You've just blocked @" + uObj.getString(USER_USERNAME) + ", which will no longer be able to follow or message you.";
                                                                    updateBuzzes(uObj,true,BUZZ_BLOCKED_BY, 0, new ArrayList<>());
                                                                }
                                                                // Stored on the current user before the save; the
                                                                // alert waits for the save result.
                                                                currentUser.put(USER_HAS_BLOCKED,hasBlockedList);
                                                                final String finalBlockAlertMess = blockAlertMess;
                                                                currentUser.saveInBackground(new SaveCallback() {
                                                                    @Override
                                                                    public void done(ParseException e) {
                                                                        if (e == null){
                                                                            simpleAlert(finalBlockAlertMess,ctx);
                                                                        }else {
                                                                            simpleAlert(e.getMessage(),ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                            case 3:
                                                                //REPORT
                                                                Intent intent = new Intent(ctx,ReportIssue.class);
                                                                Bundle extras = new Bundle();
                                                                // isReportingBuzz true tells ReportIssue that the id
                                                                // is a post id.
                                                                extras.putString("objectID",bObj.getObjectId());
                                                                extras.putBoolean("isReportingBuzz",true);
                                                                intent.putExtras(extras);
                                                                startActivity(intent);
                                                                break;
                                                        }
                                                    }
                                                });

                                    } else {

                                        //Me User
                                        boolean isPinned = bObj.getBoolean(BUZZ_IS_PINNED);
                                        // Pin label reflects the post's pinned flag at the time
                                        // the menu opened.
                                        String pinString = "";
                                        if (!isPinned) {
                                            pinString = "Pin Welsario to your Profile";
                                        } else {
                                            pinString = "Unpin Welsario from your Profile";
                                        }
                                        // Delete at position 0, pin or unpin at position 1.
                                        arrayButtons.add("Delete Welsario");
                                        arrayButtons.add(pinString);
                                        ActionSheet actionSheet = new ActionSheet(ctx, arrayButtons);
                                        actionSheet.setTitle("Select option")
                                                .setCancelTitle("Cancel")
                                                .setColorTitle(Color.parseColor(DARK_GREY))
                                                .setColorTitleCancel(Color.parseColor(MAIN_COLOR))
                                                .setColorData(Color.parseColor(DARK_GREY))
                                                .create(new ActionSheetCallBack() {
                                                    @Override
                                                    public void data(String data, final int position) {
                                                        switch (position) {
                                                            case 0:
                                                                //DELETE
                                                                AlertDialog.Builder alt_bld = new AlertDialog.Builder(ctx);
                                                                // Deletion needs confirmation; the dialog is not
                                                                // cancelable, so only its two buttons close it.
                                                                alt_bld.setMessage("Are you sure you want to delete this Welsario?").setTitle(R.string.app_name)
                                                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                // The post is deleted on the server first; the list
                                                                                // changes only after the delete succeeds.
                                                                                bObj.deleteInBackground(new DeleteCallback() {
                                                                                    @Override
                                                                                    public void done(ParseException e) {
                                                                                        if (e == null) {
                                                                                            // Removes the post from the shared list and redraws
                                                                                            // the rows without a new query.
                                                                                            buzzesArray.remove(bObj);
                                                                                            buzzesListView.invalidateViews();
                                                                                            buzzesListView.refreshDrawableState();
                                                                                            //DELETE ALL NOTIFICATIONS FROM THIS BUZZ
                                                                                            ParseQuery<ParseObject> notificationQuery = ParseQuery.getQuery(NOTIFICATIONS_CLASS_NAME);
                                                                                            // Notifications that point at the deleted post are
                                                                                            // found and deleted one by one in the background.
                                                                                            notificationQuery.whereEqualTo(NOTIFICATIONS_BUZZ_POINTER,bObj);
                                                                                            notificationQuery.findInBackground(new FindCallback<ParseObject>() {
                                                                                                @Override
                                                                                                public void done(List<ParseObject> objects, ParseException e) {
                                                                                                    if (e == null){
                                                                                                        if (objects.size() != 0){
                                                                                                            for (int i = 0; i < objects.size(); i++){
                                                                                                                ParseObject notificationObj = objects.get(i);
                                                                                                                // Each notification is deleted in the background
                                                                                                                // without its own result check.
                                                                                                                notificationObj.deleteInBackground();
                                                                                                            }
                                                                                                        }
                                                                                                    }else {
                                                                                                        simpleAlert(e.getMessage(),ctx);
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                        } else {
                                                                                            simpleAlert(e.getMessage(), ctx);
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        }).setNegativeButton("Cancel", null)
                                                                        .setCancelable(false)
                                                                        .setIcon(R.drawable.logo);
                                                                // Builds and shows the confirmation dialog
                                                                // configured above.
                                                                AlertDialog alert = alt_bld.create();
                                                                // Show the alert
                                                                alert.show();
                                                                break;
                                                            case 1:
                                                                //PIN TO PROFILE
                                                                if (!isPinned) {
                                                                    //Pin Buzz
                                                                    bObj.put(BUZZ_IS_PINNED, true);
                                                                } else {
                                                                    //Unpin Buzz
                                                                    bObj.put(BUZZ_IS_PINNED, false);
                                                                }
                                                                // The pinned flag is flipped and saved first; the
                                                                // follow-up query below depends on that save having
                                                                // landed.
                                                                bObj.saveInBackground(new SaveCallback() {
                                                                    @Override
                                                                    public void done(final ParseException e) {
                                                                        if (e == null) {
                                                                            // isPinned still holds the state before the tap, so
                                                                            // false means the post has just been pinned.
                                                                            if (!isPinned) {
                                                                                simpleAlert("Your Welsario has been pinned to your Profile.", ctx);
                                                                            } else {
                                                                                simpleAlert("Your Welsario has been unpinned from your Profile.", ctx);
                                                                            }
                                                                            // Finds all of the signed-in user's pinned posts,
                                                                            // most recently updated first, to keep a single
                                                                            // pinned post.
                                                                            ParseQuery<ParseObject> pinQuery = ParseQuery.getQuery(BUZZ_CLASS_NAME);
                                                                            pinQuery.whereEqualTo(BUZZ_USER_POINTER, currentUser);
                                                                            pinQuery.whereEqualTo(BUZZ_IS_PINNED, true);
                                                                            // The post just saved has the latest update time, so
                                                                            // it comes first and any older pin comes second.
                                                                            pinQuery.orderByDescending(BUZZ_UPDATED_AT);
                                                                            pinQuery.findInBackground(new FindCallback<ParseObject>() {
                                                                                @Override
                                                                                public void done(List<ParseObject> objects, ParseException e) {
                                                                                    if (e == null) {
                                                                                        Log.i(TAG, "PINNED Welsario: " + objects.size());
                                                                                        // Only when exactly two are pinned is the second
                                                                                        // unpinned. Example: pinning X while Y is pinned
                                                                                        // gives [X, Y], and Y's flag is set to false.
                                                                                        if (objects.size() == 2) {
                                                                                            //Remove the last isPinned
                                                                                            ParseObject buzzObj = objects.get(1);
                                                                                            // The older pin is cleared and saved in the
                                                                                            // background.
                                                                                            buzzObj.put(BUZZ_IS_PINNED, false);
                                                                                            buzzObj.saveInBackground();
                                                                                        }
                                                                                    } else {
                                                                                        simpleAlert(e.getMessage(), ctx);
                                                                                    }
                                                                                }
                                                                            });
                                                                        } else {
                                                                            simpleAlert(e.getMessage(), ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                        }
                                                    }
                                                });
                                    }
                                }
                            });

                            //Open the Buzz page when the cell is tapped
                            cellLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A normal post opens its own details; a reply opens the
                                    // details of the post it replies to, after fetching that
                                    // parent.
                                    if (bObj.get(BUZZ_REPLY_TO) == null) {
                                        //not a reply
                                        Intent intent = new Intent(ctx, BuzzDetails.class);
                                        Bundle extras = new Bundle();
                                        extras.putString("objectID", bObj.getObjectId());
                                        intent.putExtras(extras);
                                        startActivity(intent);
                                    } else {
                                        // isReply
                                        Objects.requireNonNull(bObj.getParseObject(BUZZ_REPLY_TO)).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                            // The parent post may hold only an id, so it is
                                            // fetched before its id is passed on.
                                            @Override
                                            public void done(ParseObject object, ParseException e) {
                                                if (e == null) {
                                                    //showDetails
                                                    Intent intent = new Intent(ctx, BuzzDetails.class);
                                                    Bundle extras = new Bundle();
                                                    // The parent's id, not the reply's, goes to
                                                    // BuzzDetails.
                                                    extras.putString("objectID", object.getObjectId());
                                                    intent.putExtras(extras);
                                                    startActivity(intent);
                                                } else {
                                                    simpleAlert(e.getMessage(), ctx);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            // When the author fetch fails, only an alert shows and the row keeps
                            // whatever it had.
                            simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });
                // Returned at once; the Parse callbacks above fill the row in when they complete.
                return view;
            }

            /**
             * Reads the current buzzesArray field, so it follows the list that recallQuery
             * installs.
             */
            @Override
            public int getCount() {
                // Row count equals the number of posts loaded so far.
                return buzzesArray.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the post object at that row.
                return buzzesArray.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row index doubles as the item id.
                return position;
            }
        }
        // A fresh adapter each call resets the list view to the current buzzesArray.
        buzzesListView.setAdapter(new ListAdapter(ctx));
    }

    /**
     * Adds (isFMB true) or removes (false) the signed-in user's id in the named list column of
     * every post by userPointer. It pages through those posts 100 at a time, collecting them in
     * utilityArray, then edits and saves each one and finally schedules a list reload.
     */
    void updateBuzzes(final ParseUser userPointer, final boolean isFMB, final String columnName, final int skip, final List<ParseObject> utilityArray){
        //READ USER BUZZES AND UPDATE FOLLOWED/MUTED/BLOCKED BY LIST
        final ParseUser currentUser = ParseUser.getCurrentUser();
        // Matches every post by the user, drafts included, so the change reaches all of their
        // posts.
        ParseQuery<ParseObject> BUZZQuery = ParseQuery.getQuery(BUZZ_CLASS_NAME);
        BUZZQuery.whereEqualTo(BUZZ_USER_POINTER,userPointer);
        // This skip is the parameter, which shadows the skip field used by queryBuzzes, so the two
        // pagings stay independent.
        BUZZQuery.setSkip(skip);
        BUZZQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null){
                    // Pages accumulate in the caller's list; the header handlers pass a new empty
                    // list and offset 0.
                    utilityArray.addAll(objects);
                    // A full page of 100 means more may follow, so the method calls itself with
                    // the next offset and the same list. Example: 150 posts read as 100 then 50,
                    // and only the second reply runs the loop below.
                    if (objects.size() == 100){
                        updateBuzzes(userPointer,isFMB,columnName, skip + 100, utilityArray);
                    }else {
                        // Each post's list is edited in memory, put back and saved in the
                        // background, without waiting for the saves.
                        for (int i = 0; i < utilityArray.size(); i++){
                            ParseObject buzzObj = utilityArray.get(i);
                            List columnList = buzzObj.getList(columnName);
                            // true adds the signed-in user's id, false removes it.
                            if (isFMB){
                                columnList.add(currentUser.getObjectId());
                            }else {
                                columnList.remove(currentUser.getObjectId());
                            }
                            buzzObj.put(columnName,columnList);
                            buzzObj.saveInBackground();
                            // At the last post a list reload is scheduled 1000 ms later, giving
                            // the background saves time to reach the server. With no posts at all
                            // the loop does not run and no reload is scheduled.
                            if (i == (utilityArray.size() - 1)){
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        recallQuery();
                                    }
                                },1000);
                                // Leaves the loop right after scheduling, since this is already
                                // the last index.
                                break;
                            }
                        }
                    }
                }else {
                    // Error path: hides the progress indicator and shows the message; no post is
                    // edited.
                    hideHUD();
                    simpleAlert(e.getMessage(),ctx);
                }
            }
        });

    }

    /**
     * Restarts the post list from scratch for the current tab.
     */
    void recallQuery() {
        // A new list object, not a cleared one, so replies from an earlier queryBuzzes chain fail
        // the reference check and are dropped.
        buzzesArray = new ArrayList<>();
        skip = 0;
        // The progress indicator shown here is hidden by queryBuzzes on its last page or on an
        // error.
        showHUD(ctx);
        // Starts paging from offset 0 into the new list.
        queryBuzzes();
    }

    //[MoPUB - loadAds]
    private LinearLayout mAdContainer;
    /**
     * Native ad loader, recreated on each loadNativeAd call and reused for the request made at the
     * start of the next call.
     */
    private MoPubNative mMoPubNative;
    /**
     * Passed to every request; no assignment to it appears in this class.
     */
    private RequestParameters mRequestParameters;
    private AdLoader adapterNativeLoader;
    /**
     * Requests a native ad for one cell's container. The ad view is added to mAdContainerView when
     * the load callback fires.
     */
    public void loadNativeAd(LinearLayout mAdContainerView){
        //Load Native Ads in Adapter List
        if (mAdContainer != null) {
            // Clears the views of the container held in the field, which getView has just pointed
            // at the current cell's container.
            mAdContainer.removeAllViews();
        }

        // A loader from an earlier call sends one more request here, before this call replaces it
        // with a new instance.
        if (mMoPubNative != null) {
            mMoPubNative.makeRequest(mRequestParameters);
        } else {
            Log.d("Error", "failed to load. MoPubNative instance is null.");
        }

        // MoPub Native Ads Settings
        MoPubNative.MoPubNativeNetworkListener mMoPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {

            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                // Event listener attached to each loaded ad; its impression and click methods take
                // no action.
                NativeAd.MoPubNativeEventListener nativeEventListener = new NativeAd.MoPubNativeEventListener() {
                    @Override
                    public void onImpression(View view) {

                    }
                    @Override
                    public void onClick(View view) {

                    }
                };

                // Builds the ad's view through MoPub's AdapterHelper, then attaches it to the
                // container that was passed in.
                AdapterHelper mAdapterHelper = new AdapterHelper(getApplicationContext(), 0, 2);
                // The view is built from the loaded ad by the renderer registered for its network.
                View mAdView = mAdapterHelper.getAdView(null, null, nativeAd, new ViewBinder.Builder(0).build());
                nativeAd.setMoPubNativeEventListener(nativeEventListener);

                // The field is checked for null, but the view goes into the container passed as
                // the argument.
                if (mAdContainer != null) {
                    mAdContainerView.addView(mAdView);
                }
                else {
                    Log.d("Error", " failed to show. Ad container is null.");
                }
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                Log.d("Error", "Failed To load");
            }
        };
        // New loader for the ad unit id stored in string resources, reporting results to the
        // listener above.
        mMoPubNative = new MoPubNative(this, "" + getString(R.string.ad_unit_id_native), mMoPubNativeNetworkListener);

        // Setup the renderer for MoPub's simple native ad design.
        MoPubStaticNativeAdRenderer moPubStaticRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .mainImageId(R.id.native_main_image)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .sponsoredTextId(R.id.native_sponsored_text_view)
                        .build());

        // Setup a renderer for MoPub's simple video native ad design.
        MoPubVideoNativeAdRenderer moPubVideoNativeAdRenderer = new MoPubVideoNativeAdRenderer(
                new MediaViewBinder.Builder(R.layout.video_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .mediaLayoutId(R.id.native_media_layout)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .sponsoredTextId(R.id.native_sponsored_text_view)
                        .build());

        // Setup a renderer for FacebookAds native ads.
        FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(
                new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_fan_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .mediaViewId(R.id.native_media_view)
                        .adIconViewId(R.id.native_icon)
                        .callToActionId(R.id.native_cta)
                        .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_layout).build());

        // Setup a renderer for AdMob (Google Display Ads) native ads.
        GooglePlayServicesAdRenderer googlePlayServicesAdRenderer = new GooglePlayServicesAdRenderer(
                new MediaViewBinder.Builder(R.layout.video_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .mediaLayoutId(R.id.native_media_layout)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        // Setup a renderer for Verizon native ads.
        VerizonNativeAdRenderer verizonNativeAdRenderer = new VerizonNativeAdRenderer(
                new ViewBinder.Builder(R.layout.native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .mainImageId(R.id.native_main_image)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        //Pangle Ad Renderer
        PangleAdRenderer pangleAdRenderer = new PangleAdRenderer(
                new PangleAdViewBinder.Builder(R.layout.native_ad_pangle_list_item)
                        .callToActionId(R.id.native_cta)
                        .decriptionTextId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .titleId(R.id.native_title)
                        .mediaViewIdId(R.id.native_main_image)
                        .build());

        // Register the Ad Renderer's to the MoPubNative ad request.
        mMoPubNative.registerAdRenderer(pangleAdRenderer);
        // Each supported ad network gets its own renderer so the loader can draw whichever
        // network's ad comes back.
        mMoPubNative.registerAdRenderer(facebookAdRenderer);
        mMoPubNative.registerAdRenderer(googlePlayServicesAdRenderer);
        mMoPubNative.registerAdRenderer(verizonNativeAdRenderer);
        mMoPubNative.registerAdRenderer(moPubStaticRenderer);
        mMoPubNative.registerAdRenderer(moPubVideoNativeAdRenderer);

        // Load the ad.
        mMoPubNative.makeRequest(mRequestParameters);

    }
    /**
     * Builds a listener that, once the ad SDK finishes initializing, logs it and reports an app
     * open to the conversion tracker.
     */
    private SdkInitializationListener initSdkListener() {

        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Log.d("Error", "Sdk Initialized");
                // Reports the app open through MoPubConversionTracker using this activity as the
                // context.
                new MoPubConversionTracker(Account.this).reportAppOpen();
            }
        };
    }
}
