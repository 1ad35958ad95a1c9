/*
 * Runs the example activity under Robolectric against the local SdkServer and checks that init
 * leads to a started MSActivity showing view 101 with a visible login button. Init and login
 * finish asynchronously, so the test polls: every 10 ms for up to 10 seconds it idles the main
 * looper and looks for a started activity. The server is stopped in finally, so a failed assertion
 * does not leave it running.
 */
package com.syrelia.example;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.syrelia.sdk.view.MSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example game under Robolectric with the SDK's server stand-in running: the game's
 * listener prints each callback, and this prints when the login screen is up.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void startsTheGameUpToTheLoginScreen() throws Exception {
        SdkServer.start();
        try {
            System.out.println("server stand-in up; starting " + ExampleGameActivity.class.getSimpleName());
            // setup() drives create, start and resume, so the SDK's onCreate, AppInit and MFInit
            // all run here.
            ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
            Intent loginScreen = null;
            for (long end = System.currentTimeMillis() + 10_000; loginScreen == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                loginScreen = shadowOf(game.get()).getNextStartedActivity();
            }
            assertNotNull("the login screen was not started", loginScreen);
            assertEquals(MSActivity.class.getName(), loginScreen.getComponent().getClassName());
            // Extra "V" picks the screen MSActivity shows; -1 means the extra was missing, which
            // fails the check.
            assertEquals(101, loginScreen.getIntExtra("V", -1));
            MSActivity screen = Robolectric.buildActivity(MSActivity.class, loginScreen).setup().get();
            // The button id is looked up by name at runtime, as the SDK's own views look up their
            // resources.
            View login = screen.findViewById(screen.getResources().getIdentifier("login", "id", screen.getPackageName()));
            assertTrue(login.isShown());
            System.out.println("login screen is up: MSActivity view 101 with its login button shown");
            // Runs the rest of the lifecycle so the SDK's onPause and onDestroy are also reached.
            game.pause().stop().destroy();
        } finally {
            SdkServer.stop();
        }
    }
}
