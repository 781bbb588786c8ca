package app.session;

import c2.JsonKey;

public class PosPermissions {

    @JsonKey("PERMISSIONS")
    public PermissionFlags flags = new PermissionFlags();
}
