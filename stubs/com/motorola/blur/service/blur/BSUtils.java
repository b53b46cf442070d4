/*
 * Stand-in for the phone's account service library (not rebuilt here): its broadcast helpers,
 * which send and receive on the caller's own context, and its start request.
 */
package com.motorola.blur.service.blur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class BSUtils {

    private static final String TAG = "BSUtils";

    public static void sendBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /**
     * The real service starts on request and then announces Actions.SERVICES_STARTED. The
     * stand-in always runs in the caller's process, so the request is only logged.
     */
    public static void startServices(Context context) {
        Log.d(TAG, "services start requested by " + context.getPackageName());
    }
}
