/*
 * Static helpers that read account data through a content provider's call interface and look up a
 * single account by type through AccountManager. getAccountPassword and getAccountData accept only
 * MOTOID_USER_CREDS_TYPE and then delegate to getUserData, which calls the provider's
 * getAccountData method and reads the answer from the returned Bundle. getAccount returns an
 * account only when exactly one of the given type exists, and accountExists is built on it.
 * validateAccountAuthState asks the provider for the auth state and reads back a boolean. No state
 * is held, and a null resolver, manager or context yields null or false.
 */
package com.motorola.blur.service.blur.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class AccountHelper {

    private static final String TAG = "AccountHelper";
    public static final String AUTHORITY = "com.motorola.ccc.sso.MotorolaAccountApi";
    public static final String METHOD_GET_ACCOUNT_DATA = "getAccountData";
    public static final String METHOD_VALIDATE_ACCOUNT_AUTH_STATE = "validateAccountAuthState";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /*
     * MOTOBLUR SSO keys
     */
    public static final String MOTOID_USER_CREDS_NAME = "Motorola";
    /**
     * Built from the package prefix, a dot and the lowercased name, giving
     * "com.motorola.blur.service.bsutils.motorola"; getAccountData compares the requested type
     * against exactly this string.
     */
    public static final String MOTOID_USER_CREDS_TYPE = "com.motorola.blur.service.bsutils" + "." +
            MOTOID_USER_CREDS_NAME.toLowerCase();
    public static final String MOTOID_USER_CREDS_PROVIDER = "com.motorola.blur.service.bsutils" + ".MOTOID_USER_CREDS_PROVIDER";
    public static final String MOTOID_USER_CREDS_EMAIL = "com.motorola.blur.service.bsutils" + ".MOTOID_USER_CREDS_EMAIL";
    public static final String MOTOID_USER_CREDS_PASSWORD = "com.motorola.blur.service.bsutils" + ".MOTOID_USER_CREDS_PASSWORD";
    public static final String MOTOID_USER_ACCOUNT_USERNAME = "com.motorola.blur.service.bsutils" + ".MOTOID_USER_ACCOUNT_USERNAME";
    public static final String MOTOID_USER_ACCOUNT_ID = "com.motorola.blur.service.bsutils" + ".MOTOID_USER_ACCOUNT_ID";
    public static final String MOTOID_USER_ACCOUNT_TOKEN = "com.motorola.blur.service.bsutils" + ".MOTOID_USER_ACCOUNT_TOKEN";
    public static final String MOTOID_USER_ACCOUNT_TOKEN_EXPIRED = "com.motorola.blur.service.bsutils" + ".MOTOID_USER_ACCOUNT_TOKEN_EXPIRED";
    public static final String MOTOID_USER_VERIFIED_STATUS = "com.motorola.blur.service.bsutils" + ".MOTOID_USER_VERIFIED_STATUS";
    public static final String MOTOID_SERVER_HOSTNAME = "com.motorola.blur.service.bsutils" + ".MOTOID_SERVER_HOSTNAME";
    public static final String MOTOID_ACCOUNT_VERSION = "com.motorola.blur.service.bsutils" + ".MOTOID_ACCOUNT_VERSION";
    public static final String MOTOID_GOOGLE_ACCESS_TOKEN = "com.motorola.blur.service.bsutils" + ".MOTOID_GOOGLE_ACCESS_TOKEN";
    public static final String MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME = "com.motorola.blur.service.bsutils" + ".MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME";

    public static final String ACTION_ADD_ACCOUNT = "com.motorola.ccc.sso.action.ADD_ACCOUNT";
    public static final String ACTION_SETTINGS = "com.motorola.ccc.sso.action.SETTINGS";

    public static final String ACTION_ACCOUNT_LOGIN_CHANGED = "com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED";
    public static final String ACTION_ACCOUNT_ADDED = "com.motorola.ccc.sso.action.ACCOUNT_ADDED";
    public static final String ACTION_ACCOUNT_UPDATED = "com.motorola.ccc.sso.action.ACCOUNT_UPDATED";
    public static final String ACTION_ACCOUNT_REMOVED = "com.motorola.ccc.sso.action.ACCOUNT_REMOVED";
    public static final String ACTION_ACCOUNT_VALIDATION_REQUESTED = "com.motorola.ccc.sso.action.ACCOUNT_VALIDATION_REQUESTED";

    public static final String EXTRA_AUTHENTICATED = "authenticated";
    public static final String EXTRA_GOOGLE_ID = "googleId";
    public static final String EXTRA_SUPPRESS_UI = "suppressUI";

    /**
     * The key is passed as the call's argument and is also the Bundle key read back, so the
     * provider must return the value under that same key. A null resolver, a null Bundle or a
     * missing key all yield null, because Bundle.getString returns null for an absent key.
     */
    public static String getUserData(ContentResolver resolver, String key) {
        String value = null;
        if (resolver != null) {
            Bundle result = resolver.call(CONTENT_URI, METHOD_GET_ACCOUNT_DATA, key, null);
            if (result != null) {
                value = result.getString(key);
            }
        }
        return value;
    }

    public static String getAccountPassword(ContentResolver resolver, String accountType) {
        return getAccountData(resolver, MOTOID_USER_CREDS_PASSWORD, accountType);
    }

    /**
     * Only the one supported type reaches the provider. Any other type, including null, is logged
     * and gives null without a provider call.
     */
    public static String getAccountData(ContentResolver resolver, String key, String accountType) {
        String result = null;
        if (MOTOID_USER_CREDS_TYPE.equals(accountType)) {
            result = getUserData(resolver, key);
        } else {
            Log.w(TAG, "accountType" + accountType + " is not supported");
        }
        return result;
    }

    /**
     * Zero matching accounts gives null silently, and two or more give null with an error log.
     * Callers therefore see duplicates and absence the same way, and only the log tells them
     * apart.
     */
    public static Account getAccount(AccountManager am, String accountType) {
        Account account = null;
        if (am != null) {
            Account[] accounts = am.getAccountsByType(accountType);

            if (accounts.length == 1) {
                account = accounts[0];
            } else if (accounts.length > 1) {
                Log.e(TAG, "there are more then one account exist of this type");
            }
        }
        return account;
    }

    /**
     * True only when getAccount finds exactly one account, so duplicates count as not existing.
     */
    public static boolean accountExists(AccountManager am, String accountType) {
        return (getAccount(am, accountType) != null);
    }

    /**
     * The provider is called with no argument and no extras. getBoolean defaults to false for an
     * absent key, so a null context, a null Bundle or a missing key all count as unauthenticated.
     */
    public static boolean validateAccountAuthState(Context context) {
        boolean authenticated = false;
        if (context != null) {
            Bundle result = context.getContentResolver().call(CONTENT_URI,
                    METHOD_VALIDATE_ACCOUNT_AUTH_STATE, null, null);
            if (result != null) {
                authenticated = result.getBoolean(EXTRA_AUTHENTICATED);
            }
        }
        return authenticated;
    }
}
