/*
 * Stores payment discounts of the DM_DISCOUNT_PAYMENT table as Coupon objects and reads back those
 * currently usable, through one lazily built shared instance. The constructor takes read and write
 * handles from DatabaseHelper. queryActive and queryNonCoupon run identical SQL joined to
 * DM_PROMOTION and differ only in the Java filter applied after fromCursor maps each row. Both
 * keep rows whose date window contains the current time and whose joined promotion id is
 * non-empty, and queryNonCoupon also drops rows whose IS_COUPON is 1. saveAll swaps the whole
 * table for a new list in one transaction.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norrevik.fabipda.model.promotion.Coupon;

import java.util.ArrayList;

public class DiscountPaymentDao {
    private SQLiteDatabase writeDb;
    private SQLiteDatabase readDb;
    private DatabaseHelper databaseHelper;
    /**
     * Built on the first getInstance call and shared afterwards.
     */
    private static DiscountPaymentDao instance;

    /**
     * Accepts null because the finally blocks reach it even when rawQuery never ran.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }


    private DiscountPaymentDao(Context context) {
        databaseHelper = DatabaseHelper.getInstance(context);
        readDb = databaseHelper.obtainReadableDatabase();
        writeDb = databaseHelper.obtainWritableDatabase();
    }

    /**
     * Later calls ignore their context and return the instance built from the first one.
     */
    public static DiscountPaymentDao getInstance(Context context) {
        if(instance == null) {
            instance = new DiscountPaymentDao(context);
        }
        return instance;
    }

    /**
     * Maps the current row by column name, so the query aliases must match these names.
     * DISCOUNT_PAYMENT_ID is stored as the rule id, and toContentValues writes it back from
     * getRuleId.
     */
    private Coupon fromCursor(Cursor cursor){
        Coupon discountPayment = new Coupon ();
        discountPayment.setRuleId(cursor.getString(cursor.getColumnIndex("DISCOUNT_PAYMENT_ID")));
        discountPayment.setValue(cursor.getDouble (cursor.getColumnIndex("VALUE")));
        discountPayment.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
        // The amount bounds are loaded here but neither query in this class tests them.
        discountPayment.setFromAmount(cursor.getDouble (cursor.getColumnIndex("FROM_AMOUNT")));
        discountPayment.setToAmount(cursor.getDouble  (cursor.getColumnIndex("TO_AMOUNT")));
        discountPayment.setFromDate(cursor.getLong 			(cursor.getColumnIndex("FROM_DATE")));
        discountPayment.setToDate(cursor.getLong 			(cursor.getColumnIndex("TO_DATE")));
        discountPayment.setTimeSaleHourDay(cursor.getInt 	(cursor.getColumnIndex("TIME_SALE_HOUR_DAY")));
        discountPayment.setTimeSaleDateWeek(cursor.getInt 	(cursor.getColumnIndex("TIME_SALE_DATE_WEEK")));
        discountPayment.setIsCoupon(cursor.getInt 			(cursor.getColumnIndex("IS_COUPON")));
        discountPayment.setDescription (cursor.getString 	(cursor.getColumnIndex("DESCRIPTIION")));
        discountPayment.setActive(cursor.getInt 			(cursor.getColumnIndex("ACTIVE")));
        discountPayment.setBrandUid(cursor.getString 	(cursor.getColumnIndex("BRAND_UID")));
        discountPayment.setStoreUid(cursor.getString 	(cursor.getColumnIndex("STORE_UID")));
        discountPayment.setCompanyUid(cursor.getString 	(cursor.getColumnIndex("COMPANY_UID")));
        // In both queries this value is DM_PROMOTION.ID under an alias, so it is null when no
        // promotion matches the LEFT JOIN.
        discountPayment.setPromotionUid(cursor.getString 	(cursor.getColumnIndex("PROMOTION_UID")));
        // These two columns exist only in the joined result and are never written by
        // toContentValues. They are read only when present, so other cursors still map.
        int index;
        index = cursor.getColumnIndex("PROMOTION_NAME");
        if(index != -1){
            discountPayment.setPromotionName(cursor.getString	(index));
        }
        index = cursor.getColumnIndex("PROMOTION_ID");
        if(index != -1){
            discountPayment.setPromotionIde(cursor.getString	(index));
        }
        return discountPayment;
    }

    /**
     * Writes the stored columns only; the promotion name and id belong to DM_PROMOTION and are
     * left out.
     */
    public static ContentValues toContentValues(Coupon model){
        ContentValues contentvalues = new ContentValues ();

        contentvalues.put ("DISCOUNT_PAYMENT_ID", 		model.getRuleId());
        contentvalues.put ("VALUE", 					model.getValue());
        contentvalues.put ("TYPE", 					model.getType());
        contentvalues.put ("FROM_AMOUNT", 				model.getFromAmount());
        contentvalues.put ("TO_AMOUNT", 				model.getToAmount());
        contentvalues.put ("FROM_DATE", 				model.getFromDate());
        contentvalues.put ("TO_DATE", 					model.getToDate());
        contentvalues.put ("TIME_SALE_HOUR_DAY", 		model.getTimeSaleHourDay());
        contentvalues.put ("TIME_SALE_DATE_WEEK", 		model.getTimeSaleDateWeek());
        contentvalues.put ("IS_COUPON", 				model.getIsCoupon());
        contentvalues.put ("DESCRIPTIION", 			model.getDescription());
        contentvalues.put ("ACTIVE", 					model.getActive());

        contentvalues.put ("BRAND_UID", 		model.getBrandUid());
        contentvalues.put ("STORE_UID", 		model.getStoreUid());
        contentvalues.put ("COMPANY_UID", 		model.getCompanyUid());
        contentvalues.put ("PROMOTION_UID", 	model.getPromotionUid());

        return contentvalues;
    }

    /**
     * Errors are printed and swallowed; saveAll relies on this running inside its transaction.
     */
    public void deleteAll() {
        try {
            writeDb.execSQL("DELETE FROM DM_DISCOUNT_PAYMENT");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Get list active
     * @return active discounts valid at the current time; empty if none
     */
    public ArrayList queryActive(){
        // Kept non-null for every return path, including the early return and the catch.
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        try {
            String query;
            if(readDb == null){
                return list;
            }
            // The SQL filters only on ACTIVE = 1 and applies no brand, store or company condition,
            // so active rows for all of them come back. The date and promotion checks happen per
            // row below.
            query = "SELECT DM_DISCOUNT_PAYMENT.DISCOUNT_PAYMENT_ID AS  DISCOUNT_PAYMENT_ID  , DM_DISCOUNT_PAYMENT.ACTIVE AS ACTIVE, VALUE  , TYPE  , FROM_DATE  , TO_DATE  , IS_COUPON  , FROM_AMOUNT  , TO_AMOUNT  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_DISCOUNT_PAYMENT.DESCRIPTIION  AS DESCRIPTIION , DM_DISCOUNT_PAYMENT.BRAND_UID  AS BRAND_UID , DM_DISCOUNT_PAYMENT.STORE_UID  AS STORE_UID , DM_DISCOUNT_PAYMENT.COMPANY_UID  AS COMPANY_UID , DM_PROMOTION.ID AS PROMOTION_UID , DM_PROMOTION.PROMOTION_ID AS PROMOTION_ID , DM_PROMOTION.PROMOTION_NAME AS PROMOTION_NAME   FROM DM_DISCOUNT_PAYMENT LEFT JOIN DM_PROMOTION ON  DM_PROMOTION.ID = DM_DISCOUNT_PAYMENT.PROMOTION_UID WHERE    DM_DISCOUNT_PAYMENT.ACTIVE = 1";
            cursor = readDb.rawQuery(query, null);
            if (cursor != null
                    && cursor.getCount() > 0) {
                list = new ArrayList();
                if(cursor.moveToFirst()){
                    do {
                        Coupon discountPayment = fromCursor(cursor);
                        // Both ends of the window are inclusive. With FROM_DATE 500 and TO_DATE
                        // 900, a clock of 900 is kept and 901 is not; rows with no joined
                        // promotion fail the isEmpty check.
                        long timeCheck = System.currentTimeMillis();
                        if(timeCheck >= discountPayment.getFromDate() && timeCheck <= discountPayment.getToDate()
                                && !TextUtils.isEmpty(discountPayment.getPromotionIde())){
                            list.add(discountPayment);
                        }
                    } while (cursor.moveToNext());
                }
            }

        } catch (Exception e) {
            // An exception during the loop still returns the rows collected before it.
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * Get list of active discounts that are not coupons
     * @return active non-coupon discounts valid at the current time; empty if none
     */
    public ArrayList queryNonCoupon(){
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        try {
            String query;
            if(readDb == null){
                return list;
            }
            // Same SQL as queryActive; coupons are excluded in Java, not in the query.
            query = "SELECT DM_DISCOUNT_PAYMENT.DISCOUNT_PAYMENT_ID AS  DISCOUNT_PAYMENT_ID  , DM_DISCOUNT_PAYMENT.ACTIVE AS ACTIVE, VALUE  , TYPE  , FROM_DATE  , TO_DATE  , IS_COUPON  , FROM_AMOUNT  , TO_AMOUNT  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_DISCOUNT_PAYMENT.DESCRIPTIION  AS DESCRIPTIION , DM_DISCOUNT_PAYMENT.BRAND_UID  AS BRAND_UID , DM_DISCOUNT_PAYMENT.STORE_UID  AS STORE_UID , DM_DISCOUNT_PAYMENT.COMPANY_UID  AS COMPANY_UID , DM_PROMOTION.ID AS PROMOTION_UID , DM_PROMOTION.PROMOTION_ID AS PROMOTION_ID , DM_PROMOTION.PROMOTION_NAME AS PROMOTION_NAME   FROM DM_DISCOUNT_PAYMENT LEFT JOIN DM_PROMOTION ON  DM_PROMOTION.ID = DM_DISCOUNT_PAYMENT.PROMOTION_UID WHERE    DM_DISCOUNT_PAYMENT.ACTIVE = 1";
            cursor = readDb.rawQuery(query, null);
            if (cursor != null
                    && cursor.getCount() > 0) {
                list = new ArrayList();
                if(cursor.moveToFirst()){
                    do {
                        Coupon discountPayment = fromCursor(cursor);
                        long timeCheck = System.currentTimeMillis();
                        if(timeCheck >= discountPayment.getFromDate() && timeCheck <= discountPayment.getToDate()
                                && !TextUtils.isEmpty(discountPayment.getPromotionIde())
                                && discountPayment.getIsCoupon() != 1) {
                                list.add(discountPayment);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Replaces all stored rows with the given list
     * @param models list model saved
     */
    public void saveAll(ArrayList <Coupon> models){
        // Null returns at once; an empty list still clears the table and commits.
        if(models == null){
            return;
        }
        ContentValues values;
        try {
            writeDb.beginTransaction();
            // The delete shares the transaction with the inserts, so a failed insert restores the
            // old rows.
            deleteAll();
            try {
                for (Coupon m : models) {
                    values = toContentValues(m);
                    // A rejected row throws here and skips setTransactionSuccessful, so nothing
                    // from this call is kept.
                    writeDb.insertOrThrow("DM_DISCOUNT_PAYMENT" ,null, values);
                }
                writeDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Always ends the transaction, committing only when every insert succeeded.
                writeDb.endTransaction();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
