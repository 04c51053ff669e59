/*
 * Starts the kiosk foreground service with each command action and checks how it brings the
 * activity back. With overlay permission it starts the activity directly; otherwise it posts a
 * full-screen notification, with TV mode and API level also deciding the path. It also checks the
 * screen off/on tracking that sets the screen-wake alarm, the relaunch alarm set on task removal,
 * and the wake monitor that hands off to this service. Each test starts in the background with
 * autoRelaunch on.
 */
package net.gardavo.display_lab_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class KioskForegroundServiceTest extends JobTest {

  @Before
  public void appInBackgroundWithAutoRelaunch() {
    setInBackground();
    setAutoRelaunch(true);
  }

  private KioskForegroundService start(String action) {
    // The action picks the service's path; null starts it with no command.
    Intent intent = new Intent(app, KioskForegroundService.class).setAction(action);
    // create then startCommand mirrors a system start; the instance is returned so tests can call
    // it directly.
    return Robolectric.buildService(KioskForegroundService.class, intent)
        .create().startCommand(0, 1).get();
  }

  private Intent startedActivity() {
    return shadowOf(app).getNextStartedActivity();
  }

  private Notification launchNotification() {
    // Id 1002 is where the launch notification is expected; null means none was posted.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1002);
  }

  private void broadcast(String action) {
    // Sent through the app so receivers the running service registered get it; idling runs them.
    app.sendBroadcast(new Intent(action));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void relaunchCommandStartsTheActivityWithOverlayPermission() {
    // With overlay permission the relaunch starts the activity directly and posts no notification.
    ShadowSettings.setCanDrawOverlays(true);
    start(KioskForegroundService.ACTION_RELAUNCH);
    assertLaunch(startedActivity(), MainActivity.class);
    assertNull(launchNotification());
  }

  @Test
  public void watchdogCommandWithoutOverlayPostsTheFullScreenNotification() {
    // Overlay permission was never granted, so the watchdog launch falls back to the notification.
    start(KioskForegroundService.ACTION_WATCHDOG_LAUNCH);
    assertNull(startedActivity());
    Notification notification = launchNotification();
    assertEquals("Resuming display...",
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(Notification.CATEGORY_ALARM, notification.category);
    assertEquals("kiosk_launch_channel", notification.getChannelId());
    // The full-screen intent must carry the same launch intent, flags included, as a direct start.
    assertLaunch(shadowOf(notification.fullScreenIntent).getSavedIntent(), MainActivity.class);
  }

  @Test
  public void launchesNeedAutoRelaunchButTheBootLaunchDoesNot() {
    ShadowSettings.setCanDrawOverlays(true);
    // With autoRelaunch off, relaunch and watchdog launches start nothing, while the boot launch
    // still goes through.
    setAutoRelaunch(false);
    start(KioskForegroundService.ACTION_RELAUNCH);
    start(KioskForegroundService.ACTION_WATCHDOG_LAUNCH);
    assertNull(startedActivity());
    start(KioskForegroundService.ACTION_BOOT_LAUNCH);
    assertLaunch(startedActivity(), MainActivity.class);
  }

  @Test
  public void onlyTheAppsOwnProcessInFrontStopsALaunch() {
    ShadowSettings.setCanDrawOverlays(true);
    // FOREGROUND blocks the launch but FOREGROUND_SERVICE does not; only the process being in
    // front counts.
    setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    start(KioskForegroundService.ACTION_BOOT_LAUNCH);
    assertNull(startedActivity());
    setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE);
    start(KioskForegroundService.ACTION_BOOT_LAUNCH);
    assertLaunch(startedActivity(), MainActivity.class);
  }

  @Test
  public void televisionTargetsTvActivity() {
    setTelevision();
    ShadowSettings.setCanDrawOverlays(true);
    start(KioskForegroundService.ACTION_RELAUNCH);
    assertLaunch(startedActivity(), TvActivity.class);
  }

  @Test
  public void belowApi29APhoneStartsDirectlyAndATvPostsTheNotification() {
    // API 28: the phone starts the activity directly without overlay permission, while a TV posts
    // the notification instead.
    setSdk(Build.VERSION_CODES.P);
    start(KioskForegroundService.ACTION_RELAUNCH);
    assertLaunch(startedActivity(), MainActivity.class);
    assertNull(launchNotification());

    setTelevision();
    start(KioskForegroundService.ACTION_RELAUNCH);
    assertNull(startedActivity());
    assertLaunch(shadowOf(launchNotification().fullScreenIntent).getSavedIntent(),
        TvActivity.class);
  }

  @Test
  public void screenOnAfterOffSetsTheScreenWakeAlarmAndTaskRemovalTheRelaunch() {
    // Exact alarms are allowed, so both alarms here must come out exact.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    KioskForegroundService service = start(null);
    // The off is recorded as kiosk.wasScreenOff in the preferences, so the following on counts as
    // a wake.
    broadcast(Intent.ACTION_SCREEN_OFF);
    assertTrue(prefs().getBoolean("kiosk.wasScreenOff", false));
    broadcast(Intent.ACTION_SCREEN_ON);
    // The screen wake is due in 500 ms with request code 2003; removing the task then sets the
    // relaunch in 5 s with request code 2002.
    assertAlarm(alarmFor(KioskForegroundService.ACTION_SCREEN_WAKE), 500L,
        RelaunchReceiver.class, 2003, true);

    service.onTaskRemoved(new Intent());
    assertAlarm(alarmFor(KioskForegroundService.ACTION_RELAUNCH), 5_000L,
        RelaunchReceiver.class, 2002, true);
  }

  @Test
  public void screenWakeWithoutExactAlarmsLaunchesAtOnce() {
    // Exact alarms are not allowed, so instead of the 500 ms alarm the service launches at once;
    // USER_PRESENT triggers this with no SCREEN_OFF before it.
    ShadowSettings.setCanDrawOverlays(true);
    start(null);
    broadcast(Intent.ACTION_USER_PRESENT);
    assertNull(alarmFor(KioskForegroundService.ACTION_SCREEN_WAKE));
    assertLaunch(startedActivity(), MainActivity.class);
  }

  @Test
  public void screenOnCountsOnlyAfterAnOffAndNeedsAutoRelaunch() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    start(null);
    // The first SCREEN_ON after start must set the wake alarm, or the next line's cancel would
    // fail; once it is cancelled, a second ON with no OFF between sets none.
    broadcast(Intent.ACTION_SCREEN_ON);
    app.getSystemService(AlarmManager.class)
        .cancel(alarmFor(KioskForegroundService.ACTION_SCREEN_WAKE).operation);
    broadcast(Intent.ACTION_SCREEN_ON);
    assertNull(alarmFor(KioskForegroundService.ACTION_SCREEN_WAKE));

    // With autoRelaunch off, even off, on and USER_PRESENT in turn set no wake alarm.
    setAutoRelaunch(false);
    broadcast(Intent.ACTION_SCREEN_OFF);
    broadcast(Intent.ACTION_SCREEN_ON);
    broadcast(Intent.ACTION_USER_PRESENT);
    assertNull(alarmFor(KioskForegroundService.ACTION_SCREEN_WAKE));
  }

  @Test
  public void exactAlarmRefusalFallsBackToAnInexactAlarm() {
    // No exact-alarm permission here, so the relaunch falls back to an inexact alarm with the same
    // delay and request code.
    start(null).onTaskRemoved(new Intent());
    assertAlarm(alarmFor(KioskForegroundService.ACTION_RELAUNCH), 5_000L,
        RelaunchReceiver.class, 2002, false);
  }

  @Test
  public void wakeMonitorStartsTheKioskServiceAndStops() {
    // The monitor is expected to start the kiosk service with no action and then stop itself.
    WakeMonitorService monitor = Robolectric.buildService(WakeMonitorService.class)
        .create().startCommand(0, 1).get();
    assertStartedService(null);
    assertTrue(shadowOf(monitor).isStoppedBySelf());
  }
}
