/*
 * Keeps the app in front on a kiosk device by running as a foreground service, watching screen and
 * unlock broadcasts, and reacting to start commands that carry relaunch, watchdog or boot actions.
 * Most paths end in launchAppNow, which skips the launch when the app's process is already
 * foreground and otherwise starts the activity directly or through a full-screen notification.
 * Every start also re-arms a one-minute repeating alarm whose receiver restarts this service, and
 * delayed launches go through exact alarms sent to RelaunchReceiver. The auto-relaunch preference
 * gates every launch path except the boot action.
 */
package net.gardavo.display_lab_app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class KioskForegroundService extends Service {

  private static final String TAG = "KioskService";
  public static final String CHANNEL_ID = "kiosk_persistent_channel";
  private static final int NOTIF_ID = 1001;

  // State
  private volatile boolean mScreenIsOff  = true;

  // Fixed alarm request codes, so each alarm replaces its previous instance.
  private static final int RELAUNCH_ALARM_CODE     = 2002;
  /**
   * Each purpose has its own request code, so a new relaunch alarm replaces only the previous
   * relaunch alarm and never the screen-wake or watchdog one.
   */
  private static final int SCREEN_WAKE_ALARM_CODE  = 2003;
  private static final int WATCHDOG_ALARM_CODE     = 2001;
  // Separate high-priority notification for full-screen intent launch
  private static final String CHANNEL_LAUNCH_ID = "kiosk_launch_channel";
  /**
   * Used both as the notification id and as the request code of its PendingIntent, so posting
   * again replaces the earlier launch notification instead of stacking a new one.
   */
  private static final int LAUNCH_NOTIF_ID      = 1002;

  private static final long   WATCHDOG_INTERVAL_MS  = 60_000L; // Fire every 60 seconds.
  private static final String WAS_SCREEN_OFF_KEY    = "kiosk.wasScreenOff";
  private static final String PREFS_NAME            = "FlutterSharedPreferences";

  public static final String ACTION_RELAUNCH        = "net.gardavo.display_lab_app.ACTION_RELAUNCH";
  public static final String ACTION_SCREEN_WAKE     = "net.gardavo.display_lab_app.ACTION_SCREEN_WAKE";
  public static final String ACTION_WATCHDOG_LAUNCH = "net.gardavo.display_lab_app.ACTION_WATCHDOG_LAUNCH";
  public static final String ACTION_BOOT_LAUNCH     = "net.gardavo.display_lab_app.ACTION_BOOT_LAUNCH";

  /**
   * Kept so onDestroy can unregister the same instance; it is null whenever no receiver is
   * registered.
   */
  private BroadcastReceiver screenReceiver;

  @Override
  public void onCreate() {
    super.onCreate();
    // The channels must exist before startForeground posts on CHANNEL_ID on Android 8 and later,
    // so they are created first.
    createNotificationChannel();
    startForeground(NOTIF_ID, buildPersistentNotification());
    registerScreenReceiver();
    scheduleWatchdogAlarm();
    Log.d(TAG, "KioskForegroundService created");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs again on every start because a start through startForegroundService requires a
    // prompt startForeground call even when the service already exists. Re-arming the watchdog
    // here also pushes its next trigger a full minute out.
    startForeground(NOTIF_ID, buildPersistentNotification());
    scheduleWatchdogAlarm();

    // After a sticky restart the system may pass a null intent; the action then stays null and no
    // branch below launches anything.
    String action = (intent != null) ? intent.getAction() : null;

    if (ACTION_RELAUNCH.equals(action)) {
      if (!isAppInForeground()) {
        Log.d(TAG, "ACTION_RELAUNCH: requesting launch");
        launchAppIfNeeded();
      }
    } else if (ACTION_WATCHDOG_LAUNCH.equals(action)) {
      if (!isAppInForeground()) {
        Log.d(TAG, "ACTION_WATCHDOG_LAUNCH: app not in foreground, relaunching");
        launchAppIfNeeded();
      }
    } else if (ACTION_BOOT_LAUNCH.equals(action)) {
      // Unlike the other two actions, this one bypasses the auto-relaunch preference and launches
      // whenever the app is not in front.
      if (!isAppInForeground()) {
        Log.d(TAG, "ACTION_BOOT_LAUNCH: requesting launch");
        launchAppUnconditionally();
      }
    }

    // Asks the system to recreate the service after it kills the process; that restart arrives
    // with a null intent.
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    Log.d(TAG, "onTaskRemoved: app removed from recents");
    if (isAutoRelaunchEnabled()) {
      // The relaunch alarm fires five seconds after the task is swiped away and is delivered to
      // RelaunchReceiver with ACTION_RELAUNCH.
      scheduleRelaunch(5_000L);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterScreenReceiverSafely();
    Log.d(TAG, "KioskForegroundService destroyed — watchdog alarm will restart it");
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  // ── Screen receiver ────────────────────────────────────────────────────────
  //
  //   SCREEN_OFF   → record screen state
  //   SCREEN_ON    → after a screen-off, bring the app back if it is not in front
  //   USER_PRESENT → keyguard dismissed; bring the app back if auto-relaunch is on
  //
  private void registerScreenReceiver() {
    // Screen on and off broadcasts only reach receivers registered at runtime, so this receiver is
    // created here and lives only as long as the service.
    screenReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        Log.d(TAG, "Screen event: " + action);
        switch (action) {
          case Intent.ACTION_SCREEN_OFF:
            mScreenIsOff = true;
            setWasScreenOff(true);
            break;

          case Intent.ACTION_SCREEN_ON:
            // Acting only after a SCREEN_OFF turns a repeated SCREEN_ON into a no-op. Because the
            // field starts true, the first SCREEN_ON after the service is created also counts as a
            // wake.
            if (mScreenIsOff) {
              mScreenIsOff = false;
              setWasScreenOff(false);
              // No auto-relaunch check is made here, because both routes out of handleScreenWake,
              // scheduleQuickLaunch and launchAppIfNeeded, check the preference themselves.
              if (!isAppInForeground()) {
                handleScreenWake();
              }
            }
            break;

          case Intent.ACTION_USER_PRESENT:
            // Fired after the user dismisses the lock screen.
            if (isAutoRelaunchEnabled() && !isAppInForeground()) {
              Log.d(TAG, "USER_PRESENT: launching app");
              handleScreenWake();
            }
            break;
        }
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);

    // All three are system broadcasts, so the receiver is not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(screenReceiver, filter);
    }
  }

  // On Android 12+ with exact-alarm permission the launch is delayed briefly
  // through an alarm; otherwise the app is launched directly.
  private void handleScreenWake() {
    Log.d(TAG, "handleScreenWake: SDK=" + Build.VERSION.SDK_INT);
    // Example: on Android 12 or later with exact alarms allowed, a SCREEN_ON at elapsed time
    // 100000 ms sets the screen-wake alarm for 100500 ms. Without that permission, or below
    // Android 12, launchAppIfNeeded runs at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
      if (am != null && am.canScheduleExactAlarms()) {
        // Short buffer (500 ms) before launching.
        scheduleQuickLaunch(500L);
      } else {
        launchAppIfNeeded();
      }
    } else {
      launchAppIfNeeded();
    }
  }

  private void unregisterScreenReceiverSafely() {
    // The early return on null and the clearing of the field afterwards make a second call a
    // no-op. unregisterReceiver throws IllegalArgumentException for a receiver that is not
    // registered.
    if (screenReceiver == null) return;
    try {
      unregisterReceiver(screenReceiver);
    } catch (IllegalArgumentException e) {
      // Already unregistered — ignore
    }
    screenReceiver = null;
  }

  // ── Launch ─────────────────────────────────────────────────────────────────

  void launchAppIfNeeded() {
    // This gate covers the relaunch, watchdog and screen-wake paths; the boot action goes through
    // launchAppUnconditionally instead.
    if (!isAutoRelaunchEnabled()) return;
    launchAppNow();
  }

  private void launchAppUnconditionally() {
    launchAppNow();
  }

  private void launchAppNow() {
    // Checked again here so that every caller, including launchAppUnconditionally, skips starting
    // an activity that is already visible.
    if (isAppInForeground()) {
      Log.d(TAG, "App already in foreground — skip launch");
      return;
    }

    Intent launchIntent = getLaunchIntent();
    // NEW_TASK is required when a Service starts an activity. SINGLE_TOP together with
    // REORDER_TO_FRONT brings an existing instance forward instead of stacking another one on top.
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    // When SAW is granted, try direct startActivity first.
    if (android.provider.Settings.canDrawOverlays(this)) {
      // With the draw-over-other-apps permission the system allows starting an activity from the
      // background, so a successful direct start ends here. Any exception drops through to the
      // version-based path below.
      try {
        startActivity(launchIntent);
        Log.d(TAG, "launchAppIfNeeded: direct startActivity (SAW granted)");
        return;
      } catch (Exception e) {
        Log.w(TAG, "SAW startActivity failed, trying notification: " + e.getMessage());
      }
    }

    // TV devices and Android 10+ (API 29) use a full-screen notification.
    // Phones on Android < 10 keep the direct path.
    if (!isTelevision() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      // On a phone below Android 10 this start runs even when the overlay attempt above has just
      // failed; only a failure of this call switches to the notification.
      try {
        startActivity(launchIntent);
      } catch (Exception e) {
        Log.e(TAG, "startActivity failed, falling back: " + e.getMessage());
        postFullScreenLaunchNotification(launchIntent);
      }
    } else {
      Log.d(TAG, "launchAppIfNeeded: posting full-screen notification");
      postFullScreenLaunchNotification(launchIntent);
    }
  }

  // ── Scheduling ─────────────────────────────────────────────────────────────

  void scheduleRelaunch(long delayMs) {
    // The component, action and request code are the same on every call, so FLAG_UPDATE_CURRENT
    // re-targets the single existing relaunch alarm rather than adding another. Example: a delayMs
    // of 5000 at elapsed time 20000 ms triggers at 25000 ms.
    Intent intent = new Intent(this, RelaunchReceiver.class);
    intent.setAction(ACTION_RELAUNCH);
    PendingIntent pi = PendingIntent.getBroadcast(
        this, RELAUNCH_ALARM_CODE, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    if (am == null) return;
    setExactAlarm(am, SystemClock.elapsedRealtime() + delayMs, pi);
    Log.d(TAG, "Relaunch scheduled in " + delayMs + " ms");
  }

  // Schedules a screen-wake launch through RelaunchReceiver.
  private void scheduleQuickLaunch(long delayMs) {
    // The preference is checked here as well because the SCREEN_ON path reaches this method
    // without testing it.
    if (!isAutoRelaunchEnabled()) return;
    Intent intent = new Intent(this, RelaunchReceiver.class);
    intent.setAction(ACTION_SCREEN_WAKE);
    PendingIntent pi = PendingIntent.getBroadcast(
        this, SCREEN_WAKE_ALARM_CODE, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    if (am == null) return;
    setExactAlarm(am, SystemClock.elapsedRealtime() + delayMs, pi);
    Log.d(TAG, "Quick launch alarm scheduled in " + delayMs + " ms");
  }

  private void setExactAlarm(AlarmManager am, long triggerAt, PendingIntent pi) {
    try {
      // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device; the
      // AllowWhileIdle variants still fire during Doze.
      am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
    } catch (SecurityException e) {
      Log.w(TAG, "Exact alarm denied, using inexact: " + e.getMessage());
      // On Android 12 and later without the exact-alarm permission the exact call throws
      // SecurityException. The inexact fallback needs no permission, but the system may defer it.
      am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
    }
  }

  // A repeating alarm restarts the service if it has been killed.
  private void scheduleWatchdogAlarm() {
    Intent intent = new Intent(this, AlarmWatchdogReceiver.class);
    intent.setAction(AlarmWatchdogReceiver.ACTION_WATCHDOG);
    // Reusing the same request code and intent means each call replaces the existing repeating
    // alarm, so its next trigger moves to 60 s from now.
    PendingIntent pi = PendingIntent.getBroadcast(
        this, WATCHDOG_ALARM_CODE, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // setInexactRepeating lets the system batch triggers, so the 60000 ms spacing between firings
    // is only approximate.
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    if (am == null) return;
    // Fire every minute; the receiver bails out quickly when auto-relaunch is off.
    am.setInexactRepeating(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + WATCHDOG_INTERVAL_MS,
        WATCHDOG_INTERVAL_MS,
        pi);
  }

  // ── Helpers ────────────────────────────────────────────────────────────────

  Intent getLaunchIntent() {
    // In TV UI mode this picks TvActivity and otherwise MainActivity; the persistent notification
    // and every launch path use this same choice.
    Class<?> target = isTelevision() ? TvActivity.class : MainActivity.class;
    return new Intent(this, target);
  }

  boolean isTelevision() {
    UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
    // A null UiModeManager counts as not a television.
    return uiModeManager != null
        && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
  }

  boolean isAutoRelaunchEnabled() {
    return getPrefs().getBoolean("flutter.autoRelaunch", false);
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  private void setWasScreenOff(boolean wasOff) {
    getPrefs().edit().putBoolean(WAS_SCREEN_OFF_KEY, wasOff).apply();
  }

  private boolean wasScreenOff() {
    return getPrefs().getBoolean(WAS_SCREEN_OFF_KEY, true);
  }

  boolean isAppInForeground() {
    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    if (am == null) return false;
    // A null list or a list with no matching entry yields false, so a failed lookup is read as
    // background and allows a launch.
    List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
    if (procs == null) return false;
    String packageName = getPackageName();
    for (ActivityManager.RunningAppProcessInfo p : procs) {
      // Only the process named after the package counts, and only at IMPORTANCE_FOREGROUND. A
      // process kept alive just by a foreground service reports IMPORTANCE_FOREGROUND_SERVICE, so
      // the running service alone does not make this true.
      if (packageName.equals(p.processName)
          && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        return true;
      }
    }
    return false;
  }

  private Notification buildPersistentNotification() {
    // Tapping the ongoing notification opens the same activity that the launch paths would choose.
    Intent launchIntent = getLaunchIntent();
    PendingIntent contentIntent = PendingIntent.getActivity(
        this, 0, launchIntent,
        PendingIntent.FLAG_IMMUTABLE);

    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("Display Lab")
        .setContentText("Signage service active")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .build();
  }

  // Fires a full-screen heads-up notification so Android's system UI brings
  // the activity to the foreground.
  private void postFullScreenLaunchNotification(Intent launchIntent) {
    // Request code LAUNCH_NOTIF_ID with FLAG_UPDATE_CURRENT keeps a single PendingIntent for this
    // purpose and refreshes it with the latest launch intent.
    PendingIntent fullScreenIntent = PendingIntent.getActivity(
        this, LAUNCH_NOTIF_ID, launchIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // On Android 8 and later the HIGH-importance launch channel decides heads-up display;
    // setPriority only takes effect below Android 8.
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_LAUNCH_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("Display Lab")
        .setContentText("Resuming display...")
        .setFullScreenIntent(fullScreenIntent, true)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setAutoCancel(true)
        .build();

    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Reusing LAUNCH_NOTIF_ID replaces any earlier launch notification, and auto-cancel removes it
    // once it is tapped.
    if (nm != null) nm.notify(LAUNCH_NOTIF_ID, notification);
  }

  private void createNotificationChannel() {
    // Channels exist only from Android 8. Re-creating an existing channel does not change its
    // importance, so running this on every onCreate leaves user-adjusted settings in place.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel persistent = new NotificationChannel(
          CHANNEL_ID, "Kiosk Service",
          NotificationManager.IMPORTANCE_LOW);
      persistent.setDescription("Keeps Display Lab running as a signage kiosk");
      persistent.setShowBadge(false);
      persistent.enableLights(false);
      persistent.enableVibration(false);

      // A separate HIGH-importance channel lets launch notifications pop up while the persistent
      // notification stays on a LOW, quiet channel.
      NotificationChannel launchChannel = new NotificationChannel(
          CHANNEL_LAUNCH_ID, "Kiosk Launch",
          NotificationManager.IMPORTANCE_HIGH);
      launchChannel.setDescription("Brings Display Lab back to the foreground");
      launchChannel.setShowBadge(false);
      launchChannel.enableLights(false);
      launchChannel.enableVibration(false);

      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) {
        nm.createNotificationChannel(persistent);
        nm.createNotificationChannel(launchChannel);
      }
    }
  }
}
