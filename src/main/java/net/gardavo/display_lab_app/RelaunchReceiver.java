/*
 * Decides on each broadcast whether to bring the app's activity back to the front, and how. Any
 * action other than the boot action must first find flutter.autoRelaunch set in the Flutter
 * preferences, and nothing happens when the package's process is already in the foreground. When
 * the SDK-dependent permission check passes, the receiver calls startActivity directly and checks
 * again 1200 ms later, handing off to KioskForegroundService if the activity still isn't in front.
 * Without the permission it hands off at once. The handoff carries either the boot action or
 * ACTION_RELAUNCH.
 */
package net.gardavo.display_lab_app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

public class RelaunchReceiver extends BroadcastReceiver {

    private static final String TAG = "RelaunchReceiver";

    /**
     * Intent action for a relaunch triggered by device boot.
     * When received, the flutter.autoRelaunch preference is bypassed.
     */
    public static final String ACTION_BOOT_LAUNCH =
            "net.gardavo.display_lab_app.ACTION_BOOT_LAUNCH";

    private static final String PREFS_NAME = "FlutterSharedPreferences";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which counts as a regular relaunch and so goes
        // through the preference check.
        String action = (intent != null) ? intent.getAction() : null;
        Log.d(TAG, "onReceive action=" + action);

        // Boot-triggered relaunch is accepted without checking flutter.autoRelaunch.
        boolean isBootLaunch = ACTION_BOOT_LAUNCH.equals(action);

        if (!isBootLaunch) {
            // Check auto-relaunch preference (Flutter SharedPreferences stores bools with "flutter." prefix)
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key reads as false, so relaunch stays off until the Dart side stores true.
            if (!prefs.getBoolean("flutter.autoRelaunch", false)) {
                Log.d(TAG, "Launch not requested — skipping");
                return;
            }
        }

        // Already in the foreground? No need to start a new activity.
        if (isAppInForeground(context)) {
            Log.d(TAG, "App already in foreground — skipping");
            return;
        }

        // Check whether a background activity launch may be attempted directly.
        // API 31+: exact alarm permission.
        // API 29-30: overlay permission.
        // Below API 29: always allowed.
        boolean hasBalExemption = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A missing AlarmManager counts as no exemption, which sends the launch straight to
            // the service.
            hasBalExemption = am != null && am.canScheduleExactAlarms();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasBalExemption = Settings.canDrawOverlays(context);
        }
        Log.d(TAG, "hasBALExemption=" + hasBalExemption + " SDK=" + Build.VERSION.SDK_INT);

        if (hasBalExemption) {
            // The target activity depends on the current UI mode; see getLaunchIntent.
            Intent launchIntent = getLaunchIntent(context);
            // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP and
            // REORDER_TO_FRONT bring an existing instance forward instead of stacking a new one.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try {
                context.startActivity(launchIntent);
            } catch (Exception e) {
                // The failure is only logged; the delayed foreground check below still decides
                // whether to fall back.
                Log.w(TAG, "Direct startActivity threw: " + e.getMessage());
            }
            // Verify after a short delay; fall back to the service if it didn't reach foreground.
            // goAsync() keeps the receiver alive until the check has run.
            final PendingResult result = goAsync();
            // The delayed check and any fallback run against the application context captured
            // here.
            final Context appCtx = context.getApplicationContext();
            // The 1200 ms delay gives the launched activity time to reach the foreground;
            // isBootLaunch is captured so the fallback still sends the original kind of launch.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    if (isAppInForeground(appCtx)) {
                        Log.d(TAG, "Direct startActivity confirmed successful");
                    } else {
                        Log.w(TAG, "startActivity did not reach foreground" +
                                " — falling back to notification");
                        delegateToService(appCtx, isBootLaunch);
                    }
                } finally {
                    // Finishing in finally releases the pending broadcast even if the check or the
                    // service start throws.
                    result.finish();
                }
            }, 1200);
        } else {
            Log.d(TAG, "No BAL exemption — delegating to KioskForegroundService");
            delegateToService(context, isBootLaunch);
        }
    }

    /**
     * Only the process whose name equals the package name counts, and only at exactly
     * IMPORTANCE_FOREGROUND. A null service or process list reads as not foreground, which leads
     * to a launch attempt.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> processes =
                am.getRunningAppProcesses();
        if (processes == null) return false;
        String pkg = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (pkg.equals(p.processName)
                    && p.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    private Intent getLaunchIntent(Context context) {
        UiModeManager uiModeManager = (UiModeManager)
                context.getSystemService(Context.UI_MODE_SERVICE);
        // A null UiModeManager is treated as not TV, so MainActivity is used.
        boolean isTV = uiModeManager != null
                && uiModeManager.getCurrentModeType()
                        == Configuration.UI_MODE_TYPE_TELEVISION;
        Class<?> activityClass = isTV ? TvActivity.class : MainActivity.class;
        return new Intent(context, activityClass);
    }

    /**
     * Delegate launching to {@link KioskForegroundService}, passing on whether
     * this is a boot launch or a regular relaunch.
     */
    private void delegateToService(Context context, boolean isBootLaunch) {
        Intent svc = new Intent(context, KioskForegroundService.class);
        // Example: a boot broadcast reaches the service as ACTION_BOOT_LAUNCH; any other action,
        // null included, becomes KioskForegroundService.ACTION_RELAUNCH.
        svc.setAction(isBootLaunch ? ACTION_BOOT_LAUNCH : KioskForegroundService.ACTION_RELAUNCH);
        // From API 26 the service is started as a foreground service, which the platform requires
        // to call startForeground promptly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(svc);
        } else {
            context.startService(svc);
        }
    }
}
