/*
 * Lists collections stored in Parse, in two modes: those whose members list holds the current
 * user's id, and those whose list does not. recallQuery resets the shared list and paging offset.
 * queryCollections then fetches pages of 100 rows into collectionsArray, one after another, until
 * a short page arrives, and showDataInListView then installs an adapter that reads that same list.
 * Each row loads its owner in the background and wires a button that joins, leaves or deletes the
 * collection, and a successful change reloads through recallQuery. onCreate also starts the MoPub
 * SDK, and the activity receives banner callbacks that only log.
 */
package com.welsario.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Acts as its own pull-to-refresh listener, so a swipe reloads the list, and as a MoPub banner
 * listener whose callbacks only write to the log.
 */
public class Collections extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener,MoPubView.BannerAdListener {

    /**
     * Holds the activity; the adapter uses it to load an AdMob banner into the row at position 3.
     */
    AdsFactory adsFactory = new AdsFactory(this);
    /**
     * The activity itself, used wherever a Context is needed: dialogs, the HUD, inflating rows and
     * starting CollectionDetails.
     */
    Context ctx = this;
    TextView titleTxt;
    TextView tvCreateRoom;
    Button backButton;
    Button yourCollectionsButton, discoverButton, createButton;
    ListView collectionsListView;
    /**
     * Rows fetched so far, read live by the adapter. recallQuery replaces it with a new list
     * instead of clearing it, so that a query chain still running for an older load can tell by
     * reference that it is stale.
     */
    List<ParseObject> collectionsArray = new ArrayList<>();
    /**
     * False selects the user's own collections, true selects Discover. Both the query filter and
     * each row's button label read it.
     */
    boolean isDiscover = false;
    /**
     * Offset of the next page. recallQuery sets it to 0 and each full page adds 100.
     */
    int skip = 0;
    int i;
    SwipeRefreshLayout refreshControl;

    @Override
    protected void onStart() {
        super.onStart();
        // The global flag is cleared before reloading, so one setting of it causes one reload. If
        // the flag is set on the first start, this reload replaces the list that onCreate's load
        // is filling, and that older chain then stops.
        if (Configurations.mustReload) {
            Configurations.mustReload = false;
            recallQuery();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collections);

        // Configures the MoPub SDK with the banner ad unit id string; the empty-string
        // concatenation only turns the resource into a String.
        final SdkConfiguration.Builder builder = new SdkConfiguration.Builder(""+getString(R.string.ad_unit_id_banner));
        builder.withLogLevel(MoPubLog.LogLevel.INFO);
        MoPub.initializeSdk(this, builder.build(), initSdkListener());

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requireNonNull throws at once if the theme provides no action bar, rather than failing
        // later on a null.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        titleTxt = findViewById(R.id.collTitleTxt);
        tvCreateRoom = findViewById(R.id.tvCreateRoom);
        titleTxt.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.collBackButton);

        yourCollectionsButton = findViewById(R.id.collYourCollectionsButton);
        yourCollectionsButton.setTypeface(Configurations.popBold);
        discoverButton = findViewById(R.id.collDiscoverButton);
        discoverButton.setTypeface(Configurations.popBold);
        createButton = findViewById(R.id.collCreateButton);
        createButton.setTypeface(Configurations.popBold);

        collectionsListView = findViewById(R.id.collCollectionsListView);
        refreshControl = findViewById(R.id.refreshControl);
        refreshControl.setOnRefreshListener(this);

        // The first load runs in the user's own mode, because isDiscover starts out false.
        recallQuery();

        yourCollectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode must be set before recallQuery, because the query filter and the row
                // buttons built afterwards both read isDiscover.
                isDiscover = false;
                yourCollectionsButton.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));
                discoverButton.setTextColor(Color.parseColor(Configurations.DARK_GREY));
                recallQuery();
            }
        });
        discoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDiscover = true;
                yourCollectionsButton.setTextColor(Color.parseColor(Configurations.DARK_GREY));
                discoverButton.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));
                recallQuery();
            }
        });
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "Coming Soon. ", Toast.LENGTH_SHORT).show();

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Loads one page and, while pages come back full, calls itself for the next, so pages arrive
     * strictly in order. Requires a logged-in user, because it reads the current user's object id.
     */
    void queryCollections() {
        // prepare the query
        final List<String> idToSearch = java.util.Collections.singletonList(ParseUser.getCurrentUser().getObjectId());
        ParseQuery<ParseObject> q = ParseQuery.getQuery(Configurations.COLLECTIONS_CLASS_NAME);
        if (!isDiscover) {
            // A one-element list matched against the members array: own mode keeps rows whose
            // array contains the user's id, and Discover keeps rows whose array does not.
            q.whereContainedIn(Configurations.COLLECTIONS_MEMBERS, idToSearch);
        } else {
            q.whereNotContainedIn(Configurations.COLLECTIONS_MEMBERS, idToSearch);
        }
        // Paging example: 230 matching rows are fetched as skip 0, 100 and 200. The pages return
        // 100, 100 and 30 rows, and the page of 30 ends the chain. With exactly 200 rows, a third
        // query returns 0 rows, which also ends it.
        q.setSkip(skip);
        q.orderByDescending(Configurations.COLLECTIONS_CREATED_AT);
        // The list this chain fills; a reload replaces collectionsArray, and then this chain stops.
        final List<ParseObject> chainArray = collectionsArray;
        // launch the query asynchronously
        q.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> arr, ParseException error) {
                // A reload in the meantime has replaced collectionsArray, so this result belongs
                // to an older load and is dropped without touching the list, the paging offset or
                // the HUD.
                if (chainArray != collectionsArray) { return; }
                if (error == null) {
                    // query succeeded; a full page of 100 means more may follow
                    collectionsArray.addAll(arr);
                    // Only a page of exactly 100 rows triggers another query; anything shorter
                    // means the last page has been read.
                    if (arr.size() == 100) {
                        skip += 100;
                        queryCollections();
                    } else {
                        // Hides the HUD that recallQuery showed, and only now installs the
                        // adapter, so the list appears once every page is in.
                        Configurations.hideHUD();
                        showDataInListView();
                    }
                } else {
                    // error
                    Configurations.hideHUD();
                    // On error the rows fetched so far stay in collectionsArray, but no adapter is
                    // set, so the list shows nothing.
                    Configurations.simpleAlert(error.getMessage(), ctx);
                }
            }

        });
    }

    void showDataInListView() {
        // adapter for the collections list
        class ListAdapter extends BaseAdapter {
            private Context context;

            ListAdapter(Context context) {
                this.context = context;
            }

            @Override
            public int getCount() {
                return collectionsArray.size();
            }

            @Override
            public Object getItem(int i) {
                return collectionsArray.get(i);
            }

            @Override
            public long getItemId(int i) {
                // The position doubles as the item id.
                return i;
            }

            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {
                // Reuses a recycled row when there is one, and inflates cell_collection only when
                // the ListView has none to offer.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.cell_collection, null);
                }

                // get the item elements
                final RelativeLayout cellLayout = view.findViewById(R.id.ccollCellLayout);
                final CircleImageView avatarImg = view.findViewById(R.id.ccollAvatarImg);
                final TextView collnameTxt = view.findViewById(R.id.ccollNameTxt);
                collnameTxt.setTypeface(Configurations.popBold);
                final TextView collDescriptionTxt = view.findViewById(R.id.ccollDescriptionTxt);
                collDescriptionTxt.setTypeface(Configurations.popRegular);
                final TextView collMembersTxt = view.findViewById(R.id.ccollMembersTxt);
                collMembersTxt.setTypeface(Configurations.popRegular);
                final TextView collUserFullnameTxt = view.findViewById(R.id.ccollUserFullnameTxt);
                collUserFullnameTxt.setTypeface(Configurations.popRegular);
                final Button joinDeleteButton = view.findViewById(R.id.ccollJoinDeleteButton);
                joinDeleteButton.setTypeface(Configurations.popBold);

                AdView mAdView = view.findViewById(R.id.adapter_adview);
                // Only the row at position 3, the fourth row, asks the ads factory to load a
                // banner into its AdView.
                if(position==3){
                    //show banner admob
                    adsFactory.loadBanner(mAdView);
                }

                // get current collection
                final ParseObject collObj = collectionsArray.get(position);
                // The row's texts, avatar and listeners are filled in only after the owner fetch
                // completes, so a fresh row first shows its layout defaults.
                final ParseUser currentUser = ParseUser.getCurrentUser();
                // The row remembers the collection it shows, so a late owner fetch of a recycled row
                // does nothing.
                cellLayout.setTag(collObj);

                // get the owner
                Objects.requireNonNull(collObj.getParseUser(Configurations.COLLECTIONS_OWNER)).
                        fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(final ParseUser userPointer, ParseException error) {
                        // A recycled row may already show another collection when this fetch
                        // returns; comparing the tag with collObj skips that case.
                        if (cellLayout.getTag() != collObj) { return; }
                        if (error == null) {

                            // get the owner's avatar
                            Configurations.getParseImage(userPointer, Configurations.USER_AVATAR, avatarImg);

                            collnameTxt.setText(collObj.getString(Configurations.COLLECTIONS_NAME));
                            collDescriptionTxt.setText(collObj.getString(Configurations.COLLECTIONS_DESCRIPTION));
                            // Shows one less than the number of ids in the members array: 5 ids
                            // give "4 members".
                            int members = collObj.getList(Configurations.COLLECTIONS_MEMBERS).size() - 1;
                            collMembersTxt.setText(Configurations.roundLargeNumber(members) + " members");
                            // matches treats the current user's id as a regular expression that
                            // must match the whole owner id. Passing marks the row as the user's
                            // own.
                            if (userPointer.getObjectId().matches(currentUser.getObjectId())) {
                                collUserFullnameTxt.setText("My own Collection");
                            } else {
                                collUserFullnameTxt.setText("by " + userPointer.getString(Configurations.USER_FULLNAME));
                            }

                            // display the proper button and its label
                            if (!isDiscover) { // we're NOT in the discover section
                                if (userPointer.getObjectId().matches(currentUser.getObjectId())) {
                                    // this collection belong to the current user, display "Delete Collection"
                                    joinDeleteButton.setText("Delete");
                                    joinDeleteButton.setTextColor(Color.WHITE);
                                    joinDeleteButton.setBackgroundResource(R.drawable.full_butt);
                                } else {
                                    // display "Unjoin"
                                    joinDeleteButton.setText("Unjoin");
                                    joinDeleteButton.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));
                                    joinDeleteButton.setBackgroundResource(R.drawable.empty_butt);
                                }
                            } else { // we're in the discover section
                                // display JOIN
                                joinDeleteButton.setText("Join");
                                joinDeleteButton.setTextColor(Color.parseColor(Configurations.MAIN_COLOR));
                                joinDeleteButton.setBackgroundResource(R.drawable.empty_butt);
                            }

                            // == JOIN / UNJOIN / DELETE COLLECTION ===============>>>>
                            joinDeleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // get the members array
                                    List<String> membersArray = collObj.getList(Configurations.COLLECTIONS_MEMBERS);

                                    // Own mode with the user as owner asks for confirmation and
                                    // then deletes. Own mode with another owner removes the user's
                                    // id. Discover adds the id, or removes it if the array already
                                    // holds it.
                                    if (!isDiscover) { // if the current view isn't Discover

                                        // manage the selection
                                        if (userPointer.getObjectId().matches(currentUser.getObjectId())) {

                                            // show delete alert
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                            builder.setMessage("Are you sure you want to delete this Collection?")
                                                    .setTitle(R.string.app_name)
                                                    .setPositiveButton("Delete Collection", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {

                                                            // Deletes the whole collection object; success
                                                            // reloads the list, and failure shows the server
                                                            // message.
                                                            collObj.deleteInBackground(new DeleteCallback() {
                                                                @Override
                                                                public void done(ParseException e) {
                                                                    if (e == null) {
                                                                        recallQuery();
                                                                    } else {
                                                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                                                    }
                                                                }
                                                            });

                                                        }
                                                    })
                                                    .setNegativeButton("Cancel", null)
                                                    .setCancelable(true)
                                                    .setIcon(R.drawable.logo);
                                            AlertDialog dialog = builder.create();
                                            dialog.show();

                                        } else {

                                            // remove this user from the memebers
                                            membersArray.remove(currentUser.getObjectId());

                                            // save the collection
                                            collObj.put(Configurations.COLLECTIONS_MEMBERS, membersArray);
                                            collObj.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException error) {
                                                    if (error == null) {
                                                        recallQuery();
                                                    } else {
                                                        // show error alert
                                                        Configurations.simpleAlert(error.getMessage(), ctx);
                                                    }
                                                }
                                            });

                                        }

                                    } else { // if the current view is Discover

                                        // manage the selection
                                        if (membersArray.contains(currentUser.getObjectId())) {

                                            // remove this user from the members
                                            membersArray.remove(currentUser.getObjectId());

                                            // save the collection
                                            collObj.put(Configurations.COLLECTIONS_MEMBERS, membersArray);
                                            collObj.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException error) {
                                                    if (error == null) {
                                                        recallQuery();
                                                    } else {
                                                        Configurations.simpleAlert(error.getMessage(), ctx);
                                                    }
                                                }
                                            });

                                        } else {

                                            // add this user to the members
                                            membersArray.add(currentUser.getObjectId());
                                            // save the collection
                                            collObj.put(Configurations.COLLECTIONS_MEMBERS, membersArray);

                                            collObj.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException error) {
                                                    if (error == null) {
                                                        recallQuery();
                                                    } else {
                                                        Configurations.simpleAlert(error.getMessage(), ctx);
                                                    }
                                                }
                                            });

                                        }

                                    }

                                }
                            });
                            // == JOIN / UNJOIN / DELETE COLLECTION ===============<<<<

                            cellLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // open the collection details with the selected collection
                                    Intent myIntent = new Intent(ctx, CollectionDetails.class);
                                    Bundle b = new Bundle();
                                    b.putString("objectID", collObj.getObjectId());
                                    myIntent.putExtras(b);
                                    startActivity(myIntent);
                                }
                            });

                        } else {
                            // error getting collection's owner
                            Configurations.simpleAlert(error.getMessage(), ctx);
                        }
                    }

                });

                return view;
            }
        } // end class adapter


        // assign the adapter to the list
        collectionsListView.setAdapter(new ListAdapter(ctx));

    }
    /**
     * Starts a fresh load. The order matters: show the HUD, detach the adapter, replace the list,
     * reset the offset, then query. The adapter is detached first because it would otherwise read
     * the new empty list while the ListView still counts the old rows. A new list, rather than a
     * cleared one, lets any older chain notice it is stale.
     */
    void recallQuery() {
        // show HUD
        Configurations.showHUD(ctx);

        // reset array; the list drops its adapter until the new one is set, as the old one reads
        // collectionsArray
        collectionsListView.setAdapter(null);
        collectionsArray = new ArrayList<>();
        skip = 0;

        // perform query
        queryCollections();
    }
    @Override
    public void onRefresh() {
        // recallQuery shows its own HUD, so the swipe spinner is stopped right away instead of
        // when the query finishes.
        recallQuery();

        // play sound
        Configurations.playSound(R.raw.click, ctx);

        // stop animation
        if (refreshControl.isRefreshing()) {
            refreshControl.setRefreshing(false);
        }
    }
    private SdkInitializationListener initSdkListener() {
        // Runs once the MoPub SDK reports it is initialised, and sends an app-open report through
        // the conversion tracker.
        return () -> {
            // The MoPub SDK is now initialized
            Log.d("Error","Sdk Initialized");
            new MoPubConversionTracker(Collections.this).reportAppOpen();
        };
    }
    private void showMopubBanner(final MoPubView moPubView) {
        // Casts the layout params to LinearLayout.LayoutParams, so the MoPubView must sit inside a
        // LinearLayout or the cast throws. It then sets the banner ad unit id and makes this
        // activity the listener.
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) moPubView.getLayoutParams();
        moPubView.setAdUnitId(""+getString(R.string.ad_unit_id_banner));
        moPubView.setLayoutParams(layoutParams);
        moPubView.setBannerAdListener(this);
    }
    @Override
    public void onBannerLoaded(MoPubView banner) {
        // Load and failure callbacks only write to the log; the banner's visibility and layout are
        // left as they are.
        Log.d("TAG", "onBannerLoaded: "+banner);
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        Log.d("TAG", "onBannerFailed: "+errorCode);
    }

    @Override
    public void onBannerClicked(MoPubView banner) {

    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {

    }

    @Override
    public void onBannerExpanded(MoPubView banner) {

    }
}
