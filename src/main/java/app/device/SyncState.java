/*
 * Carries sync status values under the JSON keys in each @SerializedName: revision records, the
 * last failure, an unsynced count, network details and a delay. DeviceInfo holds one under
 * extra_info. Only setters exist here, so the values leave the object through serialization.
 */
package app.device;

import com.norrevik.fabipda.model.SyncRecord;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SyncState implements Serializable {
    @SerializedName("revisions")
    private ArrayList<SyncRecord> revisions = new ArrayList<>();
    @SerializedName("last_syn_fail")
    private String lastSyncFail;
    @SerializedName("data_not_syn")
    private int dataNotSync = 0;
    @SerializedName("wifi_name")
    private String wifiName = "";
    @SerializedName("ip_mac")
    private String ipMac = "";
    @SerializedName("time_delay_syn")
    private long timeDelaySync = 0;
    @SerializedName("info_location_message")
    private String infoLocationMessage;


    public void setDataNotSync(int dataNotSync) {
        this.dataNotSync = dataNotSync;
    }

    public void setLastSyncFail(String lastSyncFail) {
        this.lastSyncFail = lastSyncFail;
    }

    /**
     * The list is stored as passed, without copying.
     */
    public void setRevisions(ArrayList revisions) {
        this.revisions = revisions;
    }

    public void setTimeDelaySync(long timeDelaySync) {
        this.timeDelaySync = timeDelaySync;
    }
}
