/*
 * Wraps the Tencent ad SDK for a React Native bridge as one process-wide singleton. configure
 * stores trimmed app and placement ids and starts a reflective, run-once SDK init, which every
 * load or create call checks again first. Rewarded and interstitial ads are cached with the
 * placement id they were built for (and, for interstitials, the activity), so a load reuses the ad
 * unless those change. Show acts only on the cached ad, so load must come first. Each SDK callback
 * and each caught exception becomes a map with a hex trace id, placement id and thread name, sent
 * to TencentAdsEventEmitter under an ad type and event name.
 */
package com.valradex.wallpapers.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

object TencentAdsManager {
  /**
   * initialized stays true once any init path succeeds, and initializing is the compare-and-set
   * guard that lets only one thread run an init attempt at a time.
   */
  private val initialized = AtomicBoolean(false)
  private val initializing = AtomicBoolean(false)

  @Volatile private var appId: String? = null
  /**
   * Public to read and private to write: set only by configure, already trimmed, and used as the
   * default when a load passes no usable override.
   */
  @Volatile var splashPosId: String? = null
    private set
  @Volatile var bannerPosId: String? = null
    private set
  @Volatile var interstitialPosId: String? = null
    private set
  @Volatile var rewardedPosId: String? = null
    private set

  /**
   * The cached rewarded ad and the placement id it was built with, which loadRewarded rebuilds
   * together when the requested id differs.
   */
  @Volatile private var rewardedAd: RewardVideoAD? = null
  @Volatile private var rewardedPid: String? = null

  @Volatile private var interstitialAd: UnifiedInterstitialAD? = null
  @Volatile private var interstitialPid: String? = null
  /**
   * Held weakly so the singleton does not keep the activity alive; a cleared reference reads as
   * null, which never equals the caller's activity and so forces a rebuild.
   */
  @Volatile private var interstitialActivityRef: WeakReference<Activity>? = null

  @Volatile private var debug: Boolean = false

  fun configure(
    context: Context,
    appIdArg: String,
    splashPosIdArg: String?,
    bannerPosIdArg: String?,
    interstitialPosIdArg: String?,
    rewardedPosIdArg: String?,
    debugArg: Boolean
  ) {
    this.debug = debugArg
    this.appId = appIdArg.trim()
    this.splashPosId = splashPosIdArg?.trim()
    this.bannerPosId = bannerPosIdArg?.trim()
    this.interstitialPosId = interstitialPosIdArg?.trim()
    this.rewardedPosId = rewardedPosIdArg?.trim()

    logI(
      "configure appId=${mask(this.appId)} splash=${mask(this.splashPosId)} banner=${mask(this.bannerPosId)} interstitial=${mask(this.interstitialPosId)} rewarded=${mask(this.rewardedPosId)} debug=$debug"
    )

    // Only the application context is passed on. Once init has succeeded, a new appId set here
    // does not re-run it, because ensureInitialized returns early on the initialized flag.
    ensureInitialized(context.applicationContext)
  }

  /**
   * Returns true only when init has succeeded. It returns false when appId is blank, when another
   * thread is mid-init (the caller does not wait), when no known init method is found, or when the
   * reflective call throws.
   */
  fun ensureInitialized(context: Context): Boolean {
    val appId = this.appId
    if (appId.isNullOrBlank()) {
      logW("ensureInitialized skipped: appId empty")
      return false
    }
    if (initialized.get()) return true

    if (!initializing.compareAndSet(false, true)) return false

    val trace = trace()
    logI("[$trace] init start appId=${mask(appId)} thread=${Thread.currentThread().name}")

    return try {
      // App-install-status collection is switched off before either SDK entry point is called.
      setGlobalSettingCollectAppInstallStatus(false)

      // First entry point tried: getInstance() then initWith(context, appId). If the class exists
      // but lacks that method, control falls through to GDTAdSdk.
      if (TencentAdsReflection.classExists("com.qq.e.comm.managers.GDTADManager")) {
        val clazz = TencentAdsReflection.forName("com.qq.e.comm.managers.GDTADManager")
        val manager = clazz.getMethod("getInstance").invoke(null)
        val initWith = TencentAdsReflection.findMethod(clazz, "initWith", Context::class.java, String::class.java)
        if (initWith != null) {
          initWith.invoke(manager, context, appId)
          initialized.set(true)
          logI("[$trace] init ok via GDTADManager.initWith")
          return true
        }
      }

      if (TencentAdsReflection.classExists("com.qq.e.comm.managers.GDTAdSdk")) {
        val clazz = TencentAdsReflection.forName("com.qq.e.comm.managers.GDTAdSdk")
        val initNoStart = TencentAdsReflection.findMethod(clazz, "initWithoutStart", Context::class.java, String::class.java)
        // Plain init, which also starts the SDK, is preferred. initWithoutStart only prepares it and
        // is used only when init is missing.
        val init = TencentAdsReflection.findMethod(clazz, "init", Context::class.java, String::class.java) ?: initNoStart
        if (init != null) {
          // These are static methods, hence the null receiver.
          init.invoke(null, context, appId)
          initialized.set(true)
          logI("[$trace] init ok via GDTAdSdk")
          return true
        }
      }

      logE("[$trace] init failed: init API not found")
      false
    } catch (t: Throwable) {
      logE("[$trace] init failed: ${t.message}", t)
      false
    } finally {
      // Runs after success too; from then on the initialized flag, not this one, keeps later calls
      // from re-running init.
      initializing.set(false)
    }
  }

