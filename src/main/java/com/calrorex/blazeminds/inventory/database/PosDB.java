/*
 * Keeps one SQLiteOpenHelper per process and opens its writable database once, in the static
 * dbWrite that every read, insert and delete here goes through, as the tests do too. onCreate
 * builds the schema: inner samples, truck records, multiple-bag records, six id/name lookup
 * tables, gala (which adds a warehouse id) and the per-employee mob_user values. Reads pass
 * through rows(), which turns each row into a column-to-string map. Lookup tables are filled
 * through createItem and emptied through deleteAll, so refilling one means its delete method
 * followed by its create calls.
 */
package com.calrorex.blazeminds.inventory.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's SQLite store: the records written on the device, the lists synced from the backend and
 * each employee's sync values. Rows are returned as maps keyed by column name.
 */
public class PosDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "pos.db";
    /**
     * onUpgrade does nothing, so raising this number runs no schema change on a device that
     * already has the database.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * These names serve both CREATE TABLE and the queries; the tests also use the literal names,
     * such as "truck_recieved" and "multiple_bag", in raw SQL.
     */
    private static final String TABLE_INNER_SAMPLE = "inner_sample";
    private static final String TABLE_TRUCK_RECIEVED = "truck_recieved";
    private static final String TABLE_MULTIPLE_BAG = "multiple_bag";
    private static final String TABLE_STATUS = "status";
    private static final String TABLE_TAKEN_BY = "taken_by";
    private static final String TABLE_WAREHOUSE = "warehouse";
    private static final String TABLE_LOCATION = "location";
    private static final String TABLE_BAG_TYPE = "bag_type";
    private static final String TABLE_BAG_PACKING = "bag_packing";
    private static final String TABLE_GALA = "gala";
    private static final String TABLE_MOB_USER = "mob_user";

    /**
     * Set once by getInstance; SyncDataTest clears it by reflection to force a new helper.
     */
    private static PosDB instance;
    /**
     * Reassigned by every constructor run and null until getInstance has run once, so code that
     * uses it directly, as the tests do, must call getInstance first.
     */
    public static SQLiteDatabase dbWrite;

    /**
     * Synchronized so two threads cannot both see null and build two helpers; the application
     * context keeps the singleton from holding an Activity.
     */
    public static synchronized PosDB getInstance(Context context) {
        if (instance == null) {
            instance = new PosDB(context.getApplicationContext());
        }
        return instance;
    }

    private PosDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase opens the file, running onCreate on first use, during construction,
        // so the first getInstance call does this disk work on the calling thread.
        dbWrite = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table declares a primary key, so inserting the same id twice stores two rows rather
        // than failing.
        db.execSQL("CREATE TABLE " + TABLE_INNER_SAMPLE + " (is_id INTEGER, is_ticket_id INTEGER, is_notes TEXT,"
                + " is_taken_by INTEGER, is_datetime TEXT, is_write INTEGER)");
        // createTruckRecieved fills only the first fourteen of these columns, tr_id through
        // tr_qc_remarks; the other twelve stay NULL unless other SQL sets them, as SyncDataTest's
        // UPDATE does.
        db.execSQL("CREATE TABLE " + TABLE_TRUCK_RECIEVED + " (tr_id INTEGER, tr_truck_no TEXT, tr_status INTEGER,"
                + " tr_warehouse INTEGER, tr_gala_id INTEGER, tr_location_id INTEGER, tr_comments TEXT, tr_datetime TEXT,"
                + " tr_search_id TEXT, tr_broken TEXT, tr_moisture TEXT, tr_loaded_bags TEXT, tr_commodity TEXT,"
                + " tr_qc_remarks TEXT, tr_hr_comments TEXT, tr_hr_datetime TEXT, tr_hr_done TEXT, tr_cu_comments TEXT,"
                + " tr_cu_datetime TEXT, tr_cu_done TEXT, tr_bag_type TEXT, tr_bag_packing TEXT, tr_filling_bags TEXT,"
                + " tr_total_bags TEXT, tr_amanat TEXT, tr_condition TEXT)");
        // The column is spelled multiple_bag_conditon, and any query or insert must use that
        // spelling; this class only reads and empties this table.
        db.execSQL("CREATE TABLE " + TABLE_MULTIPLE_BAG + " (multiple_bag_truck_id INTEGER, multiple_bag_type TEXT,"
                + " multiple_bag_packing TEXT, multiple_bag_total TEXT, multiple_bag_conditon TEXT)");
        // The six lookup tables share the id/name shape, which is what lets createItem and
        // deleteAll serve them all.
        for (String table : new String[]{TABLE_STATUS, TABLE_TAKEN_BY, TABLE_WAREHOUSE, TABLE_LOCATION,
                TABLE_BAG_TYPE, TABLE_BAG_PACKING}) {
            db.execSQL("CREATE TABLE " + table + " (id INTEGER, name TEXT)");
        }
        db.execSQL("CREATE TABLE " + TABLE_GALA + " (id INTEGER, name TEXT, warehouse_id INTEGER)");
        // Rows are matched on emp_id only through updateMobUser's WHERE clause; nothing here makes
        // emp_id unique.
        db.execSQL("CREATE TABLE " + TABLE_MOB_USER + " (emp_id TEXT, last_sync TEXT, dashboard_refresh TEXT,"
                + " background_refresh TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version of the schema exists so far.
    }

    /**
     * A null selection returns the whole table; otherwise args bind to the "?" placeholders, for
     * example getInnerSample passes "is_write = ?" with "1".
     */
    private ArrayList<HashMap<String, String>> rows(String table, String selection, String... args) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        // Null columns selects every column, and no orderBy is given, so rows come back in
        // SQLite's order.
        Cursor cursor = dbWrite.query(table, null, selection, args, null, null, null);
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Every value is read as text: an INTEGER 9 comes back as "9" and a NULL as null,
                // so callers parse numbers themselves.
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            list.add(row);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert.
     */
    private long createItem(String table, int id, String name) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        return dbWrite.insert(table, null, values);
    }

    /**
     * A null WHERE clause deletes every row in the table.
     */
    private void deleteAll(String table) {
        dbWrite.delete(table, null, null);
    }

    /**
     * Stores one sync value for the employee, adding the employee's row when there is none yet.
     */
    private void updateMobUser(String column, String empId, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // update returns the number of rows changed. Zero means the employee has no row, so the
        // insert adds emp_id plus this one column and leaves the other sync columns NULL. For
        // example, updateMobUserLastSync("7", t) on an empty table inserts {emp_id 7, last_sync
        // t}, and a later updateMobDashboardRefresh("7", "30") updates that row. If several rows
        // share the id, all of them change.
        if (dbWrite.update(TABLE_MOB_USER, values, "emp_id = ?", new String[]{empId}) == 0) {
            values.put("emp_id", empId);
            dbWrite.insert(TABLE_MOB_USER, null, values);
        }
    }

    /**
     * Rows stored with is_write other than 1 are kept but never returned by getInnerSample.
     */
    public long createInnerSample(int sampleID, int ticketID, String dateTime, String notes, int takenBy, int is_write) {
        ContentValues values = new ContentValues();
        values.put("is_id", sampleID);
        values.put("is_ticket_id", ticketID);
        values.put("is_datetime", dateTime);
        values.put("is_notes", notes);
        values.put("is_taken_by", takenBy);
        values.put("is_write", is_write);
        return dbWrite.insert(TABLE_INNER_SAMPLE, null, values);
    }

    /**
     * The inner samples written on the device (is_write 1), which the next sync pushes.
     */
    public ArrayList<HashMap<String, String>> getInnerSample() {
        // SQLite applies the column's integer affinity to the bound text "1", so it matches rows
        // stored with the integer 1.
        return rows(TABLE_INNER_SAMPLE, "is_write = ?", "1");
    }

    /**
     * Removes every inner sample, whatever its is_write value.
     */
    public void deleteInnerSample() {
        deleteAll(TABLE_INNER_SAMPLE);
    }

    /**
     * The parameter names differ from the columns: cid goes to tr_id, galaa to tr_gala_id and
     * location_type to tr_location_id.
     */
    public long createTruckRecieved(int cid, String truck, int status, int warehouse, int galaa, int location_type,
                                    String comments, String datetime, String searchID, String broken, String moisture,
                                    String loaded_bags, String commodity, String qc_remarks) {
        ContentValues values = new ContentValues();
        values.put("tr_id", cid);
        values.put("tr_truck_no", truck);
        values.put("tr_status", status);
        values.put("tr_warehouse", warehouse);
        values.put("tr_gala_id", galaa);
        values.put("tr_location_id", location_type);
        values.put("tr_comments", comments);
        values.put("tr_datetime", datetime);
        values.put("tr_search_id", searchID);
        values.put("tr_broken", broken);
        values.put("tr_moisture", moisture);
        values.put("tr_loaded_bags", loaded_bags);
        values.put("tr_commodity", commodity);
        values.put("tr_qc_remarks", qc_remarks);
        return dbWrite.insert(TABLE_TRUCK_RECIEVED, null, values);
    }

    public ArrayList<HashMap<String, String>> getTruckRecieved() {
        return rows(TABLE_TRUCK_RECIEVED, null);
    }

    public void deleteTruckRecieved() {
        deleteAll(TABLE_TRUCK_RECIEVED);
    }

    public ArrayList<HashMap<String, String>> getAllMultipleBagItem() {
        return rows(TABLE_MULTIPLE_BAG, null);
    }

    public void deleteMultipleBag() {
        deleteAll(TABLE_MULTIPLE_BAG);
    }

    /**
     * Each create/delete pair from here to deleteBagPacking delegates to createItem or deleteAll
     * with its own table name.
     */
    public long createStatus(int id, String name) {
        return createItem(TABLE_STATUS, id, name);
    }

    public void deleteStatus() {
        deleteAll(TABLE_STATUS);
    }

    public long createTakenBy(int id, String name) {
        return createItem(TABLE_TAKEN_BY, id, name);
    }

    public void deleteTakenBy() {
        deleteAll(TABLE_TAKEN_BY);
    }

    public long createWarehouse(int id, String name) {
        return createItem(TABLE_WAREHOUSE, id, name);
    }

    public void deleteWarehouse() {
        deleteAll(TABLE_WAREHOUSE);
    }

    public long createLocation(int id, String name) {
        return createItem(TABLE_LOCATION, id, name);
    }

    public void deleteLocation() {
        deleteAll(TABLE_LOCATION);
    }

    public long createBagType(int id, String name) {
        return createItem(TABLE_BAG_TYPE, id, name);
    }

    public void deleteBagType() {
        deleteAll(TABLE_BAG_TYPE);
    }

    public long createBagPacking(int id, String name) {
        return createItem(TABLE_BAG_PACKING, id, name);
    }

    public void deleteBagPacking() {
        deleteAll(TABLE_BAG_PACKING);
    }

    /**
     * gala has the extra warehouse_id column, so it has its own insert instead of using
     * createItem.
     */
    public long createGala(int id, String name, int warehouse_id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("warehouse_id", warehouse_id);
        return dbWrite.insert(TABLE_GALA, null, values);
    }

    public void deleteGala() {
        deleteAll(TABLE_GALA);
    }

    /**
     * Each of these three setters writes one mob_user column through updateMobUser.
     */
    public void updateMobUserLastSync(String empId, String lastSync) {
        updateMobUser("last_sync", empId, lastSync);
    }

    public void updateMobDashboardRefresh(String empId, String dashboardRefresh) {
        updateMobUser("dashboard_refresh", empId, dashboardRefresh);
    }

    public void updateMobBackgroundRefresh(String empId, String backgroundRefresh) {
        updateMobUser("background_refresh", empId, backgroundRefresh);
    }
}
