/*
 * Shows the signed-in user's chat list and opens a conversation when a row is tapped. Each time
 * the screen starts, recallQuery shows the HUD and queryMessages loads every matching chat, newest
 * first, in pages of 100. The pages pile up in chatsArray before showDataInListView installs an
 * adapter that reads that shared list. Each row loads its sender and receiver users in the
 * background to fill in avatar, name, date, last message and unread badge, and selected rows also
 * carry a MoPub banner. A tap loads both users again, checks the other user's block list, and
 * starts Messages with that user's id.
 */
package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class Chats extends AppCompatActivity implements MoPubView.BannerAdListener {

    /**
     * Held as a field so the anonymous listeners and Parse callbacks below can pass this activity
     * as a Context.
     */
    Context ctx = Chats.this;

    TextView titleTxt, noResultsTxt;
    Button backButton, newMessageButton;
    ListView chatsListView;


    /**
     * Holds the chats from all pages loaded so far; the adapter reads this field on every call, so
     * a reload only has to swap the list.
     */
    List<ParseObject> chatsArray = new ArrayList<>();
    /**
     * Offset of the next page to request; it grows by 100 for each full page.
     */
    int skip = 0;
    int i = 0;

    AdsFactory adsFactory = new AdsFactory(Chats.this);
    private MoPubView mMoPubView;

    @Override
    protected void onStart() {
        // onStart runs after onCreate has bound the views and again whenever the user returns
        // here, for example from NewMessage or Messages, so the list is reloaded each time;
        // recallQuery resets these same two fields once more before querying.
        super.onStart();
        skip = 0;
        chatsArray = new ArrayList<>();
        recallQuery();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats);

        // The SDK is set up only once per process; later openings of this screen skip this block.
        if (!MoPub.isSdkInitialized()) {
            SdkConfiguration.Builder configBuilder =
                    new SdkConfiguration.Builder("" + getString(R.string.ad_unit_id_banner));
            configBuilder.withLogLevel(MoPubLog.LogLevel.INFO);

            // When setup finishes, initSdkListener reports an app open.
            MoPub.initializeSdk(Chats.this, configBuilder.build(), initSdkListener());
        }

        // Lock Portrait Mode on the Devices
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().hide();
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        // IDs
        titleTxt = findViewById(R.id.chatsTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        noResultsTxt = findViewById(R.id.chatsNoResultTxt);
        noResultsTxt.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.chatsBackButton);
        chatsListView = findViewById(R.id.chatsChatsListView);
        newMessageButton = findViewById(R.id.chatsNewMessageButton);

        // Reset "buzzIDFromPush" & "pushTypeFromPush" previously saved
        Configurations.buzzIDFromPush = "";
        Configurations.pushTypeFromPush = "";

        // Click New Message
        newMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is expected; the list is reloaded by onStart when this screen comes
                // back.
                startActivity(new Intent(ctx, NewMessage.class));
            }
        });

        // Click Back
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    // QUERY MESSAGES
    void queryMessages() {

        // Needs a signed-in user, because the user object is dereferenced right away.
        ParseUser currentUser = ParseUser.getCurrentUser();
        // whereNotContainedIn takes a collection, so the single id is wrapped in a one-element
        // list.
        List<String> currentUserId = java.util.Collections.singletonList(currentUser.getObjectId());

        ParseQuery<ParseObject> queryChats = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME);
        queryChats.include(Configurations.USER_CLASS_NAME);
        // whereContains is a substring match, so a chat is selected when its id text contains the
        // current user's object id.
        queryChats.whereContains(Configurations.CHATS_ID, currentUser.getObjectId());
        queryChats.whereNotContainedIn(Configurations.CHATS_DELETED_BY, currentUserId);
        // A fixed order keeps skip-based paging consistent from one page to the next.
        queryChats.orderByDescending(Configurations.CHATS_UPDATED_AT);
        queryChats.setSkip(skip);
        queryChats.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    chatsArray.addAll(objects);
                    // A full page of 100, the default Parse result limit, means more may remain.
                    // For 230 chats the requests use skip 0, 100 and 200 and return 100, 100 and
                    // 30, and the short last page ends the loop. With exactly 200, a third request
                    // returns 0 and ends it.
                    if (objects.size() == 100) {
                        // Increase skip value
                        skip = skip + 100;
                        // Re-query items but skip the previous ones
                        queryMessages();
                    } else {
                        // Hide HUD
                        Configurations.hideHUD();

                        // The HUD is hidden only after the final page or an error, so it covers
                        // the whole chain of requests.
                        if (chatsArray.size() == 0) {
                            noResultsTxt.setVisibility(View.VISIBLE);
                        } else {
                            noResultsTxt.setVisibility(View.INVISIBLE);
                            // The adapter is built only once every page has been gathered.
                            showDataInListView();
                        }
                    }
                } else {
                    // Hide HUD
                    Configurations.hideHUD();
                    // ERROR
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }


    // SHOW CHATS IN LISTVIEW
    void showDataInListView() {

        // A new instance is created on every load and replaces the previous adapter on the
        // ListView.
        class ListAdapter extends BaseAdapter {
            private Context context;

            public ListAdapter(Context context) {
                this.context = context;
            }

            @Override
            public int getItemViewType(int position) {
                return super.getItemViewType(position);
            }

            @Override
            public int getCount() {
                return chatsArray.size();
            }

            @Override
            public Object getItem(int i) {
                return chatsArray.get(i);
            }

            @Override
            public long getItemId(int i) {
                // The position is used as the id, since rows have no other stable key here.
                return i;
            }

            // CELL DESIGN
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A recycled row arrives with the previous chat's text and avatar, which stay
                // until the background fetches below overwrite them.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.cell_chat, null);
                }

                final CircleImageView ccImg = view.findViewById(R.id.cchatAvatarImg);
                final TextView ccUsername = view.findViewById(R.id.cchatUsernameTxt);
                final TextView ccLastMessage = view.findViewById(R.id.cchatLastMessageTxt);

                // MoPub banner view
                final MoPubView adView = view.findViewById(R.id.banner_mopubview);
                // Hidden first, so a recycled row that showed a banner before does not keep it at
                // a position without one.
                adView.setVisibility(View.GONE);
                adView.setTag(View.generateViewId());

                // Show a banner on every third row
                if (i == 3 || i == 6 || i == 9 || i == 12 || i == 15 || i == 18 || i == 21 ||
                        i == 24 || i == 27 || i == 30) {

                    adView.setVisibility(View.VISIBLE);

                    // Called on every bind of such a row, so a scrolled-back row sets up its
                    // banner again.
                    showMopubBanner(adView);
                }

                // Custom font
                ccLastMessage.setTypeface(Configurations.popRegular);
                final TextView ccMessages = view.findViewById(R.id.cchatUnreadTxt);
                ccMessages.setTypeface(Configurations.popRegular);


                final ParseObject cObj = chatsArray.get(i);
                final ParseUser currentUser = ParseUser.getCurrentUser();
                // The row remembers what it shows: answers for a recycled row's earlier chat are dropped
                ccUsername.setTag(cObj);


                // Get message date in time-ago format
                final String cDate = Configurations.timeAgoSinceDate(cObj.getUpdatedAt());


                // FETCH SENDER & RECEIVER users
                final ParseUser sUser = cObj.getParseUser(Configurations.CHATS_SENDER);
                // fetchIfNeeded goes to the server only when the user's data is not already
                // loaded; the receiver is fetched inside this callback so both users are ready in
                // the inner callback.
                sUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(final ParseUser user, ParseException e) {
                        if (e == null) {
                            final ParseUser rUser = cObj.getParseUser(Configurations.CHATS_RECEIVER);
                            rUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser receiverUser, ParseException e) {
                                    if (ccUsername.getTag() != cObj) return;
                                    if (e == null) {
                                        // Last message
                                        ccLastMessage.setText("@" + user.getString(Configurations.USER_USERNAME) + " " + "\u2022" + "\u00a0" + cObj.getString(Configurations.CHATS_LAST_MESSAGE));

                                        // CHECK SENDER & RECEIVER and show data

                                        // if currentUser is "Sender"
                                        if (user.getObjectId().matches(currentUser.getObjectId())) {

                                            // Avatar
                                            Configurations.getParseImage(receiverUser, Configurations.USER_AVATAR, ccImg);

                                            // Username & Date
                                            String usernameDate = "<strong>" + receiverUser.getString(Configurations.USER_FULLNAME) + "</strong>" + " " + "<span>@" + receiverUser.getString(Configurations.USER_USERNAME) + " " + "\u2022" + "\u00a0" + cDate + "</span>";
                                            ccUsername.setText(Html.fromHtml(usernameDate));
                                            // The badge is hidden when the current user sent the
                                            // chat, since the unread count is shown only to the
                                            // receiver.
                                            ccMessages.setVisibility(View.INVISIBLE);
                                        }
                                        // if currentUser is "Receiver"
                                        else {

                                            // Avatar
                                            Configurations.getParseImage(user, Configurations.USER_AVATAR, ccImg);

                                            // Username & Date
                                            String usernameDate = "<strong>" + user.getString(Configurations.USER_FULLNAME) + "</strong>" + " " + "<span>@" + user.getString(Configurations.USER_USERNAME) + " " + "\u2022" + "\u00a0" + cDate + "</span>";
                                            ccUsername.setText(Html.fromHtml(usernameDate));


                                            // Number of UNREAD messages (if any)
                                            int unreadMessages = cObj.getInt(Configurations.CHATS_UNREAD_MESSAGES);
                                            // A missing unread field reads as 0 through getInt and
                                            // hides the badge.
                                            if (unreadMessages != 0) {
                                                ccMessages.setVisibility(View.VISIBLE);

                                                String numberMessages = Configurations.roundLargeNumber(unreadMessages);
                                                ccMessages.setText(numberMessages);
                                            } else {
                                                ccMessages.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    } else {
                                        // ERROR
                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                    }
                                }
                            });
                        } else {
                            // ERROR
                            Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });


                // Returned at once with whatever content it already had; the fields fill in when
                // both fetches return.
                return view;
            }
        }

        // LISTVIEW ADAPTER
        ListAdapter cAdapter = new ListAdapter(ctx);
        // The ListView keeps its click listener, set again below on every load.
        chatsListView.setAdapter(cAdapter);


        // Click listview item
        chatsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The tap looks up the chat by position, then loads both users again rather than
                // reusing what the row's fetch loaded.
                final ParseObject cObj = chatsArray.get(i);
                final ParseUser currentUser = ParseUser.getCurrentUser();

                final ParseUser sUser = cObj.getParseUser(Configurations.CHATS_SENDER);
                sUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(final ParseUser senderUser, ParseException e) {
                        if (e == null) {
                            final ParseUser rUser = cObj.getParseUser(Configurations.CHATS_RECEIVER);
                            rUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser receiverUser, ParseException e) {
                                    if (e == null) {

                                        Intent messages = new Intent(ctx, Messages.class);
                                        Bundle dataBundle = new Bundle();

                                        // if currentUser is "Sender"
                                        if (senderUser.getObjectId().matches(currentUser.getObjectId())) {

                                            // The other participant's id is what the next screen
                                            // receives as "userID".
                                            dataBundle.putString("userID", receiverUser.getObjectId());

                                            // If "Receiver" has blocked "Sender", alert & don't continue
                                            if (receiverUser.getList(Configurations.USER_HAS_BLOCKED).contains(senderUser.getObjectId())) {
                                                Configurations.simpleAlert("@" + receiverUser.getString(Configurations.USER_USERNAME) + " " + "has blocked you!", ctx);
                                            }
                                            // Proceed if "Receiver" has not blocked "Sender"
                                            else {
                                                // Push data to NEXT page
                                                messages.putExtras(dataBundle);
                                                startActivity(messages);
                                            }

                                        }
                                        // if currentUser is "Receiver"
                                        else {

                                            // Mirror of the sender branch, with the roles of the
                                            // two users swapped.
                                            dataBundle.putString("userID", senderUser.getObjectId());

                                            // If "Sender" has blocked "Receiver", alert & don't continue
                                            if (senderUser.getList(Configurations.USER_HAS_BLOCKED).contains(receiverUser.getObjectId())) {
                                                Configurations.simpleAlert("@" + senderUser.getString(Configurations.USER_USERNAME) + " " + "has blocked you!", ctx);
                                            }
                                            // Proceed if "Sender" has not blocked "Receiver"
                                            else {
                                                // Push data to NEXT page
                                                messages.putExtras(dataBundle);
                                                startActivity(messages);
                                            }

                                            // Reset unread count to 0
                                            cObj.put(Configurations.CHATS_UNREAD_MESSAGES, 0);

                                            // Save
                                            cObj.saveInBackground();

                                        }
                                    } else {
                                        // ERROR
                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                    }
                                }
                            });
                        } else {
                            // ERROR
                            Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });

            }
        });
    }


    /*
     * HELPER METHODS
     */
    // Re-Call QUERY
    void recallQuery() {
        // Starting from an empty list and skip 0 keeps a reload from adding pages to the chats
        // shown before.
        skip = 0;
        chatsArray = new ArrayList<>();
        // Show HUD
        Configurations.showHUD(ctx);
        // Call function
        queryMessages();
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        // Banner results are only logged.
        Log.d("TAG", "onBannerLoaded: " + moPubView);
    }

    @Override
    public void onBannerFailed(MoPubView moPubView,  MoPubErrorCode moPubErrorCode) {
        Log.d("TAG", "onBannerFailed: " + moPubErrorCode);
    }

    /**
     * After the SDK finishes setting up, an app-open event is reported through MoPub's conversion
     * tracker.
     */
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Log.d("Error", "Sdk Initialized");
                new MoPubConversionTracker(Chats.this).reportAppOpen();
            }
        };
    }

    /**
     * Configures a row's banner with the same ad unit id used to set up the SDK, and sends its
     * callbacks to this activity.
     */
    private void showMopubBanner(MoPubView moPubBanner) {
        moPubBanner.forceRefresh();
        moPubBanner.removeAllViews();
        moPubBanner.setAdUnitId("" + getString(R.string.ad_unit_id_banner));
        moPubBanner.setBannerAdListener(this);
    }

    /**
     * The banner listener interface requires these three callbacks, which take no action here.
     */
    @Override
    public void onBannerClicked(MoPubView moPubView) {

    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {

    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {

    }
}
