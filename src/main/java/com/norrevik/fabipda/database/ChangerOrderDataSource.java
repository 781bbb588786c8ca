/*
 * Holds DatabaseHelper's readable and writable handles, fetched once in a private constructor, so
 * only code inside the class can create one.
 */
package com.norrevik.fabipda.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ChangerOrderDataSource {

    private DatabaseHelper databaseHelper;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;

    private ChangerOrderDataSource(Context context) {
        databaseHelper = DatabaseHelper.getInstance(context);
        readDb = databaseHelper.obtainReadableDatabase();
        writeDb = databaseHelper.obtainWritableDatabase();
    }
}
