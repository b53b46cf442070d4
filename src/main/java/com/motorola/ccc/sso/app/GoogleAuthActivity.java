/*
 * Obtains a Google OAuth2 auth token for the account whose email arrives in the launching intent,
 * and returns the account name and token to the caller as the activity result. onCreate reads the
 * extras and calls requestGoogleAuthToken. That method checks connectivity, looks up the account,
 * and invalidates any token the caller passed in. It then starts an asynchronous AccountManager
 * request whose completion reaches the shared GoogleAuthCallback. The callback hands the bundle to
 * onGoogleAuthResult. If the bundle asks for user interaction, that intent is launched, and its
 * result returns through onActivityResult to the same method.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;

public class GoogleAuthActivity extends MotorolaAccountActivity {
    private static final String TAG = "MotorolaAccount.GoogleAuth";

    // extras
    private String mEmail = null;
    /**
     * Token supplied by the caller; requestGoogleAuthToken invalidates it in AccountManager and
     * then drops it before asking for a new one.
     */
    private String mToken = null;

    @Override
    protected String logTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "started");

        Intent intent = getIntent();
        if (intent != null) {
            mEmail = intent.getStringExtra(IMotorolaAccountSetup.EXTRA_EMAIL);
            mToken = intent.getStringExtra(IMotorolaAccountSetup.EXTRA_TOKEN);

            // When the extra is absent, UI suppression defaults to off.
            setSuppressedUiMode(intent.getBooleanExtra(IMotorolaAccountSetup.EXTRA_SUPPRESS_UI,
                    false));
        }

        requestGoogleAuthToken();
    }

    private void requestGoogleAuthToken() {
        if (!MotorolaAccountUtility.Utils.isNetworkConnected(this)) {
            // With no connection the token request is never started; the radio-down error code is
            // shown instead.
            showErrorDialog(ErrorTranslator.ErrorCodes.RadioDownError.toValue(), true);
        } else {
            AccountManager am = getAccountManager();

            Account account = MotorolaAccountUtility.Utils.getGoogleAccount(am, mEmail);
            if (account == null) {
                Log.e(TAG, "google account not found");
                showTerminalErrorDialog();
            } else {
                // Invalidating first makes AccountManager fetch a new token instead of handing
                // back the cached one the caller already had.
                if (!TextUtils.isEmpty(mToken)) {
                    am.invalidateAuthToken(IMotorolaAccountSetup.GOOGLE_ACCOUNT_TYPE, mToken);
                    mToken = null;
                }

                Log.d(TAG, "request google auth token for user with email: "
                        + MotorolaAccountUtility.Utils.obfuscate(mEmail));

                // One callback instance serves every request; pointing it at this activity means a
                // result is delivered to whichever activity requested last.
                GoogleAuthCallback callback = GoogleAuthCallback.getInstance();
                callback.setActivity(this);

                // With a null activity argument AccountManager starts no sign-in screen itself; if
                // user input is needed, the result bundle carries a KEY_INTENT instead, which
                // onGoogleAuthResult launches. A null handler runs the callback on the main
                // thread.
                am.getAuthToken(account, IMotorolaAccountSetup.GOOGLE_AUTH_TOKEN_TYPE, null, null,
                        callback, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        Log.d(TAG, "got result=" + result + ", request=" + request + ", data=" + data);

        // Any other request code ends the activity without setting a result, so the caller sees a
        // cancel.
        switch (request) {
            case IMotorolaAccountSetup.REQUEST_GOOGLE_AUTH:
                // A sub-activity that returns no data produces a null bundle, which
                // onGoogleAuthResult treats as a cancel.
                onGoogleAuthResult(data != null ? data.getExtras() : null);
                break;
            default:
                finish();
                break;
        }
    }

    private void onGoogleAuthResult(Bundle result) {
        Log.d(TAG, "got result for auth type: "
                + IMotorolaAccountSetup.GOOGLE_AUTH_TOKEN_TYPE);

        if (result == null) {
            Log.e(TAG, "empty result received");
            onCancel();
            return;
        }

        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            Log.d(TAG, "user interaction required");

            // Clearing all flags, such as NEW_TASK, keeps startActivityForResult from returning an
            // immediate cancel, so the real result comes back here.
            intent.setFlags(0);

            startActivityForResult(intent, IMotorolaAccountSetup.REQUEST_GOOGLE_AUTH);
            return;
        }

        // extract the Google account name and auth token from the result
        String googleId = result.getString(AccountManager.KEY_ACCOUNT_NAME);
        String googleToken = result.getString(AccountManager.KEY_AUTHTOKEN);

        // Both values must be present; if either is missing the request counts as failed, and the
        // error code and message are only logged.
        if (TextUtils.isEmpty(googleId) || TextUtils.isEmpty(googleToken)) {
            Log.e(TAG, "error code: " + result.getString(AccountManager.KEY_ERROR_CODE));
            Log.e(TAG, "error message: " + result.getString(AccountManager.KEY_ERROR_MESSAGE));

            onCancel();
            return;
        }

        intent = new Intent();
        intent.putExtra(IMotorolaAccountSetup.EXTRA_EMAIL, googleId);
        intent.putExtra(IMotorolaAccountSetup.EXTRA_TOKEN, googleToken);

        // Result contract: RESULT_OK with the account name under EXTRA_EMAIL and the token under
        // EXTRA_TOKEN.
        setResult(RESULT_OK, intent);

        finish();
    }

    private void showTerminalErrorDialog() {
        showErrorDialog(R.string.error_title, getString(R.string.error_try_again), true);
    }

    /**
     * Callback for the Google auth token retrieval
     */
    static class GoogleAuthCallback implements AccountManagerCallback<Bundle> {
        /**
         * Created on first use and reused for every later request.
         */
        private static GoogleAuthCallback sInstance = null;

        /**
         * Activity that receives the next result; it is reset to null after each delivery so a
         * finished activity is not kept referenced.
         */
        private GoogleAuthActivity mActivity;

        static GoogleAuthCallback getInstance() {
            if (sInstance == null) {
                sInstance = new GoogleAuthCallback();
            }

            return sInstance;
        }

        private GoogleAuthCallback() {
        }

        public void setActivity(GoogleAuthActivity activity) {
            mActivity = activity;
        }

        /**
         * Invoked when the request for Google account auth token is complete
         *
         * @param result the result of the request
         */
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            // ignore callback if activity has been finished
            if (mActivity == null || mActivity.isDestroyed()) {
                Log.w(TAG, "callback called when activity has been already finished");
                mActivity = null;
                return;
            }

            // getResult throws OperationCanceledException when the request was cancelled, which
            // maps to onCancel; any other failure, such as an authenticator or I/O error, shows
            // the terminal error dialog.
            try {
                mActivity.onGoogleAuthResult(result.getResult());
            } catch (OperationCanceledException e) {
                Log.w(TAG, "got " + e);
                mActivity.onCancel();
            } catch (Exception e) {
                Log.e(TAG, "got " + e);
                mActivity.showTerminalErrorDialog();
            }

            // Cleared on every path, so a repeated callback without a new setActivity call is
            // ignored.
            mActivity = null;
        }
    }
}
