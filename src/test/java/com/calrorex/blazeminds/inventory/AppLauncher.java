/*
 * Copies the chosen system properties into the app's preferences, then builds DrawerActivity
 * through its full lifecycle and clicks Sync. It runs the main looper for as long as the latest
 * dialog is a ProgressDialog that is still showing. Afterwards it reports the latest toast, any
 * MaterialDialog still showing, the next activity started, and the row count of each app table.
 */
package com.calrorex.blazeminds.inventory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calrorex.blazeminds.inventory.database.PosDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app in Robolectric, its host here. It opens DrawerActivity, stores the -D
 * properties id, endpoint and ping under MY_PREF, taps Sync, runs the main looper until the sync
 * has ended (a minute at most) and prints what a user would see. It asserts nothing.
 * Run with: mvn test -Dtest=AppLauncher -Did=7 -Dendpoint=http://127.0.0.1:8080/larkana/ -Dping="ping -c 1 127.0.0.1"
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor prefs = app.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit();
        // Only properties that are set are written, so an unset one keeps whatever value the
        // preferences already hold.
        for (String key : new String[]{"id", "endpoint", "ping"}) {
            if (System.getProperty(key) != null) {
                prefs.putString(key, System.getProperty(key));
            }
        }
        // commit writes synchronously, so the values are stored before the activity is built.
        prefs.commit();

        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        System.out.println("Opened " + activity.getClass().getSimpleName() + "; tapping Sync");
        activity.findViewById(R.id.sync).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 6000 passes with a 10 ms sleep each give about a minute. The loop ends at once when the
        // latest dialog is not a showing ProgressDialog, for example when the click shows a
        // MaterialDialog and no loader.
        for (int i = 0; i < 6000 && dialog instanceof ProgressDialog && dialog.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The latest dialog is read again because the sync may show a new dialog after the loader.
        dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof MaterialDialog && dialog.isShowing()) {
            MaterialDialog shown = (MaterialDialog) dialog;
            System.out.println("Dialog: " + shown.getTitleView().getText() + " / " + shown.getContentView().getText());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Next activity: " + (next == null ? "none" : next.getComponent().getShortClassName()));
        // getInstance makes sure dbWrite is set even if the sync never opened the database.
        PosDB.getInstance(app);
        // Excludes Android's metadata table and sqlite_sequence, so only the app's own tables are
        // listed.
        Cursor tables = PosDB.dbWrite.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        while (tables.moveToNext()) {
            System.out.println("Rows in " + tables.getString(0) + ": " + DatabaseUtils.queryNumEntries(PosDB.dbWrite, tables.getString(0)));
        }
        tables.close();
    }
}
