/*
 * Checks that the manifest's launch intent resolves to DrawerActivity, and that tapping Sync with
 * a ping command that fails produces the no-connection toast.
 */
package com.calrorex.blazeminds.inventory;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {
    @Test
    public void launcherOpensDrawerActivityWhoseSyncButtonRunsTheSync() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DrawerActivity.class.getName(), launch.getComponent().getClassName());
        // commit stores the ping command before the activity is built.
        app.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putString("ping", "ping -Z").commit();

        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, launch).setup().get();
        activity.findViewById(R.id.sync).performClick();

        // The expected text has a trailing space, and assertEquals needs an exact match.
        assertEquals("No Internet Connection ", ShadowToast.getTextOfLatestToast());
    }
}
