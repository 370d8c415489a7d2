package com.obratra;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import android.support.v4.view.ViewPager;

import com.obratra.im.user.FlashActivity;
import com.obratra.im.user.SigninActivity;
import com.obratra.im.user.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program starts: the app's Application and the launcher screen run, and on a first launch the
 * launcher hands on to the intro pages, and from their last page to sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheIntroPages() throws Exception {
        Activity welcome = AppDriver.launch();
        Activity flash = AppDriver.turn(AppDriver.next(welcome)); // the device turned on the intro pages
        assertTrue(flash instanceof FlashActivity);
        ((ViewPager) flash.findViewById(R.id.pager)).setCurrentItem(2);
        flash.findViewById(R.id.start).performClick();
        assertTrue(AppDriver.next(welcome) instanceof SigninActivity);
    }

    /** The phone-state permission refused: asked again, and once Android no longer asks, the launcher closes. */
    @Test
    public void aRefusedPermissionIsAskedAgainUntilRefusedForGood() throws Exception {
        AppDriver.server();
        Application app = RuntimeEnvironment.getApplication();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        AppDriver.waitFor(() -> shadowOf(welcome).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest first = shadowOf(welcome).getLastRequestedPermission();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        refuse(welcome);
        assertNotSame(first, shadowOf(welcome).getLastRequestedPermission());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        refuse(welcome);
        assertTrue(welcome.isFinishing());
    }

    /** The user's refusal, as Android hands it over: its request is over before the activity hears of it. */
    private static void refuse(Activity activity) {
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
    }
}
