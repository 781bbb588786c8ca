/*
 * Holds the signed-in user's token, role, user record, table permissions and stores, persisted in
 * preferences under USER_INFO as Base64-encoded JSON. loadCurrent reads that key and, when it is
 * empty, first migrates a legacy Account from KEY_MEMBER2. parse then decodes the key, falling
 * back to a blank Session. save writes the whole object back, and logout clears it and broadcasts
 * ACTION_LOGOUT. Once the user has an email, permission checks grant any key that is not in the
 * role's reject list, and several alias methods forward to these checks and getters.
 */
package app.session;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.store.PosStore;
import com.norrevik.fabipda.model.store.StoreBase;
import com.norrevik.fabipda.util.PrefsHelper;
import com.norrevik.fabipda.util.Utilities;

import com.google.gson.annotations.SerializedName;
import broadcast.BroadcastActions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Session implements Serializable {

    @SerializedName("token")
    private String token;

    @SerializedName("user_role")
    private Role userRole = new Role();

    @SerializedName("user")
    private User user = new User();

    @SerializedName("user_permissions")
    private UserPermissions userPermissions = new UserPermissions();

    @SerializedName("stores")
    private ArrayList<StoreBase> stores = new ArrayList<>();

    public static Session parse(String text) {
        Session session = new Session();
        if (!TextUtils.isEmpty(text)) {
            try {
                text = Utilities.base64Decode(text);
                session = new Gson().fromJson(text, Session.class);
            } catch (Exception e) {
                // A decode or parse failure is only printed, and the blank Session built above is
                // returned.
                e.printStackTrace();
            }
        }

        return session;
    }

    public static Session loadCurrent() {
        PrefsHelper prefs = App.getInstance().getPreferences();
        String text = prefs.getString("USER_INFO", "");
        if (TextUtils.isEmpty(text)) {
            // Migration writes USER_INFO through save, so the key must be read again afterwards.
            boolean wasMigrated = migrateLegacySession();
            if (wasMigrated) {
                text = prefs.getString("USER_INFO", "");
            }
        }

        return parse(text);
    }

    public static void logout(Context ctx) {
        // Clearing the key makes the next loadCurrent try migration again, which yields a blank
        // Session unless KEY_MEMBER2 holds text.
        App.getInstance().getPreferences().putString("USER_INFO", "");
        App.getInstance().initDevice();
        App.getInstance().initConfig();

        Intent intent = new Intent();
        intent.setAction(BroadcastActions.ACTION_LOGOUT);
        // LocalBroadcastManager delivers the logout only to receivers registered in this app
        // process.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Migrates a legacy account stored under KEY_MEMBER2 to a session object
     * @return true if previous session was migrated
     */
    private static boolean migrateLegacySession() {
        PrefsHelper prefs = App.getInstance().getPreferences();
        String text = prefs.getString("KEY_MEMBER2", "");
        if (!TextUtils.isEmpty(text)) {
            Account account = Account.parse(text);

            // Migrate to new session object
            Session session = new Session();

            User user = new User();
            user.setEmail(account.getEmail());
            user.setFullName(account.getFullName());
            user.setPhone(account.getPhone());
            user.setPassword(account.getPassword());

            // The migrated session gets the app's current data store as its only store, which
            // getStoreUid and getBrandUid then read as element 0.
            PosStore store = App.getInstance().getDataStore();
            ArrayList<PosStore> stores = new ArrayList<>();
            stores.add(store);

            // Only the first legacy role is kept; with no roles, a default Role with an empty
            // reject list is used.
            session.setUserRole(account.getRoles().size() > 0 ? (Role) account.getRoles().get(0) : new Role());
            session.setStores(stores);
            session.setUser(user);

            // Saving before clearing KEY_MEMBER2 means an exception in save leaves the legacy data
            // in place.
            session.save(App.getInstance());
            prefs.putString("KEY_MEMBER2", "");
            return true;
        }

        return false;
    }

    public String getToken() {
        if (token == null) return "";

        // An auto-login token is reported as empty, yet isLoggedIn still counts it, because that
        // method tests the raw field.
        if ("POS_AUTO_LOGIN".equals(token))
            return "";

        return token;
    }

    public Role getUserRole() {
        return userRole;
    }

    public User getUser() {
        return user;
    }

    public Map getTables() {
        // Table permissions come from user_permissions, not from the areas_tables_permission map
        // in Permissions.
        return userPermissions.tables;
    }

    public boolean isPermitted(String permission) {
        // A user without an email is denied everything, before the role is consulted.
        if (TextUtils.isEmpty(user.getEmail())) {
            return false;
        }

        // Deny-list check: with a reject list of [SALE.DELETE], SALE.DELETE gives index 0 and
        // false, while SALE.EDIT gives -1 and true.
        int indexOfPermission = userRole.getRejectPermissions().indexOf(permission);
        return indexOfPermission == -1;
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(this.token);
    }

    public void save(Context context) {
        // Serializes every field, including the nested user and stores, under their
        // @SerializedName keys.
        PrefsHelper prefs = App.getInstance().getPreferences();

        // Convert session object to string then save to preference
        String text = new Gson().toJson(this);

        // Encode text by base64
        prefs.putString("USER_INFO", Utilities.base64Encode(text));
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserRole(Role userRole) {
        this.userRole = userRole;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setUserPassword(String str) {
        this.user.setPassword(str);
    }

    public String getUserId() {
        return this.user.getId();
    }

    public String getUserPassword() {
        return this.user.getPassword();
    }

    public boolean canUseUtility() {
        // True if any one of the four utility keys is absent from the reject list.
        return this.isPermitted("POS_UTILITY.PRIO")
                || this.isPermitted("POS_UTILITY.PRIO_TAB")
                || this.isPermitted("POS_UTILITY.REQUEST")
                || this.isPermitted("POS_UTILITY.CONFIRM");
    }

    public void setStores(ArrayList stores) {
        this.stores = stores;
    }

    /**
     * get storeUid
     */
    public String getStoreUid() {
        // Only the first store counts, and null or empty stores give an empty id.
        if (this.stores == null || this.stores.size() == 0) {
            return "";
        } else {
            return this.stores.get(0).getId();
        }
    }

    /**
     * get brandUid
     */
    public String getBrandUid() {
        // The brand id likewise comes from the first store only.
        if (this.stores == null || this.stores.size() == 0) {
            return "";
        } else {
            return this.stores.get(0).getBrandUid();
        }
    }

    public boolean isCashier() {
        // A null role, which occurs when the JSON sets user_role to null, counts as not a cashier.
        if (this.userRole == null) return false;
        return this.userRole.isCashier();
    }

    // Other names used by the screens.

    public boolean hasPermission(String permission) {
        return isPermitted(permission);
    }

    public User getCurrentUser() {
        return getUser();
    }

    public boolean isInitialized() {
        // Same test as isLoggedIn: a non-empty raw token.
        return isLoggedIn();
    }

    public String getBrandId() {
        return getBrandUid();
    }

    /**
     * Tables the user may serve, keyed by area; empty means all tables.
     */
    public Map getTableFilter() {
        return getTables();
    }

    public boolean canRequestDelete() {
        // Delete requests depend only on POS_UTILITY.REQUEST, one of the four keys canUseUtility
        // accepts.
        return isPermitted("POS_UTILITY.REQUEST");
    }

    public app.device.DeviceConfig getDeviceConfig() {
        // Read from the App's device object, not from the session data.
        return App.getInstance().getDevice().getExtraData();
    }
}
