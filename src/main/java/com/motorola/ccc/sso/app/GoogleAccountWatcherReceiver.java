package com.motorola.ccc.sso.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands validation requests and service starts on to GoogleAccountWatcherService, and a regained
 * connection only while a validation waits for the network.
 */
public class GoogleAccountWatcherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(intent.getAction())
                && !(intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false)
                        && GoogleAccountWatcherService.isWaitingForNetwork(context))) {
            return;
        }
        context.startService(new Intent(intent).setClass(context, GoogleAccountWatcherService.class));
    }
}
