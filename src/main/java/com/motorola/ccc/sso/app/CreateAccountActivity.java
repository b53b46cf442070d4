/*
 * Entry point for creating the account, whether AccountManager passes an authenticator response in
 * the intent or a direct caller does not. init reads that response and the suppress-UI flag, then
 * checks that no account exists and that Google is supported. It starts AccountIntroActivity for
 * AccountManager requests, or SelectAccountActivity carrying the caller's extras otherwise. The
 * child's result code is passed through, and on success a pending response receives the new
 * account's name and type. Each response is answered at most once: with that result, or with a
 * cancel error from sendAuthResponse on finish or when a new intent replaces the old one.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;

public class CreateAccountActivity extends MotorolaAccountActivity {

    private static final String TAG = "MotorolaAccount.CreateAccount";

    /**
     * Null when the caller is not AccountManager. It is set back to null after being answered, so
     * no second answer is sent.
     */
    private AccountAuthenticatorResponse mAuthenticatorResponse = null;

    @Override
    protected String logTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "started");
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The response from the previous intent is cancelled before init reads the new one;
        // otherwise it would be overwritten without an answer.
        sendAuthResponse();

        setIntent(intent);
        Log.d(TAG, "re-started");
        init();
    }

    private void init() {
        Intent intent = getIntent();
        if (intent != null) {
            mAuthenticatorResponse = intent.getParcelableExtra(
                    AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            Log.d(TAG, "authentificator response provided: " + (mAuthenticatorResponse != null));

            setSuppressedUiMode(intent.getBooleanExtra(EXTRA_SUPPRESS_UI, false));
        }

        if (initialCheckUp()) {
            startAccountCreation();
        }
    }

    private boolean initialCheckUp() {
        boolean ready = false;

        // Services are started before the checks, which then use accountExists and supportsGoogle.
        makeSureServicesStarted();

        if (accountExists()) {
            Log.d(TAG, "account already exists, only one allowed at a time, stopping...");
            // With an AccountManager caller the duplicate is reported in an error dialog, while a
            // direct caller is just finished silently.
            if (mAuthenticatorResponse != null) {
                showErrorDialog(R.string.account_already_exists_title,
                        getString(R.string.account_already_exists_text), true);
            } else {
                finish();
            }
        } else if (!supportsGoogle()) {
            Log.d(TAG, "service temporarily unavailable, stopping...");
            showErrorDialog(R.string.service_unavailable_title,
                    getString(R.string.service_unavailable_text), true);
        } else {
            ready = true;
        }

        return ready;
    }

    private void startAccountCreation() {
        Intent intent;
        if (mAuthenticatorResponse != null) {
            intent = new Intent(this, AccountIntroActivity.class);
        } else {
            intent = new Intent(this, SelectAccountActivity.class);
            Intent parentIntent = getIntent();
            if (parentIntent != null) {
                // All caller extras, such as EXTRA_SUPPRESS_UI, are forwarded to the selection
                // screen.
                intent.putExtras(parentIntent);
            }
        }
        startActivityForResult(intent, REQUEST_ACCOUNT_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "got result=" + resultCode + ", request=" + requestCode);

        switch (requestCode) {
            case REQUEST_ACCOUNT_CREATE:
                // Passes the child's result code through unchanged, whether it is OK or canceled. On
                // success a pending AccountManager response is answered with the new account.
                Account account = Utils.getAccount(getAccountManager());
                // All three conditions must hold. If getAccount finds no single account, the
                // response stays pending, and the finish call below cancels it.
                if (resultCode == RESULT_OK && mAuthenticatorResponse != null && account != null) {
                    Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    mAuthenticatorResponse.onResult(result);
                    mAuthenticatorResponse = null;
                }
                setResult(resultCode);
                finish();
                break;
            default:
                // Any other request code finishes without setting a result.
                finish();
                break;
        }
    }

    private void sendAuthResponse() {
        if (mAuthenticatorResponse != null) {
            // Tells AccountManager the request was cancelled, then drops the reference.
            mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            mAuthenticatorResponse = null;
        }
    }

    @Override
    public void finish() {
        sendAuthResponse();
        super.finish();
    }
}
