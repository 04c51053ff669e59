/*
 * Delivers each action to RelaunchReceiver through a PendingIntent, as an alarm would, and checks
 * which path it takes. With an exemption from background-start limits it starts the activity
 * directly: exact-alarm permission at the default SDK, overlay permission on API 29 to 30, none
 * below 29. Otherwise it starts the kiosk service with an action. After a direct start, a check
 * 1.2 s later falls back to the service if the app has not reached the front. autoRelaunch gates
 * every action but the boot launch, and nothing starts while the app is in front.
 */
package net.gardavo.display_lab_app;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class RelaunchReceiverTest extends JobTest {

  @Before
  public void appInBackgroundWithAutoRelaunch() {
    setInBackground();
    setAutoRelaunch(true);
  }

  private void deliver(String action) throws Exception {
    deliver(RelaunchReceiver.class, action);
  }

  private void waitForTheCheck() {
    // 1200 ms reaches the fallback check timed in the first test.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200L));
  }

  @Test
  public void exemptRelaunchStartsTheActivityAndFallsBackToTheServiceWhenNotInFront()
      throws Exception {
    // Exact-alarm permission is the exemption at the test's default SDK.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    deliver(KioskForegroundService.ACTION_RELAUNCH);
    assertLaunch(shadowOf(app).getNextStartedActivity(), MainActivity.class);
    // At 1199 ms there is no fallback yet; the next millisecond starts the service with the
    // relaunch action.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_199L));
    assertNull(shadowOf(app).getNextStartedService());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1L));
    assertStartedService(KioskForegroundService.ACTION_RELAUNCH);
  }

  @Test
  public void noFallbackOnceTheActivityIsInFront() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    setTelevision();
    deliver(KioskForegroundService.ACTION_SCREEN_WAKE);
    assertLaunch(shadowOf(app).getNextStartedActivity(), TvActivity.class);
    // Raised to foreground after the start but before the check, so the check finds the activity
    // in front.
    setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    waitForTheCheck();
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void withoutAnExemptionTheServiceGetsTheAction() throws Exception {
    // Without an exemption SCREEN_WAKE reaches the service as ACTION_RELAUNCH, while the boot
    // launch keeps its own action.
    deliver(KioskForegroundService.ACTION_SCREEN_WAKE);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertStartedService(KioskForegroundService.ACTION_RELAUNCH);
    deliver(RelaunchReceiver.ACTION_BOOT_LAUNCH);
    assertStartedService(RelaunchReceiver.ACTION_BOOT_LAUNCH);
  }

  @Test
  public void autoRelaunchGatesAllButTheBootLaunch() throws Exception {
    setAutoRelaunch(false);
    deliver(KioskForegroundService.ACTION_RELAUNCH);
    deliver(KioskForegroundService.ACTION_SCREEN_WAKE);
    assertNull(shadowOf(app).getNextStartedService());
    deliver(RelaunchReceiver.ACTION_BOOT_LAUNCH);
    assertStartedService(RelaunchReceiver.ACTION_BOOT_LAUNCH);
  }

  @Test
  public void skipsWhenTheAppIsInFront() throws Exception {
    setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    deliver(RelaunchReceiver.ACTION_BOOT_LAUNCH);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void onApi29To30TheOverlayPermissionIsTheExemption() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // API 30: exact-alarm permission alone is no exemption there, so the service gets the action
    // until overlay permission is granted.
    setSdk(Build.VERSION_CODES.R);
    deliver(KioskForegroundService.ACTION_RELAUNCH);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertStartedService(KioskForegroundService.ACTION_RELAUNCH);

    ShadowSettings.setCanDrawOverlays(true);
    deliver(KioskForegroundService.ACTION_RELAUNCH);
    assertLaunch(shadowOf(app).getNextStartedActivity(), MainActivity.class);
  }

  @Test
  public void belowApi29TheActivityIsAlwaysStarted() throws Exception {
    // API 28 needs no permission to start the activity; the app stays in the background, so the
    // check still falls back with the boot action.
    setSdk(Build.VERSION_CODES.P);
    deliver(RelaunchReceiver.ACTION_BOOT_LAUNCH);
    assertLaunch(shadowOf(app).getNextStartedActivity(), MainActivity.class);
    waitForTheCheck();
    assertStartedService(RelaunchReceiver.ACTION_BOOT_LAUNCH);
  }

  @Test
  public void watchdogAlarmStartsTheServiceWithTheWatchdogLaunch() throws Exception {
    // Creating the service schedules the watchdog; sending its PendingIntent stands in for the
    // alarm firing.
    Robolectric.buildService(KioskForegroundService.class).create();
    ShadowAlarmManager.ScheduledAlarm watchdog = alarms().peekNextScheduledAlarm();
    watchdog.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertStartedService(KioskForegroundService.ACTION_WATCHDOG_LAUNCH);

    // With autoRelaunch off the same watchdog starts nothing.
    setAutoRelaunch(false);
    watchdog.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedService());
  }
}
