package com.motorola.ccc.sso.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands boot and Google account changes on to GoogleAccountWatcherService.
 */
public class GoogleAccountWatcherSystemReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, GoogleAccountWatcherService.class));
    }
}
