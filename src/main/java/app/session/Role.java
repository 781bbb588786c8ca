/*
 * Gson-mapped role with an id, a name and a list of rejected permission keys, which
 * Session.isPermitted uses as a deny list.
 */
package app.session;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class Role implements Serializable {

    /**
     * Not final, so reassigning it changes isCashier for every Role.
     */
    public static String CASHIER_ROLE = "CASHIER";

    @SerializedName("role_id")
    private String roleId;

    @SerializedName("role_name")
    private String roleName;

    @SerializedName("reject_permissions")
    private ArrayList<String> rejectPermissions = new ArrayList<>();

    public ArrayList getRejectPermissions() {
        return rejectPermissions;
    }

    public String getRoleName() {
        return roleName;
    }

    public boolean isCashier() {
        // Compares roleId, not roleName, and a null roleId yields false.
        if (CASHIER_ROLE.equals(this.roleId)) return true;

        return false;
    }

    public String getDisplayName() {
        return roleName;
    }

    public String getName() {
        return roleName;
    }
}
