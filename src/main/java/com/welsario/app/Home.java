/*
 * Drives the main feed screen. It loads posts from the Parse post class in pages of 100, leaving
 * out posts the current user reported, muted or blocked, and binds each post into a list row whose
 * buttons toggle likes, reposts, bookmarks, follows, mutes, blocks, pins and deletes. onCreate,
 * and onStart when the mustReload flag is set, call recallQuery, which resets buzzesArray and skip
 * and then calls queryBuzzes; that method calls itself until a short page arrives, and then
 * showDataInListView installs the adapter. updateBuzzes also uses the skip field and fills
 * utilityArray, so each caller resets both first. The activity keeps static billing state,
 * registers the device for push, requests native ads and looks up a remote player account over
 * HTTP.
 */
package com.welsario.app;

import static com.parse.ParseQuery.getQuery;
import static com.welsario.app.Configurations.*;

import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.ActionSheet;
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface.ActionSheetCallBack;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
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
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * The activity is its own pull-to-refresh listener, so refreshControl calls onRefresh on this
 * instance, and onRefresh reloads the whole feed through recallQuery.
 */
public class Home extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Gets its listener in onCreate. onRefresh hides its spinner straight away, because
     * recallQuery shows its own loading HUD while the pages load.
     */
    SwipeRefreshLayout refreshControl;
    /**
     * Starts null. getView points it at the ad slot of whichever row was bound most recently, and
     * the load callback in loadNativeAd checks it before filling the slot.
     */
    private LinearLayout mAdContainer;

    TextView titleTxt;
    LinearLayout tabBar;
    RelativeLayout noBuzzLayout;
    TextView noBuzzDescriptionTxt;
    Button newBuzzButton;
    ListView buzzesListView;
    Button backButton;

    /**
     * Last known device location. onStart sets it when the fused provider returns a non-null fix.
     * It stays null until then, and queryBuzzes adds the 500 km geo filter only when this is
     * non-null.
     */
    Location currentLocation;
    FusedLocationProviderClient fusedLocationProviderClient;

    // CONTEXT
    Context ctx = this;

    // PAGINATION
    int skip = 0;

    /**
     * Holds every post fetched so far, across all pages of the current load. The adapter's
     * getCount and getItem read this field each time they are called, so recallQuery can swap in a
     * new empty list and the next redraw shows zero rows.
     */
    List<ParseObject> buzzesArray = new ArrayList<>();
    /**
     * Collects the posts of one author across the pages that updateBuzzes fetches. Each
     * option-sheet case replaces it with a new list before calling updateBuzzes, so posts from an
     * earlier follow, mute or block are not written again.
     */
    List<ParseObject> utilityArray = new ArrayList<>();

    // BOOLEAN
    boolean isBookmarks = false;
    /**
     * True only while queryBuzzes should apply the geo filter. It is set after a result that
     * leaves the feed empty, which allows one filtered retry, and it is cleared as soon as a
     * result leaves the feed non-empty.
     */
    boolean isFindLocationWise = false;

    // String
    String currentCountry = "";

    // PLAYER SITUATIION
    public String spUserEmail;
    /**
     * Filled only by getConnectedUserData from the first object of the remote JSON array, and
     * empty until that request succeeds.
     */
    public String userName, userEmail, userId, userImageUrl;
    /**
     * Two separate private preference files. Each holds a single key of the same name, "userId" in
     * one and "userEmail" in the other.
     */
    SharedPreferences userSituationId, userSituation;
    /**
     * Base address taken from the domain_name string resource. getUserSituation and
     * getConnectedUserData add an API path to it.
     */
    private String url;

    // AdsFactory
    AdsFactory adsFactory = new AdsFactory(this);

    // MOPUB
    private MoPubNative mMoPubNative;
    private RequestParameters mRequestParameters;
    private AdLoader adapterNativeLoader;

    // ON START
    @Override
    protected void onStart() {
        super.onStart();
        // The provider client is created on every start, before the permission check, so it is not
        // null when the check passes.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // checkPermissions returns true only when every entry in Configurations.permissions is
        // granted. If any is missing it asks for them and returns false, and no location is read
        // on this start.
        if (checkPermissions()) {
            // The last-location lookup is asynchronous, so currentLocation may still hold its old
            // value, or null, when queryBuzzes runs right after this.
            fusedLocationProviderClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    Location location = task.getResult();
                    // A null result leaves any earlier location in place rather than clearing it.
                    if (location != null) {
                        currentLocation = location;
                    }
                }
            });
        }

        // MUST DISMISS
        Log.i(TAG, "MUST DISMISS: " + Configurations.mustDismiss);

        // MUST RELOAD
        Log.i(TAG, "MUST RELOAD: " + Configurations.mustReload);

        // BUZZ ID FROM PUSH
        Log.i(TAG, "BUZZ ID FROM PUSH: " + Configurations.buzzIDFromPush);

        // PUSH TYPE FROM PUSH
        Log.i(TAG, "PUSH TYPE FROM PUSH: " + Configurations.pushTypeFromPush);

        // A current user with no objectId has never been saved, so the screen opens sign-up. Push
        // registration, the push routing and the reload below run only for a saved user.
        if (ParseUser.getCurrentUser().getObjectId() == null) {
            startActivity(new Intent(ctx, SignUp.class));

        } else {

            // REGISTER FOR PUSH NOTIFICATIONS
            final ParseInstallation inst = ParseInstallation.getCurrentInstallation();
            // The installation record gets the sender id and the current user's id and username,
            // so that server-side push code can find this device by user.
            inst.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
            inst.put("userID", ParseUser.getCurrentUser().getObjectId());
            inst.put("username", ParseUser.getCurrentUser().getUsername());
            // The installation is saved first because the device-token call below needs
            // inst.getObjectId(), and that id exists only after a successful save. If the save
            // fails, the error is logged and the token is not sent.
            inst.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e != null) {
                        Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                        return;
                    }

                    // The Firebase token is read inside the save callback, so it is sent together
                    // with the installation id the save has just produced.
                    String token = FirebaseInstanceId.getInstance().getToken();
                    Map<String, String> params = new HashMap<>(2);

                    params.put("installationId", inst.getObjectId());
                    params.put("deviceToken", token);
                    // Cloud function "setDeviceToken" receives the two parameters. Its Boolean
                    // result is not read, and success and failure are only logged.
                    ParseCloud.callFunctionInBackground("setDeviceToken", params, new FunctionCallback<Boolean>() {
                        @Override
                        public void done(Boolean response, ParseException e) {
                            if (e == null) {
                                Log.i("log-", "REGISTERED FOR PUSH NOTIFICATIONS!");
                            } else {
                                Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                            }
                        }
                    });
                }
            });

            // String.matches("") is true only for the empty string. A push post id such as "abc"
            // therefore opens BuzzDetails with objectID "abc". A post id takes priority over a
            // "chat" push type, because the chat branch is an else.
            if (!Configurations.buzzIDFromPush.matches("")) {
                // The loading HUD is hidden before the new screen is pushed so it does not stay on
                // top of this activity.
                if (Configurations.hud.isShowing()) {
                    Configurations.hideHUD();
                }

                Intent intent = new Intent(ctx, BuzzDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("objectID", Configurations.buzzIDFromPush);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (Configurations.pushTypeFromPush.matches("chat")) {
                if (Configurations.hud.isShowing()) {
                    Configurations.hideHUD();
                }

                startActivity(new Intent(ctx, Chats.class));
            }

            // The flag is cleared before the reload, so later onStart calls do not reload again
            // until other code sets mustReload back to true.
            if (Configurations.mustReload) {
                Configurations.mustReload = false;
                recallQuery();
            }
        }
    }

    /**
     * These static fields are shared by every Home instance and can be read by other screens. The
     * billing callbacks and onResume write them, and onDestroy sets billingClient back to null.
     */
    public static BillingClient billingClient;
    public static boolean isPurchaseLoaded = false;
    public static boolean isSubscribed = false;
    public static SkuDetails skuDetails;

    // ON CREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before any findViewById call below, because those lookups need the
        // inflated views.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);

        //MOPUB INITIALIZE THE SDK.
        SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder("" + getString(R.string.ad_unit_id_native));
        // The ad SDK starts with INFO logging and the native ad unit id. initSdkListener's
        // callback runs once initialization has finished.
        configBuilder.withLogLevel(MoPubLog.LogLevel.INFO);
        MoPub.initializeSdk(this, configBuilder.build(), initSdkListener());

        // CLEAR THE AD CONTAINER AND REQUEST A NATIVE AD
        if (mAdContainer != null) {
            mAdContainer.removeAllViews();
        }
        if (mMoPubNative != null)
        { mMoPubNative.makeRequest(mRequestParameters);
        } else { Log.d("Error", "failed to load. MoPubNative instance is null.");}

        // PORTRAIT ORIENTATION AND HIDE ACTION BAR
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requireNonNull throws if the theme supplies no action bar, so this line assumes an
        // AppCompat theme that has one.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // STATUS BAR COLOR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check. Older devices
            // keep the theme's status bar color.
            getWindow().setStatusBarColor(Color.parseColor(DARK_GREY));
        }

        // USER SITUATION
        userSituationId = getSharedPreferences("userId", Context.MODE_PRIVATE);
        userSituation = getSharedPreferences("userEmail", Context.MODE_PRIVATE);
        spUserEmail = userSituation.getString("userEmail", null);
        url = getResources().getString(R.string.domain_name);

        // This call must come after userSituation and url are assigned, because getUserSituation
        // reads the stored email from the preferences and builds its request address from url.
        getUserSituation();

        // DEFINE WIDGETS
        titleTxt = findViewById(R.id.hTitleTxt);
        // popBold and the other typefaces come from the static import of Configurations and are
        // applied by hand to each text view.
        titleTxt.setTypeface(popBold);
        noBuzzLayout = findViewById(R.id.hNoBuzzLayout);
        noBuzzDescriptionTxt = findViewById(R.id.hNoBuzzDescriptionTxt);
        noBuzzDescriptionTxt.setTypeface(popRegular);
        newBuzzButton = findViewById(R.id.hNewBuzzButton);
        buzzesListView = findViewById(R.id.hBuzzesListView);
        backButton = findViewById(R.id.hBackButton);
        tabBar = findViewById(R.id.hTabBar);
        refreshControl = findViewById(R.id.refreshControl);
        // Registers this activity, so a pull-down gesture calls onRefresh.
        refreshControl.setOnRefreshListener(this);


        // INITIALIZE THE BILLING CLIENT.
        setupBillingClient();

        // INITIALIZE TAB BAR BUTTONS
        Button tab2 = findViewById(R.id.tab2);
        Button tab3 = findViewById(R.id.tab3);
        Button tab4 = findViewById(R.id.tab4);

        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(ctx, Search.class));
            }
        });

        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(ctx, Notifications.class));
            }
        });

        tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(ctx, Other.class));
            }
        });

        // HIDE NOT NEEDED WIDGETS
        noBuzzLayout.setVisibility(View.INVISIBLE);

        // CHECK PERMISSIONS
        checkPermissions();

        // RECEIVE DATA FROM OTHER VIEWS
        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            // getBoolean returns false when the extras lack the key, so a caller that sends other
            // extras still gets the normal feed.
            isBookmarks = extras.getBoolean("isBookmarks");

            // Bookmark mode swaps the title, shows the back button and hides the tab bar.
            // queryBuzzes adds the bookmarked-by filter while isBookmarks is true.
            if(isBookmarks) {
                titleTxt.setText("Bookmarks");
                backButton.setVisibility(View.VISIBLE);
                tabBar.setVisibility(View.INVISIBLE);
            }
        }

        // The feed is loaded only for a saved user. For an unsaved user, onStart sends them to
        // sign-up instead.
        if(ParseUser.getCurrentUser().getObjectId() != null) {
            // QUERY BUZZES
            recallQuery();
        }

        // CALL FUNCTIONS
        newBuzzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ctx, PostBuzz.class));
            }
        });

        // Back closes this screen. In bookmark mode that returns to the screen that started it.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    // QUERY BUZZES
    void queryBuzzes() {
        // The current user's id is wrapped in a one-item list because the contained-in filters
        // below take a collection. The post's array columns store user ids as strings.
        List<String> currentUserArray = java.util.Collections.singletonList(ParseUser.getCurrentUser().getObjectId());
        Log.i(TAG, "IS BOOKMARKS: " + isBookmarks);

        // PREPARE QUERY
        ParseQuery<ParseObject> query = getQuery(BUZZ_CLASS_NAME);
        // These three filters leave out posts whose reported-by, muted-by or blocked-by id lists
        // include the current user. Mute and block reach those lists through updateBuzzes.
        query.whereNotContainedIn(BUZZ_REPORTED_BY, currentUserArray);
        query.whereNotContainedIn(BUZZ_MUTED_BY, currentUserArray);
        query.whereNotContainedIn(BUZZ_BLOCKED_BY, currentUserArray);
        // In bookmark mode, only posts whose bookmarked-by list holds the current user's id are
        // returned.
        if (isBookmarks) { query.whereContainedIn(BUZZ_BOOKMARKED_BY, currentUserArray); }

        // LOCATION WISE
        if(isFindLocationWise && currentLocation != null) {
            ParseGeoPoint userLocation = new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
            // Keeps only posts whose location lies within 500 km of the device's last known
            // position.
            query.whereWithinKilometers(BUZZ_LOCATION, userLocation, 500);
        }

        // Newest posts come first, and the skip offset pages through this same order.
        query.orderByDescending(BUZZ_CREATED_AT);

        // No limit is set, so each request returns at most the Parse default of 100 rows, starting
        // at the offset in skip.
        query.setSkip(skip);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if(e == null) {
                    // New rows are appended, so buzzesArray grows across pages until recallQuery
                    // replaces it.
                    buzzesArray.addAll(objects);

                    // This checks the accumulated list, not the page. Example: the flag is false,
                    // the first page is empty and a location is known. wasLocationWise is false,
                    // the flag becomes true and queryBuzzes runs again with the 500 km filter. If
                    // that result is also empty, wasLocationWise is true and there is no third
                    // try. In both calls the code below still runs and shows the list.
                    if(buzzesArray.isEmpty()) {
                        // RETRY ONLY ONCE WITH THE LOCATION FILTER
                        boolean wasLocationWise = isFindLocationWise;
                        isFindLocationWise = true;

                        // With no location, a toast asks the user to enable it. The flag stays
                        // true, so the next reload uses the geo filter once a fix is available.
                        if(currentLocation != null) {
                            if(!wasLocationWise) {
                                queryBuzzes();
                            }
                        } else {
                            Toast.makeText(ctx, "You have to start location of your device for your region's Buzz!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Any result that leaves the feed non-empty clears the flag, so the next
                        // reload starts unfiltered.
                        isFindLocationWise = false;
                    }

                    // IF YOU GET 100 BUZZES YOU HAVE TO QUERY AGAIN
                    if(objects.size() == 100) {
                        skip = skip + 100;
                        queryBuzzes();
                    } else {
                        // The HUD shown by recallQuery is hidden only here, on a short page, or on
                        // an error, so it stays up during recursive paging.
                        Configurations.hideHUD();

                        // SHOW MY BUZZ IN LIST VIEW
                        showDataInListView();
                    }

                    // The empty-state view follows the accumulated list. Its description text is
                    // changed only in bookmark mode, and the normal feed keeps the text from the
                    // layout.
                    if(buzzesArray.size() == 0) {
                        noBuzzLayout.setVisibility(View.VISIBLE);

                        if(isBookmarks) {
                            noBuzzDescriptionTxt.setText("Bookmarked Welsario will be shown here");
                        }

                    } else {
                        noBuzzLayout.setVisibility(View.INVISIBLE);

                        if(isBookmarks) {
                            noBuzzDescriptionTxt.setText("Post Welsario, or start following somebody");
                        }
                    }

                } else {
                    // On a query error the HUD is hidden and the server message is shown in a
                    // simple alert. skip and buzzesArray keep the values they had so far.
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    // SHOW DATA IN LISTVIEW
    void showDataInListView() {

        Log.i(TAG, "noMediaPreview: " + Configurations.noMediaPreview);

        // The adapter is a local class, so it reaches buzzesArray, ctx and the activity's
        // startActivity through the enclosing instance. A new adapter is created each time this
        // method runs.
        class ListAdapter extends BaseAdapter {
            private Context context;

            @Override
            public int getCount() {
                // The count is read from the field on every call. After recallQuery replaces
                // buzzesArray, the count drops to 0 until new rows are appended.
                return buzzesArray.size();
            }

            @Override
            public Object getItem(int position) {
                return buzzesArray.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row id is its position, so ids change whenever rows are removed, for example
                // after a delete.
                return position;
            }

            ListAdapter(Context context) {
                this.context = context;
            }

            @Override
            public View getView(int position, View cellView, ViewGroup parent) {
                // Views are inflated only when the list has none to recycle. A recycled view still
                // shows its previous post until the fields below and the author-fetch callback
                // overwrite it.
                if (cellView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cellView = layoutInflater.inflate(R.layout.cell_buzz, null);
                }

                CircleImageView avatarButton = cellView.findViewById(R.id.cbAvatarImg);
                ImageView verifiedBadge = cellView.findViewById(R.id.cbVerifiedBadge);
                TextView usernameTxt = cellView.findViewById(R.id.cbUsernameTxt);
                ImageView playImg = cellView.findViewById(R.id.cbPlayImg);
                TextView imagesTxt = cellView.findViewById(R.id.cbImagesTxt);
                imagesTxt.setTypeface(popSemibold);
                ImageView rebuzzIcon = cellView.findViewById(R.id.cbRebuzzIcon);
                Button rebuzzedUserButton = cellView.findViewById(R.id.cbRebuzzedUserButton);
                rebuzzedUserButton.setTypeface(popRegular);
                Button rebuzzButton = cellView.findViewById(R.id.cbRebuzzButton);
                rebuzzButton.setTypeface(popRegular);
                TextView rebuzzesTxt = cellView.findViewById(R.id.cbRebuzzesTxt);
                rebuzzesTxt.setTypeface(popRegular);
                Button replyButton = cellView.findViewById(R.id.cbReplyButton);
                TextView repliesTxt = cellView.findViewById(R.id.cbRepliesTxt);
                repliesTxt.setTypeface(popRegular);
                Button likeButton = cellView.findViewById(R.id.cbLikeButton);
                ImageView buttonShare = cellView.findViewById(R.id.buttonShare);
                TextView likesTxt = cellView.findViewById(R.id.cbLikesTxt);
                likesTxt.setTypeface(popRegular);
                Button bookmarkButton = cellView.findViewById(R.id.cbBookmarkButton);
                Button optionsButton = cellView.findViewById(R.id.cbOptionsButton);
                ImageView verticalLine = cellView.findViewById(R.id.cbVerticalLine);
                // The connecting line is hidden in this feed.
                verticalLine.setVisibility(View.INVISIBLE);
                AutoLinkTextView buzzTxt = cellView.findViewById(R.id.cbBuzzTxt);
                buzzTxt.setTypeface(popRegular);

                // AUTO LABEL FOR BUZZ TXT
                buzzTxt.addAutoLinkMode(
                        AutoLinkMode.MODE_HASHTAG,
                        AutoLinkMode.MODE_MENTION,
                        AutoLinkMode.MODE_URL);

                buzzTxt.setHashtagModeColor(Color.parseColor(HASHTAG_COLOR));

                buzzTxt.setUrlModeColor(Color.parseColor(HASHTAG_COLOR));

                buzzTxt.setMentionModeColor(Color.parseColor(HASHTAG_COLOR));

                //INITIALISE THE NATIVE LAYOUT INSIDE THE LINEARLAYOUT. (adapternative_linearLayout)
                GifImageView buzzImgButton = cellView.findViewById(R.id.cbBuzzImg);
                // The activity field now points at this row's ad slot, and the same container is
                // passed to loadNativeAd below. A generated view id is stored as its tag.
                mAdContainer = cellView.findViewById(R.id.adapternative_linearLayout);
                mAdContainer.setTag(View.generateViewId());
                // The ad slot is GONE by default, so a recycled row that earlier held an ad
                // collapses unless its new position qualifies.
                mAdContainer.setVisibility(View.GONE);
                // Positions 3, 6, 9 and so on up to 60, all multiples of three, request a native
                // ad. Position 6 gets one, position 7 does not, and position 63 does not because
                // the list stops at 60. Each qualifying bind calls loadNativeAd again.
                if (position == 3 || (position == 6 || position == 9|| position == 12
                        || position == 15 || position == 18 || position == 21
                        || position == 24 || position == 27 || position == 30
                ||position == 33 ||position == 36 ||position == 39
                        ||position == 42 ||position == 45 ||position == 48
                ||position == 51 ||position == 54 ||position == 57
                ||position == 60))
                {loadNativeAd(mAdContainer);
                    mAdContainer.removeView( mAdContainer.getRootView());
                    mAdContainer.setVisibility(View.VISIBLE);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // setClipToOutline needs API 21. It clips the image to its background outline
                    // so the image follows the drawable's shape.
                    buzzImgButton.setClipToOutline(true);
                }

                RelativeLayout cellLayout = cellView.findViewById(R.id.cbCellLayout);


                // QUICK ACCESS
                ParseObject bObj = buzzesArray.get(position);
                usernameTxt.setTag(bObj); // a late answer for a buzz this cell no longer shows is dropped
                // The current user is read once per bind and used for membership checks and for
                // the username comparisons in the click handlers.
                ParseUser currentUser = ParseUser.getCurrentUser();



                // The whole visible binding runs inside this fetch callback, so getView returns
                // before the row is filled. requireNonNull throws if the post has no author
                // pointer.
                Objects.requireNonNull(bObj.getParseUser(BUZZ_USER_POINTER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(final ParseUser userPointer, ParseException e) {
                        if (usernameTxt.getTag() != bObj) { return; }

                        if(e == null) {

                            // The reposted-by list gets new ids at its end when a repost is
                            // tapped, so the last element is the most recent reposter. For [u1,
                            // u2], u2 is looked up.
                            List<String> rebuzzedArray = bObj.getList(BUZZ_REBUZZED_BY);

                            if (rebuzzedArray.size() != 0) {

                                String userID = rebuzzedArray.get(rebuzzedArray.size()-1);
                                // The reposter is found by objectId. An empty result leaves the
                                // repost label and icon as they were.
                                ParseQuery<ParseUser> query = getQuery(USER_CLASS_NAME);
                                query.whereEqualTo("objectId", userID);
                                query.findInBackground(new FindCallback<ParseUser>() {
                                    @Override
                                    public void done(List<ParseUser> objects, ParseException e) {
                                        if (usernameTxt.getTag() != bObj) { return; }
                                        if (e == null) {

                                            if(objects.size() != 0) {
                                                ParseUser rUser = objects.get(0);
                                                // The label starts with the bare username followed
                                                // by a space. The repost-label click handler later
                                                // splits on spaces and uses the first word as the
                                                // username.
                                                rebuzzedUserButton.setText(rUser.getString(USER_USERNAME) + " ReSkrawlled");
                                                rebuzzIcon.setVisibility(View.VISIBLE);
                                            }

                                        } else {
                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            } else {
                                // A post with no reposts hides the icon and clears the label, so a
                                // recycled row does not keep the previous post's reposter.
                                rebuzzIcon.setVisibility(View.INVISIBLE);
                                rebuzzedUserButton.setText("");
                            }

                            // A reply hides the repost and reply controls. It then fetches the
                            // parent post and, in a second fetch, the parent's author, and labels
                            // the row with that author's username.
                            if (bObj.get(BUZZ_REPLY_TO) != null) {
                                rebuzzButton.setVisibility(View.INVISIBLE);
                                rebuzzesTxt.setVisibility(View.INVISIBLE);
                                replyButton.setVisibility(View.INVISIBLE);
                                repliesTxt.setVisibility(View.INVISIBLE);

                                Objects.requireNonNull(bObj.getParseObject(BUZZ_REPLY_TO)).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        // Only the inner author callback compares the tag. If this
                                        // outer fetch fails, an alert is shown even when the row
                                        // has since been rebound.
                                        if (e == null) {
                                            ParseObject attachedBuzz = object;

                                            Objects.requireNonNull(attachedBuzz.getParseUser(BUZZ_USER_POINTER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                                @Override
                                                public void done(ParseUser user, ParseException e) {
                                                    if (usernameTxt.getTag() != bObj) { return; }
                                                    if (e == null) {
                                                        // The label for a reply uses the "Replied to @"
                                                        // form, and the button is disabled so this label
                                                        // cannot be tapped as a username.
                                                        rebuzzedUserButton.setText("Replied to @" + user.getString(USER_USERNAME));
                                                        rebuzzIcon.setImageResource(R.drawable.reply_butt_full);
                                                        rebuzzIcon.setVisibility(View.VISIBLE);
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
                            } else {
                                // A non-reply restores every control and the repost drawable, and
                                // re-enables the label, undoing what a recycled reply row may have
                                // set.
                                rebuzzButton.setVisibility(View.VISIBLE);
                                rebuzzesTxt.setVisibility(View.VISIBLE);
                                replyButton.setVisibility(View.VISIBLE);
                                repliesTxt.setVisibility(View.VISIBLE);
                                rebuzzIcon.setImageResource(R.drawable.rebuzzed_butt);
                                rebuzzedUserButton.setEnabled(true);
                            }

                            buzzTxt.setAutoLinkText(bObj.getString(BUZZ_TEXT));
                            buzzTxt.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                                @Override
                                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String s) {
                                    // The link type is told apart by the enum's toString text.
                                    // matches needs an exact, whole-string equal to "Hashtag" or
                                    // "Mention"; any other type is handled as a URL.
                                    String autoLinkType = autoLinkMode.toString();
                                    // All spaces are removed from the matched text before it is
                                    // used as a search string, a username or a URL.
                                    String matchedStr = s.replace(" ", "");

                                    if (autoLinkType.matches("Hashtag")) {

                                        // A hashtag opens the search results screen, with the
                                        // matched text passed under the searchStr key.
                                        Intent intent = new Intent(ctx, SearchesScreen.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("searchStr", matchedStr);
                                        intent.putExtras(bundle);
                                        startActivity(intent);

                                    } else if(autoLinkType.matches("Mention")) {

                                        // Every "@" is removed, so a matched "@ann" becomes "ann".
                                        // The username query below must find a user before the
                                        // profile screen opens, and an empty result shows an alert
                                        // instead.
                                        final String uUsername = matchedStr.replace("@", "");

                                        ParseQuery<ParseUser> query = ParseUser.getQuery();
                                        query.whereEqualTo(USER_USERNAME, uUsername);
                                        query.findInBackground(new FindCallback<ParseUser>() {
                                            @Override
                                            public void done(List<ParseUser> objects, ParseException e) {
                                                if (e == null) {
                                                    if(objects.size() != 0) {
                                                        Intent intent = new Intent(ctx, Account.class);
                                                        Bundle bundle = new Bundle();
                                                        // matches compares the whole string, using the
                                                        // current user's username as the pattern. Tapping
                                                        // your own mention sets isCurrentUser.
                                                        if(uUsername.matches(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
                                                            bundle.putBoolean("isCurrentUser", true);
                                                        }

                                                        bundle.putString("uUsername", uUsername);
                                                        intent.putExtras(bundle);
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
                                        // Only matches that start with an http or https scheme are
                                        // opened. Any other URL text gets an invalid-format alert.
                                        if(!matchedStr.startsWith("http://") && !matchedStr.startsWith("https://")) {
                                            Configurations.simpleAlert("This URL has an invalid format.", ctx);
                                        } else {
                                            try {
                                                // Opening the URL is wrapped because startActivity
                                                // throws when no app can handle the view intent. The
                                                // exception is only logged.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(matchedStr)));
                                            } catch (Exception eInt) {
                                                Log.v("error", eInt.toString());
                                            }
                                        }
                                    }
                                }
                            });

                            // The first image takes priority over a GIF name. A post that has
                            // media but neither field leaves the media views as the recycled row
                            // had them.
                            if (bObj.getBoolean(BUZZ_HAS_MEDIA)) {

                                if (bObj.get(BUZZ_IMAGE1) != null) {
                                    buzzImgButton.setVisibility(View.VISIBLE);

                                    // With noMediaPreview on, no image is loaded. The row shows a
                                    // "See Media" label instead, and the image stays tappable.
                                    if (!Configurations.noMediaPreview) {

                                        Configurations.getParseImage(bObj, BUZZ_IMAGE1, buzzImgButton);

                                        // The first image is shown and the counter shows how many
                                        // more exist. A count of 3 shows "+2", and a count of 1 or
                                        // less hides the counter.
                                        int imgCount = bObj.getInt(BUZZ_IMAGES);

                                        if (imgCount > 1) {
                                            imagesTxt.setVisibility(View.VISIBLE);
                                            imagesTxt.setText("+" + (imgCount - 1));
                                            imagesTxt.setTextColor(Color.WHITE);
                                        } else {
                                            imagesTxt.setVisibility(View.INVISIBLE);
                                        }

                                        // A video field adds the play overlay, and the image tap
                                        // handler then opens the video player instead of the image
                                        // preview.
                                        if (bObj.get(BUZZ_VIDEO) != null) {
                                            playImg.setVisibility(View.VISIBLE);
                                        } else {
                                            playImg.setVisibility(View.INVISIBLE);
                                        }

                                    } else {
                                        playImg.setVisibility(View.INVISIBLE);
                                        buzzImgButton.setBackgroundColor(Color.TRANSPARENT);
                                        imagesTxt.setVisibility(View.VISIBLE);
                                        imagesTxt.setText("See Media");
                                        imagesTxt.setTextColor(Color.parseColor(MAIN_COLOR));
                                        imagesTxt.setTypeface(popRegular);
                                    }

                                } else if (bObj.get(BUZZ_GIF_NAME) != null) {

                                    buzzImgButton.setVisibility(View.VISIBLE);

                                    playImg.setVisibility(View.INVISIBLE);

                                    imagesTxt.setVisibility(View.INVISIBLE);

                                    if (!Configurations.noMediaPreview) {

                                        String gifPicName = bObj.getString(Configurations.BUZZ_GIF_NAME);
                                        // The GIF is stored as the name of a bundled drawable and
                                        // resolved to a resource id at bind time. getIdentifier
                                        // returns 0 when no drawable has that name.
                                        int resID = getResources().getIdentifier(gifPicName, "drawable", getPackageName());

                                        Glide.with(ctx).load(resID).centerCrop().into(buzzImgButton);
                                    } else {
                                        playImg.setVisibility(View.INVISIBLE);
                                        buzzImgButton.setBackgroundColor(Color.TRANSPARENT);
                                        imagesTxt.setVisibility(View.VISIBLE);
                                        imagesTxt.setText("See Media");
                                        imagesTxt.setTextColor(Color.parseColor(MAIN_COLOR));
                                        imagesTxt.setTypeface(popRegular);
                                    }

                                }
                            } else {
                                // Text-only posts get a 15 size and GONE media views, so the row
                                // takes no space for an empty image.
                                buzzTxt.setTextSize(15);
                                buzzImgButton.setVisibility(View.GONE);
                                playImg.setVisibility(View.GONE);
                                imagesTxt.setVisibility(View.GONE);
                            }


                            // AVATAR IMAGE
                            Configurations.getParseImage(userPointer, Configurations.USER_AVATAR, avatarButton);

                            // USERNAME TXT
                            String fullname = userPointer.getString(USER_FULLNAME);
                            String username = "@" + userPointer.getString(USER_USERNAME);
                            String createdAt = Configurations.timeAgoSinceDate(bObj.getCreatedAt());
                            // Both names go through escapeHtml, so angle brackets or ampersands in
                            // a name show as text rather than markup. String.valueOf turns a
                            // missing full name into "null". For full name Ann and username ann,
                            // the row shows bold "Ann" and then grey "@ann • " followed by the
                            // time-ago text.
                            String userDetailsTxt = "<strong>" + Html.escapeHtml(String.valueOf(fullname)) + "</strong>"
                                    + " <span><font color='#687683'>"
                                    + Html.escapeHtml(username) + " \u2022 " + createdAt + "</font></span>";

                            usernameTxt.setText(Html.fromHtml(userDetailsTxt));

                            // VERIFIED BADGE
                            if (userPointer.getBoolean(USER_IS_VERIFIED)) {
                                verifiedBadge.setVisibility(View.VISIBLE);
                            } else {
                                verifiedBadge.setVisibility(View.INVISIBLE);
                            }


                            // REBUZZES
                            int rebuzzCount = bObj.getInt(BUZZ_REBUZZES);
                            // Counts go through roundLargeNumber. The filled repost icon shows
                            // when the current user's id is in the reposted-by list fetched with
                            // this post.
                            rebuzzesTxt.setText(roundLargeNumber(rebuzzCount));
                            if(rebuzzedArray.contains(currentUser.getObjectId())) {
                                rebuzzButton.setBackgroundResource(R.drawable.rebuzzed_butt);
                            } else {
                                rebuzzButton.setBackgroundResource(R.drawable.rebuzz_butt);
                            }

                            // REPLIES
                            int repliesCount = bObj.getInt(BUZZ_REPLIES);
                            repliesTxt.setText(Configurations.roundLargeNumber(repliesCount));

                            // LIKES
                            int likesCount = bObj.getInt(BUZZ_LIKES);
                            likesTxt.setText(Configurations.roundLargeNumber(likesCount));

                            // Like and bookmark icons reflect whether the current user's id is in
                            // the post's liked-by and bookmarked-by lists.
                            if (bObj.getList(BUZZ_LIKED_BY).contains(currentUser.getObjectId())) {
                                likeButton.setBackgroundResource(R.drawable.like_icon);
                            } else {
                                likeButton.setBackgroundResource(R.drawable.like_butt);
                            }

                            // IS BOOKMARKED
                            if(bObj.getList(BUZZ_BOOKMARKED_BY).contains(currentUser.getObjectId())) {
                                bookmarkButton.setBackgroundResource(R.drawable.bookmarked_butt);
                            } else {
                                bookmarkButton.setBackgroundResource(R.drawable.bookmark_butt);
                            }

                            // The username is taken as the text before the first space of the
                            // label. For "ann ReSkrawlled" this is "ann", and the profile screen
                            // gets isCurrentUser when that equals the current user's username.
                            rebuzzedUserButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String rebuzzedUserStr = rebuzzedUserButton.getText().toString();
                                    List<String> rebuzzedUserStrArray = Arrays.asList(rebuzzedUserStr.split(" "));
                                    String uUsername = rebuzzedUserStrArray.get(0);
                                    Intent intent = new Intent(ctx, Account.class);
                                    Bundle bundle = new Bundle();
                                    if(uUsername.matches(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
                                        bundle.putBoolean("isCurrentUser", true);
                                    }
                                    bundle.putString("uUsername", uUsername);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });

                            // Image posts with a video open the video player keyed by objectID.
                            // Image-only and GIF posts open the image preview keyed by
                            // buzzObjectID. Other posts do nothing on tap.
                            buzzImgButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (bObj.get(BUZZ_IMAGE1) != null) {

                                        if (bObj.get(BUZZ_VIDEO) != null) {
                                            Intent intent = new Intent(ctx, WatchVideo.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("objectID", bObj.getObjectId());
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(ctx, ImagesPeview.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("buzzObjectID", bObj.getObjectId());
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }

                                    } else if (bObj.get(BUZZ_GIF_NAME) != null) {
                                        Intent intent = new Intent(ctx, ImagesPeview.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("buzzObjectID", bObj.getObjectId());
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                }
                            });

                            // HANDLE BUTTON REBUZZ TAP
                            rebuzzButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // The toggle edits the post's own list, puts it back and
                                    // changes the counter locally. saveInBackground has no
                                    // callback, so the icon and count update at once and a failed
                                    // save is not reported. Example: count 4, user not in the
                                    // list, so the id is added, the count shows 5 and a push goes
                                    // to the author.
                                    List<String> rebuzzes = bObj.getList(BUZZ_REBUZZED_BY);

                                    if(rebuzzes.contains(currentUser.getObjectId())) {
                                        rebuzzes.remove(currentUser.getObjectId());
                                        bObj.put(BUZZ_REBUZZED_BY, rebuzzes);
                                        // increment by -1 changes the local value straight away,
                                        // so the getInt below already reads the new count.
                                        bObj.increment(BUZZ_REBUZZES, -1);
                                        bObj.saveInBackground();

                                        rebuzzButton.setBackgroundResource(R.drawable.rebuzz_butt);

                                        int rebuzzCount =  bObj.getInt(BUZZ_REBUZZES);
                                        rebuzzesTxt.setText(Configurations.roundLargeNumber(rebuzzCount));

                                    } else {
                                        rebuzzes.add(currentUser.getObjectId());
                                        bObj.put(BUZZ_REBUZZED_BY, rebuzzes);
                                        bObj.increment(BUZZ_REBUZZES);
                                        bObj.saveInBackground();

                                        rebuzzButton.setBackgroundResource(R.drawable.rebuzzed_butt);

                                        int rebuzzCount =  bObj.getInt(BUZZ_REBUZZES);
                                        rebuzzesTxt.setText(Configurations.roundLargeNumber(rebuzzCount));

                                        // A push is sent only when adding a repost. Removing one
                                        // changes the list and counter but notifies nobody.
                                        String pushText = currentUser.getString(USER_FULLNAME) + " reSkrawlled your Welsario:\n" + bObj.getString(BUZZ_TEXT);
                                        Configurations.sendPushNotification(bObj, BUZZ_USER_POINTER, pushText, "reWelsario", ctx);
                                    }
                                }
                            });

                            // HANDLE BUTTON REPLY TAP
                            replyButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Replies use the post screen with the parent's objectID and
                                    // the isBuzzReply flag.
                                    Intent intent = new Intent(ctx, PostBuzz.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("objectID", bObj.getObjectId());
                                    bundle.putBoolean("isBuzzReply", true);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });

                            // HANDLE BUTTON SHARE TAP
                            buttonShare.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Shares the post text with a fixed suffix as plain text,
                                    // through the system chooser.
                                    final Intent intent = new Intent(Intent.ACTION_SEND);
                                    String shareText = bObj.getString(BUZZ_TEXT) + "\nbit.ly/3bvqFPz";
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    Home.this.startActivity(Intent.createChooser(intent, "Share via"));
                                }
                            });

                            // HANDLE BUTTON LIKE TAP
                            likeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Same optimistic toggle as reposts: local list and counter
                                    // first, then a background save with no callback, and a push
                                    // to the author only when liking.
                                    List<String> likes = bObj.getList(BUZZ_LIKED_BY);

                                    if(likes.contains(currentUser.getObjectId())) {
                                        likes.remove(currentUser.getObjectId());
                                        bObj.put(BUZZ_LIKED_BY, likes);
                                        bObj.increment(BUZZ_LIKES, -1);
                                        bObj.saveInBackground();

                                        likeButton.setBackgroundResource(R.drawable.like_butt);

                                        int likesCount =  bObj.getInt(BUZZ_LIKES);
                                        likesTxt.setText(Configurations.roundLargeNumber(likesCount));

                                    } else {
                                        likes.add(currentUser.getObjectId());
                                        bObj.put(BUZZ_LIKED_BY, likes);
                                        bObj.increment(BUZZ_LIKES);
                                        bObj.saveInBackground();

                                        likeButton.setBackgroundResource(R.drawable.like_icon);

                                        int likesCount =  bObj.getInt(BUZZ_LIKES);
                                        likesTxt.setText(Configurations.roundLargeNumber(likesCount));

                                        String pushText = currentUser.getString(USER_FULLNAME) + " liked your Welsario\n" + bObj.getString(BUZZ_TEXT);
                                        Configurations.sendPushNotification(bObj, BUZZ_USER_POINTER, pushText, "like", ctx);
                                    }
                                }
                            });

                            // HANDLE BUTTON AVATAR TAP
                            avatarButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens the author's profile. isCurrentUser is set when the
                                    // author's username matches the current user's.
                                    String uUsername = userPointer.getString(USER_USERNAME);
                                    Intent intent = new Intent(ctx, Account.class);
                                    Bundle bundle = new Bundle();
                                    if(uUsername.matches(Objects.requireNonNull(currentUser.getString(USER_USERNAME)))) {
                                        bundle.putBoolean("isCurrentUser", true);
                                    }
                                    bundle.putString("uUsername", uUsername);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });

                            // HANDLE BUTTON BOOKMARK TAP
                            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Bookmarks change only the bookmarked-by list, because there
                                    // is no bookmark counter. In bookmark mode the row stays
                                    // visible after unbookmarking until the feed reloads.
                                    List<String> getBookmarkedArray = bObj.getList(BUZZ_BOOKMARKED_BY);

                                    if(getBookmarkedArray.contains(currentUser.getObjectId())) {
                                        getBookmarkedArray.remove(currentUser.getObjectId());
                                        bObj.put(BUZZ_BOOKMARKED_BY, getBookmarkedArray);
                                        bObj.saveInBackground();

                                        bookmarkButton.setBackgroundResource(R.drawable.bookmark_butt);

                                    } else {
                                        getBookmarkedArray.add(currentUser.getObjectId());
                                        bObj.put(BUZZ_BOOKMARKED_BY, getBookmarkedArray);
                                        bObj.saveInBackground();

                                        bookmarkButton.setBackgroundResource(R.drawable.bookmarked_butt);
                                    }
                                }
                            });

                            // HANDLE BUTTON OPTIONS TAP
                            optionsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // ARRAYS
                                    List<String> followedByArray = userPointer.getList(USER_FOLLOWED_BY);
                                    Log.i(TAG, "FOLLOWED BY - USER: " + followedByArray);

                                    String followStr = "Follow @" + userPointer.getString(USER_USERNAME);

                                    if(followedByArray.contains(currentUser.getObjectId())) {
                                        followStr = "Unfollow @" + userPointer.getString(USER_USERNAME);
                                    }

                                    List<String> mutedByArray = userPointer.getList(USER_MUTED_BY);
                                    Log.i(TAG, "MUTED BY: " + mutedByArray);

                                    String muteStr = "Mute @" + userPointer.getString(USER_USERNAME);

                                    if(mutedByArray.contains(currentUser.getObjectId())) {
                                        muteStr = "Unmute @" + userPointer.getString(USER_USERNAME);
                                    }

                                    List<String> hasBlockedArray = currentUser.getList(USER_HAS_BLOCKED);
                                    Log.i(TAG, "HAS BLOCKED: " + hasBlockedArray);

                                    String blockStr = "Block @" + userPointer.getString(USER_USERNAME);

                                    if(hasBlockedArray.contains(userPointer.getObjectId())) {
                                        blockStr = "Unblock @" + userPointer.getString(USER_USERNAME);
                                    }

                                    List<String> optionsArray = new ArrayList<>();

                                    // Other people's posts get follow, mute, block and report, in
                                    // that order. Your own posts get delete and pin. The sheet's
                                    // position argument is the index into optionsArray.
                                    if(!userPointer.getObjectId().matches(currentUser.getObjectId())) {
                                        optionsArray.add(followStr);
                                        optionsArray.add(muteStr);
                                        optionsArray.add(blockStr);
                                        optionsArray.add("Report this Welsario");

                                        new ActionSheet(ctx, optionsArray)
                                                .setTitle("Select option")
                                                .setCancelTitle("Cancel")
                                                .setColorTitle(Color.parseColor(DARK_GREY))
                                                .setColorTitleCancel(Color.parseColor(MAIN_COLOR))
                                                .setColorData(Color.parseColor(DARK_GREY))
                                                .create(new ActionSheetCallBack() {
                                                    @Override
                                                    public void data(String data, int position) {
                                                        switch (position) {
                                                            case 0:
                                                                // FOLLOW / UNFOLLOW USER
                                                                skip = 0;
                                                                utilityArray = new ArrayList<>();
                                                                String followAlertMess;

                                                                // followedByArray is the author's list. The current
                                                                // user's id is added or removed locally, every post
                                                                // by the author gets the same change in its
                                                                // followed-by column, and the current user's
                                                                // following list is saved.
                                                                if (followedByArray.contains(currentUser.getObjectId())) {
                                                                    followedByArray.remove(currentUser.getObjectId());
                                                                    followAlertMess = "You've just unfollowed @" + userPointer.getString(USER_USERNAME);

                                                                    updateBuzzes(userPointer, false, BUZZ_FOLLOWED_BY);

                                                                    List<String> isFollowing = currentUser.getList(USER_IS_FOLLOWING);
                                                                    isFollowing.remove(userPointer.getObjectId());
                                                                    currentUser.put(USER_IS_FOLLOWING, isFollowing);
                                                                    currentUser.saveInBackground();

                                                                } else {
                                                                    followedByArray.add(currentUser.getObjectId());
                                                                    followAlertMess = "You've just followed @" + userPointer.getString(USER_USERNAME);

                                                                    updateBuzzes(userPointer, true, BUZZ_FOLLOWED_BY);

                                                                    List<String> isFollowing = currentUser.getList(USER_IS_FOLLOWING);
                                                                    isFollowing.add(userPointer.getObjectId());
                                                                    currentUser.put(USER_IS_FOLLOWING, isFollowing);
                                                                    currentUser.saveInBackground();

                                                                    // SEND PUSH
                                                                    String pushText = currentUser.getString(USER_FULLNAME) + " started following you";
                                                                    // The follow push goes to the post's author, sent
                                                                    // through the shared push helper with the "follow"
                                                                    // type.
                                                                    Configurations.sendPushNotification(bObj, BUZZ_USER_POINTER, pushText, "follow", ctx);
                                                                }

                                                                // The author's full updated followed-by list goes to
                                                                // the cloud function, so the client saves only its
                                                                // own user record. The alert appears only after the
                                                                // function succeeds.
                                                                Map<String, Object> followUnfollowUser = new HashMap<>();
                                                                followUnfollowUser.put("userId", userPointer.getObjectId());
                                                                followUnfollowUser.put("followedBy", followedByArray);

                                                                final String finalFollowAlertMess = followAlertMess;
                                                                ParseCloud.callFunctionInBackground("followUnfollowUser", followUnfollowUser, new FunctionCallback<Object>() {
                                                                    @Override
                                                                    public void done(Object object, ParseException e) {
                                                                        if (e == null) {
                                                                            Configurations.simpleAlert(finalFollowAlertMess, ctx);
                                                                        } else {
                                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                            case 1:
                                                                // MUTE / UNMUTE USER
                                                                skip = 0;
                                                                utilityArray = new ArrayList<>();
                                                                String muteAlertMess;

                                                                // Mute edits the author's muted-by list and each
                                                                // author post's muted-by column. queryBuzzes then
                                                                // leaves those posts out on the reload that
                                                                // updateBuzzes schedules.
                                                                if (mutedByArray.contains(currentUser.getObjectId())) {
                                                                    mutedByArray.remove(currentUser.getObjectId());
                                                                    muteAlertMess = "You've just unmuted @" + userPointer.getString(USER_USERNAME);

                                                                    updateBuzzes(userPointer, false, BUZZ_MUTED_BY);
                                                                } else {
                                                                    mutedByArray.add(currentUser.getObjectId());
                                                                    muteAlertMess = "You've just muted @" + userPointer.getString(USER_USERNAME) + ". You won't see @" + userPointer.getString(USER_USERNAME) + "'s Welsario in your timeline and they won't know they've been muted";

                                                                    updateBuzzes(userPointer, true, BUZZ_MUTED_BY);
                                                                }

                                                                // As with follow, the author's new muted-by list is
                                                                // sent to a cloud function rather than saved on the
                                                                // author's record from here.
                                                                Map<String, Object> muteUnmuteUser = new HashMap<>();
                                                                muteUnmuteUser.put("userId", userPointer.getObjectId());
                                                                muteUnmuteUser.put("mutedBy", mutedByArray);

                                                                final String finalMuteAlertMess = muteAlertMess;
                                                                ParseCloud.callFunctionInBackground("muteUnmuteUser", muteUnmuteUser, new FunctionCallback<Object>() {
                                                                    @Override
                                                                    public void done(Object object, ParseException e) {
                                                                        if (e == null) {
                                                                            Configurations.simpleAlert(finalMuteAlertMess, ctx);
                                                                        } else {
                                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                            case 2:
                                                                // BLOCK / UNBLOCK USER
                                                                skip = 0;
                                                                utilityArray = new ArrayList<>();
                                                                String blockAlertMess;

                                                                // Block edits the current user's own has-blocked
                                                                // list and each author post's blocked-by column.
                                                                // Here the current user's record is saved directly,
                                                                // and the alert waits for that save.
                                                                if (hasBlockedArray.contains(userPointer.getObjectId())) {
                                                                    hasBlockedArray.remove(userPointer.getObjectId());
                                                                    blockAlertMess = "You've just unblocked @" + userPointer.getString(USER_USERNAME);

                                                                    updateBuzzes(userPointer, false, BUZZ_BLOCKED_BY);
                                                                } else {
                                                                    hasBlockedArray.add(userPointer.getObjectId());
                                                                    blockAlertMess = "You've just blocked @" + userPointer.getString(USER_USERNAME) + ", which will no longer be able to follow or message you.";

                                                                    updateBuzzes(userPointer, true, BUZZ_BLOCKED_BY);
                                                                }

                                                                currentUser.put(USER_HAS_BLOCKED, hasBlockedArray);

                                                                final String finalBlockAlertMess = blockAlertMess;
                                                                currentUser.saveInBackground(new SaveCallback() {
                                                                    @Override
                                                                    public void done(ParseException e) {
                                                                        if (e == null) {
                                                                            Configurations.simpleAlert(finalBlockAlertMess, ctx);
                                                                        } else {
                                                                            Configurations.simpleAlert(e.getMessage(), ctx);
                                                                        }
                                                                    }
                                                                });
                                                                break;
                                                            case 3:
                                                                // REPORT A WELSARIO
                                                                Intent intent = new Intent(ctx, ReportIssue.class);
                                                                Bundle bundle = new Bundle();
                                                                bundle.putString("objectID", bObj.getObjectId());
                                                                bundle.putBoolean("isReportingBuzz", true);
                                                                intent.putExtras(bundle);
                                                                startActivity(intent);
                                                                break;
                                                        }
                                                    }
                                                });
                                    } else {
                                        // isPinned is captured when the menu opens. Both the
                                        // toggle and the alert text below use this snapshot.
                                        boolean isPinned = bObj.getBoolean(BUZZ_IS_PINNED);
                                        String isPinnedStr = "Pin Welsario to your Profile";

                                        if(isPinned) {
                                            isPinnedStr = "Unpin Welsario from your Profile";
                                        }
                                        optionsArray.add("Delete Welsario");
                                        optionsArray.add(isPinnedStr);

                                        new ActionSheet(ctx, optionsArray)
                                                .setTitle("Select option")
                                                .setCancelTitle("Cancel")
                                                .setColorTitle(Color.parseColor(DARK_GREY))
                                                .setColorTitleCancel(Color.parseColor(MAIN_COLOR))
                                                .setColorData(Color.parseColor(DARK_GREY))
                                                .create(new ActionSheetCallBack() {
                                                    @Override
                                                    public void data(String data, int position) {
                                                        switch (position) {
                                                            case 0:
                                                                // DELETE WELSARIO
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                                                builder.setMessage("Are you sure you want to delete this Welsario?")
                                                                        .setTitle(R.string.app_name);
                                                                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        bObj.deleteInBackground(new DeleteCallback() {
                                                                            @Override
                                                                            public void done(ParseException e) {
                                                                                if (e == null) {

                                                                                    // REMOVE BUZZ FROM MY BUZZ ARRAY
                                                                                    buzzesArray.remove(bObj);

                                                                                    // REFRESH LIST VIEW
                                                                                    notifyDataSetChanged();
                                                                                    buzzesListView.invalidateViews();
                                                                                    buzzesListView.refreshDrawableState();

                                                                                    // DELETE NOTIFICATIONS
                                                                                    ParseQuery<ParseObject> query = getQuery(NOTIFICATIONS_CLASS_NAME);
                                                                                    query.whereEqualTo(NOTIFICATIONS_BUZZ_POINTER, bObj);
                                                                                    query.findInBackground(new FindCallback<ParseObject>() {
                                                                                        @Override
                                                                                        public void done(List<ParseObject> objects, ParseException e) {
                                                                                            if (e == null) {

                                                                                                if (objects.size() != 0) {
                                                                                                    for (int i = 0; i < objects.size(); i++) {
                                                                                                        objects.get(i).deleteInBackground();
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

                                                                builder.create().show();
                                                                break;
                                                            case 1:
                                                                // PIN A WELSARIO
                                                                if (!isPinned) {
                                                                    bObj.put(BUZZ_IS_PINNED, true);
                                                                } else {
                                                                    bObj.put(BUZZ_IS_PINNED, false);
                                                                }

                                                                bObj.saveInBackground(new SaveCallback() {
                                                                    @Override
                                                                    public void done(ParseException e) {
                                                                        if (e == null) {

                                                                            String pinnedAlertMess;

                                                                            if (!isPinned) {
                                                                                pinnedAlertMess = "Your Welsario has been pinned to your Profile.";
                                                                            } else {
                                                                                pinnedAlertMess = "Your Welsario has been unpinned from your Profile.";
                                                                            }

                                                                            Configurations.simpleAlert(pinnedAlertMess, ctx);

                                                                            // Finds the current user's pinned posts, most
                                                                            // recently updated first. When exactly two come
                                                                            // back, the second and older one is unpinned.
                                                                            // Pinning post B while post A is pinned returns [B,
                                                                            // A], and A is unpinned.
                                                                            ParseQuery<ParseObject> query = getQuery(BUZZ_CLASS_NAME);
                                                                            query.whereEqualTo(BUZZ_USER_POINTER, currentUser);
                                                                            query.whereEqualTo(BUZZ_IS_PINNED, true);
                                                                            query.orderByDescending(BUZZ_UPDATED_AT);
                                                                            query.findInBackground(new FindCallback<ParseObject>() {
                                                                                @Override
                                                                                public void done(List<ParseObject> objects, ParseException e) {
                                                                                    if (e == null) {
                                                                                        Log.i(TAG, "PINNED BUZZES: " + objects.size());
                                                                                        if (objects.size() == 2) {
                                                                                            ParseObject pinnedBuzz = objects.get(1);
                                                                                            pinnedBuzz.put(BUZZ_IS_PINNED, false);
                                                                                            pinnedBuzz.saveInBackground();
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
                                                        }
                                                    }
                                                });
                                    }
                                }
                            });

                            // HANDLE BUTTON TAP BUZZ CELL
                            cellLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A tap on a plain post opens its details. A tap on a reply
                                    // fetches the parent and opens the parent's details instead.
                                    if (bObj.get(BUZZ_REPLY_TO) == null) {

                                        Intent intent = new Intent(ctx, BuzzDetails.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("objectID", bObj.getObjectId());
                                        intent.putExtras(bundle);
                                        startActivity(intent);

                                    } else {
                                        Objects.requireNonNull(bObj.getParseObject(BUZZ_REPLY_TO)).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                            @Override
                                            public void done(ParseObject object, ParseException e) {
                                                if (e == null) {
                                                    ParseObject attachedBuzz = object;

                                                    Intent intent = new Intent(ctx, BuzzDetails.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("objectID", attachedBuzz.getObjectId());
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);

                                                } else {
                                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                                }
                                            }
                                        });
                                    }
                                }
                            });


                        } else {
                            // If the author fetch fails, the row keeps whatever a recycled view
                            // showed and an alert shows the error.
                            Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });

                // The view is returned before the author fetch completes. The tag set on
                // usernameTxt lets late callbacks see whether the row has since been rebound.
                return cellView;
            }
        }

        // SHOW DATA IN LIST VIEW
        buzzesListView.setAdapter(new ListAdapter(ctx));
    }

    // UPDATE BUZZES
    void updateBuzzes(final ParseUser userPointer, final boolean isFMB, final String columnName) {
        // For each of userPointer's posts, isFMB true adds the current user's id to the columnName
        // list and false removes it. The same routine serves the followed-by, muted-by and
        // blocked-by columns.
        final ParseUser currentUser = ParseUser.getCurrentUser();

        // PREPARE QUERY
        ParseQuery<ParseObject> query = getQuery(BUZZ_CLASS_NAME);
        query.whereEqualTo(BUZZ_USER_POINTER, userPointer);
        // Pages through the author's posts using the activity's skip field. The caller must have
        // reset skip to 0 and utilityArray to an empty list.
        query.setSkip(skip);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    utilityArray.addAll(objects);

                    // A full page of 100 moves skip forward and fetches again. For 230 posts,
                    // pages of 100, 100 and 30 arrive, and the writing loop runs once the 30-row
                    // page is in.
                    if (objects.size() == 100) {
                        skip = skip + 100;
                        updateBuzzes(userPointer, isFMB, columnName);
                    } else {

                        for (int i = 0; i < utilityArray.size(); i++) {
                            final ParseObject buzz = utilityArray.get(i);

                            // The list is edited in place and put back. add does not check for an
                            // existing entry, so the caller decides the direction from its own
                            // membership check.
                            List<String> columnList = buzz.getList(columnName);

                            if (isFMB) {
                                columnList.add(currentUser.getObjectId());
                            } else {
                                columnList.remove(currentUser.getObjectId());
                            }

                            buzz.put(columnName, columnList);
                            buzz.saveInBackground();

                            // The reload is scheduled when the last post has been handed to
                            // saveInBackground. If the author has no posts, the loop body does not
                            // run and no reload is scheduled.
                            if (i == utilityArray.size() - 1) {

                                // recallQuery runs 1000 ms later on the handler's looper. The
                                // saves above are not awaited, so the reload may run before some
                                // of them finish.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        Home.this.recallQuery();
                                    }
                                }, 1000);
                            }
                        }
                    }

                } else {
                    // A query error hides the HUD and shows the server message, and none of the
                    // author's posts are changed.
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    void recallQuery() {
        // When offline, an alert is shown and the current list, skip and HUD stay as they are.
        if (!isInternetConnectionAvailable(ctx)) {
            Configurations.simpleAlert("Your Internet connection seems to be offline, please check it out and get connected to either WiFi or Mobile data.", ctx);
        } else {
            // RELOAD
            buzzesArray = new ArrayList<>();
            skip = 0;
            // Notifying the existing adapter makes the list redraw at once with the now-empty
            // buzzesArray, before the new pages arrive.
            if (buzzesListView.getAdapter() != null) {
                ((BaseAdapter) buzzesListView.getAdapter()).notifyDataSetChanged();
            }
            buzzesListView.invalidateViews();
            buzzesListView.refreshDrawableState();

            // SHOW LOAD
            Configurations.showHUD(ctx);

            queryBuzzes();
        }
    }

    // PULL TO REFRESH
    @Override
    public void onRefresh() {

        // A click sound plays with each refresh, and the swipe spinner is cleared at once because
        // loading progress is shown by the HUD.
        recallQuery();
        Configurations.playSound(R.raw.click, ctx);

        if (refreshControl.isRefreshing()) {
            refreshControl.setRefreshing(false);
        }

    }

    // REQUEST MISSING PERMISSIONS
    private boolean checkPermissions() {
        // Gathers every permission from Configurations.permissions that is not yet granted. An
        // empty permission list, or one that is fully granted, returns true without asking.
        List<String> permissionNeeded = new ArrayList<>();
        for (String permission : Configurations.permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(permission);
            }
        }
        if (!permissionNeeded.isEmpty()) {
            // The request code is 10, the code onRequestPermissionsResult checks. Returning false
            // tells onStart not to read the location this time.
            ActivityCompat.requestPermissions(this, permissionNeeded.toArray(new String[0]), 10);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry of grantResults is checked, and the handler only logs. Nothing here
        // reloads the location or the feed.
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "ALL PERMISSIONS GRANTED!");
            }
        }
    }

    // GET BILLING CLIENT SETUP
    private void setupBillingClient() {

        // Pending purchases are enabled on the builder. The listener handles purchase updates that
        // arrive while the client exists.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                        // On an OK update each purchase is acknowledged by its token and
                        // isSubscribed becomes true. The acknowledge response is not checked.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            if (purchases != null) {

                                try {
                                    for (final Purchase purchase : purchases) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                isSubscribed = true;
                            }

                        } else if (billingResult.getDebugMessage().contains("Item is already owned.")) {

                            isSubscribed = true;
                        }
                    }
                })
                .build();
        // Connecting is asynchronous. The product query and the first subscription check run only
        // after setup finishes with an OK code.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    if (billingClient != null && billingClient.isReady()) {

                        // Asks for details of the single subscription product "premium_subs" and
                        // keeps the first entry of the reply in the static skuDetails field.
                        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList("premium_subs")).setType(BillingClient.SkuType.SUBS).build();

                        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    try {
                                        // An empty or null reply list throws here. The catch
                                        // swallows it, and isPurchaseLoaded keeps its earlier
                                        // value.
                                        skuDetails = skuDetailsList.get(0);

                                        isPurchaseLoaded = true;

                                    } catch (Exception ignored) {
                                    }
                                } else {
                                    isPurchaseLoaded = false;
                                }
                            }
                        });

                        /* CHECK FOR ACTIVE SUBS */
                        Purchase.PurchasesResult storePurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        final List<Purchase> purchases = storePurchase.getPurchasesList();

                        if (purchases != null) {
                            if (purchases.size() > 0) {
                                isSubscribed = true;
                            } else {
                                isSubscribed = false;
                            }
                        } else {
                            isSubscribed = false;
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* CHECK FOR ACTIVE SUBS */
        if (billingClient != null && billingClient.isReady()) {

            Purchase.PurchasesResult storePurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            final List<Purchase> purchases = storePurchase.getPurchasesList();

            if (purchases != null) {
                if (purchases.size() > 0) {
                    isSubscribed = true;
                } else {
                    isSubscribed = false;
                }
            } else {
                isSubscribed = false;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The connection is ended inside a try and any exception is printed, so destruction
        // continues. The static field is then set to null, so onResume and the purchase listener
        // see no client.
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        billingClient = null;
    }

    // GET USER SITUATION
    private void getUserSituation() {
        // The stored email defaults to "". An empty value means no account is remembered and no
        // request is sent.
        final String userEmail = userSituation.getString("userEmail", "");
        userSituationId.getString("userId", "");
        if (!userEmail.equals("")) {
            // POSTs the email as a form field to the players situation endpoint. The Volley
            // listener and error listener below receive the outcome.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/api/players/situation",

                    new Response.Listener<String>()
                    {

                        @Override
                        public void onResponse(String response) {
                            try{

                                // Only a "success" value equal to "loggedSuccess" goes on to fetch
                                // the player data. Any other value clears the stored email, so the
                                // next start skips the request.
                                if (new JSONObject(response).getString("success").equals("loggedSuccess")) {
                                    getConnectedUserData();
                                }
                                else {
                                    userSituation.edit().putString("userEmail", "").apply();
                                }

                            }
                            catch (JSONException e) { e.printStackTrace();}
                        }

                    },

                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            // Network failures are only printed. The stored email and user fields
                            // are left unchanged.
                            error.printStackTrace();
                        }
                    })

            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("email", userEmail);

                    return params;
                }
            };


            // Each call builds its own request queue for this one request.
            RequestQueue requestQueue = Volley.newRequestQueue(this);

            // 10000 ms initial timeout with one retry. Volley grows the timeout by the backoff
            // multiplier, so with the default multiplier of 1 the retry waits 20000 ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            requestQueue.add(stringRequest);
        }



    }

    // GET CURRENT USER DATA
    private void getConnectedUserData() {
        // POSTs to the player-data endpoint with spUserEmail, the email read in onCreate. The
        // reply is expected to be a JSON array of player objects.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/api/players/getplayerdata",

                new Response.Listener<String>()
                {

                    @Override
                    public void onResponse(String response)
                    {
                        try
                        {
                            // Only the first array element is used. An empty array or a missing
                            // key throws a JSONException, which is logged and leaves the fields
                            // unset.
                            JSONArray contacts = new JSONArray(response);
                            JSONObject jsonObj = contacts.getJSONObject(0);

                            userName = jsonObj.getString("name");
                            userEmail = jsonObj.getString("email");
                            // The numeric id is stored as a string. Both id and email are then
                            // written back to their preference files for later starts.
                            userId = String.valueOf((jsonObj.getInt("id")));
                            userImageUrl = jsonObj.getString("image");
                            userSituationId.edit().putString("userId", userId).apply();
                            userSituation.edit().putString("userEmail", userEmail).apply();
                        }
                        catch (JSONException e)
                        {
                            Log.e("Error ", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Request failures are only printed. userName and the other fields keep
                        // their previous values.
                        error.printStackTrace();
                    }
                })

        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String>  params = new HashMap<String, String>();

                // The form field is the email loaded in onCreate, which is null if the preference
                // did not exist at that moment.
                params.put("email", spUserEmail);

                return params;
            }
        };


        // As in getUserSituation, a fresh queue and the same 10-second, single-retry policy are
        // used.
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    // MOPUB
    private SdkInitializationListener initSdkListener() {
        // Once the ad SDK has finished starting, an app-open conversion is reported for this
        // activity.
        return new SdkInitializationListener() {
             @Override
            public void onInitializationFinished() {
                 Log.d("Error", "Sdk Initialized");
                 new MoPubConversionTracker(Home.this).reportAppOpen();
            }
        };
    }

// INITLISATION OF NATIVE ADS
    public void loadNativeAd(LinearLayout mAdContainer) {
        //LOAD MOPUB ADS
        if (mMoPubNative != null)
        { mMoPubNative.destroy();
        } else { Log.d("Error", "failed to load. MoPubNative instance is null.");
        }
        // Each call destroys the previous native loader and creates a new one for the same ad
        // unit. Only the most recent request's listener stays attached to the field.
        mMoPubNative = new MoPubNative(this, "" + getString(R.string.ad_unit_id_native), new MoPubNative.MoPubNativeNetworkListener() {
            @Override public void onNativeLoad(NativeAd ad) {
                // The impression and click callbacks are empty, so the ad's events cause no
                // app-side work.
                NativeAd.MoPubNativeEventListener eventListener = new NativeAd.MoPubNativeEventListener() {
                    @Override
                    public void onImpression(View view) {//optional


                    }

                    @Override public void onClick(View view) {
                        // optional
                    }

                };
                final AdapterHelper adapterHelper = new AdapterHelper(getApplicationContext(), 0, 2);
                // The ad view is built through AdapterHelper with a view binder whose layout id is
                // 0, and the registered renderers supply the real layouts.
                View adView = adapterHelper.getAdView(null,
                        null, ad, new ViewBinder.Builder(0).build());


                ad.setMoPubNativeEventListener(eventListener);
                // The null check reads the activity field, while the two calls below use the
                // captured method parameter, which shadows it. The loaded view replaces whatever
                // that container held.
                if (Home.this.mAdContainer != null) {
                    mAdContainer.removeAllViews();
                    mAdContainer.addView(adView);
                } else {
                    Log.d("Error", " failed to show. Ad container is null.");
                }
            }
            @Override public void onNativeFail(NativeErrorCode errorCode) {
                // A failed load is only logged, and the row's ad slot stays visible but empty.
                Log.d("Error", "Failed To load");
                // optional
            }
        });

//defaultAdRenderer
        final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .mainImageId(R.id.native_main_image)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .sponsoredTextId(R.id.native_sponsored_text_view)
                .build());

//VideoADATPTER
        final MoPubVideoNativeAdRenderer moPubVideoNativeAdRenderer = new MoPubVideoNativeAdRenderer(new MediaViewBinder.Builder(R.layout.video_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .mediaLayoutId(R.id.native_media_layout)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .sponsoredTextId(R.id.native_sponsored_text_view)
                .build());

//FACEBOOK AdAPTER
        final FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_fan_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .mediaViewId(R.id.native_media_view)
                .adIconViewId(R.id.native_icon)
                .callToActionId(R.id.native_cta)
                .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_layout)
                .build());

//GoogleAd ADAPTER
        final GooglePlayServicesAdRenderer googleAdRenderer = new GooglePlayServicesAdRenderer(new MediaViewBinder.Builder(R.layout.video_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .mediaLayoutId(R.id.native_media_layout)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build());

//VERIZON  ADAPTER
        final VerizonNativeAdRenderer verizonNativeAdRenderer = new VerizonNativeAdRenderer(new ViewBinder.Builder(R.layout.native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .mainImageId(R.id.native_main_image)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build());


//Pangle ADAPTER

        final PangleAdRenderer pangleAdRenderer = new PangleAdRenderer(new PangleAdViewBinder.Builder(R.layout.native_ad_pangle_list_item)
                .callToActionId(R.id.native_cta)
                .decriptionTextId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .titleId(R.id.native_title)
                .mediaViewIdId(R.id.native_main_image)
                .build());


        // Each renderer binds one layout's view ids for a kind of native ad. All six are
        // registered before the request so the SDK has one to match each loaded ad.
        mMoPubNative.registerAdRenderer(pangleAdRenderer);
        mMoPubNative.registerAdRenderer(facebookAdRenderer);
        mMoPubNative.registerAdRenderer(googleAdRenderer);
        mMoPubNative.registerAdRenderer(verizonNativeAdRenderer);
        mMoPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);
        mMoPubNative.registerAdRenderer(moPubVideoNativeAdRenderer);
        // The request goes out only after the renderers are registered. Its result arrives in
        // onNativeLoad or onNativeFail above.
        mMoPubNative.makeRequest(mRequestParameters);
    }
}
