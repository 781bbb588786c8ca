/*
 * Gson-mapped value object of one shift: each private field is tied to its JSON key by
 * SerializedName, and the class exposes only getters, so its values come from deserialization
 * rather than from its own code.
 */
package shift;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Cash register shift, synced from the PM_SHIFT table and returned by the shift API. The fields
 * follow the table's columns.
 */
public class Shift implements Serializable {
    @SerializedName("shift_id")
    private String shiftId;
    @SerializedName("store_id")
    private String storeId;
    @SerializedName("brand_id")
    private String brandId;
    /**
     * shift_uid and user_uid are held apart from shift_id; this class neither links nor checks
     * these identifiers.
     */
    @SerializedName("shift_uid")
    private String shiftUid;
    @SerializedName("user_uid")
    private String userUid;
    @SerializedName("shift_name")
    private String shiftName;
    @SerializedName("employee_name")
    private String employeeName;
    /**
     * The start time is kept in three parts, a long date plus separate hour and minute ints, and
     * the end fields below use the same split.
     */
    @SerializedName("date_start")
    private long dateStart;
    @SerializedName("hour_start")
    private int hourStart;
    @SerializedName("minute_start")
    private int minuteStart;
    @SerializedName("date_end")
    private long dateEnd;
    @SerializedName("hour_end")
    private int hourEnd;
    @SerializedName("minute_end")
    private int minuteEnd;
    /**
     * Balance and amount come from separate keys as doubles; nothing here derives one from the
     * other.
     */
    @SerializedName("balance")
    private double balance;
    @SerializedName("amount")
    private double amount;
    @SerializedName("number_order")
    private double numberOrder;
    @SerializedName("device_pos_id")
    private String devicePosId;
    /**
     * Status is a plain string; no allowed values are defined or checked in this class.
     */
    @SerializedName("status")
    private String status;

    /**
     * The getters return the fields as deserialized, so a key missing from the JSON leaves the
     * Java default: null for strings, 0 for numbers.
     */
    public String getShiftId() {
        return shiftId;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getShiftUid() {
        return shiftUid;
    }

    public String getUserUid() {
        return userUid;
    }

    public String getShiftName() {
        return shiftName;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public long getDateStart() {
        return dateStart;
    }

    public int getHourStart() {
        return hourStart;
    }

    public int getMinuteStart() {
        return minuteStart;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public int getHourEnd() {
        return hourEnd;
    }

    public int getMinuteEnd() {
        return minuteEnd;
    }

    public double getBalance() {
        return balance;
    }

    public double getAmount() {
        return amount;
    }

    public double getNumberOrder() {
        return numberOrder;
    }

    public String getDevicePosId() {
        return devicePosId;
    }

    public String getStatus() {
        return status;
    }
}
