/*
 * Replaces the contents of the DM_CUSTOMIZATION table with CustomizationTemplate records through
 * one shared instance. insertAll clears the table and inserts each template in a single
 * transaction, mapping it with customizationToValues. The class offers no method that reads the
 * table back.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.model.customization.CustomizationTemplate;

import java.util.ArrayList;

public class CustomizationDataSource {
    private DatabaseHelper databaseHelper;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;
    private static CustomizationDataSource instance;

    /**
     * Created on the first call and reused afterwards, so the first Context decides which
     * DatabaseHelper is used.
     */
    public static CustomizationDataSource getInstance(Context context) {
        if (instance == null)
            instance = new CustomizationDataSource(context);
        return instance;
    }

    /**
     * The template's customization data and item id list go into the DATA and LIST_ITEMID columns,
     * each as one value taken from its Json getter.
     */
    public static ContentValues customizationToValues(CustomizationTemplate customization) {
        final ContentValues values = new ContentValues();
        values.put("ID", customization.getId());
        values.put("NAME", customization.getName());
        values.put("DESCRIPTIION", customization.getDescription());
        values.put("ACTIVE", customization.getActive());
        values.put("BRAND_UID", customization.getBrandUid());
        values.put("COMPANY_UID", customization.getCompanyUid());
        values.put("DATA", customization.getCustomizationDataJson());
        values.put("LIST_ITEMID", customization.getItemIdsJson());
        return values;
    }

    public void deleteAll() {
        try {
            this.writeDb.execSQL("DELETE FROM DM_CUSTOMIZATION");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list returns without touching the table, and an empty list clears it. Errors are
     * printed and never reported, so the caller cannot tell whether the replace took effect.
     */
    public void insertAll(ArrayList customizations) {
        if (customizations == null)
            return;
        try {
            this.writeDb.beginTransaction();
            // Runs inside the transaction, so the delete is undone along with the inserts if any
            // insert fails.
            deleteAll();

            try {
                final String table = "DM_CUSTOMIZATION";
                for (CustomizationTemplate customization : (ArrayList<CustomizationTemplate>) customizations) {
                    ContentValues values = customizationToValues(customization);
                    // Unlike insert, insertOrThrow throws on a rejected row. That jumps to the
                    // catch before setTransactionSuccessful, so the whole replace is rolled back.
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

    private CustomizationDataSource(Context context) {
        this.databaseHelper = DatabaseHelper.getInstance(context);
        this.readDb = this.databaseHelper.obtainReadableDatabase();
        this.writeDb = this.databaseHelper.obtainWritableDatabase();
    }
}
