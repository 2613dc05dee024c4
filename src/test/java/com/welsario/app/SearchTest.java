/*
 * These Robolectric tests cover the search screen. Text starting with @ searches people by name,
 * other text counts buzzes containing the word, and results appear in a list or in a no-results
 * layout. search types into the bar, fires the keyboard's search action and waits for the shared
 * progress HUD to hide. rows renders each adapter row as "title / subtitle". The tests check what
 * is left out (yourself, users you reported, drafts, muted buzzes), where taps lead, and that
 * cancel clears everything.
 */
package com.welsario.app;

import static com.welsario.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Types text in the search bar and presses the keyboard's search key. */
    static void search(Search s, String text) {
        EditText bar = s.findViewById(R.id.sSearchEditText);
        bar.setText(text);
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A hidden HUD marks the end of the query, so the list can be read straight after.
        waitFor(() -> !Configurations.hud.isShowing());
    }

    static ListView list(Search s) { return s.findViewById(R.id.sSearchListView); }

    /** Title and subtitle of each row. */
    static List<String> rows(Search s) {
        List<String> rows = new ArrayList<>();
        ListView list = list(s);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter, so they are read without layout or
            // scrolling.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.csTitleTxt)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.csSubtitleTxt)).getText());
        }
        return rows;
    }

    static void tapRow(Search s, int i) {
        ListView list = list(s);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void peopleSearchFindsNamesStartingWithTheTextButNotMeOrThoseIReported() throws Exception {
        String name = unique("Zed");
        ParseUser b = newUser(name + " Alpha");
        ParseUser c = newUser(name + " Beta");
        ParseUser me = newUser(name + " Me");
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", c.getObjectId());
        // The reportUser cloud function marks c as reported by me, so c must drop out of my
        // results.
        params.put("reportedBy", ids(me.getObjectId()));
        ParseCloud.callFunction("reportUser", params);

        Search s = Robolectric.buildActivity(Search.class).setup().get();
        // The query is uppercased yet still matches, and only Alpha remains: Me is the signed-in
        // user and Beta was reported by me.
        search(s, "@" + name.toUpperCase());
        assertEquals(View.VISIBLE, list(s).getVisibility());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.sNoResultsLayout).getVisibility());
        List<String> expected = new ArrayList<>();
        expected.add(name + " Alpha / @" + b.getUsername());
        assertEquals(expected, rows(s));
    }

    @Test
    public void peopleSearchForAnUnknownNameShowsNoResults() throws Exception {
        newUser("Ann Searcher");
        Search s = Robolectric.buildActivity(Search.class).setup().get();
        search(s, "@" + unique("nobody"));
        assertEquals(View.VISIBLE, s.findViewById(R.id.sNoResultsLayout).getVisibility());
        assertEquals(View.INVISIBLE, list(s).getVisibility());
    }

    @Test
    public void wordSearchCountsTheBuzzesHoldingTheWord() throws Exception {
        String word = unique("w");
        newUser("Bea Words");
        newBuzz("hello " + word + " one", new ArrayList<>());
        newBuzz(word + ", two", new ArrayList<>());
        ParseObject draft = unsavedBuzz(word + " draft", new ArrayList<>());
        draft.put(Configurations.BUZZ_IS_DRAFT, true);
        // The draft is saved with the draft flag set, so it must not be counted.
        draft.save();
        ParseObject muted = newBuzz(word + " muted", new ArrayList<>());
        ParseUser me = newUser("Ann Words");
        // The buzz is muted by the signed-in user, so it is left out too.
        muted.put(Configurations.BUZZ_MUTED_BY, ids(me.getObjectId()));
        muted.save();

        Search s = Robolectric.buildActivity(Search.class).setup().get();
        search(s, word);
        List<String> expected = new ArrayList<>();
        // Only "hello <word> one" and "<word>, two" count, so the word still matches with a comma
        // after it, and the subtitle gives the count as "2 Skrawlls".
        expected.add(word + " / 2 Skrawlls");
        assertEquals(expected, rows(s));

        // An unknown word switches the screen to the no-results layout.
        search(s, unique("nowhereword"));
        assertEquals(View.VISIBLE, s.findViewById(R.id.sNoResultsLayout).getVisibility());
    }

    @Test
    public void tapsOpenTheResultsOrTheProfileAndCancelClears() throws Exception {
        String name = unique("Tap");
        // The lowercased unique name serves both as the buzz word and, with @ in front, as the
        // people query.
        String word = name.toLowerCase();
        ParseUser b = newUser(name + " Person");
        newBuzz("about " + word, new ArrayList<>());
        newUser("Ann Tapper");

        Search s = Robolectric.buildActivity(Search.class).setup().get();
        search(s, word);
        // A word-result row opens SearchesScreen with the searched word as searchStr.
        tapRow(s, 0);
        Intent results = shadowOf(s).getNextStartedActivity();
        assertEquals(SearchesScreen.class.getName(), results.getComponent().getClassName());
        assertEquals(word, results.getStringExtra("searchStr"));

        search(s, "@" + word);
        tapRow(s, 0);
        Intent account = shadowOf(s).getNextStartedActivity();
        assertEquals(Account.class.getName(), account.getComponent().getClassName());
        assertEquals(b.getUsername(), account.getStringExtra("uUsername"));
        // The default here is true, so this passes only if Account got isCurrentUser set to false.
        assertFalse(account.getBooleanExtra("isCurrentUser", true));

        assertEquals(View.VISIBLE, s.findViewById(R.id.sCancelButton).getVisibility());
        list(s).fling(2000); // the list still coasts at the tap
        s.findViewById(R.id.sCancelButton).performClick();
        // Idling the main looper runs the work that the cancel tap posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) s.findViewById(R.id.sSearchEditText)).getText().toString());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.sCancelButton).getVisibility());
        // Cancel empties the bar, hides itself and leaves the list with no rows.
        assertEquals(0, list(s).getAdapter().getCount());
    }
}
