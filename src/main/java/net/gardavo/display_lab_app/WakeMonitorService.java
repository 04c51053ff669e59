/*
 * Forwards each start request to KioskForegroundService, started as a foreground service from API
 * 26, then stops itself. The incoming intent is not read or passed on, so the kiosk service gets a
 * plain start with no action.
 */
package net.gardavo.display_lab_app;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Delegates wake monitoring to {@link KioskForegroundService} and stops itself.
 */
public class WakeMonitorService extends Service {
    private static final String TAG = "WakeMonitorService";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Delegating wake monitoring to KioskForegroundService");
        Intent svc = new Intent(this, KioskForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(svc);
        } else {
            startService(svc);
        }
        stopSelf();
        // NOT_STICKY stops the platform from recreating this service after it is killed.
        return START_NOT_STICKY;
    }
}
