/*
 * Checks that the plugin's auto-start flag reads false on a fresh app and true once stored. It
 * also checks that the stored value lands in the "flutter_autostart" preferences file under
 * "auto_start_enabled".
 */
package com.galridex.flutter_autostart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterAutostartTest {
  @Test
  public void autoStartFlagIsOffUntilStored() {
    Context context = RuntimeEnvironment.getApplication();
    assertFalse(FlutterAutostartPluginKt.isAutoStartEnabled(context));
    FlutterAutostartPluginKt.setAutoStartEnabled(context, true);
    assertTrue(FlutterAutostartPluginKt.isAutoStartEnabled(context));
    // The file is read directly with a false default, so the check fails if the plugin kept the
    // flag anywhere but this key.
    assertTrue(context.getSharedPreferences("flutter_autostart", Context.MODE_PRIVATE)
        .getBoolean("auto_start_enabled", false));
  }
}
