/*
 * Keeps a local queue of sync changes in the DM_DATA_LOG table, reached through one lazily created
 * shared instance whose read and write handles come from DatabaseHelper. The insert methods wrap a
 * sale change, a print message or a sale-order change in a SyncChange, serialise the payload to
 * JSON with Gson and store it through toContentValues inside a transaction. The read methods turn
 * rows back into SyncChange objects through fromCursor. getPendingLogs and countLogs keep only
 * rows for the configured brand or with no brand. Caught errors are printed or logged and reported
 * as false, null or zero rather than rethrown.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.SyncChange;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.model.sale.SaleChange;
import com.norrevik.fabipda.model.sale.SaleChangeLog;
import com.norrevik.fabipda.model.sale.SaleOrder;

import common.Analytics;
import app.device.DeviceInfo;
import app.session.Session;
import app.sql.DmLogQueries;

import java.util.ArrayList;

public class DataLogDatabase {

    /**
     * Both handles are opened once in the constructor and shared by every method; only the read
     * methods check for null.
     */
    private  DatabaseHelper dbHelper;
    private  SQLiteDatabase readDb;
    private  SQLiteDatabase writeDb;
    private static DataLogDatabase instance;

    private void closeCursor(Cursor cursor) {
        if(cursor!=null)
        cursor.close();
    }

    /**
     * Reads the row at the cursor's current position, so callers must already have moved onto a
     * row; the ID column becomes the change id.
     */
    private SyncChange fromCursor(Cursor cursor) {
        SyncChange syncChange = new SyncChange();
        syncChange.setChangeId(cursor.getInt(cursor.getColumnIndex("ID")));
        syncChange.setTableName(cursor.getString(cursor.getColumnIndex("NAME_TABLE")));
        syncChange.setData(cursor.getString(cursor.getColumnIndex("DATA")));

        syncChange.setAction(cursor.getInt(cursor.getColumnIndex("STATUS")));
        syncChange.setIdValue(cursor.getString(cursor.getColumnIndex("ID_VALUE")));
        syncChange.setBrandUid(cursor.getString(cursor.getColumnIndex("BRAND_UID")));
        String storeUId = cursor.getString(cursor.getColumnIndex("STORE_UID"));
        // rows stored with an empty store uid take the configured one
        if("".equals(storeUId)) {
            storeUId = App.getInstance().getConfigManager().getStoreUid();
        }
        syncChange.setStoreUid(storeUId);
        return syncChange;
    }

    /**
     * The first call's context builds the instance; later calls get that same instance whatever
     * context they pass.
     */
    public static DataLogDatabase getInstance(Context context) {

        if (instance == null) {
            instance = new DataLogDatabase(context);
        }
        return instance;
    }

    /**
     * ID is not written here, so the row id is left to the table on insert; fromCursor reads it
     * back as the change id.
     */
    public static ContentValues toContentValues(SyncChange dm) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("DATA", dm.getData());


        contentValues.put("STATUS", dm.getAction());
        contentValues.put("ID_VALUE", dm.getIdValue());
        contentValues.put("NAME_TABLE", dm.getTableName());
        contentValues.put("BRAND_UID", dm.getBrandUid());
        contentValues.put("STORE_UID", dm.getStoreUid());
        return contentValues;
    }


    /**
     * The id is quoted into the condition, so a logId of 42 gives ID = '42'; errors are printed
     * and swallowed.
     */
    public void deleteLog(long logId) {
        try {
            String condition = "ID = '" + logId + "'";
            writeDb.delete("DM_DATA_LOG", condition, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no read handle, no matching row or an error, otherwise the rows
     * in the order DmLogQueries.PENDING_LOG_QUERY yields them.
     */
    public ArrayList<SyncChange> getAllLogs() {
        ArrayList<SyncChange> listData = null;
        Cursor cursor = null;
        try {
            if (readDb == null) {
                return null;
            }
            cursor = readDb.rawQuery(DmLogQueries.PENDING_LOG_QUERY, null);
            if (cursor != null && cursor.getCount() > 0) {
                listData = new ArrayList<SyncChange>();
                if (cursor.moveToFirst()) {
                    do {
                        SyncChange portion = fromCursor(cursor);
                        listData.add(portion);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return listData;
    }

    /**
     * Returns null when no store uid is configured, even though the query filters only on brand;
     * if every row is filtered out, the result is an empty, non-null list.
     */
    public ArrayList<SyncChange> getPendingLogs() {
        ArrayList<SyncChange> listData = null;
        Cursor cursor = null;
        try {
            if (readDb == null) {
                return null;
            }

            Session device = App.getInstance().getConfigManager();
            String storeUid = device.getStoreUid();
            if(storeUid == null) {
                return null;
            }

            String pendingQuery = "SELECT * FROM DM_DATA_LOG WHERE BRAND_UID = ? OR BRAND_UID IS NULL";

            cursor = readDb.rawQuery(pendingQuery, new String[]{device.getBrandUid()});
            if (cursor != null && cursor.getCount() > 0) {
                listData = new ArrayList<SyncChange>();
                if (cursor.moveToFirst()) {
                    do {
                        SyncChange portion = fromCursor(cursor);
                        // print-order messages and KDS delete requests are not synced from here
                        if (!DmMessageLocalService.PRINT_ORDER.equals(portion.getTableName())) {
                            if (!"KDS_SEND_REQ_DEL_FROM_CLIENT".equals(portion.getTableName())) {
                                listData.add(portion);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return listData;
    }

    /**
     * Uses the same brand filter as getPendingLogs but keeps print-order and KDS rows and skips
     * the store uid check, so the count can exceed the size of getPendingLogs' list.
     */
    public int countLogs() {
        Cursor cursor = null;
        int num = 0;
        try {
            if (readDb == null) {
                return 0;
            }
            String pendingQuery = "SELECT * FROM DM_DATA_LOG WHERE BRAND_UID = ? OR BRAND_UID IS NULL";

            cursor = readDb.rawQuery(pendingQuery, new String[]{App.getInstance().getConfigManager().getBrandUid()});
            num = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return num;
    }

    /**
     * The row gets table name LOG_SALE and the given status as its action; ID_VALUE is left unset.
     */
    public boolean insertSaleLog(SaleChange message,int status) {
        if (message == null)
            return false;
        try {
            SyncChange dm = new SyncChange();
            dm.setAction(status);
            dm.setTableName("LOG_SALE");
            Gson gson = new Gson();
            dm.setData(gson.toJson(message));

            try {
                writeDb.beginTransaction();
                ContentValues contentValues = toContentValues(dm);

                deleteLog(dm.getChangeId());
                writeDb.insertOrThrow("DM_DATA_LOG", null, contentValues);
                writeDb.setTransactionSuccessful();
                // The commit itself happens in endTransaction, since the transaction was marked
                // successful.
                Analytics.logSuccess();
            } catch (Exception ex) {
                Analytics.logEvent("EXCEPTION", "ERROR_DB");
                // The finally block still runs endTransaction; because setTransactionSuccessful
                // was not reached, the insert is rolled back.
                return false;
            } finally {
                writeDb.endTransaction();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * These rows use the PRINT_ORDER table name, which getPendingLogs skips.
     */
    public boolean insertMessageLog(DmMessageLocalService message) {
        if (message == null)
            return false;
        try {
            SyncChange dm = new SyncChange();
            dm.setTableName(DmMessageLocalService.PRINT_ORDER);
            Gson gson = new Gson();
            dm.setData(gson.toJson(message));
            dm.setAction(0);
            // The current time in milliseconds, as a string, serves as the row's id value.
            dm.setIdValue(System.currentTimeMillis() + "");

            try {
                writeDb.beginTransaction();
                ContentValues contentValues = toContentValues(dm);

                deleteLog(dm.getChangeId());
                writeDb.insertOrThrow("DM_DATA_LOG", null, contentValues);
                writeDb.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
                Analytics.logEvent("EXCEPTION","ERROR_DB");
                return false;
            } finally {
                writeDb.endTransaction();
            }
            return true;
        } catch (Exception ex) {
            Analytics.logEvent("EXCEPTION","ERROR_DB");
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Stamps the caller's order in place with the device's brand, store, company and city uids
     * before it is serialised. Unlike the other inserts, it does not call deleteLog first.
     */
    public boolean insertSaleChangeLog(SaleOrder message,String action) {
        if (message == null)
            return false;
        try {
            SaleChangeLog saleChangeLog = new SaleChangeLog();

            DeviceInfo device = App.getInstance().getDevice();
            message.setBrandUid(device.getBrandUid());
            message.setStoreUid(device.getStoreUid());
            message.setCompanyUid(device.getCompanyUid());
            message.setCityUid(device.getCityUid());

            saleChangeLog.setSaleOrder(message);
            saleChangeLog.setAction(action);
            SyncChange dm = new SyncChange();
            dm.setAction(0);
            dm.setTableName("SALE_CHANGE_PRINT");
            Gson gson = new Gson();
            dm.setData(gson.toJson(saleChangeLog));

            try {
                writeDb.beginTransaction();
                ContentValues contentValues = toContentValues(dm);

                writeDb.insertOrThrow("DM_DATA_LOG", null, contentValues);
                writeDb.setTransactionSuccessful();
            } catch (Exception ex) {
                Analytics.logEvent("EXCEPTION","ERROR_DB");
                return false;
            } finally {
                writeDb.endTransaction();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private DataLogDatabase(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);

        readDb = dbHelper.obtainReadableDatabase();
        writeDb = dbHelper.obtainWritableDatabase();

    }

    /**
     * Delegates to countLogs, so it uses the same brand-only filter.
     */
    public int countPendingLogs() {
        return countLogs();
    }
}
