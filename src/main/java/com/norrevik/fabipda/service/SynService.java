/*
 * Static helpers that package work into intents for SynService and deliver it with startService,
 * so each call reaches the running service and starts it first if needed. Data travels under
 * KEY_DATA, and each helper tags its intent with its own number under ACTION_SERVICE_SYN.
 * startSyncService and stopSyncService send no data at all. Stopping goes through the stopService
 * override, which leaves foreground state before the base call.
 */
package com.norrevik.fabipda.service;

import android.content.Context;
import android.content.Intent;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.DebugLog;

import java.util.ArrayList;

import app.model.printer.PrinterAction;
import app.model.printer.PrinterDevice;

public class SynService extends FabiPdaService {
    public static void startSyncService(Context c) {
        DebugLog.logDebug(SynService.TAG, "Call start ");
        Intent startIntent = new Intent(c, SynService.class);
        c.startService(startIntent);
    }

    /**
     * Start and stop both build a plain intent for the class, so the stop matches whatever
     * instance is running.
     */
    public static void stopSyncService(Context c) {
        DebugLog.logDebug(TAG, "Call Stop ");
        Intent startIntent = new Intent(c, SynService.class);
        c.stopService(startIntent);
    }

    /**
     * The list goes in as a Serializable extra, so its elements must be serializable too.
     */
    public static void sendListMessage(ArrayList lis) {
        DebugLog.logDebug(TAG, "Call send message ");
        Intent startIntent = new Intent(App.getInstance(), SynService.class);
        startIntent.putExtra("KEY_DATA", lis);
        startIntent.putExtra("ACTION_SERVICE_SYN", 8);
        App.getInstance().startService(startIntent);
    }

    public static void sendRefreshRequest() {
        Intent startIntent = new Intent(App.getInstance(), SynService.class);
        startIntent.putExtra("ACTION_SERVICE_SYN", 20);
        App.getInstance().startService(startIntent);
    }

    public static void sendTypedMessage(String json, String type) {
        DebugLog.logDebug(TAG, "Call send message ");
        Intent startIntent = new Intent(App.getInstance(), SynService.class);
        startIntent.putExtra("KEY_DATA", json);
        startIntent.putExtra("TYPE", type);
        startIntent.putExtra("ACTION_SERVICE_SYN", 19);
        App.getInstance().startService(startIntent);
    }

    /**
     * Builds a PRINTER_TEST action bound to the given printer; printTest below makes the same
     * call.
     */
    public static void startPrinterTask(Context c, PrinterDevice printerDevice) {
        DebugLog.logDebug(SynService.TAG, "Call start ");
        PrinterAction action = new PrinterAction("PRINTER_TEST");
        Intent startIntent = new Intent(c, SynService.class);
        action.setPrinter(printerDevice);
        startIntent.putExtra("KEY_DATA", action);
        startIntent.putExtra("ACTION_SERVICE_SYN", 4);
        c.startService(startIntent);
    }

    /**
     * Other name of startPrinterTask, used by the printer list.
     */
    public static void printTest(Context c, PrinterDevice printerDevice) {
        startPrinterTask(c, printerDevice);
    }

    /**
     * LocalApiManager uses this to pass each request, already turned into JSON, to the service.
     */
    public static void sendStringMessage(String json) {
        DebugLog.logDebug(TAG, "Call send message ");
        Intent startIntent = new Intent(App.getInstance(), SynService.class);
        startIntent.putExtra("KEY_DATA", json);
        startIntent.putExtra("ACTION_SERVICE_SYN", 5);
        App.getInstance().startService(startIntent);
    }

    @Override
    public boolean stopService(Intent name) {
        DebugLog.logDebug(TAG, "StopService");
        // true also removes the notification that kept the service in the foreground.
        stopForeground(true);
        return super.stopService(name);
    }
}
