/*
 * Checks whether the stored account still holds a usable login and, if not, sends its email to
 * GoogleAuthActivity to sign in again. onCreate calls needRelogin, which also fills mEmail for
 * launchGoogleAuth to forward. If no re-login is needed, it cancels. A successful auth result
 * triggers a validation broadcast before the activity finishes.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;

/**
 * Re-authenticates the existing account with Google when its tokens are missing or expired.
 */
public class ReLoginAccountActivity extends MotorolaAccountActivity {
    private static final String TAG = "MotorolaAccount.ReLoginAccount";

    /**
     * Set only by needRelogin on the path that returns true, so launchGoogleAuth receives either
     * the stored account's email or null.
     */
    private String mEmail = null;

    @Override
    protected String logTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "started");

        if (needRelogin()) {
            launchGoogleAuth();
        }
        else {
            onCancel();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "re-starting");

        // The current instance is closed and a fresh one started, so onCreate repeats the check
        // against the account state at that moment.
        if (!isFinishing()) {
            finish();
        }

        startActivity(new Intent(this, ReLoginAccountActivity.class));
    }

    /**
     * Returns true when an account exists and any one of these holds: empty Google token, empty
     * auth token, or expired auth token. A missing account or all three checks passing gives
     * false.
     */
    private boolean needRelogin() {
        AccountManager am = AccountManager.get(this);

        Account account = Utils.getAccount(am);
        if (account == null) {
            Log.e(TAG, "account not found");
        }
        else if (!TextUtils.isEmpty(Utils.getAccountGoogleAuthToken(am, account)) &&
            !TextUtils.isEmpty(Utils.getAccountAuthToken(am, account)) &&
            !Utils.isAccountAuthTokenExpired(am, account)) {
            Log.w(TAG, "user already logged in");
        }
        else {
            mEmail = Utils.getAccountEmail(am, account);
            return true;
        }

        return false;
    }

    private void launchGoogleAuth() {
        showProgressDialog();

        Intent intent = new Intent(this, GoogleAuthActivity.class);
        intent.putExtra(EXTRA_EMAIL, mEmail);
        startActivityForResult(intent, REQUEST_GOOGLE_AUTH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "got result=" + resultCode + ", request="+ requestCode + ", data=" + data);

        switch (requestCode) {
        case REQUEST_GOOGLE_AUTH:
            // The broadcast is sent only for RESULT_OK; every other result or request code just
            // finishes without setting a result.
            if (resultCode == Activity.RESULT_OK) {
                BSUtils.sendBroadcast(this,
                        new Intent(ACTION_ACCOUNT_VALIDATION_REQUESTED));
            }
            finish();
            break;
        default:
            finish();
            break;
        }
    }
}
