/*
 * Checks only the first hand-off: launch brings up the launcher, next waits up to 30 s for the
 * activity it starts, and that activity's class is asserted.
 */
package com.obratra;

import static org.junit.Assert.assertTrue;

import com.obratra.im.user.FlashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program starts: the app's Application and the launcher screen run, and on a first launch the
 * launcher hands on to the intro pages.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheIntroPages() throws Exception {
        assertTrue(AppDriver.next(AppDriver.launch()) instanceof FlashActivity);
    }
}
