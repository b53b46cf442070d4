/*
 * Screen that shows the signed-in account's email in bold, lets the user open account selection,
 * and offers a menu action that removes the account through a logout web-service request. onCreate
 * registers for the logout response action and builds the view. onResume finishes if the account
 * is gone; otherwise it rebuilds the view only when the stored email has changed. Removal runs
 * from a confirmation dialog to a progress dialog, then startWaitingForResponse, then logoutUser,
 * and the outcome arrives in onResponseReceive or onResponseTimeout. mEmail caches the email the
 * current view was built from.
 */
package com.motorola.ccc.sso.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;

public class AccountDetailsActivity extends MotorolaAccountActivity implements View.OnClickListener {

    private static final String TAG = "MotorolaAccount.AccountDetails";

    private static final int MENU_REMOVE_ACCOUNT_ID = Menu.FIRST;

    private static final String ACTION_LOGOUT_RESPONSE = "com.motorola.blur.service.blur.accountsetup.logout.resp";

    /**
     * Starts as "" so the first onResume compare treats any non-empty stored email as a change and
     * rebuilds the view with it.
     */
    private String mEmail = "";

    @Override
    protected String logTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "started");

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOGOUT_RESPONSE);
        // Registers for the logout response action so that onResponseReceive is handed the reply
        // to a removal request.
        enableResponseReceiver(filter);

        // This first build runs while mEmail is still "", so the email shows as blank until
        // onResume pulls it and rebuilds.
        initContentView(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!accountExists()) {
            Log.d(TAG, "account doesn't exist, finishing");
            finish();
        } else {
            // Rebuilding only on a change keeps the current layout, and its focus, when the user
            // returns with the same email.
            if (pullAccountData()) {
                initContentView(null);
            }
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, but null against the initial "" counts as a
     * change. mEmail may then hold null, which getEmail maps back to "".
     */
    private boolean pullAccountData() {
        String email = Utils.getAccountEmail(this);

        boolean changed = !TextUtils.equals(mEmail, email);
        if (changed) {
            mEmail = email;

            Log.d(TAG, "email: " + Utils.obfuscate(mEmail));
        }

        return changed;
    }

    /**
     * Maps null or empty to "", so the placeholder replace and span arithmetic below never receive
     * null.
     */
    private String getEmail() {
        String email = "";

        if (!TextUtils.isEmpty(mEmail)) {
            email = mEmail;
        }

        return email;
    }

    private void initContentView(Bundle savedState) {
        setContentView(R.layout.account_details);

        String email = getEmail();

        String text = getString(R.string.account_details_text).replace("{0}", email);

        int start = text.indexOf(email);
        int end = start + email.length();
        SpannableString formatedText = new SpannableString(text);
        formatedText.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);

        TextView textView = findViewById(R.id.account_details_text);
        textView.setText(formatedText);

        Button button = findViewById(R.id.google_account_picker);
        button.setText(email);

        // Focus is restored only when a saved state is passed in, which happens only from
        // onConfigurationChanged.
        restoreContentViewState(savedState);
    }

    private Bundle saveContentViewState() {
        return saveContentViewFocus();
    }

    private void restoreContentViewState(Bundle state) {
        if (state != null) {
            restoreContentViewFocus(state);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Focus is saved from the old layout before initContentView calls setContentView and
        // replaces it, then reapplied to the new layout.
        initContentView(saveContentViewState());
    }

    public void onClick(View v) {
        if (v.getId() == R.id.google_account_picker) {
            // Starts selection without asking for a result. A changed email is picked up by the
            // pullAccountData check in onResume on return.
            Intent intent = new Intent(this, SelectAccountActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem removeAccount = menu.add(Menu.NONE, MENU_REMOVE_ACCOUNT_ID, Menu.NONE,
                getString(R.string.remove_account));
        removeAccount.setIcon(R.drawable.ic_menu_remove);
        removeAccount.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case MENU_REMOVE_ACCOUNT_ID:
                removeAccount();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The negative button only closes the dialog. The positive button shows progress and arms the
     * response wait before calling logoutUser, so both a reply and the timeout find a wait in
     * progress.
     */
    private void removeAccount() {
        showCustomDialog(new AlertDialog.Builder(this)
        .setTitle(getString(R.string.remove_account_title))
        .setMessage(getString(R.string.remove_account_text))
        .setPositiveButton(R.string.remove_account, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showProgressDialog();

                // send request
                Log.d(TAG, "request remove account");
                startWaitingForResponse();
                getAccountWSClient().logoutUser();
            }
        })
        .setNegativeButton(R.string.cancel, null));
    }

    @Override
    protected void onResponseReceive(Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "got response " + action);
        // The progress dialog is dismissed for any received action, before the action is checked.
        dismissProgressDialog();

        if (ACTION_LOGOUT_RESPONSE.equals(action)) {
            UserLogoutWS.Response response = new UserLogoutWS.Response(intent);
            int statusCode = response.getStatusCode();
            // Status 0 means the logout succeeded and closes the screen. Any other code is passed
            // to showErrorDialog.
            if (statusCode == 0) {
                finish();
            } else {
                showErrorDialog(statusCode);
            }
        }
    }

    @Override
    protected void onResponseTimeout() {
        Log.e(TAG, "service is not available at the moment");
        // No response came in time; a service-unavailable error is shown and the screen stays
        // open.
        showErrorDialog(R.string.service_unavailable_title,
                getString(R.string.service_unavailable_text), false);
    }
}
