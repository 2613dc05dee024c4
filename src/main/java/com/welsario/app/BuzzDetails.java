/*
 * Shows one buzz and its replies as a single thread and lets the viewer act on each entry.
 * onCreate fetches the buzz named by the "objectID" extra into firstBuzzObj, then recallQuery
 * empties the list and starts queryReplies. queryReplies pages through the replies 100 at a time,
 * puts the root buzz at index 0 and passes the list to showDataInListView, whose adapter fills
 * each row once the row's author is fetched. Like, rebuzz, bookmark, follow, mute, block and
 * delete write straight to Parse objects and save in the background. The skip counter is shared by
 * queryReplies and updateBuzzes. This class sets Configurations.mustReload after a deletion and
 * reads it again in onStart.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

/**
 * Activity for one thread: the root buzz in the first row, then its visible replies in creation
 * order, with a reply button for the root at the bottom of the screen.
 */
public class BuzzDetails extends AppCompatActivity {

    /**
     * Activity context reused by queries, alerts, intents and the adapter. The listeners and
     * callbacks are anonymous classes, where this would not mean the activity, so they all use
     * this field instead.
     */
    Context ctx = BuzzDetails.this;

    TextView titleTxt;
    ListView buzzesListView;
    Button backButton, buzzReplyButton;

    /**
     * Rows shown by the list. Once loading ends, index 0 is the root buzz and the rest are
     * replies, oldest first. recallQuery swaps in a new list instead of clearing this one, and the
     * adapter reads the field on every call, so the adapter always sees the current list.
     */
    List<ParseObject> repliesArray = new ArrayList<>();
    /**
     * Collects one user's buzzes across pages in updateBuzzes. The follow, mute and block actions
     * replace it with an empty list before each run, so pages from an earlier run are not applied
     * again.
     */
    List<ParseObject> utilityArray = new ArrayList<>();

    /**
     * Page offset for Parse queries, moved on in steps of 100. queryReplies and updateBuzzes both
     * read and advance it. recallQuery and the follow, mute and block actions reset it to 0 before
     * they start a new paged run.
     */
    int skip = 0;

    /**
     * Root buzz of the thread. onCreate builds it from the intent's objectID and fetches it before
     * any query uses it as the reply target.
     */
    ParseObject firstBuzzObj;

    /**
     * Reloads the thread when Configurations.mustReload is set. The flag is cleared first, so one
     * request leads to one reload. onCreate runs before onStart, so firstBuzzObj and the list view
     * already exist when recallQuery is reached.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (Configurations.mustReload) {
            Configurations.mustReload = false;

            recallQuery();
        }
    }

    /**
     * Locks the screen to portrait, binds the views, then loads the root buzz synchronously. The
     * reply query and the reply button's listener are only set up if that fetch succeeds; the back
     * button is wired in either case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buzz_details);

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().hide();

        //SET STATUS BAR COLOR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21 (Lollipop), hence the version check.
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        titleTxt = findViewById(R.id.bdTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        buzzesListView = findViewById(R.id.bdBuzzesListView);
        backButton = findViewById(R.id.bdBackButton);
        buzzReplyButton = findViewById(R.id.bdBuzzReplyButton);
        buzzReplyButton.setTypeface(Configurations.popRegular);

        // The caller must pass the root buzz's objectId under "objectID". getExtras returns null
        // when the intent carries no extras.
        Bundle extras = getIntent().getExtras();
        String objectID = extras.getString("objectID");

        // createWithoutData only builds a reference with this id. Its fields stay empty until
        // fetched, and queryReplies reads its reported-by list, so the fetch below must come
        // first.
        firstBuzzObj = ParseObject.createWithoutData(Configurations.BUZZ_CLASS_NAME, objectID);

        try {
            // fetchIfNeeded loads the fields on the calling thread when they are not loaded yet,
            // and the getParseObject result is not kept. If the fetch fails, control jumps to the
            // catch, so no query runs and the reply button gets no listener.
            firstBuzzObj.fetchIfNeeded().getParseObject(Configurations.BUZZ_CLASS_NAME);

            // Starts the paged reply query now that firstBuzzObj holds server data.
            recallQuery();

            // The push-related statics are cleared once the thread is open, and again by the back
            // button and by onBackPressed.
            Configurations.buzzIDFromPush = "";
            Configurations.pushTypeFromPush = "";

            //REPLY TO BUZZ BUTTON PRESSED
            buzzReplyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the composer in reply mode, targeting the root buzz by its objectId.
                    Intent intent = new Intent(ctx, PostBuzz.class);
                    Bundle extras = new Bundle();
                    extras.putBoolean("isBuzzReply", true);
                    extras.putString("objectID", firstBuzzObj.getObjectId());
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });
        } catch (ParseException e) {
            // Shows the fetch error. The screen stays open, but the list remains empty.
            Configurations.simpleAlert(e.getMessage(), ctx);
        }

        //BACK BUTTON PRESSED
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the push-related statics before leaving, the same as onBackPressed does.
                Configurations.buzzIDFromPush = "";
                Configurations.pushTypeFromPush = "";
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default onBackPressed already ends the activity. The push-related statics are
        // cleared after it, and finish is called again.
        super.onBackPressed();
        Configurations.buzzIDFromPush = "";
        Configurations.pushTypeFromPush = "";
        finish();
    }

    //QUERY REPLIES
    void queryReplies() {
        // Loads one page of replies at the current skip. It calls itself again while pages come
        // back full, then shows the result. recallQuery has already reset skip and repliesArray,
        // and each page is appended to repliesArray.
        final ParseUser currentUser = ParseUser.getCurrentUser();
        // Wraps the viewer's id in a one-item list so it can be passed to whereNotContainedIn for
        // the three filter columns below.
        List<String> currentUserList = Collections.singletonList(currentUser.getObjectId());

        // Refreshes the media-preview setting from preferences, keeping the current value when the
        // key is absent.
        Configurations.noMediaPreview = Configurations.PREFS.getBoolean("noMediaPreview", Configurations.noMediaPreview);

        //QUERY REPLIES
        final ParseQuery<ParseObject> repliesQuery = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
        // Keeps only non-draft buzzes whose reply target is this root. Any buzz whose reported,
        // muted or blocked list holds the viewer's id is dropped. Results are sorted by creation
        // time, oldest first.
        repliesQuery.whereEqualTo(Configurations.BUZZ_REPLY_TO, firstBuzzObj);
        repliesQuery.whereNotContainedIn(Configurations.BUZZ_REPORTED_BY, currentUserList);
        repliesQuery.whereNotContainedIn(Configurations.BUZZ_MUTED_BY, currentUserList);
        repliesQuery.whereNotContainedIn(Configurations.BUZZ_BLOCKED_BY, currentUserList);
        repliesQuery.whereEqualTo(Configurations.BUZZ_IS_DRAFT, false);
        repliesQuery.orderByAscending(Configurations.BUZZ_CREATED_AT);
        // skip is the page offset, and each full page moves it on by 100.
        repliesQuery.setSkip(skip);
        repliesQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    repliesArray.addAll(objects);

                    // A full page of 100 means more rows may follow. With 230 replies the calls
                    // run at skip 0, 100 and 200, return 100, 100 and 30 rows, and stop on the
                    // third. With exactly 200 replies, a third call returns 0 rows and stops.
                    if (objects.size() == 100) {
                        skip = skip+100;
                        queryReplies();
                    } else {
                        // The HUD shown by recallQuery is hidden here once the last page is in, or
                        // in the error branch below.
                        Configurations.hideHUD();

                        // If the viewer has reported the root buzz, the thread is closed and
                        // mustReload is set instead of showing the root. showDataInListView is
                        // still called after finish returns.
                        List reportedBy = firstBuzzObj.getList(Configurations.BUZZ_REPORTED_BY);

                        if (reportedBy.contains(currentUser.getObjectId())) {
                            Configurations.mustReload = true;
                            finish();
                        } else {
                            // The root is put at index 0 only after all pages are in. This lets
                            // getView treat position 0 as the root and every other position as a
                            // reply.
                            repliesArray.add(0, firstBuzzObj);
                        }

                        // Builds a new adapter over the complete list.
                        showDataInListView();
                    }
                } else {
                    // On a failed page the HUD is hidden and the error is shown. Rows gathered
                    // from earlier pages stay in repliesArray but no adapter is built for them.
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    //SHOW DATA IN LISTVIEW
    void showDataInListView() {
        // Reads the preview setting again, defines the row adapter and installs a new instance,
        // replacing any earlier adapter.
        Configurations.noMediaPreview = Configurations.PREFS.getBoolean("noMediaPreview", Configurations.noMediaPreview);
        Log.i(Configurations.TAG, "noMediaPreview: " + Configurations.noMediaPreview);

        //LIST ADAPTER
        class ListAdapter extends BaseAdapter {
            /**
             * Context used only to get the layout inflater when a new row must be created.
             */
            private Context context;

