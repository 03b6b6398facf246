/*
 * Wraps a single ProgressDialog: showDialog builds and shows a non-cancellable one, and HideLoader
 * dismisses the last one shown.
 */
package com.calrorex.blazeminds.inventory.resources;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The progress dialog shown while a request runs.
 */
public class Loader {
    ProgressDialog dialog;

    public void showDialog(Activity activity) {
        dialog = new ProgressDialog(activity);
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.show();
    }

    public void HideLoader() {
        dialog.dismiss();
    }
}
