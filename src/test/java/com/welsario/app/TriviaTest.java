/*
 * Exercises the trivia flow and its point bookkeeping under Robolectric against the local servers.
 * One test walks from Games into the quiz, answers three questions and reads the totals that
 * MainActivity hands to ScoreActivity as string extras. Another starts ScoreActivity with such
 * extras, checks that it shows them and checks that it adds the earned points to the player's
 * score on the server. The last opens the Test screen, which toasts stored values and starts
 * ScoreActivity with fixed sample extras. TestSupport.newPlayer must run before any screen that
 * reads prefs "userEmail" and "userId", since it creates the player and writes both.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welsario.app.trivia.Activity.MainActivity;
import com.welsario.app.trivia.Activity.ScoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TriviaTest {

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void gamesOpensTheQuizWhichScoresRightAndWrongAnswers() {
        Games games = Robolectric.buildActivity(Games.class).setup().get();
        games.findViewById(R.id.l1).performClick();
        Intent quiz = shadowOf(games).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), quiz.getComponent().getClassName());
        assertTrue(games.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, quiz).setup().get();
        ListView categories = main.findViewById(R.id.tmCategoriesListView);
        // The category list is filled only after the looper has delivered its data, so the test
        // polls until the adapter has at least one row.
        TestSupport.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 0);
        // Finds the General Knowledge row by its label rather than by a fixed position, keeping
        // the last match.
        int general = -1;
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            if ("General Knowledge".equals(categories.getAdapter().getItem(i))) { general = i; }
        }
        categories.performItemClick(null, general, general);
        // Picking a category loads its questions, and the question layout becomes visible only
        // when they arrive.
        TestSupport.waitFor(() -> main.findViewById(R.id.tmQuestionLayout).getVisibility() == View.VISIBLE);
        assertEquals("1/3", text(main, R.id.tmCounterTxt));
        assertEquals("How many continents are there on Earth?", text(main, R.id.tmQuestionTxt));
        assertEquals("Seven", text(main, R.id.tmOption3Button));

        main.findViewById(R.id.tmOption3Button).performClick();   // right
        assertEquals("2/3", text(main, R.id.tmCounterTxt));
        main.findViewById(R.id.tmOption1Button).performClick();   // wrong
        main.findViewById(R.id.tmOption3Button).performClick();   // right

        // Answering the third question ends the round: 2 right out of 3 gives 20 points earned out
        // of 30, which fits 10 points a question, and every count reaches ScoreActivity as a
        // string.
        Intent score = shadowOf(main).getNextStartedActivity();
        assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
        assertEquals("20", score.getStringExtra("earnedPoints"));
        assertEquals("30", score.getStringExtra("totalPoints"));
        assertEquals("3", score.getStringExtra("allQuestions"));
        assertEquals("2", score.getStringExtra("trueAnswers"));
        assertEquals("General Knowledge", score.getStringExtra("categoryName"));
        assertEquals("1", score.getStringExtra("categoryLevel"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void scoreShowsTheResultAndCreditsTheEarnedPoints() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The player starts at 5 points so that a credit can be told apart from an overwrite: 5
        // plus the 20 earned must give 25.
        TestSupport.newPlayer(app, 5);
        Intent result = new Intent().putExtra("earnedPoints", "20").putExtra("totalPoints", "30")
                .putExtra("allQuestions", "3").putExtra("trueAnswers", "2").putExtra("categoryId", "1")
                .putExtra("categoryName", "General Knowledge").putExtra("categoryLevel", "1");
        ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class, result).setup().get();
        assertEquals("General Knowledge - Level 1", text(score, R.id.scCategoryTxt));
        assertEquals("2 of 3 right answers", text(score, R.id.scAnswersTxt));
        assertEquals("20 / 30 points", text(score, R.id.scPointsTxt));
        // The credit reaches the server only after the screen opens, so the score is polled until
        // it reads 25.
        TestSupport.waitFor(() -> {
            try { return TestSupport.playerScore(app) == 25; } catch (Exception e) { throw new RuntimeException(e); }
        });
        score.findViewById(R.id.scDoneButton).performClick();
        assertTrue(score.isFinishing());
    }

    @Test
    public void testScreenToastsTheStoredValuesAndOpensScoreWithSamples() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String id = TestSupport.newPlayer(app, 0);
        String email = app.getSharedPreferences("userEmail", Context.MODE_PRIVATE).getString("userEmail", "");
        // Stores the value the Test screen reads from prefs MyPrefs, which it then shows as the
        // toast Transaction_Number 2.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putInt("Transaction_Number", 2).commit();

        com.welsario.app.Test screen = Robolectric.buildActivity(com.welsario.app.Test.class).setup().get();
        assertTrue(ShadowToast.showedToast(id));
        assertTrue(ShadowToast.showedToast(email));
        assertTrue(ShadowToast.showedToast("Transaction_Number 2"));

        // Each sample button starts ScoreActivity with its own fixed extras: the first passes 10
        // of 15 points, the second 1 earned point and 1 right answer.
        screen.findViewById(R.id.button1).performClick();
        Intent first = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScoreActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("10", first.getStringExtra("earnedPoints"));
        assertEquals("15", first.getStringExtra("totalPoints"));
        screen.findViewById(R.id.button2).performClick();
        Intent second = shadowOf(screen).getNextStartedActivity();
        assertEquals("1", second.getStringExtra("earnedPoints"));
        assertEquals("1", second.getStringExtra("trueAnswers"));
    }
}
