/*
 * Serves a content provider whose only working entry point is call(). One method returns a single
 * password or user-data value of the account that Utils.getAccount finds; the other decides
 * whether a Google-backed account is still signed in. Validation checks the Google token first and
 * passes it on to the Moto token step. Each step reuses a cached token unless it is missing or
 * expired; otherwise it refreshes the token over the network and stores the result back on the
 * account. Google tokens come from one worker thread that takes a single request at a time through
 * a shared lock. Moto tokens come from a one-off broadcast receiver, waited on for up to a minute,
 * and the outcome sets or clears a sign-in error notification and may broadcast a login-changed
 * intent.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils.Provider;

import java.io.IOException;

public class MotorolaAccountApi extends ContentProvider implements IMotorolaAccountSetup {

    protected static final String AUTHORITY = "com.motorola.ccc.sso.MotorolaAccountApi";
    protected static final Uri CONTENT_URI = AccountHelper.CONTENT_URI;

    protected static final String METHOD_GET_ACCOUNT_DATA = "getAccountData";
    protected static final String METHOD_VALIDATE_ACCOUNT_AUTH_STATE = "validateAccountAuthState";

    private static final int AUTH_ERROR_NOTIFICATION_ID = 201;

    /**
     * One minute in milliseconds (60000), narrowed to int; it bounds both the wait for the Google
     * worker thread and the wait for the Moto login response.
     */
    private static final int AUTH_TIMEOUT = (int) DateUtils.MINUTE_IN_MILLIS;
    /**
     * Total attempts made when fetching a Google token throws IOException; after the third failure
     * the check is postponed until the network returns.
     */
    private static final int AUTH_TRY_COUNT = 3;

    private static final boolean DEBUG = false;

    /**
     * Set in onCreate and used by every other method; the worker thread is started there once and
     * is never stopped.
     */
    private Context mContext = null;
    private AccountManager mAm = null;
    private GoogleAuthThread mGoogleAuthThread = null;

    // dispatches the supported methods by name
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Log.d(SSO_TAG, method + " called");
        Bundle result = null;
        // Any other method name returns null.
        if (METHOD_GET_ACCOUNT_DATA.equals(method)) {
            result = getAccountData(arg);
        } else if (METHOD_VALIDATE_ACCOUNT_AUTH_STATE.equals(method)) {
            result = validateAccountAuthState();
        }
        return result;
    }

    private Bundle getAccountData(String key) {
        Bundle result = null;
        Account account = Utils.getAccount(mAm);
        if (account == null) {
            Log.d(SSO_TAG,
                    "found no account matching accountType " + AccountHelper.MOTOID_USER_CREDS_TYPE);
        } else {
            // The password key reads the account password, and every other key reads user data.
            String data = AccountHelper.MOTOID_USER_CREDS_PASSWORD.equals(key) ?
                    mAm.getPassword(account) : mAm.getUserData(account, key);
            // A missing or empty value gives null, the same result as having no account.
            if (TextUtils.isEmpty(data)) {
                Log.w(SSO_TAG, "found no account data associated with key " + key);
            } else {
                result = new Bundle();
                result.putString(key, data);
            }
        }
        return result;
    }

    /**
     * Synchronized, so validations run one at a time; every path puts EXTRA_AUTHENTICATED in the
     * result.
     */
    private synchronized Bundle validateAccountAuthState() {
        Bundle result = new Bundle();
        Account account = Utils.getAccount(mAm);
        // Without an account, or with a non-Google one, there is nothing to watch. The result is
        // true whenever an account exists, for example a non-Google provider.
        if (account == null || Utils.getAccountProvider(mAm, account) != Provider.GOOGLE) {
            GoogleAccountWatcherService.setEnabled(mContext, false);
            cancelNotification();
            result.putBoolean(EXTRA_AUTHENTICATED, account != null);
        } else {
            String email = Utils.getAccountEmail(mAm, account);
            Account gaccount = Utils.getGoogleAccount(mAm, email);
            // The linked Google account is gone, so removal is started and the account is reported
            // as not authenticated.
            if (gaccount == null) {
                Log.d(SSO_TAG, "google account was removed");
                AccountRemovalService.activate(mContext);
                result.putBoolean(EXTRA_AUTHENTICATED, false);
            } else {
                AuthState googAuthState = getGoogleAuthState(account, gaccount);
                // A postponed check reports false but leaves the notification and broadcast alone,
                // because the watcher service retries once connectivity returns.
                if (googAuthState.networkNeeded) {
                    result.putBoolean(EXTRA_AUTHENTICATED, false);
                } else {
                    AuthState motoAuthState = getMotoAuthState(account, email,
                            googAuthState.token);
                    if (motoAuthState.networkNeeded) {
                        result.putBoolean(EXTRA_AUTHENTICATED, false);
                    } else {
                        // Both tokens are needed; the Moto step returns no token when the Google
                        // token is missing.
                        boolean authenticated = googAuthState.token != null &&
                                motoAuthState.token != null;
                        if (authenticated) {
                            cancelNotification();
                        } else if (googAuthState.notifyUser || motoAuthState.notifyUser) {
                            showNotification();
                        }
                        result.putBoolean(EXTRA_AUTHENTICATED, authenticated);
                        if (googAuthState.notifyChanged || motoAuthState.notifyChanged) {
                            notifyAccountLoginChanged(authenticated);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Decides between three cases: no cached token (fetch), a valid cached token (use it), or an
     * expired one (refresh).
     */
    private AuthState getGoogleAuthState(Account account, Account gaccount) {
        AuthState authState = new AuthState();
        String googAuthToken = Utils.getAccountGoogleAuthToken(mAm, account);
        boolean isCachedGoogAuthTokenAvailable = !TextUtils.isEmpty(googAuthToken);
        boolean canRefreshGoogAuthToken = true;
        if (!isCachedGoogAuthTokenAvailable) {
            Log.d(SSO_TAG, "request new google auth token");
        } else if (!isGoogleAuthTokenExpired(account)) {
            Log.d(SSO_TAG, "google auth token is valid");
            authState.token = googAuthToken;
            canRefreshGoogAuthToken = false;
        } else {
            Log.d(SSO_TAG, "refresh expired google auth token");
        }
        if (canRefreshGoogAuthToken) {
            if (!Utils.isNetworkConnected(mContext)) {
                Log.d(SSO_TAG, "no connection, postpone");
                GoogleAccountWatcherService.startWaitingForNetwork(mContext);
                authState.networkNeeded = true;
            } else {
                String refreshedGoogAuthToken = null;
                boolean notify = true;
                // IOException is retried at once; on the third failure (retryCount 2) the check
                // waits for the network. AbortedException stops without notifying the user.
                for (int retryCount = 0; retryCount < AUTH_TRY_COUNT; retryCount++) {
                    try {
                        refreshedGoogAuthToken = mGoogleAuthThread.getToken(gaccount, googAuthToken);
                        // A successful call, even one returning null, ends any earlier wait for
                        // the network.
                        GoogleAccountWatcherService.stopWaitingForNetwork(mContext);
                        break;
                    } catch (IOException e) {
                        boolean lastTry = retryCount == AUTH_TRY_COUNT - 1;
                        if (!lastTry) {
                            Log.d(SSO_TAG, "I/O problem, retry now");
                        } else {
                            Log.w(SSO_TAG, "I/O problem, will retry when get connection back");
                            GoogleAccountWatcherService.startWaitingForNetwork(mContext);
                            authState.networkNeeded = true;
                            break;
                        }
                    } catch (AbortedException e) {
                        Log.w(SSO_TAG, e.getMessage());
                        GoogleAccountWatcherService.stopWaitingForNetwork(mContext);
                        notify = false;
                        break;
                    }
                }
                // Token bookkeeping is skipped when the check was postponed for the network.
                if (!authState.networkNeeded) {
                    boolean isRefreshedGoogAuthTokenAvailable = !TextUtils.isEmpty(refreshedGoogAuthToken);
                    if (isRefreshedGoogAuthTokenAvailable) {
                        Log.d(SSO_TAG, "google auth token refreshed");
                        Utils.setAccountGoogleAuthToken(mAm, account, refreshedGoogAuthToken);
                        Utils.setAccountGoogleAuthTokenExpirationTime(mAm, account, getNewExpirationTime());
                        authState.token = refreshedGoogAuthToken;
                        // A change is broadcast only when there was no cached token before;
                        // refreshing an expired token stays silent.
                        authState.notifyChanged = !isCachedGoogAuthTokenAvailable;
                    } else {
                        Log.d(SSO_TAG, "google auth token refresh failed");
                        authState.notifyUser = notify;
                        // Clearing the stale token and setting its expiry to 0 makes the next
                        // check treat it as missing.
                        if (isCachedGoogAuthTokenAvailable) {
                            Utils.setAccountGoogleAuthToken(mAm, account, null);
                            Utils.setAccountGoogleAuthTokenExpirationTime(mAm, account, 0L);
                            authState.notifyChanged = true;
                        }
                    }
                }
            }
        }
        return authState;
    }

    /**
     * Expiry is measured on the elapsed-realtime clock; for example, now 1,000,000 ms plus a
     * 3,600,000 ms interval gives 4,600,000.
     */
    private long getNewExpirationTime() {
        long now = SystemClock.elapsedRealtime();
        long vInt = Utils.getGoogleTokenValidityInterval(mContext);
        return now + vInt;
    }

    private boolean isGoogleAuthTokenExpired(Account account) {
        long now = SystemClock.elapsedRealtime();
        long expTime = Utils.getAccountGoogleAuthTokenExpirationTime(mAm, account);
        // A stored expiry of 0 counts as expired once the clock is past zero.
        return now > expTime;
    }

    private AuthState getMotoAuthState(Account account, String email, String googleAuthToken) {
        AuthState authState = new AuthState();
        // Without an email or Google token no Moto login is attempted; the empty state yields no
        // token and no flags.
        if (TextUtils.isEmpty(email) ||
                TextUtils.isEmpty(googleAuthToken)) {
            return authState;
        }
        boolean canRefreshMotoAuthToken = true;
        String motoAuthToken = Utils.getAccountAuthToken(mAm, account);
        boolean isCachedMotoAuthTokenAvailable = !TextUtils.isEmpty(motoAuthToken);
        if (!isCachedMotoAuthTokenAvailable) {
            Log.d(SSO_TAG, "request new moto auth token");
        } else if (!Utils.isAccountAuthTokenExpired(mAm, account)) {
            Log.d(SSO_TAG, "moto auth token is valid");
            authState.token = motoAuthToken;
            canRefreshMotoAuthToken = false;
        } else {
            Log.d(SSO_TAG, "refresh expired moto auth token");
        }
        if (canRefreshMotoAuthToken) {
            if (!Utils.isNetworkConnected(mContext)) {
                Log.d(SSO_TAG, "no connection, postpone");
                GoogleAccountWatcherService.startWaitingForNetwork(mContext);
                authState.networkNeeded = true;
            } else {
                // Blocks for up to AUTH_TIMEOUT waiting for the login response broadcast.
                motoAuthToken = refreshMotoAuthToken(email, googleAuthToken);
                isCachedMotoAuthTokenAvailable = !TextUtils.isEmpty(motoAuthToken);
                if (isCachedMotoAuthTokenAvailable) {
                    Log.d(SSO_TAG, "moto auth token refreshed");
                    // Unlike the Google step, every successful Moto refresh sets notifyChanged,
                    // and a failure sets no notifyUser.
                    Utils.setAccountAuthTokenExpired(mAm, account, false);
                    authState.token = motoAuthToken;
                    authState.notifyChanged = true;
                } else {
                    Log.d(SSO_TAG, "moto auth token refresh failed");
                }
            }
        }
        return authState;
    }

    private void notifyAccountLoginChanged(boolean authenticated) {
        Log.d(SSO_TAG, "notify clients account authenticated: " + authenticated);
        Intent intent = new Intent(ACTION_ACCOUNT_LOGIN_CHANGED);
        intent.putExtra(EXTRA_AUTHENTICATED, authenticated);
        BSUtils.sendBroadcast(mContext, intent);
    }

    /**
     * Tapping the notification opens ReLoginAccountActivity; the fixed ID means a repeat replaces
     * the existing notification, and cancelNotification removes it.
     */
    private void showNotification() {
        Intent intent = new Intent(mContext, ReLoginAccountActivity.class);
        Notification notification = new Notification.Builder(mContext).
                setContentTitle(mContext.getResources().getString(R.string.account_signin_error_notification_title)).
                setContentText(mContext.getResources().getString(R.string.account_signin_error_notification_text)).
                setContentIntent(PendingIntent.getActivity(mContext, 0,
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)).
                setSmallIcon(R.drawable.ic_settings_sso).
                setAutoCancel(true).build();
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).
                notify(AUTH_ERROR_NOTIFICATION_ID, notification);
    }

    private void cancelNotification() {
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).
                cancel(AUTH_ERROR_NOTIFICATION_ID);
    }

    /**
     * Sends a login request with the Google token and waits on a private lock for the matching
     * response broadcast; it returns the user token, or null on a non-zero status, timeout or
     * interrupt.
     */
    private String refreshMotoAuthToken(String email, String googleAuthToken) {
        final Object lock = new Object();
        // the receiver hands the received token back through toString()
        BroadcastReceiver receiver = new BroadcastReceiver() {
            private String mToken = null;
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (lock) {
                    // Only a status code of 0 yields a token; the lock is notified in every case,
                    // so the waiter wakes even on failure.
                    if ("com.motorola.blur.service.blur.accountsetup.newsession.resp".equals(intent.getAction())) {
                        NewUserSessionWS.Response resp = new NewUserSessionWS.Response(intent);
                        int statusCode = resp.getStatusCode();
                        if (statusCode == 0) {
                            mToken = resp.getUserToken();
                        }
                    }
                    lock.notify();
                }
            }
            @Override
            public String toString() {
                return mToken;
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.resp");
        // The receiver is registered before the request is sent, so an early response is not lost.
        BSUtils.registerReceiver(mContext, receiver, filter);

        // The lock is held from sending the request until wait() releases it. An early onReceive
        // therefore blocks until the waiter is ready, and its notify cannot be missed.
        synchronized (lock) {
            try {
                UserAccountSetupWSClientFactory.getClient(mContext)
                        .loginUser(email, googleAuthToken, Provider.GOOGLE.toString(), null, null,
                        false);
                lock.wait(AUTH_TIMEOUT);
            } catch (InterruptedException e) {
                // NOP
            }
        }
        // The receiver is unregistered even after a timeout; any later response finds no receiver.
        BSUtils.unregisterReceiver(mContext, receiver);
        return receiver.toString();
    }

    @Override
    public boolean onCreate() {
        mContext = getContext();
        mAm = AccountManager.get(mContext);
        mGoogleAuthThread = new GoogleAuthThread();
        mGoogleAuthThread.start();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Thrown by getToken when an earlier request is still running or no result arrives within
     * AUTH_TIMEOUT; callers treat it as a non-retryable failure that shows no notification.
     */
    public class AbortedException extends Exception {

        public AbortedException(String message) {
            super(message);
        }
    }

    // fetches google auth tokens on its own thread, one request at a time
    private class GoogleAuthThread extends Thread {
        private final Object mLock = new Object();
        private final Request mRequest = new Request();
        private final Result mResult = new Result();

        private GoogleAuthThread() {
            super("GoogleAuthThread");
        }

        @Override
        public void run() {
            // Loops forever: waits for a request, takes it under the lock, fetches outside the
            // lock, then publishes the result under the lock again.
            while (true) {
                String newToken = null;
                IOException exception = null;
                Account account;
                String oldToken;
                synchronized (mLock) {
                    while (!mRequest.isReady) {
                        try {
                            // inProgress is false only while idle, which lets getToken reject
                            // requests while a fetch is running.
                            mResult.inProgress = false;
                            mLock.wait();
                        } catch (InterruptedException e) {
                            // NOP
                        }
                    }
                    account = mRequest.account;
                    oldToken = mRequest.oldToken;
                    // The request is consumed and cleared so it is never fetched twice; startTime
                    // feeds the abort message.
                    mRequest.account = null;
                    mRequest.oldToken = null;
                    mRequest.isReady = false;
                    mResult.inProgress = true;
                    mResult.isReady = false;
                    mResult.startTime = SystemClock.elapsedRealtime();
                }
                try {
                    // The fetch runs outside the lock so a caller in getToken can give up after
                    // its timeout without blocking on this call.
                    newToken = Utils.getGoogleAccountAuthTokenExt(mAm, account, oldToken);
                } catch (IOException e) {
                    exception = e;
                }
                synchronized (mLock) {
                    mResult.newToken = newToken;
                    mResult.exception = exception;
                    mResult.isReady = true;
                    // Wakes the caller waiting in getToken; if that caller has already timed out,
                    // the result is left unread.
                    mLock.notify();
                }
            }
        }

        /**
         * Hands one request to the worker and waits up to AUTH_TIMEOUT for its result, rethrowing
         * the worker's IOException. A null account returns null without any request.
         */
        public String getToken(Account account, String oldToken) throws IOException, AbortedException {
            String newToken = null;
            if (account != null) {
                synchronized (mLock) {
                    // A fetch left running by an earlier timed-out call blocks new requests; for
                    // example, after a 60,000 ms timeout the next call is aborted until the worker
                    // goes idle.
                    if (mResult.inProgress) {
                        long spentTime = SystemClock.elapsedRealtime() - mResult.startTime;
                        throw new AbortedException("previous google auth request is still in progress for " +
                                spentTime + " ms");
                    }
                    mRequest.account = account;
                    mRequest.oldToken = oldToken;
                    mRequest.isReady = true;
                    mLock.notify();
                    try {
                        mLock.wait(AUTH_TIMEOUT);
                    } catch (InterruptedException e) {
                        // NOP
                    }
                    if (mResult.isReady) {
                        if (mResult.exception != null) {
                            throw mResult.exception;
                        } else {
                            newToken = mResult.newToken;
                        }
                    } else {
                        throw new AbortedException("didn't get google auth result within timeout");
                    }
                }
            }
            return newToken;
        }

        /**
         * Request and Result fields are read and written only while holding mLock.
         */
        private class Request {
            private boolean isReady = false;
            private Account account = null;
            private String oldToken = null;
        }
        private class Result {
            private boolean inProgress = false;
            private boolean isReady = false;
            private String newToken = null;
            private IOException exception = null;
            private long startTime = 0L;
        }
    }

    /**
     * Holds a step's outcome: a token (null if none was obtained), notifyUser for the error
     * notification, notifyChanged for the broadcast, and networkNeeded when the check is
     * postponed.
     */
    private class AuthState {
        String token = null;
        boolean notifyUser = false;
        boolean notifyChanged = false;
        boolean networkNeeded = false;
    }
}
