/*
 * SQL for PM_SALE rows whose SALE_TYPE is not TA; rows with a NULL SALE_TYPE also fail the
 * comparison.
 */
package app.sql;

public class SaleQueries {
    public static String saleQuery = "SELECT * FROM PM_SALE WHERE SALE_TYPE != 'TA' ";
}
