/*
 * Runs one app start from end to end and prints where it lands instead of asserting. start brings
 * up the backend and a process, then launches whatever activity the package manager reports as the
 * launcher. It moves the main looper clock on 2 s so the splash hands off, launches the intent the
 * splash started and prints the visible texts of that screen. The two helpers hold no state.
 */
package com.tordenor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the start command's example (start.sh). It does the Android host's part under
 * Robolectric: starts the app's process, launches the manifest's launcher activity, lets the
 * splash pass and prints the screen it reaches with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        Backend.startProcess();
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so the run starts from
        // whichever activity that entry names.
        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity screen = launch(shadowOf(splash).getNextStartedActivity());
        // idle() runs the tasks the new screen posted during setup, so its texts are read after
        // they are filled in.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the name in the intent's component. asSubclass throws
        // ClassCastException when that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // isShown is false for a view under any hidden ancestor, so returning here skips the whole
        // hidden subtree.
        if (!view.isShown()) {
            return;
        }
        // Text views with empty text, such as blank edit fields, print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
