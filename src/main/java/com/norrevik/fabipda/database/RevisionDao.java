/*
 * Keeps per-table sync revisions in DM_REVISION, one row per NAME_TABLE, holding the revision
 * reported by the server and the revision applied locally. Server data enters through upsertAll or
 * insertMissing, which write every column except LOCAL_REVISON. updateLocalRevision later copies a
 * row's server revision into its local one, and resetLocalRevisions sets every local revision to
 * -1. Reads return SyncRecord objects in a short form (table name and both revisions) or a full
 * form that also carries ID and BRAND_UID.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.model.SyncRecord;
import com.norrevik.fabipda.util.DebugLog;

import java.util.ArrayList;

public class RevisionDao {
    private static String TAG = "q";
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;
    private DatabaseHelper helper;

    private static RevisionDao instance;

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public static RevisionDao getInstance(Context context) {
        if (instance == null) {
            instance = new RevisionDao(context);
        }
        return instance;
    }

    /**
     * Like readRevision but also fills ID and BRAND_UID; STORE_UID is written by toContentValues
     * but not read back.
     */
    private SyncRecord readRevisionFull(Cursor cursor) {
        SyncRecord temp = new SyncRecord();
        temp.setId(cursor.getString(cursor.getColumnIndex("ID")));
        temp.setBrandUid(cursor.getString(cursor.getColumnIndex("BRAND_UID")));
        temp.setTableName(cursor.getString(cursor.getColumnIndex("NAME_TABLE")));
        temp.setServerRevision(cursor.getLong(cursor.getColumnIndex("SERVER_REVISION")));
        temp.setLocalRevision(cursor.getLong(cursor.getColumnIndex("LOCAL_REVISON")));
        return temp;
    }

    private SyncRecord readRevision(Cursor cursor) {
        SyncRecord temp = new SyncRecord();
        temp.setTableName(cursor.getString(cursor.getColumnIndex("NAME_TABLE")));
        temp.setServerRevision(cursor.getLong(cursor.getColumnIndex("SERVER_REVISION")));
        temp.setLocalRevision(cursor.getLong(cursor.getColumnIndex("LOCAL_REVISON")));
        return temp;
    }

    /**
     * Holds only ID and LOCAL_REVISON, so an update with these values changes the local revision
     * and sets ID without touching the server-side columns.
     */
    public static ContentValues toLocalContentValues(SyncRecord syncRecord) {
        ContentValues value = new ContentValues();
        value.put("ID", syncRecord.getId());
        value.put("LOCAL_REVISON", syncRecord.getLocalRevision());
        return value;
    }

    /**
     * Leaves out LOCAL_REVISON, so an update with these values keeps a row's local revision, and
     * an insert does not set it.
     */
    public static ContentValues toContentValues(SyncRecord syncRecord) {
        ContentValues value = new ContentValues();
        value.put("ID", syncRecord.getId());
        value.put("BRAND_UID", syncRecord.getBrandUid());
        value.put("STORE_UID", syncRecord.getStoreUid());
        value.put("SERVER_REVISION", syncRecord.getServerRevision());
        value.put("NAME_TABLE", syncRecord.getTableName());
        return value;
    }

    public void deleteByName(String tableName) {
        try {
            String strSQL = "NAME_TABLE = ?";
            writeDb.delete("DM_REVISION", strSQL, new String[]{String.valueOf(tableName)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returns every row in full form, or an empty list when readDb is null, the table is empty or
     * the query fails. If reading fails partway, the rows read so far are returned.
     */
    public ArrayList getAllFull() {
        ArrayList temp = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (readDb == null) {
                return temp;
            }
// mo cursor
            String strSQL = "SELECT * FROM DM_REVISION";
            cursor = readDb.rawQuery(strSQL, null);
            if (cursor != null && cursor.getCount() > 0) {

                temp = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
// doc du lieu va pass than bang
                        SyncRecord record = readRevisionFull(cursor);
                        temp.add(record);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return temp;
    }

    /**
     * Same scan as getAllFull but uses the short form, so ID and BRAND_UID stay unset on the
     * returned records.
     */
    public ArrayList getAll() {
        ArrayList temp = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (readDb == null) {
                return temp;
            }
// mo cursor
            String strSQL = "SELECT * FROM DM_REVISION";
            cursor = readDb.rawQuery(strSQL, null);
            if (cursor != null && cursor.getCount() > 0) {

                temp = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
// doc du lieu va pass than bang
                        SyncRecord record = readRevision(cursor);
                        temp.add(record);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return temp;
    }

    /**
     * Returns null when no row has that name, when readDb is null or on failure. The loop
     * overwrites the result for each row, so if several rows share the name, the last one the
     * cursor yields is returned.
     */
    public SyncRecord findByName(String name) {
        Cursor cursor = null;
        SyncRecord syncRecord = null;
        try {
            if (readDb == null) {
                return syncRecord;
            }
            String strSQL = "SELECT * FROM DM_REVISION WHERE NAME_TABLE = ?";
            cursor = readDb.rawQuery(strSQL, new String[]{name});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        syncRecord = readRevisionFull(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return syncRecord;
    }

    /**
     * Adds only revisions whose table name is not stored yet and leaves existing rows, their
     * server revision included, untouched. A null list does nothing. All inserts share one
     * transaction, but insert signals failure by returning -1 rather than throwing, so only
     * exceptions such as a failed cast roll the batch back.
     */
    public void insertMissing(ArrayList syncRecord) {
        if (syncRecord == null) {
            return;
        }

        try {
// mo transaction
            writeDb.beginTransaction();
            Cursor cursor = null;
            try {
// loop from list
                for (Object object : syncRecord) {
                    SyncRecord record = (SyncRecord) object;
                    String strSQL = "SELECT * FROM DM_REVISION WHERE NAME_TABLE = ?";
                    // Closes the previous iteration's cursor before the next query opens a new
                    // one; the finally block closes the last cursor.
                    closeCursor(cursor);
                    cursor = readDb.rawQuery(strSQL, new String[]{record.getTableName()});
                    if (cursor != null && cursor.moveToFirst()) {
// neu da ton tai thi moved to neeus khong ton tai thif insert
                        continue;
                    }
                    ContentValues values = toContentValues(record);
                    deleteByName(record.getTableName());
                    writeDb.insert("DM_REVISION", null, values);
                }
// success
                writeDb.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                closeCursor(cursor);
                writeDb.endTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * The null where clause updates every row. Each table's local revision then stays at -1 until
     * updateLocalRevision copies its server revision back.
     */
    public void resetLocalRevisions() {
        try {
            ContentValues values = new ContentValues();
            values.put("LOCAL_REVISON", -1);
            writeDb.update("DM_REVISION", values, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null list does nothing. A record whose name is already stored updates that row in place
     * and keeps its LOCAL_REVISON; any other record is inserted. Example: a stored row A with
     * server 5 and local 5 that receives server 7 becomes server 7 and local 5, until
     * updateLocalRevision raises local to 7.
     */
    public void upsertAll(ArrayList revisions) {
        if (revisions == null) {
            return;
        }
        try {
            writeDb.beginTransaction();
            Cursor cursor = null;
            try {
// loop from list
                for (Object object : revisions) {
                    SyncRecord record = (SyncRecord) object;
                    String strSQL = "SELECT * FROM DM_REVISION WHERE NAME_TABLE = ?";
                    closeCursor(cursor);
                    cursor = readDb.rawQuery(strSQL, new String[]{record.getTableName()});
                    if (cursor != null && cursor.moveToFirst()) {
                        ContentValues values = toContentValues(record);
                        String whereClause = "NAME_TABLE = ?";
                        // The match is by name rather than by ID, so a record with a different ID
                        // still replaces the stored values, ID included.
                        writeDb.update("DM_REVISION", values, whereClause, new String[]{record.getTableName()});
                        continue;
                    }
                    ContentValues values = toContentValues(record);
                    deleteByName(record.getTableName());
                    writeDb.insert("DM_REVISION", null, values);
                }
// success
                writeDb.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                closeCursor(cursor);
                writeDb.endTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks the named table as caught up by copying its stored server revision into LOCAL_REVISON.
     * If no row has that name, findByName returns null and the next line throws a
     * NullPointerException, which is caught and printed, so nothing is written.
     */
    public void updateLocalRevision(String tableName) {
        try {
            SyncRecord record = findByName(tableName);
            record.setLocalRevision(record.getServerRevision());
            ContentValues values = toLocalContentValues(record);
            String whereClause = "NAME_TABLE = ?";
            int rs = writeDb.update("DM_REVISION", values, whereClause, new String[]{record.getTableName()});
            // rs is the number of rows the update changed; it is 0 when no row matched.
            DebugLog.logDebug(TAG, "Update local revision rs=" + rs + "/=>" + tableName + "/ " + record.getServerRevision());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private RevisionDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
        readDb = helper.obtainReadableDatabase();
        writeDb = helper.obtainWritableDatabase();
    }
}
