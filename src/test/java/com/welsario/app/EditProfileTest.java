/*
 * Tests EditProfile opened from the user's own Account: saving writes the full name, its lowercase
 * copy, bio, website, avatar and cover to the user on the server, then Account shows them once it
 * resumes. Pictures are chosen by faking the chooser's result with a content Uri whose decoded
 * size Robolectric is told in advance, and the saved files are decoded with ImageIO to check their
 * sizes. A second test checks that a blank full name only shows an alert and saves nothing.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    /**
     * Downloads the user's file in that column and decodes it so its width and height can be
     * compared.
     */
    private static BufferedImage image(ParseUser user, String column) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(user.getParseFile(column).getData()));
    }

    // picks a picture of that size in the chooser
    private static void pick(EditProfile screen, int imageId, String uri, int width, int height) {
        Uri picture = Uri.parse(uri);
        // Robolectric decodes this Uri as a bitmap of the given size, standing in for a real
        // picture.
        ShadowBitmapFactory.provideWidthAndHeightHints(picture, width, height);
        // Tapping the image view starts the chooser; its intent is then answered with RESULT_OK
        // and the Uri.
        screen.findViewById(imageId).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void savedProfileShowsOnTheOwnAccount() throws Exception {
        ParseUser me = TestSupport.newUser("Edit Tester");
        // Extras Account reads to show the logged-in user's own profile.
        Intent open = new Intent().putExtra("uUsername", me.getUsername()).putExtra("isCurrentUser", true);
        ActivityController<Account> accountCtl = Robolectric.buildActivity(Account.class, open).setup();
        Account account = accountCtl.get();
        TextView fullname = account.findViewById(R.id.accFullnameTxt);
        // The full name is filled in once Account's query returns.
        TestSupport.waitFor(() -> "Edit Tester".equals(fullname.getText().toString()));
        ImageView avatar = account.findViewById(R.id.accAvatarButton);
        // The placeholder drawable is kept so the test can tell when the real avatar has replaced
        // it.
        Drawable placeholder = avatar.getDrawable();

        // On the user's own account this button opens EditProfile; its intent is passed on
        // unchanged.
        account.findViewById(R.id.accFollowEditProfileButton).performClick();
        Intent edit = shadowOf(account).getNextStartedActivity();
        EditProfile screen = Robolectric.buildActivity(EditProfile.class, edit).setup().get();
        assertEquals("Edit Tester", ((EditText) screen.findViewById(R.id.epFullnameTxt)).getText().toString());
        // Avatar 40x30 and cover 60x20 differ in size, so a swap between the two columns would
        // fail the size checks.
        pick(screen, R.id.epAvatarImg, "content://welsario.test/avatar", 40, 30);
        pick(screen, R.id.epCoverImg, "content://welsario.test/cover", 60, 20);
        ((EditText) screen.findViewById(R.id.epFullnameTxt)).setText("Edited Name");
        ((EditText) screen.findViewById(R.id.epBioTxt)).setText("My new bio");
        ((EditText) screen.findViewById(R.id.epWebsiteTxt)).setText("https://example.com");
        screen.findViewById(R.id.epSaveButton).performClick();
        // The screen finishes only after saving, so the server reads below see the new values.
        TestSupport.waitFor(screen::isFinishing);

        ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
        assertEquals("Edited Name", saved.getString(Configurations.USER_FULLNAME));
        // The lowercase copy of "Edited Name" is stored alongside it.
        assertEquals("edited name", saved.getString(Configurations.USER_FULLNAME_LOWERCASE));
        assertEquals("My new bio", saved.getString(Configurations.USER_BIO));
        assertEquals("https://example.com", saved.getString(Configurations.USER_WEBSITE));
        // Both files keep the sizes picked above.
        assertEquals(40, image(saved, Configurations.USER_AVATAR).getWidth());
        assertEquals(30, image(saved, Configurations.USER_AVATAR).getHeight());
        assertEquals(60, image(saved, Configurations.USER_COVER).getWidth());
        assertEquals(20, image(saved, Configurations.USER_COVER).getHeight());

        // back on Account: mustReload refreshes it
        accountCtl.pause().stop().start().resume();
        TestSupport.waitFor(() -> "Edited Name".equals(fullname.getText().toString()) && avatar.getDrawable() != placeholder);
        assertEquals("My new bio", ((TextView) account.findViewById(R.id.accBioTxt)).getText().toString());
        assertEquals(View.VISIBLE, account.findViewById(R.id.accWebsiteButton).getVisibility());
        // The reload clears the flag, so it does not reload again on the next resume.
        assertFalse(Configurations.mustReload);
    }

    @Test
    public void anEmptyFullNameOnlyAlerts() throws Exception {
        ParseUser me = TestSupport.newUser("Keep Tester");
        EditProfile screen = Robolectric.buildActivity(EditProfile.class).setup().get();
        ((EditText) screen.findViewById(R.id.epFullnameTxt)).setText(" ");
        screen.findViewById(R.id.epSaveButton).performClick();
        assertEquals("Please type your full name.", TestSupport.latestAlertMessage());
        assertFalse(screen.isFinishing());
        // The server still has the original name, so nothing was saved.
        assertEquals("Keep Tester", ParseUser.getQuery().get(me.getObjectId()).getString(Configurations.USER_FULLNAME));
    }
}
