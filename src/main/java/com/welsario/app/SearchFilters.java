/*
 * Shows a filter screen with two independent either/or choices: buzzes from anyone or only from
 * followed people, and from anywhere or only nearby. The choices live in the shared
 * buzzesFromFollowing and buzzesNearby flags. On open they are loaded from PREFS, and each option
 * tap rewrites one flag and calls setChoices to move the check images. Apply writes both flags
 * back to PREFS and raises mustReload before closing. Cancel only closes the screen: it writes
 * nothing to PREFS and leaves mustReload as it was.
 */
package com.welsario.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import static com.welsario.app.Configurations.*;

public class SearchFilters extends AppCompatActivity {
    Context ctx = this;
    
    /**
     * The four option "buttons" are TextViews made tappable by their click listeners; only
     * applyButton and cancelButton are real Buttons.
     */
    TextView titleTxt, peopleTxt, locationTxt, fromAnyoneButton, peopleYouFollowButton, anywhereButton, nearYouButton;
    Button applyButton, cancelButton;
    /**
     * One check image per option; setChoices keeps exactly one image of each pair visible.
     */
    ImageView fromAnyoneImg, peopleYouFollowImg, anywhereImg, nearYouImg;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_filters);
        
        super.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // requireNonNull makes the screen fail at once with a NullPointerException if the theme
        // provides no action bar, rather than failing later.
        Objects.requireNonNull(getSupportActionBar()).hide();
        
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor(DARK_GREY));
        }
    
        titleTxt = findViewById(R.id.sfTitleTxt); titleTxt.setTypeface(Configurations.popBold);
        peopleTxt = findViewById(R.id.sfPeopleTxt); peopleTxt.setTypeface(Configurations.popBold);
        locationTxt = findViewById(R.id.sfLocationTxt); locationTxt.setTypeface(Configurations.popBold);
    
        fromAnyoneButton = findViewById(R.id.sfFromAnyoneButton); fromAnyoneButton.setTypeface(Configurations.popBold);
        fromAnyoneImg = findViewById(R.id.sfFromAnyoneImg);
    
        peopleYouFollowButton = findViewById(R.id.sfPeopleYouFollowButton); peopleYouFollowButton.setTypeface(Configurations.popBold);
        peopleYouFollowImg = findViewById(R.id.sfPeopleYouFollowImg);
    
        anywhereButton = findViewById(R.id.sfAnywhereButton); anywhereButton.setTypeface(Configurations.popBold);
        anywhereImg = findViewById(R.id.sfAnywhereImg);
    
        nearYouButton = findViewById(R.id.sfNearYouButton); nearYouButton.setTypeface(Configurations.popBold);
        nearYouImg = findViewById(R.id.sfNearYouImg);
    
        applyButton = findViewById(R.id.sfApplyButton); applyButton.setTypeface(Configurations.popBold);
        cancelButton = findViewById(R.id.sfCancelButton); cancelButton.setTypeface(Configurations.popRegular);
    
        // The current in-memory value is the fallback, so a flag never saved to PREFS keeps
        // whatever the shared field already holds.
        buzzesNearby = Configurations.PREFS.getBoolean("buzzesNearby", buzzesNearby);
        buzzesFromFollowing = Configurations.PREFS.getBoolean("buzzesFromFollowing", buzzesFromFollowing);
        // Must run after every findViewById above, because setChoices touches the images and the
        // apply button.
        setChoices();
        // Each of the four option listeners sets one flag to a fixed value rather than toggling
        // it, so tapping an already selected option changes nothing.
        fromAnyoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buzzesFromFollowing = false;
                setChoices();
            }
        });
    
        peopleYouFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buzzesFromFollowing = true;
                setChoices();
            }
        });
    
        anywhereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buzzesNearby = false;
                setChoices();
            }
        });
    
        nearYouButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buzzesNearby = true;
                setChoices();
            }
        });
    
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two separate editor commits, each applied asynchronously; the in-memory flags
                // are already current, so nothing here waits for the disk write.
                Configurations.PREFS.edit().putBoolean("buzzesNearby", buzzesNearby).apply();
                Configurations.PREFS.edit().putBoolean("buzzesFromFollowing", buzzesFromFollowing).apply();
                // Raises the shared reload flag only on apply, so code that checks mustReload sees
                // a change just when new filters were saved.
                mustReload = true;
                finish();
            }
        });
    
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    /**
     * The two pairs are handled independently, and INVISIBLE keeps each hidden image's layout
     * space so the rows do not shift. For example, buzzesFromFollowing true and buzzesNearby false
     * shows peopleYouFollowImg and anywhereImg and hides the other two.
     */
    void setChoices() {
        applyButton.setVisibility(View.VISIBLE);
        if(buzzesFromFollowing) {fromAnyoneImg.setVisibility(View.INVISIBLE); peopleYouFollowImg.setVisibility(View.VISIBLE);}
        else {fromAnyoneImg.setVisibility(View.VISIBLE); peopleYouFollowImg.setVisibility(View.INVISIBLE);}
    
        if(buzzesNearby) {anywhereImg.setVisibility(View.INVISIBLE); nearYouImg.setVisibility(View.VISIBLE);}
        else {anywhereImg.setVisibility(View.VISIBLE); nearYouImg.setVisibility(View.INVISIBLE);}
    
    }
    
}
