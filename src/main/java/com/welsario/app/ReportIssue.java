/*
 * Lets the signed-in user report either a buzz or another user; the boolean intent extra
 * "isReportingBuzz" decides which one. onCreate fetches the target object synchronously, picks the
 * matching array of issue strings and lists them. Tapping an issue records the report on the
 * server, POSTs a form-encoded notification to a mail script on a background thread, then shows a
 * dialog that raises Configurations.mustReload and closes the screen. For a user report,
 * updateBuzzes pages through all of that user's buzzes, using the shared fields skip and
 * utilityArray, which must be reset before each paging chain starts.
 */
package com.welsario.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Exactly one of buzzObj or userObj is set, depending on isReportingBuzz, and the click handler
 * reads only the one that matches the flag.
 */
public class ReportIssue extends AppCompatActivity {

    /**
     * Alias for the activity, so anonymous listeners and the local adapter class can pass it where
     * a Context is needed.
     */
    Context ctx = this;
    boolean isReportingBuzz = false;

    Button cancelButton;
    TextView titleTxt, issueTxt;
    ListView reportListView;
    String[] reportArray;

    ParseObject buzzObj;
    ParseUser userObj;

    /**
     * Accumulator and offset for the paging chain in updateBuzzes; both are reset just before that
     * chain starts.
     */
    List<ParseObject> utilityArray = new ArrayList<>();
    int skip = 0;

    /**
     * The fetch must succeed before the list is filled, because the click handler reads fields of
     * the fetched object; on failure only an alert shows and the list stays empty, leaving just
     * Cancel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_issue);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // requireNonNull throws if the theme gives this activity no support action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        titleTxt  = findViewById(R.id.riTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);

        cancelButton  = findViewById(R.id.riCancelButton);
        cancelButton.setTypeface(Configurations.popRegular);

        issueTxt = findViewById(R.id.riIssueTxt);
        issueTxt.setTypeface(Configurations.popRegular);

        reportListView = findViewById(R.id.riReportListView);

        // The caller must supply "isReportingBuzz" plus either "objectID" or "userID"; a missing
        // boolean reads as false, which selects the user branch.
        Bundle extras = getIntent().getExtras();
        isReportingBuzz = extras.getBoolean("isReportingBuzz");

        if (isReportingBuzz){
            String objectId = extras.getString("objectID");
            // createWithoutData builds a pointer holding only the id, and fetchIfNeeded then loads
            // its fields on the calling thread.
            buzzObj = ParseObject.createWithoutData(Configurations.BUZZ_CLASS_NAME, objectId);
            try {
                ParseObject object = buzzObj.fetchIfNeeded();
                object.getParseObject(Configurations.BUZZ_CLASS_NAME);
                reportArray = Configurations.buzzReportIssues;
                issueTxt.setText("Help us understand the problem. What is going on with this Buzz?");
                // Called only after the fetch succeeds and reportArray is set, since getCount
                // reads reportArray.length.
                showDataInListView();
            } catch (ParseException e) {
                e.printStackTrace();
                Configurations.simpleAlert(e.getMessage(), ctx);
            }

        } else {
            String userID = extras.getString("userID");
            // The cast lets the object be treated as a ParseUser, so the user-specific
            // fetchIfNeeded and getParseUser calls can be made on it.
            userObj = (ParseUser) ParseUser.createWithoutData(Configurations.USER_CLASS_NAME, userID);
            try {
                ParseUser object = userObj.fetchIfNeeded();
                object.getParseUser(Configurations.USER_CLASS_NAME);
                reportArray = Configurations.userReportIssues;
                issueTxt.setText("Help us understand the problem. What is going on with this User?");
                showDataInListView();
            } catch (ParseException e) {
                e.printStackTrace();
                Configurations.simpleAlert(e.getMessage(), ctx);
            }
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportIssue.this.finish();
            }
        });
    }

    /**
     * Binds reportArray to the list and installs the handler that files the report for whichever
     * row is tapped.
     */
    void showDataInListView(){
        class ListAdapter extends BaseAdapter {
            private Context context;

            ListAdapter(Context ctx) {
                context = ctx;
            }

            @Override
            public int getCount() {
                return reportArray.length;
            }

            @Override
            public Object getItem(int i) {
                return reportArray[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A recycled row is reused as it is; only the text and typeface are rebound below.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.cell_report, null);
                }

                TextView titleTxt = view.findViewById(R.id.criOptionTxt);
                titleTxt.setTypeface(Configurations.popBold);
                titleTxt.setText(reportArray[i]);
                return view;
            }
        }
        reportListView.setAdapter(new ListAdapter(ctx));

        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The message text goes into the notification email body, so it carries the
                // reporter's username, the target's text or username and id, and the chosen issue.
                ParseUser user = ParseUser.getCurrentUser();
                String message="";

