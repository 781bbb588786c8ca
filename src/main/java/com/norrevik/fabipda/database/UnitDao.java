/*
 * Stores product units in the DM_UNIT table, mapping rows to ProductUnit objects and back through
 * one lazily created shared instance that holds readable and writable handles from DatabaseHelper.
 * It offers a full read and a transactional full replace, and database errors are printed and
 * swallowed instead of thrown.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.model.ProductUnit;

import java.util.ArrayList;

public class UnitDao {

    private DatabaseHelper helper;
    /**
     * Created on the first getInstance call with that call's Context and reused afterwards.
     */
    private static UnitDao instance;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;

    private void closeCursor(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    public static UnitDao getInstance(Context context) {
        if (instance == null) {
            instance = new UnitDao(context);
        }
        return instance;
    }

    private UnitDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
        readDb = helper.obtainReadableDatabase();
        writeDb = helper.obtainWritableDatabase();
    }


    /**
     * All seven columns are read unconditionally, so the cursor must return every one of them, as
     * the SELECT * in queryAll does.
     */
    private ProductUnit cursorToUnit(Cursor cursor) {
        ProductUnit unit = new ProductUnit();
        unit.setId(cursor.getString(cursor.getColumnIndex("ID")));
        unit.setUnitId(cursor.getString(cursor.getColumnIndex("UNIT_ID")));
        unit.setUnitName(cursor.getString(cursor.getColumnIndex("UNIT_NAME")));
        unit.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTIION")));
        unit.setActive(cursor.getInt(cursor.getColumnIndex("ACTIVE")));
        unit.setBrandUid(cursor.getString(cursor.getColumnIndex("BRAND_UID")));
        unit.setCompanyUid(cursor.getString(cursor.getColumnIndex("COMPANY_UID")));
        return unit;
    }


    /**
     * Writes the same seven columns that cursorToUnit reads, so a stored unit reads back with the
     * same fields.
     */
    public static ContentValues toContentValues(ProductUnit unit) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID", unit.getId());
        contentValues.put("UNIT_ID", unit.getUnitId());
        contentValues.put("UNIT_NAME", unit.getUnitName());
        contentValues.put("DESCRIPTIION", unit.getDescription());
        contentValues.put("ACTIVE", unit.getActive());
        contentValues.put("BRAND_UID", unit.getBrandUid());
        contentValues.put("COMPANY_UID", unit.getCompanyUid());
        return contentValues;
    }

    /**
     * Errors are swallowed; inside replaceAll the delete is undone if the inserts fail.
     */
    public void deleteAll() {
        try {
            writeDb.execSQL("DELETE FROM DM_UNIT");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No rows, a null readDb or a query error all give an empty list, never null.
     */
    public ArrayList<ProductUnit> queryAll() {
        ArrayList<ProductUnit> list = new ArrayList<>();
        Cursor c = null;
        try {
            if (readDb != null) {
                c = readDb.rawQuery("SELECT * FROM DM_UNIT", null);
                if (c != null && c.getCount() > 0) {
                    list = new ArrayList<>();
                    if (c.moveToFirst()) {
                        do {
                            ProductUnit unit = cursorToUnit(c);
                            list.add(unit);
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return list;
    }


    /**
     * Thay thế 1 danh sách đơn vị mới
     */
    public void replaceAll(ArrayList<ProductUnit> newUnits) {
        // Null leaves DM_UNIT untouched, while an empty list clears it.
        if (newUnits == null) return;
        try {
            // The delete and inserts share one transaction, so a failed insert rolls back the
            // delete as well; the method returns nothing, so callers cannot see whether the
            // replacement took effect.
            writeDb.beginTransaction();
            deleteAll();
            try {
                for (ProductUnit p : newUnits) {
                    ContentValues values = toContentValues(p);
                    writeDb.insertOrThrow("DM_UNIT", null, values);
                }
                writeDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writeDb.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
