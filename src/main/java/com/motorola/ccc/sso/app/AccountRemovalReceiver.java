package com.motorola.ccc.sso.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each removal request, service start, connectivity change and logout reply on to
 * AccountRemovalService. Enabled only while a removal is pending.
 */
public class AccountRemovalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, AccountRemovalService.class));
    }
}
