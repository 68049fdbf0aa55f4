// Stand-in for the ad SDK's entry point (stubs/, see README): an ad service, not served. It records
// the app id; the ads below deliver only once it is started.
package com.qq.e.comm.managers;

import android.content.Context;

public final class GDTAdSdk {
  private static volatile String sAppId;
  private static volatile boolean sStarted;

  private GDTAdSdk() {}

  public static void init(Context context, String appId) {
    sAppId = appId;
    sStarted = true;
  }

  /** Takes the app id without starting the SDK, so no ad loads yet. */
  public static void initWithoutStart(Context context, String appId) {
    sAppId = appId;
    sStarted = false;
  }

  public static boolean isInitialized() {
    return sStarted && sAppId != null && !sAppId.isEmpty();
  }
}