  fun loadRewarded(context: Context, posIdOverride: String? = null): Boolean {
    if (!ensureInitialized(context.applicationContext)) return false

    // An override that is null or blank after trimming falls back to the configured id, e.g.
    // override "  " with rewardedPosId "123" loads "123"; a blank result skips the load.
    val pid = (posIdOverride?.trim()?.takeIf { it.isNotEmpty() } ?: rewardedPosId)?.trim()
    if (pid.isNullOrBlank()) {
      logW("loadRewarded skipped: posId empty")
      return false
    }

    val trace = trace()
    logW("[$trace] rewarded.load requested pid=${mask(pid)} debug=$debug thread=${Thread.currentThread().name}")
    logI("[$trace] rewarded.load pid=${mask(pid)}")

    // The listener captures the trace and pid of the call that creates the ad, so callbacks after
    // later reloads of the same ad still carry that first trace id.
    if (rewardedAd == null || rewardedPid != pid) {
      logI("[$trace] rewarded.create pid=${mask(pid)}")
      rewardedPid = pid
      rewardedAd =
        RewardVideoAD(
          context.applicationContext,
          pid,
          object : RewardVideoADListener {
            override fun onADLoad() = emit("rewarded", "onADLoad", trace, pid)
            override fun onVideoCached() = emit("rewarded", "onVideoCached", trace, pid)
            override fun onADShow() = emit("rewarded", "onADShow", trace, pid)
            override fun onADExpose() = emit("rewarded", "onADExpose", trace, pid)
            override fun onReward(map: MutableMap<String, Any>?) {
              val p = basePayload(trace, pid)
              p.putString("method", "onReward")
              p.putString("reward", map?.toString())
              TencentAdsEventEmitter.emit("rewarded", "onReward", p)
              logI("[$trace] rewarded.cb onReward pid=${mask(pid)} map=$map")
            }
            override fun onADClick() = emit("rewarded", "onADClick", trace, pid)
            override fun onVideoComplete() = emit("rewarded", "onVideoComplete", trace, pid)
            override fun onADClose() = emit("rewarded", "onADClose", trace, pid)
            override fun onError(err: AdError?) = emitError("rewarded", "onError", trace, pid, err)
          }
        )
    }

    // loadAD only starts the request: true means it was issued without throwing, and the outcome
    // arrives later as listener events.
    return try {
      rewardedAd?.loadAD()
      true
    } catch (t: Throwable) {
      logE("[$trace] rewarded.load failed pid=${mask(pid)}: ${t.message}", t)
      emitThrowable("rewarded", "load_failed", trace, pid, t)
      false
    }
  }

  fun showRewarded(activity: Activity): Boolean {
    // Returns false with no event when loadRewarded has not yet created an ad.
    val ad = rewardedAd ?: return false
    val pid = rewardedPid ?: ""
    val trace = trace()
    logW("[$trace] rewarded.show requested pid=${mask(pid)} activity=${activity.localClassName} debug=$debug")
    logI("[$trace] rewarded.show pid=${mask(pid)} activity=${activity.localClassName}")
    // Fall back to a reflective isValid() call; treat any failure as "not valid".
    val isReady =
      runCatching { ad.isValid }.getOrElse {
        runCatching {
          ad.javaClass.getMethod("isValid").invoke(ad) as? Boolean ?: false
        }.getOrDefault(false)
      }
    return try {
      // A not-ready ad is reported as a not_valid event with a fixed code and message, and showAD
      // is not called.
      if (!isReady) {
        val p = basePayload(trace, pid)
        p.putString("method", "not_valid")
        p.putInt("code", 4014)
        p.putString("message", "Rewarded ad is not valid yet (call show after onVideoCached / isValid==true)")
        TencentAdsEventEmitter.emit("rewarded", "not_valid", p)
        logW("[$trace] rewarded.not_valid pid=${mask(pid)} - skip show")
        return false
      }
      ad.showAD(activity)
      true
    } catch (t: Throwable) {
      logE("[$trace] rewarded.show failed pid=${mask(pid)}: ${t.message}", t)
      emitThrowable("rewarded", "show_failed", trace, pid, t)
      false
    }
  }

