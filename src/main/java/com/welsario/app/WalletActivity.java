/*
 * Wallet screen that shows the player's points, converts them to a currency balance and lists past
 * withdrawals. onCreate reads the stored user id and email, then starts a chain of three Volley
 * requests on one queue. The player-data response sets the points text, and the settings response
 * reads that text back to compute the balance and pick the cash-out action. The withdrawal-history
 * response then fills the RecyclerView. Each step starts only from the previous step's success
 * listener, so the order is fixed, and a failed or unparsable player response stops the chain.
 */
package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.ads.mediation.sample.adapter.SampleAdapter;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.welsario.app.trivia.Activity.RequestWithdrawalActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends AppCompatActivity {

    private SharedPreferences admobInterstitial, facebookInterstitial, facebookBanner, bottomBannerType;
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Google Interstitial Ads
     */
    private InterstitialAd adapterInterstitial;
    /**
     * Base domain from resources, used for the player-data request. The other two requests read
     * the same resource again.
     */
    private String url;
    private SharedPreferences userSituation, admobBanner;
    SharedPreferences userSituationId, sharedpreferences;
    String userId;

    TextView tvWalletAmount, empty, tvWalletTitle, cashOut;

    TextView tvPointAmount, tvPointTitle;
    Button back;
    /**
     * Set by getSettings from the last settings record and read by the cash-out toast when it is
     * clicked.
     */
    private String currency;
    /**
     * A field rather than a local, so the cash-out listener formats whatever value it holds at
     * click time.
     */
    double balance;
    private int  userPointsInt;
    private String spUserEmail;

    /**
     * Shared with transactionAdapter. Rows added here appear only after notifyDataSetChanged.
     */
    ArrayList<TransactionModel> list = new ArrayList<>();
    RecyclerView listView;
    TransactionAdapter transactionAdapter;
    AdsFactory adsFactory = new AdsFactory(this);
    // One queue for the three load steps, stopped when the screen is destroyed.
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        tvPointAmount = findViewById(R.id.tvAmount2);
        tvWalletAmount = findViewById(R.id.tvAmount);
        empty = findViewById(R.id.withdrawal_empty);
        cashOut = findViewById(R.id.textView17);

        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }
        // The balance stays hidden until getSettings computes it. If any step of the chain fails,
        // it stays hidden.
        tvWalletAmount.setVisibility(View.INVISIBLE);
        url = getResources().getString(R.string.domain_name);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        admobBanner = getSharedPreferences("bannerID", Context.MODE_PRIVATE);
        userSituation = getSharedPreferences("userEmail", Context.MODE_PRIVATE);
        userSituationId = getSharedPreferences("userId", Context.MODE_PRIVATE);

        // Both values default to "". An empty id becomes an empty path segment in the history URL,
        // and an empty email is posted as is.
        userId = userSituationId.getString("userId", "");
        spUserEmail = userSituation.getString("userEmail", "");

        // The completion callback is empty, so nothing here waits for initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date todayDate = new Date();

        listView = findViewById(R.id.listview);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        transactionAdapter = new TransactionAdapter(this, list);
        listView.setAdapter(transactionAdapter);


        back = findViewById(R.id.hBackButton);

        /**
         * Mediation extras for the sample adapter
         */
        Bundle extras = new SampleAdapter.MediationExtrasBundleBuilder()
                .setIncome(100000)
                .setShouldAddAwesomeSauce(true)
                .build();

        adsFactory.loadInterstitial();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // This listener is in place only until settings load. getSettings replaces it with one
        // chosen by the balance.
        cashOut.setOnClickListener((view -> {

            Intent cashoutIntent = new Intent(WalletActivity.this, RequestWithdrawalActivity.class);
            cashoutIntent.putExtra("userEmail", spUserEmail);

        }));

        // The queue must exist before getConnectedUserData, because that method and the two later
        // steps add to it.
        requestQueue = Volley.newRequestQueue(WalletActivity.this);
        getConnectedUserData();

    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers once the screen is being destroyed.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Second step of the chain, called only after the player's points are on screen.
     */
    private void getSettings() {
        String URL = getResources().getString(R.string.domain_name) + "/api/settings/all";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Every record is processed, and each one overwrites currency, balance
                            // and the cash-out listener, so the last record decides.
                            JSONArray records = response.getJSONArray("data");
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject j = records.getJSONObject(i);
                                 currency = j.getString("currency");
                                int conversion = j.getInt("conversion_rate");
                                // Reads back the points text set in getConnectedUserData.
                                // Non-integer text throws NumberFormatException, which the generic
                                // catch below shows as a toast. Holding points as a double keeps
                                // the division fractional: 4999 points at rate 500 give 9.998, not
                                // 9.
                                double points = Integer.parseInt(
                                        tvPointAmount.getText().toString()
                                );
                                // The server's rate is the number of points per unit of its
                                // currency. For example, at 500, 5000 points give 10.0000.
                                balance = points / conversion;
                                // Four decimals, for example 14.0000 for 7000 points at rate 500.
                                // String.format uses the default locale, so the decimal separator
                                // can be a comma.
                                tvWalletAmount.setText(String.format("%.4f", balance) + " " + currency);
                                tvWalletAmount.setVisibility(View.VISIBLE);

                                // The threshold is 15 units of the server currency. At rate 500,
                                // 7000 points (14.0) get the minimum-withdrawal toast, while 7500
                                // points (15.0) open the withdrawal screen.
                                if (15. > balance) {
                                    cashOut.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Toast.makeText(WalletActivity.this, "Minimum Withdrawal is "
                                                    + String.valueOf(15) + " " + currency , Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                } else {
                                    cashOut.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent i = new Intent(WalletActivity.this, RequestWithdrawalActivity.class);
                                            // The amount is sent with two decimals, for example
                                            // "15.00", alongside the raw points text.
                                            i.putExtra("amount", String.format("%.2f", balance));
                                            i.putExtra("points", tvPointAmount.getText().toString());
                                            startActivity(i);
                                            // Ends the wallet screen once the withdrawal screen
                                            // has been started.
                                            finish();
                                        }
                                    });

                                }

                            }

                        } catch (JSONException e) {
                            // JSON problems are only logged, with no toast. Other exceptions get a
                            // toast below.
                            e.printStackTrace();
                        } catch (Exception e) {

                            Toast.makeText(WalletActivity.this,"error: "+e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                        }
                        // History loads after any settings parse outcome, but not when the
                        // settings request itself fails (that error is shown as a toast).
                        getWithdrawalHistory();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(WalletActivity.this,"error: "+error.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
            }
        });

        requestQueue.add(jsonRequest);


    }

    // Connected User
    private void getConnectedUserData() {

        // The response must be a JSON array with the player first. An empty array throws at
        // getJSONObject(0), which is shown as a toast, and then settings and history never load.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/api/players/getplayerdata", response -> {
                    try {
                        final JSONArray obj = new JSONArray(response);
                        final JSONObject player = obj.getJSONObject(0);
                        // getInt and getString throw if a key is missing. A player without
                        // referral_code therefore never gets the points text set or the settings
                        // requested.
                        userPointsInt = player.getInt("score");
                        String userRewardPoints = String.valueOf(userPointsInt);
                        String actualReferralCode = player.getString("referral_code");
                        tvPointAmount.setText(userRewardPoints);

                        // Runs only after the points text is set, because getSettings parses that
                        // text.
                        getSettings();


                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(WalletActivity.this,"error: "+e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    error.printStackTrace();
                    Toast.makeText(WalletActivity.this,"error: "+error.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The stored email is the only form field, sent in the POST body.
                params.put("email", spUserEmail);

                return params;
            }
        };
        // 10-second timeout with one retry. Volley grows the timeout by the multiplier, so the
        // second attempt waits up to 20 seconds. getSettings keeps the request's default policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Last step of the chain. It appends one row per withdrawal record to the shared list.
     */
    private void getWithdrawalHistory() {
        String URL = getResources().getString(R.string.domain_name) + "/api/players/" + userId + "/withdrawals";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONArray records = response.getJSONArray("data");
                            // getJSONArray throws rather than returning null when data is missing
                            // or not an array, and the catch below only logs that. An empty array
                            // switches to the empty-state view.
                            if (records != null && records.length() > 0) {
                                empty.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            } else {
                                empty.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            }
                            // Each record must have all six keys. A missing key throws, ends the
                            // loop and skips the notify below, even for rows already added.
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject j = records.getJSONObject(i);
                                String amount = j.getString("amount");
                                int points = j.getInt("points");
                                String status = j.getString("status");
                                String method = j.getString("method");
                                String account = j.getString("account");
                                String date = j.getString("date");
                                // Only amount and date reach the adapter row.
                                list.add(new TransactionModel(amount, date));
                            }

                            // Needed so the RecyclerView redraws from the rows just appended.
                            transactionAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // History failures are only logged, so the screen keeps its layout from before the
                // request and shows no toast.
                error.printStackTrace();
            }
        });

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(jsonRequest);


    }

}
