/*
 * Runs a two-step quiz on one screen. It first loads the categories from the rewards API into a
 * list; a tap on one loads that category's questions, and the list is swapped for the question
 * panel. The option buttons feed answer(), which scores the current question and then either shows
 * the next one or hands the tallies to ScoreActivity. The fields category, questionsArray and
 * questionIndex, plus the three counters, are shared state: queryQuestions resets them,
 * showQuestion and answer read questionIndex, and goToScore reads the final totals. Requests go
 * through Volley, whose listeners run on the main thread, so they update views directly.
 */
package com.welsario.app.trivia.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.welsario.app.Configurations;
import com.welsario.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The trivia: a category's questions from the rewards API, one at a time, then ScoreActivity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Holds the activity itself so the anonymous listeners below can pass it wherever a Context is
     * needed.
     */
    Context ctx = this;

    TextView titleTxt, counterTxt, questionTxt;
    Button backButton;
    ListView categoriesListView;
    LinearLayout questionLayout;
    /**
     * One button per answer option; a button's index is the number compared with a question's
     * "answer" field, so index 0 is the first option.
     */
    Button[] optionButtons = new Button[4];

    /**
     * Base address read from the domain_name string in onCreate; both request paths are appended
     * to it.
     */
    private String url;
    JSONArray categoriesArray = new JSONArray();
    JSONArray questionsArray = new JSONArray();
    JSONObject category;
    /**
     * Zero-based position in questionsArray of the question on screen, also used by answer() to
     * find the question being answered.
     */
    int questionIndex = 0;
    int trueAnswers = 0;
    /**
     * Sum of the points of correctly answered questions, while totalPoints sums the points of
     * every answered question; with three questions worth 10, 20 and 30 and the first and last
     * answered right, earnedPoints ends at 40, totalPoints at 60 and trueAnswers at 2.
     */
    int earnedPoints = 0;
    int totalPoints = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trivia_main);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }
        // Must be set before queryCategories runs at the end of onCreate, since the request
        // address is built from it.
        url = getString(R.string.domain_name);

        // INIT VIEWS
        titleTxt = findViewById(R.id.tmTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.tmBackButton);
        categoriesListView = findViewById(R.id.tmCategoriesListView);
        questionLayout = findViewById(R.id.tmQuestionLayout);
        // The question panel stays hidden until a category's questions have arrived.
        questionLayout.setVisibility(View.GONE);
        counterTxt = findViewById(R.id.tmCounterTxt);
        counterTxt.setTypeface(Configurations.popRegular);
        questionTxt = findViewById(R.id.tmQuestionTxt);
        questionTxt.setTypeface(Configurations.popBold);
        optionButtons[0] = findViewById(R.id.tmOption1Button);
        optionButtons[1] = findViewById(R.id.tmOption2Button);
        optionButtons[2] = findViewById(R.id.tmOption3Button);
        optionButtons[3] = findViewById(R.id.tmOption4Button);

        for (int i = 0; i < 4; i++) {
            // Copies the loop variable into a final local so each anonymous listener keeps its own
            // option index.
            final int option = i;
            optionButtons[i].setTypeface(Configurations.popRegular);
            optionButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(option);
                }
            });
        }

        categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list position matches the index in categoriesArray because the adapter's
                // names are built in that same order; optJSONObject returns null rather than
                // throwing for a position outside the array.
                category = categoriesArray.optJSONObject(i);
                queryQuestions();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Loading the categories is the only network step started on creation; everything else
        // follows from taps.
        queryCategories();
    }


    // CATEGORIES
    void queryCategories() {
        Configurations.showHUD(ctx);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url + "/api/categories", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Configurations.hideHUD();
                        try {
                            // A reply without a "data" array throws here; the catch only prints
                            // it, so the list stays empty while the HUD is already hidden.
                            categoriesArray = response.getJSONArray("data");
                            List<String> names = new ArrayList<>();
                            for (int i = 0; i < categoriesArray.length(); i++) {
                                // getString throws for an entry without a name, which abandons the
                                // whole list, not just that entry.
                                names.add(categoriesArray.getJSONObject(i).getString("name"));
                            }
                            categoriesListView.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, names));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Configurations.hideHUD();
                Toast.makeText(ctx, "Could not load the categories.", Toast.LENGTH_SHORT).show();
            }
        });
        Volley.newRequestQueue(ctx).add(request);
    }


    // QUESTIONS OF THE CHOSEN CATEGORY
    void queryQuestions() {
        Configurations.showHUD(ctx);
        // optString yields an empty string when the category has no id, which leaves an empty path
        // segment.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url + "/api/categories/" + category.optString("id") + "/questions", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Configurations.hideHUD();
                        try {
                            questionsArray = response.getJSONArray("data");
                            // On an empty category the screen stays on the list, and the earlier
                            // counters and index are left as they were.
                            if (questionsArray.length() == 0) {
                                Toast.makeText(ctx, "No questions in this category yet.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The counters restart only after questions exist, so a fresh quiz
                            // never inherits another category's tallies.
                            questionIndex = 0;
                            trueAnswers = 0;
                            earnedPoints = 0;
                            totalPoints = 0;
                            titleTxt.setText(category.optString("name"));
                            categoriesListView.setVisibility(View.GONE);
                            questionLayout.setVisibility(View.VISIBLE);
                            showQuestion();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Configurations.hideHUD();
                Toast.makeText(ctx, "Could not load the questions.", Toast.LENGTH_SHORT).show();
            }
        });
        Volley.newRequestQueue(ctx).add(request);
    }

    void showQuestion() {
        JSONObject q = questionsArray.optJSONObject(questionIndex);
        // Shows the one-based position, so index 0 of five questions reads "1/5".
        counterTxt.setText((questionIndex + 1) + "/" + questionsArray.length());
        questionTxt.setText(q.optString("question"));
        JSONArray options = q.optJSONArray("options");
        for (int i = 0; i < 4; i++) {
            // optString gives an empty string for a missing index, so a question with two options
            // leaves the last two buttons blank; a question with no options array blanks all four.
            optionButtons[i].setText(options != null ? options.optString(i) : "");
        }
    }

    void answer(int option) {
        JSONObject q = questionsArray.optJSONObject(questionIndex);
        // optInt returns 0 when "points" is missing, so such a question adds nothing to either
        // sum.
        int points = q.optInt("points");
        totalPoints += points;
        // "answer" is the zero-based index of the right option; when it is missing optInt gives 0,
        // so the first button counts as right.
        if (option == q.optInt("answer")) {
            trueAnswers++;
            earnedPoints += points;
        }
        // The index moves on before the bounds check, so after the last question it equals the
        // length and control goes to the score screen.
        questionIndex++;
        if (questionIndex < questionsArray.length()) {
            showQuestion();
        } else {
            goToScore();
        }
    }

    void goToScore() {
        Intent intent = new Intent(this, ScoreActivity.class);
        // Every value is sent as a string because ScoreActivity reads each one with
        // getStringExtra.
        intent.putExtra("earnedPoints", String.valueOf(earnedPoints));
        intent.putExtra("totalPoints", String.valueOf(totalPoints));
        intent.putExtra("allQuestions", String.valueOf(questionsArray.length()));
        intent.putExtra("trueAnswers", String.valueOf(trueAnswers));
        intent.putExtra("categoryId", category.optString("id"));
        intent.putExtra("categoryName", category.optString("name"));
        intent.putExtra("categoryLevel", category.optString("level"));
        startActivity(intent);
        // Finishing here means Back from the score screen does not return to the completed quiz.
        finish();
    }
}