  fun loadInterstitial(activity: Activity, posIdOverride: String? = null): Boolean {
    if (!ensureInitialized(activity.applicationContext)) return false

    val pid = (posIdOverride?.trim()?.takeIf { it.isNotEmpty() } ?: interstitialPosId)?.trim()
    if (pid.isNullOrBlank()) {
      logW("loadInterstitial skipped: posId empty")
      return false
    }

    val trace = trace()
    logW("[$trace] interstitial.load requested pid=${mask(pid)} activity=${activity.localClassName} debug=$debug")
    logI("[$trace] interstitial.load pid=${mask(pid)} activity=${activity.localClassName}")

    // The ad is rebuilt when none exists, the placement id changed, or the ad was built for a
    // different or already collected activity; otherwise the same object is loaded again.
    val shouldCreate =
      interstitialAd == null ||
        interstitialPid != pid ||
        interstitialActivityRef?.get() != activity

    if (shouldCreate) {
      interstitialPid = pid
      interstitialActivityRef = WeakReference(activity)
      logI("[$trace] interstitial.create pid=${mask(pid)}")
      interstitialAd =
        UnifiedInterstitialAD(
          activity,
          pid,
          object : UnifiedInterstitialADListener {
            override fun onADReceive() = emit("interstitial", "onADReceive", trace, pid)
            override fun onVideoCached() = emit("interstitial", "onVideoCached", trace, pid)
            override fun onNoAD(err: AdError?) = emitError("interstitial", "onNoAD", trace, pid, err)
            override fun onADOpened() = emit("interstitial", "onADOpened", trace, pid)
            override fun onADExposure() = emit("interstitial", "onADExposure", trace, pid)
            override fun onADClicked() = emit("interstitial", "onADClicked", trace, pid)
            override fun onADLeftApplication() = emit("interstitial", "onADLeftApplication", trace, pid)
            override fun onADClosed() = emit("interstitial", "onADClosed", trace, pid)
            override fun onRenderSuccess() = emit("interstitial", "onRenderSuccess", trace, pid)
            override fun onRenderFail() = emit("interstitial", "onRenderFail", trace, pid)
          }
        )
    }

    return try {
      interstitialAd?.loadAD()
      true
    } catch (t: Throwable) {
      logE("[$trace] interstitial.load failed pid=${mask(pid)}: ${t.message}", t)
      emitThrowable("interstitial", "load_failed", trace, pid, t)
      false
    }
  }

  fun showInterstitial(activity: Activity): Boolean {
    // Unlike showRewarded, no readiness check runs before show; only a thrown exception turns into
    // a show_failed event.
    val ad = interstitialAd ?: return false
    val pid = interstitialPid ?: ""
    val trace = trace()
    logI("[$trace] interstitial.show pid=${mask(pid)} activity=${activity.localClassName}")
    return try {
      ad.show(activity)
      true
    } catch (t: Throwable) {
      logE("[$trace] interstitial.show failed pid=${mask(pid)}: ${t.message}", t)
      emitThrowable("interstitial", "show_failed", trace, pid, t)
      false
    }
  }

  fun createSplash(
    context: Context,
    posIdOverride: String?,
    fetchDelayMs: Int,
    listener: SplashADListener
  ): SplashAD? {
    // Returns null when init fails, no placement id resolves, or the constructor throws, and only
    // the throw also emits create_failed. The caller's listener gets the splash callbacks
    // directly, so none of them pass through emit.
    if (!ensureInitialized(context.applicationContext)) return null

    val pid = (posIdOverride?.trim()?.takeIf { it.isNotEmpty() } ?: splashPosId)?.trim()
    if (pid.isNullOrBlank()) return null

    val trace = trace()
    logI("[$trace] splash.create pid=${mask(pid)} fetchDelayMs=$fetchDelayMs")
    return try {
      SplashAD(context.applicationContext, pid, listener, fetchDelayMs)
    } catch (t: Throwable) {
      logE("[$trace] splash.create failed pid=${mask(pid)}: ${t.message}", t)
      emitThrowable("splash", "create_failed", trace, pid, t)
      null
    }
  }

