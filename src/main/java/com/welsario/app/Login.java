/*
 * Login screen that checks for a non-empty username and password, logs into Parse, and then signs
 * in to a rewards server with the user's email and the same password before opening Home.
 * rewardsLogin posts a form to the domain_name resource plus "/api/players/login" through Volley.
 * On success it stores the email in the "userEmail" preferences; on any other answer, malformed
 * reply or network error it clears both rewards preferences. It runs next in all of these cases,
 * so only the Parse login decides whether Home opens.
 */
package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Login extends AppCompatActivity {

    /**
     * Holds the activity for alerts, intents and requests made from inside anonymous callbacks.
     */
    Context ctx = this;

    TextView titleTxt;
    EditText usernameTxt, passwordTxt;
    Button loginButton, backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        // INIT VIEWS
        titleTxt = findViewById(R.id.liTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        usernameTxt = findViewById(R.id.liUsernameTxt);
        usernameTxt.setTypeface(Configurations.popRegular);
        passwordTxt = findViewById(R.id.liPasswordTxt);
        passwordTxt.setTypeface(Configurations.popRegular);
        loginButton = findViewById(R.id.liLoginButton);
        loginButton.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.liBackButton);

        // LOG IN
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String username = usernameTxt.getText().toString().trim();
                // Not trimmed, unlike the username, so leading or trailing spaces count as part of
                // the password.
                final String password = passwordTxt.getText().toString();
                if (username.matches("") || password.matches("")) {
                    Configurations.simpleAlert("Please enter your username and password.", ctx);
                    return;
                }

                Configurations.showHUD(ctx);
                ParseUser.logInInBackground(username, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        // A non-null user means the Parse login succeeded; otherwise e carries the
                        // reason shown in the alert.
                        if (user != null) {
                            // A user with no email sends "" to the rewards server, whose answer
                            // then decides what is stored.
                            String email = user.getEmail() != null ? user.getEmail() : "";
                            // The progress dialog stays up through the rewards request and is
                            // hidden only when next runs.
                            rewardsLogin(ctx, email, password, new Runnable() {
                                @Override
                                public void run() {
                                    Configurations.hideHUD();
                                    openHome(ctx);
                                    finish();
                                }
                            });
                        } else {
                            Configurations.hideHUD();
                            Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    // OPEN HOME AS THE ONLY SCREEN
    static void openHome(Context ctx) {
        Intent intent = new Intent(ctx, Home.class);
        // NEW_TASK lets a non-activity context start Home, and CLEAR_TASK removes every earlier
        // screen from the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }


    // SIGN IN TO THE REWARDS API (as IntroActivity.tryLogin) AND KEEP "userEmail", FROM WHICH HOME LINKS THE PLAYER
    // "userId"; THEN RUN next: rewards are secondary, so next runs on any answer
    static void rewardsLogin(final Context ctx, final String email, final String password, final Runnable next) {
        // Base URL from a string resource; the login path is appended to it.
        final String url = ctx.getString(R.string.domain_name);
        // Two separate preference files, each holding one key of the same name; Home reads them to
        // link the player.
        final SharedPreferences userSituation = ctx.getSharedPreferences("userEmail", Context.MODE_PRIVATE);
        final SharedPreferences userSituationId = ctx.getSharedPreferences("userId", Context.MODE_PRIVATE);
        // A new request queue is created on each call.
        final RequestQueue requestQueue = Volley.newRequestQueue(ctx);

        StringRequest request = new StringRequest(Request.Method.POST, url + "/api/players/login", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // A missing "success" key throws JSONException, which leads to the clearing
                    // path below.
                    String result = object.getString("success");
                    // Only "loggedSuccess" keeps the email, and the return skips the clearing
                    // below so next runs exactly once.
                    if (result.equals("loggedSuccess")) {
                        userSituation.edit().putString("userEmail", email).apply();
                        next.run();
                        return;
                    }
                    if (result.equals("emailError")) {
                        // optString gives "" when the message key is missing. After the toast,
                        // control falls through to clearing.
                        Toast.makeText(ctx, object.optString("email_error"), Toast.LENGTH_LONG).show();
                    }
                    if (result.equals("passwordError")) {
                        Toast.makeText(ctx, object.optString("password_error"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached for the two error answers, any unknown result and malformed JSON alike.
                clearRewards(userSituation, userSituationId);
                next.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures clear the link in the same way, then still continue.
                error.printStackTrace();
                clearRewards(userSituation, userSituationId);
                next.run();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as the POST body.
                Map<String, String> data = new HashMap<>();
                data.put("email", email);
                data.put("password", password);
                return data;
            }
        };
        requestQueue.add(request);
    }

    // A previous account's player must not stay linked
    private static void clearRewards(SharedPreferences userSituation, SharedPreferences userSituationId) {
        // Writes empty strings instead of removing the keys, so readers find "" rather than a
        // missing value.
        userSituation.edit().putString("userEmail", "").apply();
        userSituationId.edit().putString("userId", "").apply();
    }
}
