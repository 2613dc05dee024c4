/*
 * Tests GifsList, a grid with one cell per GIF whose items are names like "gif5". Tapping a cell
 * writes "gif" and its name to the static Configurations fields and finishes the screen; the
 * dismiss button finishes without writing either field.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GifsList (M4). */
@RunWith(RobolectricTestRunner.class)
public class GifsListTest {

    @Before
    public void reset() {
        // Cleared first so the empty values checked when closing can only come from GifsList
        // writing nothing.
        Configurations.fileType = "";
        Configurations.gifName = "";
    }

    @Test
    public void m4_gridShowsEveryGifAndATapPicksIt() {
        GifsList gifs = Robolectric.buildActivity(GifsList.class).setup().get();
        assertEquals(Configurations.NUMBER_OF_GIFS, gifs.gifsGridView.getAdapter().getCount());
        // Only cells the grid has laid out exist as children, so only those are checked for a
        // drawable.
        for (int i = 0; i < gifs.gifsGridView.getChildCount(); i++) {
            assertNotNull(((ImageView) gifs.gifsGridView.getChildAt(i).findViewById(R.id.glGifImg)).getDrawable());
        }
        assertEquals("gif5", gifs.gifsGridView.getAdapter().getItem(5));

        // Clicking position 5 is expected to pick the item named "gif5".
        shadowOf(gifs.gifsGridView).performItemClick(5);
        assertEquals("gif", Configurations.fileType);
        assertEquals("gif5", Configurations.gifName);
        assertTrue(gifs.isFinishing());
    }

    @Test
    public void closingPicksNothing() {
        GifsList gifs = Robolectric.buildActivity(GifsList.class).setup().get();
        gifs.dismissButton.performClick();
        assertTrue(gifs.isFinishing());
        assertEquals("", Configurations.fileType);
        assertEquals("", Configurations.gifName);
    }
}
