/*
 * Wraps the flag set found under the PERMISSIONS key.
 */
package app.session;

import com.google.gson.annotations.SerializedName;

public class PosPermissions {

    @SerializedName("PERMISSIONS")
    public PermissionFlags flags = new PermissionFlags();
}