            ListAdapter(Context c) {
                context = c;
            }

            /**
             * Builds one row. Views are looked up on every call and every visibility is set on
             * every pass because cells are recycled. Row data and listeners are filled in only
             * after the author pointer has been fetched in the background, so until then a
             * recycled cell still shows what it held before.
             */
            @Override
            public View getView(final int pos, View cell, ViewGroup parent) {

                // A recycled cell is reused as is. Only when none is given is cell_buzz inflated,
                // without a parent.
                if (cell == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cell = inflater.inflate(R.layout.cell_buzz, null);
                }

                final CircleImageView avatarButton = cell.findViewById(R.id.cbAvatarImg);
                final ImageView verifiedBadge = cell.findViewById(R.id.cbVerifiedBadge);
                final TextView usernameTxt = cell.findViewById(R.id.cbUsernameTxt);
                final ImageView playImg = cell.findViewById(R.id.cbPlayImg);
                final TextView imagesTxt = cell.findViewById(R.id.cbImagesTxt);
                imagesTxt.setTypeface(Configurations.popSemibold);
                final ImageView rebuzzIcon = cell.findViewById(R.id.cbRebuzzIcon);
                final Button rebuzzedUserButton = cell.findViewById(R.id.cbRebuzzedUserButton);
                rebuzzedUserButton.setTypeface(Configurations.popRegular);
                final Button rebuzzButton = cell.findViewById(R.id.cbRebuzzButton);
                rebuzzButton.setTypeface(Configurations.popRegular);
                final TextView rebuzzesTxt = cell.findViewById(R.id.cbRebuzzesTxt);
                rebuzzesTxt.setTypeface(Configurations.popRegular);
                final Button replyButton = cell.findViewById(R.id.cbReplyButton);
                final TextView repliesTxt = cell.findViewById(R.id.cbRepliesTxt);
                repliesTxt.setTypeface(Configurations.popRegular);
                final Button likeButton = cell.findViewById(R.id.cbLikeButton);
                final TextView likesTxt = cell.findViewById(R.id.cbLikesTxt);
                likesTxt.setTypeface(Configurations.popRegular);
                final Button bookmarkButton = cell.findViewById(R.id.cbBookmarkButton);
                final Button optionsButton = cell.findViewById(R.id.cbOptionsButton);
                final ImageView verticalLine = cell.findViewById(R.id.cbVerticalLine);
                final AutoLinkTextView buzzTxt = cell.findViewById(R.id.cbBuzzTxt);
                buzzTxt.setTypeface(Configurations.popRegular);
                //SET HASHTAG, MENTION AND URL COLORS
                buzzTxt.addAutoLinkMode(AutoLinkMode.MODE_HASHTAG,
                        AutoLinkMode.MODE_MENTION,
                        AutoLinkMode.MODE_URL);
                // Hashtags, mentions and links share one highlight colour.
                buzzTxt.setHashtagModeColor(Color.parseColor(Configurations.HASHTAG_COLOR));
                buzzTxt.setUrlModeColor(Color.parseColor(Configurations.HASHTAG_COLOR));
                buzzTxt.setMentionModeColor(Color.parseColor(Configurations.HASHTAG_COLOR));
                final GifImageView buzzImgButton = cell.findViewById(R.id.cbBuzzImg);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Clipping to the outline makes the media view follow the shape of its
                    // background. The call needs API 21.
                    buzzImgButton.setClipToOutline(true);
                }

                // Position 0 is the root buzz and shows the rebuzz and reply controls. Replies
                // show the connecting line instead and hide those controls. INVISIBLE keeps their
                // space, so every row has the same layout.
                if (pos>0) {
                    verticalLine.setVisibility(View.VISIBLE);
                    rebuzzButton.setVisibility(View.INVISIBLE);
                    rebuzzesTxt.setVisibility(View.INVISIBLE);
                    replyButton.setVisibility(View.INVISIBLE);
                    repliesTxt.setVisibility(View.INVISIBLE);
                } else {
                    verticalLine.setVisibility(View.INVISIBLE);
                    rebuzzButton.setVisibility(View.VISIBLE);
                    rebuzzesTxt.setVisibility(View.VISIBLE);
                    replyButton.setVisibility(View.VISIBLE);
                    repliesTxt.setVisibility(View.VISIBLE);
                }

                // The buzz for this position. It is captured by every callback and listener below,
                // so each row's actions act on its own object.
                final ParseObject bObj = repliesArray.get(pos);
                usernameTxt.setTag(bObj); // a late answer for a buzz this cell no longer shows is dropped

