/*
 * Base class for the account screens. It gives subclasses account checks, a web-service client, a
 * wait for one reply with a one-minute timeout, and dialogs that are closed when the activity is
 * destroyed. A subclass registers its filter with enableResponseReceiver and calls
 * startWaitingForResponse when it sends a request. It then gets onResponseReceive or
 * onResponseTimeout, whichever comes first, because both paths clear mWaitingForResponse before
 * calling the hook. Replies that arrive while nothing is awaited are logged and dropped. Each
 * dialog shown through showTracked is kept in mDialogs, so onDestroy can dismiss any that are
 * still up.
 */
package com.motorola.ccc.sso.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the account activities: account checks, the account service's client and its replies
 * with a timeout, and the progress and error dialogs.
 */
public abstract class MotorolaAccountActivity extends Activity implements IMotorolaAccountSetup {

    /**
     * One minute, the delay startWaitingForResponse uses to arm mTimeout.
     */
    private static final long RESPONSE_TIMEOUT = DateUtils.MINUTE_IN_MILLIS;
    /**
     * Bundle key under which saveContentViewFocus stores the focused view's id.
     */
    private static final String KEY_FOCUSED_VIEW = "focusedView";

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * activity; it only ever carries mTimeout.
     */
    private final Handler mHandler = new Handler();
    /**
     * Every dialog passed to showTracked. The progress dialog leaves the list when it is
     * dismissed; the others stay until onDestroy clears the list.
     */
    private final List<Dialog> mDialogs = new ArrayList<Dialog>();
    /**
     * Set by enableResponseReceiver and unregistered in onDestroy; null while none is registered.
     */
    private BroadcastReceiver mResponseReceiver = null;
    /**
     * True from startWaitingForResponse until a reply or the timeout clears it. Whichever comes
     * first clears it, so the other one is ignored.
     */
    private boolean mWaitingForResponse = false;
    private boolean mSuppressedUiMode = false;
    private Dialog mProgressDialog = null;

    /**
     * Clears the flag before calling the hook, so a reply that arrives later is logged and dropped
     * and does not also reach onResponseReceive.
     */
    private final Runnable mTimeout = new Runnable() {
        public void run() {
            mWaitingForResponse = false;
            onResponseTimeout();
        }
    };

    /**
     * Tag used when a reply that was not awaited is logged.
     */
    protected abstract String logTag();

    protected AccountManager getAccountManager() {
        return AccountManager.get(this);
    }

    protected boolean accountExists() {
        return Utils.accountExists(getAccountManager());
    }

    protected boolean supportsGoogle() {
        return Utils.isProviderSupported(this, Provider.GOOGLE);
    }

    protected void makeSureServicesStarted() {
        BSUtils.startServices(this);
    }

    protected IUserAccountSetupWSClient getAccountWSClient() {
        return UserAccountSetupWSClientFactory.getClient(this);
    }

