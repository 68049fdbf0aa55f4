/*
 * Exposes ad operations to JavaScript as the TencentAds native module, and each method answers
 * through its promise. initialize binds the event emitter to this context and invalidate unbinds
 * it, so events only reach JavaScript while the module is live. Most calls first need a current
 * activity and reject with NO_ACTIVITY without one. The banner calls and the interstitial and
 * rewarded shows run on the UI thread, while configuration, splash start and loads run on the
 * calling thread; each turns any throwable into a rejection.
 */
package com.valradex.wallpapers.ads

import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class TencentAdsModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "TencentAds"

  companion object {
    private const val TAG = "TencentAdsBridge"
  }

  override fun initialize() {
    super.initialize()
    TencentAdsEventEmitter.bind(reactContext)
  }

  override fun invalidate() {
    TencentAdsEventEmitter.unbind(reactContext)
    super.invalidate()
  }

  @ReactMethod
  fun isSdkAvailable(promise: Promise) {
    // The SDK counts as present when any of the three manager class names resolves, and the check
    // stops at the first that does.
    val ok = TencentAdsReflection.classExists("com.qq.e.comm.managers.GDTADManager") ||
      TencentAdsReflection.classExists("com.qq.e.comm.managers.GDTAdSdk") ||
      TencentAdsReflection.classExists("com.qq.e.comm.managers.GDTAdSdkWrapper")
    promise.resolve(ok)
  }

  @ReactMethod
  fun configure(
    appId: String,
    splashPosId: String?,
    bannerPosId: String?,
    interstitialPosId: String?,
    rewardedPosId: String?,
    debug: Boolean,
    promise: Promise
  ) {
    try {
      TencentAdsManager.configure(
        reactContext.applicationContext,
        appId,
        splashPosId,
        bannerPosId,
        interstitialPosId,
        rewardedPosId,
        debug
      )
      promise.resolve(true)
    } catch (t: Throwable) {
      // Catching Throwable turns errors as well as exceptions into a CONFIG_FAILED rejection.
      promise.reject("CONFIG_FAILED", t)
    }
  }

  @ReactMethod
  fun initializeSdk(appIdArg: String, promise: Promise) {
    // Deprecated: use configure() instead.
    Log.w(TAG, "initializeSdk() is deprecated. Use configure().")
    // Forwards with every position id null and debug off, and passes this promise on, so the
    // result and any rejection come from configure.
    configure(appIdArg, null, null, null, null, debug = false, promise = promise)
  }

  @ReactMethod
  fun showSplash(posId: String, fetchDelayMs: Int, promise: Promise) {
    // currentActivity is read once; when it is null no activity can host the ad, so the promise is
    // rejected before any work.
    val act = reactContext.currentActivity
    if (act == null) {
      promise.reject("NO_ACTIVITY", "Current activity is null")
      return
    }
    try {
      // The splash runs in its own activity with posId and fetchDelayMs as intent extras. The
      // promise resolves once the start is requested, not when the ad appears.
      val intent = Intent(act, TencentSplashAdActivity::class.java).apply {
        putExtra("posId", posId)
        putExtra("fetchDelayMs", fetchDelayMs)
      }
      act.startActivity(intent)
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("SPLASH_START_FAILED", t)
    }
  }

  @ReactMethod
  fun showBanner(posId: String, heightDp: Int, bottomInsetDp: Int, promise: Promise) {
    val act = reactContext.currentActivity
    if (act == null) {
      promise.reject("NO_ACTIVITY", "Current activity is null")
      return
    }
    // act is captured before posting, so the overlay attaches to the activity that was current
    // when the call arrived. The promise settles only after the posted block runs.
    UiThreadUtil.runOnUiThread {
      try {
        TencentBannerOverlayManager.show(act, posId, heightDp, bottomInsetDp)
        promise.resolve(true)
      } catch (t: Throwable) {
        promise.reject("BANNER_SHOW_FAILED", t)
      }
    }
  }

  @ReactMethod
  fun hideBanner(promise: Promise) {
    // No activity check is needed here, because hide works only on the overlay state already held.
    UiThreadUtil.runOnUiThread {
      try {
        TencentBannerOverlayManager.hide()
        promise.resolve(true)
      } catch (t: Throwable) {
        promise.reject("BANNER_HIDE_FAILED", t)
      }
    }
  }

  @ReactMethod
  fun loadInterstitial(posId: String, promise: Promise) {
    val act = reactContext.currentActivity
    if (act == null) {
      // Only the logged posId is trimmed; the untrimmed value is what gets passed on.
      Log.w(TAG, "loadInterstitial skipped: currentActivity=null posId=${posId.trim()}")
      promise.reject("NO_ACTIVITY", "Current activity is null")
      return
    }
    try {
      Log.w(TAG, "loadInterstitial called posId=${posId.trim()}")
      // Resolves with whatever loadInterstitial returns, unchanged.
      promise.resolve(TencentAdsManager.loadInterstitial(act, posId))
    } catch (t: Throwable) {
      promise.reject("LOAD_FAILED", t)
    }
  }

  @ReactMethod
  fun showInterstitial(promise: Promise) {
    val act = reactContext.currentActivity
    if (act == null) {
      promise.reject("NO_ACTIVITY", "Current activity is null")
      return
    }
    UiThreadUtil.runOnUiThread {
      try {
        promise.resolve(TencentAdsManager.showInterstitial(act))
      } catch (t: Throwable) {
        promise.reject("SHOW_FAILED", t)
      }
    }
  }

  @ReactMethod
  fun loadRewarded(posId: String, promise: Promise) {
    val act = reactContext.currentActivity
    if (act == null) {
      Log.w(TAG, "loadRewarded skipped: currentActivity=null posId=${posId.trim()}")
      promise.reject("NO_ACTIVITY", "Current activity is null")
      return
    }
    try {
      Log.w(TAG, "loadRewarded called posId=${posId.trim()}")
      // Unlike the interstitial load, the rewarded load receives the application context rather
      // than the activity.
      promise.resolve(TencentAdsManager.loadRewarded(act.applicationContext, posId))
    } catch (t: Throwable) {
      promise.reject("LOAD_FAILED", t)
    }
  }

  @ReactMethod
  fun showRewarded(promise: Promise) {
    val act = reactContext.currentActivity
    if (act == null) {
      Log.w(TAG, "showRewarded skipped: currentActivity=null")
      promise.reject("NO_ACTIVITY", "Current activity is null")
      return
    }
    // The activity captured above is used even if another one has become current by the time this
    // block runs.
    UiThreadUtil.runOnUiThread {
      try {
        Log.w(TAG, "showRewarded called act=${act.localClassName}")
        promise.resolve(TencentAdsManager.showRewarded(act))
      } catch (t: Throwable) {
        promise.reject("SHOW_FAILED", t)
      }
    }
  }
}