                final ParseUser currentUser = ParseUser.getCurrentUser();

                // Fetches the author only when its fields are not loaded yet. Everything else in
                // the row is set in this callback, and a fetch error only shows an alert.
                bObj.getParseUser(Configurations.BUZZ_USER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    public void done(final ParseUser userPointer, ParseException e) {
                        if (usernameTxt.getTag() != bObj) { return; }
                        if (e == null) {
                            //CHECK IF REBUZZED BY SOMEONE
                            final List rebuzzedByList = bObj.getList(Configurations.BUZZ_REBUZZED_BY);
                            // rebuzzedByList holds user ids in the order they were added, so the
                            // last entry is the most recent rebuzzer. With [a, b, c], c's username
                            // is shown.
                            if (rebuzzedByList.size()!=0) {
                                //GET USER OBJECT
                                String userID = (String) rebuzzedByList.get(rebuzzedByList.size()-1);
                                ParseQuery<ParseUser> query = ParseQuery.getQuery(Configurations.USER_CLASS_NAME);
                                // Looks the rebuzzer up by objectId. With no matching user,
                                // neither the label nor the icon is changed.
                                query.whereEqualTo("objectId", userID);
                                query.findInBackground(new FindCallback<ParseUser>() {
                                    public void done(List<ParseUser> objects, ParseException e) {
                                        // The tag is checked again here because this second query
                                        // can also finish after the cell has moved on to another
                                        // buzz.
                                        if (usernameTxt.getTag() != bObj) { return; }
                                        if (e == null) {
                                            if (objects.size()!=0) {
                                                ParseUser user = objects.get(0);
                                                // The label has the form "<username> Rebuzzed",
                                                // which the rebuzzedUserButton click handler below
                                                // splits back apart.
                                                rebuzzedUserButton.setText(user.getString(Configurations.USER_USERNAME)
                                                + " Rebuzzed");

                                                //SHOW REBUZZ ICON
                                                rebuzzIcon.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            } else {
                                // With no rebuzzes, the icon is hidden and the label emptied. This
                                // clears whatever a recycled cell showed before.
                                rebuzzIcon.setVisibility(View.INVISIBLE);
                                rebuzzedUserButton.setText("");
                            }

                            //BUZZ TEXT
                            buzzTxt.setAutoLinkText(bObj.getString(Configurations.BUZZ_TEXT));
                            // A new link listener is set on each bind, so taps use this row's
                            // currentUser and context.
                            buzzTxt.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                                @Override
                                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                                    // The mode's toString is compared with "Hashtag" and "Mention"
                                    // using matches, which acts as an equality test for these
                                    // plain words. Only three modes were added, so every other tap
                                    // here is a URL.
                                    String autoLinkType = autoLinkMode.toString();
                                    // Spaces are removed from the matched text before it is used
                                    // in any branch.
                                    String linkText = matchedText.replace(" ", "");

                                    if (autoLinkType.matches("Hashtag")) {
                                        //HASHTAG TAPPED
                                        Intent intent = new Intent(ctx, SearchesScreen.class);
                                        Bundle extras = new Bundle();
                                        // The hashtag text is handed to the search screen as
                                        // searchStr.
                                        extras.putString("searchStr", linkText);
                                        intent.putExtras(extras);
                                        startActivity(intent);
                                    } else if (autoLinkType.matches("Mention")) {
                                        //MENTION TAPPED
                                        final String username = linkText.replace("@", "");

                                        //CHECK THAT A USER WITH THIS USERNAME EXISTS
                                        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                                        // After the @ is removed, the name is looked up. A mention
                                        // of an unknown name then shows an alert instead of
                                        // opening Account.
                                        userQuery.whereEqualTo(Configurations.USER_USERNAME, username);
                                        userQuery.findInBackground(new FindCallback<ParseUser>() {
                                            public void done(List<ParseUser> objects, ParseException e) {
                                                if (e == null) {
                                                    if (objects.size()!=0) {
                                                        Intent intent = new Intent(ctx, Account.class);
                                                        Bundle extras = new Bundle();
                                                        // matches uses the viewer's username as a regular
                                                        // expression, which for names without regex symbols
                                                        // is an exact comparison. A match tells Account that
                                                        // it is showing the viewer's own profile.
                                                        // requireNonNull throws if the viewer has no
                                                        // username.
                                                        if (username.matches(Objects.requireNonNull(currentUser.getString(Configurations.USER_USERNAME)))) {
                                                            extras.putBoolean("isCurrentUser", true);
                                                        }
                                                        extras.putString("uUsername", username);
                                                        intent.putExtras(extras);
                                                        startActivity(intent);
                                                    } else {
                                                        Configurations.simpleAlert("A User with this @username does not exist.", ctx);
                                                    }
                                                } else {
                                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                                }
                                            }
                                        });
                                    } else {
                                        boolean invalidURL = !linkText.startsWith("http://") && !linkText.startsWith("https://");
                                        if (invalidURL) {
                                            Configurations.simpleAlert("This URL has an invalid format.", ctx);
                                        } else {
                                            // ACTION_VIEW with the parsed URI lets the system
                                            // choose an app to open the link.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkText));
                                            startActivity(intent);
                                        }
                                    }
                                }
                            });

                            //CHECK IF BUZZ HAS MEDIA
                            if (bObj.getBoolean(Configurations.BUZZ_HAS_MEDIA)) {
                                // Media rows check image1 first and then a gif name. When the
                                // media flag is set but neither field exists, neither branch runs.
                                if (bObj.get(Configurations.BUZZ_IMAGE1)!=null) {
                                    buzzImgButton.setVisibility(View.VISIBLE);

                                    // With previews on, the first image is downloaded into the
                                    // thumbnail.
                                    if (!Configurations.noMediaPreview) {
                                        //DOWNLOAD IMAGE
                                        Configurations.getParseImage(bObj, Configurations.BUZZ_IMAGE1, buzzImgButton);

                                        //IMAGES NUMBER
                                        final int imagesNumber = bObj.getInt(Configurations.BUZZ_IMAGES);
                                        // The badge counts images beyond the one shown. A buzz
                                        // with 3 images shows "+2"; one with a single image hides
                                        // the badge.
                                        if (imagesNumber > 1) {
                                            //THERE ARE MORE IMAGES
                                            imagesTxt.setVisibility(View.VISIBLE);
                                            int extraValue = imagesNumber - 1;
                                            String extraStr = "+"+extraValue;
                                            imagesTxt.setText(extraStr);
                                            imagesTxt.setTextColor(Color.parseColor("#ffffff"));
                                        } else {
                                            //NO EXTRA IMAGES
                                            imagesTxt.setVisibility(View.INVISIBLE);
                                        }

                                        //CHECK IF BUZZ HAS VIDEO - IF YES, SHOW PLAY BUTTON
                                        if (bObj.get(Configurations.BUZZ_VIDEO)!=null) {
                                            // A video buzz uses image1 as its thumbnail, so the
                                            // play icon is the only visible sign of the video.
                                            playImg.setVisibility(View.VISIBLE);
                                        } else {
                                            playImg.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        //SHOW 'See Media'
                                        playImg.setVisibility(View.INVISIBLE);
                                        // With previews off, nothing is downloaded. The thumbnail
                                        // is made transparent and the label becomes a "See Media"
                                        // prompt in the main colour. The thumbnail's click handler
                                        // still opens the media.
                                        buzzImgButton.setBackgroundColor(Color.TRANSPARENT);

                                        imagesTxt.setVisibility(View.VISIBLE);
                                        imagesTxt.setText("See Media");
                                        imagesTxt.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));
                                        imagesTxt.setTypeface(Configurations.popRegular);
                                    }
                                } else if (bObj.get(Configurations.BUZZ_GIF_NAME)!=null) {
                                    buzzImgButton.setVisibility(View.VISIBLE);
                                    playImg.setVisibility(View.INVISIBLE);
                                    imagesTxt.setVisibility(View.INVISIBLE);

                                    if (!Configurations.noMediaPreview) {
                                        //GET GIF FROM RESOURCES AND SHOW IT
                                        String finalGifName = bObj.getString(Configurations.BUZZ_GIF_NAME);
                                        // A gif name refers to a drawable bundled with the app.
                                        // getIdentifier finds it by name in this package and
                                        // returns 0 when none exists.
                                        int gifID = getResources().getIdentifier(finalGifName, "drawable", getPackageName());
                                        // Glide loads the drawable by its resource id into the
                                        // thumbnail, centre-cropped.
                                        Glide.with(ctx)
                                                .load(gifID)
                                                .centerCrop() //CONTENT MODE ASPECT FILL
                                                .into(buzzImgButton);
                                    }  else {
                                        //SHOW 'See Media'
                                        playImg.setVisibility(View.INVISIBLE);
                                        buzzImgButton.setBackgroundColor(Color.TRANSPARENT);

                                        imagesTxt.setVisibility(View.VISIBLE);
                                        imagesTxt.setText("See Media");
                                        imagesTxt.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));
                                        imagesTxt.setTypeface(Configurations.popRegular);
                                    }
                                }
                            } else {
                                // Text-only rows set the text to 15sp and mark the media views
                                // GONE, so the media area takes no space.
                                buzzTxt.setTextSize(15);
                                buzzImgButton.setVisibility(View.GONE);
                                playImg.setVisibility(View.GONE);
                                imagesTxt.setVisibility(View.GONE);
                            }

                            //GET AVATAR
                            Configurations.getParseImage(userPointer, Configurations.USER_AVATAR, avatarButton);

                            //USERNAME
                            String name = Html.escapeHtml(String.valueOf(userPointer.getString(Configurations.USER_FULLNAME)));
                            // The name and username are HTML-escaped before they go into markup,
                            // so characters such as < in user data show as text. String.valueOf
                            // turns a missing full name into "null".
                            String username = Html.escapeHtml("@" + userPointer.getString(Configurations.USER_USERNAME));
                            String buzzTimestamp = Configurations.timeAgoSinceDate(bObj.getCreatedAt());
                            // Builds the bold full name followed by the grey "@username • time"
                            // part, then renders it with Html.fromHtml.
                            String usernameAppend = "<strong>" + name + "</strong> <span><font color='#687683'>" + username + " • " + buzzTimestamp + "</font></span>";
                            usernameTxt.setText(Html.fromHtml(usernameAppend));

                            //SHOW BADGE IF USER VERIFIED
                            boolean isVerified = userPointer.getBoolean(Configurations.USER_IS_VERIFIED);
                            // The verified badge follows the author's flag. Both states are set
                            // because the cell may be recycled.
                            if (isVerified) {
                                verifiedBadge.setVisibility(View.VISIBLE);
                            } else {
                                verifiedBadge.setVisibility(View.INVISIBLE);
                            }

                            //REBUZZES
                            int rebuzzes = bObj.getInt(Configurations.BUZZ_REBUZZES);
                            // Counters are shown through roundLargeNumber, and the same call is
                            // used when the counters change on tap.
                            rebuzzesTxt.setText(Configurations.roundLargeNumber(rebuzzes));

                            //REBUZZ BUTTON
                            if (rebuzzedByList.contains(currentUser.getObjectId())) {
                                //CURRENT USER REBUZZED THIS BUZZ
                                rebuzzButton.setBackgroundResource(R.drawable.rebuzzed_butt);
                            } else {
                                //CURRENT USER HASN'T REBUZZED THIS BUZZ
                                rebuzzButton.setBackgroundResource(R.drawable.rebuzz_butt);
                            }

                            //REPLIES
                            int replies = bObj.getInt(Configurations.BUZZ_REPLIES);
                            repliesTxt.setText(Configurations.roundLargeNumber(replies));

                            //LIKES
                            int likes = bObj.getInt(Configurations.BUZZ_LIKES);
                            likesTxt.setText(Configurations.roundLargeNumber(likes));

                            //LIKE BUTTON
                            List likedByList = bObj.getList(Configurations.BUZZ_LIKED_BY);
                            // Like, rebuzz and bookmark icons each show whether the viewer's id is
                            // in the matching list on the buzz.
                            if (likedByList.contains(currentUser.getObjectId())) {
                                //CURRENT USER LIKED THIS BUZZ
                                likeButton.setBackgroundResource(R.drawable.like_icon);
                            } else {
                                //CURRENT USER HASN'T LIKED THIS BUZZ
                                likeButton.setBackgroundResource(R.drawable.like_butt);
                            }

                            //BOOKMARK BUTTON
                            List bookmarkedByList = bObj.getList(Configurations.BUZZ_BOOKMARKED_BY);
                            if (bookmarkedByList.contains(currentUser.getObjectId())) {
                                //CURRENT USER BOOKMARKED THIS BUZZ
                                bookmarkButton.setBackgroundResource(R.drawable.bookmarked_butt);
                            } else {
                                //CURRENT USER HASN'T BOOKMARKED THIS BUZZ
                                bookmarkButton.setBackgroundResource(R.drawable.bookmark_butt);
                            }

                            //REBUZZED USER
                            rebuzzedUserButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Gets the username back from the label built above,
                                    // "<username> Rebuzzed", by taking the text before the first
                                    // space.
                                    String userNameFinal = rebuzzedUserButton.getText().toString();
                                    String[] splitString = userNameFinal.split(" ");
                                    String username = splitString[0];

                                    Intent intent = new Intent(ctx, Account.class);
                                    Bundle extras = new Bundle();
                                    if (username.matches(Objects.requireNonNull(currentUser.getString(Configurations.USER_USERNAME)))) {
                                        extras.putBoolean("isCurrentUser", true);
                                    }
                                    extras.putString("uUsername", username);
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                }
                            });

                            //BUZZ IMAGE (THUMBNAIL) BUTTON PRESSED
                            buzzImgButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Image plus video opens the video screen. An image alone, or
                                    // a gif, opens the image preview. The two screens take the id
                                    // under different keys, "objectID" and "buzzObjectID".
                                    if (bObj.get(Configurations.BUZZ_IMAGE1)!=null) {
                                        if (bObj.get(Configurations.BUZZ_VIDEO)!=null) {
                                            Intent intent = new Intent(ctx, WatchVideo.class);
                                            Bundle extras = new Bundle();
                                            extras.putString("objectID", bObj.getObjectId());
                                            intent.putExtras(extras);
                                            startActivity(intent);
                                        } else {
                                            //OPEN IMAGES PREVIEW
                                            Intent intent = new Intent(ctx, ImagesPeview.class);
                                            Bundle extras = new Bundle();
                                            extras.putString("buzzObjectID", bObj.getObjectId());
                                            intent.putExtras(extras);
                                            startActivity(intent);
                                        }
                                    } else if (bObj.get(Configurations.BUZZ_GIF_NAME)!=null) {
                                        //OPEN IMAGES PREVIEW
                                        Intent intent = new Intent(ctx, ImagesPeview.class);
                                        Bundle extras = new Bundle();
                                        extras.putString("buzzObjectID", bObj.getObjectId());
                                        intent.putExtras(extras);
                                        startActivity(intent);
                                    }
                                }
                            });

                            //REBUZZ BUTTON
                            rebuzzButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The list is read again at click time, so repeated taps
                                    // toggle against the current state. It is edited in place, put
                                    // back, the counter is changed with increment, and the object
                                    // is saved without waiting. The icon and label update at once
                                    // from these local values.
                                    List rebuzzedByList = bObj.getList(Configurations.BUZZ_REBUZZED_BY);
                                    if (rebuzzedByList.contains(currentUser.getObjectId())) {
                                        //CURRENT USER HAS REBUZZED BUZZ, SO REMOVE HIS REBUZZ
                                        rebuzzedByList.remove(currentUser.getObjectId());
                                        bObj.put(Configurations.BUZZ_REBUZZED_BY, rebuzzedByList);
                                        // increment changes the local value at once, so the getInt
                                        // below already reflects it. For example, 12 rebuzzes
                                        // become 11 on the label before the save finishes.
                                        bObj.increment(Configurations.BUZZ_REBUZZES, -1);
                                        bObj.saveInBackground();
                                        rebuzzButton.setBackgroundResource(R.drawable.rebuzz_butt);

                                        //UPDATE REBUZZES LABEL
                                        int rebuzzes = bObj.getInt(Configurations.BUZZ_REBUZZES);
                                        rebuzzesTxt.setText(Configurations.roundLargeNumber(rebuzzes));
                                    } else {
                                        //CURRENT USER HASN'T REBUZZED BUZZ (SO REBUZZ IT)
                                        rebuzzedByList.add(currentUser.getObjectId());
                                        bObj.put(Configurations.BUZZ_REBUZZED_BY, rebuzzedByList);
                                        bObj.increment(Configurations.BUZZ_REBUZZES, 1);
                                        bObj.saveInBackground();
                                        rebuzzButton.setBackgroundResource(R.drawable.rebuzzed_butt);

                                        //UPDATE REBUZZES LABEL
                                        int rebuzzes = bObj.getInt(Configurations.BUZZ_REBUZZES);
                                        rebuzzesTxt.setText(Configurations.roundLargeNumber(rebuzzes));

                                        //SEND PUSH NOTIFICATION TO USER THAT HIS BUZZ HAS BEEN REBUZZED
                                        String pushMessage = currentUser.getString(Configurations.USER_FULLNAME) +
                                                " reskralled your S:\n" + bObj.getString(Configurations.BUZZ_TEXT);
                                        // A notification goes to the buzz author only when a
                                        // rebuzz is added, not when one is removed.
                                        Configurations.sendPushNotification(bObj, Configurations.BUZZ_USER_POINTER, pushMessage, "reskrall", ctx);
                                    }
                                }
                            });

                            //REPLY BUTTON
                            replyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the composer in reply mode for this row's buzz. On a
                                    // reply row this button is hidden, since only position 0 shows
                                    // it.
                                    Intent intent = new Intent(ctx, PostBuzz.class);
                                    Bundle extras = new Bundle();
                                    extras.putString("objectID", bObj.getObjectId());
                                    extras.putBoolean("isBuzzReply", true);
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                }
                            });

                            //LIKE BUTTON PRESSED
                            likeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same toggle steps as rebuzz, on the liked-by list and the
                                    // likes counter. Only a new like sends a push to the author.
                                    List likedByList = bObj.getList(Configurations.BUZZ_LIKED_BY);
                                    if (likedByList.contains(currentUser.getObjectId())) {
                                        //CURRENT USER HAS LIKED BUZZ, SO REMOVE HIS LIKE
                                        likedByList.remove(currentUser.getObjectId());
                                        bObj.put(Configurations.BUZZ_LIKED_BY, likedByList);
                                        bObj.increment(Configurations.BUZZ_LIKES, -1);
                                        bObj.saveInBackground();
                                        likeButton.setBackgroundResource(R.drawable.like_butt);

                                        //UPDATE LIKES LABEL
                                        int likes = bObj.getInt(Configurations.BUZZ_LIKES);
                                        likesTxt.setText(Configurations.roundLargeNumber(likes));
                                    } else {
                                        //CURRENT USER HASN'T LIKED BUZZ (SO LIKE IT)
                                        likedByList.add(currentUser.getObjectId());
                                        bObj.put(Configurations.BUZZ_LIKED_BY, likedByList);
                                        bObj.increment(Configurations.BUZZ_LIKES, 1);
                                        bObj.saveInBackground();
                                        likeButton.setBackgroundResource(R.drawable.like_icon);

                                        //UPDATE LIKES LABEL
                                        int likes = bObj.getInt(Configurations.BUZZ_LIKES);
                                        likesTxt.setText(Configurations.roundLargeNumber(likes));

                                        //SEND PUSH NOTIFICATION TO USER THAT HIS BUZZ HAS BEEN LIKED
                                        String pushMessage = currentUser.getString(Configurations.USER_FULLNAME) +
                                                " liked your Buzz\n" + bObj.getString(Configurations.BUZZ_TEXT);
                                        Configurations.sendPushNotification(bObj, Configurations.BUZZ_USER_POINTER, pushMessage, "like", ctx);
                                    }
                                }
                            });

                            //AVATAR BUTTON PRESSED
                            avatarButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the author's profile, flagged as the viewer's own when
                                    // the usernames match.
                                    String username = userPointer.getString(Configurations.USER_USERNAME);
                                    Intent intent = new Intent(ctx, Account.class);
                                    Bundle extras = new Bundle();
                                    if (username.matches(Objects.requireNonNull(currentUser.getString(Configurations.USER_USERNAME)))) {
                                        extras.putBoolean("isCurrentUser", true);
                                    }
                                    extras.putString("uUsername", username);
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                }
                            });

                            //BOOKMARK BUTTON PRESSED
                            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Bookmarks change only the bookmarked-by list. There is no
                                    // counter and no push.
                                    final List bookmarkedByList = bObj.getList(Configurations.BUZZ_BOOKMARKED_BY);
                                    if (bookmarkedByList.contains(currentUser.getObjectId())) {
                                        //CURRENT USER HAS BOOKMARKED BUZZ, SO REMOVE HIS BOOKMARK
                                        bookmarkedByList.remove(currentUser.getObjectId());
                                        bObj.put(Configurations.BUZZ_BOOKMARKED_BY, bookmarkedByList);
                                        bObj.saveInBackground();
                                        bookmarkButton.setBackgroundResource(R.drawable.bookmark_butt);
                                    } else {
                                        //CURRENT USER HASN'T BOOKMARKED BUZZ (SO BOOKMARK IT)
                                        bookmarkedByList.add(currentUser.getObjectId());
                                        bObj.put(Configurations.BUZZ_BOOKMARKED_BY, bookmarkedByList);
                                        bObj.saveInBackground();
                                        bookmarkButton.setBackgroundResource(R.drawable.bookmarked_butt);
                                    }
                                }
                            });

                            //OPTIONS BUTTON PRESSED
                            optionsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //BUILD ARRAY BASED ON WHETHER BUZZ IS BY CURRENT USER OR NOT
                                    final List followedByUser = userPointer.getList(Configurations.USER_FOLLOWED_BY);
                                    Log.i(Configurations.TAG, "FOLLOWED BY - USER: " + followedByUser);
                                    String followStr;
                                    if (followedByUser.contains(currentUser.getObjectId())) {
                                        //SHOW 'UNFOLLOW USERNAME' OPTION
                                        followStr = "Unfollow @" + userPointer.getString(Configurations.USER_USERNAME);
                                    } else {
                                        //SHOW 'FOLLOW USERNAME' OPTION
                                        followStr = "Follow @" + userPointer.getString(Configurations.USER_USERNAME);
                                    }

                                    final List mutedByUser = userPointer.getList(Configurations.USER_MUTED_BY);
                                    Log.i(Configurations.TAG, "MUTED BY: " + mutedByUser);
                                    String muteStr;
                                    if (mutedByUser.contains(currentUser.getObjectId())) {
                                        //SHOW UNMUTE OPTION
                                        muteStr = "Unmute @" + userPointer.getString(Configurations.USER_USERNAME);
                                    } else {
                                        //SHOW MUTE OPTION
                                        muteStr = "Mute @" + userPointer.getString(Configurations.USER_USERNAME);
                                    }

                                    //CHECK IF CURRENT USER HAS BLOCKED THIS USER
                                    final List hasBlockedArray = currentUser.getList(Configurations.USER_HAS_BLOCKED);
                                    Log.i(Configurations.TAG, "HAS BLOCKED: " + hasBlockedArray);
                                    String blockStr;
                                    if (hasBlockedArray.contains(userPointer.getObjectId())) {
                                        //SHOW UNBLOCK OPTION
                                        blockStr = "Unblock @" + userPointer.getString(Configurations.USER_USERNAME);
                                    } else {
                                        //SHOW BLOCK OPTION
                                        blockStr = "Block @" + userPointer.getString(Configurations.USER_USERNAME);
                                    }

                                    List<String> optionsArray = new ArrayList<>();

                                    // matches with the viewer's objectId as the pattern decides
                                    // whether the buzz belongs to the viewer, which changes the
                                    // options offered.
                                    boolean isCurrentUser = userPointer.getObjectId().matches(currentUser.getObjectId());

                                    // Another user's buzz gets four options. which therefore runs
                                    // from 0 to 3, in the order the options were added.
                                    if (!isCurrentUser) { //BUZZ IS BY ANOTHER USER
                                        optionsArray.add(followStr);
                                        optionsArray.add(muteStr);
                                        optionsArray.add(blockStr);
                                        optionsArray.add("Report this Buzz");
                                        ActionSheet as = new ActionSheet(BuzzDetails.this.ctx, optionsArray)
                                                .setTitle("Select option")
                                                .setCancelTitle("Cancel")
                                                .setColorTitle(Color.parseColor(Configurations.DARK_GREY))
                                                .setColorTitleCancel(Color.parseColor(Configurations.MAIN_COLOR))
                                                .setColorData(Color.parseColor(Configurations.DARK_GREY));
                                        as.create(new ActionSheetCallBack() {
                                            @Override
                                            public void data(String data, int which) {
                                                switch (which) {
                                                    case 0: //FOLLOW/UNFOLLOW USER
                                                        // Cases 0, 1 and 2 reset skip and utilityArray
                                                        // because updateBuzzes pages with both and adds to
                                                        // utilityArray.
                                                        skip = 0;
                                                        utilityArray = new ArrayList<>();
                                                        String followAlertMess;
                                                        if (followedByUser.contains(currentUser.getObjectId())) {
                                                            //USER FOLLOWS THIS USER, SO CANCEL FOLLOW
                                                            followedByUser.remove(currentUser.getObjectId());
                                                            followAlertMess = "You've just unfollowed @" + userPointer.getString(Configurations.USER_USERNAME);
                                                            //UPDATE FOLLOWED BY TO ALL BUZZES
                                                            updateBuzzes(userPointer, false, Configurations.BUZZ_FOLLOWED_BY);

                                                            // The viewer's own following list is updated and
                                                            // saved separately, without waiting.
                                                            List userFollowingList = currentUser.getList(Configurations.USER_IS_FOLLOWING);
                                                            userFollowingList.remove(userPointer.getObjectId());
                                                            currentUser.put(Configurations.USER_IS_FOLLOWING, userFollowingList);
                                                            currentUser.saveInBackground();
                                                        } else {
                                                            //USER DOESN'T FOLLOW THIS USER, SO FOLLOW IT
                                                            followedByUser.add(currentUser.getObjectId());
                                                            followAlertMess = "You've just followed @" + userPointer.getString(Configurations.USER_USERNAME);
                                                            //UPDATE FOLLOWED BY TO ALL BUZZES
                                                            updateBuzzes(userPointer, true, Configurations.BUZZ_FOLLOWED_BY);

                                                            List userFollowingList = currentUser.getList(Configurations.USER_IS_FOLLOWING);
                                                            userFollowingList.add(userPointer.getObjectId());
                                                            currentUser.put(Configurations.USER_IS_FOLLOWING, userFollowingList);
                                                            currentUser.saveInBackground();

                                                            //SEND PUSH NOTIFICATION TO USER THAT HE'S BEEN FOLLOWED
                                                            String followPushMessage = currentUser.getString(Configurations.USER_FULLNAME) + " started following you";
                                                            // Only a new follow notifies the author, through the
                                                            // buzz's author pointer.
                                                            Configurations.sendPushNotification(bObj, Configurations.BUZZ_USER_POINTER, followPushMessage, "follow", ctx);
                                                        }
                                                        //UPDATE USER'S FOLLOWED BY IN CLOUD CODE
                                                        HashMap<String, Object> followUnfollowParams = new HashMap<>();
                                                        // The cloud function gets the author id and the full
                                                        // new followed-by list. The confirmation alert
                                                        // appears only after the call succeeds.
                                                        followUnfollowParams.put("userId", userPointer.getObjectId());
                                                        followUnfollowParams.put("followedBy", followedByUser);

                                                        ParseCloud.callFunctionInBackground("followUnfollowUser", followUnfollowParams, new FunctionCallback<Object>() {
                                                            public void done(Object object, ParseException e) {
                                                                if (e == null) {
                                                                    Configurations.simpleAlert(followAlertMess, ctx);
                                                                } else {
                                                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                                                }
                                                            }
                                                        });
                                                        break;
                                                    case 1: //MUTE/UNMUTE USER
                                                        skip = 0;
                                                        utilityArray = new ArrayList<>();
                                                        String muteAlertMess;
                                                        if (mutedByUser.contains(currentUser.getObjectId())) {
                                                            //USER HAS MUTED, SO CANCEL MUTE
                                                            mutedByUser.remove(currentUser.getObjectId());
                                                            muteAlertMess = "You've just unmuted @" + userPointer.getString(Configurations.USER_USERNAME);
                                                            //UPDATE MUTE BY TO ALL BUZZES
                                                            updateBuzzes(userPointer, false, Configurations.BUZZ_MUTED_BY);
                                                        } else {
                                                            //USER HASN'T MUTED, SO MUTE
                                                            mutedByUser.add(currentUser.getObjectId());
                                                            muteAlertMess = "You've just muted @" + userPointer.getString(Configurations.USER_USERNAME) +
                                                                    ". You won't see @" + userPointer.getString(Configurations.USER_USERNAME) +
                                                                    "'s Welsario in your timeline and they won't know they've been muted";
                                                            //UPDATE MUTE BY TO ALL BUZZES
                                                            updateBuzzes(userPointer, true, Configurations.BUZZ_MUTED_BY);
                                                        }
                                                        //UPDATE USER'S MUTED BY IN CLOUD CODE
                                                        HashMap<String, Object> muteUnmuteParams = new HashMap<>();
                                                        muteUnmuteParams.put("userId", userPointer.getObjectId());
                                                        // The complete new muted-by list is sent, so the
                                                        // server receives the state after this toggle.
                                                        muteUnmuteParams.put("mutedBy", mutedByUser);

                                                        ParseCloud.callFunctionInBackground("muteUnmuteUser", muteUnmuteParams, new FunctionCallback<Object>() {
                                                            public void done(Object object, ParseException e) {
                                                                if (e == null) {
                                                                    Configurations.simpleAlert(muteAlertMess, ctx);
                                                                } else {
                                                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                                                }
                                                            }
                                                        });
                                                        break;
                                                    case 2: //BLOCK/UNBLOCK USER
                                                        skip = 0;
                                                        utilityArray = new ArrayList<>();
                                                        String blockAlertMess;
                                                        if (hasBlockedArray.contains(userPointer.getObjectId())) {
                                                            //USER HAS BLOCKED, SO CANCEL BLOCK
                                                            hasBlockedArray.remove(userPointer.getObjectId());
                                                            blockAlertMess = "You've just unblocked @" + userPointer.getString(Configurations.USER_USERNAME);
                                                            //UPDATE BLOCKED BY TO ALL BUZZES
                                                            updateBuzzes(userPointer, false, Configurations.BUZZ_BLOCKED_BY);
                                                        } else {
                                                            //USER HASN'T BLOCKED, SO BLOCK
                                                            hasBlockedArray.add(userPointer.getObjectId());
                                                            blockAlertMess = "You've just blocked @" + userPointer.getString(Configurations.USER_USERNAME) +
                                                                    ", which will no longer be able to follow or message you.";
                                                            //UPDATE BLOCKED BY TO ALL BUZZES
                                                            updateBuzzes(userPointer, true, Configurations.BUZZ_BLOCKED_BY);
                                                        }
                                                        // Saved with a callback, so the alert waits for the
                                                        // save result.
                                                        currentUser.put(Configurations.USER_HAS_BLOCKED, hasBlockedArray);
                                                        currentUser.saveInBackground(new SaveCallback() {
                                                            public void done(ParseException e) {
                                                                if (e == null) {
                                                                    Configurations.simpleAlert(blockAlertMess, ctx);
                                                                } else {
                                                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                                                }
                                                            }
                                                        });
                                                        break;
                                                    case 3: //REPORT BUZZ
                                                        // Opens the report screen for this buzz, flagged as
                                                        // a buzz report.
                                                        Intent intent = new Intent(ctx, ReportIssue.class);
                                                        Bundle extras = new Bundle();
                                                        extras.putString("objectID", bObj.getObjectId());
                                                        extras.putBoolean("isReportingBuzz", true);
                                                        intent.putExtras(extras);
                                                        startActivity(intent);
                                                        break;
                                                }
                                            }
                                        });

                                    } else { //BUZZ IS BY CURRENT USER
                                        String deleteStr;
                                        // The viewer's own buzz gets a single delete option,
                                        // labelled by row. Position 0 is the root.
                                        if (pos == 0) {
                                            deleteStr = "Delete Welsario";
                                        } else {
                                            deleteStr = "Delete Reply";
                                        }

                                        Log.i(Configurations.TAG, "POSITION: " + pos);

                                        optionsArray.add(deleteStr);
                                        ActionSheet as = new ActionSheet(BuzzDetails.this.ctx, optionsArray)
                                                .setTitle("Select option")
                                                .setCancelTitle("Cancel")
                                                .setColorTitle(Color.parseColor(Configurations.DARK_GREY))
                                                .setColorTitleCancel(Color.parseColor(Configurations.MAIN_COLOR))
                                                .setColorData(Color.parseColor(Configurations.DARK_GREY));
                                        as.create(new ActionSheetCallBack() {
                                            @Override
                                            public void data(String data, int which) {
                                                switch (which) {
                                                    case 0: //DELETE BUZZ

                                                        // A dialog that cannot be dismissed by tapping
                                                        // outside asks for confirmation before any delete.
                                                        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                                                        alert.setMessage("Are you sure you want to delete this Buzz?")
                                                                .setTitle(R.string.app_name)
                                                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        // Deleting the root first deletes the notifications
                                                                        // that point to it, then every object in
                                                                        // repliesArray. That list holds the root itself at
                                                                        // index 0 and the replies this viewer was shown.
                                                                        if (pos == 0) { //DELETE WELSARIO
                                                                            //DELETE NOTIFICATIONS THAT POINT TO THIS BUZZ
                                                                            final ParseQuery<ParseObject> notificationsQuery = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME);
                                                                            notificationsQuery.whereEqualTo(Configurations.NOTIFICATIONS_BUZZ_POINTER, bObj);
                                                                            notificationsQuery.findInBackground(new FindCallback<ParseObject>() {
                                                                                public void done(List<ParseObject> objects, ParseException e) {
                                                                                    if (e == null) {
                                                                                        if (objects.size() != 0) {
                                                                                            // Each notification is deleted in the background,
                                                                                            // and these deletes are not awaited.
                                                                                            for (int i = 0; i < objects.size(); i++) {
                                                                                                ParseObject obj = objects.get(i);
                                                                                                obj.deleteInBackground();
                                                                                            }
                                                                                        }
                                                                                    } else {
                                                                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                                                                    }
                                                                                }
                                                                            });

                                                                            //DELETE BUZZ REPLIES (IF FIRST BUZZ)
                                                                            for (int i = 0; i < repliesArray.size(); i++) {
                                                                                // finalI is copied for the callback. The screen
                                                                                // closes and mustReload is set when the delete for
                                                                                // the last index succeeds; the other deletes are not
                                                                                // awaited.
                                                                                final int finalI = i;
                                                                                ParseObject replyObj = repliesArray.get(i);
                                                                                replyObj.deleteInBackground(new DeleteCallback() {
                                                                                    public void done(ParseException e) {
                                                                                        if (e == null) {
                                                                                            if (finalI == repliesArray.size() - 1) {
                                                                                                Configurations.mustReload = true;
                                                                                                finish();
                                                                                            }
                                                                                        } else {
                                                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        } else {
                                                                            // Deleting a reply removes only that object, then
                                                                            // reloads the thread and sets mustReload.
                                                                            bObj.deleteInBackground(new DeleteCallback() {
                                                                                public void done(ParseException e) {
                                                                                    if (e == null) {
                                                                                        recallQuery();

                                                                                        Configurations.mustReload = true;
                                                                                    } else {
                                                                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                }).setNegativeButton("Cancel", null)
                                                                .setCancelable(false).setIcon(R.drawable.logo);

                                                        // The dialog is only built and shown here, after the
                                                        // delete option is chosen.
                                                        alert.create().show();

                                                        break;
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });

                return cell;
            }

            @Override
            public int getCount() {
                // Reads the field on each call, so after recallQuery swaps in an empty list the
                // count is 0.
                return repliesArray.size();
            }

            @Override
            public Object getItem(int i) {
                return repliesArray.get(i);
            }

            @Override
            public long getItemId(int i) {
                // Row ids are simply positions.
                return i;
            }
        }

        // A new adapter is set each time loading finishes. recallQuery makes the old one show an
        // empty list in between.
        buzzesListView.setAdapter(new ListAdapter(ctx));
    }

    //UPDATE BUZZES - ADD OR REMOVE CURRENT USER IN A COLUMN OF ALL BUZZES OF A USER
    void updateBuzzes(final ParseUser userPointer, final boolean isFMB, final String columnName) {
        // Pages through every buzz by userPointer with the shared skip, collecting them in
        // utilityArray. It then adds (isFMB true) or removes (false) the viewer's id in columnName
        // on each one and saves them without waiting.
        final ParseUser currentUser = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> buzzesQuery = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
        buzzesQuery.whereEqualTo(Configurations.BUZZ_USER_POINTER, userPointer);
        buzzesQuery.setSkip(skip);
        buzzesQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    utilityArray.addAll(objects);

                    // An author with 150 buzzes is read at skip 0 and then at 100, leaving 150
                    // objects in utilityArray before the update loop runs.
                    if (objects.size() == 100) {
                        skip = skip+100;
                        updateBuzzes(userPointer, isFMB, columnName);
                    } else {
                        for (int i = 0; i < utilityArray.size(); i++) {
                            ParseObject object = utilityArray.get(i);
                            // add appends even when the id is already present, and remove drops
                            // one occurrence of it.
                            List objectList = object.getList(columnName);
                            if (isFMB) {
                                objectList.add(currentUser.getObjectId());
                            } else {
                                objectList.remove(currentUser.getObjectId());
                            }
                            object.put(columnName, objectList);
                            object.saveInBackground();

                            // A reload is scheduled 1000 ms after the last object's save is
                            // started; the saves are not awaited. An author with no buzzes skips
                            // the loop, so no reload is scheduled.
                            if (i == utilityArray.size() - 1) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        //RE-LOAD BUZZES AFTER 1 SECOND
                                        recallQuery();
                                    }
                                }, 1000);
                            }
                        }
                    }
                } else {
                    // Shows the query error, and no buzz is changed.
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    //RECALL QUERY
    void recallQuery() {
        // Starts a fresh load with a new, empty list.
        repliesArray = new ArrayList<>();
        // The adapter is null before the first load completes. Otherwise it is notified so it
        // shows the empty list while the query runs.
        if (buzzesListView.getAdapter() != null) {
            ((BaseAdapter) buzzesListView.getAdapter()).notifyDataSetChanged();
        }
        buzzesListView.invalidateViews();
        buzzesListView.refreshDrawableState();
        // skip must be 0 before queryReplies, which uses it as the offset of its first page.
        skip = 0;
        // The HUD is hidden by queryReplies after the last page or on an error.
        Configurations.showHUD(ctx);
        queryReplies();
    }
}
