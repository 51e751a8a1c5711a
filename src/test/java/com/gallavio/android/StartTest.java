/*
 * Walks the program from the launcher through first run and login against the SAPI server stub,
 * and checks which screen the walk ends on: the home screen for a correct password, the login
 * screen for a wrong one. Each test registers its own user on the shared server before walking.
 */
package com.gallavio.android;

import android.app.Activity;

import com.gallavio.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.gallavio.android.AppDriver.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void walksToHome() throws Exception {
        server().createUser("alice", "secret1");
        Activity home = loginToHome("alice", "secret1");
        assertEquals("AndroidMainScreen", home.getClass().getSimpleName());
    }

    @Test public void wrongPasswordShowsLoginError() throws Exception {
        server().createUser("bob", "secret2");
        // After the login click no new activity starts, so loginToHome's wait runs out, its loop
        // ends and the login screen is what it returns.
        Activity a = loginToHome("bob", "wrong");
        assertEquals("AndroidLoginScreen", a.getClass().getSimpleName());
        // The toast text is only printed for the log; nothing asserts on it.
        System.out.println("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
