package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseUser;

/**
 * Routes after the intro slides: a signed-in user goes to Home, anyone else to Intro.
 */
public class Welcome extends AppCompatActivity {

    Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ParseUser.getCurrentUser().getObjectId() != null) {
            startActivity(new Intent(ctx, Home.class));
        } else {
            startActivity(new Intent(ctx, Intro.class));
        }
        finish();
    }
}
