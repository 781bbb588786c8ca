/*
 * Gson-mapped holder of the POS flag block and an area-to-string-list map, both non-null when
 * their keys are absent.
 */
package app.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class Permissions  {
    @SerializedName("POS")
    public PosPermissions pos = new PosPermissions();

    @SerializedName("areas_tables_permission")
    public Map<String, ArrayList<String>> areaTables = new HashMap<>();
}
