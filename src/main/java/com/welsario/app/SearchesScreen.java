/*
 * Shows the buzzes that match a search string passed in the launching intent, narrowed by the
 * saved nearby and following preferences and by a sort or media tab, and lets the user act on each
 * row. onCreate reads the string and starts a load. recallQuery replaces the shared buzzesArray
 * and resets skip, queryBuzzes fetches pages of 100 recursively until a short page arrives, and
 * showDataInListView then binds the rows. When the nearby preference is on, a load first waits for
 * checkPermissions and then getCurrentLocation or onLocationChanged to set currentLocation. Row
 * actions save changes to Buzz objects directly; follow, mute and block also call updateBuzzes,
 * which rewrites one column on every buzz by that author and then reloads the list.
 */
package com.welsario.app;

import android.Manifest;
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.ActionSheet;
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface.ActionSheetCallBack;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.parse.ParseGeoPoint;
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

public class SearchesScreen extends AppCompatActivity implements LocationListener {

    /**
     * Activity reference kept for the anonymous listeners and Parse callbacks below, where `this`
     * would mean the inner object. It is used for intents, alerts, Glide and the action sheets.
     */
    Context ctx = this;
    TextView titleTxt;
    /**
     * Tab buttons whose visible labels are copied into sortChoice. The labels must equal the case
     * strings in queryBuzzes ("Latest", "Most Liked", "Photos", "Videos"), otherwise the query
     * falls to the default case and gets no ordering or media filter.
     */
    Button latestButton, mostLikedButton, photosButton, videosButton;
    ListView buzzesListView;
    Button backButton, filtersButton;

    /**
     * Rows the adapter reads through getCount, getItem and getView. recallQuery swaps in a new
     * list instead of clearing this one, so a query callback can compare its captured list with
     * this field to learn whether a newer load has started since.
     */
    List<ParseObject> buzzesArray = new ArrayList<>();
    /**
     * Offset of the next page in queryBuzzes. recallQuery resets it to 0 and each full page of 100
     * adds 100 before the next recursive call.
     */
    int skip = 0;
    /**
     * Latest fix from getCurrentLocation or onLocationChanged. It stays null until one arrives,
     * and queryBuzzes adds the distance filter only when it is non-null.
     */
    Location currentLocation;
    /**
     * Kept as a field so onLocationChanged and onDestroy can unregister the listener that
     * getCurrentLocation registers.
     */
    LocationManager locationManager;

    /**
     * Search text from the intent; queryBuzzes splits it into keywords and onCreate shows it as
     * the title.
     */
    String searchStr = "";
    /**
     * Starts as "Latest", the first case in queryBuzzes, so the first load is ordered newest first
     * before any tab is tapped.
     */
    String sortChoice = "Latest";

