// Stand-in for the ad SDK's entry point (stubs/, see README): an ad service, not served. It records
// the app id; the ads below deliver only after it.
package com.qq.e.comm.managers;

import android.content.Context;

public final class GDTAdSdk {
  private static volatile String sAppId;

  private GDTAdSdk() {}

  public static void init(Context context, String appId) {
    sAppId = appId;
  }

  public static boolean isInitialized() {
    return sAppId != null && !sAppId.isEmpty();
  }
}
