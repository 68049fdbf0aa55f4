// Stand-in for Expo's SplashScreenManager (stubs/, see README): remembers the activity whose splash
// screen stays up until JavaScript hides it; there is no JavaScript here to hide it.
package expo.modules.splashscreen;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class SplashScreenManager {
  private static WeakReference<Activity> sRegistered = new WeakReference<>(null);

  private SplashScreenManager() {}

  public static void registerOnActivity(Activity activity) {
    // This only remembers the activity; Expo's version also keeps the system splash screen up.
    sRegistered = new WeakReference<>(activity);
  }

  public static boolean isRegisteredOn(Activity activity) {
    return sRegistered.get() == activity;
  }
}
