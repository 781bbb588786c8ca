/*
 * Gson-mapped account record held in preferences as Base64-encoded JSON. parse decodes and maps
 * the text, and Session's legacy migration reads only the email, full name, phone, password and
 * roles from the result.
 */
package app.session;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.norrevik.fabipda.util.Utilities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Account implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("user_name")
    private String userName;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    @SerializedName("country_id")
    private String countryId;

    @SerializedName("country_uid")
    private String countryUid;

    @SerializedName("company_uid")
    private String companyUid;

    /**
     * Defaults to an empty string; Gson runs the implicit no-argument constructor, so this and the
     * other initialized fields keep their defaults when the key is missing.
     */
    @SerializedName("brand_uid")
    private String brandUid = "";

    @SerializedName("store_uid")
    private String storeUid = "";

    @SerializedName("phone")
    private String phone;

    @SerializedName("token")
    private String token;

    @SerializedName("brands")
    private ArrayList<Object> brands = new ArrayList<>();

    /**
     * Starts as an empty list so getRoles().size() works when the JSON has no roles key.
     */
    @SerializedName("roles")
    private ArrayList<Role> roles = new ArrayList<>();

    @SerializedName("permission")
    private Permissions permission = new Permissions();

    @SerializedName("active")
    private int active;

    public static Account parse(String text) {
        Account account = new Account();
        // Empty or null text skips decoding and yields a blank Account whose strings are null
        // apart from brandUid and storeUid.
        if (!TextUtils.isEmpty(text)) {
            try {
                text = Utilities.base64Decode(text);
                account = new Gson().fromJson(text, Account.class);
            } catch (Exception e) {
                // Any Base64 or JSON failure is only printed, and the blank Account created above
                // is returned instead.
                e.printStackTrace();
            }
        }

        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPhone() {
        return phone;
    }

    public ArrayList getRoles() {
        return roles;
    }
}
