/*
 * Shows a menu of buttons that each start another screen, plus the current user's avatar, a
 * log-out action and a three-button tab bar. All wiring happens in onCreate: views are found, the
 * avatar is loaded once from the signed-in ParseUser, and a click listener is attached to each
 * control. Most listeners just start an activity and leave this one on the back stack; only
 * log-out finishes it. The profile and bookmarks buttons pass extras that set the mode the target
 * screen opens in.
 */
package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Objects;

/**
 * The "More" tab: the menu of the screens the other tabs do not reach, and Log out.
 */
public class Other extends AppCompatActivity {

    /**
     * The activity itself, kept as a field so anonymous listeners can pass it as their Context.
     */
    Context ctx = this;
    Button chatsButton, draftsButton, collectionsButton, settingsButton, logoutButton, bookmarksButton,
            offerWallButton, investmentButton;
    CircleImageView profileButton;
    ImageView walletButton;
    /**
     * A layout rather than a button, but it takes clicks the same way and opens the games screen.
     */
    LinearLayout games;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        // INIT VIEWS
        profileButton = findViewById(R.id.othProfileButton);
        walletButton = findViewById(R.id.othWalletButton);
        chatsButton = findViewById(R.id.othChatsButton);
        draftsButton = findViewById(R.id.othDraftsButton);
        collectionsButton = findViewById(R.id.othCollectionsButton);
        settingsButton = findViewById(R.id.othSettingsButton);
        bookmarksButton = findViewById(R.id.othBookmarksButton);
        games = findViewById(R.id.othGamesLayout);
        offerWallButton = findViewById(R.id.othOfferWallButton);
        investmentButton = findViewById(R.id.othInvestmentButton);
        logoutButton = findViewById(R.id.othLogoutButton);

        // Read once into a final local so the profile listener can use its username. The avatar
        // and that username reflect the user who was signed in when the screen was created.
        final ParseUser currentUser = ParseUser.getCurrentUser();
        Configurations.getParseImage(currentUser, Configurations.USER_AVATAR, profileButton);

        // OWN ACCOUNT
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, Account.class);
                Bundle extras = new Bundle();
                // The profile is opened by username, with isCurrentUser set to true to mark it as
                // the viewer's own.
                extras.putString("uUsername", currentUser.getString(Configurations.USER_USERNAME));
                extras.putBoolean("isCurrentUser", true);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        walletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each plain menu button starts its screen with an empty Intent; no extras are
                // passed.
                startActivity(new Intent(ctx, WalletActivity.class));
            }
        });

        chatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Chats.class));
            }
        });

        draftsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Drafts.class));
            }
        });

        collectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Collections.class));
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Settings.class));
            }
        });

        // BOOKMARKS
        bookmarksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, Home.class);
                Bundle extras = new Bundle();
                // Home is reused for bookmarks. The isBookmarks extra set to true is the only
                // thing that sets this launch apart from the plain tab1 launch.
                extras.putBoolean("isBookmarks", true);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        games.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Games.class));
            }
        });

        offerWallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, OfferWall.class));
            }
        });

        investmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, Investment.class));
            }
        });

        // LOG OUT
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session ends before Intro starts, so Intro opens with no signed-in user.
                ParseUser.logOut();
                Intent intent = new Intent(ctx, Intro.class);
                // NEW_TASK combined with CLEAR_TASK removes every activity in the task, so Back
                // from Intro cannot return to a screen of the logged-out user.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        // TAB BAR
        Button tab1 = findViewById(R.id.tab1);
        Button tab2 = findViewById(R.id.tab2);
        Button tab3 = findViewById(R.id.tab3);

        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the bookmarks button, this starts Home with no extras.
                startActivity(new Intent(ctx, Home.class));
            }
        });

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
    }
}
