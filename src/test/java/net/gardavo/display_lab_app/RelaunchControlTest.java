/*
 * Runs each test twice, for MainActivity with request code 1001 and TvActivity with 1002, checking
 * the relaunch alarm that both activities carry. Covered are scheduling and cancelling it over the
 * channel, the suppression window, and scheduling on pause or back with cancelling on resume. Also
 * covered is the crash handler, which schedules a relaunch, writes lastCrashTime to disk and kills
 * the process unless the last crash was under 15 s ago. Each relaunch alarm checked is 5 s out and
 * goes to RelaunchReceiver; only the request code differs.
 */
package net.gardavo.display_lab_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.QueuedWork;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;

import io.flutter.embedding.android.FlutterActivity;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** Relaunch control, lifecycle and crash relaunch, which both activities carry. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RelaunchControlTest extends JobTest {
  /**
   * "{0}" labels each run with its activity class.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> activities() {
    return List.of(new Object[] {MainActivity.class, 1001}, new Object[] {TvActivity.class, 1002});
  }

  private final Class<? extends FlutterActivity> type;
  private final int requestCode;

  public RelaunchControlTest(Class<? extends FlutterActivity> type, int requestCode) {
    this.type = type;
    this.requestCode = requestCode;
  }

  private ActivityController<? extends FlutterActivity> started() {
    // Exact alarms are allowed before setup so alarms set during launch come out exact; a test may
    // revoke this afterwards.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    return Robolectric.buildActivity(type).setup();
  }

  private void assertRelaunchAlarm(boolean exact) {
    assertAlarm(alarmFor(KioskForegroundService.ACTION_RELAUNCH), 5_000L, RelaunchReceiver.class,
        requestCode, exact);
  }

  private long suppressedUntil() {
    // An elapsed-realtime deadline; 0 when never set.
    return prefs().getLong("suppressRelaunchUntilElapsed", 0L);
  }

  @Test
  public void channelSchedulesCancelsAndSuppressesTheRelaunch() {
    FlutterActivity activity = started().get();
    assertNull(call(activity, "scheduleRelaunch", null));
    assertRelaunchAlarm(true);
    assertNull(call(activity, "cancelRelaunch", null));
    assertNull(alarmFor(KioskForegroundService.ACTION_RELAUNCH));

    // A 30000 ms argument sets the deadline to now plus 30000; no argument defaults to 90000 ms.
    // With elapsed at 1000 that is 31000, then 91000.
    call(activity, "suppressNextRelaunch", Map.of("durationMs", 30_000));
    assertEquals(SystemClock.elapsedRealtime() + 30_000L, suppressedUntil());
    call(activity, "suppressNextRelaunch", null);
    assertEquals(SystemClock.elapsedRealtime() + 90_000L, suppressedUntil());
  }

  @Test
  public void exactAlarmRefusalFallsBackToAnInexactAlarm() {
    FlutterActivity activity = started().get();
    // Revoked after launch so only the channel's scheduling meets the refusal.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    call(activity, "scheduleRelaunch", null);
    assertRelaunchAlarm(false);
  }

  @Test
  public void pauseSchedulesTheRelaunchAndResumeCancelsIt() {
    setAutoRelaunch(true);
    ActivityController<? extends FlutterActivity> controller = started();
    controller.pause();
    assertRelaunchAlarm(true);
    controller.resume();
    assertNull(alarmFor(KioskForegroundService.ACTION_RELAUNCH));
  }

  @Test
  public void pauseNeedsAutoRelaunch() {
    // autoRelaunch was never turned on, so pausing leaves no alarm.
    started().pause();
    assertNull(alarmFor(KioskForegroundService.ACTION_RELAUNCH));
  }

  @Test
  public void suppressionWindowSkipsPauseButNotBack() {
    setAutoRelaunch(true);
    ActivityController<? extends FlutterActivity> controller = started();
    // Inside the 60 s window a pause schedules nothing, yet a back press still schedules the
    // relaunch.
    call(controller.get(), "suppressNextRelaunch", Map.of("durationMs", 60_000L));
    controller.pause();
    assertNull(alarmFor(KioskForegroundService.ACTION_RELAUNCH));
    controller.get().onBackPressed();
    assertRelaunchAlarm(true);
  }

  @Test
  @Config(shadows = QueuedApplyShadow.class)
  public void crashSchedulesTheRelaunchRecordsItAndEndsTheProcess() throws Exception {
    setAutoRelaunch(true);
    started();
    // The kill takes any write still queued for the disk with it; hold the queue to see that.
    QueuedWork.waitToFinish();
    CountDownLatch killed = new CountDownLatch(1);
    // This task occupies the QueuedWork handler thread until the latch opens, so any apply() made
    // by the crash handler stays queued.
    ReflectionHelpers.<Handler>callStaticMethod(QueuedWork.class, "getHandler").post(() -> {
      try {
        killed.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    crash();
    // Read while the queue is held: finding lastCrashTime on disk shows the crash handler wrote it
    // synchronously, not by a queued apply().
    String onDisk =
        Files.readString(app.getSharedPreferencesPath("FlutterSharedPreferences").toPath());
    // Releases the handler thread so the queued work can drain.
    killed.countDown();
    assertRelaunchAlarm(true);
    assertTrue(onDisk.contains("lastCrashTime"));
    assertTrue(System.currentTimeMillis() - prefs().getLong("lastCrashTime", 0L) < 1_000L);
    // ShadowProcess records the kill of this pid instead of ending the JVM.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void crashWithin15SecondsOfTheLastDoesNotRelaunch() {
    setAutoRelaunch(true);
    started();
    // 14 s since the last crash is inside the 15 s window, so no relaunch; 16 s is outside it.
    prefs().edit().putLong("lastCrashTime", System.currentTimeMillis() - 14_000L).commit();
    crash();
    assertNull(alarmFor(KioskForegroundService.ACTION_RELAUNCH));

    prefs().edit().putLong("lastCrashTime", System.currentTimeMillis() - 16_000L).commit();
    crash();
    assertRelaunchAlarm(true);
  }

  @Test
  public void crashNeedsAutoRelaunch() {
    // autoRelaunch was never set, so a crash schedules nothing.
    started();
    crash();
    assertNull(alarmFor(KioskForegroundService.ACTION_RELAUNCH));
  }
}
