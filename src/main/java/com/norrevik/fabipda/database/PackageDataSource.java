/*
 * Converts between DM_PACKAGE rows and PackageRecord objects and replaces the table's contents
 * through one shared instance. cursorToPackage and packageToValues are public static, so other
 * code can map package rows without the instance. insertAll clears the table and writes each
 * record with packageToValues inside one transaction.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import packages.PackageRecord;

import java.util.ArrayList;

public class PackageDataSource {
    private DatabaseHelper databaseHelper;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;
    private static PackageDataSource instance;

    /**
     * Created on the first call and reused afterwards. A Context passed on a later call is
     * ignored.
     */
    public static PackageDataSource getInstance(Context context) {
        if (instance == null)
            instance = new PackageDataSource(context);
        return instance;
    }

    /**
     * Maps the cursor's current row, so the caller must position the cursor first. Dates are read
     * as longs and the value and rate columns as doubles, matching the types packageToValues
     * stores.
     */
    public static PackageRecord cursorToPackage(Cursor cursor) {
        final PackageRecord packageRecord = new PackageRecord();
        packageRecord.setId(cursor.getString(cursor.getColumnIndex("ID")));
        packageRecord.setPackageId(cursor.getString(cursor.getColumnIndex("PACKAGE_ID")));
        packageRecord.setPackageName(cursor.getString(cursor.getColumnIndex("PAKAGE_NAME")));
        packageRecord.setTaValue(cursor.getDouble(cursor.getColumnIndex("TA_VALUE")));
        packageRecord.setOtsValue(cursor.getDouble(cursor.getColumnIndex("OTS_VALUE")));
        packageRecord.setFromDate(cursor.getLong(cursor.getColumnIndex("FROM_DATE")));
        packageRecord.setToDate(cursor.getLong(cursor.getColumnIndex("TO_DATE")));
        packageRecord.setVatTaxRate(cursor.getDouble(cursor.getColumnIndex("VAT_TAX_RATE")));
        packageRecord.setTimeSaleHourDay(cursor.getInt(cursor.getColumnIndex("TIME_SALE_HOUR_DAY")));
        packageRecord.setTimeSaleDateWeek(cursor.getInt(cursor.getColumnIndex("TIME_SALE_DATE_WEEK")));
        packageRecord.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTIION")));
        packageRecord.setActive(cursor.getInt(cursor.getColumnIndex("ACTIVE")));
        packageRecord.setBrandUid(cursor.getString(cursor.getColumnIndex("BRAND_UID")));
        packageRecord.setStoreUid(cursor.getString(cursor.getColumnIndex("STORE_UID")));
        packageRecord.setCompanyUid(cursor.getString(cursor.getColumnIndex("COMPANY_UID")));
        packageRecord.setPromotionUid(cursor.getString(cursor.getColumnIndex("PROMOTION_UID")));
        packageRecord.setPackageDetail(cursor.getString(cursor.getColumnIndex("PACKAGE_DETAIL")));
        // Promotion columns may be missing from the cursor
        int columIndex = cursor.getColumnIndex("PROMOTION_NAME");
        // getColumnIndex returns -1 for a column the query did not select. The field then keeps
        // the PackageRecord's initial value instead of the read failing on a bad index.
        if (columIndex != -1) {
            packageRecord.setPromotionName(cursor.getString(columIndex));
        }
        columIndex = cursor.getColumnIndex("PROMOTION_ID");
        if (columIndex != -1) {
            packageRecord.setPromotionId(cursor.getString(columIndex));
        }
        packageRecord.setSort(cursor.getInt(cursor.getColumnIndex("SORT")));
        packageRecord.setItemColor(cursor.getString(cursor.getColumnIndex("ITEM_COLOR")));
        packageRecord.setImagePath(cursor.getString(cursor.getColumnIndex("IMAGE_PATH")));
        packageRecord.setImagePathThumb(cursor.getString(cursor.getColumnIndex("IMAGE_PATH_THUMB")));
        packageRecord.setExtraData(cursor.getString(cursor.getColumnIndex("EXTRA_DATA")));
        return packageRecord;
    }

    /**
     * Writes neither PROMOTION_NAME nor PROMOTION_ID, so those two fields reach a PackageRecord
     * only from a query that selects them.
     */
    public static ContentValues packageToValues(PackageRecord packageRecord) {
        final ContentValues values = new ContentValues();
        values.put("ID", packageRecord.getId());
        values.put("PACKAGE_ID", packageRecord.getPackageId());
        values.put("PAKAGE_NAME", packageRecord.getPackageName());
        values.put("TA_VALUE", packageRecord.getTaValue());
        values.put("OTS_VALUE", packageRecord.getOtsValue());
        values.put("FROM_DATE", packageRecord.getFromDate());
        values.put("TO_DATE", packageRecord.getToDate());
        values.put("TIME_SALE_HOUR_DAY", packageRecord.getTimeSaleHourDay());
        values.put("TIME_SALE_DATE_WEEK", packageRecord.getTimeSaleDateWeek());
        values.put("DESCRIPTIION", packageRecord.getDescription());
        values.put("ACTIVE", packageRecord.getActive());
        values.put("BRAND_UID", packageRecord.getBrandUid());
        values.put("STORE_UID", packageRecord.getStoreUid());
        values.put("COMPANY_UID", packageRecord.getCompanyUid());
        values.put("PROMOTION_UID", packageRecord.getPromotionUid());
        values.put("PACKAGE_DETAIL", packageRecord.getPackageDetail());
        values.put("SORT", packageRecord.getSort());
        values.put("ITEM_COLOR", packageRecord.getItemColor());
        values.put("IMAGE_PATH", packageRecord.getImagePath());
        values.put("IMAGE_PATH_THUMB", packageRecord.getImagePathThumb());
        values.put("EXTRA_DATA", packageRecord.getExtraData());
        values.put("VAT_TAX_RATE", packageRecord.getVatTaxRate());
        return values;
    }

    /**
     * Errors are printed rather than thrown, so a failed delete inside insertAll does not stop the
     * inserts.
     */
    public void deleteAll() {
        try {
            this.writeDb.execSQL("DELETE FROM DM_PACKAGE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list is a no-op. The delete and inserts share one transaction, so a thrown error
     * rolls back and keeps the previous packages, also when a row is rejected. Errors are only
     * printed, so the caller cannot tell whether the replace succeeded.
     */
    public void insertAll(ArrayList packages) {
        if (packages == null)
            return;
        try {
            this.writeDb.beginTransaction();
            // Runs inside the transaction, so this delete is undone if any later insert throws.
            deleteAll();

            try {
                final String table = "DM_PACKAGE";
                for (PackageRecord pack : (ArrayList<PackageRecord>) packages) {
                    ContentValues values = packageToValues(pack);
                    // insertOrThrow turns a rejected row into an exception, which skips
                    // setTransactionSuccessful and leads to a rollback.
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

    /**
     * Both database handles are fetched once here and kept for as long as the shared instance
     * lives.
     */
    private PackageDataSource(Context context) {
        this.databaseHelper = DatabaseHelper.getInstance(context);
        this.readDb = this.databaseHelper.obtainReadableDatabase();
        this.writeDb = this.databaseHelper.obtainWritableDatabase();
    }
}
