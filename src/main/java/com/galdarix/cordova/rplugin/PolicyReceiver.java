/*
 * Receives device-admin enable and disable callbacks and relays the new state within the app. It
 * sends a local broadcast with action MDM_STATE_CHANGED and the boolean extra MDM_STATE, so
 * listeners registered with LocalBroadcastManager learn of each change.
 */
package com.galdarix.cordova.rplugin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class PolicyReceiver extends DeviceAdminReceiver {
    private static final String TAG =  "RPlugin.PolicyReceiver";
    public static final String MDM_STATE_CHANGED = "mdm_state_changed";
    public static final String MDM_STATE = "mdm_enabled";

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.v(TAG, "Device Administration enabled.");
        reportStateChange(context, true);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.v(TAG, "Device Administration disabled.");
        reportStateChange(context, false);
    }

    public void reportStateChange(Context context, boolean mdmState) {
        // Call local intent to activate listener
        Intent intent = new Intent(MDM_STATE_CHANGED);
        intent.putExtra(MDM_STATE, mdmState);
        // false means no registered receiver matched; the result is only logged.
        boolean success = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.v(TAG, "Broadcasting MDM state change: " + mdmState + " Success?: " + success);
    }
}
