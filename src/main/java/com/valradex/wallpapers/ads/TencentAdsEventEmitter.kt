/*
 * Relays native ad events to JavaScript through one shared bridge context: emit adds adType and
 * event keys to the payload and sends it as TencentAdsEvent, and drops the event silently while no
 * context is bound.
 */
package com.valradex.wallpapers.ads

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

object TencentAdsEventEmitter {
  @Volatile private var reactContext: ReactApplicationContext? = null

  fun bind(context: ReactApplicationContext) {
    reactContext = context
  }

  fun unbind(context: ReactApplicationContext) {
    // The identity check keeps a newer context bound when an older module instance is torn down
    // after it.
    if (reactContext === context) {
      reactContext = null
    }
  }

  fun emit(adType: String, event: String, payload: WritableMap? = null) {
    val ctx = reactContext ?: return
    val map = payload ?: Arguments.createMap()
    map.putString("adType", adType)
    map.putString("event", event)
    ctx
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("TencentAdsEvent", map)
  }
}
