/*
 * Hosts the Flutter UI and exposes a method channel. Through it the Dart side can suppress or
 * schedule relaunches, query TV mode, overlay and exact-alarm permissions and whether the
 * com.google.android.gms package is enabled, and open the matching settings screens. Each start of
 * the activity also launches the kiosk foreground service. Pausing arms a five-second relaunch
 * alarm to RelaunchReceiver and resuming cancels it, unless a suppression deadline stored in
 * preferences skips the arming. An uncaught-exception handler arms the same alarm after a crash,
 * unless crashes repeat quickly, and then kills the process.
 */
package net.gardavo.display_lab_app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends io.flutter.embedding.android.FlutterActivity {
  private static final String CHANNEL = "net.gardavo.display_lab_app/relaunch";
  private static final String TAG = "MainActivity";
  static final String PREFS_NAME = "FlutterSharedPreferences";
  private static final String AUTO_RELAUNCH_KEY = "flutter.autoRelaunch";
  private static final String LAST_CRASH_TIME_KEY = "lastCrashTime";
  private static final String SUPPRESS_RELAUNCH_UNTIL_KEY = "suppressRelaunchUntilElapsed";
  private static final int REQUEST_CODE_RELAUNCH = 1001;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Every handled method answers through result exactly once, and unknown method names get
    // notImplemented.
    new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), CHANNEL)
      .setMethodCallHandler((call, result) -> {
        switch (call.method) {
          case "suppressNextRelaunch": {
            // durationMs may arrive as an Integer or a Long, hence the Number cast; when it is
            // absent the window is 90000 ms. Example: at elapsed time 1000000 ms the stored
            // deadline becomes 1090000 ms.
            long durationMs = call.argument("durationMs") != null
                ? ((Number) call.argument("durationMs")).longValue()
                : 90_000L;
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putLong(SUPPRESS_RELAUNCH_UNTIL_KEY, SystemClock.elapsedRealtime() + durationMs)
                .apply();
            result.success(null);
            break;
          }
          case "scheduleRelaunch":
            // Uses the same fixed 5 s delay as onPause and onBackPressed.
            scheduleRelaunch(5_000L);
            result.success(null);
            break;
          case "cancelRelaunch":
            cancelRelaunch();
            result.success(null);
            break;
          case "isTelevision": {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            result.success(uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
            break;
          }
          case "checkOverlayPermission":
            result.success(android.provider.Settings.canDrawOverlays(this));
            break;
          case "requestOverlayPermission":
            if (!android.provider.Settings.canDrawOverlays(this)) {
              Intent overlayIntent = new Intent(
                  android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                  Uri.parse("package:" + getPackageName()));
              overlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              try {
                startActivity(overlayIntent);
                // true means the settings screen was opened, not that the permission was granted,
                // so callers must check again with checkOverlayPermission.
                result.success(true);
              } catch (Exception e) {
                Log.w(TAG, "Cannot open overlay settings: " + e.getMessage());
                result.success(false);
              }
            } else {
              result.success(true);
            }
            break;
          case "canScheduleExactAlarms": {
            boolean canExact = true;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
              AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
              // Below Android 12 exact alarms need no special permission, so the answer stays
              // true.
              canExact = am != null && am.canScheduleExactAlarms();
            }
            result.success(canExact);
            break;
          }
          case "requestExactAlarmPermission": {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
              try {
                Intent exactIntent = new Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName()));
                exactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(exactIntent);
                result.success(true);
              } catch (Exception e) {
                Log.w(TAG, "Cannot open exact alarm settings: " + e.getMessage());
                result.success(false);
              }
            } else {
              result.success(true);
            }
            break;
          }
          case "isGmsAvailable": {
            boolean available = false;
            try {
              // getApplicationInfo throws when the package is absent, which leaves the answer
              // false; an installed but disabled package also yields false.
              available = getPackageManager()
                  .getApplicationInfo("com.google.android.gms", 0).enabled;
            } catch (Exception ignored) {}
            result.success(available);
            break;
          }
          default:
            result.notImplemented();
        }
      });

    installCrashHandler();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start; each start only makes the service call startForeground again and re-arm
    // its watchdog.
    Intent serviceIntent = new Intent(this, KioskForegroundService.class);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      startForegroundService(serviceIntent);
    } else {
      startService(serviceIntent);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Coming back to the foreground removes any pending alarm armed by onPause, onBackPressed or
    // the scheduleRelaunch channel call.
    cancelRelaunch();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Example: with a deadline of 1090000 ms, a pause at 1050000 ms sets no alarm, while a pause
    // at 1100000 ms arms one for 1105000 ms.
    if (isAutoRelaunchEnabled() && !isRelaunchSuppressed()) {
      scheduleRelaunch(5_000L);
    }
  }

  private boolean isRelaunchSuppressed() {
    long until = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        .getLong(SUPPRESS_RELAUNCH_UNTIL_KEY, 0L);
    return SystemClock.elapsedRealtime() < until;
  }

  @Override
  public void onBackPressed() {
    // Unlike onPause, this path ignores the suppression window.
    if (isAutoRelaunchEnabled()) {
      scheduleRelaunch(5_000L);
    }
    super.onBackPressed();
  }

  private void scheduleRelaunch(long delayMs) {
    Intent intent = new Intent(getApplicationContext(), RelaunchReceiver.class);
    intent.setAction(KioskForegroundService.ACTION_RELAUNCH);
    // Request code 1001 differs from the service's relaunch code, so this alarm and the service's
    // alarm are separate PendingIntents even though both carry ACTION_RELAUNCH.
    // FLAG_UPDATE_CURRENT makes repeated calls here re-arm one alarm.
    PendingIntent pi = PendingIntent.getBroadcast(
        getApplicationContext(),
        REQUEST_CODE_RELAUNCH,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    if (am == null) return;
    long triggerTime = SystemClock.elapsedRealtime() + delayMs;
    try {
      am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
    } catch (SecurityException e) {
      // This fallback runs when exact alarms are not permitted on Android 12 and later.
      am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
    }
  }

  private void cancelRelaunch() {
    Intent intent = new Intent(getApplicationContext(), RelaunchReceiver.class);
    intent.setAction(KioskForegroundService.ACTION_RELAUNCH);
    PendingIntent pi = PendingIntent.getBroadcast(
        getApplicationContext(),
        REQUEST_CODE_RELAUNCH,
        intent,
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and then nothing is
    // cancelled. Cancelling the PendingIntent itself ensures a later lookup finds nothing.
    if (pi != null) {
      AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
      if (am != null) am.cancel(pi);
      pi.cancel();
    }
  }

  private void installCrashHandler() {
    // Replaces the process-wide default handler for every thread; no earlier handler is chained or
    // called.
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      Log.e(TAG, "Uncaught exception", throwable);
      // 크래시 후 5초 지연 재실행. 재실행 루프 방지를 위해
      // 마지막 크래시로부터 15초 이내 재크래시면 재실행하지 않는다.
      if (isAutoRelaunchEnabled()) {
        if (canRelaunchAfterCrash()) {
          scheduleRelaunch(5_000L);
        }
      }
      // The process is killed in every case, so the alarm set above is the only thing that brings
      // the app back.
      Process.killProcess(Process.myPid());
      System.exit(2);
    });
  }

  /**
   * 크래시 루프 방지: 마지막 크래시 시각을 기록하고,
   * 15초 이내 재크래시면 자동 재실행을 포기한다.
   * @return true이면 재실행 허용, false이면 루프 판단 → 재실행 금지
   */
  private boolean canRelaunchAfterCrash() {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    long lastCrashTime = prefs.getLong(LAST_CRASH_TIME_KEY, 0L);
    long now = System.currentTimeMillis();
    // commit writes synchronously because the process is killed right after; an asynchronous apply
    // could be lost.
    prefs.edit().putLong(LAST_CRASH_TIME_KEY, now).commit();
    // Example: the first crash, with no stored time, passes. Crashes at wall-clock 100000 ms and
    // 110000 ms differ by 10000 ms, so the second is refused, while a 20000 ms gap allows it. The
    // time is saved even when a relaunch is refused.
    return (now - lastCrashTime) > 15_000L;
  }

  private boolean isAutoRelaunchEnabled() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        .getBoolean(AUTO_RELAUNCH_KEY, false);
  }

}
