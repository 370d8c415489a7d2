package com.obratra;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the program under Robolectric as Android would — the stand-in server, the app's own
 * Application, the launcher activity — and prints the visible texts of the screen it reaches.
 * Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity screen = AppDriver.next(AppDriver.launch());
        System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + AppDriver.texts(screen));
    }
}
