/*
 * Replaces the contents of the DM_CITY table with BaseRecord values through one shared instance.
 * insertAll clears the table and inserts every record in a single transaction, mapping each one
 * with cityToValues.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.model.BaseRecord;

import java.util.ArrayList;

public class CityDataSource {
    private DatabaseHelper databaseHelper;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;
    private static CityDataSource instance;

    /**
     * Built on the first call. Context arguments passed on later calls are ignored.
     */
    public static CityDataSource getInstance(Context context) {
        if (instance == null)
            instance = new CityDataSource(context);
        return instance;
    }

    /**
     * Stores only these five city fields; any other BaseRecord data is left out of the row.
     */
    public static ContentValues cityToValues(BaseRecord city) {
        final ContentValues values = new ContentValues();
        values.put("ID", city.getId());
        values.put("CITY_ID", city.getCityId());
        values.put("CITY_NAME", city.getCityName());
        values.put("DESCRIPTIION", city.getDescription());
        values.put("ACTIVE", city.getActive());
        return values;
    }

    public void deleteAll() {
        try {
            this.writeDb.execSQL("DELETE FROM DM_CITY");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list leaves the table untouched, while an empty list just clears it. A failing insert
     * skips setTransactionSuccessful, so endTransaction rolls back the delete too and the old rows
     * remain. Errors are only printed, and the caller is not told.
     */
    public void insertAll(ArrayList cities) {
        if (cities == null)
            return;
        try {
            this.writeDb.beginTransaction();
            // deleteAll catches its own errors, so a failed delete still lets the inserts run.
            deleteAll();

            try {
                final String table = "DM_CITY";
                for (BaseRecord city : (ArrayList<BaseRecord>) cities) {
                    ContentValues values = cityToValues(city);
                    this.writeDb.insertOrThrow(table, null, values);
                }
                this.writeDb.setTransactionSuccessful();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                this.writeDb.endTransaction();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            return;
        }
    }

    private CityDataSource(Context context) {
        this.databaseHelper = DatabaseHelper.getInstance(context);
        this.readDb = this.databaseHelper.obtainReadableDatabase();
        this.writeDb = this.databaseHelper.obtainWritableDatabase();
    }
}