                if (isReportingBuzz){
                    message = "@" + user.getString(Configurations.USER_USERNAME) + " HAS REPORTED A BUZZ:\n" +
                            "BUZZ: " + buzzObj.getString(Configurations.BUZZ_TEXT) + "\nOBJECT ID: " + buzzObj.getObjectId() + "\n" +
                            "ISSUE: " + reportArray[i];

                    // The id is appended to the fetched list with no check for duplicates, so a
                    // second report by the same user adds it again. The list is then put back and
                    // saved asynchronously.
                    List<String> array = buzzObj.getList(Configurations.BUZZ_REPORTED_BY);
                    array.add(user.getObjectId());

                    buzzObj.put(Configurations.BUZZ_REPORTED_BY, array);
                    buzzObj.saveInBackground();

                } else {
                    message = "@" + user.getString(Configurations.USER_USERNAME) + " HAS REPORTED A USER:\n" +
                            "USER: @" + userObj.getString(Configurations.USER_USERNAME) + "\nOBJECT ID: " + userObj.getObjectId() + " \n" +
                            "ISSUE: " + reportArray[i];

                    // Resetting here keeps offsets or results from an earlier chain out of this
                    // one.
                    skip = 0;
                    utilityArray = new ArrayList<>();
                    // Adds the current user's id to the reported-by list of every buzz the target
                    // user owns. This runs asynchronously while the rest of this handler
                    // continues.
                    updateBuzzes(userObj, true, Configurations.BUZZ_REPORTED_BY);

                    // The updated list is not saved on userObj here; it goes to the "reportUser"
                    // cloud function together with the target id.
                    List<String> reportedBy = userObj.getList(Configurations.USER_REPORTED_BY);
                    reportedBy.add(user.getObjectId());

                    Map<String, Object> params = new HashMap<>();

                    params.put("userId", userObj.getObjectId());
                    params.put("reportedBy", reportedBy);

                    // On success the callback only logs; on failure it alerts. Neither outcome
                    // affects the thank-you dialog, which is shown regardless.
                    ParseCloud.callFunctionInBackground("reportUser", params, new FunctionCallback<Object>() {
                        public void done(Object resp, ParseException e) {
                            if (e == null) {
                                String Username = userObj.getString(Configurations.USER_USERNAME);
                                Log.i(Configurations.TAG, "@" + Username + " HAS BEEN REPORTED!");

                            } else {
                                Configurations.simpleAlert(e.getMessage(), ctx);
                            }
                        }
                    });
                }

                // LinkedHashMap keeps insertion order, so the body always reads subject,
                // fromEmail, toEmail, messageBody, e.g. "subject=...&fromEmail=...".
                Map<String, String> mapData = new LinkedHashMap<>();
                mapData.put("subject", ReportIssue.this.getString(R.string.app_name) + " - Report Issue Notification");
                mapData.put("fromEmail", Configurations.SUPPORT_EMAIL_ADDRESS);
                mapData.put("toEmail", Configurations.SUPPORT_EMAIL_ADDRESS);
                mapData.put("messageBody", message);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, String> param : mapData.entrySet()) {
                    // Puts '&' before every pair except the first.
                    if (postData.length() != 0)
                        postData.append('&');
                    try {
                        // UTF-8 is a charset every Java platform must support, so these catch
                        // blocks are not expected to run.
                        postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    postData.append('=');
                    try {
                        postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                }
                // The bytes are built on the UI thread before the worker starts, so the thread
                // only reads this finished array.
                byte[] postDataBytes = postData.toString().getBytes(StandardCharsets.UTF_8);

                // The mail goes out on its own thread, so the screen stays responsive while it waits.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(Configurations.PATH_TO_MAIL_PHP_FILE + "mail.php?");
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("POST");
                            // Each timeout is 20000 ms, that is 20 seconds for connecting and 20
                            // seconds for reading; a timeout raises an IOException that is caught
                            // below.
                            conn.setConnectTimeout(20000);
                            conn.setReadTimeout(20000);
                            conn.setDoInput(true);
                            conn.setDoOutput(true);

                            OutputStream os = conn.getOutputStream();
                            os.write(postDataBytes);
                            os.close();

                            // Only 200 counts as success; any other status logs the error stream
                            // text as read by Configurations.readText.
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                Log.i(Configurations.TAG, "EMAIL RESPONSE: " + conn.getResponseMessage());
                            } else {
                                Log.i(Configurations.TAG, "ERROR ON EMAIL: " + Configurations.readText(conn.getErrorStream()));
                            }
                            conn.disconnect();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                // Shown at once, without waiting for the saves, the cloud call or the email.
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("Thanks for letting us know. We'll check it out withint 24 hours.")
                        .setTitle(R.string.app_name)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Sets the shared reload flag before closing, so other screens
                                // that check it can refresh. setCancelable(false) makes OK the
                                // only way out of the dialog.
                                Configurations.mustReload = true;
                                ReportIssue.this.finish();

                            }
                        })

                        .setCancelable(false)
                        .setIcon(R.drawable.logo);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * fmb true adds the current user's id to arrayName on every buzz owned by parseUser; false
     * removes it. The method calls itself once per page, advancing skip each time.
     */
    void updateBuzzes(ParseUser parseUser, boolean fmb, String arrayName){
        ParseUser user = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
        query.whereEqualTo(Configurations.BUZZ_USER_POINTER, parseUser);
        query.setSkip(skip);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null){
                    // Results are appended across calls, so utilityArray ends up holding every
                    // page.
                    utilityArray.addAll(objects);

                    // A full page of 100 means more results may follow: fetch the next page
                    if (objects.size() == 100){
                        // For example, pages of 100, 100 and 37 run at skip 0, 100 and 200; after
                        // the third page utilityArray holds 237 buzzes and the update loop runs.
                        skip = skip + 100;
                        updateBuzzes(parseUser, fmb, arrayName);

                    } else {
                        // Each buzz is saved in its own background call; a failed save is not
                        // reported.
                        for (int i = 0; i < utilityArray.size(); i++){
                            ParseObject object = utilityArray.get(i);
                            List<String> array = object.getList(arrayName);

                            if (fmb){
                                array.add(user.getObjectId());

                            } else {
                                // remove(Object) drops only the first matching id.
                                array.remove(user.getObjectId());
                            }

                            object.put(arrayName, array);
                            object.saveInBackground();
                        }
                    }

                } else {
                    // Hides any progress HUD a caller may have shown before reporting the error.
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }
}
