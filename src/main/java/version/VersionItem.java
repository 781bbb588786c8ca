/*
 * Gson target for one version entry. Each field is filled from the JSON key of the same name and
 * stays null when that key is missing. Only link, name and note have getters here.
 */
package version;

import com.google.gson.annotations.SerializedName;

public class VersionItem {
    @SerializedName("name")
    private String name;

    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    @SerializedName("version")
    private String version;

    @SerializedName("note")
    private String note;

    @SerializedName("link")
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
