/*
 * Collects the payout method and account for a withdrawal whose amount and points arrive as Intent
 * extras, then posts all four as form fields to the player's withdrawals endpoint. The send button
 * checks the two typed fields before requestWithdrawal runs. The amount and points are kept in
 * fields because getParams reads them only when Volley builds the request body. A JSON reply whose
 * "success" equals withdrawalRequested opens WalletActivity and closes this screen; any other
 * reply, parse failure or network error keeps the user here with an alert.
 */
package com.welsario.app.trivia.Activity;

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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welsario.app.Configurations;
import com.welsario.app.R;
import com.welsario.app.WalletActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Asks for the payout method and account and sends the withdrawal of {amount, points} to the rewards API.
 */
public class RequestWithdrawalActivity extends AppCompatActivity {

    /**
     * The activity itself, kept so the anonymous listeners and alerts can use it as their Context.
     */
    Context ctx = this;

    TextView titleTxt, amountTxt, pointsTxt;
    EditText methodTxt, accountTxt;
    Button sendButton, backButton;

    /**
     * The "amount" and "points" extras as received: shown in the two labels and sent unchanged as
     * form fields.
     */
    String amount, points;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_withdrawal);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        // INIT VIEWS
        titleTxt = findViewById(R.id.rwTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        amountTxt = findViewById(R.id.rwAmountTxt);
        amountTxt.setTypeface(Configurations.popBold);
        pointsTxt = findViewById(R.id.rwPointsTxt);
        pointsTxt.setTypeface(Configurations.popRegular);
        methodTxt = findViewById(R.id.rwMethodTxt);
        methodTxt.setTypeface(Configurations.popRegular);
        accountTxt = findViewById(R.id.rwAccountTxt);
        accountTxt.setTypeface(Configurations.popRegular);
        sendButton = findViewById(R.id.rwSendButton);
        sendButton.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.rwBackButton);

        // Both extras are read once on creation; neither is checked here, so they reach the labels
        // and the request exactly as passed in.
        amount = getIntent().getStringExtra("amount");
        points = getIntent().getStringExtra("points");
        amountTxt.setText("Amount: " + amount);
        pointsTxt.setText(points + " points");

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String method = methodTxt.getText().toString().trim();
                String account = accountTxt.getText().toString().trim();
                // As a regex, "" matches only an empty string, and the input was trimmed first, so
                // a field holding only spaces is rejected as well.
                if (method.matches("") || account.matches("")) {
                    Configurations.simpleAlert("Please type the payment method and your account.", ctx);
                    return;
                }
                // The trimmed values are passed on, so the server never receives surrounding
                // whitespace.
                requestWithdrawal(method, account);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void requestWithdrawal(final String method, final String account) {
        // The player id comes from the private preferences file "userId"; when none is stored it
        // is an empty string, which leaves an empty segment in the path.
        SharedPreferences userSituationId = getSharedPreferences("userId", Context.MODE_PRIVATE);
        String userId = userSituationId.getString("userId", "");
        String URL = getResources().getString(R.string.domain_name) + "/api/players/" + userId + "/withdrawals";

        Configurations.showHUD(ctx);
        // A StringRequest delivers the raw body, which the listener parses itself so it can read
        // both "success" and "message".
        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Configurations.hideHUD();
                try {
                    JSONObject object = new JSONObject(response);
                    // getString throws when "success" is missing, so such a reply lands in the
                    // catch below rather than in the else branch.
                    if (object.getString("success").equals("withdrawalRequested")) {
                        Toast.makeText(getApplicationContext(), "Withdrawal requested", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(ctx, WalletActivity.class));
                        finish();
                    } else {
                        // Falls back to a fixed text when the reply carries no "message".
                        Configurations.simpleAlert(object.optString("message", "The withdrawal could not be requested."), ctx);
                    }
                } catch (JSONException e) {
                    // The HUD was already hidden above, so a reply that is not valid JSON leaves
                    // only this alert with the parser's message.
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Configurations.hideHUD();
                Configurations.simpleAlert("ERROR: " + error.getMessage(), ctx);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("amount", amount);
                params.put("points", points);
                params.put("method", method);
                params.put("account", account);
                return params;
            }
        };
        Volley.newRequestQueue(ctx).add(request);
    }
}
