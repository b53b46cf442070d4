/*
 * Reacts to boot, account-change and service broadcasts that arrive as intents in handleIntent. On
 * boot it sets the stored Google auth-token expiration time of the current account to zero, so a
 * token cached before the restart is treated as expired. On account-change, validation-request,
 * services-started or connectivity actions it re-runs account auth validation and logs the
 * outcome. Static helpers switch this service and its two receivers on or off together, and keep a
 * "waiting for network" flag in preferences: start writes true, stop removes the key, and a
 * missing key reads as false.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.accounts.AccountHelper;

public class GoogleAccountWatcherService extends MotorolaAccountService {
    private static final String TAG = "MotorolaAccount.GoogleAccountWatcher";

    private static final String KEY_WAITING_FOR_NETWORK = "auth:waitingForNetwork";

    /**
     * Applies the same state to the system receiver, the receiver and this service, so the three
     * components stay in step.
     */
    protected static void setEnabled(Context context, boolean state) {
        setEnabled(context, GoogleAccountWatcherSystemReceiver.class, state);
        setEnabled(context, GoogleAccountWatcherReceiver.class, state);
        setEnabled(context, GoogleAccountWatcherService.class, state);
    }

    protected static void startWaitingForNetwork(Context context) {
        MotorolaAccountUtility.Prefs.setValue(context, KEY_WAITING_FOR_NETWORK, true);
    }

    protected static void stopWaitingForNetwork(Context context) {
        MotorolaAccountUtility.Prefs.removeValue(context, KEY_WAITING_FOR_NETWORK);
    }

    /**
     * Returns false both when the flag was never set and after stopWaitingForNetwork has removed
     * it.
     */
    protected static boolean isWaitingForNetwork(Context context) {
        return MotorolaAccountUtility.Prefs.getValue(context, KEY_WAITING_FOR_NETWORK, false);
    }

    public GoogleAccountWatcherService() {
        super(GoogleAccountWatcherService.class.getSimpleName());
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "got " + action);

        AccountManager am = AccountManager.get(this);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // reset expired_at time in order to force token expiration on
            // boot, i.e. be sure not to use token after restart
            Account account = MotorolaAccountUtility.Utils.getAccount(am);
            // With no account there is no token to expire, so a boot broadcast then changes
            // nothing.
            if (account != null) {
                Log.d(TAG, "force token expiration");
                MotorolaAccountUtility.Utils.setAccountGoogleAuthTokenExpirationTime(am, account, 0L);
            }
        } else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)
                || IMotorolaAccountSetup.ACTION_ACCOUNT_VALIDATION_REQUESTED.equals(action)
                || "com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)
                || "com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action)) {
            // The return value is only logged; nothing else in this method depends on it.
            boolean authenticated = AccountHelper.validateAccountAuthState(this);
            Log.d(TAG, "account is authenticated: " + authenticated);
        }
    }
}
