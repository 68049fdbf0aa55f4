/*
 * Full-screen Activity that fetches a Tencent splash ad, shows it only once it has loaded, then
 * closes itself. onCreate picks the posId from the intent or from TencentAdsManager.splashPosId,
 * builds a container and creates the SplashAD through TencentAdsManager with a listener that
 * reports each callback to JavaScript as a "splash" event. fetchAdOnly starts the request, and
 * onADLoaded shows the ad in the container once, guarded by hasShown. Dismissal, no ad, a failed
 * show or a setup error all end in finishSafely.
 */
package com.valradex.wallpapers.ads

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError

class TencentSplashAdActivity : Activity() {
  private val tag = "TencentAdsBridge"

  /**
   * Keeps showAd to a single call per Activity even if onADLoaded fires more than once.
   */
  @Volatile
  private var hasShown = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Example: an intent extra of "  " is blank, so the configured splashPosId is used; if that is
    // null too, pid is empty and the Activity finishes with an error event.
    val pid = (intent?.getStringExtra("posId") ?: "").ifBlank {
      TencentAdsManager.splashPosId.orEmpty()
    }

    // Fetch delay in milliseconds, 2000 when the extra or the intent is absent; passed unchanged
    // to createSplash.
    val delay = intent?.getIntExtra("fetchDelayMs", 2000) ?: 2000

    val container = FrameLayout(this)
    container.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    // The container is set as content before any check, so the ad has a view to show into once it
    // loads.
    setContentView(container)

    if (pid.isBlank()) {
      TencentAdsEventEmitter.emit("splash", "error", Arguments.createMap().apply {
        putString("message", "Missing posId (intent+configured empty)")
      })
      finish()
      return
    }

    try {
      // 保证初始化
      TencentAdsManager.ensureInitialized(applicationContext)

      val traceId = java.lang.Long.toHexString(System.nanoTime())
      // Declared before the listener so onADLoaded can reach the instance assigned later from
      // createSplash.
      var splashAd: SplashAD? = null

      val listener = object : SplashADListener {
        override fun onADPresent() {
          TencentAdsEventEmitter.emit("splash", "onADPresent", Arguments.createMap().apply {
            putString("traceId", traceId); putString("posId", pid)
          })
        }

        override fun onADDismissed() {
          TencentAdsEventEmitter.emit("splash", "onADDismissed", Arguments.createMap().apply {
            putString("traceId", traceId); putString("posId", pid)
          })
          finishSafely()
        }

        override fun onNoAD(error: AdError?) {
          TencentAdsEventEmitter.emit("splash", "onNoAD", Arguments.createMap().apply {
            putString("traceId", traceId); putString("posId", pid)
            putInt("code", error?.errorCode ?: -1)
            putString("message", error?.errorMsg)
          })
          finishSafely()
        }

        override fun onADExposure() {
          TencentAdsEventEmitter.emit("splash", "onADExposure", Arguments.createMap().apply {
            putString("traceId", traceId); putString("posId", pid)
          })
        }

        override fun onADClicked() {
          TencentAdsEventEmitter.emit("splash", "onADClicked", Arguments.createMap().apply {
            putString("traceId", traceId); putString("posId", pid)
          })
        }

        override fun onADTick(millisUntilFinished: Long) {
          TencentAdsEventEmitter.emit("splash", "onADTick", Arguments.createMap().apply {
            putString("traceId", traceId); putString("posId", pid)
            // Long values are sent as doubles because React's WritableMap has no long setter.
            putDouble("millis", millisUntilFinished.toDouble())
          })
        }

        override fun onADLoaded(expireTimestamp: Long) {
          TencentAdsEventEmitter.emit("splash", "onADLoaded", Arguments.createMap().apply {
            putString("traceId", traceId); putString("posId", pid)
            putDouble("expire", expireTimestamp.toDouble())
          })
          if (!hasShown) {
            hasShown = true
            // A showAd failure is only logged and closes the Activity; no splash event is emitted
            // for it.
            runCatching {
              splashAd?.showAd(container)
            }.onFailure { e ->
              Log.e(tag, "[$traceId] splash.showAd failed: ${e.message}", e)
              finishSafely()
            }
          }
        }
      }

      splashAd = TencentAdsManager.createSplash(this, pid, delay, listener)
      // A null result ends the Activity at once, so no fetch is started.
      if (splashAd == null) {
        TencentAdsEventEmitter.emit("splash", "error", Arguments.createMap().apply {
          putString("message", "SplashAD create returned null")
        })
        finishSafely()
        return
      }

      // 只拉取广告，加载完成后在 onADLoaded 中展示
      splashAd.fetchAdOnly()

    } catch (t: Throwable) {
      // Any throw during setup is reported without a traceId and closes the Activity.
      TencentAdsEventEmitter.emit("splash", "error", Arguments.createMap().apply {
        putString("message", t.message ?: "unknown")
      })
      finishSafely()
    }
  }

  /**
   * Reached from several SDK callbacks and from onCreate, possibly more than once; any exception
   * from finish is swallowed.
   */
  private fun finishSafely() {
    runCatching { finish() }
  }
}
