package com.calrorex.blazeminds.inventory.webservice_url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrorex.blazeminds.inventory.DrawerActivity;
import com.calrorex.blazeminds.inventory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncDataTest {
    private DrawerActivity activity;

    private void tapSync(String endpoint, String ping) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit()
                .putString("id", "7").putString("endpoint", endpoint).putString("ping", ping).commit();
        activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        activity.findViewById(R.id.sync).performClick();
    }

    @Test
    public void noConnectionShowsTheToastAndADialogThatOkDismisses() {
        tapSync("", "ping -Z");

        assertEquals("No Internet Connection ", ShadowToast.getTextOfLatestToast());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sorry", dialog.getTitleView().getText().toString());
        assertEquals("Please Check Your Internet Connection", dialog.getContentView().getText().toString());
        assertEquals(Color.WHITE, dialog.getContentView().getCurrentTextColor());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        activity.finish();
        new SyncData(activity);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
