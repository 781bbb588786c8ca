/*
 * Stores service charge promotions in the DM_SERVICECHARGE table and reads them back.
 * toContentValues and readCharge map a ServiceChargePromotion to and from the same set of columns.
 * getActiveCharges returns the active rows whose date window contains the current time, sorted by
 * Comparators.PROMOTION_ORDER, and saveAll replaces the whole table inside one transaction. A
 * single lazily created instance reuses one readable and one writable handle, and errors are
 * printed and swallowed rather than thrown.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.model.promotion.ServiceChargePromotion;
import com.norrevik.fabipda.util.Comparators;

import java.util.ArrayList;
import java.util.Collections;

public class ServiceChargeDao {
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static ServiceChargeDao instance = null;
    private DatabaseHelper dbHelper = null;
    private SQLiteDatabase readableDb = null;
    private SQLiteDatabase writableDb = null;

    /**
     * Both handles are obtained once here and reused by every query and write of this instance.
     */
    private ServiceChargeDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        readableDb = dbHelper.obtainReadableDatabase();
        writableDb = dbHelper.obtainWritableDatabase();
    }

    public static ServiceChargeDao getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceChargeDao(context);
        }
        return instance;
    }

    /**
     * Column names here must match those read in readCharge; ID is included, so an insert stores
     * the charge's own id rather than a generated one.
     */
    public static ContentValues toContentValues(ServiceChargePromotion charge) {
        ContentValues values = new ContentValues();
        values.put("ID", charge.getChargeId());
        values.put("FROM_DATE", charge.getFromDate());
        values.put("TO_DATE", charge.getToDate());
        values.put("FROM_AMOUNT", charge.getFromAmount());
        values.put("TO_AMOUNT", charge.getToAmount());
        values.put("SERVICE_CHARGE", charge.getServiceCharge());
        values.put("CHARGE_TYPE", charge.getChargeType());
        values.put("IS_MEMBERSHIP", charge.getIsMembership());
        values.put("TIME_SALE_HOUR_DAY", charge.getTimeSaleHourDay());
        values.put("TIME_SALE_DATE_WEEK", charge.getTimeSaleDateWeek());
        values.put("ACTIVE", charge.getActive());
        values.put("MEMBERSHIP_TYPE_ID", charge.getMembershipTypeId());
        values.put("BRAND_UID", charge.getBrandUid());
        values.put("STORE_UID", charge.getStoreUid());
        values.put("COMPANY_UID", charge.getCompanyUid());
        values.put("EXTRA_DATA", charge.getExtraDataJson());
        return values;
    }

    /**
     * Reads the row the cursor currently points at, looking up each column by name; the caller
     * positions and closes the cursor.
     */
    private ServiceChargePromotion readCharge(Cursor cursor) {
        ServiceChargePromotion charge = new ServiceChargePromotion();
        charge.setChargeId(cursor.getString(cursor.getColumnIndex("ID")));
        charge.setFromDate(cursor.getLong(cursor.getColumnIndex("FROM_DATE")));
        charge.setToDate(cursor.getLong(cursor.getColumnIndex("TO_DATE")));
        charge.setFromAmount(cursor.getDouble(cursor.getColumnIndex("FROM_AMOUNT")));
        charge.setToAmount(cursor.getDouble(cursor.getColumnIndex("TO_AMOUNT")));
        charge.setServiceCharge(cursor.getDouble(cursor.getColumnIndex("SERVICE_CHARGE")));
        charge.setChargeType(cursor.getString(cursor.getColumnIndex("CHARGE_TYPE")));
        charge.setIsMembership(cursor.getInt(cursor.getColumnIndex("IS_MEMBERSHIP")));
        charge.setTimeSaleHourDay(cursor.getInt(cursor.getColumnIndex("TIME_SALE_HOUR_DAY")));
        charge.setTimeSaleDateWeek(cursor.getInt(cursor.getColumnIndex("TIME_SALE_DATE_WEEK")));
        charge.setActive(cursor.getInt(cursor.getColumnIndex("ACTIVE")));
        charge.setMembershipTypeId(cursor.getString(cursor.getColumnIndex("MEMBERSHIP_TYPE_ID")));
        charge.setBrandUid(cursor.getString(cursor.getColumnIndex("BRAND_UID")));
        charge.setStoreUid(cursor.getString(cursor.getColumnIndex("STORE_UID")));
        charge.setCompanyUid(cursor.getString(cursor.getColumnIndex("COMPANY_UID")));
        charge.setExtraData(cursor.getString(cursor.getColumnIndex("EXTRA_DATA")));
        return charge;
    }

    /**
     * ACTIVE = 1 is filtered in SQL and the date window in Java, so inactive rows are never read.
     * A null database, no rows or an error all yield an empty list.
     */
    public ArrayList getActiveCharges() {
        ArrayList charges = new ArrayList();
        Cursor cursor = null;
        try {
            if (readableDb != null) {
                String sql = "SELECT * FROM " + "DM_SERVICECHARGE" + " WHERE " + "ACTIVE" + " = 1";
                cursor = readableDb.rawQuery(sql, null);
                if (cursor != null && cursor.getCount() > 0) {
                    charges = new ArrayList();
                    if (cursor.moveToFirst()) {
                        do {
                            ServiceChargePromotion charge = readCharge(cursor);
                            // keep only charges whose validity period covers the current time
                            long currentTime = System.currentTimeMillis();
                            // Both bounds are inclusive: with FROM_DATE 1000 and TO_DATE 2000, a
                            // current time of 2000 keeps the charge and 2001 drops it.
                            if (currentTime >= charge.getFromDate() && currentTime <= charge.getToDate()) {
                                charges.add(charge);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                Collections.sort(charges, Comparators.PROMOTION_ORDER);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs in finally, so the cursor is closed even when readCharge or the sort throws.
            closeCursor(cursor);
        }

        return charges;
    }

    /**
     * A null list leaves the table untouched, while an empty list clears it, because deleteAll
     * runs and the empty loop still commits.
     */
    public void saveAll(ArrayList charges) {
        if (charges == null) {
            return;
        }

        try {
            writableDb.beginTransaction();
            // The delete runs inside the transaction, so it is rolled back together with the
            // inserts if any insert fails, and the previous rows remain.
            deleteAll();

            try {
                for (int i = 0, size = charges.size(); i < size; i++) {
                    ServiceChargePromotion charge = (ServiceChargePromotion) charges.get(i);
                    ContentValues values = toContentValues(charge);
                    // insertOrThrow throws instead of returning -1, so one bad row skips
                    // setTransactionSuccessful and the whole batch is undone.
                    writableDb.insertOrThrow("DM_SERVICECHARGE", null, values);
                }
                writableDb.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // endTransaction commits only when setTransactionSuccessful was reached; otherwise
                // it rolls back.
                writableDb.endTransaction();
            }

        } catch (Exception ex) {
            // Catches failures outside the insert loop, such as beginTransaction throwing; nothing
            // is reported to the caller.
            ex.printStackTrace();
        }
    }

    /**
     * Called on its own it runs outside any transaction, and the delete takes effect at once.
     */
    public void deleteAll() {
        String sql = "DELETE FROM " + "DM_SERVICECHARGE";
        try {
            writableDb.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) cursor.close();
    }
}
