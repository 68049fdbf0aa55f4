/*
 * Hands React Native the ads native module and the banner view manager, which together make up the
 * JavaScript side's ads API.
 */
package com.valradex.wallpapers.ads

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the ads bridge with React Native: the TencentAds module and the TencentBannerView
 * component.
 */
class TencentAdsPackage : ReactPackage {
  /**
   * Each call builds a new module bound to the context it is given.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(TencentAdsModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> =
    listOf(TencentBannerViewManager())
}
