/*
 * Shared constants for the account-setup components: the package name and log tag, the Google
 * account and token types, intent extra keys, action strings for the account screens and account
 * events, and request codes for startActivityForResult. Other classes read these values directly,
 * so changing a string changes what they send and match.
 */
package com.motorola.ccc.sso.app;

/**
 * Client interface for Motorola account setup
 */
public interface IMotorolaAccountSetup {
    public static final String PACKAGE_NAME = "com.motorola.ccc.sso.app";
    public static final String SSO_TAG = "MotorolaAccount";

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * Asks for an OAuth2 token with a single scope; GoogleAuthActivity passes it to getAuthToken.
     */
    public static final String GOOGLE_AUTH_TOKEN_TYPE = "oauth2:https://www.google.com/m8/feeds/";

    /**
     * GoogleAuthActivity reads email, token and suppressUI from its launching intent, and returns
     * email and token in its result.
     */
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_GOOGLE_ID = "googleId";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SUPPRESS_UI = "suppressUI";
    public static final String EXTRA_AUTHENTICATED = "authenticated";

    // Add account activity
    static final String ACTION_ADD_ACCOUNT = "com.motorola.ccc.sso.action.ADD_ACCOUNT";

    // Edit account activity
    static final String ACTION_EDIT_ACCOUNT = "com.motorola.ccc.sso.action.EDIT_ACCOUNT";

    // Remove account activity
    static final String ACTION_REMOVE_ACCOUNT = "com.motorola.ccc.sso.action.REMOVE_ACCOUNT";

    // Moto account setting activity
    static final String ACTION_SETTINGS = "com.motorola.ccc.sso.action.SETTINGS";

    // account events
    static final String ACTION_ACCOUNT_ADDED = "com.motorola.ccc.sso.action.ACCOUNT_ADDED";
    static final String ACTION_ACCOUNT_REMOVED = "com.motorola.ccc.sso.action.ACCOUNT_REMOVED";
    static final String ACTION_ACCOUNT_UPDATED = "com.motorola.ccc.sso.action.ACCOUNT_UPDATED";
    /**
     * One of the actions for which GoogleAccountWatcherService re-runs account validation.
     */
    static final String ACTION_ACCOUNT_VALIDATION_REQUESTED = "com.motorola.ccc.sso.action.ACCOUNT_VALIDATION_REQUESTED";
    static final String ACTION_ACCOUNT_LOGIN_CHANGED = "com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED";

    /**
     * The codes are distinct so that onActivityResult can tell results apart; GoogleAuthActivity
     * handles only REQUEST_GOOGLE_AUTH and finishes on any other code.
     */
    static final int REQUEST_ACCOUNT_CREATE = 0;
    static final int REQUEST_GOOGLE_ACCOUNT_PICKER = 1;
    static final int REQUEST_GOOGLE_AUTH = 2;
}
