/*
 * SQL selecting DM_DATA_LOG rows for three NAME_TABLE values, the first spliced in from
 * DmMessageLocalService.PRINT_ORDER.
 */
package app.sql;

import com.norrevik.fabipda.model.message.DmMessageLocalService;

public class DmLogQueries {
    public static final String PENDING_LOG_QUERY = ("SELECT * FROM DM_DATA_LOG WHERE NAME_TABLE = '" + DmMessageLocalService.PRINT_ORDER + "' OR NAME_TABLE ='UPDATE_QR_PAY'  OR NAME_TABLE = 'KDS_SEND_REQ_DEL_FROM_CLIENT'");
}
