package com.motorola.ccc.sso.app;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: the phone's Google accounts, and accounts signed up through the sign-in stand-in. */
final class TestAccounts {

    static final String EMAIL = "a@gmail.com";
    static final String PASSWORD = "secret1";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AccountManager am() {
        return AccountManager.get(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A Google account on the phone; a null token leaves it without one. */
    static Account addGoogleAccount(String email, String token) {
        Account account = new Account(email, IMotorolaAccountSetup.GOOGLE_ACCOUNT_TYPE);
        shadowOf(am()).addAccount(account);
        if (token != null) {
            am().setAuthToken(account, IMotorolaAccountSetup.GOOGLE_AUTH_TOKEN_TYPE, token);
        }
        return account;
    }

    /** Signs the email up through the stand-in as a Google-backed account and delivers its replies. */
    static Account signUp(String email) {
        UserAccountSetupWSClientFactory.getClient(app()).loginUser(email, "gtoken", "GOOGLE", null,
                MotoAccount.AccountInfo.newBuilder().setPassword(PASSWORD)
                        .setAction(MotoAccount.AccountInfo.Action.CREATE).build(), false);
        idle();
        return MotorolaAccountUtility.Utils.getAccount(am());
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The account service's reply, handed to the receivers registered for it now. */
    static void reply(String action, int statusCode) {
        Intent reply = new Intent(action).putExtra(NewUserSessionWS.EXTRA_STATUS_CODE, statusCode);
        for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(reply)) {
            receiver.onReceive(app(), reply);
        }
    }

    private TestAccounts() {
    }
}
