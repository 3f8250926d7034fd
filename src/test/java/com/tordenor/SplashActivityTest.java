/*
 * Checks where the splash screen hands off. screenAfterSplash builds the splash, moves the main
 * looper clock on in two steps and returns the intent the splash started. Each test then checks
 * which activity that intent names and builds it. The backend is started once for the class, and a
 * new app process is started before each test.
 */
package com.tordenor;

import android.content.Intent;
import android.os.Looper;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J-SPLASH: after the 2 s splash, a logged-out start lands on MainActivity, a logged-in one on HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void startProcess() {
        Backend.startProcess();
    }

    private static Intent screenAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first 1900 ms stop just short of 2000 ms, so nothing may have started yet. The next
        // 100 ms bring the clock to exactly 2000 ms. Together the two steps pin the hand-off to
        // that moment, neither earlier nor later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void loggedOutStartShowsMainActivity() {
        Intent next = screenAfterSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building the target with the splash's own intent shows that the screen can start from
        // it.
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @Test
    public void loggedInStartShowsHomeFeed() throws Exception {
        // Logging in before the splash is built is what makes it pick HomeActivity rather than
        // MainActivity.
        Backend.login("alice");

        Intent next = screenAfterSplash();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof Home_fragment);
    }
}
