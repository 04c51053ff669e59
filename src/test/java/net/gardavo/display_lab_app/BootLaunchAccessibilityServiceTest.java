/*
 * Drives the boot-launch accessibility service through connection and its timed delays, checking
 * when it starts the app's activity. A setup marker, stored as a wall-clock time, launches the app
 * once and is then removed, or is removed without a launch once it is stale. Separately, a boot
 * launch needs the boot window, the flutter.autoStart preference and the app out of front. Time is
 * moved with ShadowSystemClock and by idling the main looper.
 */
package net.gardavo.display_lab_app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BootLaunchAccessibilityServiceTest extends JobTest {
  /**
   * Preference key holding the wall-clock time at which setup was marked pending.
   */
  private static final String MARKER = "a11ySetupPendingAtWallClock";

  @Before
  public void appInBackground() {
    // Every test starts with the app ranked cached, so the in-front check blocks only where a test
    // raises the importance.
    setInBackground();
  }

  /** Binds the service as the system does and lets the given time pass. */
  private ServiceController<BootLaunchAccessibilityService> connect(long waitMs) {
    ServiceController<BootLaunchAccessibilityService> controller =
        Robolectric.buildService(BootLaunchAccessibilityService.class).create();
    // Robolectric does not bind accessibility services, so onServiceConnected is called directly;
    // idling then runs any launch posted within waitMs.
    controller.get().onServiceConnected();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs));
    return controller;
  }

  private void afterBootWindow() {
    // Six minutes on the system clock is enough to take the device out of the boot window, as the
    // last test shows.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
  }

  @Test
  public void freshSetupMarkerLaunchesTheAppOnConnect() {
    BootLaunchAccessibilityService.markSetupPending(app);
    // Outside the boot window, so the launch seen here can only come from the marker.
    afterBootWindow();
    ServiceController<BootLaunchAccessibilityService> controller = connect(1_500L);
    assertLaunch(shadowOf(app).getNextStartedActivity(), MainActivity.class);
    assertFalse(prefs().contains(MARKER));
    assertTrue(BootLaunchAccessibilityService.isConnected());
    controller.destroy();
    assertFalse(BootLaunchAccessibilityService.isConnected());
  }

  @Test
  public void staleOrUsedMarkersDoNotLaunch() {
    afterBootWindow();
    // A marker 16 minutes old counts as stale: it is removed and nothing launches.
    prefs().edit().putLong(MARKER, System.currentTimeMillis() - 16 * 60_000L).commit();
    connect(1_500L);
    assertFalse(prefs().contains(MARKER));
    assertNull(shadowOf(app).getNextStartedActivity());

    // A fresh marker launches on the first connect and is consumed, so the second connect finds
    // none; the next line drains the first launch.
    BootLaunchAccessibilityService.markSetupPending(app);
    connect(1_500L);
    shadowOf(app).getNextStartedActivity();
    connect(1_500L);
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void withinTheBootWindowAutoStartLaunchesAfterThreeSeconds() {
    setTelevision();
    // At 2999 ms nothing has started; one more millisecond reaches the 3 s delay, and the TV
    // activity starts because the device is in television mode.
    connect(2_999L);
    assertNull(shadowOf(app).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1L));
    assertLaunch(shadowOf(app).getNextStartedActivity(), TvActivity.class);
  }

  @Test
  public void bootLaunchNeedsTheWindowAutoStartAndTheAppOutOfFront() {
    // With autoStart off, nothing launches even inside the window; then autoStart on with the app
    // in front; then only the expired window stands in the way.
    prefs().edit().putBoolean("flutter.autoStart", false).commit();
    connect(3_000L);
    assertNull(shadowOf(app).getNextStartedActivity());

    prefs().edit().putBoolean("flutter.autoStart", true).commit();
    setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    connect(3_000L);
    assertNull(shadowOf(app).getNextStartedActivity());

    setInBackground();
    afterBootWindow();
    connect(3_000L);
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void enabledInSettingsOnlyWhenListed() {
    assertFalse(BootLaunchAccessibilityService.isEnabledInSettings(app));
    // Entries are colon-separated components; the service counts as enabled only once its own
    // component is in the list.
    Settings.Secure.putString(app.getContentResolver(),
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "other.app/.Reader:net.gardavo.display_lab_app/.BootLaunchAccessibilityService");
    assertTrue(BootLaunchAccessibilityService.isEnabledInSettings(app));
  }
}
