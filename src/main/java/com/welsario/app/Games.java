/*
 * Games hub screen: a row opens the trivia game and closes this screen, four tab buttons open the
 * other main screens, and a MoPub interstitial is prepared on creation and shown two seconds
 * later. The interstitial object is created once, registered with this activity as its listener,
 * and loaded. A Handler posts the delayed show, and onDestroy clears that Handler's pending posts
 * and destroys the interstitial, so the show cannot run after the screen is gone. A back press
 * opens the Other screen instead of closing this one.
 */
package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.InterstitialAd;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.parse.ParseUser;
import com.welsario.app.trivia.Activity.MainActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Objects;

public class Games extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener {
    //Variables declaration
    Context ctx = this;
    Button chatsButton, draftsButton, collectionsButton, unreadButton, settingsButton, logoutButton, bookmarksButton;
    CircleImageView profileButton;
    ImageView walletButton;
    LinearLayout games, triviaRow,l2;
    private InterstitialAd adapterInterstitial;

    private MoPubInterstitial mMoPubInterstitial;
    private Button mShowButton;
    /**
     * Created with the activity on the main thread, so the delayed show runs there. Its queue is
     * emptied in onDestroy.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.games);

        loadMopubInterstitial();
        // SDK configuration keyed by the same interstitial ad unit id, with INFO-level logging.
        SdkConfiguration.Builder builder = new SdkConfiguration.Builder(getString(R.string.ad_unit_id_interstitial));
        builder.withLogLevel(MoPubLog.LogLevel.INFO);
        //show the interstitial after 2 seconds
        handler.postDelayed(() -> Games.this.showDelayedInterstitial(),2000);
        // initSdkListener reports an app open once initialization finishes.
        MoPub.initializeSdk(this, builder.build(), initSdkListener());
        loadMopubInterstitial();

        //hiding Action Bar
        super.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        // Init Views
        triviaRow = findViewById(R.id.l1);
        ParseUser.getCurrentUser();
        triviaRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trivia();
            }
        });

        //Tab bar
        Button homeTab = findViewById(R.id.tab1), searchTab = findViewById(R.id.tab2),
                notifTab = findViewById(R.id.tab3), moreTab = findViewById(R.id.tab4);
        homeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ctx, Home.class));
            }
        });
        searchTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ctx, Search.class));
            }
        });
        notifTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ctx, Notifications.class));
            }
        });
        moreTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ctx, Other.class));
            }
        });
    }

    private void showDelayedInterstitial() {
        showInterstialMopub();
    }

    /**
     * Finishes this screen after starting trivia, so Games is removed from the back stack.
     */
    public void trivia() {
        Intent triviaIntent = new Intent(this, MainActivity.class);
        startActivity(triviaIntent);
        finish();
    }
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // loadMopubInterstitial runs in onCreate and creates this object, so it is non-null here.
        mMoPubInterstitial.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so this screen stays in the back stack beneath Other.
        startActivity(new Intent(ctx, Other.class));
    }

    public void showInterstial() {
        if (adapterInterstitial.isLoaded()) {
            adapterInterstitial.show();
        }
    }

    public void showInterstialMopub() {
        mMoPubInterstitial.show();
    }

    private SdkInitializationListener initSdkListener(){
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Log.d("TAG", "Mopub SDK initialized");
                new MoPubConversionTracker(Games.this).reportAppOpen();

            }
        };
    }

    /**
     * Creates the interstitial only on the first call. Later calls re-register this activity as
     * the listener and request a new load.
     */
    public void loadMopubInterstitial() {
        if (mMoPubInterstitial == null) {
            mMoPubInterstitial = new MoPubInterstitial(this, getString(R.string.ad_unit_id_interstitial));
        }
        mMoPubInterstitial.setInterstitialAdListener(this);
        mMoPubInterstitial.load();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // The interstitial has loaded.
    }

    /**
     * Load failures are only logged, with no retry.
     */
    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Log.d("TAG", "onInterstitialFailed: "+errorCode);
        // The interstitial has failed to load.
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        // The interstitial has been shown.

    }

    @Override

    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        // The interstitial has been clicked.

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {

        // The interstitial has been dismissed.
    }
    public void math () {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
