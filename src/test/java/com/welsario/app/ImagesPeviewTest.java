/*
 * Robolectric tests that open ImagesPeview from an intent naming either a buzz or a user, and
 * check what it shows: the buzz text with one pager page per stored picture, the GIF view for a
 * gif buzz, or the user's avatar or cover file. Each test first saves its data through Parse, then
 * builds the activity from an intent made by forBuzz or forUser. Loading happens in the
 * background, so the tests poll with TestSupport.waitFor. The static
 * Configurations.imagesForPreviewArray is shared by every preview, so it is reset before each
 * test, and the last test checks that a closed preview leaves no pictures for the next one.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.tmall.ultraviewpager.UltraViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** ImagesPeview (M1, M2) against the local servers. */
@RunWith(RobolectricTestRunner.class)
public class ImagesPeviewTest {

    ParseUser me;

    @Before
    public void signUp() throws Exception {
        // The list is static and outlives activities and tests, so each test starts it empty; the
        // gif test expects it to stay at size 0.
        Configurations.imagesForPreviewArray = new ArrayList<>();
        me = TestSupport.newUser("Picture Poster");
    }

    @Test
    public void m1_picturesOfABuzzPageWithItsText() throws Exception {
        ParseObject buzz = pictureBuzz("Two pictures from the trip to the lake", 2);

        // setup() runs create, start and resume, so the activity has begun its loads by the time
        // get() returns.
        ImagesPeview preview = Robolectric.buildActivity(ImagesPeview.class, forBuzz(buzz)).setup().get();
        TestSupport.waitFor(() -> preview.buzzTxt.length() > 0); // the buzz is fetched in the background
        assertEquals("Two pictures from the trip to the lake", preview.buzzTxt.getText().toString());
        ViewPager pager = pager(preview);
        // Two pictures were saved, so the adapter must report exactly 2 pages; it may still be
        // unset while the fetch runs, hence the null check.
        TestSupport.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // ViewPager adds page views only after layout, so the test waits for child 0 before
        // reading its image.
        TestSupport.waitFor(() -> pager.getChildCount() > 0);
        // The page holds a decoded bitmap rather than some other kind of drawable.
        assertTrue(((ImageView) pager.getChildAt(0).findViewById(R.id.cphImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, preview.gifImg.getVisibility());

        preview.dismissButt.performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void m1_aGifBuzzShowsItsGif() throws Exception {
        // A gif buzz has no imageN fields, only the file type, a gif name and the media flag.
        ParseObject buzz = TestSupport.unsavedBuzz("A GIF says more than words can tell", new ArrayList<>());
        buzz.put(Configurations.BUZZ_FILE_TYPE, "gif");
        buzz.put(Configurations.BUZZ_GIF_NAME, "gif4");
        buzz.put(Configurations.BUZZ_HAS_MEDIA, true);
        buzz.save();

        ImagesPeview preview = Robolectric.buildActivity(ImagesPeview.class, forBuzz(buzz)).setup().get();
        TestSupport.waitFor(() -> preview.gifImg.getDrawable() != null);
        assertEquals(View.VISIBLE, preview.gifImg.getVisibility());
        assertEquals(0, Configurations.imagesForPreviewArray.size());
    }

    @Test
    public void m2_avatarOrCoverOfAUser() throws Exception {
        // The two files differ in width, so the test can tell which one is shown: 64 for the
        // avatar and 300 for the cover.
        me.put(Configurations.USER_AVATAR, new ParseFile("avatar.jpg", PostBuzzTest.jpeg(64, 64)));
        me.put(Configurations.USER_COVER, new ParseFile("cover.jpg", PostBuzzTest.jpeg(300, 100)));
        me.save();

        ActivityController<ImagesPeview> avatar = Robolectric.buildActivity(ImagesPeview.class, forUser(me, true)).setup();
        ViewPager avatarPager = pager(avatar.get());
        // A user preview has exactly one page.
        TestSupport.waitFor(() -> avatarPager.getChildCount() == 1);
        assertEquals(64, pageBitmapWidth(avatarPager));
        assertEquals("", avatar.get().buzzTxt.getText().toString());
        // The avatar preview goes through pause, stop and destroy, so the cover preview opens only
        // after it has closed.
        avatar.pause().stop().destroy();

        ImagesPeview cover = Robolectric.buildActivity(ImagesPeview.class, forUser(me, false)).setup().get();
        ViewPager coverPager = pager(cover);
        TestSupport.waitFor(() -> coverPager.getChildCount() == 1);
        assertEquals(300, pageBitmapWidth(coverPager));
    }

    @Test
    public void closingAPreviewForgetsItsPicturesSoTheNextShowsOnlyItsOwn() throws Exception {
        // The first buzz has three pictures and the second has one, so any leftover from the first
        // would make the later count differ from 1.
        ParseObject first = pictureBuzz("Three pictures of the same sunset, sorry", 3);
        ParseObject second = pictureBuzz("Just one picture of the cat on the roof", 1);

        ActivityController<ImagesPeview> controller = Robolectric.buildActivity(ImagesPeview.class, forBuzz(first)).setup();
        TestSupport.waitFor(() -> pager(controller.get()).getAdapter() != null && pager(controller.get()).getAdapter().getCount() == 3);
        // Closing the first preview is the step that must empty the shared list.
        controller.pause().stop().destroy();

        ImagesPeview preview = Robolectric.buildActivity(ImagesPeview.class, forBuzz(second)).setup().get();
        ViewPager pager = pager(preview);
        TestSupport.waitFor(() -> pager.getAdapter() != null);
        assertEquals(1, pager.getAdapter().getCount());
    }

    ParseObject pictureBuzz(String text, int pictures) throws Exception {
        ParseObject buzz = TestSupport.unsavedBuzz(text, new ArrayList<>());
        for (int i = 1; i <= pictures; i++) {
            // Picture i is a JPEG 40*i pixels wide and 30 high, so three pictures are 40, 80 and
            // 120 wide.
            buzz.put("image" + i, new ParseFile("image.jpg", PostBuzzTest.jpeg(40 * i, 30)));
        }
        // BUZZ_IMAGES holds how many imageN fields were filled.
        buzz.put(Configurations.BUZZ_IMAGES, pictures);
        buzz.put(Configurations.BUZZ_FILE_TYPE, "image");
        buzz.put(Configurations.BUZZ_HAS_MEDIA, true);
        // The save is synchronous, so the object id exists before forBuzz reads it.
        buzz.save();
        return buzz;
    }

    static Intent forBuzz(ParseObject buzz) {
        return new Intent(RuntimeEnvironment.getApplication(), ImagesPeview.class).putExtra("buzzObjectID", buzz.getObjectId());
    }

    /**
     * isAvatarImg chooses the avatar (true) or the cover (false).
     */
    static Intent forUser(ParseUser user, boolean isAvatarImg) {
        return new Intent(RuntimeEnvironment.getApplication(), ImagesPeview.class)
                .putExtra("userObjectID", user.getObjectId()).putExtra("isAvatarImg", isAvatarImg);
    }

    static ViewPager pager(ImagesPeview preview) {
        // UltraViewPager wraps a ViewPager, and the tests read the pages through that inner pager.
        return ((UltraViewPager) preview.findViewById(R.id.ultra_viewpager)).getViewPager();
    }

    static int pageBitmapWidth(ViewPager pager) {
        ImageView image = pager.getChildAt(0).findViewById(R.id.cphImage);
        // Throws ClassCastException if the first page does not hold a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }
}
