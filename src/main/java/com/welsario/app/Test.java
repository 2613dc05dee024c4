/*
 * Screen with two buttons that open ScoreActivity with fixed results, after showing the stored
 * user id, email and transaction count as toasts. onCreate opens the preference files, reads those
 * three values and wires both buttons. goToScore sends the same extras as the first button and
 * then closes this screen.
 */
package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welsario.app.trivia.Activity.ScoreActivity;

public class Test extends AppCompatActivity {

    /**
     * Each field is bound in onCreate to its own preferences file, opened by name in private mode.
     */
    private SharedPreferences admobInterstitial, facebookInterstitial, facebookBanner, facebookNative, questionTime
            , fiftyFiftyOption, bottomBannerType, rewardVideoOption;
    private SharedPreferences userSituation,userSituationId,admobBanner;
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    Button btn1,btn2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);

        btn1 = findViewById(R.id.button1);
        btn2 = findViewById(R.id.button2);

        // "MyPrefs" holds the Transaction_Number count that is read further down.
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        userSituation = getSharedPreferences("userEmail", Context.MODE_PRIVATE);
        userSituationId = getSharedPreferences("userId", Context.MODE_PRIVATE);
        admobBanner = getSharedPreferences("admobBanner", Context.MODE_PRIVATE);
        bottomBannerType = getSharedPreferences("bottomBannerType", Context.MODE_PRIVATE);
        admobInterstitial = getSharedPreferences("admobInterstitial", Context.MODE_PRIVATE);
        facebookBanner = getSharedPreferences("facebookBanner", Context.MODE_PRIVATE);
        facebookNative = getSharedPreferences("facebookNative", Context.MODE_PRIVATE);
        facebookInterstitial = getSharedPreferences("facebookInterstitial", Context.MODE_PRIVATE);
        questionTime = getSharedPreferences("seconds", Context.MODE_PRIVATE);
        fiftyFiftyOption = getSharedPreferences("fiftyFiftyOption", Context.MODE_PRIVATE);
        rewardVideoOption = getSharedPreferences("rewardVideoOption", Context.MODE_PRIVATE);

        // These assignments replace the earlier ones. admobBanner ends up on the "bannerID" file,
        // while userSituation and userSituationId are opened on the same files again.
        admobBanner = getSharedPreferences("bannerID", Context.MODE_PRIVATE);
        userSituation = getSharedPreferences("userEmail", Context.MODE_PRIVATE);
        userSituationId = getSharedPreferences("userId", Context.MODE_PRIVATE);
        // Missing values fall back to their defaults. A user with no stored id or email sees an
        // empty toast, and the count shows as "Transaction_Number 0".
        String userIdSp = userSituationId.getString("userId","");
        Toast.makeText(getApplicationContext(), userIdSp, Toast.LENGTH_SHORT).show();
        String userEmailSp = userSituation.getString("userEmail", "");
        Toast.makeText(getApplicationContext(), userEmailSp, Toast.LENGTH_SHORT).show();
        int Transaction_Number = sharedpreferences.getInt("Transaction_Number", 0);
        Toast.makeText(getApplicationContext(), "Transaction_Number "+Transaction_Number, Toast.LENGTH_SHORT).show();

        // Sends a partial result: 10 of 15 points and 10 of 15 questions right.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Test.this, ScoreActivity.class);
                // Every number travels as a String extra, so String.valueOf(10) arrives as "10".
                // The category extras carry their own key names as values.
                intent.putExtra("earnedPoints", String.valueOf(10));
                intent.putExtra("totalPoints", String.valueOf(15));
                intent.putExtra("allQuestions", String.valueOf(15));
                intent.putExtra("trueAnswers", String.valueOf(10));
                intent.putExtra("categoryId", "categoryId");
                intent.putExtra("categoryName", "categoryName");
                intent.putExtra("categoryLevel", "categoryLevel");
                startActivity(intent);

            }
        });

        // Sends 1 point out of 1 with 1 of 15 questions right, so earned and total points match
        // while the answer counts do not.
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Test.this, ScoreActivity.class);
                intent.putExtra("earnedPoints", String.valueOf(1));
                intent.putExtra("totalPoints", String.valueOf(1));
                intent.putExtra("allQuestions", String.valueOf(15));
                intent.putExtra("trueAnswers", String.valueOf(1));
                intent.putExtra("categoryId", "categoryId");
                intent.putExtra("categoryName", "categoryName");
                intent.putExtra("categoryLevel", "categoryLevel");
                startActivity(intent);

            }
        });


        }

    /**
     * Starts ScoreActivity with the same extras as the first button, then ends this activity.
     */
    public void goToScore() {
        Intent intent = new Intent(this, ScoreActivity.class);
        //Send data to ScoreActivity
        intent.putExtra("earnedPoints", String.valueOf(10));
        intent.putExtra("totalPoints", String.valueOf(15));
        intent.putExtra("allQuestions", String.valueOf(15));
        intent.putExtra("trueAnswers", String.valueOf(10));
        intent.putExtra("categoryId", "categoryId");
        intent.putExtra("categoryName", "categoryName");
        intent.putExtra("categoryLevel", "categoryLevel");

        //Start the ScoreActivity
        startActivity(intent);
        // Called after startActivity, so pressing back on the score screen does not return here.
        finish();
    }

}
