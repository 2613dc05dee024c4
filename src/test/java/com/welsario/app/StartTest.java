package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.parse.ParseUser;
import com.welsario.app.utils.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void skipOnTheSlidesLeadsASignedOutUserToIntro() {
        ParseUser.logOut();
        IntroActivity slides = Robolectric.buildActivity(IntroActivity.class).setup().get();
        slides.findViewById(R.id.skip).performClick();
        Intent next = shadowOf(slides).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());

        Welcome welcome = Robolectric.buildActivity(Welcome.class, next).setup().get();
        assertEquals(Intro.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
