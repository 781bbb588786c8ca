/*
 * Replaces the contents of the DM_PROMOTION table with a list of PromotionRecord objects. A lazily
 * created single instance takes its database handles from the shared DatabaseHelper. replaceAll
 * maps each record through toContentValues and does the wipe and the refill inside one transaction
 * on writeDb.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.model.promotion.PromotionRecord;

import java.util.ArrayList;

public class PromotionDao {

    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;
    private DatabaseHelper helper;

    private static PromotionDao instance;

    public static PromotionDao getInstance(Context context) {
        if (instance == null) {
            instance = new PromotionDao(context);
        }
        return instance;
    }

    /**
     * Maps the record onto eight columns, including its own ID, so inserted rows keep the record's
     * identifiers.
     */
    public static ContentValues toContentValues(PromotionRecord promotionRecord) {
        ContentValues value = new ContentValues();
        value.put("ID", promotionRecord.getRecordId());
        value.put("PROMOTION_ID", promotionRecord.getPromotionId());
        value.put("PROMOTION_NAME", promotionRecord.getPromotionName());
        value.put("DESCRIPTIION", promotionRecord.getDescription());
        value.put("ACTIVE", promotionRecord.getActive());
        value.put("STORE_UID", promotionRecord.getStoreUid());
        value.put("BRAND_UID", promotionRecord.getBrandUid());
        value.put("COMPANY_UID", promotionRecord.getCompanyUid());
        return value;
    }


    public void deleteAll() {
        try {
            String strSQL = "DELETE FROM DM_PROMOTION";
            writeDb.execSQL(strSQL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false for a null list or any failure, and true only after every insert has
     * succeeded. Any exception, such as a failed insertOrThrow or an element that is not a
     * PromotionRecord, skips setTransactionSuccessful. endTransaction then rolls back the delete
     * and the earlier inserts, so the old promotions remain.
     */
    public boolean replaceAll(ArrayList categoryList) {
        if (categoryList == null) {
            return false;
        }

        try {
            writeDb.beginTransaction();
            deleteAll();

            for (Object object : categoryList) {
                PromotionRecord promotionRecord = (PromotionRecord) object;
                ContentValues values = toContentValues(promotionRecord);
                writeDb.insertOrThrow("DM_PROMOTION", null, values);
            }
// success transaction
            writeDb.setTransactionSuccessful();
            // The finally block still runs after this return and commits the transaction, because
            // it has been marked successful.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
// end transaction
            writeDb.endTransaction();
        }
    }

    private PromotionDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
        readDb = helper.obtainReadableDatabase();
        writeDb = helper.obtainWritableDatabase();
    }
}
