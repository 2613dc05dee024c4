/*
 * Entry screen for users without a session. It styles the title, description and buttons with the
 * shared Configurations fonts and opens SignUp, Login or TermsOfUse from the buttons. Those
 * screens are started on top without finishing this one. onStart closes it once ParseUser reports
 * a current user with an objectId, so coming back after logging in or signing up skips past it.
 */
package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseUser;

import java.util.Objects;

public class Intro extends AppCompatActivity {

    Context ctx = this;

    TextView appNameTxt;
    TextView descriptionTxt;
    Button signupButt;
    Button loginButt;
    Button termsOfUseButt;

    // -- CHECK IF USER IS LOGGED IN
    @Override
    protected void onStart() {
        // onStart runs after onCreate and again whenever the activity returns to the foreground,
        // so the check below also runs on return from SignUp or Login.
        super.onStart();

        // if the user is already logged in close this screen
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            // A current user whose objectId is still null counts as not logged in, and the screen
            // stays.
            finish();
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);



        // INIT VIEWS
        appNameTxt = findViewById(R.id.inAppNameTxt);
        appNameTxt.setTypeface(Configurations.popBold);
        descriptionTxt = findViewById(R.id.inDescriptionTxt);
        descriptionTxt.setTypeface(Configurations.popRegular);
        signupButt = findViewById(R.id.inSignupButt);
        signupButt.setTypeface(Configurations.popBold);
        loginButt = findViewById(R.id.inloginButt);
        loginButt.setTypeface(Configurations.popBold);
        termsOfUseButt = findViewById(R.id.inTosButt);
        termsOfUseButt.setTypeface(Configurations.popRegular);


        // INIT VIEW: APP NAME
        appNameTxt.setText(getString(R.string.app_name));

        // INIT VIEWS: BUTTONS
        signupButt.setTypeface(Configurations.popBold);

        signupButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(ctx, SignUp.class);
                // This screen is not finished here, so pressing back in SignUp returns to it.
                startActivity(i);

            }
        });

        loginButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(ctx, Login.class);
                startActivity(i);

            }
        });

        termsOfUseButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(ctx, TermsOfUse.class);
                // Terms are shown over this screen the same way, so closing them lands back here.
                startActivity(i);

            }
        });



        // -----------------------------------------------------------------------------


    }//.end_onCreate



}
