/*
 * Creates an account from four form fields and then signs the new user in. The click handler
 * checks that no field is empty, builds a ParseUser with the profile fields and empty lists, and
 * calls signUpInBackground. On success it passes the email and password to Login.rewardsLogin,
 * whose callback hides the progress HUD, opens Home and closes this screen. On failure it hides
 * the HUD and shows the server's message.
 */
package com.welsario.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Objects;

public class SignUp extends AppCompatActivity {

    /**
     * The activity itself, used as the Context inside anonymous listeners and callbacks.
     */
    Context ctx = this;

    TextView titleTxt;
    EditText fullnameTxt, usernameTxt, emailTxt, passwordTxt;
    Button signUpButton, backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        // INIT VIEWS
        titleTxt = findViewById(R.id.suTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        fullnameTxt = findViewById(R.id.suFullnameTxt);
        fullnameTxt.setTypeface(Configurations.popRegular);
        usernameTxt = findViewById(R.id.suUsernameTxt);
        usernameTxt.setTypeface(Configurations.popRegular);
        emailTxt = findViewById(R.id.suEmailTxt);
        emailTxt.setTypeface(Configurations.popRegular);
        passwordTxt = findViewById(R.id.suPasswordTxt);
        passwordTxt.setTypeface(Configurations.popRegular);
        signUpButton = findViewById(R.id.suSignUpButton);
        signUpButton.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.suBackButton);

        // SIGN UP
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name, username and email are trimmed, but the password is kept exactly as typed,
                // so leading or trailing spaces count as part of it.
                final String fullname = fullnameTxt.getText().toString().trim();
                String username = usernameTxt.getText().toString().trim();
                final String email = emailTxt.getText().toString().trim();
                final String password = passwordTxt.getText().toString();
                // matches("") is true only for an empty string. A name made only of spaces fails
                // here because it was trimmed first, while a password made only of spaces passes.
                if (fullname.matches("") || username.matches("") || email.matches("") || password.matches("")) {
                    Configurations.simpleAlert("You must fill all the fields to sign up.", ctx);
                    return;
                }

                Configurations.showHUD(ctx);
                ParseUser user = new ParseUser();
                user.setUsername(username);
                user.setPassword(password);
                user.setEmail(email);
                user.put(Configurations.USER_FULLNAME, fullname);
                // NewMessage matches its search prefix against this lowercase copy, so it has to
                // be written with every full name. toLowerCase uses the device's default locale.
                user.put(Configurations.USER_FULLNAME_LOWERCASE, fullname.toLowerCase());
                user.put(Configurations.USER_CAN_GET_PUSH, true);
                // Lists the app reads with getList() and no null check
                user.put(Configurations.USER_FOLLOWED_BY, new ArrayList<String>());
                user.put(Configurations.USER_IS_FOLLOWING, new ArrayList<String>());
                user.put(Configurations.USER_MUTED_BY, new ArrayList<String>());
                user.put(Configurations.USER_HAS_BLOCKED, new ArrayList<String>());
                user.put(Configurations.USER_REPORTED_BY, new ArrayList<String>());
                user.put(Configurations.USER_IN_COLLECTIONS, new ArrayList<String>());

                user.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // After sign-up succeeds, the email rather than the username goes to
                            // rewardsLogin. The HUD stays visible until its callback runs.
                            Login.rewardsLogin(ctx, email, password, new Runnable() {
                                @Override
                                public void run() {
                                    Configurations.hideHUD();
                                    Login.openHome(ctx);
                                    finish();
                                }
                            });
                        } else {
                            // On failure the HUD is hidden here, because the rewardsLogin callback
                            // that hides it on success does not run on this path.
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
}
