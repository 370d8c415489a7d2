/*
 * Prints each screen a first launch reaches and asserts nothing; it fails only if a screen never
 * starts the next within waitFor's 30 s.
 */
package com.obratra;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the program under Robolectric as Android would — the stand-in server, the app's own
 * Application, the launcher activity — goes through the intro pages of a first launch as a user does, and
 * prints the visible texts of the screen it reaches. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity welcome = AppDriver.launch();
        Activity flash = AppDriver.next(welcome);
        System.out.println("== " + flash.getClass().getSimpleName() + ": 3 intro pages ==");
        ((ViewPager) flash.findViewById(R.id.pager)).setCurrentItem(2);
        flash.findViewById(R.id.start).performClick();
        // Asked of welcome: next reads the start record shared by the app's activities.
        Activity screen = AppDriver.next(welcome);
        System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + AppDriver.texts(screen));
    }
}
