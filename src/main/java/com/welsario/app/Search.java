/*
 * Searches either users or buzzes from the text submitted with the keyboard's search action. A
 * leading "@" queries users by lowercase full-name prefix; otherwise it queries non-draft buzzes
 * whose keyword list contains any of the space-separated words. Both queries leave out results the
 * current user has reported, and the buzz query also leaves out ones they muted or blocked.
 * isKeywordsHastagsSearch tells the shared adapter which array to read: one row per user, or a
 * single summary row that opens SearchesScreen. recallQuery clears the results and shows the HUD,
 * and each query callback hides it again.
 */
package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Search extends AppCompatActivity {

    Context ctx = this;

    EditText searchEditText;
    Button cancelButton;

    ListView searchListView;

    RelativeLayout noResultsLayout;
    TextView noResultsTitleTxt, noresultsDescriptionTxt;

    /**
     * Holds the last submitted text; the summary row shows it as its title and it is passed on to
     * SearchesScreen.
     */
    String searchStr = "";

    /**
     * Both lists are replaced wholesale by query results or by fresh empty lists, never edited in
     * place.
     */
    List<ParseUser> usersArray = new ArrayList<>();
    List<ParseObject> buzzesArray = new ArrayList<>();

    /**
     * Chooses the adapter mode; it is set just before each rebind and cleared by Cancel.
     */
    boolean isKeywordsHastagsSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Objects.requireNonNull(getSupportActionBar()).hide();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        searchEditText = findViewById(R.id.sSearchEditText);
        searchEditText.setTypeface(Configurations.popRegular);

        cancelButton = findViewById(R.id.sCancelButton);
        cancelButton.setTypeface(Configurations.popRegular);
        // Stays hidden until the text first changes.
        cancelButton.setVisibility(View.INVISIBLE);

        searchListView = findViewById(R.id.sSearchListView);

        noResultsLayout  = findViewById(R.id.sNoResultsLayout);
        noResultsLayout.setVisibility(View.INVISIBLE);

        noResultsTitleTxt = findViewById(R.id.sNoResultsTitleTxt);
        noResultsTitleTxt.setTypeface(Configurations.popBold);

        noresultsDescriptionTxt = findViewById(R.id.sNoResultDescriptionTxt);
        noresultsDescriptionTxt.setTypeface(Configurations.popRegular);

        Button tab1 = findViewById(R.id.tab1);
        Button tab3 = findViewById(R.id.tab3);
        Button tab4 = findViewById(R.id.tab4);

        // Each tab starts a new activity without finishing this one.
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ctx, Home.class);
                startActivity(intent);
            }
        });

        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ctx, Notifications.class);
                startActivity(intent);
            }
        });

        tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ctx, Other.class);
                startActivity(intent);
            }
        });

        searchEditText.setHint("Search on " + getString(R.string.app_name));
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                // The search action is consumed even when the field is empty, which then does
                // nothing; other actions return false so the default handling runs.
                if (actionID == EditorInfo.IME_ACTION_SEARCH) {
                    // matches("") is true only for an empty string, so text made only of spaces
                    // still runs a search.
                    if (!searchEditText.getText().toString().matches("")) {
                        dismissKeyboard();
                        searchStr = searchEditText.getText().toString();
                        recallQuery();
                    }
                    return true;
                }

                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Fires on any change, including clearing the field, so Cancel reappears whenever
                // text changes.
                cancelButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing the text fires onTextChanged, which shows Cancel again, so the hide
                // below must come after this line.
                searchEditText.setText("");
                dismissKeyboard();
                cancelButton.setVisibility(View.INVISIBLE);

                // With the flag false and usersArray empty, getCount returns 0 and the rebound
                // list is empty.
                buzzesArray = new ArrayList<>();
                usersArray = new ArrayList<>();
                isKeywordsHastagsSearch = false;

                showDataInListView();
                searchListView.invalidateViews();
                searchListView.refreshDrawableState();
            }
        });
    }

    /**
     * Runs one of two background queries depending on the first character of searchStr; the HUD
     * shown by recallQuery is hidden in each callback.
     */
    void querySearch(){
        ParseUser user = ParseUser.getCurrentUser();
        String myId = user.getObjectId();
        // whereNotContainedIn with this one-element list drops every row whose array field
        // contains the current user's id.
        List<String> forbiddenMembers = Collections.singletonList(myId);

        if (searchStr.startsWith("@")){
            // Every "@" is removed, not only the first: "@An@n" becomes "ann".
            String searchValue = searchStr.toLowerCase().replace("@", "");

            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // Matches by prefix of the lowercase full-name column, not of the username.
            query.whereStartsWith(Configurations.USER_FULLNAME_LOWERCASE, searchValue);
            // Excludes the current user by comparing usernames.
            query.whereNotEqualTo(Configurations.USER_USERNAME, user.getString(Configurations.USER_USERNAME));
            query.whereNotContainedIn(Configurations.USER_REPORTED_BY, forbiddenMembers);

            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null){
                        Configurations.hideHUD();
                        // On zero results the lists keep the empty contents set by recallQuery,
                        // and only the no-results panel shows.
                        if (objects.size() == 0){
                            noResultsLayout.setVisibility(View.VISIBLE);
                            searchListView.setVisibility(View.INVISIBLE);

                        } else {
                            noResultsLayout.setVisibility(View.INVISIBLE);
                            searchListView.setVisibility(View.VISIBLE);

                            // The flag is set before the rebind so the new adapter reads
                            // usersArray.
                            isKeywordsHastagsSearch = false;
                            usersArray = objects;
                            showDataInListView();

                            Log.i(Configurations.TAG, "USER ARRAY: " + usersArray.size());
                            Log.i(Configurations.TAG, "IS KEYWORDS/HASHTAGS SEARCH: " + isKeywordsHastagsSearch);
                        }

                    } else {
                        Configurations.hideHUD();
                        Configurations.simpleAlert(e.getMessage(), ctx);
                    }
                }
            });

        } else {
            String lowercasedSearchStr = searchStr.toLowerCase();
            // Splits on single spaces, so "red  car" yields "red", "", "car"; whereContainedIn
            // then matches buzzes whose keywords contain any one of those words.
            String[] searchArray = lowercasedSearchStr.split(" ");
            ArrayList<String> searchList = new ArrayList<String>(Arrays.asList(searchArray));

            ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
            query.whereContainedIn(Configurations.BUZZ_KEYWORDS, searchList);
            query.whereNotContainedIn(Configurations.BUZZ_REPORTED_BY, forbiddenMembers);
            query.whereNotContainedIn(Configurations.BUZZ_MUTED_BY, forbiddenMembers);
            query.whereNotContainedIn(Configurations.BUZZ_BLOCKED_BY, forbiddenMembers);
            // Drafts are never shown in results.
            query.whereEqualTo(Configurations.BUZZ_IS_DRAFT, false);

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null){
                        Configurations.hideHUD();
                        if (objects.size() == 0){
                            noResultsLayout.setVisibility(View.VISIBLE);
                            searchListView.setVisibility(View.INVISIBLE);

                        } else {
                            // The flag is set after this assignment but before the rebind, so the
                            // summary row counts the new results.
                            buzzesArray = objects;
                            noResultsLayout.setVisibility(View.INVISIBLE);
                            searchListView.setVisibility(View.VISIBLE);

                            isKeywordsHastagsSearch = true;
                            showDataInListView();

                            Log.i(Configurations.TAG, "BUZZES ARRAY: " + buzzesArray.size());
                            Log.i(Configurations.TAG, "IS KEYWORDS/HASHTAGS SEARCH: " + isKeywordsHastagsSearch);
                        }

                    } else {
                        Configurations.hideHUD();
                        Configurations.simpleAlert(e.getMessage(), ctx);
                    }
                }
            });
        }
    }

    /**
     * A new adapter is built on each call, so it always reads the current arrays and flag.
     */
    void showDataInListView(){
        class ListAdapter extends BaseAdapter {
            Context context;

            ListAdapter(Context ctx) {
                context = ctx;
            }

            @Override
            public int getCount() {
                // Keyword mode shows one summary row, whatever the number of buzzes found.
                if (isKeywordsHastagsSearch)
                    return 1;

                return usersArray.size();
            }

            @Override
            public Object getItem(int i) {
                if (isKeywordsHastagsSearch)
                    return buzzesArray.get(i);

                return usersArray.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.cell_search, null);
                }

                CircleImageView avatarImg = view.findViewById(R.id.csAvatarImg);

                TextView titleTxt  = view.findViewById(R.id.csTitleTxt);
                titleTxt.setTypeface(Configurations.popBold);

                TextView subtitleTxt  = view.findViewById(R.id.csSubtitleTxt);
                subtitleTxt.setTypeface(Configurations.popRegular);

                if (isKeywordsHastagsSearch){
                    avatarImg.setVisibility(View.GONE);

                    // The title is the search text and the subtitle is the count: 12 buzzes gives
                    // "12 Skrawlls".
                    titleTxt.setText(searchStr);

                    String subtitle = buzzesArray.size() + " Skrawlls";
                    subtitleTxt.setText(subtitle);

                } else {
                    ParseUser user = usersArray.get(i);

                    avatarImg.setVisibility(View.VISIBLE);
                    // Configurations.getParseImage is given the user, the avatar key and the image
                    // view to fill; the view stays visible in user mode.
                    Configurations.getParseImage(user, Configurations.USER_AVATAR, avatarImg);

                    String fullName = user.getString(Configurations.USER_FULLNAME);
                    titleTxt.setText(fullName);

                    String displayName = "@" + user.getString(Configurations.USER_USERNAME);
                    subtitleTxt.setText(displayName);
                }

                return view;
            }
        }

        if (isKeywordsHastagsSearch){
            searchListView.setAdapter(new ListAdapter(ctx));

        } else {
            searchListView.setAdapter(new ListAdapter(ctx));
        }

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The summary row passes only the search text to SearchesScreen, not the buzzes
                // already found.
                if (isKeywordsHastagsSearch){
                    Intent intent = new Intent(ctx, SearchesScreen.class);
                    Bundle extras = new Bundle();
                    extras.putString("searchStr", searchStr);
                    intent.putExtras(extras);
                    startActivity(intent);

                } else {
                    // The profile screen is opened by username with isCurrentUser false.
                    ParseUser user = usersArray.get(i);
                    Intent intent = new Intent(ctx, Account.class);
                    Bundle extras = new Bundle();
                    extras.putBoolean("isCurrentUser", false);
                    extras.putString("uUsername", user.getString(Configurations.USER_USERNAME));
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Clearing and rebinding first empties the list while the new query runs, so rows from the
     * previous search no longer show.
     */
    void recallQuery(){
        buzzesArray = new ArrayList<>();
        usersArray = new ArrayList<>();

        showDataInListView();
        Configurations.showHUD(ctx);
        querySearch();
    }

    /**
     * Hides the soft keyboard using the search field's window token.
     */
    void dismissKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }
}
