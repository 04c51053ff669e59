/*
 * A Flutter activity for TV that keeps itself running. A method channel lets Dart schedule, cancel
 * or suppress a relaunch and query or request the exact-alarm permission. Lifecycle callbacks
 * schedule a relaunch alarm on pause or back press when flutter.autoRelaunch is true and cancel it
 * on resume. A crash handler schedules one unless crashes come within 15 s of each other. The
 * relaunch is a broadcast alarm to RelaunchReceiver, identified by request code and action, so
 * scheduling and cancelling must build matching intents. All state lives in
 * FlutterSharedPreferences.
 */
package net.gardavo.display_lab_app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

public class TvActivity extends FlutterActivity {

    private static final String TAG = "TvActivity";
    /**
     * Must match the channel name used on the Dart side.
     */
    private static final String CHANNEL = "net.gardavo.display_lab_app/relaunch";
    private static final String PREFS_NAME = "FlutterSharedPreferences";
    private static final String AUTO_RELAUNCH_KEY = "flutter.autoRelaunch";
    private static final String LAST_CRASH_TIME_KEY = "lastCrashTime";
    /**
     * Holds a deadline in SystemClock.elapsedRealtime milliseconds, not wall-clock time.
     */
    private static final String SUPPRESS_RELAUNCH_UNTIL_KEY = "suppressRelaunchUntilElapsed";
    /**
     * The same request code in scheduleRelaunch and cancelRelaunch lets FLAG_UPDATE_CURRENT
     * replace one alarm rather than add another, and lets FLAG_NO_CREATE find it again.
     */
    private static final int REQUEST_CODE_RELAUNCH = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Method channel for Dart-side relaunch control
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    switch (call.method) {
                        case "scheduleRelaunch":
                            // The delay is fixed; any arguments sent with the call are ignored.
                            scheduleRelaunch(5000); // 5 seconds
                            result.success(null);
                            break;
                        case "cancelRelaunch":
                            cancelRelaunch();
                            result.success(null);
                            break;
                        case "canScheduleExactAlarms":
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                result.success(am != null && am.canScheduleExactAlarms());
                            } else {
                                // Below API 31 no runtime grant is needed, so true is reported.
                                result.success(true);
                            }
                            break;
                        case "requestExactAlarmPermission":
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                try {
                                    Intent intent = new Intent(
                                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                            Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    // True only means the settings screen opened, not that the
                                    // permission was granted; canScheduleExactAlarms has to be
                                    // asked again.
                                    result.success(true);
                                } catch (Exception e) {
                                    Log.w(TAG, "Cannot open exact alarm settings: " + e.getMessage());
                                    result.success(false);
                                }
                            } else {
                                result.success(true);
                            }
                            break;
                        case "suppressNextRelaunch":
                            // Reading the value as Number accepts either Integer or Long from the
                            // channel; the default is 90,000 ms. Example: 30,000 at elapsed
                            // 1,000,000 stores 1,030,000.
                            long durationMs = call.argument("durationMs") != null
                                    ? ((Number) call.argument("durationMs")).longValue()
                                    : 90_000L;
                            long until = android.os.SystemClock.elapsedRealtime() + durationMs;
                            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                                    .edit()
                                    .putLong(SUPPRESS_RELAUNCH_UNTIL_KEY, until)
                                    .apply();
                            result.success(null);
                            break;
                        default:
                            result.notImplemented();
                    }
                });

        installCrashHandler();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start the foreground service while the activity is becoming visible.
        Intent svc = new Intent(this, KioskForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(svc);
        } else {
            startService(svc);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes any pending alarm once the activity is back in front, so a pause followed by a
        // resume within 5 s leaves nothing to fire.
        cancelRelaunch();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only this path honours suppression; onBackPressed and the crash handler ignore it.
        if (isAutoRelaunchEnabled() && !isRelaunchSuppressed()) {
            scheduleRelaunch(5000);
        }
    }

    /** Returns true while relaunch suppression is active and the relaunch should be skipped. */
    private boolean isRelaunchSuppressed() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        long until = prefs.getLong(SUPPRESS_RELAUNCH_UNTIL_KEY, 0L);
        // A missing key reads as 0, so suppression is off until Dart sets a deadline.
        return android.os.SystemClock.elapsedRealtime() < until;
    }

    @Override
    public void onBackPressed() {
        if (isAutoRelaunchEnabled()) {
            // If onPause schedules again afterwards, the shared PendingIntent turns both into a
            // single alarm.
            scheduleRelaunch(5_000L);
        }
        super.onBackPressed();
    }

    // -----------------------------
    // Relaunch logic
    // -----------------------------

    private void scheduleRelaunch(long delayMs) {
        Intent intent = new Intent(getApplicationContext(), RelaunchReceiver.class);
        // ACTION_RELAUNCH rather than the boot action makes RelaunchReceiver check
        // flutter.autoRelaunch again when the alarm fires.
        intent.setAction(KioskForegroundService.ACTION_RELAUNCH);
        PendingIntent pi = PendingIntent.getBroadcast(
                getApplicationContext(),
                REQUEST_CODE_RELAUNCH,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long triggerAt = SystemClock.elapsedRealtime() + delayMs;
        try {
            // ELAPSED_REALTIME_WAKEUP wakes the device, and AllowWhileIdle lets the alarm fire in
            // Doze; if exact alarms are refused, the catch sets an inexact one for the same time.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
        } catch (SecurityException e) {
            // Exact alarms not permitted — fall back to inexact
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
        }
        Log.d(TAG, "Relaunch scheduled in " + delayMs + " ms");
    }

    private void cancelRelaunch() {
        Intent intent = new Intent(getApplicationContext(), RelaunchReceiver.class);
        intent.setAction(KioskForegroundService.ACTION_RELAUNCH);
        PendingIntent pi = PendingIntent.getBroadcast(
                getApplicationContext(),
                REQUEST_CODE_RELAUNCH,
                intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
        if (pi != null) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(pi);
            }
            // Cancelling the PendingIntent as well means a later NO_CREATE lookup finds nothing.
            pi.cancel();
        }
    }

    // -----------------------------
    // Crash handling
    // -----------------------------

    private void installCrashHandler() {
        // Replaces the process-wide default handler; the one it replaces is not called.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Log.e(TAG, "Uncaught exception", throwable);

            // Because of short-circuiting, the crash time is only recorded when auto-relaunch is
            // on.
            if (isAutoRelaunchEnabled() && canRelaunchAfterCrash()) {
                scheduleRelaunch(5_000L);
            }

            // The alarm stays with AlarmManager after the process is killed, so the relaunch still
            // fires.
            Process.killProcess(Process.myPid());
            System.exit(2);
        });
    }

    /** Prevents instant crash loops */
    private boolean canRelaunchAfterCrash() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        long last = prefs.getLong(LAST_CRASH_TIME_KEY, 0);
        long now = System.currentTimeMillis();
        // commit() writes synchronously so the timestamp is saved before the process is killed
        // just after.
        prefs.edit().putLong(LAST_CRASH_TIME_KEY, now).commit();
        // Example: first crash, last=0, relaunch allowed; a crash 10 s later gives 10,000, not
        // over 15,000, so none; a crash 20 s after that is allowed again.
        return now - last > 15_000L; // 15 seconds cooldown
    }

    /** Reads the Flutter preference */
    private boolean isAutoRelaunchEnabled() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean(AUTO_RELAUNCH_KEY, false);
    }

}
