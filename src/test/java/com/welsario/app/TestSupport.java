package com.welsario.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Helpers for tests that run the app against the local servers (scripts/start-servers.sh). */
public final class TestSupport {

    private TestSupport() {}

    /** Runs the main looper until the condition holds; Parse, Volley and Glide answer on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) { return; }
            if (System.currentTimeMillis() > end) { fail("condition not met in 20 s"); }
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** A name no earlier run has used. */
    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Signs up a user with the columns SignUp sets, and leaves it logged in. */
    public static ParseUser newUser(String fullName) throws ParseException {
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        String username = unique("u");
        user.setUsername(username);
        user.setPassword("secret1");
        user.setEmail(username + "@example.com");
        user.put(Configurations.USER_FULLNAME, fullName);
        user.put(Configurations.USER_FULLNAME_LOWERCASE, fullName.toLowerCase());
        user.put(Configurations.USER_CAN_GET_PUSH, true);
        for (String column : new String[]{Configurations.USER_FOLLOWED_BY, Configurations.USER_IS_FOLLOWING,
                Configurations.USER_MUTED_BY, Configurations.USER_HAS_BLOCKED, Configurations.USER_REPORTED_BY,
                Configurations.USER_IN_COLLECTIONS}) {
            user.put(column, new ArrayList<String>());
        }
        user.signUp();
        return user;
    }
}
