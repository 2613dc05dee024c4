/*
 * Lists users tied to one viewed account in one of four modes set by intent extras: its followers,
 * the accounts it follows, accounts muted by it, or accounts it has blocked. From each row the
 * signed-in user can follow or unfollow, unmute, or unblock. onCreate fetches the viewed user,
 * then recallQuery resets the shared usersArray and skip and starts the matching query. Each query
 * fills usersArray and ends in showDataInListView, which binds a new adapter that reads that
 * field. Row actions edit local lists, save through Parse or cloud functions, and call
 * updateBuzzes, which rewrites every buzz of the affected user and then schedules recallQuery to
 * reload the list.
 */
package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class FollowScreen extends AppCompatActivity {
    //Variables declaration
    Context ctx = this;
    TextView titleTxt;
    Button backButton;
    ListView followListView;
    /**
     * Mode flags read from the intent. Muted wins over blocked, and either one overrides the
     * followers/following choice in the title, the query and the row buttons.
     */
    boolean isFollowers = false, isMutedAccounts = false, isBlockedAccounts = false;
    /**
     * Results of the current load. recallQuery swaps in a fresh list instead of clearing this one,
     * so callbacks holding the old list can tell they are stale. The adapter reads this field on
     * every call, so it shows whatever list is current.
     */
    List<ParseUser> usersArray = new ArrayList<>();
    /**
     * The viewed user. It is built from the userID extra and fetched in onCreate before any query
     * reads its id or its blocked list.
     */
    ParseUser userObj;
    /**
     * Offset of the next followers/following page. Only queryFollowersFollowing advances it, and
     * recallQuery resets it to 0.
     */
    int skip = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follow_screen);

        //hiding Action Bar
        super.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Throws if the theme gives this activity no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        //Init views
        titleTxt = findViewById(R.id.fsTitleTxt); titleTxt.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.fsBackButton);
        followListView = findViewById (R.id.fsFollowListView);

        //receiving data
        Bundle extras = getIntent().getExtras();
        // getExtras is dereferenced directly, so the launching intent must carry extras. Missing
        // boolean keys read as false, which gives the Following list.
        isFollowers = extras.getBoolean("isFollowers");
        isMutedAccounts = extras.getBoolean("isMutedAccounts");
        isBlockedAccounts = extras.getBoolean("isBlockedAccounts");

        String userID = extras.getString("userID");
        // createWithoutData gives a pointer holding only the id. The fetch below loads its fields,
        // including the blocked-id list that queryBlocked reads, so the first query starts only
        // from the fetch callback.
        userObj = (ParseUser) ParseUser.createWithoutData(Configurations.USER_CLASS_NAME, userID);
        userObj.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser object, ParseException e) {
                if (e == null) {
                    //UI related
                    if (isFollowers) {
                        titleTxt.setText("Followers");
                    } else {
                        titleTxt.setText("Following");
                    }
                    // Checked after the followers choice so that a muted or blocked title
                    // overwrites it.
                    if (isMutedAccounts) {
                        titleTxt.setText("Muted accounts");
                    } else if (isBlockedAccounts) {
                        titleTxt.setText("Blocked accounts");
                    }

                    //Logs
                    Log.i(Configurations.TAG, "isMuted: " + isMutedAccounts);
                    Log.i(Configurations.TAG, "isBlocked: " + isBlockedAccounts);
                    Log.i(Configurations.TAG, "isFollowers: " + isFollowers);
                    Log.i(Configurations.TAG, "USER OBJ: " + userObj.getString(Configurations.USER_USERNAME));

                    //running main query
                    recallQuery();
                } else {
                    // On fetch failure no query runs, no HUD has been shown, and the list stays
                    // empty.
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });

        //logic for backButton
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish ();
            }
        });
    }

    //method to QUERY data
    void queryFollowersFollowing () {
        // whereContainedIn with a one-element list matches users whose array column holds the
        // viewed user's id: users following them for the followers list, or users they follow
        // otherwise.
        List<String> whereObjects = Collections.singletonList(userObj.getObjectId());
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        if (isFollowers) {
            query.whereContainedIn(Configurations.USER_IS_FOLLOWING, whereObjects);
        } else {
            query.whereContainedIn(Configurations.USER_FOLLOWED_BY, whereObjects);
        }
        // Worked example: 230 matches load as pages at skip 0, 100 and 200, returning 100, 100 and
        // 30 rows. Only the last, short page ends the chain and shows the list.
        query.setSkip(skip);
        query.orderByDescending(Configurations.USER_CREATED_AT);
        // Captured so the callback can compare it with the field. recallQuery replaces the field,
        // so a mismatch means this result belongs to an older load and must not be added.
        List<ParseUser> queriedArray = usersArray;
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (queriedArray != usersArray) { return; } //a newer recallQuery has started
                if (e == null) {
                    // The HUD closes on the first page that arrives, so later pages load without
                    // it.
                    if (Configurations.hud.isShowing()) {
                        Configurations.hideHUD ();
                    }
                    // Pages append in request order, so the newest-created users come first across
                    // the whole list.
                    usersArray.addAll (objects);
                    //a full page of 100 means there may be more results
                    if (objects.size() == 100) {
                        skip += 100;
                        queryFollowersFollowing();
                    } else {
                        Configurations.hideHUD ();
                        showDataInListView ();
                    }
                } else {
                    Configurations.hideHUD ();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }
    /**
     * A single request with no paging and no staleness check. The returned list replaces
     * usersArray outright.
     */
    void queryMuted () {
        List<String> whereObjects = Collections.singletonList(userObj.getObjectId());
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereContainedIn(Configurations.USER_MUTED_BY, whereObjects);
        query.orderByDescending(Configurations.USER_CREATED_AT);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    Configurations.hideHUD ();

                    usersArray = objects;
                    showDataInListView();
                } else {
                    Configurations.hideHUD ();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }
    /**
     * Reads the blocked ids stored on the viewed user and fetches each one separately. Results
     * arrive in completion order, not in stored order.
     */
    void queryBlocked () {
        List<String> blockedArray = userObj.getList(Configurations.USER_HAS_BLOCKED);
        // With no ids, no callback will ever run, so the HUD must be closed here.
        if (blockedArray.size() == 0) {
            Configurations.hideHUD ();
        }
        List<ParseUser> queriedArray = usersArray;
        for (int i = 0; i < blockedArray.size(); i++) {
            ParseUser user = (ParseUser) ParseUser.createWithoutData(Configurations.USER_CLASS_NAME, blockedArray.get(i));
            user.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser object, ParseException e) {
                    if (queriedArray != usersArray) { return; } //a newer recallQuery has started
                    if (e == null) {
                        // Appending to the field rather than a local copy lets the adapter pick up
                        // each user as it arrives.
                        usersArray.add(object);

                        // The HUD closes once every id has been fetched. For example, 3 ids close
                        // it on the third successful callback.
                        if (usersArray.size() == blockedArray.size()) {
                            Configurations.hideHUD ();
                        }
                        // The list is rebuilt after every fetch, so rows appear one by one.
                        showDataInListView();
                    } else {
                        Configurations.hideHUD ();
                        Configurations.simpleAlert(e.getMessage(), ctx);
                    }
                }
            });
        }
    }

    //other methods
    void showDataInListView () {
        // Local adapter that reads the usersArray field directly, so its count and items follow
        // whatever list the field holds at draw time. A new instance is set on each call.
        class ListAdapter extends BaseAdapter {
            private Context context;

            ListAdapter(Context context) {
                this.context = context;
            }

            @Override
            public int getCount() {
                return usersArray.size();
            }
            @Override
            public Object getItem(int position) {
                return usersArray.get(position);
            }
            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {
                // Recycled rows keep the previous user's state, so every widget below is set on
                // each bind, with both branches of each visibility choice.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate (R.layout.cell_user, null);
                }
                //init views
                CircleImageView avatarImg = view.findViewById(R.id.cfAvatarImg);
                ImageView verifiedBadge = view.findViewById(R.id.cfVerifiedBadge);
                TextView nameTxt = view.findViewById(R.id.cfNameTxt); nameTxt.setTypeface(Configurations.popBold);
                TextView usernameTxt = view.findViewById(R.id.cfUsernameTxt); usernameTxt.setTypeface(Configurations.popRegular);
                Button followButton = view.findViewById(R.id.cfFollowButton); followButton.setTypeface(Configurations.popBold);
                TextView bioTxt = view.findViewById(R.id.cfBioTxt); bioTxt.setTypeface(Configurations.popRegular);
                RelativeLayout layout = view.findViewById(R.id.cfCellLayout);

                //main array
                ParseUser uObj = usersArray.get(position);
                // getCurrentUser must be non-null here, since its id is compared and used in every
                // row.
                ParseUser currentUser = ParseUser.getCurrentUser();

                //get avatar img
                Configurations.getParseImage(uObj, Configurations.USER_AVATAR, avatarImg);

                //Hiding Verified Badge if needed
                if (uObj.getBoolean(Configurations.USER_IS_VERIFIED)) {
                    verifiedBadge.setVisibility(View.VISIBLE);
                } else {
                    verifiedBadge.setVisibility(View.INVISIBLE);
                }

                //Adding data to views
                nameTxt.setText(uObj.getString(Configurations.USER_FULLNAME));
                usernameTxt.setText("@" + uObj.getString(Configurations.USER_USERNAME));
                //checking if the User has posted the Bio
                if (uObj.get(Configurations.USER_BIO) == null) {
                    // Shown both when the bio column is missing and when it is an empty string.
                    // matches("") is true only for the empty string.
                    bioTxt.setText("This User has not posted his/her Bio yet.");
                    bioTxt.setTextColor(Color.parseColor(Configurations.DARK_GREY));
                } else {
                    if (!uObj.getString(Configurations.USER_BIO).matches("")) {
                        bioTxt.setText(uObj.getString(Configurations.USER_BIO));
                    } else {
                        bioTxt.setText("This User has not posted his/her Bio yet.");
                        bioTxt.setTextColor(Color.parseColor(Configurations.DARK_GREY));
                    }
                }

                //Follow Button style, text
                if (uObj.getObjectId().matches(currentUser.getObjectId())) {
                    // The signed-in user's own row shows no button. INVISIBLE rather than GONE
                    // keeps the button's space in the layout.
                    followButton.setVisibility(View.INVISIBLE);
                } else {
                    followButton.setVisibility(View.VISIBLE);
                }

                if (!isMutedAccounts && !isBlockedAccounts) {
                    // The label reflects whether the signed-in user's id is in this user's
                    // followedBy list at bind time.
                    if (uObj.getList(Configurations.USER_FOLLOWED_BY).contains(currentUser.getObjectId())) {
                        followButton.setText("Following");
                        followButton.setBackgroundResource(R.drawable.full_butt);
                        followButton.setTextColor(Color.WHITE);
                    } else {
                        followButton.setText("Follow");
                        followButton.setBackgroundResource(R.drawable.empty_butt);
                        followButton.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));
                    }
                } else {
                    // In muted or blocked mode, the button only offers to undo the mute or block.
                    if (isMutedAccounts) {
                        followButton.setText("Unmute");
                        followButton.setBackgroundResource(R.drawable.full_butt);
                        followButton.setTextColor(Color.WHITE);
                    } else {
                        followButton.setText("Unblock");
                        followButton.setBackgroundResource(R.drawable.full_butt);
                        followButton.setTextColor(Color.WHITE);
                    }
                }

                //logic for follow/unfollow button
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //followers/following list
                        if (!isMutedAccounts && !isBlockedAccounts) {
                            // This is the row user's own followedBy list, edited in place so the
                            // label and the later cloud call see the same state.
                            List<String> followArray = uObj.getList(Configurations.USER_FOLLOWED_BY);
                            //Unfollowing
                            if (followArray.contains(currentUser.getObjectId())) {
                                // Unfollow removes the id from both sides, this user's followedBy
                                // and the signed-in user's isFollowing. The label flips at once
                                // without waiting for the server.
                                followArray.remove(currentUser.getObjectId());
                                followButton.setText("Follow");
                                followButton.setBackgroundResource(R.drawable.empty_butt);
                                followButton.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));

                                //Removing uObj from User following array
                                List<String> followingArray = currentUser.getList(Configurations.USER_IS_FOLLOWING);
                                followingArray.remove(uObj.getObjectId());
                                currentUser.put(Configurations.USER_IS_FOLLOWING, followingArray);
                                currentUser.saveInBackground();

                                Configurations.mustReload = true;
                                // Removes the signed-in user's id from the followedBy column of
                                // every buzz by this user. updateBuzzes then reloads this list
                                // after a delay.
                                updateBuzzes(uObj, false, Configurations.BUZZ_FOLLOWED_BY, 0, new ArrayList<>());
                            } else {
                                // Follow adds the id to both sides. Only this branch sends a push
                                // and writes a notification record.
                                followArray.add(currentUser.getObjectId());
                                followButton.setText("Following");
                                followButton.setBackgroundResource(R.drawable.full_butt);
                                followButton.setTextColor(Color.WHITE);
                                //Add the new follower into current User's following array
                                List<String> followingArray = currentUser.getList(Configurations.USER_IS_FOLLOWING);
                                followingArray.add(uObj.getObjectId());
                                currentUser.put(Configurations.USER_IS_FOLLOWING, followingArray);
                                currentUser.saveInBackground();

                                Configurations.mustReload = true;
                                updateBuzzes(uObj, true, Configurations.BUZZ_FOLLOWED_BY, 0, new ArrayList<>());

                                //Sending push notification
                                String pushMessage = currentUser.getString(Configurations.USER_FULLNAME) + " started to follow you";
                                // The push goes out only when the row user allows pushes. The
                                // notification record below is saved either way.
                                if (uObj.getBoolean(Configurations.USER_CAN_GET_PUSH)) {
                                    HashMap<String, Object> params = new HashMap<>();
                                    params.put("userObjectID", uObj.getObjectId());
                                    params.put("data", pushMessage);
                                    //preparing some data to the push
                                    params.put("buzzID", ""); params.put("pushType", "follow");
                                    ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object object, ParseException e) {
                                            if (e == null) {
                                                //sent
                                                Log.i(Configurations.TAG, "PUSH SENT TO: " + uObj.getString(Configurations.USER_USERNAME) + "\nMESSAGE: " + pushMessage);
                                                Log.i(Configurations.TAG, "BUZZ ID: " + Objects.requireNonNull(params.get("buzzID")).toString());
                                                Log.i(Configurations.TAG, "PUSH TYPE: " + Objects.requireNonNull(params.get("pushType")).toString());
                                            } else {
                                                //error
                                                Configurations.simpleAlert("ERROR ON PUSH: " + e.getMessage(), ctx);
                                            }
                                        }
                                    });
                                }
                                //Saving a notification to database
                                ParseObject notificationObj = new ParseObject(Configurations.NOTIFICATIONS_CLASS_NAME);
                                // Records who followed whom, with the same text as the push and
                                // pushType follow.
                                notificationObj.put(Configurations.NOTIFICATIONS_TEXT, pushMessage);
                                notificationObj.put(Configurations.NOTIFICATIONS_CURRENT_USER, currentUser);
                                notificationObj.put(Configurations.NOTIFICATIONS_OTHER_USER, uObj);
                                notificationObj.put(Configurations.NOTIFICATIONS_PUSH_TYPE, "follow");
                                notificationObj.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            Log.i(Configurations.TAG, "NOTIFICATION SAVED IN THE DATABASE!");
                                        } else {
                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            }

                            //updating uObj's followedBy on the server
                            HashMap<String, Object> params = new HashMap<>();
                            // The row user's followedBy array is sent whole to a cloud function
                            // instead of being saved on that user object from this client. This
                            // runs for both follow and unfollow.
                            params.put("userId", uObj.getObjectId());
                            params.put("followedBy", followArray);
                            ParseCloud.callFunctionInBackground("followUnfollowUser", params, new FunctionCallback<Object>() {
                                @Override
                                public void done(Object object, ParseException e) {
                                    if (e != null) {
                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                    }
                                }
                            });
                        } else {
                            if (isMutedAccounts) {
                                //unmuting uObj
                                List<String> mutedArray = uObj.getList(Configurations.USER_MUTED_BY);
                                // Drops the signed-in user's id from the row user's mutedBy list,
                                // which is sent to muteUnmuteUser below. The alert shows before
                                // the server answers.
                                mutedArray.remove(currentUser.getObjectId());

                                //UI-Related
                                Configurations.simpleAlert("You've just unmuted @" + uObj.getString(Configurations.USER_USERNAME), ctx);

                                // Clears the signed-in user's id from mutedBy on each of this
                                // user's buzzes, followed by a delayed reload of the list.
                                updateBuzzes(uObj, false, Configurations.BUZZ_MUTED_BY, 0, new ArrayList<>());

                                //Updating server
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("userId", uObj.getObjectId());
                                params.put("mutedBy", mutedArray);
                                ParseCloud.callFunctionInBackground("muteUnmuteUser", params, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object object, ParseException e) {
                                        if (e != null) {
                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            } else {
                                //if user was blocked by current
                                List<String> blockedArray = currentUser.getList(Configurations.USER_HAS_BLOCKED);
                                // Unblocking edits the signed-in user's own hasBlocked list, which
                                // is saved directly, unlike the follow and mute changes.
                                blockedArray.remove(uObj.getObjectId());
                                updateBuzzes(uObj, false, Configurations.BUZZ_BLOCKED_BY, 0, new ArrayList<>());

                                //saving to database
                                currentUser.put(Configurations.USER_HAS_BLOCKED, blockedArray);
                                // The confirmation alert waits for the save, and a failure shows
                                // the server message instead.
                                currentUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            Configurations.simpleAlert("You've just unblocked @" + uObj.getString(Configurations.USER_USERNAME), ctx);
                                        } else {
                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                //Logic for cell click
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the profile by username. isCurrentUser is passed as false for
                        // every row.
                        Intent gotoAccount = new Intent(ctx, Account.class);
                        Bundle extras = new Bundle();
                        extras.putString("uUsername", uObj.getString(Configurations.USER_USERNAME));
                        extras.putBoolean("isCurrentUser", false);
                        gotoAccount.putExtras(extras);
                        startActivity(gotoAccount);
                    }
                });

                return view;
            }
        }
        // Replacing the adapter makes the list redraw from the current usersArray.
        followListView.setAdapter (new ListAdapter(ctx));
    }

    //UPDATING SERVER
    void updateBuzzes (ParseUser userPointer, boolean isFMB, String columnName, int skip, List<ParseObject> utilityArray) {
        // Pages through every buzz whose user pointer is userPointer, 100 at a time, collecting
        // them in utilityArray across recursive calls. The skip parameter shadows the field, so
        // the followers offset is untouched. Example: 250 buzzes need calls at skip 0, 100 and
        // 200; the last returns 50, after which all 250 are edited.
        ParseUser currentUser = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
        query.whereEqualTo(Configurations.BUZZ_USER_POINTER, userPointer);
        query.setSkip(skip);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    utilityArray.addAll(objects);
                    if (objects.size() == 100) {
                        updateBuzzes (userPointer, isFMB, columnName, skip + 100, utilityArray);
                    } else {
                        for (int i = 0; i < utilityArray.size(); i++) {
                            ParseObject object = utilityArray.get(i);

                            //updating each Buzz's columnName array
                            List<String> columnList = object.getList(columnName);
                            // isFMB true adds the signed-in user's id to columnName on each buzz;
                            // false removes it.
                            if (isFMB) {
                                columnList.add(currentUser.getObjectId());
                            } else {
                                columnList.remove(currentUser.getObjectId());
                            }
                            object.put(columnName, columnList);
                            // Saves are fired without waiting. The reload below runs on a fixed 1
                            // s timer, not on their completion.
                            object.saveInBackground();

                            // Only the last buzz schedules the reload, so it runs once per update.
                            if (i == utilityArray.size() - 1) {
                                // The reload shows the HUD again and rebuilds the list from the
                                // server.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        recallQuery();
                                    }
                                }, 1000);
                            }
                        }
                    }
                } else {
                    Configurations.hideHUD ();
                    Configurations.simpleAlert (e.getMessage(), ctx);
                }
            }
        });
    }
    /**
     * Starting point of every load. It shows the HUD, resets paging and swaps in a new results
     * list before any query, so the list starts empty and callbacks from earlier loads see a
     * different list and stop.
     */
    void recallQuery () {
        Configurations.showHUD(ctx);
        skip = 0;
        usersArray = new ArrayList<>();
        if (!isMutedAccounts && !isBlockedAccounts) {
            queryFollowersFollowing ();
        } else {
            // Muted is checked before blocked, so if both flags are set the muted list loads.
            if (isMutedAccounts) {
                queryMuted ();
            } else {
                queryBlocked ();
            }
        }
    }
}
