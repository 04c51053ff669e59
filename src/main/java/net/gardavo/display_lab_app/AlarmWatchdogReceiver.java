/*
 * Receives the repeating watchdog alarm broadcast. Only when the stored auto-relaunch flag is
 * true, it starts the kiosk service with the watchdog-launch action, and the service then decides
 * whether the app must be brought back to the front.
 */
package net.gardavo.display_lab_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class AlarmWatchdogReceiver extends BroadcastReceiver {

  private static final String TAG         = "AlarmWatchdog";
  private static final String PREFS_NAME  = "FlutterSharedPreferences";

  static final String ACTION_WATCHDOG = "net.gardavo.display_lab_app.WATCHDOG";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "Watchdog alarm fired");
    // The flag is read from the same preferences file and key that the service and activity use,
    // and a missing key counts as off, so nothing is started until the flag has been saved as
    // true.
    if (!context
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getBoolean("flutter.autoRelaunch", false)) {
      Log.d(TAG, "Auto-relaunch off — skipping");
      return;
    }
    // Hand off to the service, which relaunches the app if it is not in the foreground.
    Intent serviceIntent = new Intent(context, KioskForegroundService.class);
    serviceIntent.setAction(KioskForegroundService.ACTION_WATCHDOG_LAUNCH);
    // On Android 8 and later a background start must use startForegroundService, and the service
    // then has to call startForeground promptly, which its onStartCommand does on every start.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(serviceIntent);
    } else {
      context.startService(serviceIntent);
    }
  }
}
