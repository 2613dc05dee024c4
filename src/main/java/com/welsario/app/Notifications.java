/*
 * Shows the signed-in user's notifications from the Parse backend, newest first, and routes taps
 * to an account or a buzz. onCreate and swipe-to-refresh both go through recallQuery, which resets
 * skip and notificationsArray, attaches an empty list, then starts queryNotifications. That method
 * fetches one page at a time and calls itself while a page comes back full, appending to the
 * shared notificationsArray and advancing skip. It binds the list once a short page ends the
 * chain. Each row then fetches its sender, and its buzz when there is one, in the background, and
 * draws them only if the row still shows the same notification.
 */
package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import static com.welsario.app.Configurations.*;

public class Notifications extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The activity itself, used as the context for intents, alerts, the HUD and sound; the
     * anonymous listeners below capture it instead of needing Notifications.this.
     */
    Context ctx = this;
    TextView titleTxt;
    ListView notificationsListView;
    SwipeRefreshLayout refreshControl;
    /**
     * Every notification fetched so far across all pages. recallQuery replaces it with a new empty
     * list, and the adapter reads this field on each call, so it always sees the current list.
     */
    List<ParseObject> notificationsArray = new ArrayList<>();
    /**
     * Offset of the next page in the result set; it starts at 0 and grows by 100 per full page,
     * for example 0, 100, 200.
     */
    int skip = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);
        // Locks the screen to portrait.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // requireNonNull makes a missing action bar fail here with a NullPointerException.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(DARK_GREY));
        }

        // Declarations
        titleTxt = findViewById(R.id.nTitleTxt);
        titleTxt.setTypeface(popBold);
        notificationsListView = findViewById(R.id.nNotificationsListView);
        refreshControl = findViewById(R.id.refreshControl);
        // The activity receives pull-to-refresh gestures through onRefresh.
        refreshControl.setOnRefreshListener(this);

        // Buttons
        Button tab1 = findViewById(R.id.tab1);
        Button tab2 = findViewById(R.id.tab2);
        Button tab4 = findViewById(R.id.tab4);

        // Each tab starts its screen as a new activity, leaving this one on the back stack.
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, Home.class);
                startActivity(intent);
            }
        });

        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, Search.class);
                startActivity(intent);
            }
        });

        tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, Other.class);
                startActivity(intent);
            }
        });

        // Query data
        recallQuery();
    }

    // ======================================================
    // QUERY
    // ======================================================

    void queryNotifications() {

        // Define current user
        ParseUser currentUser = ParseUser.getCurrentUser();

        // Init query
        ParseQuery<ParseObject> query = ParseQuery.getQuery(NOTIFICATIONS_CLASS_NAME);
        // Only notifications whose NOTIFICATIONS_OTHER_USER pointer is the signed-in user match;
        // the sender is read later from NOTIFICATIONS_CURRENT_USER.
        query.whereEqualTo(NOTIFICATIONS_OTHER_USER, currentUser);
        query.orderByDescending(NOTIFICATIONS_CREATED_AT);
        // Together with the fixed descending order, the skip lets each recursive call pick up
        // where the last page ended.
        query.setSkip(skip);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    notificationsArray.addAll(objects);

                    // Check if there may be remaining notifications
                    if (objects.size() == 100) {
                        // Parse returns at most 100 rows per query by default, so a full page
                        // means more may follow. With 230 matches the calls get 100 at skip 0, 100
                        // at skip 100 and 30 at skip 200, then stop with 230 items. With exactly
                        // 200 matches the third call returns 0 and also stops.
                        skip = skip + 100;
                        queryNotifications();
                    } else {
                        // The HUD stays up through all pages and is hidden only once the chain
                        // ends, here or on error.
                        hideHUD();
                        showDataInListView();
                    }

                } else {
                    // On failure the chain stops, pages already appended stay in
                    // notificationsArray, and the error message is shown in an alert.
                    hideHUD();
                    simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    // ======================================================
    // DATA IN LISTVIEW
    // ======================================================

    void showDataInListView() {

        // Local adapter class that reads the outer notificationsArray field directly; a new
        // instance is built each time showDataInListView runs.
        class ListAdapter extends BaseAdapter {

            private Context context;

            ListAdapter(Context context) {
                this.context = context;
            }

            @Override
            public int getCount() {
                return notificationsArray.size();
            }

            @Override
            public Object getItem(int position) {
                return notificationsArray.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the item id, so ids are not stable across refreshes.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                View v = convertView;
                // Rows are recycled: a view is inflated only when ListView has no old one to
                // reuse, so each row field below is set again for the new notification.
                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.cell_notification, null);
                }

                // Labels
                final TextView notifTxt = v.findViewById(R.id.cnNotificationTxt);
                notifTxt.setTypeface(popRegular);
                final TextView buzzTxt = v.findViewById(R.id.cnBuzzTxt);
                buzzTxt.setTypeface(popRegular);

                // ImageViews
                final CircleImageView avatarButton = v.findViewById(R.id.cnAvatarButton);
                final ImageView typeIcon = v.findViewById(R.id.cnTypeIcon);

                // Define current objects
                final ParseObject notification = notificationsArray.get(position);
                final ParseUser currentUser = ParseUser.getCurrentUser();
                // A null type throws in the switch below.
                final String type = notification.getString(NOTIFICATIONS_PUSH_TYPE);
                // The row remembers what it shows: answers for a recycled row's earlier notification are dropped
                notifTxt.setTag(notification);

                // Fetch user
                Objects.requireNonNull(notification.getParseUser(NOTIFICATIONS_CURRENT_USER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(final ParseUser userPointer, ParseException e) {
                        if (notifTxt.getTag() != notification) return;
                        if (e == null) {

                            // Only the text before the first newline is shown; for example "liked
                            // your buzz\nsee more" shows "liked your buzz". A missing text throws
                            // NullPointerException.
                            String[] lines = Objects.requireNonNull(notification.getString(NOTIFICATIONS_TEXT)).split("\n");
                            Log.i(TAG, "SPLITTED TEXT: " + Arrays.toString(lines));
                            notifTxt.setText(lines[0]);

                            // AVATAR
                            getParseImage(userPointer, USER_AVATAR, avatarButton);

                            // ICON TYPE
                            switch (type) {
                                case "like":
                                    typeIcon.setImageResource(R.drawable.liked_butt);
                                    break;
                                case "reply":
                                    typeIcon.setImageResource(R.drawable.reply_butt_full);
                                    break;
                                case "rebuzz":
                                case "reWelsario":
                                case "reskrall":
                                    typeIcon.setImageResource(R.drawable.rebuzzed_butt);
                                    break;
                                case "follow":
                                    typeIcon.setImageResource(R.drawable.follow_icon);
                                    break;
                            }

                            // Fetch buzz from pointer
                            if (notification.get(NOTIFICATIONS_BUZZ_POINTER) != null) {
                                Objects.requireNonNull(notification.getParseObject(NOTIFICATIONS_BUZZ_POINTER)).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        if (notifTxt.getTag() != notification) return;
                                        if (e == null) {
                                            buzzTxt.setText(object.getString(BUZZ_TEXT));
                                        } else {
                                            simpleAlert(e.getMessage(), ctx);
                                        }

                                    }
                                });
                            } else {
                                buzzTxt.setText("");
                            }

                            // Tapping the avatar opens the user's account
                            avatarButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The username is read at tap time from the sender fetched
                                    // above.
                                    String username = userPointer.getString(USER_USERNAME);
                                    Intent intent = new Intent(ctx, Account.class);
                                    Bundle bundle = new Bundle();
                                    // isCurrentUser is put only when the tapped username equals
                                    // the signed-in user's; otherwise Account gets just uUsername.
                                    if (username.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
                                        bundle.putBoolean("isCurrentUser", true);
                                    }
                                    bundle.putString("uUsername", username);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });


                        } else {
                            simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });

                return v;
            }
        }

        // Use the defined listview adapter
        notificationsListView.setAdapter(new ListAdapter(ctx));

        // Row taps are handled apart from avatar taps: follow notifications open the sender's
        // account, and every other type opens the linked buzz.
        notificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Define current objects
                final ParseObject notification = notificationsArray.get(position);
                final ParseUser currentUser = ParseUser.getCurrentUser();

                // matches treats "follow" as a regex that must match the whole string, so here it
                // works like equals.
                if (notification.getString(NOTIFICATIONS_PUSH_TYPE).matches("follow")) {
                    // Get object of user and access Account.class
                    Objects.requireNonNull(notification.getParseUser(NOTIFICATIONS_CURRENT_USER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(ParseUser object, ParseException e) {
                            if (e == null) {
                                String username = object.getString(USER_USERNAME);
                                Intent intent = new Intent(ctx, Account.class);
                                Bundle bundle = new Bundle();
                                if (username.equals(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
                                    bundle.putBoolean("isCurrentUser", true);
                                }
                                bundle.putString("uUsername", username);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                simpleAlert(e.getMessage(), ctx);
                            }
                        }
                    });


                } else {
                    // Get object of buzz and access BuzzDetails.class
                    Objects.requireNonNull(notification.getParseObject(NOTIFICATIONS_BUZZ_POINTER)).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        // Non-follow notifications need a buzz pointer; without one,
                        // requireNonNull above throws before any fetch.
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null) {
                                Intent intent = new Intent(ctx, BuzzDetails.class);
                                Bundle bundle = new Bundle();
                                // BuzzDetails receives only the buzz's objectId, under the key
                                // "objectID".
                                bundle.putString("objectID", object.getObjectId());
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                simpleAlert(e.getMessage(), ctx);
                            }
                        }
                    });
                }
            }
        });
    }

    // ======================================================
    // SWIPE TO REFRESH
    // ======================================================

    void recallQuery() {
        // The HUD is shown before the list is cleared and stays up until queryNotifications hides
        // it.
        showHUD(ctx);
        skip = 0;
        // The list is replaced with a new one and showDataInListView runs before the query, so the
        // screen shows no rows rather than old ones while pages load.
        notificationsArray = new ArrayList<>();
        showDataInListView();
        queryNotifications();
    }

    @Override
    public void onRefresh() {
        recallQuery();
        // Plays a click sound as feedback for the pull.
        playSound(R.raw.click, ctx);
        // The spinner is stopped at once; the HUD from recallQuery shows the loading instead.
        if (refreshControl.isRefreshing()) refreshControl.setRefreshing(false);
    }
}
