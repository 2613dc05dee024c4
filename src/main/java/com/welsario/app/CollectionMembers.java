/*
 * Shows and edits the member list of one Parse collection whose id arrives in the intent extras.
 * onCreate loads the collection synchronously and, in editing mode, fetches each listed member in
 * the background and redraws the list as each one arrives; the current user is then added to
 * membersArray and to the collection's member ids. A search replaces membersArray with matching
 * users, and each row's button adds or removes that user. A tap saves the collection, calls the
 * "addRemoveCollection" cloud function with the user's updated collection ids, and pages through
 * the user's buzzes to add or remove the collection id on each.
 */
package com.welsario.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class CollectionMembers extends AppCompatActivity {
    Button backButton, doneButton;
    TextView titleTxt;
    EditText searchEditText;
    ListView membersListView;

    /**
     * Activity context shared by alerts, toasts, the HUD and the list adapter.
     */
    Context ctx = this;
    ParseObject collObj;
    /**
     * Rows the adapter shows, read live through this field. In editing mode it is filled one
     * fetched user at a time; each search replaces it wholesale.
     */
    List<ParseUser> membersArray = new ArrayList<>();
    /**
     * Buffer of buzzes collected across pages; each button tap assigns a new list and hands it to
     * updateBuzzes.
     */
    List<ParseObject> utilityArray = new ArrayList<>();
    /**
     * Page offset reset to 0 on each tap and each search, and passed to updateBuzzes as its
     * starting offset.
     */
    int skip = 0;
    /**
     * Read from the "isEditingMembers" extra; it picks which of the done and back buttons is
     * visible and whether back sets mustDismiss.
     */
    boolean isEditingMembers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_members);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));

        titleTxt = findViewById(R.id.cmTitleTxt); titleTxt.setTypeface(Configurations.popBold);
            searchEditText = findViewById(R.id.cmSearchEditText); searchEditText.setTypeface(Configurations.popRegular);
            doneButton = findViewById(R.id.cmDoneButton); doneButton.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.cmBackButton);
        membersListView = findViewById(R.id.cmMembersListView);

        Bundle extras = getIntent().getExtras();
        String collId = extras.getString("objectID");
            collObj = ParseObject.createWithoutData(Configurations.COLLECTIONS_CLASS_NAME, collId);
        try {
            // fetchIfNeeded blocks until the collection is loaded, so the members list read below
            // is populated. A ParseException jumps to the catch, which alerts and returns before
            // any listener is attached.
            collObj.fetchIfNeeded().getParseObject(Configurations.COLLECTIONS_CLASS_NAME);
            isEditingMembers = extras.getBoolean("isEditingMembers");
            Log.i(Configurations.TAG, "IS EDITING MEMBERS: " + isEditingMembers);

            if (isEditingMembers) {
                doneButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);

                // Object ids of the current members, as stored on the collection.
                List<String > arrayColl = collObj.getList(Configurations.COLLECTIONS_MEMBERS);

                if (arrayColl.size() != 0) {
                    Configurations.showHUD(ctx);
                    ParseUser cUser = ParseUser.getCurrentUser();
                    for (int i = 0; i < arrayColl.size(); i++) {
                        // The current user is skipped here and appended separately after the try
                        // block. matches treats the id as a regular expression that must match the
                        // whole string.
                        if (!arrayColl.get(i).matches(cUser.getObjectId())) {
                            ParseUser uObj = (ParseUser) ParseUser.createWithoutData(Configurations.USER_CLASS_NAME, arrayColl.get(i));
                            uObj.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser user, ParseException e) {
                                    if (e == null) {
                                        membersArray.add(user);
                                        // A new adapter is set after every fetch, so the list
                                        // grows one user at a time, in the order the fetches
                                        // complete.
                                        showDataInListView();
                                    } else {
                                        Configurations.hideHUD();
                                        Configurations.simpleAlert(e.getMessage(), ctx);
                                    }
                                }
                            });
                        }

                        // Hides the HUD when the loop reaches the last id. The fetches started
                        // above report later, in their own callbacks.
                        if (i == arrayColl.size() - 1) Configurations.hideHUD();
                    }
                }
            } else {
                doneButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
            }
        } catch (ParseException e) { Configurations.simpleAlert(e.getMessage(), ctx); return; }

        //==== CURRENT USER
        ParseUser cUser = ParseUser.getCurrentUser();
        Toast.makeText(ctx, "currentuser: "+cUser.getUsername(), Toast.LENGTH_LONG).show();
        // Puts the current user into the rows and into the collection's member ids. This change is
        // held locally on collObj and reaches the server only when a row tap calls
        // saveInBackground.
        if (!membersArray.contains(cUser)) {
            membersArray.add(cUser);
            final List<String > membersId = collObj.getList(Configurations.COLLECTIONS_MEMBERS);
            if (!membersId.contains(cUser.getObjectId())) { membersId.add(cUser.getObjectId()); }
            collObj.put(Configurations.COLLECTIONS_MEMBERS, membersId);
        }

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // matches("") is true only for empty text, so a search runs only when
                    // something was typed.
                    if (!searchEditText.getText().toString().matches("")) {
                        recallQuery();
                        dismissKeyboard();
                    }
                    return true;
                }
                return false;
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a search that found nobody, membersArray is empty and the alert blocks
                // finishing. Otherwise it holds at least one user, because onCreate added the
                // current user.
                if (membersArray.size() == 0) Configurations.simpleAlert("Please add at least a member to this Collection!", ctx);
                    else {
                        Configurations.mustDismiss = true;
                        finish();
                    }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When editing, leaving by back also sets the shared mustDismiss flag, as the done
                // button does.
                if (isEditingMembers) Configurations.mustDismiss = true;
                finish();
            }
        });
    }



    /**
     * Builds the search from the typed text and replaces membersArray with the result. The HUD it
     * hides was shown by recallQuery.
     */
    void queryMembers() {
        ParseUser cUser = ParseUser.getCurrentUser();
        List<String > arrayReported = Collections.singletonList(cUser.getObjectId());

        // Typing "@Ann" searches for names starting with "ann", matched against the lowercase
        // full-name column.
        String searchedName = searchEditText.getText().toString().toLowerCase().replace("@", "");
        ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereStartsWith(Configurations.USER_FULLNAME_LOWERCASE, searchedName);
            query.whereNotEqualTo(Configurations.USER_USERNAME, cUser.getString(Configurations.USER_USERNAME));
            // Excludes users whose reported-by list contains the current user's id. The line above
            // excludes the current user by username.
            query.whereNotContainedIn(Configurations.USER_REPORTED_BY, arrayReported);
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) {
                        Configurations.hideHUD();
                        // The results replace the list outright, so the current user row added in
                        // onCreate no longer appears after a search.
                        membersArray = objects;
                        showDataInListView();
                    } else {
                        Configurations.hideHUD();
                        Configurations.simpleAlert(e.getMessage(), ctx);
                    }
                }
            });
    }

    void showDataInListView() {
        // Each call sets a fresh adapter instead of notifying the old one. The adapter reads the
        // outer membersArray directly.
        ListAdapter listAdapter = new ListAdapter(ctx);
        membersListView.setAdapter(listAdapter);
    }

    class ListAdapter extends BaseAdapter {
        private final Context ctx;

        ListAdapter(Context ct) { ctx = ct; }

        @Override
        public int getCount() {
            // Count and items come from the outer field, so they follow whichever list it
            // currently refers to.
            return membersArray.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return membersArray.get(position);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Recycled rows are reused; a row is inflated only when the ListView has none to give
            // back.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_user, null);
            }

            CircleImageView avatarImg = view.findViewById(R.id.cfAvatarImg);
            ImageView verifiedBadge = view.findViewById(R.id.cfVerifiedBadge);
            TextView nameTxt = view.findViewById(R.id.cfNameTxt); nameTxt.setTypeface(Configurations.popBold);
            TextView usernameTxt = view.findViewById(R.id.cfUsernameTxt); usernameTxt.setTypeface(Configurations.popRegular);
            final Button removeAddButton = view.findViewById(R.id.cfFollowButton); removeAddButton.setTypeface(Configurations.popBold);
            TextView bioTxt = view.findViewById(R.id.cfBioTxt); bioTxt.setTypeface(Configurations.popRegular);

            final ParseUser uObj = membersArray.get(position);
            ParseUser cUser = ParseUser.getCurrentUser();

            Configurations.getParseImage(uObj, Configurations.USER_AVATAR, avatarImg); //avatar img

            // Unboxed in the if below; the badge shows only for a true value.
            Boolean isVerified = uObj.getBoolean(Configurations.USER_IS_VERIFIED); //verified badge
            if (isVerified) { verifiedBadge.setVisibility(View.VISIBLE); }
            else { verifiedBadge.setVisibility(View.INVISIBLE); }

            nameTxt.setText(uObj.getString(Configurations.USER_FULLNAME));
            usernameTxt.setText("@" + uObj.getString(Configurations.USER_USERNAME));

            //---- BIO
            if (uObj.get(Configurations.USER_BIO) != null) {
                // A missing bio and an empty bio both show the grey placeholder text; any other
                // bio shows in black.
                if (!uObj.getString(Configurations.USER_BIO).matches("")) { bioTxt.setText(uObj.getString(Configurations.USER_BIO)); bioTxt.setTextColor(Color.BLACK); }
                else {
                    bioTxt.setText("This User has not posted his/her Bio yet.");

                    bioTxt.setTextColor(Color.parseColor(Configurations.DARK_GREY));
                }
            } else {
                bioTxt.setText("This User has not posted his/her Bio yet.");
                bioTxt.setTextColor(Color.parseColor(Configurations.DARK_GREY));
            }

            //------ hiding the button if the listed user is the current user
            if (uObj.getObjectId().matches(cUser.getObjectId())) removeAddButton.setVisibility(View.INVISIBLE); else removeAddButton.setVisibility(View.VISIBLE);

            // The label comes from the collection's current member ids, so after a tap changes
            // them, a redrawn row keeps the right label.
            List<String> membersId = collObj.getList(Configurations.COLLECTIONS_MEMBERS);
            if (membersId.contains(uObj.getObjectId())) removeAddButton.setText("Remove");
                else removeAddButton.setText("Add");

            removeAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fresh buffer and zero offset per tap, so each updateBuzzes chain pages with
                    // its own state.
                    skip = 0;
                    utilityArray = new ArrayList<>();
                    final ParseUser uObj = membersArray.get(position);
                    List<String> membersId = collObj.getList(Configurations.COLLECTIONS_MEMBERS);
                    // This list is edited in place below and sent to the cloud function; it is not
                    // saved on the user object here.
                    List<String> inCollections = uObj.getList(Configurations.USER_IN_COLLECTIONS);
                    
                    // The visible label picks the action, and each branch flips the label, so the
                    // next tap does the reverse.
                    if (removeAddButton.getText().toString().matches("Remove")) {
                        membersId.remove(uObj.getObjectId());
                        collObj.put(Configurations.COLLECTIONS_MEMBERS, membersId);
                        collObj.saveInBackground();

                        removeAddButton.setText("Add");
                        inCollections.remove(collObj.getObjectId());
                        // false tells updateBuzzes to remove this collection's id from every buzz
                        // of the user.
                        updateBuzzes(uObj, false, Configurations.BUZZ_IN_COLLECTIONS, utilityArray, skip);
                    } else {
                        membersId.add(uObj.getObjectId());
                        collObj.put(Configurations.COLLECTIONS_MEMBERS, membersId);
                        collObj.saveInBackground();

                        removeAddButton.setText("Remove");
                        if (!inCollections.contains(collObj.getObjectId())) inCollections.add(collObj.getObjectId());
                        updateBuzzes(uObj, true, Configurations.BUZZ_IN_COLLECTIONS, utilityArray, skip);

                        Toast.makeText(ctx, "membersArray.toString(): " + membersId.toString(), Toast.LENGTH_LONG).show();
                    }

                    // Sets the shared mustReload flag after every add or remove.
                    Configurations.mustReload = true;
                    Log.i(Configurations.TAG, "MEMBER IDs: " +membersId);
                    Log.i(Configurations.TAG, "IN COLLECTIONS: " +inCollections);

                    //-- calling the cloud's function
                    final HashMap<String, Object> params = new HashMap<String, Object>();
                    // The cloud function receives the user id and the user's full updated list of
                    // collection ids.
                    params.put("userId", uObj.getObjectId());
                    params.put("inCollections", inCollections);
                    ParseCloud.callFunctionInBackground("addRemoveCollection", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object object, ParseException e) {
                            if (e == null) { Log.i(Configurations.TAG, "@" + uObj.getString(Configurations.USER_USERNAME) + " ADDED/REMOVED IN USER: inCollections"); }
                            else { Configurations.simpleAlert(e.getMessage(), ctx); }
                        }
                    });
                }
            });
            return view;
        }
    }

    // Each chain pages with its own list and skip, so that two taps do not mix their users' buzzes.
    void updateBuzzes(final ParseUser userPointer, final boolean isFMB, final String columnName, final List<ParseObject> utilityArray, final int skip) {
        // Fetches one page of the user's buzzes starting at the given offset. The callback
        // recurses with a larger offset until a short page arrives, and only then rewrites every
        // collected buzz.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
        query.whereEqualTo(Configurations.BUZZ_USER_POINTER, userPointer);
        query.setSkip(skip);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    utilityArray.addAll(objects);
                    // A page of exactly 100 may mean more follow. With 230 buzzes, the calls run
                    // at skip 0, 100 and 200, returning 100, 100 and 30; the third call then
                    // updates all 230. With exactly 100, a fourth query at skip 100 returns 0 and
                    // triggers the update.
                    if (objects.size() == 100) {
                        updateBuzzes(userPointer, isFMB, columnName, utilityArray, skip + 100);
                    } else {
                        //---- everything's loaded up
                        for (int i=0;i<utilityArray.size();i++) {
                            final ParseObject bObj = utilityArray.get(i);
                            List<String > inCollections = bObj.getList(columnName);
                            // Adds the collection id to, or removes it from, each buzz's list in
                            // the given column, then saves each buzz separately in the background.
                            if (isFMB) inCollections.add(collObj.getObjectId());
                                else inCollections.remove(collObj.getObjectId());

                            bObj.put(columnName, inCollections);
                            bObj.saveInBackground();
                        }
                    }
                } else {
                    // On a failed page the buzzes gathered so far are not saved, and the chain
                    // stops.
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    void recallQuery() {
        // The HUD stays up until queryMembers' callback hides it, on success or failure.
        Configurations.showHUD(ctx);
        membersListView.setAdapter(null); // the old adapter reads membersArray
        membersArray = new ArrayList<>();
        skip = 0;
        queryMembers();
    }

    void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard attached to the search field's window after a search is
        // submitted.
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }
}
