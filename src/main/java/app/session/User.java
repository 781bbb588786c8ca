package app.session;

import android.text.TextUtils;

import c2.JsonKey;

import java.io.Serializable;

public class User implements Serializable {

    @JsonKey("id")
    private String id;

    @JsonKey("full_name")
    private String fullName;

    @JsonKey("email")
    private String email;

    @JsonKey("password")
    private String password;

    @JsonKey("brand_uid")
    private String brandUid = "";
    @JsonKey("store_uid")
    private String storeUid = "";

    @JsonKey("phone")
    private String phone;

    @JsonKey("active")
    private int active;

    public String getEmail() {
        return email;
    }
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
}