    @Override
    protected void onStart() {
        super.onStart();

        // The preferences are persisted in PREFS, so re-reading them on every start picks up
        // values saved while another activity was in front, for example after returning from the
        // filters screen.
        Configurations.buzzesNearby = Configurations.PREFS.getBoolean("buzzesNearby", Configurations.buzzesNearby);
        Configurations.buzzesFromFollowing = Configurations.PREFS.getBoolean("buzzesFromFollowing", Configurations.buzzesFromFollowing);

        Log.i(Configurations.TAG, "buzzesFromFollowing: " + Configurations.buzzesFromFollowing);
        Log.i(Configurations.TAG, "buzzesNearby: " + Configurations.buzzesNearby);
        Log.i(Configurations.TAG, "MUST RELOAD: " + Configurations.mustReload);
        // The flag is cleared before reloading so one request triggers a single reload. onStart
        // also runs right after onCreate, which has already started a load, so this flag alone
        // decides whether a second load happens on first launch.
        if (Configurations.mustReload) {
            Configurations.mustReload = false;

            // Nearby takes precedence over following. When a permission is missing,
            // checkPermissions returns false after asking for it and the load resumes in
            // onRequestPermissionsResult. The two remaining branches do the same thing because
            // queryBuzzes applies the following filter itself from the static flag; the branch
            // only decides whether a location lookup must come first.
            if (Configurations.buzzesNearby) {
                if (checkPermissions()) {
                    getCurrentLocation();
                }
            }
            else if (Configurations.buzzesFromFollowing) {
                recallQuery();
            }
            else {
                recallQuery();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searches_screen);
        // Force Portrait orientation
        super.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Objects.requireNonNull throws a NullPointerException if the theme provides no action
        // bar, instead of failing later on hide().
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Window.setStatusBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Change the status bar color
            window.setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        titleTxt = findViewById(R.id.ssTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);

        latestButton = findViewById(R.id.ssLatestButton);
        latestButton.setTypeface(Configurations.popBold);
        mostLikedButton = findViewById(R.id.ssMostLikedButton);
        mostLikedButton.setTypeface(Configurations.popBold);
        photosButton = findViewById(R.id.ssPhotosButton);
        photosButton.setTypeface(Configurations.popBold);
        videosButton = findViewById(R.id.ssVideosButton);
        videosButton.setTypeface(Configurations.popBold);

        buzzesListView = findViewById(R.id.ssBuzzesListView);

        backButton = findViewById(R.id.ssBackButton);
        filtersButton = findViewById(R.id.ssFiltersButton);

        // The launching intent must carry a bundle with "searchStr", as the hashtag handler
        // further down does. With no extras, getExtras() returns null and this line throws.
        searchStr = getIntent().getExtras().getString("searchStr");
        titleTxt.setText(searchStr);

        // Same dispatch as in onStart: with nearby on, the first load waits for permissions and a
        // location fix; otherwise it starts at once.
        if (Configurations.buzzesNearby) {
            if (checkPermissions()) {
                getCurrentLocation();
            }
        }
        else if (Configurations.buzzesFromFollowing) {
            recallQuery();
        }
        else {
            recallQuery();
        }

        filtersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filters screen is opened on top of this one, so onStart runs again on return
                // and re-reads the preferences.
                startActivity(new Intent(ctx, SearchFilters.class));
            }
        });

        latestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab stores its own label as sortChoice, moves the underline drawable to
                // itself, clears the other three backgrounds and reloads from the first page. For
                // example, tapping Photos sets "Photos", so the next query keeps only buzzes with
                // a first image and no video.
                sortChoice = latestButton.getText().toString();
                latestButton.setBackgroundResource(R.drawable.bottom_line);
                mostLikedButton.setBackgroundColor(Color.TRANSPARENT);
                photosButton.setBackgroundColor(Color.TRANSPARENT);
                videosButton.setBackgroundColor(Color.TRANSPARENT);
                recallQuery();
            }
        });

        mostLikedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortChoice = mostLikedButton.getText().toString();
                latestButton.setBackgroundColor(Color.TRANSPARENT);
                mostLikedButton.setBackgroundResource(R.drawable.bottom_line);
                photosButton.setBackgroundColor(Color.TRANSPARENT);
                videosButton.setBackgroundColor(Color.TRANSPARENT);
                recallQuery();
            }
        });

        photosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortChoice = photosButton.getText().toString();
                latestButton.setBackgroundColor(Color.TRANSPARENT);
                mostLikedButton.setBackgroundColor(Color.TRANSPARENT);
                photosButton.setBackgroundResource(R.drawable.bottom_line);
                videosButton.setBackgroundColor(Color.TRANSPARENT);
                recallQuery();
            }
        });

        videosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortChoice = videosButton.getText().toString();
                latestButton.setBackgroundColor(Color.TRANSPARENT);
                mostLikedButton.setBackgroundColor(Color.TRANSPARENT);
                photosButton.setBackgroundColor(Color.TRANSPARENT);
                videosButton.setBackgroundResource(R.drawable.bottom_line);
                recallQuery();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and returns to whichever activity launched it.
                finish();
            }
        });
    }

    // ****************************** QUERY BUZZES
    void queryBuzzes() {
        ParseUser currentUser = ParseUser.getCurrentUser();

        // The Parse "contained in" constraints take a collection, so the current user id is
        // wrapped in a one-element list. Against array columns these constraints test whether the
        // array holds that id.
        List<String> currentUserId = Collections.singletonList(currentUser.getObjectId());
        // Builds the keyword list from the search text: lowercased, commas removed, split on
        // single spaces. For example "Cats, Dogs" becomes "cats dogs" and then ["cats", "dogs"].
        // Two spaces in a row would yield an empty keyword between them.
        String[] keywords = searchStr.toLowerCase().replace(",", "").split(" ");
        ArrayList<String> keywordsList = new ArrayList<>(Arrays.asList(keywords));

        // Re-read here as well as in showDataInListView so a load reflects the current
        // media-preview setting.
        Configurations.noMediaPreview = Configurations.PREFS.getBoolean("noMediaPreview", Configurations.noMediaPreview);

        ParseQuery<ParseObject> buzzesQuery = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
        // Keeps buzzes whose keywords array shares at least one entry with the list, so any single
        // word of the search is enough to match.
        buzzesQuery.whereContainedIn(Configurations.BUZZ_KEYWORDS, keywordsList);
        // Drops buzzes whose reportedBy, mutedBy or blockedBy arrays hold the current user's id.
        // updateBuzzes fills the muted and blocked arrays for every buzz of an author when the
        // user mutes or blocks them from a row.
        buzzesQuery.whereNotContainedIn(Configurations.BUZZ_REPORTED_BY, currentUserId);
        buzzesQuery.whereNotContainedIn(Configurations.BUZZ_MUTED_BY, currentUserId);
        buzzesQuery.whereNotContainedIn(Configurations.BUZZ_BLOCKED_BY, currentUserId);
        // Drafts are never listed.
        buzzesQuery.whereEqualTo(Configurations.BUZZ_IS_DRAFT, false);

        // With the following filter on, a buzz must list the current user in its followedBy array,
        // which updateBuzzes fills on every buzz of an author the user follows. The user's own
        // buzzes are excluded.
        if (Configurations.buzzesFromFollowing) {
            buzzesQuery.whereContainedIn(Configurations.BUZZ_FOLLOWED_BY, currentUserId);
            buzzesQuery.whereNotEqualTo(Configurations.BUZZ_USER_POINTER, currentUser);
        }

        // The 100-mile radius is used only once a fix exists. While the flag is on but no fix has
        // arrived yet, the query runs without any distance constraint.
        if (Configurations.buzzesNearby) {
            if (currentLocation != null) {
                ParseGeoPoint myCoordinates = new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                buzzesQuery.whereWithinMiles(Configurations.BUZZ_LOCATION, myCoordinates, 100);
            }
        }

        Log.i(Configurations.TAG, "SORT CHOICE: " + sortChoice);
        // Tab choice as stored from the button labels. "Latest", "Photos" and "Videos" all order
        // newest first; "Most Liked" orders by the likes counter. An unknown value matches no case
        // and adds nothing.
        switch (sortChoice) {
            case "Latest":
                buzzesQuery.orderByDescending(Configurations.BUZZ_CREATED_AT);
                break;
            case "Most Liked":
                buzzesQuery.orderByDescending(Configurations.BUZZ_LIKES);
                break;
            case "Photos":
                // Photos means a first image and no video. Videos needs only a video, since video
                // buzzes also carry a first image, as the image click handler below assumes.
                buzzesQuery.whereExists(Configurations.BUZZ_IMAGE1);
                buzzesQuery.whereDoesNotExist(Configurations.BUZZ_VIDEO);
                buzzesQuery.orderByDescending(Configurations.BUZZ_CREATED_AT);
                break;
            case "Videos":
                buzzesQuery.whereExists(Configurations.BUZZ_VIDEO);
                buzzesQuery.orderByDescending(Configurations.BUZZ_CREATED_AT);
                break;
            default:
                break;
        }

        // No limit is set, so each page is capped at the Parse default of 100 results. That is why
        // a page of exactly 100 is taken to mean more may follow.
        buzzesQuery.setSkip(skip);
        // Captures the list this load fills. If recallQuery runs again before the callback fires,
        // for example when the user taps Latest and then Videos quickly, buzzesArray points at a
        // new list, the older callback sees the mismatch and discards its results, and skip is
        // left to the newer load.
        List<ParseObject> queriedArray = buzzesArray;
        buzzesQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> buzzesObjects, ParseException e) {
                if (queriedArray != buzzesArray) {
                    // A newer recallQuery has started
                    return;
                }
                if (e == null) {
                    // Pages are appended and the method calls itself until a short page arrives.
                    // For 230 matches: the pages hold 100, 100 and then 30, with skip going 0,
                    // 100, 200. The list ends with 230 rows, and only then is the HUD hidden and
                    // the adapter bound once.
                    buzzesArray.addAll(buzzesObjects);
                    if (buzzesObjects.size() == 100) {
                        skip = skip + 100;
                        queryBuzzes();
                    } else {
                        Configurations.hideHUD();
                        showDataInListView();
                    }
                } else {
                    // On a query error the HUD is hidden and the error text is shown in an alert;
                    // the list is not rebound.
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    // ****************************** SHOW BUZZES LIST VIEW
    void showDataInListView() {
        // The preference is read before the adapter class is defined, because getView consults the
        // static flag for every row it renders.
        Configurations.noMediaPreview = Configurations.PREFS.getBoolean("noMediaPreview", Configurations.noMediaPreview);
        Log.i(Configurations.TAG, "noMediaPreview: " + Configurations.noMediaPreview);
        // Setup buzz cells first
        class ListAdapter extends BaseAdapter {
            private Context context;

            ListAdapter(Context context) {
                this.context = context;
            }

            @Override
            public View getView(int position, View child, ViewGroup parent) {
                // Reuses the recycled row when the list view passes one in. Otherwise it inflates
                // cell_buzz with no parent, so the layout's root parameters are not applied.
                if (child == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    assert layoutInflater != null;
                    child = layoutInflater.inflate(R.layout.cell_buzz, null);
                }

                CircleImageView avatarButton = child.findViewById(R.id.cbAvatarImg);
                ImageView verifiedBadge = child.findViewById(R.id.cbVerifiedBadge);
                TextView usernameTxt = child.findViewById(R.id.cbUsernameTxt);
                ImageView playImg = child.findViewById(R.id.cbPlayImg);
                TextView imagesTxt = child.findViewById(R.id.cbImagesTxt);
                imagesTxt.setTypeface(Configurations.popSemibold);
                ImageView rebuzzIcon = child.findViewById(R.id.cbRebuzzIcon);
                Button rebuzzedUserButton = child.findViewById(R.id.cbRebuzzedUserButton);
                rebuzzedUserButton.setTypeface(Configurations.popRegular);
                Button rebuzzButton = child.findViewById(R.id.cbRebuzzButton);
                rebuzzButton.setTypeface(Configurations.popRegular);
                TextView rebuzzesTxt = child.findViewById(R.id.cbRebuzzesTxt);
                rebuzzesTxt.setTypeface(Configurations.popRegular);
                Button replyButton = child.findViewById(R.id.cbReplyButton);
                TextView repliesTxt = child.findViewById(R.id.cbRepliesTxt);
                repliesTxt.setTypeface(Configurations.popRegular);
                Button likeButton = child.findViewById(R.id.cbLikeButton);
                TextView likesTxt = child.findViewById(R.id.cbLikesTxt);
                likesTxt.setTypeface(Configurations.popRegular);
                Button bookmarkButton = child.findViewById(R.id.cbBookmarkButton);
                Button optionsButton = child.findViewById(R.id.cbOptionsButton);
                ImageView verticalLine = child.findViewById(R.id.cbVerticalLine);
                // The vertical connector line in the shared cell layout is hidden on every row of
                // this screen.
                verticalLine.setVisibility(View.INVISIBLE);
                AutoLinkTextView buzzTxt = child.findViewById(R.id.cbBuzzTxt);
                buzzTxt.setTypeface(Configurations.popRegular);
                // Hashtags, mentions and URLs in the buzz text become clickable in one shared
                // colour; the click handler set later routes each mode.
                buzzTxt.addAutoLinkMode(AutoLinkMode.MODE_HASHTAG, AutoLinkMode.MODE_MENTION, AutoLinkMode.MODE_URL);
                buzzTxt.setHashtagModeColor(Color.parseColor(Configurations.HASHTAG_COLOR));
                buzzTxt.setUrlModeColor(Color.parseColor(Configurations.HASHTAG_COLOR));
                buzzTxt.setMentionModeColor(Color.parseColor(Configurations.HASHTAG_COLOR));
                GifImageView buzzImgButton = child.findViewById(R.id.cbBuzzImg);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // setClipToOutline needs API 21; it clips the media preview to its background
                    // shape.
                    buzzImgButton.setClipToOutline(true);
                }

                RelativeLayout cellLayout = child.findViewById(R.id.cbCellLayout);

                // Get buzz at position
                ParseObject buzz;
                // Row data comes from the live list by position, so getCount and this lookup must
                // see the same buzzesArray.
                buzz = buzzesArray.get(position);

                ParseUser currentUser = ParseUser.getCurrentUser();
                ParseUser userPointer = buzz.getParseUser(Configurations.BUZZ_USER_POINTER);
                assert userPointer != null;
                // The author pointer may hold only an id, so it is fetched if needed before
                // anything is drawn. All text, media, counters and click listeners for the row are
                // set inside this callback; if the fetch fails an alert shows and none of them is
                // set for this call.
                userPointer.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    public void done(ParseUser userObject, ParseException e) {
                        if (e == null) {

                            // The rebuzz click handler appends ids, so the last entry is the most
                            // recent rebuzzer. For ["a", "b", "c"] the user with id "c" is looked
                            // up and the label reads "<username> Rebuzzed".
                            List<String> rebuzzedByList = buzz.getList(Configurations.BUZZ_REBUZZED_BY);
                            if (rebuzzedByList.size() != 0) {
                                String lastRebuzzer = rebuzzedByList.get(rebuzzedByList.size() - 1);
                                ParseQuery<ParseUser> rebuzzedQuery = ParseQuery.getQuery(Configurations.USER_CLASS_NAME);
                                rebuzzedQuery.whereEqualTo("objectId", lastRebuzzer);
                                rebuzzedQuery.findInBackground(new FindCallback<ParseUser>() {
                                    public void done(List<ParseUser> users, ParseException e)  {
                                        if (e == null) {

                                            if (users.size() != 0) {
                                                ParseUser rebuzzerObject = users.get(0);
                                                rebuzzedUserButton.setText(rebuzzerObject.getString(Configurations.USER_USERNAME) + " Rebuzzed");
                                                rebuzzIcon.setImageResource(R.drawable.rebuzzed_butt);
                                                rebuzzIcon.setVisibility(View.VISIBLE);
                                                rebuzzedUserButton.setEnabled(true);
                                            }
                                        }
                                        else {
                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            }
                            else {
                                // With no rebuzzers the banner icon is hidden and the label
                                // emptied, so a recycled row does not keep another buzz's banner.
                                rebuzzIcon.setVisibility(View.INVISIBLE);
                                rebuzzedUserButton.setText("");
                            }

                            // A buzz with a reply-to pointer is shown as a reply: its rebuzz and
                            // reply controls and counters are hidden, and the banner names the
                            // author of the buzz it answers, which takes two chained fetches,
                            // first the parent buzz and then that buzz's author.
                            if (buzz.get(Configurations.BUZZ_REPLY_TO) != null) {

                                rebuzzButton.setVisibility(View.INVISIBLE);
                                rebuzzesTxt.setVisibility(View.INVISIBLE);
                                replyButton.setVisibility(View.INVISIBLE);
                                repliesTxt.setVisibility(View.INVISIBLE);

                                ParseObject parseObject = buzz.getParseObject(Configurations.BUZZ_REPLY_TO);
                                assert parseObject != null;
                                parseObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                    public void done(ParseObject buzzObject, ParseException e) {
                                        if (e == null) {

                                            ParseUser userPointer = buzzObject.getParseUser(Configurations.BUZZ_USER_POINTER);
                                            assert userPointer != null;
                                            userPointer.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                                public void done(ParseUser userObject, ParseException e) {
                                                    if (e == null) {

                                                        // Produces a banner such as "Replied to @ann" with
                                                        // the filled reply icon.
                                                        rebuzzedUserButton.setText(String.format("Replied to @%s", userObject.getString(Configurations.USER_USERNAME)));
                                                        rebuzzIcon.setImageResource(R.drawable.reply_butt_full);
                                                        rebuzzIcon.setVisibility(View.VISIBLE);
                                                        // The banner button is disabled for replies because
                                                        // its click handler reads the first word of the
                                                        // label as a username, which here would be
                                                        // "Replied".
                                                        rebuzzedUserButton.setEnabled(false);
                                                    } else {
                                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                                    }
                                                }
                                            });
                                        } else {
                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            }
                            else {
                                // Non-reply rows show all four controls again, undoing what a
                                // recycled reply row may have hidden.
                                rebuzzButton.setVisibility(View.VISIBLE);
                                rebuzzesTxt.setVisibility(View.VISIBLE);
                                replyButton.setVisibility(View.VISIBLE);
                                repliesTxt.setVisibility(View.VISIBLE);
                            }

                            String text = buzz.getString(Configurations.BUZZ_TEXT);
                            // The text is handed to the auto-link view, which finds and styles
                            // hashtags, mentions and URLs in it.
                            buzzTxt.setAutoLinkText(text);
                            buzzTxt.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                                    // The mode's string form is compared with "Hashtag" and
                                    // "Mention" as whole-string patterns; every other mode is
                                    // treated as a URL. Spaces are removed from the matched text
                                    // before use.
                                    String mode = autoLinkMode.toString();
                                    String clickedText = matchedText.replace(" ", "");
                                    if (mode.matches("Hashtag")) {
                                        // A hashtag opens another instance of this screen with the
                                        // tag as its search string, e.g. "#Cats" searches for the
                                        // keyword "#cats" once lowercased in queryBuzzes.
                                        Intent intent = new Intent(ctx, SearchesScreen.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("searchStr", clickedText);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                    else if (mode.matches("Mention")) {
                                        // A mention drops every "@" and looks up the exact
                                        // username. A hit opens Account with that username, plus
                                        // the isCurrentUser flag when it is the signed-in user's
                                        // own name; no hit shows an alert.
                                        String username = clickedText.replace("@", "");
                                        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                                        userQuery.whereEqualTo(Configurations.USER_USERNAME, username);
                                        userQuery.findInBackground(new FindCallback<ParseUser>() {
                                            public void done(List<ParseUser> users, ParseException e) {
                                                if (e == null) {

                                                    if (users.size() != 0) {
                                                        Intent intent = new Intent(ctx, Account.class);
                                                        Bundle b = new Bundle();
                                                        if (username.equals(Objects.requireNonNull(currentUser.getString(Configurations.USER_USERNAME)))) {
                                                            b.putBoolean("isCurrentUser", true);
                                                        }
                                                        b.putString("uUsername", username);
                                                        intent.putExtras(b);
                                                        startActivity(intent);
                                                    } else {
                                                        Configurations.simpleAlert("A User with this @username does not exist.", ctx);
                                                    }
                                                } else {
                                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                                }
                                            }
                                        });
                                    }
                                    else {
                                        if (!(clickedText.startsWith("http://")) && !(clickedText.startsWith("https://"))) {
                                            Configurations.simpleAlert("This URL has an invalid format.", ctx);
                                        }
                                        else {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickedText)));
                                        }
                                    }
                                }
                            });

                            // A media buzz shows either its first image or a bundled GIF. When
                            // hasMedia is false the preview views are removed from the layout
                            // entirely.
                            if (buzz.getBoolean(Configurations.BUZZ_HAS_MEDIA)) {
                                if (buzz.get(Configurations.BUZZ_IMAGE1) != null) {
                                    buzzImgButton.setVisibility(View.VISIBLE);
                                    if (!Configurations.noMediaPreview) {
                                        Configurations.getParseImage(buzz, Configurations.BUZZ_IMAGE1, buzzImgButton);
                                        // The overlay counts the images beyond the first. With 3
                                        // images it reads "+2"; with one image it is hidden.
                                        int imagesCount = buzz.getInt(Configurations.BUZZ_IMAGES);
                                        if (imagesCount > 1) {
                                            imagesTxt.setVisibility(View.VISIBLE);
                                            imagesTxt.setText("+" + (imagesCount - 1));
                                            imagesTxt.setTextColor(Color.WHITE);
                                        } else {
                                            imagesTxt.setVisibility(View.INVISIBLE);
                                        }
                                        if (buzz.get(Configurations.BUZZ_VIDEO) != null) {
                                            // The play icon marks video buzzes, whose first image
                                            // serves as the thumbnail.
                                            playImg.setVisibility(View.VISIBLE);
                                        } else {
                                            playImg.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                    else {
                                        // With previews turned off nothing is loaded; the image
                                        // area turns transparent and shows "See Media" in the main
                                        // colour. Tapping the area still opens the viewer through
                                        // the image click handler.
                                        playImg.setVisibility(View.INVISIBLE);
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
                                        String gifName = buzz.getString(Configurations.BUZZ_GIF_NAME);
                                        // The GIF name is resolved to a drawable resource of this
                                        // package by name, and Glide loads that resource
                                        // centre-cropped into the view.
                                        int identifier = getResources().getIdentifier(gifName, "drawable", getPackageName());
                                        Glide.with(ctx).load(identifier).centerCrop().into(buzzImgButton);
                                    }
                                    else {
                                        playImg.setVisibility(View.INVISIBLE);
                                        buzzImgButton.setBackgroundColor(Color.TRANSPARENT);
                                        imagesTxt.setVisibility(View.VISIBLE);
                                        imagesTxt.setText("See Media");
                                        imagesTxt.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));
                                        imagesTxt.setTypeface(Configurations.popRegular);
                                    }
                                }
                            } else {
                                // Text-only buzzes get 15 sp text, and GONE frees the space the
                                // media views would take, unlike the INVISIBLE used elsewhere in
                                // this row.
                                buzzTxt.setTextSize(15);
                                buzzImgButton.setVisibility(View.GONE);
                                playImg.setVisibility(View.GONE);
                                imagesTxt.setVisibility(View.GONE);
                            }

                            // Display Avatar
                            Configurations.getParseImage(userObject, Configurations.USER_AVATAR, avatarButton);

                            // Display Fullname, Username, Date
                            String fullname = userObject.getString(Configurations.USER_FULLNAME);
                            String username = "@" + userObject.getString(Configurations.USER_USERNAME);
                            // Builds "<b>Full Name</b> @user • <time>" with the handle and time in
                            // grey. Both names go through htmlEncode, so characters such as "<" or
                            // "&" in a user's name are shown as text rather than read as markup by
                            // Html.fromHtml. String.valueOf turns a missing full name into "null".
                            String usernameDateStr = "<strong>" + TextUtils.htmlEncode(String.valueOf(fullname)) + "</strong>" + " " + "<span><font color='#687683'>" + TextUtils.htmlEncode(username) + " \u2022 " + Configurations.timeAgoSinceDate(buzz.getCreatedAt()) + "</font></span>";
                            usernameTxt.setText(Html.fromHtml(usernameDateStr));

                            // Display Verified Badge
                            if (userObject.getBoolean(Configurations.USER_IS_VERIFIED)) {
                                // The verified badge follows the author's flag and is set both
                                // ways so recycled rows stay correct.
                                verifiedBadge.setVisibility(View.VISIBLE);
                            }
                            else {
                                verifiedBadge.setVisibility(View.INVISIBLE);
                            }

                            // Display Rebuzz
                            int rebuzzCount = buzz.getInt(Configurations.BUZZ_REBUZZES);
                            // roundLargeNumber from Configurations formats the counter; the same
                            // call is used for replies and likes.
                            rebuzzesTxt.setText(Configurations.roundLargeNumber(rebuzzCount));
                            // If the current user has rebuzzed this welsario already
                            if (rebuzzedByList.contains(currentUser.getObjectId())) {
                                // The rebuzz icon shows the filled state when the current user's
                                // id is in this buzz's rebuzzedBy array.
                                rebuzzButton.setBackgroundResource(R.drawable.rebuzzed_butt);
                            }
                            else {
                                rebuzzButton.setBackgroundResource(R.drawable.rebuzz_butt);
                            }

                            // Display Replies
                            int repliesCount = buzz.getInt(Configurations.BUZZ_REPLIES);
                            // Replies only show a count here; there is no toggle for them in this
                            // row.
                            repliesTxt.setText(Configurations.roundLargeNumber(repliesCount));

                            // Display Likes
                            int likesCount = buzz.getInt(Configurations.BUZZ_LIKES);
                            // Likes show the stored counter, while the icon state comes from
                            // whether likedBy holds the current user's id.
                            likesTxt.setText(Configurations.roundLargeNumber(likesCount));
                            List<String> likers = buzz.getList(Configurations.BUZZ_LIKED_BY);
                            if (likers.contains(currentUser.getObjectId())) {
                                likeButton.setBackgroundResource(R.drawable.like_icon);
                            }
                            else {
                                likeButton.setBackgroundResource(R.drawable.like_butt);
                            }

                            // If the current user has bookmarked this welsario already
                            List<String> bookmarkers = buzz.getList(Configurations.BUZZ_BOOKMARKED_BY);
                            // Bookmarks have no counter; only the icon reflects whether
                            // bookmarkedBy holds the current user's id.
                            if (bookmarkers.contains(currentUser.getObjectId())) {
                                bookmarkButton.setBackgroundResource(R.drawable.bookmarked_butt);
                            }
                            else {
                                bookmarkButton.setBackgroundResource(R.drawable.bookmark_butt);
                            }

                            rebuzzedUserButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Takes the first space-separated word of the banner as the
                                    // username: "ann Rebuzzed" yields "ann". Account then opens
                                    // for that user, flagged as current user when it matches.
                                    List<String> rebuzzedBySplit = Arrays.asList(rebuzzedUserButton.getText().toString().split(" "));
                                    String username = rebuzzedBySplit.get(0);

                                    Intent intent = new Intent(ctx, Account.class);
                                    Bundle b = new Bundle();
                                    // Check if Rebuzzer is Current User
                                    if (username.equals(Objects.requireNonNull(currentUser.getString(Configurations.USER_USERNAME)))) {
                                        b.putBoolean("isCurrentUser", true);
                                    }
                                    b.putString("uUsername", username);
                                    intent.putExtras(b);
                                    startActivity(intent);
                                }
                            });

                            // Routing by media kind: first image plus video opens the video
                            // player, first image alone opens the image viewer, and a GIF buzz
                            // also opens the image viewer. Buzz ids travel under different bundle
                            // keys for the two targets.
                            buzzImgButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (buzz.get(Configurations.BUZZ_IMAGE1) != null) {
                                        if (buzz.get(Configurations.BUZZ_VIDEO) != null) {
                                            Intent intent = new Intent(ctx, WatchVideo.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("objectID", buzz.getObjectId());
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                        else {
                                            Intent intent = new Intent(ctx, ImagesPeview.class);
                                            Bundle b = new Bundle();
                                            b.putString("buzzObjectID", buzz.getObjectId());
                                            intent.putExtras(b);
                                            startActivity(intent);
                                        }
                                    }
                                    else if (buzz.get(Configurations.BUZZ_GIF_NAME) != null) {
                                        Intent intent = new Intent(ctx, ImagesPeview.class);
                                        Bundle b = new Bundle();
                                        b.putString("buzzObjectID", buzz.getObjectId());
                                        intent.putExtras(b);
                                        startActivity(intent);
                                    }
                                }
                            });

                            // Rebuzz toggle for the current user. The list is read fresh from the
                            // buzz on each tap, so repeated taps alternate between the two
                            // branches.
                            rebuzzButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    List<String> rebuzzers = buzz.getList(Configurations.BUZZ_REBUZZED_BY);
                                    // Unrebuzz
                                    if (rebuzzers.contains(currentUser.getObjectId())) {
                                        // Unrebuzz: removes the id, decrements the counter and
                                        // saves without waiting. increment updates the local value
                                        // at once, so the label is redrawn from the local object
                                        // before the save completes.
                                        rebuzzers.remove(currentUser.getObjectId());
                                        buzz.put(Configurations.BUZZ_REBUZZED_BY, rebuzzers);
                                        buzz.increment(Configurations.BUZZ_REBUZZES, -1);
                                        buzz.saveInBackground();
                                        rebuzzButton.setBackgroundResource(R.drawable.rebuzz_butt);
                                        int rebuzzCount = buzz.getInt(Configurations.BUZZ_REBUZZES);
                                        rebuzzesTxt.setText(Configurations.roundLargeNumber(rebuzzCount));
                                    }
                                    // Rebuzz
                                    else {
                                        // Rebuzz: appends the id, which also makes this user the
                                        // one the banner shows on the next render, increments the
                                        // counter and saves in the background.
                                        rebuzzers.add(currentUser.getObjectId());
                                        buzz.put(Configurations.BUZZ_REBUZZED_BY, rebuzzers);
                                        buzz.increment(Configurations.BUZZ_REBUZZES);
                                        buzz.saveInBackground();
                                        rebuzzButton.setBackgroundResource(R.drawable.rebuzzed_butt);
                                        int rebuzzCount = buzz.getInt(Configurations.BUZZ_REBUZZES);
                                        rebuzzesTxt.setText(Configurations.roundLargeNumber(rebuzzCount));

                                        // Send Push
                                        String message = currentUser.getString(Configurations.USER_FULLNAME) + " rebuzzed your Buzz\n" + buzz.getString(Configurations.BUZZ_TEXT);
                                        // The author is notified only when a rebuzz is added,
                                        // never when it is removed.
                                        Configurations.sendPushNotification(buzz, Configurations.BUZZ_USER_POINTER, message, "rebuzz", ctx);
                                    }
                                }
                            });

                            replyButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(ctx, PostBuzz.class);
                                    Bundle bundle = new Bundle();
                                    // Opens the composer with this buzz's id and isBuzzReply set,
                                    // so the new post is written as a reply to it.
                                    bundle.putString("objectID", buzz.getObjectId());
                                    bundle.putBoolean("isBuzzReply", true);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });

                            // Like toggle, the same pattern as rebuzz: update likedBy and the
                            // likes counter on the local object, save in the background, redraw
                            // from the local count, and notify the author only when a like is
                            // added.
                            likeButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    List<String> likers = buzz.getList(Configurations.BUZZ_LIKED_BY);
                                    // Unlike
                                    if (likers.contains(currentUser.getObjectId())) {
                                        likers.remove(currentUser.getObjectId());
                                        buzz.put(Configurations.BUZZ_LIKED_BY, likers);
                                        buzz.increment(Configurations.BUZZ_LIKES, -1);
                                        buzz.saveInBackground();
                                        likeButton.setBackgroundResource(R.drawable.like_butt);
                                        int likesCount = buzz.getInt(Configurations.BUZZ_LIKES);
                                        likesTxt.setText(Configurations.roundLargeNumber(likesCount));
                                    }
                                    // Like
                                    else {
                                        likers.add(currentUser.getObjectId());
                                        buzz.put(Configurations.BUZZ_LIKED_BY, likers);
                                        buzz.increment(Configurations.BUZZ_LIKES);
                                        buzz.saveInBackground();
                                        likeButton.setBackgroundResource(R.drawable.like_icon);
                                        int likesCount = buzz.getInt(Configurations.BUZZ_LIKES);
                                        likesTxt.setText(Configurations.roundLargeNumber(likesCount));

                                        // Send Push
                                        String message = currentUser.getString(Configurations.USER_FULLNAME) + " liked your Buzz\n" + buzz.getString(Configurations.BUZZ_TEXT);
                                        Configurations.sendPushNotification(buzz, Configurations.BUZZ_USER_POINTER, message, "like", ctx);
                                    }
                                }
                            });

                            avatarButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Opens the author's profile, using the username from the
                                    // fetched author and flagging it as the current user's own
                                    // when the names are equal.
                                    String buzzerUsername = userObject.getString(Configurations.USER_USERNAME);

                                    Intent intent = new Intent(ctx, Account.class);
                                    Bundle b = new Bundle();
                                    // Check if Buzzer is Current User
                                    if (buzzerUsername.equals(Objects.requireNonNull(currentUser.getString(Configurations.USER_USERNAME)))) {
                                        b.putBoolean("isCurrentUser", true);
                                    }
                                    b.putString("uUsername", buzzerUsername);
                                    intent.putExtras(b);
                                    startActivity(intent);
                                }
                            });

                            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Bookmark toggle: only the bookmarkedBy array changes and is
                                    // saved in the background; no counter or notification is
                                    // involved.
                                    List<String> bookmarkers = buzz.getList(Configurations.BUZZ_BOOKMARKED_BY);
                                    // Remove Bookmark
                                    if (bookmarkers.contains(currentUser.getObjectId())) {
                                        bookmarkers.remove(currentUser.getObjectId());
                                        buzz.put(Configurations.BUZZ_BOOKMARKED_BY, bookmarkers);
                                        buzz.saveInBackground();
                                        bookmarkButton.setBackgroundResource(R.drawable.bookmark_butt);
                                    }
                                    // Add Bookmark
                                    else {
                                        bookmarkers.add(currentUser.getObjectId());
                                        buzz.put(Configurations.BUZZ_BOOKMARKED_BY, bookmarkers);
                                        buzz.saveInBackground();
                                        bookmarkButton.setBackgroundResource(R.drawable.bookmarked_butt);
                                    }
                                }
                            });

                            optionsButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    List<String> followedBy;
                                    // followedBy and mutedBy are the lists on the author's user
                                    // record that hold the ids of users who follow or mute them.
                                    // The same list objects are changed later by the action sheet
                                    // callback.
                                    followedBy = userObject.getList(Configurations.USER_FOLLOWED_BY);
                                    Log.i(Configurations.TAG, "FOLLOWED BY - USER: " + followedBy);

                                    String followString;
                                    // The first option's label depends on whether the current user
                                    // already follows the author, so one sheet position serves
                                    // both follow and unfollow.
                                    if (followedBy.contains(currentUser.getObjectId())) {
                                        followString = "Unfollow @" + userObject.getString(Configurations.USER_USERNAME);
                                    }
                                    else {
                                        followString = "Follow @" + userObject.getString(Configurations.USER_USERNAME);
                                    }

                                    String muteString;
                                    // Mute state is read from the author's mutedBy array, the
                                    // reverse of blocking, which is read from the current user's
                                    // own list.
                                    List<String> mutedBy = userObject.getList(Configurations.USER_MUTED_BY);
                                    Log.i(Configurations.TAG, "MUTED BY: " + mutedBy);
                                    // If user is currently muted by the current user
                                    if (mutedBy.contains(currentUser.getObjectId())) {
                                        muteString = "Unmute @" + userObject.getString(Configurations.USER_USERNAME);
                                    }
                                    else {
                                        muteString = "Mute @" + userObject.getString(Configurations.USER_USERNAME);
                                    }

                                    String blockString;
                                    // Block state lives on the current user's hasBlocked list,
                                    // which holds the ids of the users they block.
                                    List<String> hasBlocked = currentUser.getList(Configurations.USER_HAS_BLOCKED);
                                    Log.i(Configurations.TAG, "HAS BLOCKED: " + hasBlocked);
                                    // If user is blocked by the current user
                                    if (hasBlocked.contains(userObject.getObjectId())) {
                                        blockString = "Unblock @" + userObject.getString(Configurations.USER_USERNAME);
                                    }
                                    else {
                                        blockString = "Block @" + userObject.getString(Configurations.USER_USERNAME);
                                    }

                                    //Instantiate options array
                                    List<String> optionsArray = new ArrayList<>();
                                    // Check if Buzzer is Current User
                                    if (!userObject.getObjectId().matches(currentUser.getObjectId())) {

                                        //Set the parameters
                                        optionsArray.add(followString);
                                        optionsArray.add(muteString);
                                        optionsArray.add(blockString);
                                        optionsArray.add("Report this Buzz");

                                        // For another user's buzz the sheet lists four options in
                                        // this order, and the callback switches on these indexes:
                                        // 0 follow or unfollow, 1 mute or unmute, 2 block or
                                        // unblock, 3 report.
                                        new ActionSheet(ctx, optionsArray)
                                                .setTitle("Select option")
                                                .setCancelTitle("Cancel")
                                                .setColorTitle(Color.parseColor(Configurations.DARK_GREY))
                                                .setColorTitleCancel(Color.parseColor(Configurations.MAIN_COLOR))
                                                .setColorData(Color.parseColor(Configurations.DARK_GREY))
                                                .create(new ActionSheetCallBack() {
                                                    @Override
                                                    public void data(String data, int position) {
                                                        // Positions match the order in which options were
                                                        // added to optionsArray; moving an add above changes
                                                        // which branch runs.
                                                        switch (position) {
                                                            case 3: {
                                                                // Report Buzz
                                                                Intent intent = new Intent(ctx, ReportIssue.class);
                                                                Bundle bundle = new Bundle();
                                                                bundle.putString("objectID", buzz.getObjectId());
                                                                bundle.putBoolean("isReportingBuzz", true);
                                                                intent.putExtras(bundle);
                                                                startActivity(intent);
                                                                break;
                                                            }
                                                            case 2: {
                                                                // Block / Unblock
                                                                String blockAlertMess;
                                                                // Blocking toggles the author's id in the current
                                                                // user's hasBlocked list and calls updateBuzzes on
                                                                // blockedBy, which adds or removes the current
                                                                // user's id on every buzz by that author so
                                                                // queryBuzzes filters them out. The list is then
                                                                // saved on the current user, and the alert text is
                                                                // shown once the save succeeds.
                                                                if (hasBlocked.contains(userObject.getObjectId())) {
                                                                    hasBlocked.remove(userObject.getObjectId());
                                                                    blockAlertMess = "You've just unblocked @" + userObject.getString(Configurations.USER_USERNAME);
                                                                    // Each updateBuzzes call starts at offset 0 with a
                                                                    // fresh accumulator list; the method fills it across
                                                                    // pages itself.
                                                                    updateBuzzes(userObject, false, Configurations.BUZZ_BLOCKED_BY, 0, new ArrayList<>());
                                                                }
                                                                else {
                                                                    hasBlocked.add(userObject.getObjectId());
                                                                    blockAlertMess = "You've just blocked @" + userObject.getString(Configurations.USER_USERNAME) + ", which will no longer be able to follow or message you.";
                                                                    updateBuzzes(userObject, true, Configurations.BUZZ_BLOCKED_BY, 0, new ArrayList<>());
                                                                }
                                                                currentUser.put(Configurations.USER_HAS_BLOCKED, hasBlocked);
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
                                                            }
                                                            case 1: {
                                                                // Mute/Unmute
                                                                String muteAlertMess;
                                                                // Unmute
                                                                if (mutedBy.contains(currentUser.getObjectId())) {
                                                                    // Muting toggles the current user's id in the
                                                                    // author's mutedBy list and rewrites the mutedBy
                                                                    // column on all of that author's buzzes through
                                                                    // updateBuzzes.
                                                                    mutedBy.remove(currentUser.getObjectId());
                                                                    muteAlertMess = "You've just unmuted @" + userObject.getString(Configurations.USER_USERNAME);
                                                                    updateBuzzes(userObject, false, Configurations.BUZZ_MUTED_BY, 0, new ArrayList<>());
                                                                }
                                                                // Mute
                                                                else {
                                                                    mutedBy.add(currentUser.getObjectId());
                                                                    muteAlertMess = "You've just muted @" + userObject.getString(Configurations.USER_USERNAME) + ". You won't see @" + userObject.getString(Configurations.USER_USERNAME) + "'s Welsario in your timeline and they won't know they've been muted";
                                                                    updateBuzzes(userObject, true, Configurations.BUZZ_MUTED_BY, 0, new ArrayList<>());
                                                                }
                                                                // The changed mutedBy list is sent, with the
                                                                // author's id, to the "muteUnmuteUser" cloud
                                                                // function instead of being saved from this client.
                                                                // The alert appears after the function returns
                                                                // without error.
                                                                HashMap<String, Object> muteParams = new HashMap<>();
                                                                muteParams.put("userId", userObject.getObjectId());
                                                                muteParams.put("mutedBy", mutedBy);
                                                                ParseCloud.callFunctionInBackground("muteUnmuteUser", muteParams, new FunctionCallback<Object>() {
                                                                    public void done(Object response, ParseException e) {
                                                                        if (e == null) {
                                                                            Configurations.simpleAlert(muteAlertMess, ctx);
                                                                        } else {
                                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                            }
                                                            case 0: {
                                                                // Follow/Unfollow
                                                                String followAlertMess;
                                                                // Unfollow User
                                                                if (followedBy.contains(currentUser.getObjectId())) {
                                                                    // Unfollow removes the current user from the
                                                                    // author's followedBy list, removes the current
                                                                    // user's id from followedBy on every buzz of the
                                                                    // author, and drops the author from the current
                                                                    // user's isFollowing list, which is saved without
                                                                    // waiting.
                                                                    followedBy.remove(currentUser.getObjectId());
                                                                    followAlertMess = "You've just unfollowed @" + userObject.getString(Configurations.USER_USERNAME);
                                                                    updateBuzzes(userObject, false, Configurations.BUZZ_FOLLOWED_BY, 0, new ArrayList<>());

                                                                    // Update Is Following
                                                                    List<String> isFollowing = currentUser.getList(Configurations.USER_IS_FOLLOWING);
                                                                    isFollowing.remove(userObject.getObjectId());
                                                                    currentUser.put(Configurations.USER_IS_FOLLOWING, isFollowing);
                                                                    currentUser.saveInBackground();
                                                                } else {
                                                                    // Follow does the reverse: both lists gain the ids,
                                                                    // the author's buzzes gain the current user in
                                                                    // followedBy so the following filter in queryBuzzes
                                                                    // can find them, and the author gets a push
                                                                    // notification.
                                                                    followedBy.add(currentUser.getObjectId());
                                                                    followAlertMess = "You've just followed @" + userObject.getString(Configurations.USER_USERNAME);
                                                                    updateBuzzes(userObject, true, Configurations.BUZZ_FOLLOWED_BY, 0, new ArrayList<>());

                                                                    // Update Is Following
                                                                    List<String> isFollowing = currentUser.getList(Configurations.USER_IS_FOLLOWING);
                                                                    isFollowing.add(userObject.getObjectId());
                                                                    currentUser.put(Configurations.USER_IS_FOLLOWING, isFollowing);
                                                                    currentUser.saveInBackground();

                                                                    // Send Push
                                                                    String message = currentUser.getString(Configurations.USER_FULLNAME) + " started following you";
                                                                    Configurations.sendPushNotification(buzz, Configurations.BUZZ_USER_POINTER, message, "follow", ctx);
                                                                }
                                                                // As with muting, the author's updated followedBy
                                                                // list goes to the "followUnfollowUser" cloud
                                                                // function, and the alert text is shown once it
                                                                // succeeds.
                                                                HashMap<String, Object> followParams = new HashMap<>();
                                                                followParams.put("userId", userObject.getObjectId());
                                                                followParams.put("followedBy", followedBy);
                                                                ParseCloud.callFunctionInBackground("followUnfollowUser", followParams, new FunctionCallback<Object>() {
                                                                    public void done(Object response, ParseException e) {
                                                                        if (e == null) {
                                                                            Configurations.simpleAlert(followAlertMess, ctx);
                                                                        } else {
                                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                            }
                                                        }
                                                    }
                                                });
                                    }
                                    // Buzz belongs to the Current User
                                    else {

                                        // The pin state is captured when the sheet opens; the pin
                                        // option label, the saved value and the alert text all
                                        // derive from this snapshot.
                                        final boolean isPinned = buzz.getBoolean(Configurations.BUZZ_IS_PINNED);
                                        String pinString;
                                        if (!isPinned) {
                                            pinString = "Pin Welsario to your Profile";
                                        } else {
                                            pinString = "Unpin Welsario from your Profile";
                                        }

                                        //Instantitate options array
                                        optionsArray.add("Delete Welsario");
                                        // For the user's own buzz the sheet has two options:
                                        // position 0 deletes and position 1 toggles the pin.
                                        optionsArray.add(pinString);

                                        new ActionSheet(ctx, optionsArray)
                                                .setTitle("Select option")
                                                .setCancelTitle("Cancel")
                                                .setColorTitle(Color.parseColor(Configurations.DARK_GREY))
                                                .setColorTitleCancel(Color.parseColor(Configurations.MAIN_COLOR))
                                                .setColorData(Color.parseColor(Configurations.DARK_GREY))
                                                .create(new ActionSheetCallBack() {
                                                    @Override
                                                    public void data(String data, int position) {
                                                        switch (position) {
                                                            case 1:
                                                                //Pin/Unpin Buzz
                                                                if (!isPinned) {
                                                                    // Writes the opposite of the captured pin state and
                                                                    // saves the buzz.
                                                                    buzz.put(Configurations.BUZZ_IS_PINNED, true);
                                                                } else {
                                                                    buzz.put(Configurations.BUZZ_IS_PINNED, false);
                                                                }
                                                                buzz.saveInBackground(new SaveCallback() {
                                                                    public void done(ParseException e) {
                                                                        if (e == null) {

                                                                            //Buzz Pinned
                                                                            String pinAlertMess;
                                                                            if (!isPinned) {
                                                                                pinAlertMess = "Your Welsario has been pinned to your Profile.";
                                                                            } else {
                                                                                pinAlertMess = "Your Welsario has been unpinned from your Profile.";
                                                                            }
                                                                            Configurations.simpleAlert(pinAlertMess, ctx);

                                                                            //Interact with old pinned Buzz
                                                                            ParseQuery<ParseObject> oldBuzzesQuery = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
                                                                            // Runs after the save succeeds: lists the current
                                                                            // user's pinned buzzes, newest update first. The
                                                                            // buzz just pinned was updated most recently, so it
                                                                            // comes first.
                                                                            oldBuzzesQuery.whereEqualTo(Configurations.BUZZ_USER_POINTER, currentUser);
                                                                            oldBuzzesQuery.whereEqualTo(Configurations.BUZZ_IS_PINNED, true);
                                                                            oldBuzzesQuery.orderByDescending(Configurations.BUZZ_UPDATED_AT);
                                                                            oldBuzzesQuery.findInBackground(new FindCallback<ParseObject>() {
                                                                                public void done(List<ParseObject> buzzesObjects, ParseException e) {
                                                                                    if (e == null) {
                                                                                        Log.i(Configurations.TAG, "PINNED BUZZES: " + buzzesObjects.size());
                                                                                        //Unpin the older pinned Buzz
                                                                                        if (buzzesObjects.size() == 2) {
                                                                                            // At most one pin is kept. Pinning B while A was
                                                                                            // pinned returns [B, A], and A, the second entry, is
                                                                                            // unpinned. After an unpin the query returns fewer
                                                                                            // than two rows and nothing more changes.
                                                                                            ParseObject oldPinnedBuzz = buzzesObjects.get(1);
                                                                                            oldPinnedBuzz.put(Configurations.BUZZ_IS_PINNED, false);
                                                                                            oldPinnedBuzz.saveInBackground();
                                                                                        }
                                                                                    } else {
                                                                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                                                                    }
                                                                                }
                                                                            });
                                                                        } else {
                                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                            case 0:
                                                                //Delete Buzz
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                                                // Deletion needs explicit confirmation; the dialog
                                                                // is not cancelable, so the user must choose Delete
                                                                // or Cancel.
                                                                builder.setMessage("Are you sure you want to delete this Buzz?")
                                                                        .setTitle(R.string.app_name)
                                                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                // The buzz is deleted on the server first; only
                                                                                // after that succeeds is it taken out of the list
                                                                                // and related notifications cleaned up.
                                                                                buzz.deleteInBackground(new DeleteCallback() {
                                                                                    public void done(ParseException e) {
                                                                                        if (e == null) {

                                                                                            //Remove the Buzz from the list
                                                                                            buzzesArray.remove(buzz);
                                                                                            ((BaseAdapter) buzzesListView.getAdapter()).notifyDataSetChanged();
                                                                                            // After the row is removed from buzzesArray, the
                                                                                            // adapter is notified so the list redraws without a
                                                                                            // full reload.
                                                                                            buzzesListView.refreshDrawableState();

                                                                                            //Delete the related Notifications
                                                                                            ParseQuery<ParseObject> notificationQuery = ParseQuery.getQuery(Configurations.NOTIFICATIONS_CLASS_NAME);
                                                                                            // Finds every notification whose buzz pointer is the
                                                                                            // deleted buzz and deletes each one in the
                                                                                            // background without waiting on it.
                                                                                            notificationQuery.whereEqualTo(Configurations.NOTIFICATIONS_BUZZ_POINTER, buzz);
                                                                                            notificationQuery.findInBackground(new FindCallback<ParseObject>() {
                                                                                                public void done(List<ParseObject> notificationsObjects, ParseException e) {
                                                                                                    if (e == null) {

                                                                                                        if (notificationsObjects.size() != 0) {
                                                                                                            for (int i = 0; i < notificationsObjects.size(); i++) {
                                                                                                                ParseObject object = notificationsObjects.get(i);
                                                                                                                object.deleteInBackground();
                                                                                                            }
                                                                                                        }
                                                                                                    } else {
                                                                                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                        } else {
                                                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        }).setNegativeButton("Cancel", null)
                                                                        .setCancelable(false)
                                                                        .setIcon(R.drawable.logo);
                                                                AlertDialog alert = builder.create();
                                                                alert.show();
                                                                break;
                                                        }
                                                    }
                                                });
                                    }
                                }
                            });

                            cellLayout.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    //If there is not a Buzz in Reply (meaning that this Buzz is a Buzz in itself)
                                    if (buzz.get(Configurations.BUZZ_REPLY_TO) == null) {
                                        //Show Buzz
                                        Intent intent = new Intent(ctx, BuzzDetails.class);
                                        Bundle b = new Bundle();
                                        b.putString("objectID", buzz.getObjectId());
                                        intent.putExtras(b);
                                        startActivity(intent);
                                    }
                                    else {
                                        ParseObject parseObject = buzz.getParseObject(Configurations.BUZZ_REPLY_TO);
                                        assert parseObject != null;
                                        parseObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                            public void done(ParseObject buzzObject, ParseException e) {
                                                if (e == null) {
                                                    //Show Buzz
                                                    Intent intent = new Intent(ctx, BuzzDetails.class);
                                                    Bundle b = new Bundle();
                                                    b.putString("objectID", buzzObject.getObjectId());
                                                    intent.putExtras(b);
                                                    startActivity(intent);
                                                }
                                                else {
                                                    Configurations.simpleAlert(e.getMessage(), ctx);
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

                // The row is returned at once, before the author fetch finishes; its contents and
                // listeners are filled in when the callback runs.
                return child;
            }

            @Override
            public int getCount() {
                // Counts the live list, so the row count changes as soon as buzzesArray is
                // replaced or an item is removed.
                return buzzesArray.size();
            }

            @Override
            public Object getItem(int position) {
                return buzzesArray.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Rows use their position as id; nothing here relies on stable ids.
                return position;
            }
        }

        // Setup Buzz cell in listview
        buzzesListView.setAdapter(new ListAdapter(ctx));
    }

    // ****************************** UPDATE BUZZES
    void updateBuzzes(ParseUser userObject, boolean isFMB, String columnName, int skip, List<ParseObject> utilityArray) {

        // Loads every buzz by the given user page by page, then adds the current user's id to, or
        // removes it from, the named array column on each one, with isFMB choosing add over
        // remove. The skip parameter shadows the field and only pages through this query;
        // utilityArray accumulates results across the recursive calls.
        ParseUser currentUser = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> buzzesQuery = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
        buzzesQuery.whereEqualTo(Configurations.BUZZ_USER_POINTER, userObject);
        // Paging works as in queryBuzzes: a page of exactly 100, the default limit, triggers the
        // next call at skip plus 100.
        buzzesQuery.setSkip(skip);
        buzzesQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> buzzesObjects, ParseException e) {
                if (e == null) {
                    // For an author with 250 buzzes the calls use skip 0, 100 and 200, collecting
                    // 100, 100 and 50 items before the update loop runs over all 250.
                    utilityArray.addAll(buzzesObjects);
                    if (buzzesObjects.size() == 100) {
                        updateBuzzes(userObject, isFMB, columnName, skip + 100, utilityArray);
                    }
                    else {
                        // Each buzz's list is read, changed, put back and saved in the background.
                        // On a removal the id simply disappears; on an add it is appended without
                        // a check for an existing entry.
                        for (int i = 0; i < utilityArray.size(); i++) {
                            ParseObject parseObject = utilityArray.get(i);
                            List<String> columnList = parseObject.getList(columnName);
                            if (isFMB) {
                                columnList.add(currentUser.getObjectId());
                            }
                            else {
                                columnList.remove(currentUser.getObjectId());
                            }
                            parseObject.put(columnName, columnList);
                            parseObject.saveInBackground();

                            // On the last buzz a reload is scheduled one second later, because the
                            // saves are started but not awaited; the delay lets them reach the
                            // server before recallQuery queries again.
                            if (i == utilityArray.size() - 1) {
                                // Reload the buzzes
                                new android.os.Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        recallQuery();
                                    }
                                }, 1000);
                            }
                        }
                    }
                }
                else {
                    // On a query error the HUD is hidden and the error text is shown in an alert,
                    // and no column is changed.
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    // ****************************** GET USER CURRENT LOCATION
    protected void getCurrentLocation() {
        // Acquire a reference to the system Location Manager
        Criteria criteria = new Criteria();
        // Requests a fine, low-power provider with no altitude or bearing; getBestProvider picks
        // the closest match among providers that are enabled.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the choice to enabled providers, so this is null when location
        // services are turned off.
        String provider = locationManager.getBestProvider(criteria, true);

        // If android version is greater than 6.0 you have to check for permission before getting location.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With no provider an alert explains how to enable location, and no load starts.
            if (provider == null) {
                Configurations.simpleAlert("Failed to get your Location.\nGo into Settings and make sure Location Service is enabled", ctx);
                return;
            }
            // A cached fix is used immediately when one exists. Otherwise updates are requested
            // and the first one arrives in onLocationChanged.
            currentLocation = locationManager.getLastKnownLocation(provider);
            if (currentLocation != null) {
                recallQuery();
            } else {
                // Updates every 1000 ms with no minimum distance; onLocationChanged unregisters
                // after the first fix, so this acts as a one-shot request.
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
            }
        }
    }

    // LocationListener Methods
    public void onLocationChanged(Location myLoc) {
        // Called when a new location is found.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission the fix is ignored and the listener stays
            // registered.
            return;
        }
        // The listener is removed first so later fixes do not start repeated reloads, then the fix
        // is stored for queryBuzzes.
        locationManager.removeUpdates(this);
        currentLocation = myLoc;
        if (myLoc != null) {
            recallQuery();
        }
        else {
            Configurations.simpleAlert("Failed to get your Location.\nGo into Settings and make sure Location Service is enabled", ctx);
        }
    }

    /**
     * The other LocationListener callbacks need no handling; only the first fix matters to this
     * screen.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop the location updates getCurrentLocation may have asked for
        if (locationManager != null) {
            // locationManager is set only once getCurrentLocation has run, hence the null check
            // before unregistering.
            locationManager.removeUpdates(this);
        }
    }
    // ------------------------------

    void recallQuery() {
        // Starting a new list makes any running queryBuzzes callback see a stale reference and
        // stop. Binding the adapter to the empty list clears the rows at once, and then the page
        // offset is reset and the HUD stays up until queryBuzzes finishes or fails.
        buzzesArray = new ArrayList<>();
        showDataInListView();
        buzzesListView.refreshDrawableState();

        skip = 0;
        Configurations.showHUD(ctx);
        queryBuzzes();
    }

    // *** PERMISSIONS ***
    private boolean checkPermissions() {

        // Gathers every permission from Configurations.permissions not yet granted and asks for
        // all of them in one request under code 10. It returns true only when nothing is missing,
        // so callers run getCurrentLocation only in that case.
        List<String> permissionsNeeded = new ArrayList<>();

        for (String p:Configurations.permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(p);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            // Returning false hands the next step to onRequestPermissionsResult, which continues
            // with getCurrentLocation when the first result is granted.
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), 10);
            return false;
        }

        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 10) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permissions granted
                Log.i(Configurations.TAG, "ALL PERMISSIONS GRANTED!");
                // Only the first result is checked; when it is granted, the location lookup and
                // then the load run.
                getCurrentLocation();
            } else {

                // Permissions denied
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                // On denial, or an empty result from a cancelled request, this dialog explains
                // why; pressing Ok asks again through checkPermissions, and no load starts until a
                // grant arrives.
                builder.setMessage("Please enable all Permissions in order to properly use this app.")
                        .setTitle(R.string.app_name)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                checkPermissions();
                            }
                        }).setCancelable(true)
                        .setIcon(R.drawable.logo);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

}
