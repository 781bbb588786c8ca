/*
 * Reads and replaces rows of the DM_AREA table as AreaInfo objects through one shared instance.
 * The constructor takes the readable and writable database handles from DatabaseHelper once.
 * Queries map each cursor row with cursorToArea, and insertAll clears the table and writes every
 * record back with areaToValues inside one transaction. Read methods print errors instead of
 * throwing, so a failed read returns an empty list.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.model.table.AreaInfo;

import java.util.ArrayList;

public class AreaDataSource {

    private DatabaseHelper databaseHelper;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;

    /**
     * Lets finally blocks pass a cursor that was never opened because the query threw or was
     * skipped.
     */
    private void closeCursor(final Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    private static AreaDataSource instance;

    /**
     * Creates the instance on the first call and returns it afterwards. A Context passed on a
     * later call is ignored.
     */
    public static AreaDataSource getInstance(Context mContext) {
        if (instance == null) {
            instance = new AreaDataSource(mContext);
        }

        return instance;
    }

    /**
     * Reads only the cursor's current row, so the caller must have moved onto a row first. The
     * column names must match the ones areaToValues writes.
     */
    private AreaInfo cursorToArea(final Cursor cursor) {
        final AreaInfo area = new AreaInfo();
        area.setAreaId(cursor.getString(cursor.getColumnIndex("AREA_ID")));
        area.setAreaName(cursor.getString(cursor.getColumnIndex("AREA_NAME")));
        area.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTIION")));
        area.setActive(cursor.getInt(cursor.getColumnIndex("ACTIVE")));
        area.setBrandUid(cursor.getString(cursor.getColumnIndex("BRAND_UID")));
        area.setStoreUid(cursor.getString(cursor.getColumnIndex("STORE_UID")));
        area.setCompanyUid(cursor.getString(cursor.getColumnIndex("COMPANY_UID")));
        area.setId(cursor.getString(cursor.getColumnIndex("ID")));
        area.setSort(cursor.getInt(cursor.getColumnIndex("SORT")));
        return area;
    }

    /**
     * Writes the same nine columns that cursorToArea reads, so a stored record reads back with the
     * same fields.
     */
    public static ContentValues areaToValues(final AreaInfo area) {
        final ContentValues values = new ContentValues();
        values.put("AREA_ID", area.getAreaId());
        values.put("AREA_NAME", area.getAreaName());
        values.put("DESCRIPTIION", area.getDescription());
        values.put("ACTIVE", area.getActive());
        values.put("BRAND_UID", area.getBrandUid());
        values.put("STORE_UID", area.getStoreUid());
        values.put("COMPANY_UID", area.getCompanyUid());
        values.put("ID", area.getId());
        values.put("SORT", area.getSort());
        return values;
    }

    /**
     * Errors are printed, not thrown, so inside insertAll a failed delete does not stop the
     * inserts.
     */
    public void deleteAll() {
        try {
            writeDb.execSQL("DELETE FROM DM_AREA");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns areas ordered by SORT, lowest first. The list is empty when the table has no rows,
     * no readable database exists or the query throws. If mapping fails partway, the rows read up
     * to that point are returned.
     */
    public ArrayList getAllAreas() {
        Cursor cursor = null;

        ArrayList areas = new ArrayList<>();
        try {
            if (readDb != null) {
                final String sql = "SELECT * FROM DM_AREA ORDER BY DM_AREA.SORT ASC ";
                cursor = readDb.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        areas = new ArrayList();
                        if (cursor.moveToFirst()) {
                            do {
                                final AreaInfo area = cursorToArea(cursor);
                                areas.add(area);
                            } while (cursor.moveToNext());
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return areas;
    }

    /**
     * Works like getAllAreas but keeps only rows whose ACTIVE column is 1.
     */
    public ArrayList getActiveAreas() {
        Cursor cursor = null;

        ArrayList areas = new ArrayList<>();
        try {
            if (readDb != null) {
                final String sql = "SELECT * FROM DM_AREA WHERE ACTIVE =1 ORDER BY DM_AREA.SORT ASC ";
                cursor = readDb.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        areas = new ArrayList();
                        if (cursor.moveToFirst()) {
                            do {
                                final AreaInfo area = cursorToArea(cursor);
                                areas.add(area);
                            } while (cursor.moveToNext());
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return areas;
    }

    /**
     * Returns null when no readable database is available.
     */
    public AreaInfo getArea(String areaId) {
        Cursor cursor = null;

        // Stays a blank AreaInfo when no row matches, so an unknown id returns an empty object
        // rather than null.
        AreaInfo area = new AreaInfo();
        try {
            if (readDb != null) {
                final String sql = "SELECT * FROM DM_AREA WHERE AREA_ID = ?";
                cursor = readDb.rawQuery(sql, new String[]{areaId});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // When several rows share the id, the last one read is kept.
                        do {
                            area = cursorToArea(cursor);
                        } while (cursor.moveToNext());
                    }
                }
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return area;
    }

    /**
     * A null list returns true without touching the table. The delete and all inserts share one
     * transaction, so a thrown error, including a rejected row, rolls back and keeps the previous
     * rows.
     */
    public boolean insertAll(final ArrayList records) {
        if (records == null) {
            return true;
        }

        boolean result = false;
        try {
            writeDb.beginTransaction();
            // An empty list still clears the table and returns true.
            deleteAll();
            boolean inserted = true;
            try {
                String table = "DM_AREA";
                for (final AreaInfo area : (ArrayList<AreaInfo>) records) {
                    final ContentValues values = AreaDataSource.areaToValues(area);
                    writeDb.insertOrThrow(table, null, values);
                }
                writeDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                inserted = false;
            } finally {
                writeDb.endTransaction();
            }
            // This is false if any insert threw. An error while beginning or ending the
            // transaction reaches the outer catch, which also leaves the result false.
            result = inserted;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Both handles are fetched once and kept for as long as the shared instance lives.
     */
    private AreaDataSource(Context context) {
        databaseHelper = DatabaseHelper.getInstance(context);
        readDb = databaseHelper.obtainReadableDatabase();
        writeDb = databaseHelper.obtainWritableDatabase();
    }


    /**
     * Gives the same result as getAllAreas, with the same ordering and empty-list cases.
     */
    public ArrayList getAreas() {
        return getAllAreas();
    }
}
