/*
 * Robolectric tests for the sign-in screens, each run alone: a test starts one activity, reads the
 * next activity it started for a result through its shadow, and feeds a chosen result back with
 * receiveResult instead of running the whole chain. Account state lives in Robolectric's
 * AccountManager and is arranged through TestAccounts, and idle() drains the main looper so posted
 * work and reply broadcasts arrive before the asserts. Accounts, settings and network state must
 * be set before start, because setup runs onCreate and onResume, where the activities choose their
 * path. Dialog and view texts are compared with the app's own string resources.
 */
package com.motorola.ccc.sso.app;

import static com.motorola.ccc.sso.app.TestAccounts.EMAIL;
import static com.motorola.ccc.sso.app.TestAccounts.addGoogleAccount;
import static com.motorola.ccc.sso.app.TestAccounts.am;
import static com.motorola.ccc.sso.app.TestAccounts.app;
import static com.motorola.ccc.sso.app.TestAccounts.dialogMessage;
import static com.motorola.ccc.sso.app.TestAccounts.idle;
import static com.motorola.ccc.sso.app.TestAccounts.reply;
import static com.motorola.ccc.sso.app.TestAccounts.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

/** Jobs 1-4: add the account, intro screen, choose a Google account and sign in, Google authorisation. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * setup() runs create, start, postCreate, resume and visible, so any decision made in onCreate
     * or onResume has already happened when the activity is returned.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Takes the next start-for-result off the shadow's queue, so two calls give two successive
     * starts; it gives null when nothing more was started.
     */
    private static IntentForResult next(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Reads strings from the test application, so expected texts match what the activities put
     * into views and dialogs.
     */
    private static String text(int id) {
        return app().getString(id);
    }

    /**
     * Shapes a result like AccountManager's token bundle, with account name and token, for
     * answering the Google interaction screen.
     */
    private static Intent authResult(String email, String token) {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
                .putExtra(AccountManager.KEY_AUTHTOKEN, token);
    }

    /** An AccountManager request whose answer, an error code or a result, lands in the given array. */
    private static AccountAuthenticatorResponse response(final Object[] answer) {
        // Default gives the binder methods empty bodies, so only the two answers are caught;
        // answer[0] ends up holding a boxed error code after onError or the Bundle after onResult,
        // whichever came last.
        return new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Default() {
            @Override
            public void onError(int code, String message) {
                answer[0] = code;
            }

            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }
        });
    }

    // Job 1: add the account

    @Test
    public void addAccountGoesToSelectionWithTheLaunchExtrasAndPassesItsResultBack() {
        // The suppressUI extra must reach SelectAccountActivity unchanged, which is started with
        // request code 0.
        CreateAccountActivity activity = start(CreateAccountActivity.class,
                new Intent(IMotorolaAccountSetup.ACTION_ADD_ACCOUNT).putExtra("suppressUI", true));
        IntentForResult select = next(activity);
        assertEquals(SelectAccountActivity.class.getName(), select.intent.getComponent().getClassName());
        assertEquals(0, select.requestCode);
        assertTrue(select.intent.getBooleanExtra("suppressUI", false));

        // An OK result with null data is enough for the activity to finish and pass OK back to its
        // own caller.
        shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void addAccountFromAccountManagerShowsTheIntroAndAnswersCancelled() {
        // answer starts as null, so the assert can tell whether the AccountManager request was
        // answered at all.
        Object[] answer = {null};
        CreateAccountActivity activity = start(CreateAccountActivity.class, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response(answer)));
        // With an authenticator response in the launch intent, the intro screen comes first
        // instead of selection.
        IntentForResult intro = next(activity);
        assertEquals(AccountIntroActivity.class.getName(), intro.intent.getComponent().getClassName());

        shadowOf(activity).receiveResult(intro.intent, Activity.RESULT_CANCELED, null);
        // onError stored the code as a boxed Integer, so assertEquals compares it as an object
        // with the boxed constant.
        assertEquals(AccountManager.ERROR_CODE_CANCELED, answer[0]);
    }

    @Test
    public void addAccountFromAccountManagerAnswersTheNewAccountOnSuccess() {
        Object[] answer = {null};
        CreateAccountActivity activity = start(CreateAccountActivity.class, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response(answer)));
        IntentForResult intro = next(activity);
        // The account is created before the intro result is fed back, so the activity finds it
        // when it builds its success bundle.
        signUp(EMAIL);

        shadowOf(activity).receiveResult(intro.intent, Activity.RESULT_OK, null);
        assertEquals(EMAIL, ((Bundle) answer[0]).getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void addAccountWhenOneExists() {
        signUp(EMAIL);
        // A plain launch with an account already present finishes at once; a launch from
        // AccountManager shows the already-exists dialog instead.
        assertTrue(start(CreateAccountActivity.class, new Intent()).isFinishing());

        start(CreateAccountActivity.class, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response(new Object[1])));
        assertEquals(text(R.string.account_already_exists_text), dialogMessage());
    }

    @Test
    public void addAccountWithoutGoogleSupport() {
        // BSSettings reads this key from Settings.Global and falls back to "MOTOID,GOOGLE"; a list
        // without GOOGLE makes the activity refuse with the service-unavailable dialog.
        Settings.Global.putString(app().getContentResolver(), "UserIdentityProviders", "MOTOID");
        start(CreateAccountActivity.class, new Intent());
        assertEquals(text(R.string.service_unavailable_text), dialogMessage());
    }

    // Job 2: intro

    @Test
    public void introSendsToSelectionAndPassesSuccessBack() {
        AccountIntroActivity activity = start(AccountIntroActivity.class, new Intent());
        assertEquals(text(R.string.account_intro_text),
                ((TextView) activity.findViewById(R.id.account_intro_text)).getText().toString());
        // Clicking the Google button starts selection with request code 0.
        activity.findViewById(R.id.signin_google).performClick();
        IntentForResult select = next(activity);
        assertEquals(SelectAccountActivity.class.getName(), select.intent.getComponent().getClassName());
        assertEquals(0, select.requestCode);

        // A cancelled selection keeps the intro open for another try; only RESULT_OK finishes it
        // and passes OK back.
        shadowOf(activity).receiveResult(select.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void introClosesOnResumeOnceAnAccountExists() {
        signUp(EMAIL);
        // setup() runs onResume, so an account created beforehand closes the intro immediately.
        assertTrue(start(AccountIntroActivity.class, new Intent()).isFinishing());
    }

    // Job 3: choose a Google account and sign in

    @Test
    public void chooseAGoogleAccountAndSignUp() {
        // The cached token "gtoken" lets GoogleAuthActivity answer without a user interaction.
        addGoogleAccount(EMAIL, "gtoken");
        SelectAccountActivity activity = start(SelectAccountActivity.class, new Intent());
        IntentForResult chooser = next(activity);
        // Request code 1 is the Google account chooser; its answer carries the chosen name.
        assertEquals(1, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));

        IntentForResult auth = next(activity);
        assertEquals(2, auth.requestCode);
        // GoogleAuthActivity is run separately with the same intent, and its result intent is then
        // handed back to the selection screen.
        GoogleAuthActivity authActivity = start(GoogleAuthActivity.class, auth.intent);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(authActivity).getResultCode());
        shadowOf(activity).receiveResult(auth.intent, Activity.RESULT_OK,
                shadowOf(authActivity).getResultIntent());
        // This idle delivers the sign-in reply, after which the account exists.
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Account account = Utils.getAccount(am());
        assertEquals(EMAIL, account.name);
        assertEquals(Utils.Provider.GOOGLE, Utils.getAccountProvider(am(), account));
        // The test pins the stored password of the new Motorola account at 20 characters, with
        // GOOGLE recorded as its provider.
        assertEquals(20, am().getPassword(account).length());
    }

    @Test
    public void preselectedAccountThatIsSignedInFinishes() {
        signUp(EMAIL);
        // googleId names the account to use; when it is the one already signed in, the activity
        // finishes with OK and skips Google auth.
        SelectAccountActivity activity = start(SelectAccountActivity.class,
                new Intent().putExtra("googleId", EMAIL));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anotherAccountIsLoggedOutBeforeGoogleAuth() {
        signUp("b@gmail.com");
        SelectAccountActivity activity = start(SelectAccountActivity.class,
                new Intent().putExtra("googleId", EMAIL));
        // The other account is already gone right after setup, before Google auth runs for the
        // preselected email.
        assertNull(Utils.getAccount(am()));
        IntentForResult auth = next(activity);
        assertEquals(GoogleAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
        assertEquals(EMAIL, auth.intent.getStringExtra("email"));
    }

    @Test
    public void chooserWithoutANameShowsTryAgain() {
        SelectAccountActivity activity = start(SelectAccountActivity.class, new Intent());
        // With no Google account on the phone, the first start is the chooser; an OK answer
        // without an account name gives the try-again dialog.
        shadowOf(activity).receiveResult(next(activity).intent, Activity.RESULT_OK, new Intent());
        assertEquals(text(R.string.error_try_again), dialogMessage());
    }

    /** Signs in with a preselected email and answers Google auth; the login request is then out. */
    private static SelectAccountActivity signInUntilLogin() {
        // With googleId set, the first start is Google auth, and answering it with email and token
        // sends the login request, whose reply receivers stay registered until reply() is called.
        SelectAccountActivity activity = start(SelectAccountActivity.class,
                new Intent().putExtra("googleId", EMAIL));
        shadowOf(activity).receiveResult(next(activity).intent, Activity.RESULT_OK,
                new Intent().putExtra("email", EMAIL).putExtra("token", "gtoken"));
        return activity;
    }

    @Test
    public void invalidCredentialsRunGoogleAuthAgain() {
        SelectAccountActivity activity = signInUntilLogin();
        // An invalid-credentials status brings back Google auth carrying the stale token, which
        // googleAuthReturnsTheTokenAfterInvalidatingTheOldOne shows is invalidated when it matches
        // the cache.
        reply(NewUserSessionWS.ACTION_RESPONSE, ErrorCodes.InvalidCredsError.toValue());
        IntentForResult auth = next(activity);
        assertEquals(GoogleAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
        assertEquals("gtoken", auth.intent.getStringExtra("token"));
        idle(); // the stand-in's own reply comes while nothing is awaited, and is dropped
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherErrorReplyShowsItsMessage() {
        signInUntilLogin();
        // toValue is ordinal + 1, and this status maps to the account-locked dialog.
        reply(NewUserSessionWS.ACTION_RESPONSE, ErrorCodes.AccountLocked.toValue());
        assertEquals(text(R.string.error_account_locked), dialogMessage());
    }

    @Test
    public void noReplyTimesOut() {
        SelectAccountActivity activity = start(SelectAccountActivity.class,
                new Intent().putExtra("googleId", EMAIL));
        // Receivers registered so far are dropped before the login request, so no reply reaches
        // the activity and only its delayed timeout can end the wait.
        shadowOf(app()).clearRegisteredReceivers();
        shadowOf(activity).receiveResult(next(activity).intent, Activity.RESULT_OK,
                new Intent().putExtra("email", EMAIL).putExtra("token", "gtoken"));
        // 61 seconds of main-looper time runs the activity's timeout, which shows the
        // service-unavailable dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(text(R.string.service_unavailable_text), dialogMessage());
    }

    @Test
    public void backKeyIsIgnoredInSuppressedUiMode() {
        SelectAccountActivity activity = start(SelectAccountActivity.class,
                new Intent().putExtra("suppressUI", true));
        // In suppressed-UI mode back is swallowed, so the flow cannot be left half done.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    // Job 4: Google authorisation

    private static GoogleAuthActivity authorise(String token) {
        // The token passed in is the one a caller already had; idle runs the AccountManager
        // callbacks posted to the main looper.
        GoogleAuthActivity activity = start(GoogleAuthActivity.class,
                new Intent().putExtra("email", EMAIL).putExtra("token", token));
        idle();
        return activity;
    }

    @Test
    public void googleAuthReturnsTheTokenAfterInvalidatingTheOldOne() {
        Account google = addGoogleAccount(EMAIL, "gtoken");
        // The given "old" differs from the cached "gtoken", so the cached token comes back with
        // the email.
        GoogleAuthActivity activity = authorise("old");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(EMAIL, shadowOf(activity).getResultIntent().getStringExtra("email"));
        assertEquals("gtoken", shadowOf(activity).getResultIntent().getStringExtra("token"));

        // Passing the cached token itself leaves the cache empty afterwards, so the activity
        // invalidates the token it was given before asking again.
        authorise("gtoken");
        assertNull(am().peekAuthToken(google, IMotorolaAccountSetup.GOOGLE_AUTH_TOKEN_TYPE));
    }

    @Test
    public void googleAuthWithoutTheAccountShowsTryAgain() {
        // No Google account was added, which gives the try-again dialog.
        authorise(null);
        assertEquals(text(R.string.error_try_again), dialogMessage());
    }

    @Test
    public void googleAuthWithoutNetworkShowsRadioDown() {
        addGoogleAccount(EMAIL, "gtoken");
        // The account exists here, so the radio-down dialog comes from the missing network, not
        // from a missing account.
        shadowOf((ConnectivityManager) app().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        authorise(null);
        assertEquals(text(R.string.error_radio_down), dialogMessage());
    }

    @Test
    public void googleAuthStartsTheUserInteractionAndTakesItsToken() {
        // No cached token plus a registered authenticator makes the token request need a user
        // interaction, which is started with request code 2.
        addGoogleAccount(EMAIL, null);
        shadowOf(am()).addAuthenticator(IMotorolaAccountSetup.GOOGLE_ACCOUNT_TYPE);
        GoogleAuthActivity activity = authorise(null);
        IntentForResult interaction = next(activity);
        assertEquals(2, interaction.requestCode);

        // The token in the interaction's result is the one passed back to the caller.
        shadowOf(activity).receiveResult(interaction.intent, Activity.RESULT_OK, authResult(EMAIL, "fresh"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("fresh", shadowOf(activity).getResultIntent().getStringExtra("token"));
    }

    @Test
    public void googleAuthBackedOutIsCancelled() {
        addGoogleAccount(EMAIL, null);
        shadowOf(am()).addAuthenticator(IMotorolaAccountSetup.GOOGLE_ACCOUNT_TYPE);
        GoogleAuthActivity activity = authorise(null);
        // Backing out of the interaction finishes the activity with RESULT_CANCELED.
        shadowOf(activity).receiveResult(next(activity).intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
