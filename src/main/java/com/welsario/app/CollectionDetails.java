/*
 * Shows one collection fetched from the Parse backend by the objectID extra, with two tabs that
 * list either its non-draft buzzes or its members in a single ListView. recallQuery is the one
 * path for every reload: it detaches the adapter, swaps in fresh result lists and resets the
 * shared skip counter, then queryBuzzesOrMembers pages through results and the matching show
 * method sets a new adapter over them. Row controls change likes, rebuzzes, bookmarks, follows,
 * mutes, blocks and pins directly on the loaded objects and save them in the background.
 * updateBuzzes rewrites one author's buzzes after a follow, mute or block change and then reloads.
 */
package com.welsario.app;

import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.ActionSheet;
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface.ActionSheetCallBack;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

/**
 * Parse delivers its background callbacks on the main thread, so the callbacks below write to
 * fields and widgets with no locking. As the swipe layout's refresh listener, this activity sends
 * pull-to-refresh into the same recallQuery path that the tab buttons use.
 */
public class CollectionDetails extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    // WIDGETS
    TextView titleTxt;
    /**
     * A single list view serves both tabs. Whichever show method ran last owns it through the
     * adapter it set, and recallQuery clears that adapter before each reload.
     */
    ListView buzzesMembersListView;
    /**
     * joinEditButton gets its label and click handler only after both the collection and its owner
     * have been fetched. Until then it shows whatever the layout gives it and does nothing when
     * tapped.
     */
    Button joinEditButton, buzzesButton, membersButton, newBuzzButton, backButton;
    SwipeRefreshLayout refreshControl;

    /**
     * Kept as a field so the many anonymous listeners and callbacks can start activities and show
     * alerts without writing CollectionDetails.this.
     */
    Context ctx = this;

    // OTHER STUFF
    List<ParseObject> buzzesArray = new ArrayList<>();
    /**
     * Filled one fetched user at a time in the members tab. The current user is never added,
     * because the fetch loop skips that ID.
     */
    List<ParseUser> membersArray = new ArrayList<>();
    /**
     * Collects every page returned by updateBuzzes before any buzz is rewritten. Each caller
     * assigns a new empty list and sets skip to 0 first, so a run neither starts mid-list nor
     * rewrites buzzes left over from an earlier run.
     */
    List<ParseObject> utilityArray = new ArrayList<>();
    /**
     * Offset for paged queries, shared by queryBuzzesOrMembers and updateBuzzes. Each full page
     * adds 100. recallQuery and the follow, mute and block handlers set it back to 0 before they
     * start a run.
     */
    int skip = 0;
    /**
     * Starts as a pointer holding only the objectId from the intent and has field data only after
     * the fetch in onCreate returns. The membership toggle edits its member list and saves it.
     */
    ParseObject collObj;
    /**
     * Picks the branch queryBuzzesOrMembers runs: false loads buzzes, true loads members. Only the
     * two tab buttons change it, so the first load after onCreate always shows buzzes.
     */
    boolean isMembers = false;

    @Override
    protected void onStart() {
        super.onStart();

        // mustDismiss is a static flag on Configurations. This screen clears it before finishing,
        // so the first screen to start after the flag was set consumes it and later screens stay
        // open.
        if (Configurations.mustDismiss) {
            Configurations.mustDismiss = false;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_details);

        // Locks the screen to portrait. The layout and list are only laid out for that
        // orientation.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requireNonNull makes a theme without a support action bar fail here at once rather than
        // later. The bar is hidden because the layout draws its own title and back button.
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check. Older devices
            // keep the theme's status bar.
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        titleTxt = findViewById(R.id.cdTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);

        buzzesMembersListView = findViewById(R.id.cdBuzzesMembersListView);

        joinEditButton = findViewById(R.id.cdJoinEditButton);
        joinEditButton.setTypeface(Configurations.popBold);

        buzzesButton = findViewById(R.id.cdBuzzesButton);
        buzzesButton.setTypeface(Configurations.popBold);

        membersButton = findViewById(R.id.cdMembersButton);
        membersButton.setTypeface(Configurations.popBold);

        newBuzzButton = findViewById(R.id.cdNewBuzzButton);
        backButton = findViewById(R.id.cdBackButton);

        refreshControl = findViewById(R.id.refreshControl);
        refreshControl.setOnRefreshListener(this);

        // getExtras() is used without a null check, so the starting intent must carry a bundle
        // with the collection's objectId under the key objectID.
        String objectID = getIntent().getExtras().getString("objectID");
        collObj = ParseObject.createWithoutData(Configurations.COLLECTIONS_CLASS_NAME, objectID);
        // fetchIfNeededInBackground loads the pointer's fields. On success the title is set, the
        // owner check starts, the first load runs with isMembers still false, and only then are
        // the tab buttons wired. Until this callback returns, the Buzzes and Members buttons do
        // nothing.
        collObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // A fetch error goes to the else branch at the end. The screen then keeps an empty
                // title, an unlabelled join button and unwired tabs.
                if (e == null) {
                    ParseUser currentUser = ParseUser.getCurrentUser();

                    titleTxt.setText(collObj.getString(Configurations.COLLECTIONS_NAME));

                    // The owner field must be set, or requireNonNull throws. The owner is fetched
                    // before the join button gets a label because that label depends on comparing
                    // the owner's ID with the current user's.
                    Objects.requireNonNull(collObj.getParseUser(Configurations.COLLECTIONS_OWNER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(final ParseUser userPointer, ParseException error) {
                            // String.matches treats the current user's ID as a regular expression.
                            // For object IDs made only of letters and digits this acts as an exact
                            // comparison. The owner sees Edit. Anyone else sees Join or Unjoin,
                            // depending on whether their ID string is in the collection's member
                            // list.
                            if (error == null) {
                                // CHECK IF COLLECTION BELONGS TO CURRENT USER OR NOT
                                if (userPointer.getObjectId().matches(currentUser.getObjectId())) {
                                    // CURRENT USER - SHOW EDIT BUTTON
                                    joinEditButton.setText("Edit");
                                } else {
                                    // OTHER THAN CURRENT USER - MUST CHECK IF USER HAS ALREADY JOINED THE COLLECTION
                                    if (collObj.getList(Configurations.COLLECTIONS_MEMBERS).contains(currentUser.getObjectId())) {
                                        // YOU HAVE ALREADY JOINED - SHOW 'UNJOIN'
                                        joinEditButton.setText("Unjoin");
                                    } else {
                                        // YOU HAVEN'T JOINED YET - SHOW 'JOIN'
                                        joinEditButton.setText("Join");
                                    }
                                }

                                // The handler runs the owner check again and re-reads the member
                                // list at tap time instead of trusting the label. Repeated taps
                                // therefore toggle against the data currently on collObj.
                                joinEditButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // The same regex-based comparison as above. The owner goes
                                        // to CreateEditCollection with this collection's objectId
                                        // under the same objectID key this screen reads.
                                        if (userPointer.getObjectId().matches(currentUser.getObjectId())) {
                                            // EDIT THIS COLLECTION
                                            Intent intent = new Intent(ctx, CreateEditCollection.class);
                                            Bundle extras = new Bundle();
                                            extras.putString("objectID", collObj.getObjectId());
                                            intent.putExtras(extras);
                                            startActivity(intent);
                                        } else {
                                            // THIS COLLECTION DOESN'T BELONG TO YOU...
                                            List memArray = collObj.getList(Configurations.COLLECTIONS_MEMBERS);
                                            // unjoined records which way the toggle went, so the
                                            // save callback closes the screen only after the user
                                            // has left the collection. A join keeps the user on
                                            // this screen.
                                            boolean unjoined = false;

                                            // Example: member list [u1, u2] with current user u2.
                                            // u2 is removed, leaving [u1], and the label switches
                                            // to Join before the save is even sent.
                                            if (memArray.contains(currentUser.getObjectId())) {
                                                // UNJOIN THIS COLLECTION
                                                joinEditButton.setText("Join");
                                                memArray.remove(currentUser.getObjectId());
                                                unjoined = true;
                                            } else {
                                                // JOIN THIS COLLECTION
                                                joinEditButton.setText("Unjoin");
                                                memArray.add(currentUser.getObjectId());
                                            }

                                            // put stores the edited list on the collection object
                                            // so that saveInBackground sends it. Without put, the
                                            // changed field would not be part of the save.
                                            collObj.put(Configurations.COLLECTIONS_MEMBERS, memArray);
                                            // Java anonymous classes can capture only effectively
                                            // final locals, so the flag is copied before the save
                                            // callback uses it.
                                            final boolean finalUnjoined = unjoined;
                                            collObj.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException error) {
                                                    if (error == null) {
                                                        if (finalUnjoined) {
                                                            // Closes the screen only after the unjoin has been
                                                            // saved. A failed save never reaches this line.
                                                            finish();
                                                        }
                                                    } else {
                                                        // On failure the label has already been switched,
                                                        // and the alert is the only sign of it. The label is
                                                        // not changed back.
                                                        Configurations.simpleAlert(error.getMessage(), ctx);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                Configurations.simpleAlert(error.getMessage(), ctx);
                            }
                        }
                    });

                    // MAKE QUERY TO GET ALL THE SKRAWLLS SAVED IN THIS COLLECTION
                    recallQuery();

                    // BUZZES
                    buzzesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tab tap sets the mode, moves the underline drawable to the
                            // chosen tab and makes the new-buzz button visible for buzzes only. It
                            // then reloads from scratch through recallQuery, even if that tab was
                            // already showing.
                            isMembers = false;
                            buzzesButton.setBackgroundResource(R.drawable.bottom_line);
                            membersButton.setBackgroundColor(Color.TRANSPARENT);
                            newBuzzButton.setVisibility(View.VISIBLE);
                            recallQuery();
                        }
                    });

                    // MEMBERS
                    membersButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isMembers = true;
                            buzzesButton.setBackgroundColor(Color.TRANSPARENT);
                            membersButton.setBackgroundResource(R.drawable.bottom_line);
                            // INVISIBLE rather than GONE, so the hidden new-buzz button keeps its
                            // space and the header layout does not shift between tabs.
                            newBuzzButton.setVisibility(View.INVISIBLE);
                            recallQuery();
                        }
                    });

                } else {
                    // The collection fetch failed. Only an alert is shown, and the activity stays
                    // open with nothing loaded.
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });

        // NEW BUZZ
        newBuzzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PostBuzz is started with no extras here. The reply path further down passes an
                // objectID and isBuzzReply.
                startActivity(new Intent(ctx, PostBuzz.class));
            }
        });

        // BACK
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs one step of loading the current tab into the lists recallQuery prepared. It only
     * appends, so reach it through recallQuery, which supplies empty lists and skip at 0. In the
     * buzzes tab it calls itself once per further page.
     */
    void queryBuzzesOrMembers() {
        final ParseUser currentUser = ParseUser.getCurrentUser();

        // Single-element lists are what whereContainedIn and whereNotContainedIn take. Matched
        // against array columns, they keep buzzes filed in this collection and drop any the
        // current user has reported, muted or blocked.
        final List<String> currentUserArray = Collections.singletonList(currentUser.getObjectId());
        final List<String> collectionArray = Collections.singletonList(collObj.getObjectId());

        // Re-reads the stored preference on every load, using the current static value as the
        // default. A change made on another screen therefore takes effect at the next reload.
        Configurations.noMediaPreview = Configurations.PREFS.getBoolean("noMediaPreview", Configurations.noMediaPreview);
        if (!isMembers) {
            // FETCH ALL THE BUZZES INSIDE THIS COLLECTION
            ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
            query.whereContainedIn(Configurations.BUZZ_IN_COLLECTIONS, collectionArray);
            query.whereNotContainedIn(Configurations.BUZZ_REPORTED_BY, currentUserArray);
            query.whereNotContainedIn(Configurations.BUZZ_MUTED_BY, currentUserArray);
            query.whereNotContainedIn(Configurations.BUZZ_BLOCKED_BY, currentUserArray);
            // Drafts are excluded. setSkip uses the shared offset, so the n-th page, counting from
            // zero, starts at n × 100.
            query.whereEqualTo(Configurations.BUZZ_IS_DRAFT, false);
            query.setSkip(skip);
            // A RELOAD REPLACES buzzesArray, AND THEN THIS CHAIN STOPS
            final List<ParseObject> chainArray = buzzesArray;
            // Example: page two of the buzzes is in flight when the user taps Members. recallQuery
            // swaps in new lists, so when page two returns, chainArray no longer equals
            // buzzesArray and the callback returns without touching skip or the new lists.
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(final List<ParseObject> objects, ParseException error) {
                    if (chainArray != buzzesArray) { return; }
                    if (error == null) {
                        // The HUD is hidden as soon as any page arrives, before paging finishes.
                        // The call on the last page is then a second hide.
                        Configurations.hideHUD();
                        buzzesArray.addAll(objects);
                        // A full page of 100 means more may remain, so skip grows by 100 and the
                        // method calls itself. Example: 250 buzzes are read with skip at 0, 100
                        // and 200, and the last page of 50 ends the chain. Exactly 100 buzzes cost
                        // one extra query that returns nothing.
                        if (objects.size() == 100) {
                            skip = skip + 100;
                            queryBuzzesOrMembers();
                        } else {
                            Configurations.hideHUD();
                            // Runs once per finished chain, after every page has been appended.
                            // The adapter it sets reads all of buzzesArray.
                            showBuzzesInListView();

                            SharedPreferences appSharedPrefs = getApplicationContext().getSharedPreferences("WelsarioPref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                            // Reads a Wallet stored as JSON under the UserRoom key in the app's
                            // private preferences. Gson returns null when nothing is stored.
                            String walletJSON = appSharedPrefs.getString("UserRoom", null);

                            Gson gson = new Gson();
                            Wallet wallet = gson.fromJson(walletJSON, Wallet.class);

                            // Only a count above 2000 changes the wallet. setMsg receives the
                            // whole number of 2000s by integer division: 4500 buzzes gives 2, and
                            // exactly 2000 changes nothing.
                            if (buzzesArray.size() > 2000 && wallet != null) {
                                wallet.setMsg(buzzesArray.size() / 2000);
                            }

                            // The wallet is written back at the end of every completed buzz load,
                            // whether or not setMsg ran. apply writes the preferences
                            // asynchronously.
                            prefsEditor.putString("UserRoom", gson.toJson(wallet));
                            prefsEditor.apply();

                        }
                    } else {
                        Configurations.hideHUD();
                        // A failed page ends the chain. Rows from earlier pages stay in
                        // buzzesArray but no adapter is set for them, so the list stays empty.
                        Configurations.simpleAlert(error.getMessage(), ctx);
                    }
                }
            });
        } else {
            // FETCH ALL THE MEMBERS OF THIS COLLECTION
            List memberIds = collObj.getList(Configurations.COLLECTIONS_MEMBERS);
            // A RELOAD REPLACES membersArray, AND THEN THESE FETCHES ADD NOTHING
            final List<ParseUser> fetchArray = membersArray;
            // Starts one background fetch for each member ID except the current user's. Each fetch
            // that returns appends its user and rebuilds the adapter, so rows appear in arrival
            // order, not in member-list order. Fetches that return after a reload hit the identity
            // check and add nothing.
            for (int o = 0; o < memberIds.size(); o++) {
                if (!((String) memberIds.get(o)).matches(currentUser.getObjectId())) {
                    // The member list holds plain objectId strings. Each one is turned into a user
                    // pointer so its profile fields can be fetched.
                    final ParseUser uObj = (ParseUser) ParseUser.createWithoutData(Configurations.USER_CLASS_NAME, (String) memberIds.get(o));
                    uObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException error) {
                            if (fetchArray != membersArray) { return; }
                            if (error == null) {
                                membersArray.add(uObj);
                                // The adapter is rebuilt after every single arrival, so a
                                // collection with n other members sets n adapters, each one row
                                // longer than the last.
                                showMembersInListView();

                                Log.i(Configurations.TAG, "MEMBER: " + uObj.getString(Configurations.USER_USERNAME));
                            } else {
                                Configurations.hideHUD();
                                Configurations.simpleAlert(error.getMessage(), ctx);
                            }
                        }
                    });
                }
            }
            // The HUD is hidden right after the fetches start, without waiting for any of them. If
            // the only member is the current user, or the list is empty, no show call runs and the
            // list keeps no adapter.
            Configurations.hideHUD();
        }
    }

    /**
     * Sets a new adapter whose methods read the buzzesArray field when the list draws. That is why
     * it must be set only once a load has finished, and why recallQuery detaches it before
     * swapping lists. getView fills every widget of a row and wires all of that row's actions.
     */
    void showBuzzesInListView() {
        class ListAdapter extends BaseAdapter {

            private Context context;

            ListAdapter(Context aContext) {
                context = aContext;
            }

            @Override
            public int getCount() {
                // Reads the field at call time, not a copy made when the adapter was created.
                // Removing a buzz after a delete therefore shrinks the list without a new adapter.
                return buzzesArray.size();
            }

            @Override
            public Object getItem(int position) {
                return buzzesArray.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row IDs are just positions. They are not stable across reloads or deletes.
                return position;
            }

            @Override
            public View getView(final int position, View myView, ViewGroup parent) {

                View cellView = myView;
                // Recycled rows are reused as they are. Every widget that varies between buzzes
                // must therefore be set on each path below, or it will show values left over from
                // an earlier buzz.
                if (cellView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cellView = inflater.inflate(R.layout.cell_buzz, null);
                }

                // WIDGETS
                final CircleImageView avatarButton = cellView.findViewById(R.id.cbAvatarImg);
                ImageView verifiedBadge = cellView.findViewById(R.id.cbVerifiedBadge);
                TextView usernameTxt = cellView.findViewById(R.id.cbUsernameTxt);

                final ImageView playImg = cellView.findViewById(R.id.cbPlayImg);
                final TextView imagesTxt = cellView.findViewById(R.id.cbImagesTxt);
                imagesTxt.setTypeface(Configurations.popSemibold);

                final ImageView rebuzzIcon = cellView.findViewById(R.id.cbRebuzzIcon);

                final Button rebuzzedUserButton = cellView.findViewById(R.id.cbRebuzzedUserButton);
                rebuzzedUserButton.setTypeface(Configurations.popRegular);

                final Button rebuzzButton = cellView.findViewById(R.id.cbRebuzzButton);
                rebuzzButton.setTypeface(Configurations.popRegular);

                final TextView rebuzzesTxt = cellView.findViewById(R.id.cbRebuzzesTxt);
                rebuzzesTxt.setTypeface(Configurations.popRegular);

                Button replyButton = cellView.findViewById(R.id.cbReplyButton);

                TextView repliesTxt = cellView.findViewById(R.id.cbRepliesTxt);
                ImageView buttonShare = cellView.findViewById(R.id.buttonShare);

                repliesTxt.setTypeface(Configurations.popRegular);

                final Button likeButton = cellView.findViewById(R.id.cbLikeButton);
                final TextView likesTxt = cellView.findViewById(R.id.cbLikesTxt);
                likesTxt.setTypeface(Configurations.popRegular);

                final Button bookmarkButton = cellView.findViewById(R.id.cbBookmarkButton);

                Button optionsButton = cellView.findViewById(R.id.cbOptionsButton);

                ImageView verticalLine = cellView.findViewById(R.id.cbVerticalLine);
                // This list never draws the vertical connector line that the shared row layout
                // offers.
                verticalLine.setVisibility(View.INVISIBLE);

                AutoLinkTextView buzzTxt = cellView.findViewById(R.id.cbBuzzTxt);
                buzzTxt.setTypeface(Configurations.popRegular);

                // ALL POSSIBLE HASHTAGS, MENTIONS AND URLS WILL BE HIGHLIGHTED
                buzzTxt.addAutoLinkMode(AutoLinkMode.MODE_HASHTAG, AutoLinkMode.MODE_MENTION, AutoLinkMode.MODE_URL);
                // Hashtags, URLs and mentions all share one highlight color, so the three kinds
                // look the same in the text.
                buzzTxt.setHashtagModeColor(Color.parseColor(Configurations.HASHTAG_COLOR));
                buzzTxt.setUrlModeColor(Color.parseColor(Configurations.HASHTAG_COLOR));
                buzzTxt.setMentionModeColor(Color.parseColor(Configurations.HASHTAG_COLOR));

                final GifImageView buzzImgButton = cellView.findViewById(R.id.cbBuzzImg);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // setClipToOutline exists from API 21. It clips the image to the view's
                    // outline, so the media follows the background's shape.
                    buzzImgButton.setClipToOutline(true);
                }

                final RelativeLayout cellLayout = cellView.findViewById(R.id.cbCellLayout);

                // The row is tied to the buzz at this position, captured once for all the handlers
                // below.
                final ParseObject buzz = buzzesArray.get(position);
                final ParseUser currentUser = ParseUser.getCurrentUser();
                // THE ROW REMEMBERS ITS BUZZ, SO LATE CALLBACKS OF A RECYCLED ROW DO NOTHING
                cellLayout.setTag(buzz);
                // The author pointer must be set, or requireNonNull throws. Everything else in the
                // row waits for the author fetch: texts, counts, icons and all handlers. A row
                // whose author fetch fails keeps the contents it had before.
                Objects.requireNonNull(buzz.getParseUser(Configurations.BUZZ_USER_POINTER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(final ParseUser userPointer, ParseException error) {
                        // Compares against the tag set above. If this view has since been recycled
                        // for another buzz, the result belongs to an old position and is dropped.
                        if (cellLayout.getTag() != buzz) { return; }
                        if (error == null) {
                            // CHECK IF THIS BUZZ IS A REBUZZ OF SOME SORT
                            final List rebuzzArray = buzz.getList(Configurations.BUZZ_REBUZZED_BY);
                            // A non-empty rebuzzed-by list makes the row show the last ID in it.
                            // Example: [u3, u7] looks up the user with objectId u7, and the label
                            // reads that username followed by Rebuzzed.
                            if (rebuzzArray.size() != 0) {

                                String userObjectID = (String) rebuzzArray.get(rebuzzArray.size() - 1);
                                ParseQuery<ParseUser> usrQuery = ParseQuery.getQuery(Configurations.USER_CLASS_NAME);
                                usrQuery.whereEqualTo("objectId", userObjectID);
                                usrQuery.findInBackground(new FindCallback<ParseUser>() {
                                    @Override
                                    public void done(List<ParseUser> objects, ParseException error) {
                                        if (cellLayout.getTag() != buzz) { return; }
                                        if (error == null) {
                                            // An empty result leaves the label and icon as they
                                            // were. The button is enabled only when a user was
                                            // found.
                                            if (objects.size() != 0) {
                                                ParseUser uObj = objects.get(0);
                                                rebuzzedUserButton.setText(uObj.getString(Configurations.USER_USERNAME) + " Rebuzzed");
                                                rebuzzIcon.setImageResource(R.drawable.rebuzzed_butt);
                                                rebuzzIcon.setVisibility(View.VISIBLE);
                                                rebuzzedUserButton.setEnabled(true);
                                            }
                                        } else {
                                            Configurations.simpleAlert(error.getMessage(), ctx);
                                        }
                                    }
                                });
                            } else {
                                // Clears the rebuzz label and disables the button, so a recycled
                                // row cannot open a profile taken from an earlier buzz's label.
                                rebuzzIcon.setVisibility(View.INVISIBLE);
                                rebuzzedUserButton.setText("");
                                rebuzzedUserButton.setEnabled(false);
                            }

                            // CHECK IF IS A REPLY TO ANOTHER BUZZ
                            if (buzz.get(Configurations.BUZZ_REPLY_TO) != null) {
                                // Replies hide the rebuzz and reply controls. The parent and then
                                // its author are fetched in two steps to build a "Replied to
                                // @author" label, and only the inner step checks the row tag.
                                rebuzzButton.setVisibility(View.INVISIBLE);
                                rebuzzesTxt.setVisibility(View.INVISIBLE);
                                replyButton.setVisibility(View.INVISIBLE);
                                repliesTxt.setVisibility(View.INVISIBLE);

                                Objects.requireNonNull(buzz.getParseObject(Configurations.BUZZ_REPLY_TO)).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(final ParseObject object, ParseException error) {
                                        if (error == null) {
                                            Objects.requireNonNull(object.getParseUser(Configurations.BUZZ_USER_POINTER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                                @Override
                                                public void done(ParseUser userPointer, ParseException error) {
                                                    if (cellLayout.getTag() != buzz) { return; }
                                                    if (error == null) {
                                                        rebuzzedUserButton.setText("Replied to @" + userPointer.getString(Configurations.USER_USERNAME));
                                                        rebuzzIcon.setImageResource(R.drawable.reply_butt_full);
                                                        rebuzzIcon.setVisibility(View.VISIBLE);

                                                        // Kept disabled because the label-splitting profile
                                                        // handler would read "Replied", not a username.
                                                        rebuzzedUserButton.setEnabled(false);
                                                    } else {
                                                        Configurations.simpleAlert(error.getMessage(), ctx);
                                                    }
                                                }
                                            });
                                        } else {
                                            Configurations.simpleAlert(error.getMessage(), ctx);
                                        }
                                    }
                                });
                            } else {
                                // Restores the controls that a recycled reply row may have hidden.
                                rebuzzButton.setVisibility(View.VISIBLE);
                                rebuzzesTxt.setVisibility(View.VISIBLE);
                                replyButton.setVisibility(View.VISIBLE);
                                repliesTxt.setVisibility(View.VISIBLE);
                            }

                            buzzTxt.setAutoLinkText(buzz.getString(Configurations.BUZZ_TEXT));
                            buzzTxt.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                                @Override
                                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                                    String theMode = autoLinkMode.toString();
                                    // Spaces are stripped from the match before it is used as a
                                    // search term, a username or a URL.
                                    matchedText = matchedText.replace(" ", "");
                                    // Compares the mode's string form using regex matching.
                                    // Hashtag opens search with the tag text, Mention looks up the
                                    // user, and any other mode is handled as a URL.
                                    if (theMode.matches("Hashtag")) {
                                        // Go to Search screen
                                        Intent intent = new Intent(ctx, SearchesScreen.class);
                                        Bundle extras = new Bundle();
                                        extras.putString("searchStr", matchedText);
                                        intent.putExtras(extras);
                                        startActivity(intent);
                                    } else if (theMode.matches("Mention")) {
                                        // Go to User profile
                                        final String theUsername = matchedText.replace("@", "");

                                        // The leading @ has already been removed, so "@alice" is
                                        // searched as alice. Only an exact username match opens a
                                        // profile.
                                        ParseQuery<ParseUser> query = ParseUser.getQuery();
                                        query.whereEqualTo(Configurations.USER_USERNAME, theUsername);
                                        query.findInBackground(new FindCallback<ParseUser>() {
                                            public void done(List<ParseUser> objects, ParseException error) {
                                                if (error == null) {
                                                    if (objects.size() != 0) {
                                                        // SUCCESS
                                                        Intent intent = new Intent(ctx, Account.class);
                                                        Bundle extras = new Bundle();
                                                        // isCurrentUser is added only when the tapped name
                                                        // matches the current user's username, which is used
                                                        // here as a regex pattern. Account then gets the
                                                        // flag alongside the username.
                                                        if (theUsername.matches(Objects.requireNonNull(currentUser.getString(Configurations.USER_USERNAME)))) {
                                                            extras.putBoolean("isCurrentUser", true);
                                                        }
                                                        extras.putString("uUsername", theUsername);
                                                        intent.putExtras(extras);
                                                        startActivity(intent);
                                                    } else {
                                                        Configurations.simpleAlert("A User with this @username does not exist.", ctx);
                                                    }
                                                } else {
                                                    Configurations.simpleAlert(error.getMessage(), ctx);
                                                }
                                            }
                                        });
                                    } else {
                                        if (!matchedText.startsWith("http://") && !matchedText.startsWith("https://")) {
                                            Configurations.simpleAlert("This URL has an invalid format.", ctx);
                                        } else {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(matchedText)));
                                        }
                                    }
                                }
                            });

                            // MEDIA CONTENT
                            if (buzz.getBoolean(Configurations.BUZZ_HAS_MEDIA)) {
                                // An image takes precedence over a GIF name. A buzz flagged as
                                // having media but holding neither falls through both checks and
                                // keeps the recycled media views.
                                if (buzz.get(Configurations.BUZZ_IMAGE1) != null) {
                                    buzzImgButton.setVisibility(View.VISIBLE);
                                    if (!Configurations.noMediaPreview) {
                                        // let's show the media
                                        Configurations.getParseImage(buzz, Configurations.BUZZ_IMAGE1, buzzImgButton);

                                        // The first image is shown, and the overlay counts the
                                        // others. Example: images = 3 gives "+2". A single image
                                        // hides the overlay.
                                        int images = buzz.getInt(Configurations.BUZZ_IMAGES);
                                        if (images > 1) {
                                            imagesTxt.setVisibility(View.VISIBLE);
                                            imagesTxt.setText("+" + (images - 1));
                                            imagesTxt.setTextColor(Color.WHITE);
                                        } else {
                                            imagesTxt.setVisibility(View.INVISIBLE);
                                        }

                                        // The play icon marks a video. Videos still show their
                                        // first image as the still.
                                        if (buzz.get(Configurations.BUZZ_VIDEO) != null) {
                                            playImg.setVisibility(View.VISIBLE);
                                        } else {
                                            playImg.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        // here, we don't need to show the media
                                        playImg.setVisibility(View.INVISIBLE);
                                        // With previews turned off, the image view stays visible
                                        // and tappable, so the media screen still opens from it,
                                        // while the overlay says See Media in the main color.
                                        buzzImgButton.setBackgroundColor(Color.TRANSPARENT);
                                        imagesTxt.setVisibility(View.VISIBLE);
                                        imagesTxt.setText("See Media");
                                        imagesTxt.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));
                                        imagesTxt.setTypeface(Configurations.popRegular);
                                    }
                                } else if (buzz.get(Configurations.BUZZ_GIF_NAME) != null) {
                                    buzzImgButton.setVisibility(View.VISIBLE);
                                    playImg.setVisibility(View.INVISIBLE);
                                    imagesTxt.setVisibility(View.INVISIBLE);

                                    if (!Configurations.noMediaPreview) {
                                        // let's show the GIF
                                        String gifName = buzz.getString(Configurations.BUZZ_GIF_NAME);
                                        // The GIF is a bundled drawable looked up by its stored
                                        // name. getIdentifier returns 0 when no drawable has that
                                        // name.
                                        int id = getResources().getIdentifier(gifName, "drawable", getPackageName());
                                        Glide.with(ctx).load(id).centerCrop().into(buzzImgButton);
                                    } else {
                                        // here, we don't need to show the GIF image
                                        playImg.setVisibility(View.INVISIBLE);
                                        buzzImgButton.setBackgroundColor(Color.TRANSPARENT);
                                        imagesTxt.setVisibility(View.VISIBLE);
                                        imagesTxt.setText("See Media");
                                        imagesTxt.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));
                                        imagesTxt.setTypeface(Configurations.popRegular);
                                    }
                                }
                            } else {
                                // With no media, GONE removes the media views from the layout so
                                // the row collapses, and the text is set to size 15. This size is
                                // not reset on the media paths.
                                buzzTxt.setTextSize(15);
                                buzzImgButton.setVisibility(View.GONE);
                                playImg.setVisibility(View.GONE);
                                imagesTxt.setVisibility(View.GONE);
                            }

                            // The avatar image is loaded into the avatar button from the author's
                            // avatar field.
                            Configurations.getParseImage(userPointer, Configurations.USER_AVATAR, avatarButton);

                            // htmlEncode escapes the name and mention before they go into the HTML
                            // string, so characters such as < or & show as text. String.valueOf
                            // turns a missing full name into the word null.
                            String fullname = TextUtils.htmlEncode(String.valueOf(userPointer.getString(Configurations.USER_FULLNAME)));
                            String mention = TextUtils.htmlEncode("@" + userPointer.getString(Configurations.USER_USERNAME));
                            // Bold full name, then the gray @username and a relative age built
                            // from the buzz's createdAt, separated by a bullet.
                            String usernameHtml = "<strong>" + fullname + "</strong> <span><font color='#687683'>" + mention + " • " + Configurations.timeAgoSinceDate(buzz.getCreatedAt()) + "</font></span>";
                            usernameTxt.setText(Html.fromHtml(usernameHtml));

                            // VERIFIED BADGE
                            if (userPointer.getBoolean(Configurations.USER_IS_VERIFIED)) {
                                verifiedBadge.setVisibility(View.VISIBLE);
                            } else {
                                verifiedBadge.setVisibility(View.INVISIBLE);
                            }

                            // REBUZZES
                            int rebuzzes = buzz.getInt(Configurations.BUZZ_REBUZZES);
                            // roundLargeNumber shortens the stored count for display. The like
                            // count below uses the same helper.
                            rebuzzesTxt.setText(Configurations.roundLargeNumber(rebuzzes));
                            // Uses rebuzzArray as it was when the row was drawn. The rebuzz
                            // handler re-reads the list at tap time.
                            if (rebuzzArray.contains(currentUser.getObjectId())) {
                                rebuzzButton.setBackgroundResource(R.drawable.rebuzzed_butt);
                            } else {
                                rebuzzButton.setBackgroundResource(R.drawable.rebuzz_butt);
                            }

                            // REPLIES
                            int replies = buzz.getInt(Configurations.BUZZ_REPLIES);
                            repliesTxt.setText(Configurations.roundLargeNumber(replies));

                            // LIKES
                            int likes = buzz.getInt(Configurations.BUZZ_LIKES);
                            likesTxt.setText(Configurations.roundLargeNumber(likes));
                            // The liked-by list holds user objectId strings. The icon reflects
                            // whether the current user's ID is in it.
                            if (buzz.getList(Configurations.BUZZ_LIKED_BY).contains(currentUser.getObjectId())) {
                                likeButton.setBackgroundResource(R.drawable.like_icon);
                            } else {
                                likeButton.setBackgroundResource(R.drawable.like_butt);
                            }

                            // BOOKMARKS
                            if (buzz.getList(Configurations.BUZZ_BOOKMARKED_BY).contains(currentUser.getObjectId())) {
                                // Bookmarks change only the icon. No bookmark count is shown.
                                bookmarkButton.setBackgroundResource(R.drawable.bookmarked_butt);
                            } else {
                                bookmarkButton.setBackgroundResource(R.drawable.bookmark_butt);
                            }

                            // SHARE BUZZ
                            buttonShare.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Builds a plain-text share from the buzz text plus a fixed
                                    // second line, and lets the system chooser pick the target
                                    // app.
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    String theMess = buzz.getString(Configurations.BUZZ_TEXT) + "\nlinks.example/app";
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, theMess);
                                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                                }
                            });

                            // CHECK USER
                            rebuzzedUserButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Takes the first space-separated word of the label: "alice
                                    // Rebuzzed" gives alice. The button is disabled for replies
                                    // and for buzzes without rebuzzers, so this normally runs on
                                    // the Rebuzzed label.
                                    String uName = Arrays.asList(rebuzzedUserButton.getText().toString().split(" ")).get(0);
                                    Intent intent = new Intent(ctx, Account.class);
                                    Bundle extras = new Bundle();
                                    if (uName.matches(Objects.requireNonNull(currentUser.getString(Configurations.USER_USERNAME)))) {
                                        extras.putBoolean("isCurrentUser", true);
                                    }
                                    extras.putString("uUsername", uName);
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                }
                            });

                            // WATCH MEDIA (IF ANY)
                            buzzImgButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Routing follows the same order as the drawing above. An
                                    // image with a video opens WatchVideo with objectID. An image
                                    // alone opens the image preview with buzzObjectID. A GIF opens
                                    // the same preview. Anything else does nothing.
                                    if (buzz.get(Configurations.BUZZ_IMAGE1) != null) {
                                        if (buzz.get(Configurations.BUZZ_VIDEO) != null) {
                                            // go to Watch video screen
                                            Intent intent = new Intent(ctx, WatchVideo.class);
                                            Bundle extras = new Bundle();
                                            extras.putString("objectID", buzz.getObjectId());
                                            intent.putExtras(extras);
                                            startActivity(intent);
                                        } else {
                                            // go to Images preview screen
                                            Intent intent = new Intent(ctx, ImagesPeview.class);
                                            Bundle extras = new Bundle();
                                            extras.putString("buzzObjectID", buzz.getObjectId());
                                            intent.putExtras(extras);
                                            startActivity(intent);
                                        }
                                    } else if (buzz.get(Configurations.BUZZ_GIF_NAME) != null) {
                                        // go to Images preview screen
                                        Intent intent = new Intent(ctx, ImagesPeview.class);
                                        Bundle extras = new Bundle();
                                        extras.putString("buzzObjectID", buzz.getObjectId());
                                        intent.putExtras(extras);
                                        startActivity(intent);
                                    }
                                }
                            });

                            // REBUZZ BUTTON PRESSED
                            rebuzzButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Toggles on whether the current user's ID is in the list at
                                    // tap time, not on the icon, so repeated taps alternate.
                                    List rebuzzers = buzz.getList(Configurations.BUZZ_REBUZZED_BY);
                                    if (rebuzzers.contains(currentUser.getObjectId())) {
                                        // REMOVE REBUZZ
                                        rebuzzers.remove(currentUser.getObjectId());
                                        buzz.put(Configurations.BUZZ_REBUZZED_BY, rebuzzers);
                                        // increment changes the local value right away, so getInt
                                        // below shows the new count before the save completes. The
                                        // save has no callback, so a failure is not reported.
                                        buzz.increment(Configurations.BUZZ_REBUZZES, -1);
                                        buzz.saveInBackground();

                                        rebuzzButton.setBackgroundResource(R.drawable.rebuzz_butt);

                                        int rebuzzCount = buzz.getInt(Configurations.BUZZ_REBUZZES);
                                        rebuzzesTxt.setText(Configurations.roundLargeNumber(rebuzzCount));
                                    } else {
                                        // ADD REBUZZ
                                        rebuzzers.add(currentUser.getObjectId());
                                        buzz.put(Configurations.BUZZ_REBUZZED_BY, rebuzzers);
                                        buzz.increment(Configurations.BUZZ_REBUZZES, 1);
                                        buzz.saveInBackground();

                                        rebuzzButton.setBackgroundResource(R.drawable.rebuzzed_butt);

                                        int rebuzzCount = buzz.getInt(Configurations.BUZZ_REBUZZES);
                                        rebuzzesTxt.setText(Configurations.roundLargeNumber(rebuzzCount));

                                        // Only adding a rebuzz sends a push to the buzz's author.
                                        // Removing one is silent.
                                        String pushMess = currentUser.getString(Configurations.USER_FULLNAME) + " reskralled your Skrall:\n" + buzz.getString(Configurations.BUZZ_TEXT);
                                        Configurations.sendPushNotification(buzz, Configurations.BUZZ_USER_POINTER, pushMess, "reskrall", ctx);
                                    }
                                }
                            });

                            // POST A REPLY
                            replyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ctx, PostBuzz.class);
                                    Bundle extras = new Bundle();
                                    extras.putString("objectID", buzz.getObjectId());
                                    extras.putBoolean("isBuzzReply", true);
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                }
                            });

                            // LIKE/UNLIKE BUZZ
                            likeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Same toggle pattern as rebuzz: the list is edited, the
                                    // counter incremented by ±1, the save sent without a callback,
                                    // and the icon and count updated from local values.
                                    List likeArray = buzz.getList(Configurations.BUZZ_LIKED_BY);
                                    if (likeArray.contains(currentUser.getObjectId())) {
                                        // UNLIKE CURRENT BUZZ
                                        likeArray.remove(currentUser.getObjectId());
                                        buzz.put(Configurations.BUZZ_LIKED_BY, likeArray);
                                        buzz.increment(Configurations.BUZZ_LIKES, -1);
                                        buzz.saveInBackground();

                                        likeButton.setBackgroundResource(R.drawable.like_butt);

                                        int likeCount = buzz.getInt(Configurations.BUZZ_LIKES);
                                        likesTxt.setText(Configurations.roundLargeNumber(likeCount));
                                    } else {
                                        // LIKE CURRENT BUZZ
                                        likeArray.add(currentUser.getObjectId());
                                        buzz.put(Configurations.BUZZ_LIKED_BY, likeArray);
                                        buzz.increment(Configurations.BUZZ_LIKES, 1);
                                        buzz.saveInBackground();

                                        likeButton.setBackgroundResource(R.drawable.like_icon);

                                        int likeCount = buzz.getInt(Configurations.BUZZ_LIKES);
                                        likesTxt.setText(Configurations.roundLargeNumber(likeCount));

                                        String pushMess = currentUser.getString(Configurations.USER_FULLNAME) + " liked your Buzz\n" + buzz.getString(Configurations.BUZZ_TEXT);
                                        // Likes, like adding rebuzzes, notify the author through
                                        // Configurations.sendPushNotification, using the buzz's
                                        // author pointer.
                                        Configurations.sendPushNotification(buzz, Configurations.BUZZ_USER_POINTER, pushMess, "like", ctx);
                                    }
                                }
                            });

                            // VISIT USER PROFILE
                            avatarButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens Account for this row's author. isCurrentUser is set
                                    // when the author's username matches the current user's.
                                    String uName = userPointer.getString(Configurations.USER_USERNAME);
                                    Intent intent = new Intent(ctx, Account.class);
                                    Bundle extras = new Bundle();
                                    if (uName.matches(Objects.requireNonNull(currentUser.getString(Configurations.USER_USERNAME)))) {
                                        extras.putBoolean("isCurrentUser", true);
                                    }
                                    extras.putString("uUsername", uName);
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                }
                            });

                            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Bookmarks are stored as user IDs on the buzz itself, with no
                                    // counter. The toggle is saved without a callback.
                                    List bookmArray = buzz.getList(Configurations.BUZZ_BOOKMARKED_BY);
                                    if (bookmArray.contains(currentUser.getObjectId())) {
                                        // REMOVE FROM BOOKMARKS
                                        bookmArray.remove(currentUser.getObjectId());
                                        buzz.put(Configurations.BUZZ_BOOKMARKED_BY, bookmArray);
                                        buzz.saveInBackground();

                                        bookmarkButton.setBackgroundResource(R.drawable.bookmark_butt);
                                    } else {
                                        // ADD TO BOOKMARKS
                                        bookmArray.add(currentUser.getObjectId());
                                        buzz.put(Configurations.BUZZ_BOOKMARKED_BY, bookmArray);
                                        buzz.saveInBackground();

                                        bookmarkButton.setBackgroundResource(R.drawable.bookmarked_butt);
                                    }
                                }
                            });

                            optionsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // followedBy and mutedBy are read from the author object as
                                    // fetched when the row was drawn. The menu labels and the
                                    // later toggles both use those lists.
                                    List followedBy = userPointer.getList(Configurations.USER_FOLLOWED_BY);
                                    Log.i(Configurations.TAG, "FOLLOWED BY - USER: " + followedBy);
                                    String followText;
                                    if (followedBy.contains(currentUser.getObjectId())) {
                                        // TEXT MUST BE - UNFOLLOW @
                                        followText = "Unfollow @" + userPointer.getString(Configurations.USER_USERNAME);
                                    } else {
                                        // TEXT MUST BE - FOLLOW @
                                        followText = "Follow @" + userPointer.getString(Configurations.USER_USERNAME);
                                    }

                                    List mutedBy = userPointer.getList(Configurations.USER_MUTED_BY);
                                    Log.i(Configurations.TAG, "MUTED BY: " + mutedBy);
                                    String muteText;
                                    if (mutedBy.contains(currentUser.getObjectId())) {
                                        // TEXT MUST BE - UNMUTE @
                                        muteText = "Unmute @" + userPointer.getString(Configurations.USER_USERNAME);
                                    } else {
                                        // TEXT MUST BE - MUTE @
                                        muteText = "Mute @" + userPointer.getString(Configurations.USER_USERNAME);
                                    }

                                    // Blocks live on the current user's list of blocked IDs,
                                    // unlike follows and mutes, which live on the author.
                                    List hasBlocked = currentUser.getList(Configurations.USER_HAS_BLOCKED);
                                    Log.i(Configurations.TAG, "HAS BLOCKED: " + hasBlocked);
                                    String blockText;
                                    if (hasBlocked.contains(userPointer.getObjectId())) {
                                        // TEXT MUST BE - UNBLOCK @
                                        blockText = "Unblock @" + userPointer.getString(Configurations.USER_USERNAME);
                                    } else {
                                        // TEXT MUST BE - BLOCK @
                                        blockText = "Block @" + userPointer.getString(Configurations.USER_USERNAME);
                                    }

                                    // CHECK IF CURRENT USER IS THE SAME
                                    final List<String> options;
                                    // Other people's buzzes get four options. The index the sheet
                                    // returns matches their order: 0 follow, 1 mute, 2 block, 3
                                    // report.
                                    if (!userPointer.getObjectId().matches(currentUser.getObjectId())) {
                                        options = new ArrayList<>();
                                        options.add(followText);
                                        options.add(muteText);
                                        options.add(blockText);
                                        options.add("Report this Buzz");

                                        new ActionSheet(ctx, options)
                                                .setTitle("Select option")
                                                .setCancelTitle("Cancel")
                                                .setColorTitle(Color.parseColor(Configurations.DARK_GREY))
                                                .setColorTitleCancel(Color.parseColor(Configurations.MAIN_COLOR))
                                                .setColorData(Color.parseColor(Configurations.DARK_GREY))
                                                .create(new ActionSheetCallBack() {
                                                    @Override
                                                    public void data(String data, int which) {
                                                        switch (which) {
                                                            case 0:
                                                                // FOLLOW - UNFOLLOW USER
                                                                skip = 0;
                                                                // Each moderation case resets skip and utilityArray
                                                                // before calling updateBuzzes, which pages from skip
                                                                // and appends to utilityArray. Without the reset, a
                                                                // run would start mid-list or rewrite buzzes left
                                                                // from an earlier run.
                                                                utilityArray = new ArrayList<>();

                                                                String alertMess;
                                                                if (followedBy.contains(currentUser.getObjectId())) {
                                                                    // UNFOLLOW USER
                                                                    followedBy.remove(currentUser.getObjectId());
                                                                    alertMess = "You've just unfollowed @" + userPointer.getString(Configurations.USER_USERNAME);

                                                                    // Removes the current user's ID from the followed-by
                                                                    // column on every buzz by this author, then reloads
                                                                    // the list one second after the last save is queued.
                                                                    updateBuzzes(userPointer, false, Configurations.BUZZ_FOLLOWED_BY);

                                                                    // REMOVE ALSO FROM CURRENT USER
                                                                    List isFollowing = currentUser.getList(Configurations.USER_IS_FOLLOWING);
                                                                    isFollowing.remove(userPointer.getObjectId());
                                                                    // The current user's following list is kept in step
                                                                    // with the author's followed-by list and saved
                                                                    // without a callback.
                                                                    currentUser.put(Configurations.USER_IS_FOLLOWING, isFollowing);
                                                                    currentUser.saveInBackground();
                                                                } else {
                                                                    // FOLLOW USER
                                                                    followedBy.add(currentUser.getObjectId());
                                                                    alertMess = "You've just followed @" + userPointer.getString(Configurations.USER_USERNAME);

                                                                    updateBuzzes(userPointer, true, Configurations.BUZZ_FOLLOWED_BY);

                                                                    // ADD ALSO TO CURRENT USER
                                                                    List isFollowing = currentUser.getList(Configurations.USER_IS_FOLLOWING);
                                                                    isFollowing.add(userPointer.getObjectId());
                                                                    currentUser.put(Configurations.USER_IS_FOLLOWING, isFollowing);
                                                                    currentUser.saveInBackground();

                                                                    String pushMess = currentUser.getString(Configurations.USER_FULLNAME) + " started following you";
                                                                    // Only a new follow sends a push. Unfollowing is
                                                                    // silent.
                                                                    Configurations.sendPushNotification(buzz, Configurations.BUZZ_USER_POINTER, pushMess, "follow", ctx);
                                                                }

                                                                // The author object is not saved here. The edited
                                                                // followedBy list and the author's ID reach the
                                                                // server only through the followUnfollowUser cloud
                                                                // function, and the confirmation alert shows only
                                                                // after that call succeeds.
                                                                HashMap<String, Object> userParams = new HashMap<>();
                                                                userParams.put("userId", userPointer.getObjectId());
                                                                userParams.put("followedBy", followedBy);

                                                                final String finalAlertMess = alertMess;
                                                                ParseCloud.callFunctionInBackground("followUnfollowUser", userParams, new FunctionCallback<Object>() {
                                                                    @Override
                                                                    public void done(Object object, ParseException error) {
                                                                        if (error == null) {
                                                                            Configurations.simpleAlert(finalAlertMess, ctx);
                                                                        } else {
                                                                            Configurations.simpleAlert(error.getMessage(), ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                            case 1:
                                                                // MUTE - UNMUTE USER
                                                                skip = 0;
                                                                utilityArray = new ArrayList<>();

                                                                String muteAlertMess;
                                                                if (mutedBy.contains(currentUser.getObjectId())) {
                                                                    // UNMUTE USER
                                                                    mutedBy.remove(currentUser.getObjectId());
                                                                    muteAlertMess = "You've just unmuted @" + userPointer.getString(Configurations.USER_USERNAME);

                                                                    // Mutes change the author's mutedBy list and the
                                                                    // muted-by column on each of the author's buzzes.
                                                                    // That column is one of the filters the buzz query
                                                                    // uses.
                                                                    updateBuzzes(userPointer, false, Configurations.BUZZ_MUTED_BY);
                                                                } else {
                                                                    // MUTE USER
                                                                    mutedBy.add(currentUser.getObjectId());
                                                                    muteAlertMess = "You've just muted @" + userPointer.getString(Configurations.USER_USERNAME)
                                                                            + ". You won't see @" + userPointer.getString(Configurations.USER_USERNAME)
                                                                            + "'s Welsario in your timeline and they won't know they've been muted";

                                                                    updateBuzzes(userPointer, true, Configurations.BUZZ_MUTED_BY);
                                                                }

                                                                // As with follows, the edited mutedBy list is sent
                                                                // through the muteUnmuteUser cloud function rather
                                                                // than saved on the author object.
                                                                HashMap<String, Object> muteParams = new HashMap<>();
                                                                muteParams.put("userId", userPointer.getObjectId());
                                                                muteParams.put("mutedBy", mutedBy);

                                                                final String finalMuteAlertMess = muteAlertMess;
                                                                ParseCloud.callFunctionInBackground("muteUnmuteUser", muteParams, new FunctionCallback<Object>() {
                                                                    @Override
                                                                    public void done(Object object, ParseException error) {
                                                                        if (error == null) {
                                                                            Configurations.simpleAlert(finalMuteAlertMess, ctx);
                                                                        } else {
                                                                            Configurations.simpleAlert(error.getMessage(), ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                            case 2:
                                                                // BLOCK - UNBLOCK USER
                                                                skip = 0;
                                                                utilityArray = new ArrayList<>();

                                                                String blockAlertMess;
                                                                if (hasBlocked.contains(userPointer.getObjectId())) {
                                                                    // UNBLOCK USER
                                                                    hasBlocked.remove(userPointer.getObjectId());
                                                                    blockAlertMess = "You've just unblocked @" + userPointer.getString(Configurations.USER_USERNAME);

                                                                    updateBuzzes(userPointer, false, Configurations.BUZZ_BLOCKED_BY);
                                                                } else {
                                                                    // BLOCK USER
                                                                    hasBlocked.add(userPointer.getObjectId());
                                                                    blockAlertMess = "You've just blocked @" + userPointer.getString(Configurations.USER_USERNAME) + ", which will no longer be able to follow or message you.";

                                                                    updateBuzzes(userPointer, true, Configurations.BUZZ_BLOCKED_BY);
                                                                }

                                                                // The block list is saved on the current user with a
                                                                // callback, so the alert confirms the save.
                                                                // updateBuzzes above has already started rewriting
                                                                // the author's buzzes.
                                                                currentUser.put(Configurations.USER_HAS_BLOCKED, hasBlocked);

                                                                final String finalBlockAlertMess = blockAlertMess;
                                                                currentUser.saveInBackground(new SaveCallback() {
                                                                    @Override
                                                                    public void done(ParseException error) {
                                                                        if (error == null) {
                                                                            // SUCCESS
                                                                            Configurations.simpleAlert(finalBlockAlertMess, ctx);
                                                                        } else {
                                                                            Configurations.simpleAlert(error.getMessage(), ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                            case 3:
                                                                // REPORT BUZZ
                                                                Intent intent = new Intent(ctx, ReportIssue.class);
                                                                // ReportIssue receives the buzz's objectId along
                                                                // with isReportingBuzz so it knows the report is
                                                                // about a buzz.
                                                                Bundle extras = new Bundle();
                                                                extras.putString("objectID", buzz.getObjectId());
                                                                extras.putBoolean("isReportingBuzz", true);
                                                                intent.putExtras(extras);
                                                                startActivity(intent);
                                                                break;
                                                        }
                                                    }
                                                });
                                    } else {
                                        // THIS IS THE CURRENT USER - DELETE BUZZ - PIN TO PROFILE
                                        final boolean isPinned = buzz.getBoolean(Configurations.BUZZ_IS_PINNED);
                                        // The current user's own buzz gets a two-item menu: index
                                        // 0 deletes it and index 1 toggles the pin. The label
                                        // depends on the pinned flag read when the menu opens.
                                        String pinnedText;
                                        if (!isPinned) {
                                            pinnedText = "Pin Welsario to your Profile";
                                        } else {
                                            pinnedText = "Unpin Welsario from your Profile";
                                        }

                                        options = new ArrayList<>();
                                        options.add("Delete Welsario");
                                        options.add(pinnedText);

                                        new ActionSheet(ctx, options)
                                                .setTitle("Select option")
                                                .setCancelTitle("Cancel")
                                                .setColorTitle(Color.parseColor(Configurations.DARK_GREY))
                                                .setColorTitleCancel(Color.parseColor(Configurations.MAIN_COLOR))
                                                .setColorData(Color.parseColor(Configurations.DARK_GREY))
                                                .create(new ActionSheetCallBack() {
                                                    @Override
                                                    public void data(String data, int which) {
                                                        switch (which) {
                                                            case 0:
                                                                // DELETE BUZZ
                                                                AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                                                                // setCancelable(false) stops back presses and
                                                                // outside taps from closing the dialog. Only the
                                                                // Delete and Cancel buttons close it, and Cancel
                                                                // does nothing else.
                                                                alert.setMessage("Are you sure you want to delete this Buzz?").setTitle(R.string.app_name)
                                                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                buzz.deleteInBackground(new DeleteCallback() {
                                                                                    @Override
                                                                                    public void done(ParseException error) {
                                                                                        if (error == null) {
                                                                                            // BUZZ DELETED SUCCESSFULLY
                                                                                            buzzesArray.remove(position);
                                                                                            // Removes the row by the position captured when it
                                                                                            // was drawn, then redraws. The adapter reads
                                                                                            // buzzesArray live, so no new adapter is needed.
                                                                                            buzzesMembersListView.invalidateViews();
                                                                                            buzzesMembersListView.refreshDrawableState();

                                                                                            // delete also all the NOTIFICATIONS involving this buzz
                                                                                            ParseQuery<ParseObject> notifQuery = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME);
                                                                                            // Deletes every notification that points at the
                                                                                            // removed buzz, one background delete each, with no
                                                                                            // report for individual failures.
                                                                                            notifQuery.whereEqualTo(Configurations.NOTIFICATIONS_BUZZ_POINTER, buzz);
                                                                                            notifQuery.findInBackground(new FindCallback<ParseObject>() {
                                                                                                @Override
                                                                                                public void done(List<ParseObject> objects, ParseException error) {
                                                                                                    if (error == null) {
                                                                                                        if (objects.size() != 0) {
                                                                                                            for (int o = 0; o < objects.size(); o++) {
                                                                                                                objects.get(o).deleteInBackground();
                                                                                                            }
                                                                                                        }
                                                                                                    } else {
                                                                                                        Configurations.simpleAlert(error.getMessage(), ctx);
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                        } else {
                                                                                            Configurations.simpleAlert(error.getMessage(), ctx);
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        }).setNegativeButton("Cancel", null).setCancelable(false).setIcon(R.drawable.logo);
                                                                alert.create().show();
                                                                break;
                                                            case 1:
                                                                // PIN - UNPIN FROM PROFILE
                                                                if (!isPinned) {
                                                                    // Sets the pin flag to the opposite of what it was
                                                                    // when the menu opened.
                                                                    buzz.put(Configurations.BUZZ_IS_PINNED, true);
                                                                } else {
                                                                    buzz.put(Configurations.BUZZ_IS_PINNED, false);
                                                                }

                                                                buzz.saveInBackground(new SaveCallback() {
                                                                    @Override
                                                                    public void done(ParseException error) {
                                                                        if (error == null) {
                                                                            // SUCCESS
                                                                            if (!isPinned) {
                                                                                Configurations.simpleAlert("Your Welsario has been pinned to your Profile.", ctx);
                                                                            } else {
                                                                                Configurations.simpleAlert("Your Welsario has been unpinned from your Profile.", ctx);
                                                                            }

                                                                            // KEEP ONLY ONE PINNED BUZZ
                                                                            ParseQuery<ParseObject> pinQuery = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
                                                                            // Example: buzz A was pinned earlier and B is pinned
                                                                            // now. B was just saved, so it has the newest
                                                                            // updatedAt, the query returns [B, A], and A at
                                                                            // index 1 is unpinned. After an unpin, or when three
                                                                            // or more come back, nothing is changed.
                                                                            pinQuery.whereEqualTo(Configurations.BUZZ_USER_POINTER, currentUser);
                                                                            pinQuery.whereEqualTo(Configurations.BUZZ_IS_PINNED, true);
                                                                            pinQuery.orderByDescending(Configurations.BUZZ_UPDATED_AT);
                                                                            pinQuery.findInBackground(new FindCallback<ParseObject>() {
                                                                                @Override
                                                                                public void done(List<ParseObject> objects, ParseException error) {
                                                                                    if (error == null) {
                                                                                        Log.i(Configurations.TAG, "PINNED BUZZES: " + objects.size());
                                                                                        if (objects.size() == 2) {
                                                                                            // UNPIN THE LESS RECENTLY UPDATED ONE
                                                                                            ParseObject pObj = objects.get(1);
                                                                                            pObj.put(Configurations.BUZZ_IS_PINNED, false);
                                                                                            pObj.saveInBackground();
                                                                                        }
                                                                                    } else {
                                                                                        Configurations.simpleAlert(error.getMessage(), ctx);
                                                                                    }
                                                                                }
                                                                            });
                                                                        } else {
                                                                            Configurations.simpleAlert(error.getMessage(), ctx);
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

                            cellLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A normal buzz opens its own details. A reply fetches its
                                    // parent and opens the parent's details instead.
                                    if (buzz.get(Configurations.BUZZ_REPLY_TO) == null) {
                                        Intent intent = new Intent(ctx, BuzzDetails.class);
                                        Bundle extras = new Bundle();
                                        extras.putString("objectID", buzz.getObjectId());
                                        intent.putExtras(extras);
                                        startActivity(intent);
                                    } else {
                                        // THIS IS A REPLY TO A BUZZ
                                        // fetch the correct buzz
                                        Objects.requireNonNull(buzz.getParseObject(Configurations.BUZZ_REPLY_TO)).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                            @Override
                                            public void done(ParseObject object, ParseException error) {
                                                // Opens details for the fetched parent, so tapping a
                                                // reply lands on the buzz it answers.
                                                if (error == null) {
                                                    Intent intent = new Intent(ctx, BuzzDetails.class);
                                                    Bundle extras = new Bundle();
                                                    extras.putString("objectID", object.getObjectId());
                                                    intent.putExtras(extras);
                                                    startActivity(intent);
                                                } else {
                                                    Configurations.simpleAlert(error.getMessage(), ctx);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            // An author fetch error only alerts, and none of the handlers for this
                            // row are wired.
                            Configurations.simpleAlert(error.getMessage(), ctx);
                        }
                    }
                });

                return cellView;
            }
        }

        // Sets a new adapter on every call. Scroll position is not kept across reloads.
        buzzesMembersListView.setAdapter(new ListAdapter(ctx));
    }

    /**
     * Called once for each member fetch that returns, so the adapter is replaced as each row
     * arrives. Rows read membersArray live.
     */
    void showMembersInListView() {
        class ListAdapter extends BaseAdapter {

            private Context context;

            ListAdapter(Context aContext) {
                this.context = aContext;
            }

            @Override
            public int getCount() {
                return membersArray.size();
            }

            @Override
            public Object getItem(int position) {
                return membersArray.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int pos, View myView, ViewGroup parent) {

                View cellView = myView;
                if (cellView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Member rows use a separate cell layout. Recycled views are refilled
                    // completely below.
                    cellView = inflater.inflate(R.layout.cell_user, null);
                }

                final CircleImageView avatarImg = cellView.findViewById(R.id.cfAvatarImg);
                final ImageView verifiedBadge = cellView.findViewById(R.id.cfVerifiedBadge);

                final TextView nameTxt = cellView.findViewById(R.id.cfNameTxt);
                nameTxt.setTypeface(Configurations.popBold);
                final TextView usernameTxt = cellView.findViewById(R.id.cfUsernameTxt);
                usernameTxt.setTypeface(Configurations.popRegular);

                final Button followButton = cellView.findViewById(R.id.cfFollowButton);
                followButton.setTypeface(Configurations.popBold);
                TextView bioTxt = cellView.findViewById(R.id.cfBioTxt);
                bioTxt.setTypeface(Configurations.popRegular);
                RelativeLayout cellLayout = cellView.findViewById(R.id.cfCellLayout);

                final ParseUser uObj = membersArray.get(pos);
                final ParseUser currentUser = ParseUser.getCurrentUser();
                // The avatar is loaded into the row's image through Configurations.getParseImage.
                Configurations.getParseImage(uObj, Configurations.USER_AVATAR, avatarImg);

                if (uObj.getBoolean(Configurations.USER_IS_VERIFIED)) {
                    verifiedBadge.setVisibility(View.VISIBLE);
                } else {
                    verifiedBadge.setVisibility(View.INVISIBLE);
                }

                nameTxt.setText(uObj.getString(Configurations.USER_FULLNAME));
                usernameTxt.setText("@" + uObj.getString(Configurations.USER_USERNAME));

                // A bio that is null, or equal to the empty string, shows the gray placeholder.
                // matches("") is true only for an empty string.
                if (uObj.get(Configurations.USER_BIO) != null) {
                    if (!uObj.getString(Configurations.USER_BIO).matches("")) {
                        bioTxt.setText(uObj.getString(Configurations.USER_BIO));
                        bioTxt.setTextColor(Color.BLACK);
                    } else {
                        bioTxt.setText("This User has not posted his/her Bio yet.");
                        bioTxt.setTextColor(Color.parseColor(Configurations.DARK_GREY));
                    }
                } else {
                    bioTxt.setText("This User has not posted his/her Bio yet.");
                    bioTxt.setTextColor(Color.parseColor(Configurations.DARK_GREY));
                }

                // The follow button is hidden for the current user. Members fetched here exclude
                // that user, so in practice it shows on every row.
                if (uObj.getObjectId().matches(currentUser.getObjectId())) {
                    followButton.setVisibility(View.INVISIBLE);
                } else {
                    followButton.setVisibility(View.VISIBLE);
                }
                // The label and style come from the member's followed-by list as fetched.
                // Following uses the filled style, Follow the outlined one.
                if (uObj.getList(Configurations.USER_FOLLOWED_BY).contains(currentUser.getObjectId())) {
                    // Already Following
                    followButton.setText("Following");
                    followButton.setBackgroundResource(R.drawable.full_butt);
                    followButton.setTextColor(Color.WHITE);
                } else {
                    // Not yet Following
                    followButton.setText("Follow");
                    followButton.setBackgroundResource(R.drawable.empty_butt);
                    followButton.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));
                }

                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles on the followed-by list at tap time, updates the button at once,
                        // and ends by sending the whole edited list to the followUnfollowUser
                        // cloud function.
                        final List followArray = uObj.getList(Configurations.USER_FOLLOWED_BY);
                        if (followArray.contains(currentUser.getObjectId())) {
                            // UNFOLLOW USER
                            followArray.remove(currentUser.getObjectId());

                            followButton.setText("Follow");
                            followButton.setBackgroundResource(R.drawable.empty_butt);
                            followButton.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));

                            // remove also from current user
                            List isFollowing = currentUser.getList(Configurations.USER_IS_FOLLOWING);
                            isFollowing.remove(uObj.getObjectId());
                            currentUser.put(Configurations.USER_IS_FOLLOWING, isFollowing);
                            currentUser.saveInBackground();

                            // mustReload is a static flag on Configurations, set after either
                            // direction of the toggle.
                            Configurations.mustReload = true;

                            // Same reset as in the buzz options menu, so updateBuzzes pages this
                            // member's buzzes from the start into an empty list.
                            skip = 0;
                            utilityArray = new ArrayList<>();

                            // update all the buzzes of this user to REMOVE current user from the ARRAY "BUZZ_FOLLOWED_BY"
                            updateBuzzes(uObj, false, Configurations.BUZZ_FOLLOWED_BY);
                        } else {
                            // FOLLOW USER
                            followArray.add(currentUser.getObjectId());

                            followButton.setText("Following");
                            followButton.setBackgroundResource(R.drawable.full_butt);
                            followButton.setTextColor(Color.WHITE);

                            // add also to current user
                            List isFollowing = currentUser.getList(Configurations.USER_IS_FOLLOWING);
                            isFollowing.add(uObj.getObjectId());
                            currentUser.put(Configurations.USER_IS_FOLLOWING, isFollowing);
                            currentUser.saveInBackground();

                            Configurations.mustReload = true;

                            skip = 0;
                            utilityArray = new ArrayList<>();

                            // update all the buzzes of this user to ADD current user in the ARRAY "BUZZ_FOLLOWED_BY"
                            updateBuzzes(uObj, true, Configurations.BUZZ_FOLLOWED_BY);

                            // NOTIFY THE USER FOR THIS FOLLOW
                            final String pushMessage = currentUser.getString(Configurations.USER_FULLNAME) + " started to follow you";
                            // A push is sent only when the member's flag allows it. The cloud call
                            // gets the target ID, the message, an empty buzzID and the type
                            // follow.
                            if (uObj.getBoolean(Configurations.USER_CAN_GET_PUSH)) {
                                // OK, the user can receive push notifications
                                final HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("userObjectID", uObj.getObjectId());
                                params.put("data", pushMessage);
                                params.put("buzzID", "");
                                params.put("pushType", "follow");
                                ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<Object>() {
                                    public void done(Object ob, ParseException error) {
                                        if (error == null) {
                                            // SUCCESS
                                            Log.i(Configurations.TAG, "PUSH SENT TO: " + uObj.getString(Configurations.USER_USERNAME) + "\nMESSAGE: " + pushMessage);
                                            Log.i(Configurations.TAG, "BUZZ ID: " + Objects.requireNonNull(params.get("buzzID")).toString());
                                            Log.i(Configurations.TAG, "PUSH TYPE: " + Objects.requireNonNull(params.get("pushType")).toString());
                                        } else {
                                            Configurations.simpleAlert("ERROR ON PUSH: " + error.getMessage(), ctx);
                                        }
                                    }
                                });
                            }

                            // STILL NEED TO STORE THE NOTIFICATION IN THE DATABASE
                            ParseObject notifObj = new ParseObject(Configurations.NOTIFICATIONS_CLASS_NAME);
                            // The notification row is saved whether or not a push was sent. It
                            // records who followed whom and the message text.
                            notifObj.put(Configurations.NOTIFICATIONS_TEXT, pushMessage);
                            notifObj.put(Configurations.NOTIFICATIONS_CURRENT_USER, currentUser);
                            notifObj.put(Configurations.NOTIFICATIONS_OTHER_USER, uObj);
                            notifObj.put(Configurations.NOTIFICATIONS_PUSH_TYPE, "follow");
                            notifObj.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException error) {
                                    if (error == null) {
                                        Log.i(Configurations.TAG, "NOTIFICATION SAVED IN THE DATABASE!");
                                    } else {
                                        Configurations.simpleAlert(error.getMessage(), ctx);
                                    }
                                }
                            });
                        }

                        // Both branches end here. The cloud function receives the member's ID and
                        // the whole edited followArray. Errors show an alert, and success is
                        // silent.
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("userId", uObj.getObjectId());
                        params.put("followedBy", followArray);

                        ParseCloud.callFunctionInBackground("followUnfollowUser", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException error) {
                                if (error != null) {
                                    Configurations.simpleAlert(error.getMessage(), ctx);
                                }
                            }
                        });
                    }
                });

                // Tapping a member row always opens Account with isCurrentUser false. The current
                // user has no row in this list.
                cellLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ctx, Account.class);
                        Bundle extras = new Bundle();
                        extras.putString("uUsername", uObj.getString(Configurations.USER_USERNAME));
                        extras.putBoolean("isCurrentUser", false);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                });

                return cellView;
            }
        }

        buzzesMembersListView.setAdapter(new ListAdapter(ctx));
    }

    /**
     * Adds (isFMB true) or removes the current user's ID in columnName on every buzz written by
     * userPointer, then reloads. Callers must set skip to 0 and utilityArray to a new list first,
     * because paging and accumulation continue from them.
     */
    void updateBuzzes(final ParseUser userPointer, final boolean isFMB, final String columnName) {
        final ParseUser currentUser = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> buzzQuery = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
        buzzQuery.whereEqualTo(Configurations.BUZZ_USER_POINTER, userPointer);
        // Uses the same shared skip as the list query. The reload at the end resets it again.
        buzzQuery.setSkip(skip);
        buzzQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException error) {
                if (error == null) {
                    utilityArray.addAll(objects);
                    // Example: an author with 230 buzzes is read with skip at 0, 100 and 200, in
                    // pages of 100, 100 and 30. Only the short page starts the rewrite over all
                    // 230.
                    if (objects.size() == 100) {
                        skip = skip + 100;
                        updateBuzzes(userPointer, isFMB, columnName);
                    } else {
                        // Every buzz is edited and saved separately in the background, with no
                        // callback, so individual failures go unreported.
                        for (int n = 0; n < utilityArray.size(); n++) {
                            ParseObject oBuzz = utilityArray.get(n);
                            List array = oBuzz.getList(columnName);
                            if (isFMB) {
                                array.add(currentUser.getObjectId());
                            } else {
                                array.remove(currentUser.getObjectId());
                            }
                            oBuzz.put(columnName, array);
                            oBuzz.saveInBackground();

                            // After the last buzz is queued, recallQuery is scheduled one second
                            // later. The saves are not awaited, so that delay is the only gap
                            // between them and the reload. An author with no buzzes never enters
                            // the loop, and no reload runs.
                            if (n == utilityArray.size() - 1) {
                                // relaunch query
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
                    Configurations.hideHUD();
                    Configurations.simpleAlert(error.getMessage(), ctx);
                }
            }
        });
    }

    void recallQuery() {
        // The HUD shown here is hidden by the query callbacks, on the first page, on an error, or
        // right after the member fetches start.
        Configurations.showHUD(ctx);
        // THE OLD ADAPTER READS THE ARRAYS: THE LIST HAS NONE UNTIL THE NEW ONE IS SET
        buzzesMembersListView.setAdapter(null);
        // New list objects make every callback still in flight fail its identity check, so stale
        // results never reach the new lists.
        buzzesArray = new ArrayList<>();
        membersArray = new ArrayList<>();
        // Paging restarts from the first page for whichever tab isMembers selects.
        skip = 0;
        queryBuzzesOrMembers();
    }

    @Override
    public void onRefresh() {
        // The refresh spinner is stopped right away instead of when loading ends. The HUD from
        // recallQuery is what shows that loading is in progress.
        recallQuery();

        // A click sound plays on each pull-to-refresh, after the reload has started.
        Configurations.playSound(R.raw.click, ctx);
        if (refreshControl.isRefreshing()) {
            refreshControl.setRefreshing(false);
        }
    }
}
