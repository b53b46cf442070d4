/*
 * Removes the account in the background by sending logout requests, resuming across broadcasts
 * until a request succeeds or the retry limit is hit. activate enables the receiver and this
 * service, then broadcasts ACTION_REMOVE_ACCOUNT. handleIntent reacts to that action and to
 * service-start, connectivity and logout-response broadcasts, and each path that is not postponed
 * ends in one check: either removeAccount sends a request, or onComplete finishes. Progress is
 * kept in Prefs under three keys: the activated flag, the attempt count and the request-in-flight
 * flag. onComplete clears all three and disables both components.
 */
package com.motorola.ccc.sso.app;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Prefs;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;

public class AccountRemovalService extends MotorolaAccountService {

    private static final String TAG = "MotorolaAccount.AccountRemovalService";

    /**
     * Number of logout requests allowed; the attempt that would be the sixth completes without
     * sending.
     */
    private static final int MAX_TRY_COUNT = 5;

    private static final String KEY_ACTIVATED = "removal:activated";
    private static final String KEY_TRY_COUNT = "removal:tryCount";
    private static final String KEY_REQUEST_SENT = "removal:requestSent";

    /**
     * Both components are enabled first, and only then is the removal action broadcast.
     */
    protected static void activate(Context context) {
        setEnabled(context, true);

        Intent intent = new Intent(ACTION_REMOVE_ACCOUNT);
        BSUtils.sendBroadcast(context, intent);
    }

    private static void setEnabled(Context context, boolean state) {
        setEnabled(context, AccountRemovalReceiver.class, state);
        setEnabled(context, AccountRemovalService.class, state);
    }

    public AccountRemovalService() {
        super(AccountRemovalService.class.getSimpleName());
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "got " + action);

        if (ACTION_REMOVE_ACCOUNT.equals(action)) {
            // A new removal starts from zero attempts with no pending request, then is marked
            // activated.
            resetState();
            Prefs.setValue(this, KEY_ACTIVATED, true);
        } else if ("com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)) {
            // After services restart, an outstanding request is treated as lost, so a new one may
            // be sent.
            Prefs.setValue(this, KEY_REQUEST_SENT, false);
        } else if ("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action)) {
            boolean connected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
            // Returns early while offline, leaving all stored state for the next connectivity
            // broadcast.
            if (!connected) {
                Log.d(TAG, "no connection, postpone");
                return;
            }
        } else if ("com.motorola.blur.service.blur.accountsetup.logout.resp".equals(action)) {
            // The request is no longer pending, whatever its status. A failed status falls through
            // to the check below and may retry.
            Prefs.setValue(this, KEY_REQUEST_SENT, false);

            UserLogoutWS.Response response = new UserLogoutWS.Response(intent);
            int statusCode = response.getStatusCode();
            if (statusCode == 0) {
                onComplete();
                return;
            } else {
                Log.e(TAG, "error code: " + statusCode);
            }
        }

        AccountManager am = AccountManager.get(this);
        // Work continues only while the account still exists and removal was activated. Otherwise
        // the state is reset and both components are disabled.
        if (Utils.accountExists(am) && Prefs.getValue(this, KEY_ACTIVATED, false)) {
            removeAccount();
        } else {
            onComplete();
        }
    }

    private void removeAccount() {

        // A request is sent only when the device is online and no earlier request is still
        // awaiting its response.
        if (!Utils.isNetworkConnected(this)) {
            Log.d(TAG, "no connection, postpone");
        } else if (Prefs.getValue(this, KEY_REQUEST_SENT, false)) {
            Log.d(TAG, "still waiting for response");
        } else {
            // The stored count plus one is the attempt about to be made. After five sent requests
            // the stored count is 5, giving 6 > MAX_TRY_COUNT, so removal ends through onComplete
            // even if the account remains.
            int tryCount = Prefs.getValue(this, KEY_TRY_COUNT, 0) + 1;
            if (tryCount > MAX_TRY_COUNT) {
                Log.e(TAG, "max number of retries exceeded");
                onComplete();
            } else {
                Log.d(TAG, "request remove account");
                IUserAccountSetupWSClient client = UserAccountSetupWSClientFactory.getClient(this);
                client.logoutUser();

                // The count and the pending flag are saved right after the request is sent, so
                // later broadcasts see it as in flight.
                Prefs.setValue(this, KEY_TRY_COUNT, tryCount);
                Prefs.setValue(this, KEY_REQUEST_SENT, true);
            }
        }
    }

    private void resetState() {
        Prefs.removeValue(this, KEY_ACTIVATED);
        Prefs.removeValue(this, KEY_TRY_COUNT);
        Prefs.removeValue(this, KEY_REQUEST_SENT);
    }

    /**
     * Reset comes before disabling, so no keys from this run survive into a later activation.
     */
    private void onComplete() {
        resetState();

        setEnabled(this, false);
    }
}
