/*
 * Base for the app's Robolectric tests. It holds the application and reads and writes the
 * FlutterSharedPreferences file. It sets device state (process importance, television mode, SDK
 * level) and checks alarms, activity launches and started services as the code under test leaves
 * them. call sends channel methods, deliver sends a broadcast through a PendingIntent, and crash
 * drives the default uncaught-exception handler with exits trapped. restoreProcessState undoes the
 * two static, process-wide changes after every test.
 */
package net.gardavo.display_lab_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;

import java.security.Permission;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** What the jobs' tests share: the app's state and the host's side of each start. */
abstract class JobTest {
  /**
   * The three flags every launch intent must carry; assertLaunch masks with this set, so extra
   * flags do not fail it.
   */
  static final int LAUNCH_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK
      | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Captured when the test is built so that a test which lowers SDK_INT with setSdk can be put
   * back afterwards.
   */
  private final int sdk = Build.VERSION.SDK_INT;

  @After
  public void restoreProcessState() {
    // Both the handler and SDK_INT are static, so without this one test's values would carry into
    // the next.
    Thread.setDefaultUncaughtExceptionHandler(null);
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
  }

  SharedPreferences prefs() {
    // The file Flutter's shared_preferences plugin keeps on Android, which is why its keys carry
    // the "flutter." prefix; mode 0 is MODE_PRIVATE.
    return app.getSharedPreferences("FlutterSharedPreferences", 0);
  }

  void setAutoRelaunch(boolean on) {
    // commit() writes synchronously, so the code under test sees the new value at once.
    prefs().edit().putBoolean("flutter.autoRelaunch", on).commit();
  }

  /** The app's process as the system ranks it; IMPORTANCE_FOREGROUND means it is in front. */
  void setAppImportance(int importance) {
    // Replaces the shadow's process list with a single entry for the app's own package and pid.
    ActivityManager.RunningAppProcessInfo process =
        new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
    process.importance = importance;
    shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
  }

  void setInBackground() {
    setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
  }

  void setTelevision() {
    shadowOf(app.getSystemService(UiModeManager.class))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
  }

  void setSdk(int sdkInt) {
    // Overwrites the static SDK_INT by reflection so version branches can be taken;
    // restoreProcessState puts it back.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
  }

  ShadowAlarmManager alarms() {
    return shadowOf(app.getSystemService(AlarmManager.class));
  }

  /** The scheduled alarm whose intent carries the action, or null. */
  ScheduledAlarm alarmFor(String action) {
    for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
      // Matches on the action of the PendingIntent's saved intent and returns the first match.
      if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
    }
    return null;
  }

  void assertAlarm(ScheduledAlarm alarm, long delayMs, Class<?> receiver, int requestCode,
      boolean exact) {
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
    // Robolectric's clock moves only when advanced, so the trigger equals now plus the delay
    // exactly, e.g. elapsed 100 with a 5000 delay expects 5100.
    assertEquals(SystemClock.elapsedRealtime() + delayMs, alarm.triggerAtTime);
    assertEquals(receiver.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    assertEquals(requestCode, shadowOf(alarm.operation).getRequestCode());
    // An exact alarm carries the WINDOW_EXACT window length; any other window counts as inexact.
    assertEquals(exact, alarm.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT);
  }

  void assertLaunch(Intent intent, Class<?> activity) {
    assertEquals(activity.getName(), intent.getComponent().getClassName());
    assertEquals(LAUNCH_FLAGS, intent.getFlags() & LAUNCH_FLAGS);
  }

  void assertStartedService(String action) {
    // Pops the next recorded start; a null action expects a start that carries none.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(KioskForegroundService.class.getName(), started.getComponent().getClassName());
    assertEquals(action, started.getAction());
  }

  /** Sends a method call on the relaunch channel as Dart does and returns the answer. */
  Object call(FlutterActivity activity, String method, Map<String, Object> arguments) {
    // The answer is whatever the channel's handler returned, or NOT_IMPLEMENTED when it leaves the
    // method unhandled.
    return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
        .send("net.gardavo.display_lab_app/relaunch", new MethodCall(method, arguments));
  }

  /** Delivers a broadcast through the system, as an alarm's PendingIntent does. */
  void deliver(Class<?> receiver, String action) throws Exception {
    // Idling the main looper lets onReceive and any work it posts with no delay run before the
    // caller checks.
    PendingIntent.getBroadcast(app, 0, new Intent(app, receiver).setAction(action),
        PendingIntent.FLAG_IMMUTABLE).send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Throws into the process-wide handler and expects it to end the process with status 2. */
  void crash() {
    SecurityManager previous = System.getSecurityManager();
    // Allows everything but turns System.exit into a SecurityException naming the status, so the
    // handler's exit unwinds back here instead of ending the test JVM.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission perm) {}

      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      Thread.getDefaultUncaughtExceptionHandler()
          .uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
      // Reached only if the handler returned without calling exit.
      fail("the crash handler returned");
    } catch (SecurityException exit) {
      assertEquals("exit 2", exit.getMessage());
    } finally {
      // Restored even when an assertion fails, so later code can exit normally.
      System.setSecurityManager(previous);
    }
  }
}
