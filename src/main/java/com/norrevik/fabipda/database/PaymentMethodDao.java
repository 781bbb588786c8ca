/*
 * Stores and reads payment methods in the DM_PAYMENT_METHOL table of the local SQLite database.
 * One shared instance holds readable and writable handles from DatabaseHelper. fromCursor and
 * toContentValues map thirteen columns between rows and PaymentMethod objects. getPaymentMethods
 * does more than read: it filters by type and active flag, rewrites the type of COD and TRANSFER,
 * drops ids excluded by the device config, sorts the result, and adds a cash entry when nothing is
 * left. The two lookups by id share one query but differ in what they return when no row matches.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.paymentmethold.PaymentMethod;
import com.norrevik.fabipda.util.Comparators;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Class dao quản lý các phương thức liên quan đến hình thức thanh toán.
 */

public class PaymentMethodDao {
    /**
     * Created by the first getInstance call and kept; later Contexts passed in are ignored.
     */
    private static PaymentMethodDao instance;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;

    private PaymentMethodDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        readDb = dbHelper.obtainReadableDatabase();
        writeDb = dbHelper.obtainWritableDatabase();
    }

    public static PaymentMethodDao getInstance(Context context) {
        if (instance == null) {
            instance = new PaymentMethodDao(context);
        }
        return instance;
    }

    /**
     * Convert từ cursor sang đối tượng PaymentMethod.
     */
    private PaymentMethod fromCursor(Cursor cur) {
        // The cursor must already be on a row. PAYMENT_FEE is read as a double and SORT as a
        // string, so any ordering by SORT is left to the comparator used in getPaymentMethods.
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setId(cur.getString(cur.getColumnIndex("ID")));
        paymentMethod.setPaymentMethodId(cur.getString(cur.getColumnIndex("PAYMENT_METHOD_ID")));
        paymentMethod.setPaymentMethodName(cur.getString(cur.getColumnIndex("PAYMENT_METHOD_NAME")));
        paymentMethod.setPaymentType(cur.getInt(cur.getColumnIndex("PAYMENT_TYPE")));
        paymentMethod.setPaymentFee(cur.getDouble(cur.getColumnIndex("PAYMENT_FEE")));
        paymentMethod.setPaymentFeeType(cur.getInt(cur.getColumnIndex("PAYMENT_FEE_TYPE")));
        paymentMethod.setDescription(cur.getString(cur.getColumnIndex("DESCRIPTION")));
        paymentMethod.setImage(cur.getString(cur.getColumnIndex("IMAGE")));
        paymentMethod.setIsFb(cur.getInt(cur.getColumnIndex("IS_FB")));
        paymentMethod.setSort(cur.getString(cur.getColumnIndex("SORT")));
        paymentMethod.setBrandUid(cur.getString(cur.getColumnIndex("BRAND_UID")));
        paymentMethod.setCompanyUid(cur.getString(cur.getColumnIndex("COMPANY_UID")));
        paymentMethod.setActive(cur.getInt(cur.getColumnIndex("ACTIVE")));

        return paymentMethod;
    }

    /**
     * Cast từ đối tượng PaymentMethod sang ContentValues để insert hoặc update vào DB.
     */
    public static ContentValues toContentValues(PaymentMethod paymentMethod) {
        ContentValues values = new ContentValues();
        // Keys must match the names fromCursor reads so that a stored object reads back unchanged;
        // static, so it is usable without an instance.
        values.put("ID", paymentMethod.getId());
        values.put("PAYMENT_METHOD_ID", paymentMethod.getPaymentMethodId());
        values.put("PAYMENT_METHOD_NAME", paymentMethod.getPaymentMethodName());
        values.put("PAYMENT_TYPE", paymentMethod.getPaymentType());
        values.put("PAYMENT_FEE", paymentMethod.getPaymentFee());
        values.put("PAYMENT_FEE_TYPE", paymentMethod.getPaymentFeeType());
        values.put("DESCRIPTION", paymentMethod.getDescription());
        values.put("IMAGE", paymentMethod.getImage());
        values.put("IS_FB", paymentMethod.getIsFb());
        values.put("SORT", paymentMethod.getSort());
        values.put("BRAND_UID", paymentMethod.getBrandUid());
        values.put("COMPANY_UID", paymentMethod.getCompanyUid());
        values.put("ACTIVE", paymentMethod.getActive());
        return values;
    }

    /**
     * Đóng cursor.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Lấy payment method dựa vào id, trả về null nếu không tìm thấy.
     */
    public PaymentMethod findPaymentMethodById(String paymentMethodId) {
        // Returns null when no row matches, readDb is null or the query fails. If several rows
        // share the id, only the first one the cursor returns is used.
        PaymentMethod paymentMethod = null;
        Cursor cur = null;
        try {
            if (readDb != null) {
                String query = "SELECT * FROM DM_PAYMENT_METHOL  WHERE PAYMENT_METHOD_ID = ?";
                cur = readDb.rawQuery(query, new String[]{paymentMethodId});
                if (cur != null && cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        paymentMethod = fromCursor(cur);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cur);
        }
        return paymentMethod;
    }

    /**
     * Xóa hết các bản ghi lưu danh sách hình thức thanh toán.
     */
    public void clearPaymentMethods() {
        try {
            // Runs on writeDb, so inside replaceAll's transaction this delete is rolled back when
            // the inserts fail. Errors are only printed.
            writeDb.execSQL("DELETE FROM DM_PAYMENT_METHOL");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lấy ra danh sách hình thức thanh toán.
     */
    public ArrayList getPaymentMethods() {
        // Gives back only the methods offered for payment, not every stored row.
        ArrayList paymentMethods = new ArrayList<>();
        Cursor cur = null;
        try {
            if (readDb != null) {
                // Rows whose PAYMENT_TYPE is 0 or 4 and whose ACTIVE is 1 are kept; all others are
                // never returned.
                cur = readDb.rawQuery("SELECT * FROM DM_PAYMENT_METHOL WHERE (PAYMENT_TYPE = 0 OR PAYMENT_TYPE = 4 ) AND ACTIVE = 1", null);
                if (cur != null && cur.getCount() > 0) {
                    paymentMethods = new ArrayList<>();
                    if (cur.moveToFirst()) {
                        do {
                            // A row with a null PAYMENT_METHOD_ID makes the equals calls below
                            // throw. The catch then ends the loop, and the rows kept so far are
                            // returned unsorted and without the cash fallback.
                            PaymentMethod paymentMethod = fromCursor(cur);
                            /** Nếu paymentMethod là tiền mặt thì đổi payment type thành 100.*/
                            if (paymentMethod.getPaymentMethodId().equals("COD")) {
                                paymentMethod.setPaymentType(100);
                            }
                            // TRANSFER gets type 98 the same way. These rewrites change only the
                            // returned objects, never the stored rows.
                            if (paymentMethod.getPaymentMethodId().equals("TRANSFER")) {
                                paymentMethod.setPaymentType(98);
                            }
                            // Exclusion is checked after the rewrite. Example: with COD, CARD and
                            // FABI_DEBT in the table and CARD excluded by the device config, only
                            // COD, with type 100, is kept.
                            if (!App.getInstance().getDevice().getConfig().isExcluded(paymentMethod
                                    .getPaymentMethodId()) && !paymentMethod.getPaymentMethodId().equals("FABI_DEBT")) {

                                paymentMethods.add(paymentMethod);
                            }
                        } while (cur.moveToNext());
                    }
                }
                // Sorting runs even when the list is empty and before the fallback is added.
                Collections.sort(paymentMethods, Comparators.PAYMENT_ORDER);

                /** Nếu không có bất kì paymentMethod nào, thêm vào tiền mặt*/
                if (paymentMethods.size() == 0) {
                    // Reached only when readDb is open. The substitute entry sets only its id,
                    // active flag and localized name; its payment type is not set to 100 here,
                    // unlike a stored COD row.
                    PaymentMethod paymentMethod = new PaymentMethod();
                    paymentMethod.setPaymentMethodId("COD");
                    paymentMethod.setActive(1);
                    paymentMethod.setPaymentMethodName(App.getInstance().getResourceText(R
                            .string.payment_cash));
                    paymentMethods.add(paymentMethod);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cur);
        }
        return paymentMethods;
    }

    /**
     * Lấy payment method dựa vào id
     *
     * @param id của payment method
     */
    public PaymentMethod getPaymentMethodById(String id) {
        // Unlike findPaymentMethodById, a miss, a closed readDb or a failed query returns a new
        // empty PaymentMethod instead of null, so callers must check its fields rather than check
        // for null.
        PaymentMethod paymentMethod = new PaymentMethod();
        Cursor cur = null;
        try {
            if (readDb != null) {
                String query = "SELECT * FROM DM_PAYMENT_METHOL  WHERE PAYMENT_METHOD_ID = ?";
                cur = readDb.rawQuery(query, new String[]{id});
                if (cur != null && cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        paymentMethod = fromCursor(cur);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cur);
        }
        return paymentMethod;
    }

    /**
     * Ghi đè danh sách hình thức thanh toán cũ trong database bằng danh sách hình thức thanh toán
     * mới.
     */
    public void replaceAll(ArrayList paymentMethods) {
        if (paymentMethods == null) {
            return;
        }
        try {
            // If any insertOrThrow throws, setTransactionSuccessful is skipped and endTransaction
            // rolls back both the delete and the earlier inserts, keeping the old rows.
            writeDb.beginTransaction();

            clearPaymentMethods();

            /** Ghi đè mới*/
            try {
                for (PaymentMethod paymentMethod : (ArrayList<PaymentMethod>) paymentMethods) {
                    ContentValues values = toContentValues(paymentMethod);
                    writeDb.insertOrThrow("DM_PAYMENT_METHOL", null, values);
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

    /**
     * Delegates to getPaymentMethods, so it returns the filtered, rewritten and sorted list with
     * the cash fallback, not every stored row.
     */
    public ArrayList getAll() {
        return getPaymentMethods();
    }

    /**
     * Returns an empty PaymentMethod, not null, when the code matches no row.
     */
    public PaymentMethod findByCode(String code) {
        return getPaymentMethodById(code);
    }
}
