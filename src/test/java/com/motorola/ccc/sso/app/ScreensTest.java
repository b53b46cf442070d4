/*
 * Robolectric tests for the settings, account-details and re-login screens, each run through its
 * real activity lifecycle. Accounts are prepared with the TestAccounts helpers. After an action
 * that sends a request, each test calls idle() so that queued work runs before the assertions.
 * Results are read back from view text, the options menu, and the shadow's record of started
 * activities, results and broadcasts. Menu item 1 is the unlink or remove action in every test,
 * and pickAndConfirm clicks it and accepts the alert it opens.
 */
package com.motorola.ccc.sso.app;

import static com.motorola.ccc.sso.app.TestAccounts.EMAIL;
import static com.motorola.ccc.sso.app.TestAccounts.am;
import static com.motorola.ccc.sso.app.TestAccounts.app;
import static com.motorola.ccc.sso.app.TestAccounts.dialogMessage;
import static com.motorola.ccc.sso.app.TestAccounts.idle;
import static com.motorola.ccc.sso.app.TestAccounts.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.List;

/** Jobs 5-7: settings screen, account details, sign in again. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Casts to TextView, so the id must name one. Converting to a string drops any spans.
     */
    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Joins the strings in argument order with no separator, building the expected settings
     * paragraph before its {0} placeholder is filled.
     */
    private static String settingsText(int... parts) {
        StringBuilder sb = new StringBuilder();
        for (int part : parts) {
            sb.append(app().getString(part));
        }
        return sb.toString();
    }

    private static MainSettingsActivity settings() {
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainSettingsActivity.class,
                new Intent(IMotorolaAccountSetup.ACTION_SETTINGS)).setup().get();
    }

    private static boolean unlinkEnabled(Activity activity) {
        // Item 1 is the unlink entry; the tests expect it to be enabled only while an account is
        // linked.
        return shadowOf(activity).getOptionsMenu().findItem(1).isEnabled();
    }

    /** Picks the menu item and confirms its dialog. */
    private static void pickAndConfirm(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        // Presses the positive button of the newest alert, so the menu click must have opened the
        // confirmation for the right dialog to be used.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    // Job 5: settings

    @Test
    public void settingsShowsTheLinkedAccount() {
        signUp(EMAIL);
        MainSettingsActivity activity = settings();
        assertEquals(EMAIL, text(activity, R.id.google_account_picker));
        // With an account and no extra packages, the text is the base part plus the web-portal
        // part, with {0} replaced by the change-id label.
        assertEquals(settingsText(R.string.main_settings_text, R.string.main_settings_text_web_portal)
                .replace("{0}", app().getString(R.string.main_settings_change_id_text)),
                text(activity, R.id.main_settings_text));
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(unlinkEnabled(activity));

        // Tapping the account field must open SelectAccountActivity.
        activity.findViewById(R.id.google_account_picker).performClick();
        assertEquals(SelectAccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsTextNamesTheInstalledApps() {
        // Installing these two packages adds their two paragraphs between the base and web-portal
        // parts. With no account, {0} takes the choose-id label.
        for (String name : new String[] {"com.motorola.targetnotif", "com.motorola.genie"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
        MainSettingsActivity activity = settings();
        assertEquals(settingsText(R.string.main_settings_text, R.string.main_settings_text_motorola_connect,
                R.string.main_settings_text_moto_care, R.string.main_settings_text_web_portal)
                .replace("{0}", app().getString(R.string.main_settings_choose_id_text)),
                text(activity, R.id.main_settings_text));
        // With no account, the field is empty and unlink is disabled.
        assertEquals("", text(activity, R.id.google_account_picker));
        assertFalse(unlinkEnabled(activity));
    }

    @Test
    public void unlinkLogsOutAndShowsTheChooseLabel() {
        signUp(EMAIL);
        MainSettingsActivity activity = settings();
        // Unlink is confirmed, and idle() lets the logout reply arrive before the screen is
        // checked.
        pickAndConfirm(activity, 1);
        idle();
        assertNull(Utils.getAccount(am()));
        assertEquals("", text(activity, R.id.google_account_picker));
        assertTrue(text(activity, R.id.main_settings_text)
                .contains(app().getString(R.string.main_settings_choose_id_text)));
        assertFalse(unlinkEnabled(activity));
    }

    @Test
    public void unlinkErrorReplyShowsItsMessage() {
        Account account = signUp(EMAIL);
        MainSettingsActivity activity = settings();
        // Removing the account from AccountManager after the screen has loaded makes the unlink
        // reply carry the account-not-found error, which is shown as its message.
        am().removeAccountExplicitly(account);
        pickAndConfirm(activity, 1);
        idle();
        assertEquals(app().getString(R.string.error_account_not_found), dialogMessage());
    }

    @Test
    public void unlinkWithoutReplyTimesOut() {
        signUp(EMAIL);
        MainSettingsActivity activity = settings();
        // With every receiver cleared, no reply can reach the screen, so only the timeout can end
        // the wait.
        shadowOf(app()).clearRegisteredReceivers();
        pickAndConfirm(activity, 1);
        // 61 s is one second past the one-minute response timeout, so mTimeout fires and the
        // service-unavailable dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(app().getString(R.string.service_unavailable_text), dialogMessage());
    }

    @Test
    public void accountBroadcastsRedrawOnlyWhileInFront() {
        // Built and resumed before any account exists, so the later signUp must redraw the field
        // while the screen is in front.
        ActivityController<MainSettingsActivity> controller = Robolectric.buildActivity(
                MainSettingsActivity.class).setup();
        signUp(EMAIL);
        assertEquals(EMAIL, text(controller.get(), R.id.google_account_picker));

        // While paused, a logout leaves the shown email unchanged. Resuming redraws the screen
        // from the current state and clears it.
        controller.pause();
        UserAccountSetupWSClientFactory.getClient(app()).logoutUser();
        idle();
        assertEquals(EMAIL, text(controller.get(), R.id.google_account_picker));
        controller.resume();
        assertEquals("", text(controller.get(), R.id.google_account_picker));
    }

    // Job 6: account details

    @Test
    public void detailsShowTheEmailInBoldAndRemoveTheAccount() {
        signUp(EMAIL);
        AccountDetailsActivity activity = Robolectric.buildActivity(AccountDetailsActivity.class,
                new Intent(IMotorolaAccountSetup.ACTION_EDIT_ACCOUNT)).setup().get();
        // The details text must be Spanned. Its first StyleSpan is expected to be bold and to
        // cover exactly the email.
        Spanned details = (Spanned) ((TextView) activity.findViewById(R.id.account_details_text)).getText();
        StyleSpan bold = details.getSpans(0, details.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(EMAIL, details.subSequence(details.getSpanStart(bold), details.getSpanEnd(bold)).toString());
        assertEquals(EMAIL, text(activity, R.id.google_account_picker));
        activity.findViewById(R.id.google_account_picker).performClick();
        assertEquals(SelectAccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Confirming removal deletes the account, and the screen finishes after the reply.
        pickAndConfirm(activity, 1);
        idle();
        assertNull(Utils.getAccount(am()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailsRemoveErrorReplyShowsItsMessage() {
        Account account = signUp(EMAIL);
        AccountDetailsActivity activity = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
        // The account disappears before removal, so the error reply shows its message and the
        // screen stays open.
        am().removeAccountExplicitly(account);
        pickAndConfirm(activity, 1);
        idle();
        assertEquals(app().getString(R.string.error_account_not_found), dialogMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void detailsWithoutAnAccountFinish() {
        // Without an account, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(AccountDetailsActivity.class).setup().get().isFinishing());
    }

    @Test
    public void detailsKeepTheFocusedViewOnConfigurationChange() {
        signUp(EMAIL);
        // Leaving touch mode lets a view hold focus without being touched.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        ActivityController<AccountDetailsActivity> controller = Robolectric.buildActivity(
                AccountDetailsActivity.class).setup();
        View before = controller.get().findViewById(R.id.google_account_picker);
        shadowOf(controller.get()).setCurrentFocus(before);
        Configuration landscape = new Configuration(app().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, so the view object differs. Its focus
        // must come back through the saved id.
        controller.configurationChange(landscape);
        View after = controller.get().findViewById(R.id.google_account_picker);
        assertTrue(after != before);
        assertTrue(after.isFocused());
    }

    // Job 7: sign in again

    @Test
    public void reLoginAuthorisesAgainAndRequestsValidation() {
        signUp(EMAIL);
        ReLoginAccountActivity activity = Robolectric.buildActivity(ReLoginAccountActivity.class).setup().get();
        // Setup immediately starts GoogleAuthActivity for a result, with request code 2 and the
        // account's email.
        IntentForResult auth =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, auth.requestCode);
        assertEquals(GoogleAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
        assertEquals(EMAIL, auth.intent.getStringExtra("email"));

        // An OK result finishes the screen, and the last broadcast must be a validation request.
        shadowOf(activity).receiveResult(auth.intent, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals(IMotorolaAccountSetup.ACTION_ACCOUNT_VALIDATION_REQUESTED, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void reLoginCancelsWhenSignedInOrWithoutAnAccount() {
        // The first case has no account; the second has an account that already holds a Google
        // token. Both end the screen, and the second reports RESULT_CANCELED.
        assertTrue(Robolectric.buildActivity(ReLoginAccountActivity.class).setup().get().isFinishing());
        Account account = signUp(EMAIL);
        Utils.setAccountGoogleAuthToken(am(), account, "gtoken");
        ReLoginAccountActivity activity = Robolectric.buildActivity(ReLoginAccountActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
