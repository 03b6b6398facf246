/*
 * Runs a full two-way sync as soon as it is constructed. The constructor reads the employee id,
 * backend endpoint and ping command from the MY_PREF preferences, then runs the ping to check
 * connectivity. It flattens the locally stored inner samples, received trucks and multiple-bag
 * rows into three delimited strings with GetValues and passes them to SyncEverything. That method
 * posts them through RetrofitWebService.sync_everything; on a success reply it replaces the local
 * tables with the server's lists, hides the loader and restarts DrawerActivity. Without
 * connectivity the constructor shows a toast and NoInternetDialog instead.
 */
package com.calrorex.blazeminds.inventory.webservice_url;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrorex.blazeminds.inventory.DrawerActivity;
import com.calrorex.blazeminds.inventory.R;
import com.calrorex.blazeminds.inventory.database.PosDB;
import com.calrorex.blazeminds.inventory.resources.Loader;
import com.calrorex.blazeminds.inventory.resources.retrofit.RetrofitWebService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SyncData {
    /**
     * Activity used for preferences, the database, toasts and dialogs, and finished after a
     * successful sync so that DrawerActivity can be started in its place.
     */
    Activity ctx;
    /**
     * Sent as emp_id and used to key the last-sync and refresh updates; it is an empty string when
     * no id is stored.
     */
    String empID;
    /**
     * Base URL for the RestAdapter, read once here, so a changed preference only takes effect for
     * a new SyncData.
     */
    String endpoint;
    String ping;

    /**
     * Does all the work, so there is nothing to call after construction. The network check starts
     * the ping process and waits for it on the calling thread, so construction blocks until the
     * ping exits.
     */
    public SyncData(final Activity ctx) {
        this.ctx = ctx;
        SharedPreferences gateInLogIn = ctx.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE);
        empID = gateInLogIn.getString("id", "");
        // The backend and the command that checks the connection can be pointed elsewhere.
        endpoint = gateInLogIn.getString("endpoint", "https://pos-backend.example/larkana/");
        ping = gateInLogIn.getString("ping", "/system/bin/ping -c 1 8.8.8.8");
        // This one Loader is shown here and handed to the callback, which hides it on result 0 or
        // 1, on each caught exception and in failure.
        final Loader ldr = new Loader();
        if (networkAvailable()) {
            ldr.showDialog(ctx);
            PosDB posDB = PosDB.getInstance(ctx);
            ArrayList<HashMap<String, String>> InnerSample = posDB.getInnerSample();
            ArrayList<HashMap<String, String>> HrDetails = posDB.getTruckRecieved();
            ArrayList<HashMap<String, String>> MultipleBagData = posDB.getAllMultipleBagItem();

            // Each record becomes one GetValues group; with no rows the string stays empty and is
            // still sent. Example: rows (1, 7, ok, 3, t1) and (2, 8, ok, 4, t2) give
            // 1@@7@@ok@@3@@t1@@##2@@8@@ok@@4@@t2@@##.
            String innerVal = "";
            for (int i = 0; i < InnerSample.size(); i++) {
                HashMap<String, String> content = InnerSample.get(i);
                innerVal = innerVal + GetValues(content.get("is_id"), content.get("is_ticket_id"), content.get("is_notes"),
                        content.get("is_taken_by"), content.get("is_datetime"));
            }

            String truckVal = "";
            for (int i = 0; i < HrDetails.size(); i++) {
                HashMap<String, String> content = HrDetails.get(i);
                // The string carries no column names, so each value is identified only by its
                // position in this argument list, and a key missing from the map is sent as the
                // text null.
                truckVal = truckVal + GetValues(content.get("tr_id"), content.get("tr_hr_comments"), content.get("tr_hr_datetime"),
                        content.get("tr_hr_done"), content.get("tr_cu_comments"), content.get("tr_cu_datetime"),
                        content.get("tr_cu_done"), content.get("tr_bag_type"), content.get("tr_bag_packing"),
                        content.get("tr_filling_bags"), content.get("tr_total_bags"), content.get("tr_amanat"),
                        content.get("tr_gala_id"), content.get("tr_location_id"), content.get("tr_condition"));
            }

            String multipleBagVal = "";
            for (int i = 0; i < MultipleBagData.size(); i++) {
                HashMap<String, String> content = MultipleBagData.get(i);
                multipleBagVal = multipleBagVal + GetValues(content.get("multiple_bag_truck_id"), content.get("multiple_bag_type"), content.get("multiple_bag_packing"),
                        content.get("multiple_bag_total"), content.get("multiple_bag_conditon"));
            }

            // The lists are fully encoded by now, so clearing them only drops the in-memory
            // copies; the database rows are deleted later, and only after the server reports
            // success.
            InnerSample.clear();
            HrDetails.clear();
            MultipleBagData.clear();
            Log.d("Inner Sample Vals", innerVal + "  ");
            Log.d("Truck Recieved Vals", truckVal + "  ");

            // Argument order follows the interface: truck values go out as truck_val and inner
            // samples as innersample_val.
            SyncEverything(ldr, empID, truckVal, innerVal, multipleBagVal);
        } else {
            Toast.makeText(ctx, "No Internet Connection ", Toast.LENGTH_SHORT).show();
            NoInternetDialog(ctx);
        }

    }

    /**
     * Posts the three encoded strings asynchronously, and the outcome is handled only in the
     * callback. A new RestAdapter is built for each call from the endpoint field. Retrofit 1 on
     * Android delivers callbacks on the main thread, which is what lets them show toasts and
     * switch activities.
     */
    private void SyncEverything(final Loader ldr, String empID, String truckVal,
                                String innerVal, String multipleBagVal) {
        new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .build()
                .create(RetrofitWebService.class)
                .sync_everything(empID, truckVal, innerVal, multipleBagVal, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response rawResponse) {
                        PosDB posDB = PosDB.getInstance(ctx);

                        try {
                            // Only the first line of the body is read, so the whole JSON reply has
                            // to arrive on a single line.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                            String resp = reader.readLine();

                            JSONObject jsonObj = new JSONObject(resp);                          // Inserting Json in Object
                            Log.d("Prof", "OUT");
                            if (jsonObj.getString(Url_Links.KEY_SUCCESS) != null) {
                                String res = jsonObj.getString(Url_Links.KEY_SUCCESS);
                                Log.d("Prof", "res Val " + res);

                                // A success value of 1 triggers the refresh and 0 only hides the
                                // loader. A non-numeric value throws NumberFormatException, which
                                // the generic catch below handles.
                                if (Integer.parseInt(res) == 1) {
                                    // All arrays and scalar fields are read before anything is
                                    // deleted. A reply that lacks any of these keys therefore
                                    // fails with JSONException while the local data is still
                                    // intact.
                                    JSONArray truckArr = jsonObj.getJSONArray("values_truck");
                                    JSONArray takenBy = jsonObj.getJSONArray("values_takenby");
                                    JSONArray innerArr = jsonObj.getJSONArray("values_innersample");
                                    JSONArray statusArr = jsonObj.getJSONArray("values_status");
                                    JSONArray warehouseArr = jsonObj.getJSONArray("values_warehouse");
                                    JSONArray galaArr = jsonObj.getJSONArray("values_galaa");
                                    JSONArray locationArr = jsonObj.getJSONArray("values_location");
                                    JSONArray bagTypeArr = jsonObj.getJSONArray("values_bagtype");
                                    JSONArray bagPackingArr = jsonObj.getJSONArray("values_bagpacking");

                                    String dashboard_ref = jsonObj.getString("dashboard_refresh");
                                    String background_ref = jsonObj.getString("background_refresh");
                                    String net_oid = jsonObj.getString("net_oid");
                                    String idChkAndroid = jsonObj.getString("idChkAnd");
                                    String idChk = jsonObj.getString("idChk");
                                    String update_date = jsonObj.getString("update_date");

                                    Log.d("Net Ids", net_oid);
                                    Log.d("ids", idChkAndroid);
                                    Log.d("ids", idChk);

                                    // The deletes and the refill run in one transaction. If
                                    // parsing a later row fails, it is rolled back and the local
                                    // data stays as it was.
                                    PosDB.dbWrite.beginTransaction();
                                    // The uploaded inner samples, received trucks and multiple-bag
                                    // rows are deleted along with every lookup table, and the
                                    // arrays read above then become the whole local copy.
                                    posDB.deleteInnerSample();
                                    posDB.deleteTruckRecieved();
                                    posDB.deleteStatus();
                                    posDB.deleteTakenBy();
                                    posDB.deleteWarehouse();
                                    posDB.deleteLocation();
                                    posDB.deleteGala();
                                    posDB.deleteBagType();
                                    posDB.deleteBagPacking();
                                    posDB.deleteMultipleBag();
                                    // The last-sync date and both refresh values come from the
                                    // same reply and are kept or discarded together with the table
                                    // changes.
                                    posDB.updateMobUserLastSync(empID, update_date);
                                    posDB.updateMobDashboardRefresh(empID, dashboard_ref);
                                    posDB.updateMobBackgroundRefresh(empID, background_ref);
                                    // Each table is refilled in its own transaction nested in
                                    // that one, which commits them all together.
                                    PosDB.dbWrite.beginTransaction();

                                    for (int i = 0; i < truckArr.length(); i++) {
                                        JSONObject c = truckArr.getJSONObject(i);
                                        // JSONObject.getString returns the text null for a JSON
                                        // null. These optional fields therefore fall back to 0 for
                                        // numeric ones and N/A for text before insert.
                                        String broken = (c.getString("broken")).equalsIgnoreCase("null") ? "0" : c.getString("broken");
                                        String moisture = (c.getString("moisture")).equalsIgnoreCase("null") ? "0" : c.getString("moisture");
                                        String loaded_bags = (c.getString("loaded_bags")).equalsIgnoreCase("null") ? "0" : c.getString("loaded_bags");
                                        String commodity = (c.getString("commodity")).equalsIgnoreCase("null") ? "0" : c.getString("commodity");
                                        String comments = (c.getString("comments")).equalsIgnoreCase("null") ? "N/A" : c.getString("comments");
                                        String qc_remarks = (c.getString("qc_remarks")).equalsIgnoreCase("null") ? "N/A" : c.getString("qc_remarks");

                                        // Required numeric fields are parsed strictly: a null or
                                        // non-numeric value throws NumberFormatException, which
                                        // lands in the generic catch while the transactions are
                                        // still open.
                                        int cid = Integer.parseInt(c.getString("cid"));
                                        String truck = c.getString("truck_no");
                                        int status = Integer.parseInt(c.getString("status"));
                                        int warehouse = Integer.parseInt(c.getString("warehouse"));
                                        int galaa = Integer.parseInt(c.getString("galaa"));
                                        int location_type = Integer.parseInt(c.getString("location_type"));
                                        String datetime = c.getString("datetime");
                                        String searchID = c.getString("search_id");

                                        long idTR = posDB.createTruckRecieved(cid, truck, status, warehouse, galaa, location_type, comments,
                                                datetime, searchID, broken, moisture, loaded_bags, commodity, qc_remarks);
                                        Log.d("idTR", idTR + "ss");
                                    }
                                    PosDB.dbWrite.setTransactionSuccessful();
                                    PosDB.dbWrite.endTransaction();

                                    PosDB.dbWrite.beginTransaction();
                                    // Each lookup table from here on follows the same pattern:
                                    // begin, insert every row with the id the server gave it, mark
                                    // successful, end.
                                    for (int i = 0; i < takenBy.length(); i++) {
                                        JSONObject c = takenBy.getJSONObject(i);
                                        int id = Integer.parseInt(c.getString("bid"));
                                        String name = c.getString("bname");

                                        long idTBy = posDB.createTakenBy(id, name);
                                        Log.d("idTBy", idTBy + "ss");
                                    }
                                    PosDB.dbWrite.setTransactionSuccessful();
                                    PosDB.dbWrite.endTransaction();
                                    PosDB.dbWrite.beginTransaction();

                                    for (int i = 0; i < innerArr.length(); i++) {
                                        JSONObject c = innerArr.getJSONObject(i);
                                        int sampleID = Integer.parseInt(c.getString("sample_id"));
                                        int ticketID = Integer.parseInt(c.getString("ticket_id"));
                                        String dateTime = c.getString("datetime");
                                        String innerComments = c.getString("notes");
                                        int takenByID = Integer.parseInt(c.getString("taken_by"));
                                        // Inner samples loaded from the server are stored with
                                        // is_write set to 0.
                                        int is_write = 0;

                                        long idIS = posDB.createInnerSample(sampleID, ticketID, dateTime, innerComments, takenByID, is_write);
                                        Log.d("idIS", idIS + "ss");
                                    }
                                    PosDB.dbWrite.setTransactionSuccessful();
                                    PosDB.dbWrite.endTransaction();

                                    PosDB.dbWrite.beginTransaction();
                                    for (int i = 0; i < statusArr.length(); i++) {
                                        JSONObject c = statusArr.getJSONObject(i);
                                        int id = Integer.parseInt(c.getString("iid"));
                                        String name = c.getString("iname");

                                        long idSt = posDB.createStatus(id, name);
                                        Log.d("idSt", idSt + "ss");
                                    }

                                    PosDB.dbWrite.setTransactionSuccessful();
                                    PosDB.dbWrite.endTransaction();
                                    PosDB.dbWrite.beginTransaction();

                                    for (int i = 0; i < warehouseArr.length(); i++) {
                                        JSONObject c = warehouseArr.getJSONObject(i);
                                        int id = Integer.parseInt(c.getString("iid"));
                                        String name = c.getString("iname");

                                        long idWH = posDB.createWarehouse(id, name);
                                        Log.d("idWH", idWH + "ss");
                                    }

                                    PosDB.dbWrite.setTransactionSuccessful();
                                    PosDB.dbWrite.endTransaction();
                                    PosDB.dbWrite.beginTransaction();

                                    for (int i = 0; i < galaArr.length(); i++) {
                                        JSONObject c = galaArr.getJSONObject(i);
                                        int id = Integer.parseInt(c.getString("iid"));
                                        String name = c.getString("iname");
                                        // Gala rows also carry the id of the warehouse they belong
                                        // to.
                                        int warehouse_id = Integer.parseInt(c.getString("warehouse_id"));

                                        long idG = posDB.createGala(id, name, warehouse_id);
                                        Log.d("idG", idG + " in sync ss");
                                    }

                                    PosDB.dbWrite.setTransactionSuccessful();
                                    PosDB.dbWrite.endTransaction();
                                    PosDB.dbWrite.beginTransaction();

                                    for (int i = 0; i < locationArr.length(); i++) {
                                        JSONObject c = locationArr.getJSONObject(i);
                                        int id = Integer.parseInt(c.getString("iid"));
                                        String name = c.getString("iname");

                                        long idLoc = posDB.createLocation(id, name);
                                        Log.d("idLoc", idLoc + " in sync ss");
                                    }

                                    PosDB.dbWrite.setTransactionSuccessful();
                                    PosDB.dbWrite.endTransaction();
                                    PosDB.dbWrite.beginTransaction();

                                    for (int i = 0; i < bagTypeArr.length(); i++) {
                                        JSONObject c = bagTypeArr.getJSONObject(i);
                                        int id = Integer.parseInt(c.getString("iid"));
                                        String name = c.getString("iname");

                                        long idBType = posDB.createBagType(id, name);
                                        Log.d("idBType", idBType + "in sync ss");
                                    }

                                    PosDB.dbWrite.setTransactionSuccessful();
                                    PosDB.dbWrite.endTransaction();
                                    PosDB.dbWrite.beginTransaction();

                                    for (int i = 0; i < bagPackingArr.length(); i++) {
                                        JSONObject c = bagPackingArr.getJSONObject(i);
                                        int id = Integer.parseInt(c.getString("iid"));
                                        String name = c.getString("iname");

                                        long idBPack = posDB.createBagPacking(id, name);
                                        Log.d("idBPack", idBPack + "ss");
                                    }

                                    PosDB.dbWrite.setTransactionSuccessful();
                                    PosDB.dbWrite.endTransaction();
                                    // This pair closes the outer transaction begun before the
                                    // deletes, so on this path no transaction is left for the
                                    // finally block to end.
                                    PosDB.dbWrite.setTransactionSuccessful();
                                    PosDB.dbWrite.endTransaction();

                                    ldr.HideLoader();
                                    Toast.makeText(ctx, "Data Synced", Toast.LENGTH_SHORT).show();
                                    // The current activity is finished, and DrawerActivity is
                                    // started with FLAG_ACTIVITY_CLEAR_TOP, so an existing
                                    // instance in the task is brought forward and the activities
                                    // above it are cleared.
                                    ctx.finish();
                                    ctx.startActivity(new Intent(ctx, DrawerActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                                }
                                else if (Integer.parseInt(res) == 0) {
                                    // Result 0 leaves the local tables untouched, and nothing is
                                    // shown beyond hiding the loader.
                                    ldr.HideLoader();
                                }

                            }
                        } catch (final IOException e) {
                            // Each handler hides the loader and shows the exception text in a
                            // toast. The last catch also covers NumberFormatException from the
                            // parseInt calls.
                            ldr.HideLoader();
                            Log.d("Prof", "Excep " + e.toString());
                            Toast.makeText(ctx, "I/O Exception\n" + e.toString(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        } catch (final JSONException e) {
                            ldr.HideLoader();
                            Log.d("Prof", "Excep JSOn " + e.toString());
                            Toast.makeText(ctx, "Json Exception\n" + e.toString(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        } catch (Exception e) {
                            ldr.HideLoader();
                            Toast.makeText(ctx, e.toString(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        } finally {
                            // A row that fails leaves its transactions open; ending them here
                            // rolls the deletes and the refill back.
                            while (PosDB.dbWrite.inTransaction()) {
                                PosDB.dbWrite.endTransaction();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Transport errors and non-2xx HTTP responses arrive here as a
                        // RetrofitError; no database work has started, so only the loader and a
                        // toast need handling.
                        ldr.HideLoader();
                        Toast.makeText(ctx, error.toString(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Runs the configured ping command and blocks until it exits. Exit codes 0 and 1 count as
     * available, and any other exit code counts as unavailable.
     */
    private boolean networkAvailable() {
        Runtime runtime = Runtime.getRuntime();
        try {
            // Runtime.exec with a single string splits it on whitespace, so the stored preference
            // must be a program path followed by its arguments, with no shell quoting.
            Process ipProcess = runtime.exec(ping);
            int exitValue = ipProcess.waitFor();
            Log.d("IP ADDR", ipProcess.toString());
            Log.d("IP ADDR", String.valueOf(exitValue));
            return (exitValue == 0 || exitValue == 1);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            // A failure to start or wait for the process is rethrown unchecked, so it escapes from
            // the constructor instead of reaching the no-connection dialog.
            throw new RuntimeException(e.fillInStackTrace());
        }
    }

    private String GetValues(String... sValue) {
        String v = "";
        for (int i = 0; i < sValue.length; i++) {
            v = v + sValue[i] + "@@";

            if (i == sValue.length - 1) {
                v = v + "##";
            }
        }
        return v;
    }

    /**
     * Shows a one-button notice on the given activity that closes when OK is pressed.
     */
    public void NoInternetDialog(Activity ctx) {
        MaterialDialog dialog;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(ctx)
                .title("Sorry")
                .titleColor(ctx.getResources().getColor(R.color.white))
                .content("Please Check Your Internet Connection")
                .contentColor(ctx.getResources().getColor(R.color.white))
                .positiveText("OK")
                .autoDismiss(true)
                .positiveColor(ctx.getResources().getColor(R.color.white))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
        dialog = builder.build();
        dialog.getWindow().setBackgroundDrawableResource(R.color.PrimaryDarkColor);
        // Showing a dialog on an activity that is finishing can fail with a window token error, so
        // in that case the dialog is skipped.
        if (!ctx.isFinishing()) {
            dialog.show();
        }
    }
}
