/*
 * Base for intent services that hold a partial wake lock from the moment each intent is started
 * until its handling finishes, so the device stays awake while queued work waits and runs.
 * Subclasses supply the work through handleIntent and the lock tag through getTag. Both service
 * callbacks are final, so the acquire and release pairing cannot be bypassed.
 */
package com.motorola.ccc.sso.app;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;

public abstract class MotorolaAccountService extends IntentService implements IMotorolaAccountSetup {

    private PowerManager.WakeLock mWakeLock = null;

    public MotorolaAccountService(String name) {
        super(name);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        acquireWakeLock();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            // A null intent does no work but still releases the hold taken when it was started.
            if (intent != null) {
                handleIntent(intent);
            }
        } finally {
            releaseWakeLock();
        }
    }

    protected abstract void handleIntent(Intent intent);

    // The wake lock counts its holds: each started intent takes one and releases it once handled.
    private void acquireWakeLock() {
        // The lock is created lazily on first use, tagged with the subclass's getTag.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getTag());
        }
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    protected static void setEnabled(Context context, Class<?> clazz, boolean enabled) {
        try {
            if (context != null && clazz != null) {
                int enablement = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                ComponentName cn = new ComponentName(context, clazz);
                // DONT_KILL_APP changes the component state without stopping the app's process.
                context.getPackageManager().setComponentEnabledSetting(cn, enablement,
                        PackageManager.DONT_KILL_APP);
                Log.d(SSO_TAG, "set " + clazz.getSimpleName() + (enabled ? " enabled" : " disabled"));
            }
        } catch (Exception e) {
            Log.d(SSO_TAG, "got " + e);
        }
    }

    protected abstract String getTag();
}
