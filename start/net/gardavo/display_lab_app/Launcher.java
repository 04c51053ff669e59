package net.gardavo.display_lab_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: launches the app under Robolectric as Android's launcher does and prints what came
 * of it. Run it with {@code mvn -q test -Dtest=Launcher}; {@code -Dtv=true} puts the device in
 * television UI mode, where the leanback launcher starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void launch() throws Exception {
    boolean tv = Boolean.getBoolean("tv");
    Application app = RuntimeEnvironment.getApplication();
    if (tv) {
      shadowOf(app.getSystemService(UiModeManager.class))
          .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    // The launcher resolves the package's MAIN activity in its category from the manifest.
    Intent main = new Intent(Intent.ACTION_MAIN)
        .addCategory(tv ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    ActivityInfo target = app.getPackageManager().resolveActivity(main, 0).activityInfo;
    main.setClassName(target.packageName, target.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Activity activity = Robolectric
        .buildActivity(Class.forName(target.name).asSubclass(Activity.class), main)
        .setup()
        .get();
    System.out.println("Activity: " + activity.getClass().getName() + " (resumed)");

    // The system runs the foreground service that the activity asked for.
    Intent serviceIntent = shadowOf(app).getNextStartedService();
    Service service = Robolectric.buildService(KioskForegroundService.class, serviceIntent)
        .create()
        .startCommand(0, 1)
        .get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    System.out.println("Foreground service: " + serviceIntent.getComponent().getClassName());
    System.out.println("Notification: "
        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm watchdog = alarms.peekNextScheduledAlarm();
    System.out.println("Watchdog alarm: " + shadowOf(watchdog.operation).getSavedIntent()
        + " in " + (watchdog.triggerAtTime - SystemClock.elapsedRealtime()) + " ms, every "
        + watchdog.interval + " ms");
  }
}
