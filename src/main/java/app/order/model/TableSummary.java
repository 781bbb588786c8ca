/*
 * Summarizes one table: its name, a total, the current order, the new requests and any waiter
 * call. All of these are filled by Gson and only read afterwards.
 */
package app.order.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TableSummary implements Serializable
{
    @SerializedName("table_name")
    private String tableName;
    @SerializedName("total")
    private int total;
    @SerializedName("order")
    private OrderRequest order;
    /**
     * Starts as an empty list, so a payload without "new_request" gives an empty list rather than
     * null. getNewRequests returns this live list.
     */
    @SerializedName("new_request")
    private ArrayList<OrderRequest> newRequests = new ArrayList<>();
    @SerializedName("call_waiter")
    private OrderRequest callWaiter;

    public TableSummary() {
    }

    public OrderRequest getCallWaiter() {
        return callWaiter;
    }

    public ArrayList getNewRequests() {
        return newRequests;
    }

    public OrderRequest getOrder() {
        return order;
    }

    public String getTableName() {
        return tableName;
    }

    public int getTotal() {
        return total;
    }
}
