/*
 * Launches each Flutter activity as the launcher would, then runs the foreground service that the
 * launch asked for. It checks the service's ongoing notification and the repeating watchdog alarm
 * it sets. Other tests query the activities over the relaunch channel, where the phone and TV
 * activities answer different sets of methods. State and helpers such as call, alarms and
 * assertAlarm come from JobTest.
 */
package net.gardavo.display_lab_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ActivityLaunchTest extends JobTest {

  /** Runs the activity as the launcher does and the service it starts as the system does. */
  private <T extends FlutterActivity> T launch(Class<T> type) {
    // setup() drives create, start and resume, so the activity's service start is already recorded
    // when getNextStartedService pops it below.
    T activity = Robolectric.buildActivity(type).setup().get();
    // A launch is expected to install a process-wide crash handler; JobTest clears it after every
    // test.
    assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
    // Robolectric only records a started service, so it is built and started here by hand with the
    // recorded intent, as the system would.
    Intent started = shadowOf(app).getNextStartedService();
    KioskForegroundService service = Robolectric
        .buildService(KioskForegroundService.class, started).create().startCommand(0, 1).get();

    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Signage service active",
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(KioskForegroundService.CHANNEL_ID, notification.getChannelId());
    // FLAG_ONGOING_EVENT is one bit among the flags, so it is masked out rather than compared with
    // the whole field.
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // Tapping the notification must reopen the very class that was launched, MainActivity on a
    // phone or TvActivity on a TV.
    assertEquals(type.getName(), shadowOf(notification.contentIntent)
        .getSavedIntent().getComponent().getClassName());

    ScheduledAlarm watchdog = alarms().peekNextScheduledAlarm();
    // The watchdog is due 60 s from now on the elapsed clock, goes to AlarmWatchdogReceiver with
    // request code 2001, is inexact, and repeats every 60 s.
    assertAlarm(watchdog, 60_000L, AlarmWatchdogReceiver.class, 2001, false);
    assertEquals(60_000L, watchdog.interval);
    assertEquals(AlarmWatchdogReceiver.ACTION_WATCHDOG,
        shadowOf(watchdog.operation).getSavedIntent().getAction());
    return activity;
  }

  @Test
  public void phoneLaunchStartsTheKioskServiceAndAnswersOnTheChannel() {
    MainActivity activity = launch(MainActivity.class);
    // The device was never put in television mode, so the phone activity answers false.
    assertEquals(false, call(activity, "isTelevision", null));
  }

  @Test
  public void tvLaunchStartsTheKioskServiceAndAnswersOnItsOwnChannel() {
    // Television mode is set before the launch so the activity and its service see it from the
    // start.
    setTelevision();
    TvActivity activity = launch(TvActivity.class);
    // TvActivity leaves isTelevision unhandled, which the messenger reports as NOT_IMPLEMENTED;
    // exact alarms were never allowed in this test, hence false.
    assertEquals(BinaryMessenger.NOT_IMPLEMENTED, call(activity, "isTelevision", null));
    assertEquals(false, call(activity, "canScheduleExactAlarms", null));
  }

  @Test
  public void phoneQueriesReportTheDeviceAndOpenPermissionSettings() {
    // Built without launch() because only channel answers are checked here, not the service.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // No package named "com.google.android.gms" is installed yet, so this stays false until one is
    // added at the end.
    assertEquals(false, call(activity, "isGmsAvailable", null));
    assertEquals(false, call(activity, "checkOverlayPermission", null));
    // The request methods answer true and open a settings screen, whose intent is popped from the
    // shadow's record of started activities.
    assertEquals(true, call(activity, "requestOverlayPermission", null));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
    // The settings screen is aimed at this app through a "package:" data URI.
    assertEquals("package:" + app.getPackageName(), opened.getDataString());
    assertEquals(false, call(activity, "canScheduleExactAlarms", null));
    assertEquals(true, call(activity, "requestExactAlarmPermission", null));
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
        shadowOf(activity).getNextStartedActivity().getAction());
    // openKioskMenu is not handled by the phone activity.
    assertEquals(BinaryMessenger.NOT_IMPLEMENTED, call(activity, "openKioskMenu", null));

    // An enabled package record under the Play services name is all it takes for isGmsAvailable to
    // turn true.
    PackageInfo gms = new PackageInfo();
    gms.packageName = "com.google.android.gms";
    gms.applicationInfo = new ApplicationInfo();
    gms.applicationInfo.enabled = true;
    shadowOf(app.getPackageManager()).installPackage(gms);
    assertEquals(true, call(activity, "isGmsAvailable", null));
  }

  @Test
  public void tvQueriesOpenExactAlarmSettings() {
    TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
    // With exact alarms allowed the query answers true, yet the request still opens the settings
    // screen for this package.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    assertEquals(true, call(activity, "canScheduleExactAlarms", null));
    assertEquals(true, call(activity, "requestExactAlarmPermission", null));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.getAction());
    assertEquals("package:" + app.getPackageName(), opened.getDataString());
  }
}
