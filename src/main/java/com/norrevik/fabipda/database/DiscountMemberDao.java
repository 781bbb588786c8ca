/*
 * Maps member and birthday discount rows of the DM_DISCOUNT_MEMBER table to and from
 * BirthdayPromotion objects through one lazily created shared instance. The constructor takes a
 * read handle and a write handle from DatabaseHelper, and every method reuses them. Both queries
 * join each discount row to DM_PROMOTION, build an object with fromCursor, and then keep it only
 * when the current time lies inside its date window and its joined promotion id is non-empty.
 * saveAll replaces the whole table in one transaction: it calls deleteAll first, then inserts each
 * model through toContentValues.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norrevik.fabipda.model.promotion.BirthdayPromotion;
import com.norrevik.fabipda.model.promotion.Promotion;
import com.norrevik.fabipda.util.DebugLog;

import java.util.ArrayList;

public class DiscountMemberDao {

    /**
     * Tag passed to DebugLog when queryActive and queryByMembershipType log their SQL.
     */
    private static String TAG = "h";

    /**
     * Both handles are fetched once in the constructor and kept for the life of the instance. Only
     * the query methods test readDb for null; a null writeDb shows up as an exception that
     * deleteAll and saveAll catch and print.
     */
    private SQLiteDatabase writeDb;
    private SQLiteDatabase readDb;
    private DatabaseHelper databaseHelper;
    /**
     * Created by the first getInstance call and returned unchanged on every later call.
     */
    private static DiscountMemberDao instance;

    /**
     * Accepts null so the finally blocks can call it even when no query ran, for example when
     * readDb was null.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    private DiscountMemberDao(Context context) {
        databaseHelper = DatabaseHelper.getInstance(context);
        readDb = databaseHelper.obtainReadableDatabase();
        writeDb = databaseHelper.obtainWritableDatabase();
    }

    /**
     * Only the context from the first call is used; contexts passed on later calls are ignored.
     */
    public static DiscountMemberDao getInstance(Context context) {
        if(instance == null) {
            instance = new DiscountMemberDao(context);
        }
        return instance;
    }

    /**
     * Reads the cursor's current row by column name, so a query must return columns with exactly
     * these names or aliases. getColumnIndex gives -1 for a missing column and reading index -1
     * fails; the exception reaches the calling query's catch and ends its loop.
     */
    private BirthdayPromotion fromCursor(Cursor cursor){
        BirthdayPromotion discountMember = new BirthdayPromotion ();
        discountMember.setId(cursor.getString(cursor.getColumnIndex("DISCOUNT_ID")));
        discountMember.setTaDiscount(cursor.getDouble (cursor.getColumnIndex("TA_DISCOUNT")));
        discountMember.setOtsDiscount(cursor.getDouble(cursor.getColumnIndex("OTS_DISCOUNT")));
        discountMember.setIsAll(cursor.getInt			(cursor.getColumnIndex("IS_ALL")));
        discountMember.setIsType(cursor.getInt			(cursor.getColumnIndex("IS_TYPE")));
        discountMember.setIsItem(cursor.getInt			(cursor.getColumnIndex("IS_ITEM")));
        discountMember.setTypeId(cursor.getString		(cursor.getColumnIndex("TYPE_ID")));
        discountMember.setItemId(cursor.getString		(cursor.getColumnIndex("ITEM_ID")));
        discountMember.setDiscountType(cursor.getString(cursor.getColumnIndex("DISCOUNT_TYPE")));
        // Both dates are read as longs and compared with System.currentTimeMillis() in the
        // queries, so they only match when stored as epoch milliseconds.
        discountMember.setFromDate(cursor.getLong		(cursor.getColumnIndex("FROM_DATE")));
        discountMember.setToDate(cursor.getLong			(cursor.getColumnIndex("TO_DATE")));
        discountMember.setTimeSaleHourDay(cursor.getInt	(cursor.getColumnIndex("TIME_SALE_HOUR_DAY")));
        discountMember.setTimeSaleDateWeek(cursor.getInt(cursor.getColumnIndex("TIME_SALE_DATE_WEEK")));
        discountMember.setDescription(cursor.getString	(cursor.getColumnIndex("DESCRIPTIION")));
        // EXTRA_DATA is read back as plain text, and toContentValues writes it from
        // getExtraDataJson, so the value travels as a JSON string.
        discountMember.setExtraData(cursor.getString	(cursor.getColumnIndex("EXTRA_DATA")));
        discountMember.setActive(cursor.getInt			(cursor.getColumnIndex("ACTIVE")));
        discountMember.setBirthOtsDiscount(cursor.getDouble(cursor.getColumnIndex("BIRTH_OTS_DISCOUNT")));
        discountMember.setBirthTaDiscount(cursor.getDouble(cursor.getColumnIndex("BIRTH_TA_DISCOUNT")));
        discountMember.setBirthTimeRangeApply(cursor.getInt(cursor.getColumnIndex("BIRTH_RANGE")));
        discountMember.setMembershipTypeId(cursor.getString(cursor.getColumnIndex("MEMBERSHIP_TYPE")));
        discountMember.setMembershipTypeName(cursor.getString(cursor.getColumnIndex("MEMBERSHIP_NAME")));
        // In both queries this column is DM_PROMOTION.ID under an alias, not the stored
        // PROMOTION_UID, so it is null when the LEFT JOIN finds no promotion.
        discountMember.setPromotionUid(cursor.getString	(cursor.getColumnIndex("PROMOTION_UID")));
        // PROMOTION_NAME and PROMOTION_ID come only from the join and toContentValues never writes
        // them. They are read only when present, so a cursor over the bare table still maps and
        // these fields keep their defaults.
        int index;
        index = cursor.getColumnIndex("PROMOTION_NAME");
        if(index != -1){
            discountMember.setPromotionName(cursor.getString	(index));
        }
        index = cursor.getColumnIndex("PROMOTION_ID");
        if(index != -1){
            discountMember.setPromotionId(cursor.getString	(index));
        }
        return discountMember;
    }

    /**
     * Uses the same column names that fromCursor reads, minus PROMOTION_NAME and PROMOTION_ID,
     * which the queries take from DM_PROMOTION.
     */
    public static ContentValues toContentValues(BirthdayPromotion model){
        ContentValues contentvalues = new ContentValues ();

        contentvalues.put ("DISCOUNT_ID", model.getId());
        contentvalues.put ("TA_DISCOUNT", model.getTaDiscount());
        contentvalues.put ("OTS_DISCOUNT", model.getOtsDiscount());
        contentvalues.put ("IS_ALL", model.getIsAll());
        contentvalues.put ("IS_TYPE", model.getIsType());
        contentvalues.put ("IS_ITEM", model.getIsItem());
        contentvalues.put ("TYPE_ID", model.getTypeId());
        contentvalues.put ("ITEM_ID", model.getItemId());
        contentvalues.put ("DISCOUNT_TYPE", model.getDiscountType());
        contentvalues.put ("FROM_DATE", model.getFromDate());
        contentvalues.put ("TO_DATE", model.getToDate());
        contentvalues.put ("TIME_SALE_HOUR_DAY", model.getTimeSaleHourDay());
        contentvalues.put ("TIME_SALE_DATE_WEEK", model.getTimeSaleDateWeek());
        contentvalues.put ("DESCRIPTIION", model.getDescription());
        contentvalues.put ("EXTRA_DATA", model.getExtraDataJson());
        contentvalues.put ("ACTIVE", model.getActive());
        contentvalues.put ("MEMBERSHIP_TYPE", model.getMembershipTypeId());
        contentvalues.put ("MEMBERSHIP_NAME", model.getMembershipTypeName());
        contentvalues.put ("BIRTH_OTS_DISCOUNT", model.getBirthOtsDiscount());
        contentvalues.put ("BIRTH_TA_DISCOUNT", model.getBirthTaDiscount());
        contentvalues.put ("BIRTH_RANGE", model.getBirthTimeRangeApply());

        // This stored key is what the queries join on DM_PROMOTION.ID.
        contentvalues.put ("PROMOTION_UID", model.getPromotionUid());
        return contentvalues;
    }


    /**
     * Any failure is printed and swallowed, so callers cannot tell whether rows were removed.
     * saveAll calls this inside its own transaction.
     */
    public void deleteAll() {
        try {
            writeDb.execSQL("DELETE   FROM DM_DISCOUNT_MEMBER");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Get list active
     *
     * @return active discounts valid at the current time; empty if none
     */
    public ArrayList queryActive(){
        // Starts empty, so an early return or an exception still yields a non-null list.
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        try {
            String query;

            if(readDb == null){
                return list;
            }

            // The SQL filters only on ACTIVE = 1; the date window and the promotion check are
            // applied per row in Java. The LEFT JOIN keeps discounts without a promotion, but
            // their PROMOTION_ID is null and the filter below drops them.
            query = "SELECT DM_DISCOUNT_MEMBER.DISCOUNT_ID AS  DISCOUNT_ID  , DM_DISCOUNT_MEMBER.ACTIVE AS ACTIVE, TA_DISCOUNT  , OTS_DISCOUNT  , BIRTH_TA_DISCOUNT  , BIRTH_OTS_DISCOUNT  , BIRTH_RANGE  , MEMBERSHIP_TYPE  , MEMBERSHIP_NAME  , EXTRA_DATA  , IS_ALL  , IS_TYPE  , IS_ITEM  , TYPE_ID  , ITEM_ID  , DISCOUNT_TYPE  , FROM_DATE  , TO_DATE  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_DISCOUNT_MEMBER.DESCRIPTIION  AS DESCRIPTIION , DM_PROMOTION.ID AS PROMOTION_UID , DM_PROMOTION.PROMOTION_ID AS PROMOTION_ID , DM_PROMOTION.PROMOTION_NAME AS PROMOTION_NAME   FROM DM_DISCOUNT_MEMBER LEFT JOIN DM_PROMOTION ON  DM_PROMOTION.ID = DM_DISCOUNT_MEMBER.PROMOTION_UID WHERE DM_DISCOUNT_MEMBER.ACTIVE = 1  ";

            cursor = readDb.rawQuery(query, null);

            DebugLog.logDebug(TAG, "Query " +query);
            if (cursor != null
                    && cursor.getCount() > 0) {
                list = new ArrayList();
                // moveToFirst guards the do-while so the first row is mapped before moveToNext is
                // ever called.
                if(cursor.moveToFirst()){
                    do {
                        Promotion discountMember = fromCursor(cursor);
                        // The clock is read again for each row, and the window includes both ends.
                        // With FROM_DATE 1000 and TO_DATE 2000, times 1000 and 2000 are kept and
                        // 2001 is dropped.
                        long timeCheck = System.currentTimeMillis();
                        if (timeCheck >= discountMember.getFromDate() && timeCheck <= discountMember.getToDate()
                                && !TextUtils.isEmpty(discountMember.getPromotionId())) {
                            list.add(discountMember);
                        }
                    }while (cursor.moveToNext());
                }
            }

        } catch (Exception e) {
            // If mapping throws partway through, the rows already added are still returned.
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Runs the same join and Java filter as queryActive, with an extra equality test on
     * MEMBERSHIP_TYPE. Rows whose type differs, or is null, are not returned.
     */
    public ArrayList queryByMembershipType(String typeId){
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        try {
            if(readDb == null){
                return list;
            }
            String query = "SELECT DM_DISCOUNT_MEMBER.DISCOUNT_ID AS  DISCOUNT_ID  , DM_DISCOUNT_MEMBER.ACTIVE AS ACTIVE, TA_DISCOUNT  , OTS_DISCOUNT  , BIRTH_TA_DISCOUNT  , BIRTH_OTS_DISCOUNT  , BIRTH_RANGE  , MEMBERSHIP_TYPE  , MEMBERSHIP_NAME  , EXTRA_DATA  , IS_ALL  , IS_TYPE  , IS_ITEM  , TYPE_ID  , ITEM_ID  , DISCOUNT_TYPE  , FROM_DATE  , TO_DATE  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_DISCOUNT_MEMBER.DESCRIPTIION  AS DESCRIPTIION , DM_PROMOTION.ID AS PROMOTION_UID , DM_PROMOTION.PROMOTION_ID AS PROMOTION_ID , DM_PROMOTION.PROMOTION_NAME AS PROMOTION_NAME   FROM DM_DISCOUNT_MEMBER LEFT JOIN DM_PROMOTION ON  DM_PROMOTION.ID = DM_DISCOUNT_MEMBER.PROMOTION_UID WHERE DM_DISCOUNT_MEMBER.ACTIVE = 1 AND MEMBERSHIP_TYPE = ?";
            // the membership type is bound as a parameter, never spliced into the SQL
            cursor = readDb.rawQuery(
                    query
                    , new String[]{typeId});
            DebugLog.logDebug(TAG, "Query " + query );
            if (cursor != null
                    && cursor.getCount() > 0) {
                list = new ArrayList();
                if(cursor.moveToFirst()){
                    do {
                        Promotion discountMember = fromCursor(cursor);
                        long timeCheck = System.currentTimeMillis();
                        if (timeCheck >= discountMember.getFromDate() && timeCheck <= discountMember.getToDate()
                                && !TextUtils.isEmpty(discountMember.getPromotionId())) {
                            list.add(discountMember);
                        }
                    }while (cursor.moveToNext());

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
    public void saveAll(ArrayList <BirthdayPromotion> models){
        // A null list leaves the table untouched. An empty list deletes every row and commits,
        // which leaves the table empty.
        if(models == null){
            return;
        }
        ContentValues values;
        try {
            writeDb.beginTransaction();
            // deleteAll runs inside the transaction, so the delete is undone together with the
            // inserts when any insert fails.
            deleteAll();
            try {
                for (BirthdayPromotion m : models) {
                    values = toContentValues(m);
                    // insertOrThrow throws on a rejected row, so setTransactionSuccessful is
                    // skipped. endTransaction then rolls back the delete and the earlier inserts,
                    // and the previous rows remain.
                    writeDb.insertOrThrow("DM_DISCOUNT_MEMBER" ,null, values);
                }
                writeDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally so the transaction is always closed, committing only when
                // setTransactionSuccessful was reached.
                writeDb.endTransaction();
            }

        }catch (Exception e){
            // Catches failures from beginTransaction itself and any exception thrown by
            // endTransaction.
            e.printStackTrace();
        }

    }
}
