/*
 * Gson-mapped permission record whose tables map defaults to empty and is returned as-is by
 * Session.getTables.
 */
package app.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class UserPermissions implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("tables")
    public Map<String, ArrayList<String>> tables = new HashMap<>();
}
