/*
 * Static helpers that build Intents and pass them to App.dispatchLocalIntent, plus two that start
 * SynService directly. Most intents carry only an action, and receivers must match on that action
 * string. The rest attach extras under the keys "VALUE", "OBJECT", "AMOUNT", "KEY_DATA" and
 * "HAVE_NOTI", which receivers must read with the same names and types. The class keeps no state
 * apart from the log tag.
 */
package com.norrevik.fabipda.util;

import android.content.Context;
import android.content.Intent;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.service.SynService;

import broadcast.BroadcastActions;
import constants.ActionConstants;

/**
 * Centralizes broadcast dispatching for in-app events and notifications.
 */
public class BroadcastSender {

    /**
     * Log tag for startSyncServiceWithLog. It is public and not final, so other code can reassign
     * it.
     */
    public static String TAG = "com.norrevik.fabipda.util.r";

    public static void sendPrimaryAction() {
        Intent intent = new Intent();
        intent.setAction(ActionConstants.ACTION_PRIMARY);
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static void startSyncService(Context context) {
        Intent intent = new Intent(context, SynService.class);
        // This integer extra set to 1 is the only difference from startSyncServiceWithLog, which
        // starts the same service with no extra.
        intent.putExtra("ACTION_SERVICE_SYN", 1);
        context.startService(intent);
    }

    public static void sendSecondaryAction() {
        Intent intent = new Intent();
        intent.setAction(ActionConstants.ACTION_SECONDARY);
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static void startSyncServiceWithLog(Context context) {
        DebugLog.logWarning(TAG, "Start Service comand");
        Intent intent = new Intent(context, SynService.class);
        // Starting a service that is already running delivers another start command to it rather
        // than creating a second instance.
        context.startService(intent);
    }

    public static void sendTertiaryAction() {
        Intent intent = new Intent();
        intent.setAction(ActionConstants.ACTION_TERTIARY);
        App.getInstance().dispatchLocalIntent(intent);
    }

    /**
     * Asks the home screen to open its O2O tab.
     */
    public static void sendActionG() {
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.ACTION_OPEN_O2O);
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static void sendQuaternaryAction() {
        Intent intent = new Intent();
        intent.setAction(ActionConstants.ACTION_QUATERNARY);
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static void broadcastValue(String action, String value) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("VALUE", value);
        App.getInstance().dispatchLocalIntent(intent);
    }

    /**
     * The order travels as an intent extra beside the status code, so receivers get it back
     * through the getter that matches its Serializable or Parcelable type.
     */
    public static void broadcastValueObject(String action, String statusCode, SaleOrder order) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("VALUE", statusCode);
        intent.putExtra("OBJECT", order);
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static void broadcastWithAmount(String action, String statusCode, SaleOrder order, double amount) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("VALUE", statusCode);
        intent.putExtra("OBJECT", order);
        // The amount is stored as a double, so a receiver must read it with getDoubleExtra;
        // getIntExtra would return its default instead.
        intent.putExtra("AMOUNT", amount);
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static void showSingleDialog() {
        Intent intent = new Intent();
        intent.setAction("SINGLE_DIALOG");
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static void showBroadTable() {
        // Passing the action to the constructor sets it just as setAction does in the other
        // methods.
        Intent intent = new Intent("PDA_BROAD_TABLE");
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static void showWaitingDialog(String message) {
        Intent intent = new Intent();
        intent.setAction("DIALOG_WAITING_POS");
        // The message travels under KEY_DATA, the same key that showVoucherMessage and
        // sendMessageNoNotification use, so receivers tell them apart only by action.
        intent.putExtra("KEY_DATA", message);
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static void showVoucherMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("MESSAGE_VOUCHER");
        intent.putExtra("KEY_DATA", message);
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static void sendMessageNoNotification(String message) {
        Intent intent = new Intent();
        intent.setAction(ActionConstants.ACTION_MESSAGE);
        intent.putExtra("KEY_DATA", message);
        // This helper always sends the flag as false, and receivers read it alongside KEY_DATA.
        intent.putExtra("HAVE_NOTI", false);
        App.getInstance().dispatchLocalIntent(intent);
    }

    /**
     * Tells the table screens to reload the area list.
     */
    public static void sendAreaChanged() {
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.TABLE_ACTION);
        App.getInstance().dispatchLocalIntent(intent);
    }
}
