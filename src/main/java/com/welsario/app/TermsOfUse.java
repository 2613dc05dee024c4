/*
 * Shows a fixed terms-of-use text from a string resource, styled with the app fonts, with a back
 * button that closes the screen.
 */
package com.welsario.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class TermsOfUse extends AppCompatActivity {

    Context ctx = this;

    TextView titleTxt, termsTxt;
    Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_of_use);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        // INIT VIEWS
        titleTxt = findViewById(R.id.touTitleTxt);
        // The fonts are shared Typeface objects from Configurations and are applied in code, not
        // in the layout.
        titleTxt.setTypeface(Configurations.popBold);
        termsTxt = findViewById(R.id.touTermsTxt);
        termsTxt.setTypeface(Configurations.popRegular);
        // The text comes from the terms_of_use resource, so it changes with a resource edit alone,
        // and localized values folders apply in the usual Android way.
        termsTxt.setText(getString(R.string.terms_of_use));
        backButton = findViewById(R.id.touBackButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen started this one.
                finish();
            }
        });
    }
}
