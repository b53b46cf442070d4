/*
 * Settings screen that shows the linked account email and lets the user pick another account or
 * unlink the current one. onCreate registers, through the base class, for the logout response, and
 * separately for account added and removed broadcasts, then builds the view. onResume and those
 * broadcasts call updateContentView, which rebuilds the layout only when the stored email differs
 * from mEmail. Unlinking asks for confirmation, shows progress, starts waiting for a response and
 * sends a logout request. onResponseReceive or onResponseTimeout then handles the outcome. The
 * broadcast receiver is unregistered in onDestroy.
 */
package com.motorola.ccc.sso.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;

public class MainSettingsActivity extends MotorolaAccountActivity implements View.OnClickListener {
    private static final String TAG = "MotorolaAccount.MainSettings";

    private static final int MENU_UNLINK_ID = 1;

    /**
     * Set in onResume and cleared in onPause. UpdateReceiver refreshes only while this is true,
     * and onResume refreshes anyway, so a change made while paused still appears.
     */
    private boolean mIsInForeground = false;

    private UpdateReceiver mUpdateReceiver = null;

    // current account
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
        // The logout response action; onResponseReceive checks for this same string.
        filter.addAction("com.motorola.blur.service.blur.accountsetup.logout.resp");

        enableResponseReceiver(filter);

        mUpdateReceiver = new UpdateReceiver();

        filter = new IntentFilter();
        filter.addAction(IMotorolaAccountSetup.ACTION_ACCOUNT_ADDED);
        filter.addAction(IMotorolaAccountSetup.ACTION_ACCOUNT_REMOVED);

        BSUtils.registerReceiver(this, mUpdateReceiver, filter);

        // Built with the empty starting email, so the screen shows the unlinked wording until
        // onResume pulls the real email.
        initContentView();

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsInForeground = true;

