package app.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import c2.JsonKey;

public class Permissions  {
    @JsonKey("POS")
    public PosPermissions pos = new PosPermissions();

    @JsonKey("areas_tables_permission")
    public Map<String, ArrayList<String>> areaTables = new HashMap<>();
}
