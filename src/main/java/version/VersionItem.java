package version;

import json.JsonKey;

/**
 * Each field is filled from the JSON key named in its annotation.
 */
public class VersionItem {
    @JsonKey("name")
    private String name;

    @JsonKey("id")
    private String id;

    @JsonKey("type")
    private String type;

    @JsonKey("version")
    private String version;

    @JsonKey("note")
    private String note;

    @JsonKey("link")
    private String link;

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }
}
