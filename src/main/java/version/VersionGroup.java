/*
 * Gson target for one version group: "source" fills source and "version_list" fills versions.
 */
package version;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VersionGroup {
    @SerializedName("source")
    private String source;

    @SerializedName("version_list")
    private ArrayList<VersionItem> versions = new ArrayList<>();

    public String getSource() {
        return source;
    }

    public ArrayList getVersions() {
        return versions;
    }
}
