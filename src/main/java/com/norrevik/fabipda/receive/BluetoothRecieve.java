/*
 * Logs Bluetooth adapter state changes and ACL disconnects through DebugLog. Other actions, and
 * adapter states other than off, turning off and on, return without logging. The receiver keeps no
 * state between broadcasts.
 */
package com.norrevik.fabipda.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrevik.fabipda.util.DebugLog;

public class BluetoothRecieve extends BroadcastReceiver {
  private static final String TAG = BluetoothRecieve.class.getName();

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    DebugLog.logDebug(TAG, "onReceive " + action);
    String message;
    switch (action) {
      case "android.bluetooth.adapter.action.STATE_CHANGED":
        // -1 is returned when the state extra is missing, which falls through to the early return.
        int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
        // 10, 12 and 13 are Android's BluetoothAdapter STATE_OFF, STATE_ON and STATE_TURNING_OFF;
        // turning on (11) is not logged.
        if (state == 10) {
          message = "Bluetooth is off";
        } else if (state == 13) {
          message = "Bluetooth is turning off";
        } else if (state == 12) {
          message = "Bluetooth is on";
        } else {
          return;
        }
        break;
      case "android.bluetooth.device.action.ACL_DISCONNECTED":
        message = "Bluetooth is disconnected ";
        break;
      default:
        // Other actions reach no message and exit before the second log call.
        return;
    }
    DebugLog.logDebug(TAG, message);
  }
}
