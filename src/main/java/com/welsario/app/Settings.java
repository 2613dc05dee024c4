/*
 * Shows the account settings screen and wires each row to its action. Two switches mirror the
 * shared noMediaPreview and noPlaySounds flags kept in PREFS, and a third mirrors the current
 * ParseUser's push flag, which is saved through Parse. Changing the password asks for an email
 * address and starts a Parse reset request. Deactivating the account, after a confirmation, posts
 * a URL-encoded form to a mail script on a background thread and reports every outcome in an alert
 * on the UI thread. The remaining rows open the terms screen, or FollowScreen for muted or blocked
 * accounts.
 */
package com.welsario.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import static com.welsario.app.Configurations.*;

public class Settings extends AppCompatActivity {
    Context ctx = this;
    
    /**
     * Most of these TextViews act as labels or tappable rows; the misspelt soundEffetcs names are
     * the field names used throughout this class.
     */
    TextView titleTxt, usernameTxt, changePasswordButton, deactivateButton, mutedAccountsButton,
             blockedAccountsButton, pushNotificationsButton, displaySoundTxt,
             mediaPreviewButton, soundEffetcsButton,
             versionButton, termsOfServiceButton, generalTxt, versionTxt;
    /**
     * Each switch is set once from stored state before its listener is attached, and each listener
     * then flips the stored value.
     */
    Switch pushNotificationsSwitch, mediaPreviewsSwitch, soundEffetcsSwitch;
    Button backButton;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        // Locks the screen to portrait before any view is bound.
        super.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        Objects.requireNonNull(getSupportActionBar()).hide();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor(DARK_GREY));
        }
        
        titleTxt = findViewById(R.id.settTitleTxt); titleTxt.setTypeface(Configurations.popBold);
        usernameTxt = findViewById(R.id.settUsernameTxt); usernameTxt.setTypeface(Configurations.popBold);
        changePasswordButton = findViewById(R.id.settChangePasswordButton); changePasswordButton.setTypeface(Configurations.popBold);
        deactivateButton = findViewById(R.id.settDeactivateAccountButton); deactivateButton.setTypeface(Configurations.popBold);
        mutedAccountsButton = findViewById(R.id.settMutedAccountsButton); mutedAccountsButton.setTypeface(Configurations.popBold);
        blockedAccountsButton = findViewById(R.id.settBlockedAccountsButton); blockedAccountsButton.setTypeface(Configurations.popBold);
        
        pushNotificationsSwitch = findViewById(R.id.settPushNotificationsSwitch);
        mediaPreviewsSwitch = findViewById(R.id.settMediaPreviewSwitch);
        soundEffetcsSwitch = findViewById(R.id.settSoundEffectsSwitch);
        
        pushNotificationsButton = findViewById(R.id.settPushNotificationsButton); pushNotificationsButton.setTypeface(Configurations.popBold);
        displaySoundTxt = findViewById(R.id.settDisplaySoundTxt);displaySoundTxt.setTypeface(Configurations.popBold);
        mediaPreviewButton = findViewById(R.id.settMediaPreviewButton); mediaPreviewButton.setTypeface(Configurations.popBold);
        soundEffetcsButton = findViewById(R.id.settSoundEffectsButton); soundEffetcsButton.setTypeface(Configurations.popBold);
        versionButton = findViewById(R.id.settVersionButton); versionButton.setTypeface(Configurations.popBold);
        termsOfServiceButton = findViewById(R.id.settTermsOfServiceButton); termsOfServiceButton.setTypeface(Configurations.popBold);
        generalTxt = findViewById(R.id.settGeneralTxt); generalTxt.setTypeface(Configurations.popBold);
        
        // backButton and versionTxt keep the layout's own typeface.
        backButton = findViewById(R.id.settBackButton);
        versionTxt = findViewById(R.id.settVersionTxt);
        
        // The screen expects a logged-in user, because currentUser is dereferenced straight away
        // here and again inside several listeners.
        final ParseUser currentUser = ParseUser.getCurrentUser();
        // If the username field is missing, string concatenation renders it as "@null".
        usernameTxt.setText("@" + currentUser.getString(USER_USERNAME));
        // The version name is read from the installed package; on NameNotFoundException the error
        // is only printed, and versionTxt keeps whatever text the layout gives it.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionTxt.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // As on the filter screen, the in-memory flag serves as the default when the key has never
        // been stored.
        noMediaPreview = Configurations.PREFS.getBoolean("noMediaPreview", noMediaPreview);
        noPlaySounds = Configurations.PREFS.getBoolean("noPlaySounds", noPlaySounds);
        // The push setting comes from the user object, not from PREFS, so it follows the account
        // across devices.
        boolean canGetPush = currentUser.getBoolean(USER_CAN_GET_PUSH);
        Log.i(TAG, "noMediaPreview: " + noMediaPreview);
        Log.i(TAG, "noPlaySounds: " + noPlaySounds);
        Log.i(TAG, "canGetPush: " + canGetPush);
        // These setChecked calls happen before the listeners below are attached, so loading the
        // state does not trigger the flip logic. The switches show the inverse of the "no" flags:
        // noMediaPreview false means the switch is on.
        if(noMediaPreview) mediaPreviewsSwitch.setChecked(false);
        else mediaPreviewsSwitch.setChecked(true);
    
        if(noPlaySounds) soundEffetcsSwitch.setChecked(false);
        else soundEffetcsSwitch.setChecked(true);
        
        if(canGetPush) pushNotificationsSwitch.setChecked(true);
        else pushNotificationsSwitch.setChecked(false);
        
        // Builds a dialog with an email field each time the row is tapped; the email address, not
        // the username, identifies the account for the reset.
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(R.string.app_name);
                builder.setMessage("Type the email address you used to Sign up.");
                final EditText editTxt = new EditText(ctx);
                // The flags are OR-ed so the keyboard offers email-friendly keys while the field
                // stays plain text.
                editTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                builder.setView(editTxt)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Change Password", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The typed text is sent as entered, with no local check. An empty
                                // or unknown address is left to the server, and its error text
                                // reaches the user through the else branch.
                                ParseUser.requestPasswordResetInBackground(editTxt.getText().toString(), new RequestPasswordResetCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e == null) {
                                            simpleAlert("You will shortly receive an email with a link. Check your Inbox and click on that link to change your password.", ctx);
                                        }else {
                                            simpleAlert(e.getMessage(), ctx);
                                        }
                                    }
                                });
                            }
                        });
                builder.show();
            }
        });
        
        // Confirming does not change the account itself. It only emails a request to
        // SUPPORT_EMAIL_ADDRESS, as both sender and recipient, with the username and object id.
        deactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog deactivateAlert = null;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
                dialogBuilder.setMessage("Are you sure you want to deactivate your account?\nYour display name, @username and profile will no longer be viewable on " +
                        getString(R.string.app_name) + " for iOS and Android")
                        .setTitle(R.string.app_name)
                        .setPositiveButton("Deactivate", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //call the web server php script to email the support address
                                //that this user wants to deactivate the account
                                String messageToSend = "@" + currentUser.getString(USER_USERNAME) +
                                                       " is asking to deactivate his/her account:\n" +
                                                       "USER OBJECT ID: " + currentUser.getObjectId();
                                
                                // LinkedHashMap keeps insertion order, so the body always lists
                                // fromEmail, toEmail, messageBody and subject in that order.
                                Map<String,String> arguments = new LinkedHashMap<>();
                                arguments.put ("fromEmail", SUPPORT_EMAIL_ADDRESS);
                                arguments.put ("toEmail", SUPPORT_EMAIL_ADDRESS);
                                arguments.put ("messageBody", messageToSend);
                                arguments.put ("subject", getString(R.string.app_name) + " - Account deactivation Request");
                                
                                //Create the body of the request properly.
                                StringBuilder requestBody = new StringBuilder ();
                                
                                // Produces key=value pairs joined by '&'. The length check skips
                                // the separator before the first pair, giving
                                // "fromEmail=…&toEmail=…" with no leading '&'.
                                for (Map.Entry<String,String> entry : arguments.entrySet())
                                {
                                    if (requestBody.length() != 0)
                                    {
                                        //Only add this before entities AFTER the first entity has been added.
                                        requestBody.append ('&');
                                    }
                                    
                                    try
                                    {
                                        // URLEncoder applies form encoding: a space becomes '+',
                                        // '@' becomes %40 and a newline becomes %0A. For example,
                                        // "@bob is" is sent as "%40bob+is".
                                        requestBody.append (URLEncoder.encode (entry.getKey(),
                                                "UTF-8"));
                                    }
                                    catch (UnsupportedEncodingException exception)
                                    {
                                        // UTF-8 is always supported by the Java platform, so this
                                        // catch only satisfies the checked exception; if it ever
                                        // ran, the key would be missing from the body.
                                        exception.printStackTrace ();
                                    }
                                    
                                    requestBody.append ('=');
                                    
                                    try
                                    {
                                        // String.valueOf turns a null value into the text "null"
                                        // instead of throwing.
                                        requestBody.append (URLEncoder.encode
                                                (String.valueOf (entry.getValue ()),
                                                        "UTF-8"));
                                    }
                                    catch (UnsupportedEncodingException exception)
                                    {
                                        exception.printStackTrace ();
                                    }
                                }
                                
                                // After URL encoding the body is plain ASCII, so the UTF-8 byte
                                // count equals the character count.
                                byte[] requestBodyBytes = requestBody.toString ().getBytes (StandardCharsets.UTF_8);
                                
                                // The request runs on its own thread, so the screen stays responsive
                                // while it waits; every outcome is shown on the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The form fields travel in the POST body, so the
                                            // trailing '?' only adds an empty query. A malformed
                                            // base path throws MalformedURLException, which the
                                            // IOException catch below also handles.
                                            URL scriptLocation = new URL (PATH_TO_MAIL_PHP_FILE + "mail.php?");
                                    
                                            HttpURLConnection urlConnection =
                                                    (HttpURLConnection) scriptLocation.openConnection();
                                    
                                            urlConnection.setRequestMethod ("POST");
                                            // Each limit is 20 seconds. Exceeding one raises
                                            // SocketTimeoutException, an IOException, so the user
                                            // sees its message in an alert.
                                            urlConnection.setConnectTimeout (20000);
                                            urlConnection.setReadTimeout (20000);
                                            urlConnection.setDoInput (true); //We want to read the response/returned data
                                            urlConnection.setDoOutput (true); //We send the form data in the request body
                                    
                                            // The body must be fully written and the stream closed
                                            // before the response code is requested.
                                            OutputStream outputStream = urlConnection.getOutputStream ();
                                    
                                            outputStream.write (requestBodyBytes);
                                            outputStream.close ();
                                    
                                            // getResponseCode sends the request if needed and
                                            // blocks this background thread until the status line
                                            // arrives.
                                            final int responseCode = urlConnection.getResponseCode();
                                    
                                            // Only 200 counts as success. Any other status, including
                                            // other 2xx codes, takes the error branch and is shown.
                                            if(responseCode == HttpsURLConnection.HTTP_OK){
                                                // Check email sent
                                                String response = urlConnection.getResponseMessage();
                                                Log.i(TAG, "EMAIL RESPONSE: " + response);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        simpleAlert("Thanks, we've got your request. " +
                                                                    "Your account will be deactivated within 24/48 hours, " +
                                                                    "all your data will be deleted from our database and " +
                                                                    "you will no longer be able to login on " + getString(R.string.app_name) + " with your current credentials." +
                                                                    "\nIf you changed your mind, you can still contact us at " + SUPPORT_EMAIL_ADDRESS + " and ask to stop your account's deactivation process.", ctx);
                                                    }
                                                });
                                            }else {
                                                //The server answered with an error
                                                //try getting the errors sent back
                                                Log.i(TAG, "ERROR ON EMAIL: " + Configurations.readText(urlConnection.getErrorStream ()));
                                                // Built before leaving this thread. For example, a
                                                // 500 reply with reason "Internal Server Error"
                                                // yields "Your request could not be sent (500
                                                // Internal Server Error). Please try again."
                                                final String message = "Your request could not be sent (" + responseCode + " " + urlConnection.getResponseMessage() + "). Please try again.";
                                                // Dialogs must be created on the main thread, so
                                                // every outcome of the request is posted there
                                                // through runOnUiThread.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        simpleAlert(message, ctx);
                                                    }
                                                });
                                            }
                                            // Releases the connection after either status branch
                                            // has read what it needs.
                                            urlConnection.disconnect();
                                        } catch (final IOException e) {
                                            e.printStackTrace ();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // getMessage can be null for some IOExceptions, in
                                                    // which case the alert gets a null message.
                                                    simpleAlert(e.getMessage(), ctx);
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .setCancelable(false)
                        .setIcon(R.drawable.logo);
                // Built and shown only inside the click handler, so each tap creates a fresh
                // dialog.
                deactivateAlert = dialogBuilder.create();
                deactivateAlert.show();
            }
        });
        
        termsOfServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, TermsOfUse.class));
            }
        });
        
        // Muted and blocked lists open the same FollowScreen; only the boolean extra differs,
        // alongside the user's object id.
        mutedAccountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, FollowScreen.class);
                Bundle extras = new Bundle();
                extras.putString("userID", currentUser.getObjectId());
                extras.putBoolean("isMutedAccounts", true);
                i.putExtras(extras);
                startActivity(i);
            }
        });
        
        blockedAccountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, FollowScreen.class);
                Bundle extras = new Bundle();
                extras.putString("userID", currentUser.getObjectId());
                extras.putBoolean("isBlockedAccounts", true);
                i.putExtras(extras);
                startActivity(i);
            }
        });
        
        pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener flips the stored flag instead of using isChecked, which works only
                // while the switch and the user field stay in step, as set at load time.
                // saveInBackground has no callback, so a failed save is not reported here.
                boolean canGetPush = !currentUser.getBoolean(USER_CAN_GET_PUSH);
                currentUser.put(USER_CAN_GET_PUSH, canGetPush);
                currentUser.saveInBackground();
                Log.i(TAG, "canGetPush: " + canGetPush);
            }
        });
        
        mediaPreviewsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same flip pattern, for example: noMediaPreview false with the switch on; turning
                // the switch off sets noMediaPreview to true and stores it in PREFS.
                noMediaPreview = !noMediaPreview;
                Configurations.PREFS.edit().putBoolean("noMediaPreview", noMediaPreview).apply();
                Log.i(TAG, "noMediaPreview: " + noMediaPreview);
            }
        });
        
        soundEffetcsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Flips the shared sound flag and persists it at once, so the next read of PREFS
                // by this or another screen sees the new value.
                noPlaySounds = !noPlaySounds;
                Configurations.PREFS.edit().putBoolean("noPlaySounds", noPlaySounds).apply();
                Log.i(TAG, "noPlaySounds: " + noPlaySounds);
            }
        });
        
        // Closes the screen without further saving, because every switch has already saved its own
        // change.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
}
