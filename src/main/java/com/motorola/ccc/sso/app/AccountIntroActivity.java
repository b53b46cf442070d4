/*
 * Intro screen that leads to account selection and reports RESULT_OK to its caller once an account
 * has been created. The sign-in button starts SelectAccountActivity with REQUEST_ACCOUNT_CREATE,
 * and an OK result is passed up before the screen finishes. onResume calls onCancel whenever an
 * account already exists.
 */
package com.motorola.ccc.sso.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;

public class AccountIntroActivity extends MotorolaAccountActivity implements View.OnClickListener {

    private static final String TAG = "MotorolaAccount.AccountIntro";

    @Override
    protected String logTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "started");
        initContentView(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, so an account that already exists, or was created
        // elsewhere, closes the intro without any result from selection.
        if (Utils.accountExists(getAccountManager())) {
            onCancel();
        }
    }

    private void initContentView(Bundle savedState) {
        setContentView(R.layout.account_intro);

        TextView textView = findViewById(R.id.account_intro_text);
        textView.setText(getString(R.string.account_intro_text));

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
        // Focus is saved from the current layout before initContentView replaces it.
        initContentView(saveContentViewState());
    }

    public void onClick(View v) {
        if (v.getId() == R.id.signin_google) {
            Intent intent = new Intent(this, SelectAccountActivity.class);
            startActivityForResult(intent, REQUEST_ACCOUNT_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "got result=" + resultCode + ", request=" + requestCode);

        switch (requestCode) {
            case REQUEST_ACCOUNT_CREATE:
                // A result other than OK is ignored, which leaves the intro open for another
                // attempt.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
