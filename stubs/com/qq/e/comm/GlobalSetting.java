// Stand-in for the ad SDK's global settings (stubs/, see README).
package com.qq.e.comm;

public final class GlobalSetting {
  private static volatile boolean sCollectAppInstallStatus = true;

  private GlobalSetting() {}

  public static void setEnableCollectAppInstallStatus(boolean enable) {
    sCollectAppInstallStatus = enable;
  }

  public static boolean isEnableCollectAppInstallStatus() {
    return sCollectAppInstallStatus;
  }
}
