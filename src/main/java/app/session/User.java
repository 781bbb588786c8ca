/*
 * Gson-mapped user record stored inside Session. Its setters are used when a legacy Account is
 * migrated, and its getters derive the display and login names.
 */
package app.session;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    /**
     * Store and brand ids default to empty strings rather than null when absent from the JSON.
     */
    @SerializedName("brand_uid")
    private String brandUid = "";
    @SerializedName("store_uid")
    private String storeUid = "";

    @SerializedName("phone")
    private String phone;

    @SerializedName("active")
    private int active;

    public String getEmail() {
        return email;
    }
    /**
     * Falls back to the email when fullName is null or empty, so a migrated user with no name
     * shows the email.
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(this.fullName))
            return this.email;
        else
            return this.fullName;
    }

    public String getId() {
        return id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setBrandUid(String brandUid) {
        this.brandUid = brandUid;
    }

    public void setStoreUid(String storeUid) {
        this.storeUid = storeUid;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Returns the same value as getDisplayName.
     */
    public String getName() {
        return getDisplayName();
    }

    /**
     * The login name, which is the user's email.
     */
    public String getUsername() {
        return email;
    }
}
