/*
 * One Robolectric test: SplashActivity, built with the package's launch intent, is already
 * finishing after setup, and the activity it starts turns out to be GalleryActivity.
 */
package com.pritaza.wavelines.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.pritaza.wavelines.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherForwardsToTheGalleryAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is taken from the package manager so the splash receives the same action and
        // categories a launcher would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertTrue(splash.isFinishing());

        // The started intent is read from the application's shadow and passed to Host.follow, and
        // the resulting activity's class is checked.
        Activity landed = Host.follow(shadowOf(app).getNextStartedActivity());
        assertEquals(GalleryActivity.class, landed.getClass());
    }
}
