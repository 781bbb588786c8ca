package version;

import json.JsonKey;

import java.util.ArrayList;

public class VersionGroup {
    @JsonKey("source")
    private String source;

    /**
     * Starts as an empty list before any JSON is applied.
     */
    @JsonKey("version_list")
    private ArrayList<VersionItem> versions = new ArrayList<>();

    public String getSource() {
        return source;
    }

    public ArrayList getVersions() {
        return versions;
    }
}
