/*
 * Reacts to account broadcasts. On account added, updated or services started, it looks up the
 * account and enables GoogleAccountWatcherService when the account's provider is Google. On
 * account removed, it clears everything kept through Prefs. Other actions are ignored.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.ccc.sso.app.MotorolaAccountUtility.Prefs;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils.Provider;

public class AccountUpdateReceiver extends BroadcastReceiver implements IMotorolaAccountSetup {

    private static final String TAG = "MotorolaAccount.AccountUpdateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, "got " + action);

        if (ACTION_ACCOUNT_ADDED.equals(action)
                || ACTION_ACCOUNT_UPDATED.equals(action)
                || "com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)) {
            AccountManager am = AccountManager.get(context);

            Account account = Utils.getAccount(am);
            // When no account is found, or its provider is not Google, nothing happens; this
            // receiver only ever enables the watcher, never disables it.
            if (account != null) {
                Provider provider = Utils.getAccountProvider(am, account);
                if (provider == Provider.GOOGLE) {
                    GoogleAccountWatcherService.setEnabled(context, true);
                }
            }
        } else if (ACTION_ACCOUNT_REMOVED.equals(action)) {
            // Stored values are wiped once the account is removed, so nothing from the old account
            // carries over.
            Prefs.clearAll(context);
        }
    }
}
