/*
 * Tests SyncData against a TestBackend. Before each test it seeds one device-written inner sample,
 * one truck record and one multiple-bag row, then taps Sync through DrawerActivity and waits for
 * the loader to close. Success "1" is checked for the pushed body, the refilled tables, last_sync,
 * the toast and the restart. Success "0", a missing key, a bad number and an unreachable server
 * must each leave the seeded rows in place. With no connection, a toast and a dialog appear and no
 * request is made.
 */
package com.calrorex.blazeminds.inventory.webservice_url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrorex.blazeminds.inventory.DrawerActivity;
import com.calrorex.blazeminds.inventory.R;
import com.calrorex.blazeminds.inventory.database.PosDB;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncDataTest {
    /**
     * The single quotes become double quotes after the literal is built. Each array holds one row,
     * so each refilled table should end with one row. The null comments and broken fields exercise
     * the defaults checked later.
     */
    private static final String REPLY = ("{'success':'1','values_truck':[{'cid':'11','truck_no':'TN-11','status':'1',"
            + "'warehouse':'2','galaa':'3','location_type':'4','comments':null,'datetime':'2026-12-11 09:00',"
            + "'search_id':'S11','broken':null,'moisture':'12','loaded_bags':'40','commodity':'rice','qc_remarks':'fine'}],"
            + "'values_takenby':[{'bid':'2','bname':'Ali'}],'values_innersample':[{'sample_id':'8','ticket_id':'11',"
            + "'datetime':'2026-12-11 10:00','notes':'dry','taken_by':'2'}],'values_status':[{'iid':'1','iname':'In'}],"
            + "'values_warehouse':[{'iid':'2','iname':'North'}],'values_galaa':[{'iid':'3','iname':'G1','warehouse_id':'2'}],"
            + "'values_location':[{'iid':'4','iname':'Yard'}],'values_bagtype':[{'iid':'5','iname':'Jute'}],"
            + "'values_bagpacking':[{'iid':'6','iname':'50kg'}],'dashboard_refresh':'30','background_refresh':'60',"
            + "'net_oid':'1','idChkAnd':'1','idChk':'1','update_date':'2026-12-12 10:00:00'}").replace('\'', '"');

    private PosDB posDB;
    private TestBackend backend;
    private DrawerActivity activity;

    @Before
    public void seedLocalRecords() throws Exception {
        // Clearing the private singleton makes getInstance build a new helper for this test's
        // application, which also reassigns dbWrite.
        Field instance = PosDB.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        posDB = PosDB.getInstance(RuntimeEnvironment.getApplication());
        // is_write 1 makes getInnerSample return this row, so the sync pushes it.
        posDB.createInnerSample(5, 7, "2026-12-10 08:00", "wet", 2, 1);
        posDB.createTruckRecieved(9, "TN-9", 1, 2, 3, 4, "late", "2026-12-10 08:30", "S9", "0", "14", "20", "wheat", "ok");
        // createTruckRecieved leaves tr_hr_comments and tr_condition NULL, so they are set here to
        // show where those columns land in truck_val.
        PosDB.dbWrite.execSQL("UPDATE truck_recieved SET tr_hr_comments = ?, tr_condition = ?", new Object[]{"seen", "good"});
        PosDB.dbWrite.execSQL("INSERT INTO multiple_bag VALUES (?, ?, ?, ?, ?)", new Object[]{9, "jute", "50kg", "20", "dry"});
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * The sync reads id, endpoint and ping from MY_PREF; commit stores them before the activity is
     * built.
     */
    private void tapSync(String endpoint, String ping) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit()
                .putString("id", "7").putString("endpoint", endpoint).putString("ping", ping).commit();
        activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        activity.findViewById(R.id.sync).performClick();
    }

    /**
     * Taps Sync against the endpoint and waits for the loader to be hidden; returns the loader.
     */
    private Dialog sync(String endpoint) throws Exception {
        tapSync(endpoint, "ping -c 1 127.0.0.1");
        Dialog loader = ShadowDialog.getLatestDialog();
        // The loader is captured before waiting. The wait gives up after ten seconds, so each
        // caller asserts that the loader is hidden.
        TestBackend.idleUntil(() -> !loader.isShowing());
        return loader;
    }

    /**
     * These are the seeded values, so they prove a failed sync deleted and refilled nothing.
     */
    private void assertLocalDataUntouched() {
        assertEquals(1, posDB.getInnerSample().size());
        assertEquals("9", posDB.getTruckRecieved().get(0).get("tr_id"));
        assertEquals(1, posDB.getAllMultipleBagItem().size());
    }

    @Test
    public void successOnePushesLocalRecordsAndRefillsTheTablesFromTheReply() throws Exception {
        backend = new TestBackend(REPLY);
        assertFalse(sync(backend.endpoint()).isShowing());

        // Each field is followed by "@@" and each record ends with "##". The seeded truck's NULL
        // columns are sent as the text null. The inner sample goes in the order id, ticket, notes,
        // taken_by, datetime: 5@@7@@wet@@2@@2026-12-10 08:00@@.
        assertEquals("/larkana/sync_everything.php?emp_id=7"
                + "&truck_val=9@@seen@@null@@null@@null@@null@@null@@null@@null@@null@@null@@null@@3@@4@@good@@##"
                + "&innersample_val=5@@7@@wet@@2@@2026-12-10 08:00@@##"
                + "&multiple_bag_values=9@@jute@@50kg@@20@@dry@@##", backend.posted.get(0));
        HashMap<String, String> truck = posDB.getTruckRecieved().get(0);
        assertEquals(1, posDB.getTruckRecieved().size());
        // The seeded truck 9 is gone and the reply's truck 11 replaces it. Its null broken is
        // stored as "0" and its null comments as "N/A".
        assertEquals("11", truck.get("tr_id"));
        assertEquals("0", truck.get("tr_broken"));
        assertEquals("N/A", truck.get("tr_comments"));
        assertEquals("12", truck.get("tr_moisture"));
        // inner_sample still holds one row, from the reply, as the next loop shows; getInnerSample
        // is empty because that row was not stored with is_write 1.
        assertTrue(posDB.getInnerSample().isEmpty());
        for (String table : new String[]{"inner_sample", "taken_by", "status", "warehouse", "gala", "location", "bag_type", "bag_packing"}) {
            assertEquals(table, 1, DatabaseUtils.queryNumEntries(PosDB.dbWrite, table));
        }
        // The reply has no multiple-bag array, so the seeded row is deleted and nothing replaces
        // it.
        assertTrue(posDB.getAllMultipleBagItem().isEmpty());
        assertEquals("2026-12-12 10:00:00", DatabaseUtils.stringForQuery(PosDB.dbWrite,
                "SELECT last_sync FROM mob_user WHERE emp_id = ?", new String[]{"7"}));
        assertEquals("Data Synced", ShadowToast.getTextOfLatestToast());
        // On success the activity finishes and starts DrawerActivity again with
        // FLAG_ACTIVITY_CLEAR_TOP as its only flag.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
    }

    @Test
    public void successZeroLeavesLocalDataAlone() throws Exception {
        backend = new TestBackend("{\"success\":\"0\"}");
        assertFalse(sync(backend.endpoint()).isShowing());

        assertLocalDataUntouched();
        // Success "0" hides the loader without any toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void replyWithAKeyMissingShowsJsonExceptionAndLeavesLocalDataAlone() throws Exception {
        // Removing idChk makes the reply incomplete, and local data survives, so no table is wiped
        // before the missing key is hit.
        backend = new TestBackend(REPLY.replace("\"idChk\":\"1\",", ""));
        assertFalse(sync(backend.endpoint()).isShowing());

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Json Exception"));
        assertLocalDataUntouched();
    }

    @Test
    public void badRowHidesTheLoaderWithTheErrorAndKeepsLocalData() throws Exception {
        // "x" cannot be parsed as a number; the exception's name reaches the toast and the seeded
        // rows stay.
        backend = new TestBackend(REPLY.replace("\"cid\":\"11\"", "\"cid\":\"x\""));
        assertFalse(sync(backend.endpoint()).isShowing());

        assertTrue(ShadowToast.getTextOfLatestToast().contains("NumberFormatException"));
        assertLocalDataUntouched();
    }

    @Test
    public void unreachableBackendShowsTheError() throws Exception {
        // Starting and then stopping a server yields a port that no longer listens, so the request
        // fails to connect.
        TestBackend closed = new TestBackend("");
        String endpoint = closed.endpoint();
        closed.stop();
        assertFalse(sync(endpoint).isShowing());

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("retrofit.RetrofitError"));
        assertLocalDataUntouched();
    }

    @Test
    public void noConnectionShowsTheToastAndADialogThatOkDismisses() {
        // The endpoint is empty because a failed connectivity check is expected to stop the sync
        // before any request or loader.
        tapSync("", "ping -Z");

        assertEquals("No Internet Connection ", ShadowToast.getTextOfLatestToast());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sorry", dialog.getTitleView().getText().toString());
        assertEquals("Please Check Your Internet Connection", dialog.getContentView().getText().toString());
        // The content text must be white.
        assertEquals(Color.WHITE, dialog.getContentView().getCurrentTextColor());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        // Once the activity is finishing, a new SyncData must not show another dialog, so the
        // latest dialog is still the one already dismissed.
        activity.finish();
        new SyncData(activity);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