    /**
     * Replies that match the filter reach onResponseReceive only while a response is awaited.
     */
    protected void enableResponseReceiver(IntentFilter filter) {
        // The flag is checked when each broadcast is delivered, so the receiver can be registered
        // early: replies sent before startWaitingForResponse are dropped.
        mResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mWaitingForResponse) {
                    mWaitingForResponse = false;
                    // Cancels the pending timeout, so onResponseTimeout does not also run for this
                    // request.
                    mHandler.removeCallbacks(mTimeout);
                    onResponseReceive(intent);
                } else {
                    Log.d(logTag(), "dropped " + intent.getAction());
                }
            }
        };
        // Registered through BSUtils and unregistered the same way in onDestroy.
        BSUtils.registerReceiver(this, mResponseReceiver, filter);
    }

    protected void startWaitingForResponse() {
        mWaitingForResponse = true;
        // Removing the old timeout first restarts the full minute instead of keeping two. For
        // example, a second call 40 s after the first gets its timeout at 100 s, not at 60 s.
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, RESPONSE_TIMEOUT);
    }

    /**
     * Empty hook that runs after the flag is cleared and the timeout is cancelled; subclasses
     * override it.
     */
    protected void onResponseReceive(Intent intent) {
    }

    /**
     * Empty hook that runs after the flag is already cleared; subclasses override it.
     */
    protected void onResponseTimeout() {
    }

    protected void showProgressDialog() {
        // At most one progress dialog exists; a second call while one is showing does nothing.
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(this);
            mProgressDialog.setContentView(R.layout.progress_dialog);
            // It cannot be cancelled by the user. It closes only through dismissProgressDialog,
            // which showErrorDialog also calls, or through onDestroy.
            mProgressDialog.setCancelable(false);
            showTracked(mProgressDialog);
        }
    }

    protected void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Removed from the tracked list here, so onDestroy does not handle it again.
            mDialogs.remove(mProgressDialog);
            mProgressDialog = null;
        }
    }

    protected void showCustomDialog(AlertDialog.Builder builder) {
        showTracked(builder.create());
    }

    protected void showErrorDialog(int errorCode) {
        showErrorDialog(errorCode, false);
    }

    protected void showErrorDialog(int errorCode, boolean finish) {
        // Maps the numeric code to a message string; a code with no match gets the unknown-error
        // text.
        showErrorDialog(R.string.error_title, getString(getErrorMessageId(errorCode)), finish);
    }

    /**
     * With finish, closing the dialog ends the activity as cancelled.
     */
    protected void showErrorDialog(int titleId, String message, final boolean finish) {
        // Closes any progress dialog first, so the error is not left beneath a spinner that cannot
        // be dismissed.
        dismissProgressDialog();
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                // Skipped while the activity is already finishing, so closing the dialog during
                // teardown does not set the result and call finish again.
                if (finish && !isFinishing()) {
                    onCancel();
                }
            }
        });
        showTracked(dialog);
    }

    private void showTracked(Dialog dialog) {
        mDialogs.add(dialog);
        dialog.show();
    }

    /**
     * Linear search over every ErrorCodes value for the one whose toValue equals errorCode; no
     * match gives error_unknown.
     */
    private static int getErrorMessageId(int errorCode) {
        for (ErrorCodes code : ErrorCodes.values()) {
            if (code.toValue() == errorCode) {
                return getErrorMessageId(code);
            }
        }
        return R.string.error_unknown;
    }

    /**
     * Any ErrorCodes value without a case here falls to error_unknown.
     */
    private static int getErrorMessageId(ErrorCodes code) {
        switch (code) {
            case RestoreError: return R.string.error_restore;
            case AccountLocked: return R.string.error_account_locked;
            case NameFormatError: return R.string.error_name_format;
            case PasswordFormatError: return R.string.error_password_format;
            case AccountNameNotUnique: return R.string.error_account_name_must_be_unique;
            case AccountDisabled: return R.string.error_account_disabled;
            case InvalidCredsError: return R.string.error_invalid_credentials;
            case WrongPassword: return R.string.error_wrong_password;
            case WrongDevice: return R.string.error_wrong_device;
            case InternalServerError: return R.string.error_internal_server;
            case AccountNotFound: return R.string.error_account_not_found;
            case SocketTimeout: return R.string.error_socket_timeout;
            case ConnectTimeout: return R.string.error_connect_timeout;
            case PasswordMismatch: return R.string.error_password_mismatch;
            case SSLError: return R.string.error_ssl_error;
            case RadioDownError: return R.string.error_radio_down;
            case TooManyRequests: return R.string.error_too_many;
            case NoServerResponse: return R.string.error_no_server_response;
            case ServiceBusy: return R.string.error_service_busy;
            case CurrentPasswordMismatch: return R.string.error_current_password_mismatch;
            case TryAgain: return R.string.error_try_again;
            case Unauthorized: return R.string.error_unauthorized;
            case ServiceDataError: return R.string.error_service_data_error;
            case InvalidParams: return R.string.error_invalid_params;
            case AlreadyInitialized: return R.string.error_already_initialized;
            case InvalidVerificationCode: return R.string.error_invalid_verification_code;
            default: return R.string.error_unknown;
        }
    }

    /**
     * A plain flag that subclasses set and read; this class does nothing with it.
     */
    protected void setSuppressedUiMode(boolean suppressed) {
        mSuppressedUiMode = suppressed;
    }

    protected boolean isSuppressedUiMode() {
        return mSuppressedUiMode;
    }

    /**
     * Default cancel path, also run when an error dialog shown with finish set is dismissed.
     */
    protected void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Saves only the focused view's id, so focus can be found again in a newly inflated layout
     * that uses the same ids. With nothing focused, the bundle stays empty.
     */
    protected Bundle saveContentViewFocus() {
        Bundle state = new Bundle();
        View focused = getCurrentFocus();
        if (focused != null) {
            state.putInt(KEY_FOCUSED_VIEW, focused.getId());
        }
        return state;
    }

    protected void restoreContentViewFocus(Bundle state) {
        // A missing key gives View.NO_ID, for which findViewById returns null, so nothing gets
        // focus.
        View focused = findViewById(state.getInt(KEY_FOCUSED_VIEW, View.NO_ID));
        if (focused != null) {
            focused.requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the timeout first, so onResponseTimeout cannot run on a destroyed activity.
        mHandler.removeCallbacks(mTimeout);
        if (mResponseReceiver != null) {
            BSUtils.unregisterReceiver(this, mResponseReceiver);
            mResponseReceiver = null;
        }
        // Only dialogs still showing are dismissed. The list is then cleared and the progress
        // reference dropped, so later calls start fresh.
        for (Dialog dialog : mDialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        mDialogs.clear();
        mProgressDialog = null;
        super.onDestroy();
    }
}
