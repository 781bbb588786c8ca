/*
 * Stores sale sources in the DM_SOURCE table and reads them back through a single lazily created
 * instance with reused database handles. toContentValues writes the plain fields as columns plus a
 * JSON copy from toJson, and readSource sets the columns first and then applies that JSON with
 * fromJson. getAllSources lists every row ordered by name, getSourceById looks a row up by
 * SOURCE_ID, and saveAll replaces the table in one transaction and reports success. replaceAll and
 * findById only delegate to these.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import salemodel.SaleSource;

public class SourceDao {
    private static SourceDao instance;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase readableDb;
    private SQLiteDatabase writableDb;

    public static SourceDao getInstance(Context context) {
        if (instance == null) {
            instance = new SourceDao(context);
        }
        return instance;
    }

    /**
     * The PARTNERT_CONFIG column name must be spelled the same here and in readSource.
     */
    public static ContentValues toContentValues(SaleSource source) {
        ContentValues values = new ContentValues();
        values.put("SOURCE_ID", source.getSourceId());
        values.put("ACTIVE", source.getActive());
        values.put("SOURCE_NAME", source.getSourceName());
        values.put("DESCRIPTION", source.getDescription());
        values.put("BRAND_UID", source.getBrandUid());
        values.put("COMPANY_UID", source.getCompanyUid());
        values.put("ID", source.getId());
        values.put("PARTNERT_CONFIG", source.getPartnerConfig());
        values.put("EXTRA_DATA", source.toJson());
        return values;
    }

    private SourceDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        readableDb = dbHelper.obtainReadableDatabase();
        writableDb = dbHelper.obtainWritableDatabase();
    }

    /**
     * fromJson runs last, so any field it sets overrides the value just read from its own column.
     */
    private SaleSource readSource(Cursor cursor) {
        SaleSource saleSource = new SaleSource();
        saleSource.setSourceId(cursor.getString(cursor.getColumnIndex("SOURCE_ID")));
        saleSource.setActive(cursor.getInt(cursor.getColumnIndex("ACTIVE")));
        saleSource.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
        saleSource.setSourceName(cursor.getString(cursor.getColumnIndex("SOURCE_NAME")));
        saleSource.setBrandUid(cursor.getString(cursor.getColumnIndex("BRAND_UID")));
        saleSource.setCompanyUid(cursor.getString(cursor.getColumnIndex("COMPANY_UID")));
        saleSource.setId(cursor.getString(cursor.getColumnIndex("ID")));
        saleSource.setPartnerConfig(cursor.getInt(cursor.getColumnIndex("PARTNERT_CONFIG")));
        saleSource.fromJson(cursor.getString(cursor.getColumnIndex("EXTRA_DATA")));
        return saleSource;
    }

    /**
     * No ACTIVE filter is applied, so inactive sources are listed too; SQLite does the name
     * ordering. A null database, no rows or an error give an empty list.
     */
    public ArrayList getAllSources() {
        ArrayList sources = new ArrayList();
        Cursor cursor = null;
        try {
            if (readableDb != null) {
                String sql = "SELECT * FROM DM_SOURCE ORDER BY SOURCE_NAME ASC";
                cursor = readableDb.rawQuery(sql, null);
                if (cursor != null && cursor.getCount() > 0) {
                    sources = new ArrayList();
                    if (cursor.moveToFirst()) {
                        do {
                            SaleSource brand = readSource(cursor);
                            sources.add(brand);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return sources;
    }

    /**
     * A null or empty id returns null without querying. The match is on SOURCE_ID, not on the ID
     * column.
     */
    public SaleSource getSourceById(String id) {
        SaleSource source = null;
        Cursor cursor = null;
        try {
            if (readableDb != null && !TextUtils.isEmpty(id)) {
                String sql = "SELECT * FROM DM_SOURCE WHERE SOURCE_ID = ?";
                // The id is passed as a bound argument rather than joined into the SQL text.
                cursor = readableDb.rawQuery(sql, new String[]{id});
                // the last matching row wins
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        source = readSource(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return source;
    }

    /**
     * Returns true for a null list without touching the table, true after a commit, and false when
     * an insert fails or the transaction cannot start.
     */
    public boolean saveAll(ArrayList sources) {
        if (sources == null) {
            return true;
        }

        try {
            writableDb.beginTransaction();
            // Runs inside the transaction, so a failed insert also undoes this delete and the old
            // rows remain.
            deleteAll();

            try {
                for (int i = 0, size = sources.size(); i < size; i++) {
                    SaleSource source = (SaleSource) sources.get(i);
                    ContentValues values = toContentValues(source);
                    writableDb.insertOrThrow("DM_SOURCE", null, values);
                }
                writableDb.setTransactionSuccessful();
                // The finally block's endTransaction runs before this value is returned; if it
                // throws, the outer catch turns the result into false.
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Nothing was marked successful, so endTransaction rolls back every row inserted
                // so far.
                return false;
            } finally {
                writableDb.endTransaction();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only after the outer catch, for example when beginTransaction throws.
        return false;
    }

    /**
     * Called alone it runs outside a transaction and commits immediately; errors are printed only.
     */
    public void deleteAll() {
        String sql = "DELETE FROM DM_SOURCE";
        try {
            writableDb.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) cursor.close();
    }

    /**
     * Same result as saveAll, including true for a null list.
     */
    public boolean replaceAll(ArrayList sources) {
        return saveAll(sources);
    }

    /**
     * Same result as getSourceById, so a null or empty id gives null.
     */
    public SaleSource findById(String id) {
        return getSourceById(id);
    }
}
