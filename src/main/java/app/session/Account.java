package app.session;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.norrevik.fabipda.util.Utilities;

import c2.JsonKey;

import java.io.Serializable;
import java.util.ArrayList;

public class Account implements Serializable {

    @JsonKey("id")
    private String id;

    @JsonKey("user_name")
    private String userName;

    @JsonKey("full_name")
    private String fullName;

    @JsonKey("email")
    private String email;

    @JsonKey("password")
    private String password;

    @JsonKey("country_id")
    private String countryId;

    @JsonKey("country_uid")
    private String countryUid;

    @JsonKey("company_uid")
    private String companyUid;

    @JsonKey("brand_uid")
    private String brandUid = "";

    @JsonKey("store_uid")
    private String storeUid = "";

    @JsonKey("phone")
    private String phone;

    @JsonKey("token")
    private String token;

    @JsonKey("brands")
    private ArrayList<Object> brands = new ArrayList<>();

    @JsonKey("roles")
    private ArrayList<Role> roles = new ArrayList<>();

    @JsonKey("permission")
    private Permissions permission = new Permissions();

    @JsonKey("active")
    private int active;

    public static Account parse(String text) {
        Account account = new Account();
        if (!TextUtils.isEmpty(text)) {
            try {
                text = Utilities.base64Decode(text);
                account = new Gson().fromJson(text, Account.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return account;
    }

    public String getPassword() {
        return password;
    }

    public ArrayList getRoles() {
        return roles;
    }
}
