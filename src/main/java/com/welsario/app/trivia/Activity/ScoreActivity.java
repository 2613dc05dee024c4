/*
 * Shows the quiz result that MainActivity passes as string extras, then credits the earned points
 * to the stored player with a GET to the update-points path. Each extra is read with
 * getStringExtra and joined into the labels unchanged. The credit request is sent only when the
 * activity is first created, and its reply is ignored.
 */
package com.welsario.app.trivia.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welsario.app.Configurations;
import com.welsario.app.R;

import java.util.Objects;

/**
 * The trivia result; credits earnedPoints to the player on the rewards API.
 */
public class ScoreActivity extends AppCompatActivity {

    /**
     * The activity itself, used as the Context for the preferences and the request.
     */
    Context ctx = this;

    TextView titleTxt, categoryTxt, answersTxt, pointsTxt;
    Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trivia_score);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        // INIT VIEWS
        titleTxt = findViewById(R.id.scTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        categoryTxt = findViewById(R.id.scCategoryTxt);
        categoryTxt.setTypeface(Configurations.popRegular);
        answersTxt = findViewById(R.id.scAnswersTxt);
        answersTxt.setTypeface(Configurations.popRegular);
        pointsTxt = findViewById(R.id.scPointsTxt);
        pointsTxt.setTypeface(Configurations.popBold);
        doneButton = findViewById(R.id.scDoneButton);

        // RESULT
        String earnedPoints = getIntent().getStringExtra("earnedPoints");
        String totalPoints = getIntent().getStringExtra("totalPoints");
        String allQuestions = getIntent().getStringExtra("allQuestions");
        String trueAnswers = getIntent().getStringExtra("trueAnswers");
        String categoryName = getIntent().getStringExtra("categoryName");
        String categoryLevel = getIntent().getStringExtra("categoryLevel");

        // Builds a label such as "History - Level 2" from the category name and level.
        categoryTxt.setText(categoryName + " - Level " + categoryLevel);
        answersTxt.setText(trueAnswers + " of " + allQuestions + " right answers");
        pointsTxt.setText(earnedPoints + " / " + totalPoints + " points");

        // CREDIT THE POINTS (once)
        if (savedInstanceState == null) {
            updatePlayerPoints(earnedPoints);
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void updatePlayerPoints(String points) {
        SharedPreferences userSituationId = getSharedPreferences("userId", Context.MODE_PRIVATE);
        String userId = userSituationId.getString("userId", "");
        // Returns without any request when no player id is stored or the earnedPoints extra is
        // absent.
        if (userId.matches("") || points == null) { return; }

        // The player id and the points are placed in the path, so a player with id u1 who earned
        // 40 points produces "/updatepoints/u1/40" after the domain.
        String updateURL = getResources().getString(R.string.domain_name) + "/updatepoints/" + userId + "/" + points;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, updateURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {}
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }
}
