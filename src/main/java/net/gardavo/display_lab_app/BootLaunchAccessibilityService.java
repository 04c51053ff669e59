/*
 * Launches the app's player activity from a connected accessibility service, either once after the
 * user enables the service from the app's prompt, or automatically within five minutes of boot
 * when autoStart allows it. The app arms the one-shot path with markSetupPending, which stores a
 * wall-clock timestamp that onServiceConnected consumes. Either path posts a delayed
 * launchIfNeeded to the main looper, which skips the launch if the app's process is already in the
 * foreground. The static helpers let the app read the live connection flag and check whether the
 * service is listed in the system's enabled-services setting.
 */
package net.gardavo.display_lab_app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * Accessibility service used to bring the player up shortly after boot: a
 * connected accessibility service may start an activity from the background.
 *
 * It declares NO event types and answers only for our own package. It launches
 * only within the boot window and when autoStart is on, or once right after
 * being enabled from the app's prompt.
 */
public class BootLaunchAccessibilityService extends AccessibilityService {
    private static final String TAG = "BootLaunchA11y";
    /**
     * 5 * 60 * 1000 = 300,000 ms, compared against elapsedRealtime, which counts from boot and
     * includes deep sleep.
     */
    private static final long BOOT_WINDOW_MS = 5 * 60 * 1000L;
    // Freshness window for the "user just enabled us" marker set by the app's
    // enablement prompt; a stale marker must not produce a launch later on.
    private static final long SETUP_PENDING_MS = 15 * 60 * 1000L;
    // Flutter's shared_preferences plugin store.
    private static final String PREFS_NAME = "FlutterSharedPreferences";
    private static final String SETUP_PENDING_KEY = "a11ySetupPendingAtWallClock";

    /**
     * Set in onServiceConnected and cleared in onUnbind and onDestroy; volatile so isConnected on
     * another thread sees the latest write.
     */
    private static volatile boolean sConnected = false;

    /** Live connection state of the service. */
    static boolean isConnected() {
        return sConnected;
    }

    /** Arm the one-shot "user just flipped the switch" launch. */
    static void markSetupPending(Context ctx) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(SETUP_PENDING_KEY, System.currentTimeMillis())
                .apply();
    }

    /** True exactly once if a setup handoff is pending and still fresh. */
    private static boolean consumeSetupPending(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long markedAt = prefs.getLong(SETUP_PENDING_KEY, 0);
        // A value of 0 is the default for a missing key, so it means no marker was set.
        if (markedAt == 0) return false;
        // The marker is removed before the age check, so a stale marker is still cleared and can
        // never fire on a later connect. Example: a marker set 20 minutes ago gives age 1,200,000
        // > 900,000, so the method returns false and the key is removed.
        prefs.edit().remove(SETUP_PENDING_KEY).apply();
        long age = System.currentTimeMillis() - markedAt;
        // A negative age occurs if the wall clock was set back after marking; such a marker is
        // rejected.
        return age >= 0 && age <= SETUP_PENDING_MS;
    }

    /** Is our service present in the enabled_accessibility_services setting? */
    static boolean isEnabledInSettings(Context ctx) {
        String enabled = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A null or empty setting means no service is enabled.
        if (TextUtils.isEmpty(enabled)) return false;
        ComponentName mine = new ComponentName(ctx, BootLaunchAccessibilityService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String entry : splitter) {
            // Each entry is a flattened component name. unflattenFromString returns null for a
            // malformed entry, and equals(null) is false, so such entries are skipped.
            if (mine.equals(ComponentName.unflattenFromString(entry))) return true;
        }
        return false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sConnected = true;
        // Declare no events and answer only for our own package.
        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            // With eventTypes 0 the system delivers no events, which is why onAccessibilityEvent
            // does nothing.
            info.eventTypes = 0;
            info.packageNames = new String[]{getPackageName()};
            setServiceInfo(info);
        }
        Log.d(TAG, "Accessibility service connected, uptime=" + SystemClock.elapsedRealtime());

        // Reopen the app after the user enables us from the app's prompt.
        if (consumeSetupPending(this)) {
            Log.d(TAG, "Enabled from app prompt — reopening app");
            // The early return keeps the boot path from posting a second launch. The setup path
            // ignores both the boot window and autoStart.
            new Handler(Looper.getMainLooper()).postDelayed(this::launchIfNeeded, 1500);
            return;
        }

        // Only launch within the boot window, so a late enablement does not
        // pop the player up at a random moment.
        if (SystemClock.elapsedRealtime() > BOOT_WINDOW_MS) return;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The shared_preferences plugin stores keys with a "flutter." prefix. A missing key
        // defaults to true, so auto-start is on unless the app has turned it off.
        if (!prefs.getBoolean("flutter.autoStart", true)) {
            Log.d(TAG, "AutoStart disabled — not launching");
            return;
        }

        // Launch after a short delay.
        new Handler(Looper.getMainLooper()).postDelayed(this::launchIfNeeded, 3000);
    }

    private void launchIfNeeded() {
        // Checked when the delayed task runs, not when it is posted, so the user may have opened
        // the app during the delay.
        if (isAppInForeground(this)) {
            Log.d(TAG, "App already in foreground");
            return;
        }
        try {
            startActivity(buildLaunchIntent(this));
            Log.d(TAG, "Boot launch via accessibility exemption");
        } catch (Exception e) {
            Log.w(TAG, "Boot launch failed: " + e.getMessage());
        }
    }

    /** Picks the TV activity in television UI mode, otherwise the main one. */
    static Intent buildLaunchIntent(Context ctx) {
        UiModeManager uiModeManager =
                (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        boolean isTV = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        Intent intent = new Intent(ctx, isTV ? TvActivity.class : MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context. REORDER_TO_FRONT brings
        // an existing instance forward instead of stacking another, and SINGLE_TOP reuses the
        // instance already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private static boolean isAppInForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) return false;
        for (ActivityManager.RunningAppProcessInfo proc : procs) {
            // Only the process named exactly after the package counts, so other processes of the
            // app are ignored.
            if (ctx.getPackageName().equals(proc.processName)
                    && proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // No events are subscribed; nothing to do.
    }

    @Override
    public void onInterrupt() {}

    @Override
    public boolean onUnbind(Intent intent) {
        sConnected = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        sConnected = false;
        super.onDestroy();
    }
}