  /**
   * Banner ads are built outside this object; this returns a listener that forwards their
   * callbacks as banner events tagged with the caller's trace id and pid.
   */
  fun createUnifiedBannerListener(traceId: String, pid: String): UnifiedBannerADListener =
    object : UnifiedBannerADListener {
      override fun onNoAD(err: AdError?) = emitError("banner", "onNoAD", traceId, pid, err)
      override fun onADReceive() = emit("banner", "onADReceive", traceId, pid)
      override fun onADExposure() = emit("banner", "onADExposure", traceId, pid)
      override fun onADClosed() = emit("banner", "onADClosed", traceId, pid)
      override fun onADClicked() = emit("banner", "onADClicked", traceId, pid)
      override fun onADLeftApplication() = emit("banner", "onADLeftApplication", traceId, pid)
    }

  /**
   * Shared fields of every emitted payload; thread records which thread the callback or call ran
   * on.
   */
  private fun basePayload(trace: String, posId: String?): WritableMap {
    val p = Arguments.createMap()
    p.putString("traceId", trace)
    p.putString("posId", posId)
    p.putString("thread", Thread.currentThread().name)
    return p
  }

  private fun emit(adType: String, method: String, trace: String, posId: String?) {
    val p = basePayload(trace, posId)
    p.putString("method", method)
    TencentAdsEventEmitter.emit(adType, method, p)
    logI("[$trace] $adType.cb $method pid=${mask(posId)}")
  }

  /**
   * A null AdError still emits the event, with code -1 and a null message.
   */
  private fun emitError(adType: String, method: String, trace: String, posId: String?, err: AdError?) {
    val p = basePayload(trace, posId)
    p.putString("method", method)
    p.putInt("code", err?.errorCode ?: -1)
    p.putString("message", err?.errorMsg)
    TencentAdsEventEmitter.emit(adType, method, p)
    logW("[$trace] $adType.cb $method pid=${mask(posId)} code=${err?.errorCode} msg=${err?.errorMsg}")
  }

  /**
   * Uses an event key instead of method, so payloads for caught exceptions can be told apart from
   * SDK callback payloads.
   */
  private fun emitThrowable(adType: String, event: String, trace: String, posId: String?, t: Throwable) {
    val p = basePayload(trace, posId)
    p.putString("event", event)
    p.putString("message", t.message)
    p.putString("throwable", t.javaClass.name)
    TencentAdsEventEmitter.emit(adType, event, p)
  }

  /**
   * Hex form of System.nanoTime, used to tie together the log lines and events of one call.
   */
  private fun trace(): String = java.lang.Long.toHexString(System.nanoTime())
  private fun setGlobalSettingCollectAppInstallStatus(enable: Boolean) {
    val candidates = listOf(
      "com.qq.e.comm.GlobalSetting",
      "com.qq.e.union.comm.GlobalSetting"
    )
    // Tries each candidate class in turn and stops at the first that has the setter, looking for a
    // boxed Boolean parameter before a primitive one. A class whose lookup or invoke throws is
    // skipped, and if none works only a warning is logged.
    for (name in candidates) {
      if (!TencentAdsReflection.classExists(name)) continue
      try {
        val clazz = TencentAdsReflection.forName(name)
        val method =
          TencentAdsReflection.findMethod(
            clazz,
            "setEnableCollectAppInstallStatus",
            Boolean::class.javaObjectType
          )
            ?: TencentAdsReflection.findMethod(clazz, "setEnableCollectAppInstallStatus", java.lang.Boolean.TYPE)
        if (method != null) {
          method.invoke(null, enable)
          logI("GlobalSetting.setEnableCollectAppInstallStatus($enable) ok via $name")
          return
        }
      } catch (t: Throwable) {
        Log.w(TAG, "setEnableCollectAppInstallStatus via $name failed: ${t.message}")
      }
    }
    logW("GlobalSetting.setEnableCollectAppInstallStatus not found in SDK")
  }

  /**
   * Keeps the first and last three characters of longer ids, so "1234567890" becomes "123***890".
   * An id of one to six characters becomes "***", and null or blank becomes an empty string.
   */
  internal fun mask(v: String?): String {
    val s = v?.trim().orEmpty()
    if (s.isEmpty()) return ""
    if (s.length <= 6) return "***"
    return s.take(3) + "***" + s.takeLast(3)
  }

  private fun logI(msg: String) {
  }

  private fun logW(msg: String) {
    Log.w(TAG, msg)
  }

  private fun logE(msg: String, t: Throwable? = null) {
    Log.e(TAG, msg, t)
  }

  private const val TAG = "TencentAdsBridge"
}
