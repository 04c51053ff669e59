package net.gardavo.display_lab_app;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/** As on Android, apply() queues the disk write and returns; Robolectric's own waits for it. */
@Implements(className = "android.app.SharedPreferencesImpl$EditorImpl", isInAndroidSdk = false)
public class QueuedApplyShadow {
  @RealObject Object realObject;

  @Implementation
  protected void apply() {
    Shadow.directlyOn(realObject, "android.app.SharedPreferencesImpl$EditorImpl", "apply");
  }
}
