/*
 * Lists other users for the signed-in user to message, filtered by an optional name prefix, and
 * opens the Messages screen for the one picked. onCreate wires the views, runs queryUsers with an
 * empty prefix, and runs it again with the typed text when the keyboard's search action fires.
 * Each successful query replaces usersArray and installs a fresh UsersAdapter that reads that same
 * list, so a tapped row index picks the matching ParseUser. A tap is refused with an alert when
 * the chosen user has blocked the current user.
 */
package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Pick a user to write to (search by full name); opens Messages with userID.
 */
public class NewMessage extends AppCompatActivity {

    /**
     * Set when the field is initialised to the activity itself, so the anonymous listeners and the
     * adapter can use it as their Context.
     */
    Context ctx = this;

    TextView titleTxt;
    Button backButton;
    EditText searchTxt;
    ListView usersListView;

    /**
     * Shared by queryUsers, the item click handler and UsersAdapter. Each successful query swaps
     * in the whole result list rather than adding to it.
     */
    List<ParseUser> usersArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        // INIT VIEWS
        titleTxt = findViewById(R.id.nmTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.nmBackButton);
        searchTxt = findViewById(R.id.nmSearchTxt);
        searchTxt.setTypeface(Configurations.popRegular);
        usersListView = findViewById(R.id.nmUsersListView);

        // An empty prefix skips the name filter, so the screen opens with every user the other two
        // conditions allow.
        queryUsers("");

        // SEARCH
        searchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action runs a query and consumes the event by returning true.
                // Other actions return false and get the default handling. The text is trimmed,
                // stripped of every @ and lowercased, so " @Anna " becomes "anna" before it is
                // matched against the lowercase full-name field.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    queryUsers(searchTxt.getText().toString().trim().replace("@", "").toLowerCase());
                    return true;
                }
                return false;
            }
        });

        // PICK A USER
        usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ParseUser userObj = usersArray.get(i);
                String myID = ParseUser.getCurrentUser().getObjectId();
                // The null check covers a user record with no blocked list. The alert names the
                // other user by username with an @ in front.
                if (userObj.getList(Configurations.USER_HAS_BLOCKED) != null && userObj.getList(Configurations.USER_HAS_BLOCKED).contains(myID)) {
                    Configurations.simpleAlert("@" + userObj.getString(Configurations.USER_USERNAME) + " has blocked you.", ctx);
                    return;
                }
                Intent intent = new Intent(ctx, Messages.class);
                Bundle extras = new Bundle();
                extras.putString("userID", userObj.getObjectId());
                intent.putExtras(extras);
                startActivity(intent);
                // Finishing the picker means Back from Messages goes to the screen below this one.
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    // QUERY USERS BUT ME (AND THOSE I REPORTED), WHOSE FULL NAME STARTS WITH text
    void queryUsers(String text) {
        Configurations.showHUD(ctx);
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        // The current user's id is wrapped in a one-element list because whereNotContainedIn takes
        // a collection.
        query.whereNotContainedIn(Configurations.USER_REPORTED_BY, java.util.Collections.singletonList(ParseUser.getCurrentUser().getObjectId()));
        if (!text.matches("")) {
            query.whereStartsWith(Configurations.USER_FULLNAME_LOWERCASE, text);
        }
        query.orderByAscending(Configurations.USER_FULLNAME_LOWERCASE);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                Configurations.hideHUD();
                if (e == null) {
                    // The adapter is rebuilt rather than notified, because usersArray now points
                    // at a new list.
                    usersArray = objects;
                    usersListView.setAdapter(new UsersAdapter(ctx));
                } else {
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }


    class UsersAdapter extends BaseAdapter {
        private Context context;

        UsersAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return usersArray.size();
        }

        @Override
        public Object getItem(int i) {
            return usersArray.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled: a view is inflated only when the list passes none in. Every child
            // view is looked up and refilled on each call.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_new_message_user, null);
            }
            CircleImageView avatarImg = view.findViewById(R.id.cnmAvatarImg);
            TextView fullnameTxt = view.findViewById(R.id.cnmFullnameTxt);
            fullnameTxt.setTypeface(Configurations.popBold);
            TextView usernameTxt = view.findViewById(R.id.cnmUsernameTxt);
            usernameTxt.setTypeface(Configurations.popRegular);

            ParseUser userObj = usersArray.get(i);
            // The grey placeholder is set first, so a recycled row starts from a blank avatar
            // before getParseImage fills it.
            avatarImg.setImageResource(android.R.color.darker_gray);
            Configurations.getParseImage(userObj, Configurations.USER_AVATAR, avatarImg);
            fullnameTxt.setText(userObj.getString(Configurations.USER_FULLNAME));
            usernameTxt.setText("@" + userObj.getString(Configurations.USER_USERNAME));

            return view;
        }
    }
}