        updateContentView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsInForeground = false;
    }

    /**
     * Returns true only when the stored email changed. Example: mEmail "" and stored "a@b" gives
     * mEmail "a@b" and true; the next call with the same email gives false, so no rebuild. A null
     * email differs from "" and is stored, but isAccountLinked still reports false.
     */
    private boolean pullAccountData() {
        String email = MotorolaAccountUtility.Utils.getAccountEmail(this);

        // update email if it has been changed
        boolean modified = false;
        if (!TextUtils.equals(mEmail, email)) {
            mEmail = email;
            modified = true;
        }

        // log only changes to avoid flooding
        if (modified) {
            Log.d(TAG, "email: " + MotorolaAccountUtility.Utils.obfuscate(mEmail));
        }

        return modified;
    }

    private boolean isAccountLinked() {
        return !TextUtils.isEmpty(mEmail);
    }

    private void updateContentView() {
        // Skipping the rebuild when nothing changed avoids re-inflating the layout on every
        // resume.
        if (pullAccountData()) {
            initContentView();
        }
    }

    private void initContentView() {
        setContentView(R.layout.main_settings);

        TextView text = findViewById(R.id.main_settings_text);

        //Updating labels for account setting screen based on the installation of given packages
        StringBuilder textAddition = new StringBuilder(getString(R.string.main_settings_text));
        // Optional paragraphs are appended in a fixed order, each only when its package is
        // installed.
        if (checkMotorolaConnect()) {
            textAddition.append(getString(R.string.main_settings_text_motorola_connect));
        }

        if (checkMotoCare()) {
            textAddition.append(getString(R.string.main_settings_text_moto_care));
        }

        // The web-portal text always comes last. Any {0} in the assembled text then becomes the
        // change-id wording when an account is linked, or the choose-id wording otherwise.
        textAddition.append(getString(R.string.main_settings_text_web_portal));

        //Updating label to change/choose account id
        text.setText((textAddition.toString().replace("{0}",
                isAccountLinked() ? getString(R.string.main_settings_change_id_text)
                        : getString(R.string.main_settings_choose_id_text))));

        Button picker = findViewById(R.id.google_account_picker);
        // The button shows the email, or stays blank when nothing is linked. invalidateOptionsMenu
        // then re-runs onPrepareOptionsMenu, so the unlink item follows the new state.
        picker.setText(mEmail);

        // update the UI with menu items
        invalidateOptionsMenu();
    }

    /**
     * Any installed version counts as present; only NameNotFoundException marks the package as
     * absent.
     */
    private boolean checkMotorolaConnect() {
        boolean isMotorolaConnectInstalled = true;
        try {
            getPackageManager().getPackageInfo("com.motorola.targetnotif", 0);
        } catch (PackageManager.NameNotFoundException e) {
            //Motorola Connect application not present
            isMotorolaConnectInstalled = false;
            Log.i(TAG, " checkMotorolaConnect() Motorola Connect application not present " + e);
        }
        return isMotorolaConnectInstalled;
    }

    private boolean checkMotoCare() {
        boolean isMotoCareInstalled = true;
        try {
            getPackageManager().getPackageInfo("com.motorola.genie", 0);
        } catch (PackageManager.NameNotFoundException e) {
            //Moto Care application not present
            isMotoCareInstalled = false;
            Log.i(TAG, " checkMotoCare() Moto Care application not present " + e);
        }
        return isMotoCareInstalled;
    }

    @Override
    public boolean onNavigateUp() {
        this.finish();

        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the account picker button is handled; clicks from any other view are ignored.
        switch (v.getId()) {
        case R.id.google_account_picker:
            Intent settings = new Intent(this, SelectAccountActivity.class);

            startActivity(settings);
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_UNLINK_ID, Menu.NONE, getString(R.string.unlink_account))
                .setIcon(R.drawable.ic_menu_remove)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(MENU_UNLINK_ID);
        if (item != null) {
            // Unlink is disabled when there is no linked email.
            item.setEnabled(isAccountLinked());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        switch (itemId) {
        case MENU_UNLINK_ID:
            unlinkAccount();
            break;
        default:
            // Items other than unlink, for example home, go to the base class and return its
            // answer.
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    private void unlinkAccount() {
        showCustomDialog(new AlertDialog.Builder(this)
                .setTitle(getString(R.string.unlink_account_title))
                .setMessage(getString(R.string.unlink_account_text))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Progress is shown and the response wait starts before logoutUser sends
                        // the request; the reply arrives in onResponseReceive.
                        showProgressDialog();

                        Log.d(TAG, "request logout user");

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

        // The progress dialog is dismissed for any response action, not only the logout one.
        dismissProgressDialog();

        if ("com.motorola.blur.service.blur.accountsetup.logout.resp".equals(action)) {
            UserLogoutWS.Response response = new UserLogoutWS.Response(intent);

            int errorCode = response.getStatusCode();
            // Status 0 means success: the view is refreshed from the stored email, which then
            // reflects the logout. Any other code is shown as an error dialog.
            if (errorCode == 0) {
                updateContentView();
            } else {
                showErrorDialog(errorCode);
            }
        }
    }

    @Override
    protected void onResponseTimeout() {
        Log.e(TAG, "service is not available at the moment");

        showErrorDialog(R.string.service_unavailable_title, getString(R.string.service_unavailable_text), false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check and reset keep the receiver from being unregistered twice.
        if (mUpdateReceiver != null) {
            BSUtils.unregisterReceiver(this, mUpdateReceiver);
            mUpdateReceiver = null;
        }
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "got " + action);

            // Only account added or removed events trigger a refresh, and only while the screen is
            // in the foreground.
            if ((IMotorolaAccountSetup.ACTION_ACCOUNT_ADDED.equals(action)
                    || IMotorolaAccountSetup.ACTION_ACCOUNT_REMOVED.equals(action))
                    && mIsInForeground) {
                updateContentView();
            }
        }
    }

}
