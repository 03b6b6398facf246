package com.calrorex.blazeminds.inventory;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.calrorex.blazeminds.inventory.webservice_url.SyncData;

/**
 * The screen the app opens on, and the one SyncData returns to after a sync.
 */
public class DrawerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        findViewById(R.id.sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating SyncData starts the sync. The object is not kept; on success it
                // finishes this activity and starts a new one.
                new SyncData(DrawerActivity.this);
            }
        });
    }
}
