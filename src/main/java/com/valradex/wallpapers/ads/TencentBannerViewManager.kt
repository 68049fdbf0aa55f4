/*
 * Registers TencentBannerView with React Native under that name and passes the posId prop straight
 * to the view's setPosId, which decides whether a reload is needed.
 */
package com.valradex.wallpapers.ads

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class TencentBannerViewManager : SimpleViewManager<TencentBannerView>() {

  override fun getName(): String = "TencentBannerView"

  override fun createViewInstance(reactContext: ThemedReactContext): TencentBannerView {
    return TencentBannerView(reactContext)
  }

  @ReactProp(name = "posId")
  fun setPosId(view: TencentBannerView, posId: String?) {
    view.setPosId(posId)
  }

}
