/*
 * Caches discount rules in DM_DISCOUNT and reads back the ones currently in force, through one
 * lazily created shared instance. saveAll replaces the whole table in one transaction: deleteAll
 * runs, then each discount is inserted through toContentValues. Both getters run a LEFT JOIN to
 * DM_PROMOTION so each discount carries its promotion's uid, id and name. They map rows with
 * fromCursor, then keep only discounts whose date window holds the current time and whose
 * promotion id is not empty. getActiveDiscounts returns discounts with no source, and
 * getActiveDiscountsBySource returns those for one given source.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norrevik.fabipda.model.promotion.Promotion;
import com.norrevik.fabipda.util.DebugLog;

import java.util.ArrayList;

public class DiscountDatabase {

    private  DatabaseHelper dbHelper;
    private  SQLiteDatabase readDb;
    private  SQLiteDatabase writeDb;
    private static DiscountDatabase instance;
    private static String TAG = "g";
    private static final String COMMA_SEP = ", ";
    /**
     * Used only as a column alias keyword in the SELECT lists, not to build a join.
     */
    private static final String LEFT_JOIN_AS = " AS ";

    private void closeCursor(Cursor c){
        if(c!=null)
        c.close();
    }
    /**
     * The first call's context builds the instance; later calls return it unchanged.
     */
    public static DiscountDatabase getInstance(Context context){

        if(instance==null){
            instance = new DiscountDatabase(context);
        }
        return instance;
    }

    /**
     * PROMOTION_NAME and PROMOTION_ID are looked up defensively because only the joined queries
     * supply them. Every other column, PROMOTION_UID included, must be in the cursor.
     */
    private Promotion fromCursor(Cursor cursor){
        Promotion promotion = new Promotion();
        promotion.setId		        (cursor.getString(cursor.getColumnIndex("DISCOUNT_ID")));
        promotion.setTaDiscount		(cursor.getDouble		(cursor.getColumnIndex("TA_DISCOUNT")));
        promotion.setOtsDiscount	(cursor.getDouble		(cursor.getColumnIndex("OTS_DISCOUNT")));
        promotion.setIsAll	        (cursor.getInt(cursor.getColumnIndex("IS_ALL")));
        promotion.setIsType	        (cursor.getInt(cursor.getColumnIndex("IS_TYPE")));
        promotion.setIsItem	        (cursor.getInt(cursor.getColumnIndex("IS_ITEM")));
        promotion.setTypeId			(cursor.getString		(cursor.getColumnIndex("TYPE_ID")));
        promotion.setItemId			(cursor.getString		(cursor.getColumnIndex("ITEM_ID")));
        promotion.setDiscountType	(cursor.getString		(cursor.getColumnIndex("DISCOUNT_TYPE")));
        promotion.setFromDate       (cursor.getLong(cursor.getColumnIndex("FROM_DATE")));
        promotion.setToDate         (cursor.getLong(cursor.getColumnIndex("TO_DATE")));
        promotion.setTimeSaleHourDay    (cursor.getInt(cursor.getColumnIndex("TIME_SALE_HOUR_DAY")));
        promotion.setTimeSaleDateWeek   (cursor.getInt(cursor.getColumnIndex("TIME_SALE_DATE_WEEK")));
        // The column name DESCRIPTIION must match this spelling here, in toContentValues and in
        // the SELECT lists.
        promotion.setDescription		(cursor.getString		(cursor.getColumnIndex("DESCRIPTIION")));
        promotion.setExtraData		(cursor.getString		(cursor.getColumnIndex("EXTRA_DATA")));
        promotion.setActive		    (cursor.getInt		(cursor.getColumnIndex("ACTIVE")));
        promotion.setBrandUid		(cursor.getString		(cursor.getColumnIndex("BRAND_UID")));
        promotion.setStoreUid    	(cursor.getString		(cursor.getColumnIndex("STORE_UID")));
        promotion.setCompanyUid		(cursor.getString		(cursor.getColumnIndex("COMPANY_UID")));
        // In the joined queries, this column is DM_PROMOTION.ID, so it is null when no promotion
        // row matched.
        promotion.setPromotionUid   (cursor.getString       (cursor.getColumnIndex("PROMOTION_UID")));
        promotion.setDiscountBySourceId(cursor.getString    (cursor.getColumnIndex("DISCOUNT_BY_SOURCE")));
        int colNameIndex = cursor.getColumnIndex("PROMOTION_NAME");
        if(colNameIndex!=-1)
            promotion.setPromotionName(cursor.getString(colNameIndex));
        int colPromotionId = cursor.getColumnIndex("PROMOTION_ID");
        if(colPromotionId!=-1){
            promotion.setPromotionId(cursor.getString(colPromotionId));
        }
        return promotion;
    }

    /**
     * Writes the stored columns only; PROMOTION_NAME and PROMOTION_ID come back only through the
     * join. EXTRA_DATA is written from getExtraDataJson but read into setExtraData, so the stored
     * form is that JSON.
     */
    public static ContentValues toContentValues(Promotion promotion){
        ContentValues contentValues = new ContentValues();
        contentValues.put("DISCOUNT_ID"	        ,promotion.getId());
        contentValues.put("TA_DISCOUNT"     	    ,promotion.getTaDiscount());
        contentValues.put("OTS_DISCOUNT"		    ,promotion.getOtsDiscount());
        contentValues.put("IS_ALL"		    ,promotion.getIsAll());
        contentValues.put("IS_TYPE"		    ,promotion.getIsType());
        contentValues.put("IS_ITEM"		    ,promotion.getIsItem());
        contentValues.put("TYPE_ID"	    	,promotion.getTypeId());
        contentValues.put("ITEM_ID"	    	,promotion.getItemId());
        contentValues.put("DISCOUNT_TYPE"   	    ,promotion.getDiscountType());
        contentValues.put("FROM_DATE"			,promotion.getFromDate());
        contentValues.put("TO_DATE"			,promotion.getToDate());
        contentValues.put("TIME_SALE_HOUR_DAY"		,promotion.getTimeSaleHourDay());
        contentValues.put("TIME_SALE_DATE_WEEK"		,promotion.getTimeSaleDateWeek());
        contentValues.put("DESCRIPTIION"	    	,promotion.getDescription());
        contentValues.put("EXTRA_DATA",promotion.getExtraDataJson());
        contentValues.put("ACTIVE" ,promotion.getActive());
        contentValues.put("BRAND_UID"	    	,promotion.getBrandUid());
        contentValues.put("STORE_UID"    	    	,promotion.getStoreUid());
        contentValues.put("COMPANY_UID"    	    	,promotion.getCompanyUid());
        contentValues.put("PROMOTION_UID"    	    	,promotion.getPromotionUid());
        contentValues.put("DISCOUNT_BY_SOURCE"        ,promotion.getDiscountBySourceId());
        return contentValues;
    }

    /**
     * Inside saveAll's transaction, this delete is part of that transaction and is rolled back
     * with it. Errors are printed and swallowed.
     */
    public void deleteAll(){
        try {
            writeDb.execSQL("DELETE   FROM DM_DISCOUNT");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Never returns null. With no read handle, no rows or an early error, it returns an empty
     * list.
     */
    public ArrayList<Promotion> getActiveDiscounts(){
        Cursor cursor = null;
        ArrayList<Promotion> listData = new ArrayList<>();
        try{
            if(readDb == null)
                return listData;
            // Columns qualified with DM_DISCOUNT or DM_PROMOTION are aliased back to the plain
            // names fromCursor looks up. The WHERE clause keeps active rows whose source is empty
            // or NULL.
            String queryStr =
                    "SELECT "
                            + "DM_DISCOUNT.DISCOUNT_ID AS  DISCOUNT_ID  " + COMMA_SEP
                            + "DM_DISCOUNT.ACTIVE AS ACTIVE" + COMMA_SEP
                            + "TA_DISCOUNT  " + COMMA_SEP
                            + "OTS_DISCOUNT  " + COMMA_SEP
                            + "IS_ALL  " + COMMA_SEP
                            + "IS_TYPE  " + COMMA_SEP
                            + "IS_ITEM  " + COMMA_SEP
                            + "TYPE_ID  " + COMMA_SEP
                            + "ITEM_ID  " + COMMA_SEP
                            + "DISCOUNT_TYPE  " + COMMA_SEP
                            + "FROM_DATE  " + COMMA_SEP
                            + "TO_DATE  " + COMMA_SEP
                            + "EXTRA_DATA  " + COMMA_SEP
                            + "DISCOUNT_BY_SOURCE  " + COMMA_SEP
                            + "TIME_SALE_HOUR_DAY  " + COMMA_SEP
                            + "TIME_SALE_DATE_WEEK  " + COMMA_SEP
                            + "DM_DISCOUNT.DESCRIPTIION " + LEFT_JOIN_AS + "DESCRIPTIION "+COMMA_SEP
                            + "DM_DISCOUNT.BRAND_UID " + LEFT_JOIN_AS + "BRAND_UID "+COMMA_SEP
                            + "DM_DISCOUNT.STORE_UID " + LEFT_JOIN_AS + "STORE_UID "+COMMA_SEP
                            + "DM_DISCOUNT.COMPANY_UID " + LEFT_JOIN_AS + "COMPANY_UID "+COMMA_SEP
                            + "DM_PROMOTION.ID AS PROMOTION_UID "+COMMA_SEP
                            + "DM_PROMOTION.PROMOTION_ID AS PROMOTION_ID "+COMMA_SEP
                            + "DM_PROMOTION.PROMOTION_NAME AS PROMOTION_NAME "
                            +"  FROM DM_DISCOUNT"
                            +" LEFT JOIN DM_PROMOTION"
                            +" ON  "+"DM_PROMOTION.ID = DM_DISCOUNT.PROMOTION_UID"
                            +" WHERE DM_DISCOUNT.ACTIVE = 1 " + " AND (DISCOUNT_BY_SOURCE ='' OR DISCOUNT_BY_SOURCE IS NULL)";

            cursor = readDb.rawQuery(queryStr, null);
            // Logs the row count before the date filter, together with the full SQL.
            DebugLog.logDebug(TAG, cursor.getCount()+ " Query getAllDiscountActiveCurrentTime " + queryStr);
            if(cursor.getCount() > 0){
                listData = new ArrayList<Promotion>();
                if(cursor.moveToFirst()){
                    do {
                        Promotion d = fromCursor(cursor);
                        // Both ends of the window are inclusive and compared with epoch
                        // milliseconds. With FROM_DATE 1000 and TO_DATE 2000, a now of 2000 is
                        // kept and 2001 is dropped. A discount whose LEFT JOIN found no promotion
                        // has an empty promotion id and is dropped too.
                        long now = System.currentTimeMillis();
                        if(now >= d.getFromDate() && now <= d.getToDate() && !TextUtils.isEmpty(d.getPromotionId())){
                            listData.add(d);
                        }
                    } while(cursor.moveToNext());
                }
            }
        }catch (Exception e){
            e.printStackTrace();;
        } finally {
            closeCursor(cursor);
        }
        return listData;
    }

    /**
     * A null list leaves the table untouched, while an empty list clears it. If any insert throws,
     * the transaction is never marked successful, so the delete and all inserts roll back and the
     * old rows stay. The caller is not told about the failure.
     */
    public void saveAll(ArrayList<Promotion> list){
        if(list == null) return;
        try {
            writeDb.beginTransaction();
            deleteAll();
            try {
                for(Promotion d : list){
                    ContentValues contentValues = toContentValues(d);
                    writeDb.insertOrThrow("DM_DISCOUNT", null, contentValues);
                }
                writeDb.setTransactionSuccessful();
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                writeDb.endTransaction();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Differs from getActiveDiscounts only in its WHERE clause. An empty source matches rows
     * stored with '' but not rows with NULL.
     */
    public ArrayList<Promotion> getActiveDiscountsBySource(String discountSource){
        Cursor cursor = null;
        ArrayList<Promotion> listData = new ArrayList<>();
        try{
            if(readDb == null)
                return listData;
            String queryStr =
                    "SELECT "
                            + "DM_DISCOUNT.DISCOUNT_ID AS  DISCOUNT_ID  " + COMMA_SEP
                            + "DM_DISCOUNT.ACTIVE AS ACTIVE" + COMMA_SEP
                            + "TA_DISCOUNT  " + COMMA_SEP
                            + "OTS_DISCOUNT  " + COMMA_SEP
                            + "IS_ALL  " + COMMA_SEP
                            + "IS_TYPE  " + COMMA_SEP
                            + "IS_ITEM  " + COMMA_SEP
                            + "TYPE_ID  " + COMMA_SEP
                            + "ITEM_ID  " + COMMA_SEP
                            + "DISCOUNT_TYPE  " + COMMA_SEP
                            + "FROM_DATE  " + COMMA_SEP
                            + "TO_DATE  " + COMMA_SEP
                            + "EXTRA_DATA  " + COMMA_SEP
                            + "DISCOUNT_BY_SOURCE  " + COMMA_SEP
                            + "TIME_SALE_HOUR_DAY  " + COMMA_SEP
                            + "TIME_SALE_DATE_WEEK  " + COMMA_SEP
                            + "DM_DISCOUNT.DESCRIPTIION " + LEFT_JOIN_AS + "DESCRIPTIION "+COMMA_SEP
                            + "DM_DISCOUNT.BRAND_UID " + LEFT_JOIN_AS + "BRAND_UID "+COMMA_SEP
                            + "DM_DISCOUNT.STORE_UID " + LEFT_JOIN_AS + "STORE_UID "+COMMA_SEP
                            + "DM_DISCOUNT.COMPANY_UID " + LEFT_JOIN_AS + "COMPANY_UID "+COMMA_SEP
                            + "DM_PROMOTION.ID AS PROMOTION_UID "+COMMA_SEP
                            + "DM_PROMOTION.PROMOTION_ID AS PROMOTION_ID "+COMMA_SEP
                            + "DM_PROMOTION.PROMOTION_NAME AS PROMOTION_NAME "
                            +"  FROM DM_DISCOUNT"
                            +" LEFT JOIN DM_PROMOTION"
                            +" ON  "+"DM_PROMOTION.ID = DM_DISCOUNT.PROMOTION_UID"
                            +" WHERE DM_DISCOUNT.ACTIVE = 1 " + " AND DISCOUNT_BY_SOURCE = ?";

            // The source is bound as a parameter rather than joined into the SQL text.
            cursor = readDb.rawQuery(queryStr, new String[]{discountSource});
            DebugLog.logDebug(TAG, cursor.getCount()+ " Query getAllDiscountActiveCurrentTimeBySource " + queryStr);
            if(cursor.getCount() > 0){
                listData = new ArrayList<Promotion>();
                if(cursor.moveToFirst()){
                    do {
                        Promotion d = fromCursor(cursor);
                        long now = System.currentTimeMillis();
                        if(now >= d.getFromDate() && now <= d.getToDate() && !TextUtils.isEmpty(d.getPromotionId())){
                            listData.add(d);
                        }
                    } while(cursor.moveToNext());
                }
            }
        }catch (Exception e){
            e.printStackTrace();;
        } finally {
            closeCursor(cursor);
        }
        return listData;
    }
    /**
     * Both handles come from the shared DatabaseHelper and are kept for the life of the instance.
     */
    private DiscountDatabase(Context context){
        dbHelper =  DatabaseHelper.getInstance(context);

        readDb = dbHelper.obtainReadableDatabase();
        writeDb = dbHelper.obtainWritableDatabase();
    }
}
