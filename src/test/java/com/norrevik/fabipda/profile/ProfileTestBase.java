package com.norrevik.fabipda.profile;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.fragment.HomeFragment;
import com.norrevik.fabipda.order.OrderTestBase;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The PROFILE tab of the home screen, reached as a user reaches it; the order helpers of the
 * order tests make the sales the profile screens show.
 */
public abstract class ProfileTestBase extends OrderTestBase {

    protected static final String DEVICE = "PDA-7Q2M";

    /** Opens the PROFILE tab; returns the profile page shown there. */
    protected static <T extends Fragment> T profile(MainActivity home, Class<T> type) {
        HomeFragment homeFragment = fragment(home, HomeFragment.class);
        AppFlows.click(homeFragment.getView().findViewById(R.id.tab6));
        for (Fragment f : homeFragment.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on the PROFILE tab");
    }

    /** The pane of this type the tablet profile shows beside its menu, or null. */
    protected static <T extends Fragment> T pane(Fragment profile, Class<T> type) {
        AppFlows.idle();
        for (Fragment f : profile.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Clicks the profile row with this id; returns the pane it shows. */
    protected static <T extends Fragment> T openPane(Fragment profile, int row, Class<T> type) {
        click(profile, row);
        T pane = pane(profile, type);
        if (pane == null) {
            throw new AssertionError("no " + type.getSimpleName() + " pane");
        }
        return pane;
    }

    protected static void click(Fragment screen, int id) {
        AppFlows.click(screen.getView().findViewById(id));
    }

    protected static void type(Fragment screen, int id, String text) {
        ((TextView) screen.getView().findViewById(id)).setText(text);
        AppFlows.idle();
    }

    /** Runs the action and waits for the toast it leads to; returns its text. */
    protected String toastAfter(String what, Runnable action) {
        ShadowToast.reset();
        action.run();
        host.await(what, () -> toast() != null);
        return toast();
    }

    /** The message of the plain dialog (BaseAlertDialog) shown last. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.lbl_dialog_text)).getText().toString();
    }

    /** Waits for the screen the activity starts next and brings it up. */
    protected <T extends Activity> T nextScreen(Activity from, String what) {
        host.await(what, () -> AppFlows.nextScreenStarted(from));
        return host.follow();
    }

    /** The server's record of this device's settings. */
    protected JsonObject serverSettings() {
        return host.server.state().device(DEVICE).getAsJsonObject("extra_data");
    }

    /** Sends a request to the cloud server as another client would; returns the status code. */
    protected int cloud(String method, String path, String token, String json) {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:" + host.server.cloudPort() + "/" + path);
        if (token != null) {
            request.header("Authorization", token);
        }
        request.method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.code();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The back office turns on manager mode for the device: the PROFILE tab shows the manager page. */
    protected void managerMode() {
        JsonObject settings = serverSettings();
        settings.addProperty("area_manager_enable", 1);
        JsonObject device = new JsonObject();
        device.addProperty("device_code", DEVICE);
        device.add("extra_data", settings);
        if (cloud("PUT", "pos/devices", null, device.toString()) != 200) {
            throw new AssertionError("device settings not saved");
        }
    }
}
