package app.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import c2.JsonKey;

public class UserPermissions implements Serializable {

    @JsonKey("id")
    private String id;

    @JsonKey("tables")
    public Map<String, ArrayList<String>> tables = new HashMap<>();
}
