/*
 * Drives the app's entry screens under Robolectric against the local servers. It checks the
 * launcher component, the signed-out start state and the shared Configurations values, then the
 * path from the intro slides through Welcome to Intro or Home. Each test sets its own sign-in
 * state first, with ParseUser.logOut or TestSupport.newUser, because the current Parse user
 * carries over between tests and decides where Welcome and Intro send the user. Started screens
 * are read from each activity's shadow queue, where getNextStartedActivity removes the intent it
 * returns.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.parse.ParseUser;
import com.welsario.app.utils.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherIsTheIntroSlidesAndTheAppStartsSignedOutWithPrefsFontsAndHud() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welsario.app");
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());

        // After logging out, the test expects a current user object that has no objectId, so
        // "signed out" here means an unsaved user rather than a null one.
        ParseUser.logOut();
        assertNotNull(ParseUser.getCurrentUser());
        assertNull(ParseUser.getCurrentUser().getObjectId());
        assertNotNull(Configurations.PREFS);
        assertNotNull(Configurations.popBold);
        assertNotNull(Configurations.popRegular);
        assertNotNull(Configurations.imagesForPreviewArray);
        // Called with no HUD showing; the test only needs this call not to throw.
        Configurations.hideHUD();
    }

    @Test
    public void skipOnTheSlidesLeadsASignedOutUserToIntro() {
        ParseUser.logOut();
        IntroActivity slides = Robolectric.buildActivity(IntroActivity.class).setup().get();
        slides.findViewById(R.id.skip).performClick();
        Intent next = shadowOf(slides).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());

        // Welcome is built from the very intent the slides started, so it sees the same extras;
        // with nobody signed in it forwards to Intro.
        Welcome welcome = Robolectric.buildActivity(Welcome.class, next).setup().get();
        assertEquals(Intro.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextOnTheLastSlideLeadsToWelcome() {
        IntroActivity slides = Robolectric.buildActivity(IntroActivity.class).setup().get();
        slides.findViewById(R.id.next).performClick();
        slides.findViewById(R.id.next).performClick();
        slides.findViewById(R.id.done).performClick();
        assertEquals(Welcome.class.getName(), shadowOf(slides).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void welcomeSendsASignedInUserHome() throws Exception {
        TestSupport.newUser("Welcome Tester");
        // newUser leaves a saved user logged in, which makes Welcome go to Home and finish instead
        // of showing Intro.
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(Home.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void introButtonsOpenSignUpLoginAndTermsAndIntroClosesOnceSignedIn() throws Exception {
        ParseUser.logOut();
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        // Each click is checked right after it is made, because getNextStartedActivity pops the
        // oldest queued intent, so the checks must follow the order of the clicks.
        intro.findViewById(R.id.inSignupButt).performClick();
        assertEquals(SignUp.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        intro.findViewById(R.id.inloginButt).performClick();
        assertEquals(Login.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        intro.findViewById(R.id.inTosButt).performClick();
        assertEquals(TermsOfUse.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!intro.isFinishing());

        // A fresh Intro built after newUser is expected to finish during setup, while the earlier
        // one, built signed out, stayed open.
        TestSupport.newUser("Intro Tester");
        assertTrue(Robolectric.buildActivity(Intro.class).setup().get().isFinishing());
    }
}
