/*
 * Updates shift records in the PM_SHIFT table through a single lazily created instance that holds
 * database handles from DatabaseHelper. toContentValues maps every shift field to a column, and
 * updateShift writes those values over the row whose SHIFT_ID matches, printing and ignoring any
 * error.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import shift.Shift;

public class ShiftDao {
    /**
     * Created on the first getInstance call; the context passed to later calls is not used.
     */
    private static ShiftDao instance = null;
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase readableDb = null;
    private SQLiteDatabase writableDb = null;

    private ShiftDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        readableDb = dbHelper.obtainReadableDatabase();
        writableDb = dbHelper.obtainWritableDatabase();
    }

    public static ShiftDao getInstance(Context context) {
        if (instance == null) {
            instance = new ShiftDao(context);
        }
        return instance;
    }

    /**
     * SHIFT_ID is written along with the other columns; updateShift uses the same value as its
     * key, so the key is rewritten unchanged.
     */
    public static ContentValues toContentValues(Shift shift) {
        ContentValues values = new ContentValues();
        values.put("SHIFT_ID", shift.getShiftId());
        values.put("STORE_ID", shift.getStoreId());
        values.put("BRAND_ID", shift.getBrandId());
        values.put("SHIFT_UID", shift.getShiftUid());
        values.put("USER_UID", shift.getUserUid());
        values.put("EMPLOYEE_NAME", shift.getEmployeeName());
        values.put("DATE_START", shift.getDateStart());
        values.put("HOUR_START", shift.getHourStart());
        values.put("MINUTE_START", shift.getMinuteStart());
        values.put("DATE_END", shift.getDateEnd());
        values.put("HOUR_END", shift.getHourEnd());
        values.put("MINUTE_END", shift.getMinuteEnd());
        values.put("BALANCE", shift.getBalance());
        values.put("AMOUNT", shift.getAmount());
        values.put("NUMBER_ORDER", shift.getNumberOrder());
        values.put("DEVICE_POS_ID", shift.getDevicePosId());
        values.put("SHIFT_NAME", shift.getShiftName());
        values.put("STATUS", shift.getStatus());
        return values;
    }

    /**
     * Only existing rows change: if no row has this SHIFT_ID nothing is inserted, and the affected
     * row count returned by update is discarded.
     */
    public void updateShift(Shift shift) {
        try {
            ContentValues values = toContentValues(shift);
            String whereClause = "SHIFT_ID = ?";
            writableDb.update("PM_SHIFT", values, whereClause, new String[]{shift.getShiftId()});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
