/*
 * Shows a three-slide onboarding carousel built on the AppIntro library and opens the Welcome
 * screen when either Skip or Done is tapped. onCreate adds the slides and restyles the library's
 * skip and done buttons. A separate private login path reads a stored email and password from the
 * userSituation preferences and posts them to the server's login endpoint through Volley. On a
 * "loggedSuccess" answer it signs into Parse with the same credentials before opening Home. A
 * progress HUD from Configurations is shown before the request and hidden on the outcomes the code
 * handles.
 */
package com.welsario.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroCustomLayoutFragment;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.welsario.app.Configurations;
import com.welsario.app.Home;
import com.welsario.app.R;
import com.welsario.app.Welcome;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends AppIntro {

    SharedPreferences pref, userSituation;
    Editor editor;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Base server address; tryLogin appends "/api/players/login" to it by plain concatenation.
        url = getString(R.string.domain_name);


        // Private mode limits this preferences file to the calling app.
        pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE); // 0 - for private mode
        editor = pref.edit();

        // Slide with custom layout
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro1));

        // Second slide is created with custom layout
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro2));

        //Add third slide is created with custom layout
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro3));

        //Skip button Change the color
        TextView skip = findViewById(R.id.skip);
        // These lookups use view ids from the library's own layout, which super.onCreate has
        // already inflated; run before that call, they would return null.
        skip.setTextColor(getResources().getColor(R.color.colorPrimary));

        //Done button Change the color
        TextView done = findViewById(R.id.done);
        done.setTextColor(getResources().getColor(R.color.colorPrimary));
        // Relabelled because tapping it leads to the Welcome screen rather than closing the app
        // flow.
        done.setText("Next");
        done.setTextSize(18);
        skip.setTextSize(18);



        // Swaps the default dot indicator for AppIntro's progress-bar style indicator.
        setProgressIndicator();


    }

    /**
     * Welcome is started without finishing this activity, so the back button returns to the intro
     * slides.
     */
    void launchWelcome(){
        Intent launchMain = new Intent(this,Welcome.class);
        startActivity(launchMain);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Do something when users tap on Skip button.
        launchWelcome();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Do something when users tap on Done button.
        launchWelcome();

    }



    /**
     * Posts the saved credentials as form fields. Volley calls back on the main thread, so the
     * Toasts, HUD calls and startActivity inside the listeners run on the UI thread.
     */
    private void tryLogin() {
        // With nothing stored, both values default to "" and are still sent.
        final String enteredEmail = userSituation.getString("userEmail","");
        final String enteredPassword = userSituation.getString("userPassword","");


        Configurations.showHUD(this);
        StringRequest request = new StringRequest(Request.Method.POST, url + "/api/players/login", new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String result = object.getString("success");
                    // The three result checks are independent ifs, and each handled branch hides
                    // the HUD itself.
                    if (result.equals("loggedSuccess")) {

                        // Writes the same credentials back, using two separate edit/apply calls.
                        userSituation.edit().putString("userEmail", enteredEmail).apply();
                        userSituation.edit().putString("userPassword", enteredPassword).apply();

                        Toast.makeText(getApplicationContext(), "Loged to app.example server", Toast.LENGTH_LONG).show();

                        //Login to parse
                        ParseUser.logInInBackground(enteredEmail, enteredPassword, new LogInCallback() {
                            @Override
                            public void done(ParseUser user, ParseException e) {
                                if (user != null) {
                                    Configurations.hideHUD();
                                    Intent loging = new Intent(getApplicationContext(), Home.class);
                                    startActivity(loging);
                                    Toast.makeText(IntroActivity.this, "Parse Server is up", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Login failed. Look at the ParseException to see what happened.
                                    Configurations.hideHUD();
                                    Toast.makeText(IntroActivity.this, "Eror Parse Server is down", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    // For "emailError", the server supplies its message text under the
                    // "email_error" key, and that text is shown as is.
                    if (result.equals("emailError")) {
                        String message = object.getString("email_error");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        Configurations.hideHUD();
                    }
                    if (result.equals("passwordError")) {
                        String message = object.getString("password_error");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        Configurations.hideHUD();
                    }

                } catch (JSONException ex) {
                    // Reached when the body is not JSON or a requested key is absent. The HUD is
                    // hidden, and no message is shown.
                    Configurations.hideHUD();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Covers network failures and non-2xx HTTP replies. The Volley message may be
                // null, which prints as "ERROR : null".
                error.printStackTrace();
                Configurations.hideHUD();
                Toast.makeText(getApplicationContext(), "ERROR : " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> data = new HashMap<>();
                data.put("email", enteredEmail);
                data.put("password", enteredPassword);
                return data;
            }
        };
        // Each call builds a new RequestQueue rather than reusing a shared one.
        Volley.newRequestQueue(this).add(request);

    }

}
