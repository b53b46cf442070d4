/*
 * Signs the Motorola account in with a Google account the user picks. The email comes from
 * EXTRA_GOOGLE_ID or the system account chooser. A stored account with a different email is logged
 * out through the web-service client, a Google token is fetched from GoogleAuthActivity, and the
 * client is asked to log in. Replies arrive as intents handled in onResponseReceive. Depending on
 * the reply, the flow finishes with RESULT_OK, re-runs Google auth, creates a new user, or shows
 * an error. The fields mEmail, mToken and mName carry data between these asynchronous steps.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;

import java.util.Locale;

/**
 * Lets the user pick a Google account and logs in with it.
 */
public class SelectAccountActivity extends MotorolaAccountActivity {
    private static final String TAG = "MotorolaAccount.SelectAccount";

    /**
     * Filled from the extra of an AccountNotFound login reply and used as the user name when
     * creating the account.
     */
    private String mName = null;
    private String mEmail = null;
    /**
     * Null until a Google auth result arrives; after that, the last returned token is passed back
     * to GoogleAuthActivity when auth is relaunched, for example after invalid credentials.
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
            mEmail = intent.getStringExtra(EXTRA_GOOGLE_ID);
            setSuppressedUiMode(
                intent.getBooleanExtra(EXTRA_SUPPRESS_UI, false));
        }

        // These two actions are exactly the ones onResponseReceive distinguishes: the login reply
        // and the logout reply.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.resp");
        filter.addAction("com.motorola.blur.service.blur.accountsetup.logout.resp");

        enableResponseReceiver(filter);

        if (TextUtils.isEmpty(mEmail)) {
            launchGoogleAccountPicker();
        }
        else {
            Log.d(TAG, "preselected email: " + Utils.obfuscate(mEmail));
            // A null intent tells onGoogleAccountSelected to keep the preselected mEmail instead
            // of reading a chooser result.
            onGoogleAccountSelected(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "got result=" + resultCode + ", request="+ requestCode + ", data=" + data);

        // Any non-OK result, or an unexpected request code, ends the flow through onCancel.
        switch (requestCode) {
        case REQUEST_GOOGLE_ACCOUNT_PICKER:
            if (resultCode == Activity.RESULT_OK) {
                onGoogleAccountSelected(data);
            }
            else {
                onCancel();
            }
            break;

        case REQUEST_GOOGLE_AUTH:
            if (resultCode == Activity.RESULT_OK) {
                onGoogleAuthResult(data);
            }
            else {
                onCancel();
            }
            break;

        default:
            onCancel();
            break;
        }
    }


    private void launchGoogleAccountPicker() {
        // When an account is already stored, the Google account with the same email is looked up
        // so the chooser can preselect it; otherwise nothing is preselected. The chooser is
        // limited to GOOGLE_ACCOUNT_TYPE and always prompts.
        Account account =
            Utils.getAccount(getAccountManager());

        if (account != null) {
            String email =
                Utils.getAccountEmail(getAccountManager(), account);

            account = Utils.getGoogleAccount(getAccountManager(), email);
        }

        Intent intent =
            AccountManager.newChooseAccountIntent(account, null,
                    new String[] { GOOGLE_ACCOUNT_TYPE }, true, null,
                    null, null, null);

        startActivityForResult(intent, REQUEST_GOOGLE_ACCOUNT_PICKER);
    }

    private void onGoogleAccountSelected(Intent data) {
        if (data != null) {
            mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        }

        if (TextUtils.isEmpty(mEmail)) {
            showTerminalErrorDialog();
        }
        else {
            showProgressDialog();

            // logoutUserOrFinish returns false only when no account is stored, and only then does
            // auth start right away. Otherwise auth waits for the logout reply, or the activity
            // has already finished.
            if (!logoutUserOrFinish()) {
                launchGoogleAuth();
            }
        }
    }

    private void launchGoogleAuth() {
        Intent intent = new Intent(this, GoogleAuthActivity.class);
        intent.putExtra(EXTRA_EMAIL, mEmail);
        intent.putExtra(EXTRA_TOKEN, mToken);
        intent.putExtra(EXTRA_SUPPRESS_UI, isSuppressedUiMode());
        startActivityForResult(intent, REQUEST_GOOGLE_AUTH);
    }


    private void onGoogleAuthResult(Intent data) {
        // Both values are replaced by the auth result and both must be non-empty, otherwise the
        // flow stops with a terminal error.
        mEmail = data != null ? data.getStringExtra(EXTRA_EMAIL) : null;
        mToken = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;

        if (TextUtils.isEmpty(mEmail) || TextUtils.isEmpty(mToken)) {
            showTerminalErrorDialog();
        }
        else {
            loginUser();
        }
    }

    private void loginUser() {
        Log.d(TAG, "request login user with email: " + Utils.obfuscate(mEmail));

        startWaitingForResponse();

        // Null profile and account info request a login of an existing user. A reply of
        // AccountNotFound leads to loginNewUser.
        getAccountWSClient().loginUser(
                mEmail,
                mToken,
                Utils.Provider.GOOGLE.toString(),
                null,
                null,
                false);
    }

    private void loginNewUser() {
        // A random password is checked with isPasswordValid before it is sent with a CREATE
        // action, the name from mName and the default locale as the language.
        String password = Utils.generateRandomPassword();

        if (!Utils.isPasswordValid(password)) {
            showTerminalErrorDialog();
        }
        else {
            Log.d(TAG, "request login new user with email: " + Utils.obfuscate(mEmail));

            startWaitingForResponse();

            getAccountWSClient().loginUser(
                    mEmail,
                    mToken,
                    Utils.Provider.GOOGLE.toString(),
                    MotoAccount.UserProfile.newBuilder()
                    .setUserName(mName)
                    .setLanguage(Locale.getDefault().toString())
                    .build(),
                    MotoAccount.AccountInfo.newBuilder()
                    .setPassword(password)
                    .setAction(MotoAccount.AccountInfo.Action.CREATE)
                    .build(),
                    false);
        }
    }

    private boolean logoutUserOrFinish() {
        Account account = Utils.getAccount(getAccountManager());
        if (account == null) {
            return false;
        }

        String email = Utils.getAccountEmail(getAccountManager(), account);
        if (!TextUtils.isEmpty(email) &&
            (email.equalsIgnoreCase(mEmail))) {
            onSuccess();
            return true;
        }

        Log.d(TAG, "request logout user");

        startWaitingForResponse();

        getAccountWSClient().logoutUser();

        return true;
    }


    @Override
    protected void onResponseReceive(Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "got response " + action);

        if ("com.motorola.blur.service.blur.accountsetup.newsession.resp".equals(action)) {
            NewUserSessionWS.Response r = new NewUserSessionWS.Response(intent);
            int code = r.getStatusCode();
            // Status 0 means the login succeeded.
            if (code == 0) {
                onSuccess();
            }
            else if (code == ErrorTranslator.ErrorCodes.InvalidCredsError.toValue()) {
                // Invalid credentials repeat Google auth, passing the current mToken along.
                launchGoogleAuth();
            }
            else if (code == ErrorTranslator.ErrorCodes.AccountNotFound.toValue()) {
                mName = r.getExtra();
                loginNewUser();
            }
            else {
                showErrorDialog(code, true);
            }
        }
        else if ("com.motorola.blur.service.blur.accountsetup.logout.resp".equals(action)) {
            UserLogoutWS.Response r = new UserLogoutWS.Response(intent);
            int code = r.getStatusCode();
            // After a successful logout, the flow continues with Google auth for the chosen email.
            if (code == 0) {
                launchGoogleAuth();
            }
            else {
                showErrorDialog(code, true);
            }
        }
    }

    @Override
    protected void onResponseTimeout() {
        Log.e(TAG, "service is not available at the moment");
        showErrorDialog(R.string.service_unavailable_title,
                getString(R.string.service_unavailable_text), true);
    }

    private void onSuccess() {
        // RESULT_OK is set only here, on a matching stored account or a successful login.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // back key is ignored in suppressed UI mode
        if (!isSuppressedUiMode()) {
            super.onBackPressed();
        }
    }

    private void showTerminalErrorDialog() {
        showErrorDialog(R.string.error_title,
                getString(R.string.error_try_again), true);
    }
}
