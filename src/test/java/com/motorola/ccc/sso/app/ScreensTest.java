package com.motorola.ccc.sso.app;

import static com.motorola.ccc.sso.app.TestAccounts.EMAIL;
import static com.motorola.ccc.sso.app.TestAccounts.signUp;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5-7: settings screen, account details, sign in again. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void settingsShowsTheSignedUpEmail() {
        signUp(EMAIL);
        MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class,
                new Intent(IMotorolaAccountSetup.ACTION_SETTINGS)).setup().get();
        assertEquals(EMAIL, ((Button) activity.findViewById(R.id.google_account_picker)).getText().toString());
    }
}
