/*
 * Robolectric tests for the account data that other apps read through AccountHelper, sign-in
 * validation, the watcher service and its receivers, account removal, and removal started by a
 * push notification. Robolectric only records startService calls, so deliver() acts as the system.
 * It takes each recorded start, builds and starts that service, and drains the background loopers,
 * repeating until no start is left. validate() calls the provider on a separate thread and keeps
 * idling the main looper meanwhile, so the replies that call waits for can be delivered. Results
 * are read from component enabled state, recorded broadcasts, AccountManager and the notifications
 * table.
 */
package com.motorola.ccc.sso.app;

import static com.motorola.ccc.sso.app.TestAccounts.EMAIL;
import static com.motorola.ccc.sso.app.TestAccounts.PASSWORD;
import static com.motorola.ccc.sso.app.TestAccounts.addGoogleAccount;
import static com.motorola.ccc.sso.app.TestAccounts.am;
import static com.motorola.ccc.sso.app.TestAccounts.app;
import static com.motorola.ccc.sso.app.TestAccounts.idle;
import static com.motorola.ccc.sso.app.TestAccounts.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;
import com.motorola.ccc.notification.NotificationsContent;
import com.motorola.ccc.notification.NotificationsProvider;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.FutureTask;

/** Jobs 8-12: account data, sign-in validation, Google account watcher, removal, removal by push. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The connectivity action that both receivers and the removal service react to; the tests mark
     * a regained connection with its boolean extra set to true.
     */
    private static final String CONNECTIVITY = "com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY";

    private static ContentResolver resolver() {
        return app().getContentResolver();
    }

    /** Sets the active network, null for none, and gives the one before. */
    private static NetworkInfo setNetwork(NetworkInfo network) {
        // Replaces the shadow's active network and returns the previous one, so a test can restore
        // it.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(network);
        return before;
    }

    /**
     * True only for an explicit ENABLED setting. COMPONENT_ENABLED_STATE_DEFAULT counts as false
     * here, even when the manifest enables the component.
     */
    private static boolean enabled(Class<?> component) {
        return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), component))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Scans the recorded broadcasts from the end, so the newest one with the action is returned;
     * null if none was sent.
     */
    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** Calls the provider from another thread, as apps do, while the main looper delivers replies. */
    private static boolean validate() throws Exception {
        // If the provider call throws, get() rethrows it wrapped in an ExecutionException;
        // otherwise it returns the result.
        FutureTask<Boolean> task = new FutureTask<>(() -> AccountHelper.validateAccountAuthState(app()));
        new Thread(task).start();
        // Idles the main looper every 5 ms until the background call finishes.
        while (!task.isDone()) {
            idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    /** Delivers pending broadcasts and runs each service that a receiver started, until none is left. */
    private static void deliver() {
        // Delivers pending broadcasts first, so receivers can record service starts.
        idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            // Only two service types are expected; any intent not addressed to
            // AccountRemovalService is built as GoogleAccountWatcherService.
            Class<? extends MotorolaAccountService> type =
                    intent.getComponent().getClassName().equals(AccountRemovalService.class.getName())
                            ? AccountRemovalService.class : GoogleAccountWatcherService.class;
            // One onStartCommand call with start id 1, as the system would make for a single
            // start.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // Drains every looper except the main one, including a service's own worker looper, so
            // the handling finishes. The idle() in the loop header then delivers whatever that
            // work broadcast, which may record further starts.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    // Job 8: account data for other apps

    @Test
    public void accountDataReachesOtherApps() {
        signUp(EMAIL);
        // Email and password are readable through the resolver. The username key is not set, and a
        // request for another account type gives null.
        assertEquals(EMAIL, AccountHelper.getUserData(resolver(), AccountHelper.MOTOID_USER_CREDS_EMAIL));
        assertEquals(PASSWORD, AccountHelper.getAccountPassword(resolver(), AccountHelper.MOTOID_USER_CREDS_TYPE));
        assertNull(AccountHelper.getUserData(resolver(), AccountHelper.MOTOID_USER_ACCOUNT_USERNAME));
        assertNull(AccountHelper.getAccountData(resolver(), AccountHelper.MOTOID_USER_CREDS_EMAIL, "com.google"));
    }

    @Test
    public void twoAccountsOfTheTypeGiveNoAccount() {
        signUp(EMAIL);
        // A second account of the same type makes the lookup ambiguous, so both AccountHelper
        // calls give null.
        am().addAccountExplicitly(new Account("b@gmail.com", AccountHelper.MOTOID_USER_CREDS_TYPE), null, null);
        assertNull(AccountHelper.getAccount(am(), AccountHelper.MOTOID_USER_CREDS_TYPE));
        assertNull(AccountHelper.getUserData(resolver(), AccountHelper.MOTOID_USER_CREDS_EMAIL));
    }

    // Job 9: validate the sign-in

    @Test
    public void validationRefreshesBothTokens() throws Exception {
        Account account = signUp(EMAIL);
        addGoogleAccount(EMAIL, "gtoken");
        String oldToken = Utils.getAccountAuthToken(am(), account);
        // Marking the token expired forces validation to fetch a new one, which the assertions
        // compare with oldToken.
        Utils.setAccountAuthTokenExpired(am(), account, true);

        assertTrue(validate());
        assertEquals("gtoken", Utils.getAccountGoogleAuthToken(am(), account));
        // The new Google token's expiry must lie ahead on the elapsed-realtime clock.
        assertTrue(Utils.getAccountGoogleAuthTokenExpirationTime(am(), account) > SystemClock.elapsedRealtime());
        assertNotEquals(oldToken, Utils.getAccountAuthToken(am(), account));
        assertFalse(Utils.isAccountAuthTokenExpired(am(), account));
        assertTrue(lastBroadcast(IMotorolaAccountSetup.ACTION_ACCOUNT_LOGIN_CHANGED)
                .getBooleanExtra(IMotorolaAccountSetup.EXTRA_AUTHENTICATED, false));
    }

    @Test
    public void validationWithoutAGoogleTokenNotifiesTheUser() throws Exception {
        signUp(EMAIL);
        // With a null Google token, validation fails and notification 201 is posted, whose intent
        // opens ReLoginAccountActivity.
        addGoogleAccount(EMAIL, null);
        assertFalse(validate());
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(201);
        assertEquals(ReLoginAccountActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void validationWithoutNetworkWaitsForIt() throws Exception {
        signUp(EMAIL);
        addGoogleAccount(EMAIL, "gtoken");
        // With no active network, validation fails and the watcher records that it is waiting for
        // one.
        setNetwork(null);
        assertFalse(validate());
        assertTrue(GoogleAccountWatcherService.isWaitingForNetwork(app()));
    }

    @Test
    public void validationWithTheGoogleAccountGoneStartsRemoval() throws Exception {
        signUp(EMAIL);
        // With no matching Google account, validation fails, the removal service is enabled and a
        // remove request is broadcast.
        assertFalse(validate());
        assertTrue(enabled(AccountRemovalService.class));
        assertTrue(lastBroadcast(IMotorolaAccountSetup.ACTION_REMOVE_ACCOUNT) != null);
    }

    @Test
    public void validationOfAnAccountNotBackedByGoogleSwitchesTheWatcherOff() throws Exception {
        GoogleAccountWatcherService.setEnabled(app(), true);
        // The account comes from loginUser with these arguments instead of signUp. Validation
        // succeeds and switches both watcher components off.
        UserAccountSetupWSClientFactory.getClient(app()).loginUser(EMAIL, "token", "MOTOID", null,
                MotoAccount.AccountInfo.newBuilder().setAction(MotoAccount.AccountInfo.Action.CREATE).build(),
                false);
        idle();
        assertTrue(validate());
        assertFalse(enabled(GoogleAccountWatcherService.class));
        assertFalse(enabled(GoogleAccountWatcherReceiver.class));
    }

    // Job 10: Google account watcher

    @Test
    public void googleBackedAccountSwitchesTheWatcherOn() {
        signUp(EMAIL);
        // An account created by signUp turns on all three watcher components.
        assertTrue(enabled(GoogleAccountWatcherService.class));
        assertTrue(enabled(GoogleAccountWatcherReceiver.class));
        assertTrue(enabled(GoogleAccountWatcherSystemReceiver.class));
    }

    @Test
    public void bootForcesTokenExpiryAndAccountChangesRevalidate() {
        Account account = signUp(EMAIL);
        addGoogleAccount(EMAIL, "gtoken");
        // A non-zero expiry that the boot broadcast must reset to 0.
        Utils.setAccountGoogleAuthTokenExpirationTime(am(), account, 12345L);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        deliver();
        assertEquals(0L, (long) Utils.getAccountGoogleAuthTokenExpirationTime(am(), account));

        // An account change runs validation, which stores the Google token again.
        app().sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        deliver();
        assertEquals("gtoken", Utils.getAccountGoogleAuthToken(am(), account));

        assertTrue(watcherStartedBy(new Intent(IMotorolaAccountSetup.ACTION_ACCOUNT_VALIDATION_REQUESTED)));
    }

    @Test
    public void theWakeLockIsHeldUntilTheLastStartedIntentIsHandled() {
        ServiceController<GoogleAccountWatcherService> service =
                Robolectric.buildService(GoogleAccountWatcherService.class).create();
        // Reads the service's looper by field name. Pausing it lets the two queued starts run one
        // at a time.
        ShadowLooper looper = shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper"));
        looper.pause();
        service.startCommand(0, 1).startCommand(0, 2);
        looper.runOneTask();
        // With one of two starts handled, the wake lock is still held; draining the second
        // releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        looper.idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void connectivityIsHandedOnOnlyWhileWaitingForTheNetwork() {
        Intent connected = new Intent(CONNECTIVITY).putExtra("com.motorola.blur.service.blur.pm.connectivity", true);
        // While not waiting, even a connected broadcast is dropped by the receiver.
        assertFalse(watcherStartedBy(connected));
        GoogleAccountWatcherService.startWaitingForNetwork(app());
        // While waiting, a broadcast without the true extra is still dropped.
        assertFalse(watcherStartedBy(new Intent(CONNECTIVITY)));
        assertTrue(watcherStartedBy(connected));
    }

    private static boolean watcherStartedBy(Intent broadcast) {
        app().sendBroadcast(broadcast);
        idle();
        boolean started = false;
        // Drains every recorded start, not only the first, so none carries over into the next call
        // in the same test.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            started |= intent.getComponent().getClassName().equals(GoogleAccountWatcherService.class.getName());
        }
        return started;
    }

    // Job 11: account removal

    @Test
    public void removalLogsOutAndSwitchesItselfOff() {
        signUp(EMAIL);
        // A pending network wait that the removal must clear.
        GoogleAccountWatcherService.startWaitingForNetwork(app());
        // activate enables the removal receiver, and deliver() then runs the removal through to
        // the end.
        AccountRemovalService.activate(app());
        assertTrue(enabled(AccountRemovalReceiver.class));
        deliver();
        assertNull(Utils.getAccount(am()));
        assertFalse(enabled(AccountRemovalReceiver.class));
        assertFalse(enabled(AccountRemovalService.class));
        assertFalse(GoogleAccountWatcherService.isWaitingForNetwork(app()));
    }

    private static AccountRemovalService removalService() {
        // The service's handleIntent is called directly below, without going through the
        // receivers.
        AccountRemovalService.activate(app());
        return Robolectric.buildService(AccountRemovalService.class).create().get();
    }

    @Test
    public void removalWaitsForTheNetwork() {
        signUp(EMAIL);
        AccountRemovalService service = removalService();
        NetworkInfo network = setNetwork(null);
        // A removal request with no network leaves the account in place. A connectivity broadcast
        // without the true extra is ignored too, and only the connected one logs out.
        service.handleIntent(new Intent(IMotorolaAccountSetup.ACTION_REMOVE_ACCOUNT));
        setNetwork(network);
        service.handleIntent(new Intent(CONNECTIVITY));
        assertTrue(Utils.accountExists(am()));
        service.handleIntent(new Intent(CONNECTIVITY).putExtra("com.motorola.blur.service.blur.pm.connectivity", true));
        assertFalse(Utils.accountExists(am()));
    }

    @Test
    public void removalGivesUpAfterFiveFailedTries() {
        signUp(EMAIL);
        AccountRemovalService service = removalService();
        // A logout reply with ServiceBusy as its status code, which the service treats as a failed
        // try.
        Intent failed = new Intent(UserLogoutWS.ACTION_RESPONSE)
                .putExtra(NewUserSessionWS.EXTRA_STATUS_CODE, ErrorCodes.ServiceBusy.toValue());
        service.handleIntent(new Intent(IMotorolaAccountSetup.ACTION_REMOVE_ACCOUNT));
        for (int tries = 1; tries <= 5; tries++) {
            // the server kept the account: the phone's copy stays
            am().addAccountExplicitly(new Account(EMAIL, AccountHelper.MOTOID_USER_CREDS_TYPE), null, null);
            assertTrue(enabled(AccountRemovalService.class));
            service.handleIntent(failed);
        }
        // Five failed replies leave five ACTION_ACCOUNT_REMOVED broadcasts in total, and the
        // service is disabled.
        assertEquals(5, count(IMotorolaAccountSetup.ACTION_ACCOUNT_REMOVED));
        assertFalse(enabled(AccountRemovalService.class));
    }

    /**
     * Counts every matching broadcast recorded since the test began.
     */
    private static int count(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    // Job 12: removal by push notification

    @Test
    public void notificationServiceStartRegistersTheApp() {
        app().sendBroadcast(new Intent("com.motorola.ccc.notification.SERVICE_STARTED"));
        idle();
        Intent registration = lastBroadcast("com.motorola.notification.REGISTRATION");
        // The registration broadcast goes to a single package and carries both appid and appSecret
        // extras.
        assertEquals("com.motorola.ccc.notification", registration.getPackage());
        assertTrue(registration.hasExtra("appid") && registration.hasExtra("appSecret"));
    }

    private static int pushAndCountUnprocessed(String... payloads) {
        // Registers the real provider under its authority, then stores each payload as a row whose
        // id is its index.
        Robolectric.setupContentProvider(NotificationsProvider.class, NotificationsContent.AUTHORITY);
        for (int i = 0; i < payloads.length; i++) {
            ContentValues row = new ContentValues();
            row.put("NOTIFICATION_ID", i);
            row.put("NOTIFICATION_PAYLOAD", payloads[i].getBytes());
            resolver().insert(NotificationsContent.CONTENT_URI, row);
        }
        // The new-notification broadcast makes the app read the table; idle() lets that finish.
        app().sendBroadcast(new Intent("com.motorola.notification.NEW_NOTIFICATION"));
        idle();
        // Counts rows whose NOTIFICATION_PROCESS_STATE is not "2". Zero means every row, even one
        // with a payload that is not JSON, reached that state.
        try (Cursor c = resolver().query(NotificationsContent.CONTENT_URI, null,
                "NOTIFICATION_PROCESS_STATE != ?", new String[] {"2"}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void pushWithTheAccountsEmailStartsRemoval() {
        signUp(EMAIL);
        // Both payloads end up processed, and the one matching the account's email enables the
        // removal receiver.
        assertEquals(0, pushAndCountUnprocessed("not json", "{\"email\": \"" + EMAIL + "\"}"));
        assertTrue(enabled(AccountRemovalReceiver.class));
    }

    @Test
    public void pushWithAnotherEmailIsMarkedButIgnored() {
        signUp(EMAIL);
        // A payload with another email is processed but leaves the removal receiver off.
        assertEquals(0, pushAndCountUnprocessed("{\"email\": \"b@gmail.com\"}"));
        assertFalse(enabled(AccountRemovalReceiver.class));
    }
}
