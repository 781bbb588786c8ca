/*
 * Owns the app's single SQLite database. A lazily built shared helper opens the file, declares
 * every table on first creation and adds columns when an older schema version is opened. Callers
 * get the helper through getInstance and then take cached read or write handles from it, which
 * live in static fields shared by the whole process. The first open through either handle makes
 * the platform call onCreate or onUpgrade, and both lead to the same table definitions.
 * dropAllTables wipes all data by dropping each table and rebuilding the empty schema through the
 * write handle.
 */
package com.norrevik.fabipda.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrevik.fabipda.app.App;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * These handles are cached across calls. obtainReadableDatabase and obtainWritableDatabase
     * fetch a new one only when the cached one is null or has been closed.
     */
    private static SQLiteDatabase readableDatabase;
    private static SQLiteDatabase writableDatabase;
    /**
     * Set once by getInstance. The obtain methods read this static field rather than this, so they
     * work only after getInstance has run.
     */
    private static DatabaseHelper instance;

    /**
     * SQLiteOpenHelper compares version 8 with the version stored in the file on first open. A new
     * file goes to onCreate and a lower stored version goes to onUpgrade. Raising the number needs
     * a matching step in onUpgrade and the new column in createTables.
     */
    public DatabaseHelper(Context context) {
        super(context, "FABiPDA.v19", null, 8);
    }

    /**
     * Returns the one shared helper, building it from the first caller's context. Later calls
     * ignore their context argument and return that same object.
     */
    public static DatabaseHelper getInstance(Context context) {
        // log message is built but never output
        new StringBuilder().append("INIT  DATABASE ").append(instance);
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Opens on first use and again after the cached handle was closed, so callers may close it and
     * call again. The first open may run onCreate or onUpgrade before returning.
     */
    public SQLiteDatabase obtainReadableDatabase() {
        if (readableDatabase == null || !readableDatabase.isOpen()) {
            readableDatabase = instance.getReadableDatabase();
        }
        return readableDatabase;
    }

    /**
     * Uses the same caching as obtainReadableDatabase, but for write access. dropAllTables takes
     * its handle from here.
     */
    public SQLiteDatabase obtainWritableDatabase() {
        if (writableDatabase == null || !writableDatabase.isOpen()) {
            writableDatabase = instance.getWritableDatabase();
        }
        return writableDatabase;
    }

    /**
     * The platform calls this only when the file holds no schema yet. Once it returns, the stored
     * version becomes 8, so onUpgrade never runs for that file.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // log message is built but never output
        new StringBuilder().append("Create All table database ").append(sqLiteDatabase);
        createTables(sqLiteDatabase);
    }

    /**
     * SQLiteOpenHelper runs this inside its upgrade transaction. If any ALTER throws, the changes
     * roll back and the stored version stays old, so the upgrade is tried again on the next open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // log message is built but never output
        new StringBuilder().append("onUpgrade oldVersion = ").append(oldVersion).append(" newVersion = ").append(newVersion);
        // The else-if chain is keyed on the stored version, so at most one of its branches runs per
        // upgrade. The payment-fee step after it runs for every stored version below 8. Nothing
        // runs when the stored version is already 8. SQLite fails ADD on a column
        // that already exists, so each branch may add only columns that the older schema lacked.
        if (oldVersion < 5) {
            // Example: a file stored at version 4 takes this branch, adding ACTIVE to
            // DM_PAYMENT_METHOL and both package columns. It then reaches the fee step and ends up
            // with all five new columns.
            sqLiteDatabase.execSQL("ALTER TABLE DM_PAYMENT_METHOL ADD ACTIVE INTEGER  ");
            sqLiteDatabase.execSQL("ALTER TABLE DM_PACKAGE ADD EXTRA_DATA TEXT  ");
            sqLiteDatabase.execSQL("ALTER TABLE DM_PACKAGE ADD VAT_TAX_RATE TEXT  ");
        } else if (oldVersion < 6) {
            // A file at version 5 already has ACTIVE, so only the two package columns are added
            // here before the fee step.
            sqLiteDatabase.execSQL("ALTER TABLE DM_PACKAGE ADD EXTRA_DATA TEXT  ");
            sqLiteDatabase.execSQL("ALTER TABLE DM_PACKAGE ADD VAT_TAX_RATE TEXT  ");
        } else if (oldVersion < 7) {
            // A file at version 6 lacks only VAT_TAX_RATE. A file at version 7 skips every branch
            // above and gets just the fee columns.
            sqLiteDatabase.execSQL("ALTER TABLE DM_PACKAGE ADD VAT_TAX_RATE TEXT  ");
        }
        if (oldVersion < 8) {
            // Every stored version below 8 gets the two payment-fee columns, which createTables
            // also declares for fresh installs.
            sqLiteDatabase.execSQL("ALTER TABLE DM_PAYMENT_METHOL ADD PAYMENT_FEE DOUBLE  ");
            // Neither fee column is given a default, so existing payment rows read NULL for both
            // until they are rewritten.
            sqLiteDatabase.execSQL("ALTER TABLE DM_PAYMENT_METHOL ADD PAYMENT_FEE_TYPE INTEGER  ");
        }
    }

    /**
     * Declares the complete current schema, including the columns onUpgrade adds. IF NOT EXISTS
     * leaves any existing table as it is, so running this on a populated file neither clears rows
     * nor adds missing columns. dropAllTables relies on it running after the drops.
     */
    private void createTables(SQLiteDatabase sqLiteDatabase) {
        // ID is INTEGER PRIMARY KEY, so it aliases the rowid, and SQLite assigns the next number
        // when an insert leaves it null.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_DATA_LOG (ID INTEGER PRIMARY KEY,NAME_TABLE NAME_TABLE,DATA TEXT,STATUS INTEGER,ID_VALUE TEXT,BRAND_UID TEXT,STORE_UID TEXT)");
        // SQLite accepts any declared type name. LONG takes NUMERIC affinity, which still stores
        // whole numbers as integers.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS PM_SALE (TRAN_ID TEXT PRIMARY KEY,TRAN_DATE TEXT,TRAN_NO TEXT,ORDER_TYPE TEXT,NAME_TABLE TEXT,DISCOUNT_EXTRA_NAME TEXT,DISCOUNT_EXTRA DOUBLE,DISCOUNT_EXTRA_AMOUNT DOUBLE,DISCOUNT_EXTRA_AMOUNT_CPG DOUBLE,SERVICE_CHARGE_NAME TEXT,SERVICE_CHARGE DOUBLE,SERVICE_CHARGE_AMOUNT DOUBLE,AMOUNT_ORIGIN DOUBLE,AMOUNT_DISCOUNT_PRICE DOUBLE,VOUCHER_AMOUNT_PAID DOUBLE,AMOUNT_DISCOUNT_DETAIL DOUBLE,START_HOUR INTEGER,START_MINUTE INTEGER,END_HOUR INTEGER,END_MINUTE INTEGER,TOTAL_AMOUNT DOUBLE,VAT_EXTRA DOUBLE,VAT_AMOUNT DOUBLE,EMPLOYEE_ID LONG,EMPLOYEE_NAME TEXT,SALE_NOTE TEXT,SHIFT_ID TEXT,CURRENCY TEXT,SALE_TYPE TEXT,START_DATE TEXT,SHIP_FEE_NAME TEXT,SHIP_FEE_AMOUNT DOUBLE,STATUS DOUBLE,FOODBOOK_ORDER TEXT,VOUCHER_CODE TEXT,VOUCHER_AMOUNT DOUBLE,VOUCHER_NAME TEXT,VOUCHER_EXTRA DOUBLE,COMMISSION DOUBLE,COMMISSION_AMOUNT DOUBLE,DEVICE_POS TEXT,AREA_ID TEXT,TABLE_ID TEXT,IS_EDITED INTEGER,SOURCE_VOUCHER TEXT,SOURCE_DELI TEXT,REV_LOCAL LONG,EXTRA_DATA TEXT,LAST_ORDER LONG,MERGE_TABLE TEXT,SOURCE_FB_ID TEXT)");
        // This table has no primary key, so rows keep an implicit rowid. The UNIQUE constraint
        // makes a second insert with the same ID_SALE_DETAIL fail, but NULL ids are not checked
        // against each other.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_SALE_DETAIL ( ID_SALE_DETAIL TEXT UNIQUE,TRAN_ID TEXT,ID_ROOT_SALE_DETAIL TEXT,VAT_TAX_RATE DOUBLE , VAT_TAX_AMOUNT DOUBLE,ITEM_ID TEXT,ITEM_NAME TEXT,ITEM_TYPE_ID TEXT,ITEM_TYPE_NAME TEXT,QUANTITY DOUBLE,QUANTITY_AT_TEMP DOUBLE,PRICE DOUBLE,PRICE_ORG DOUBLE,DISCOUNT_NAME TEXT,DISCOUNT DOUBLE,DISCOUNT_VALUES_AM DOUBLE,DISCOUNT_AMOUNT DOUBLE,AMOUNT DOUBLE,UNIT_ID TEXT,HOUR INTEGER,MINUTES INTEGER,ISVAT INTEGER,DETAIL_NOTE TEXT,TOPPING TEXT,PACKAGE_ID TEXT,ITEM_ID_MAPING TEXT,IS_EAT_WIDTH INTEGER,IS_PRINTERED INTEGER,NO_UPDATE_QUAN_TOP INTEGER,QUANTITY_DONE DOUBLE,REQUEST_KDS_BEFORE_DEL INTEGER,PROMOTION_ID INTEGER,QUANTITY_SECONDARY DOUBLE, UNIT_ID_SECONDARY TEXT, ITEM_CLASS_ID TEXT, ITEM_CLASS_NAME TEXT )");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_ITEM (ITEM_ID TEXT PRIMARY KEY, ID TEXT, ACTIVE INTEGER, OTS_PRICE DOUBLE, OTS_TAX DOUBLE, TA_PRICE DOUBLE, TA_TAX DOUBLE, TIME_SALE_HOUR_DAY INTEGER, TIME_SALE_DATE_WEEK INTEGER, IMAGE_PATH TEXT, ITEM_COLOR TEXT, ITEM_ID_MAPPING TEXT, ITEM_TYPE_ID TEXT, ITEM_NAME TEXT,IMAGE_PATH_THUMB TEXT,DESCRIPTION TEXT,ITEM_ID_BAR_CODE TEXT,CITY_NAME TEXT,VAT_TAX_RATE DOUBLE,IS_STOCK INTEGER,STOCK_QUANTITY INTEGER,SORT INTEGER,IS_EAT_WIDTH INTEGER,APPLY_WITH_STORE INTEGER,UNIT_NAME TEXT, UNIT_UID TEXT, CUSTOMIZATION_UID TEXT, BRAND_UID TEXT, COMPANY_UID TEXT, CITY_UID TEXT, EXTRA_DATA TEXT, REQUEST_KDS_BEFORE_DEL INTEGER,CUSTOMIZATION TEXT,UNIT_SECONDARY_UID TEXT,UNIT_SECONDARY_NAME TEXT,ITEM_CLASS_ID TEXT,ITEM_CLASS_NAME TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_ITEM_TYPE (ITEM_TYPE_ID TEXT PRIMARY KEY  ,ID TEXT, ITEM_TYPE_NAME TEXT, SORT INTEGER, ITEM_TYPE_PARENT_ID TEXT, ITEM_TYPE_COLOR TEXT, PRINT_NAME_MENU TEXT, IMAGE_PATH TEXT, ACTIVE INTEGER, BRAND_UID TEXT, COMPANY_UID TEXT, DESCRIPTION TEXT, CITY_UID TEXT, LIST_ITEMID TEXT, LIST_POSITION_PRINTER_ID TEXT, IS_MATERIAL INTEGER )");
        // SHIFT_ID is declared LONG rather than INTEGER, so it does not alias the rowid and is
        // kept as a separate unique key.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS PM_SHIFT (SHIFT_ID LONG PRIMARY KEY ,STORE_ID TEXT,BRAND_ID TEXT,SHIFT_UID TEXT,USER_UID TEXT,SHIFT_NAME TEXT , EMPLOYEE_NAME TEXT , DATE_START LONG,HOUR_START INTEGER,MINUTE_START INTEGER,DATE_END LONG,HOUR_END INTEGER,MINUTE_END INTEGER,BALANCE DOUBLE,AMOUNT DOUBLE,NUMBER_ORDER DOUBLE,DEVICE_POS_ID TEXT,STATUS TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_PAYMENT_METHOL (PAYMENT_METHOD_ID TEXT PRIMARY KEY  ,ID TEXT, PAYMENT_METHOD_NAME TEXT, PAYMENT_TYPE INTEGER, DESCRIPTION TEXT, IMAGE TEXT, IS_FB INTEGER, SORT TEXT, ACTIVE INTEGER, BRAND_UID TEXT, COMPANY_UID TEXT, PAYMENT_FEE DOUBLE, PAYMENT_FEE_TYPE INTEGER) ");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_DISCOUNT_PAYMENT (DISCOUNT_PAYMENT_ID TEXT PRIMARY KEY  ,VALUE DOUBLE, TYPE TEXT, FROM_AMOUNT DOUBLE, TO_AMOUNT DOUBLE, IS_COUPON INTEGER, FROM_DATE TEXT, TO_DATE TEXT, TIME_SALE_HOUR_DAY INTEGER, TIME_SALE_DATE_WEEK INTEGER, DESCRIPTIION TEXT, ACTIVE INTEGER, BRAND_UID TEXT, STORE_UID TEXT, COMPANY_UID TEXT, PROMOTION_UID TEXT )");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_ITEM_CLASS (ITEM_CLASS_ID TEXT PRIMARY KEY  ,ITEM_CLASS_NAME TEXT, ACTIVE INTEGER, BRAND_ID TEXT, COMPANY_ID TEXT)");
        // EXTRA_DATA and VAT_TAX_RATE are declared here for new files; older files get them from
        // onUpgrade.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_PACKAGE (PACKAGE_ID TEXT PRIMARY KEY  ,ID TEXT, PAKAGE_NAME TEXT, TA_VALUE DOUBLE, VAT_TAX_RATE DOUBLE, OTS_VALUE DOUBLE, FROM_DATE TEXT, TO_DATE TEXT, TIME_SALE_HOUR_DAY INTEGER, TIME_SALE_DATE_WEEK INTEGER, DESCRIPTIION TEXT, PACKAGE_DETAIL TEXT, ACTIVE INTEGER, SORT SORT, IMAGE_PATH TEXT, IMAGE_PATH_THUMB TEXT,BRAND_UID TEXT, ITEM_COLOR TEXT, STORE_UID TEXT, COMPANY_UID TEXT, EXTRA_DATA TEXT, PROMOTION_UID TEXT )");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_PROMOTION (PROMOTION_ID TEXT PRIMARY KEY  ,ID TEXT, PROMOTION_NAME TEXT, DESCRIPTIION TEXT, ACTIVE INTEGER, STORE_UID TEXT, BRAND_UID TEXT, COMPANY_UID TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_UNIT (UNIT_ID TEXT PRIMARY KEY  ,ID TEXT, UNIT_NAME TEXT, DESCRIPTIION TEXT, ACTIVE INTEGER, BRAND_UID TEXT, COMPANY_UID TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_TABLE (TABLE_ID TEXT PRIMARY KEY  ,ID TEXT, TABLE_NAME TEXT, DESCRIPTIION TEXT, EXTRA_TABLE TEXT, ACTIVE INTEGER, AREA_ID TEXT, BRAND_UID TEXT, STORE_UID TEXT, AREA_UID TEXT, SOURCE_ID TEXT, SORT INTEGER, COMPANY_UID TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_AREA (AREA_ID TEXT PRIMARY KEY  ,ID TEXT, AREA_NAME TEXT, DESCRIPTIION TEXT, ACTIVE INTEGER, BRAND_UID TEXT, STORE_UID TEXT, SORT INTEGER, COMPANY_UID TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_PRINTER (DEVICE_ID TEXT PRIMARY KEY  ,NAME_PRINTER TEXT, TYPE_PRINTER TEXT, TYPE_PRINT TEXT, IP TEXT, PORT INT, PRODUCTID INT, USEPRINTORDER BOOLEAN, VENDORID INT, EXTRA_DATA TEXT, INDEXUSBPRINT INT )");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_SERVICECHARGE (ID TEXT PRIMARY KEY  ,FROM_DATE TEXT, TO_DATE TEXT, FROM_AMOUNT DOUBLE, TO_AMOUNT DOUBLE, SERVICE_CHARGE DOUBLE, CHARGE_TYPE TEXT, IS_MEMBERSHIP INTEGER, TIME_SALE_HOUR_DAY INTEGER, TIME_SALE_DATE_WEEK INTEGER, ACTIVE INTEGER, EXTRA_DATA TEXT, MEMBERSHIP_TYPE_ID TEXT, BRAND_UID TEXT, STORE_UID TEXT, COMPANY_UID TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_CITY (ID TEXT PRIMARY KEY  ,CITY_ID TEXT, CITY_NAME TEXT, DESCRIPTIION TEXT, ACTIVE INTEGER)");
        // NAME_TABLE is UNIQUE, so there is at most one revision row per table name, and a plain
        // insert of a name already present fails.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_REVISION (ID TEXT PRIMARY KEY  ,NAME_TABLE TEXT UNIQUE, BRAND_UID TEXT, STORE_UID INTEGER, LOCAL_REVISON LONG, SERVER_REVISION LONG)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_DISCOUNT (DISCOUNT_ID TEXT PRIMARY KEY  ,TA_DISCOUNT DOUBLE, OTS_DISCOUNT DOUBLE, IS_ALL INTEGER, IS_TYPE INTEGER, IS_ITEM INTEGER, TYPE_ID TEXT, ITEM_ID TEXT, DISCOUNT_TYPE TEXT, FROM_DATE TEXT, TO_DATE TEXT, TIME_SALE_HOUR_DAY INTEGER, TIME_SALE_DATE_WEEK INTEGER, DISCOUNT_BY_SOURCE TEXT, DESCRIPTIION TEXT, EXTRA_DATA TEXT, ACTIVE INTEGER, BRAND_UID TEXT, STORE_UID TEXT, COMPANY_UID TEXT, PROMOTION_UID TEXT )");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_SOURCE (SOURCE_ID TEXT PRIMARY KEY  ,ID TEXT, SOURCE_NAME TEXT, ACTIVE INTEGER, IS_FB INTEGER, PARTNERT_CONFIG INTEGER, BRAND_UID TEXT, EXTRA_DATA TEXT, COMPANY_UID TEXT, DESCRIPTION TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_CUSTOMIZATION (ID TEXT PRIMARY KEY  ,NAME TEXT, DATA TEXT, DESCRIPTIION TEXT, ACTIVE INTEGER, BRAND_UID TEXT, LIST_ITEMID TEXT, COMPANY_UID TEXT)");
        // TABLE_LOCK has no key or unique column, so nothing stops two rows for the same table or
        // transaction.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS TABLE_LOCK ( TRANID TEXT, EMAIL TEXT, TIME LONG, AREA_ID TEXT, TABLE_ID TEXT, DEVICE_NAME TEXT, DEVICE_CODE TEXT, REVISION LONG )");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_POSITION_PRINTER (POSITION_ID TEXT PRIMARY KEY  ,POSITION_NAME TEXT, ID TEXT, LIST_ITEM_TYPE_ID TEXT, BRAND_UID TEXT, COMPANY_UID TEXT)");
        // Keyed by TRAN_ID, so there is one row per transaction. Recording a second printer for
        // the same transaction needs a replace or an update.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS TRANID_PRINTER (TRAN_ID TEXT PRIMARY KEY  ,DEVICE_ID TEXT, DATE_PRINT TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS DM_DISCOUNT_MEMBER (DISCOUNT_ID TEXT PRIMARY KEY  ,TA_DISCOUNT DOUBLE, OTS_DISCOUNT DOUBLE, BIRTH_TA_DISCOUNT DOUBLE, BIRTH_OTS_DISCOUNT DOUBLE, BIRTH_RANGE INTEGER, IS_ALL INTEGER, IS_TYPE INTEGER, IS_ITEM INTEGER, TYPE_ID TEXT, ITEM_ID TEXT, EXTRA_DATA TEXT, DISCOUNT_TYPE TEXT, FROM_DATE TEXT, TO_DATE TEXT, TIME_SALE_HOUR_DAY INTEGER, TIME_SALE_DATE_WEEK INTEGER, DESCRIPTIION TEXT, ACTIVE INTEGER, MEMBERSHIP_TYPE TEXT, MEMBERSHIP_NAME TEXT,PROMOTION_UID TEXT )");

    }

    /**
     * Empties the database without changing its stored version. It drops every table that
     * createTables declares, then rebuilds the empty schema, so onCreate and onUpgrade do not run
     * again. It passes App.getInstance() as the context, which is used only if no helper exists
     * yet.
     */
    public static void dropAllTables() {
        DatabaseHelper dbConnection = DatabaseHelper.getInstance(App.getInstance());
        // The drops are separate statements with no transaction around them. A failure part-way
        // leaves the earlier tables dropped and the later ones intact, and createTables is not
        // reached.
        try {
            SQLiteDatabase database = dbConnection.obtainWritableDatabase();
            database.execSQL("DROP TABLE IF EXISTS DM_DATA_LOG");
            database.execSQL("DROP TABLE IF EXISTS PM_SALE");
            database.execSQL("DROP TABLE IF EXISTS DM_SALE_DETAIL");
            database.execSQL("DROP TABLE IF EXISTS DM_ITEM");
            database.execSQL("DROP TABLE IF EXISTS DM_ITEM_TYPE");
            database.execSQL("DROP TABLE IF EXISTS PM_SHIFT");
            database.execSQL("DROP TABLE IF EXISTS DM_PAYMENT_METHOL");
            database.execSQL("DROP TABLE IF EXISTS DM_DISCOUNT_PAYMENT");
            database.execSQL("DROP TABLE IF EXISTS DM_ITEM_CLASS");
            database.execSQL("DROP TABLE IF EXISTS DM_PACKAGE");
            database.execSQL("DROP TABLE IF EXISTS DM_PROMOTION");
            database.execSQL("DROP TABLE IF EXISTS DM_UNIT");
            database.execSQL("DROP TABLE IF EXISTS DM_TABLE");
            database.execSQL("DROP TABLE IF EXISTS DM_AREA");
            database.execSQL("DROP TABLE IF EXISTS DM_PRINTER");
            database.execSQL("DROP TABLE IF EXISTS DM_SERVICECHARGE");
            database.execSQL("DROP TABLE IF EXISTS DM_CITY");
            database.execSQL("DROP TABLE IF EXISTS DM_REVISION");
            database.execSQL("DROP TABLE IF EXISTS DM_DISCOUNT");
            database.execSQL("DROP TABLE IF EXISTS DM_SOURCE");
            database.execSQL("DROP TABLE IF EXISTS DM_CUSTOMIZATION");
            database.execSQL("DROP TABLE IF EXISTS TABLE_LOCK");
            database.execSQL("DROP TABLE IF EXISTS DM_POSITION_PRINTER");
            database.execSQL("DROP TABLE IF EXISTS TRANID_PRINTER");
            database.execSQL("DROP TABLE IF EXISTS DM_DISCOUNT_MEMBER");
            // Returns the cached handle again if it is still open; a new one is fetched only if
            // something closed it during the drops.
            database = dbConnection.obtainWritableDatabase();
            dbConnection.createTables(database);
        } catch (Exception exception) {
            // log message is built but never output
            new StringBuilder().append("Exeption: ").append(exception.getMessage());
            // The exception is not rethrown, so callers cannot tell a failed reset from a
            // successful one.
            exception.printStackTrace();
        }
    }


}
