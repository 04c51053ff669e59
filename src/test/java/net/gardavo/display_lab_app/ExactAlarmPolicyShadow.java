package net.gardavo.display_lab_app;

import android.app.AlarmManager;
import android.app.PendingIntent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/** As on Android 12 and later, an exact alarm is refused with a SecurityException unless allowed. */
@Implements(AlarmManager.class)
public class ExactAlarmPolicyShadow extends ShadowAlarmManager {
  @Implementation
  @Override
  protected void setExactAndAllowWhileIdle(int type, long triggerAtTime, PendingIntent operation) {
    if (!canScheduleExactAlarms()) throw new SecurityException("exact alarms not allowed");
    super.setExactAndAllowWhileIdle(type, triggerAtTime, operation);
  }
}
