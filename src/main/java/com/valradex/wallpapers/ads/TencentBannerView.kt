/*
 * Hosts a Tencent ad SDK UnifiedBannerView inside a React Native layout and loads it for the
 * current posId once the view has a non-zero size and an Activity is reachable. setPosId,
 * onSizeChanged, onAttachedToWindow and the SDK-retry timer all lead into reload, which first
 * tears down any previous banner through destroyBanner. It then checks posId, size, Activity and
 * SDK initialization before creating, adding and loading a new banner. The banner and
 * pendingReload fields are the shared state: banner is non-null while a load is live,
 * pendingReload marks a load still owed, and detaching clears the banner so the next attach or
 * size change loads again. Progress and failures go to JavaScript as "banner" events, with a
 * traceId that groups the events of one load.
 */
package com.valradex.wallpapers.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError

class TencentBannerView(context: Context) : FrameLayout(context) {

  private val tag = "TencentAdsBridge"

  /**
   * Placement id from the React prop; setPosId compares against it, so re-applying the same value
   * does not reload.
   */
  private var posId: String? = null
  /**
   * Non-null only while a banner is created or loading. onSizeChanged and onAttachedToWindow reload
   * only when this is null, and destroyBanner uses null to skip repeat calls.
   */
  private var banner: UnifiedBannerView? = null
  /**
   * Marks a load that still has to happen, so a later non-zero size change or attach can start it.
   */
  private var pendingReload: Boolean = false

  /**
   * Counts SDK-not-ready retries in reload and is reset only by setPosId, so after ten failed
   * checks later reloads report SDK_NOT_READY at once until the posId changes.
   */
  private var retryCount: Int = 0
  private val maxRetries = 10
  /**
   * Set just before the banner is created, so deferred, skipped-retry and early error events carry
   * the previous attempt's id or none at all.
   */
  private var currentTraceId: String? = null

  // 最近一次添加的广告 View，回调后用于强制可见/刷新布局
  var lastBannerView: View? = null

  init {
    // ⚠️ 关键：不要裁剪（否则广告 View 只要“溢出父容器”就会被硬渲染裁剪掉）
    clipChildren = false
    clipToPadding = false
  }

  /**
   * Adds traceId, posId, the context class name and this container's current width and height to
   * the given map, or to a new one, and emits it; a caller's map is filled in place.
   */
  private fun emitDebug(type: String, payload: WritableMap? = null) {
    val map = payload ?: Arguments.createMap()
    currentTraceId?.let { map.putString("traceId", it) }
    posId?.let { map.putString("posId", it) }
    map.putString("viewCtx", context?.javaClass?.name ?: "null")
    map.putInt("w", width)
    map.putInt("h", height)
    TencentAdsEventEmitter.emit("banner", type, map)
  }

  /**
   * A new id resets the retry budget and reloads at once; that reload defers itself if layout has
   * not yet given the view a size.
   */
  fun setPosId(posId: String?) {
    if (this.posId == posId) return
    this.posId = posId
    retryCount = 0
    pendingReload = true
    Log.w(tag, "banner.setPosId pid=${posId?.trim().orEmpty()}")
    reload()
  }

  private fun reload() {
    // Clearing first means each reload leaves at most one banner child; a posId changed to blank
    // therefore just removes the old ad.
    destroyBanner()

    val pid = posId
    if (pid.isNullOrBlank()) {
      Log.w(tag, "banner.reload skipped: posId empty")
      TencentAdsEventEmitter.emit("banner", "skipped", Arguments.createMap().apply { putString("reason", "posId_empty") })
      return
    }

    // 父容器尚无尺寸时延后加载
    if (width <= 0 || height <= 0) {
      // With this set, the next onSizeChanged to a positive size with no banner posts reload
      // again.
      pendingReload = true
      emitDebug("defer_zero_size", Arguments.createMap().apply {
        putInt("parentW", width); putInt("parentH", height)
      })
      return
    }

    // The React context's current Activity is preferred, with an Activity context as fallback; the
    // SDK banner is built with this Activity.
    val reactCtx = context as? ThemedReactContext
    val activity = reactCtx?.currentActivity ?: (context as? Activity)
    if (activity == null) {
      // Only the first and last three characters of the posId are logged; for ids of six
      // characters or fewer the two parts overlap and show the whole id.
      Log.w(tag, "banner.reload error: activity null pid=${pid.take(3)}***${pid.takeLast(3)} ctx=${context?.javaClass?.name}")
      TencentAdsEventEmitter.emit("banner", "error", Arguments.createMap().apply {
        putString("code", "NO_ACTIVITY")
        putString("message", "currentActivity is null for banner view")
        putString("posId", pid)
      })
      return
    }

    try {
      Log.w(tag, "banner.reload start pid=${pid.take(3)}***${pid.takeLast(3)} act=${activity.localClassName}")

      // ✅ 确保 SDK 初始化
      val inited = TencentAdsManager.ensureInitialized(activity.applicationContext)
      if (!inited) {
        // 兜底：如果这里一下子还没 init，延迟重试
        pendingReload = true
        // Example: at retryCount 9 the count becomes 10 and one more retry is posted 300 ms later;
        // the next failed check fails the 10 < 10 test and emits SDK_NOT_READY, leaving
        // pendingReload true.
        if (retryCount < maxRetries) {
          retryCount++
          emitDebug("sdk_not_ready_retry", Arguments.createMap().apply {
            putInt("retry", retryCount)
            putInt("maxRetries", maxRetries)
          })
          // A retry due after the view left the window waits for the next attach instead.
          postDelayed({ if (isAttachedToWindow) reload() }, 300)
          return
        } else {
          TencentAdsEventEmitter.emit("banner", "error", Arguments.createMap().apply {
            putString("code", "SDK_NOT_READY")
            putString("message", "TencentAdsManager.ensureInitialized=false (appId/config not ready)")
            putString("posId", pid)
          })
          return
        }
      }

      // The hex of System.nanoTime is used only to group this load's events; the listeners below
      // capture this local value, so callbacks from an older banner keep their own id.
      val traceId = java.lang.Long.toHexString(System.nanoTime())
      currentTraceId = traceId
      emitDebug("view_create_start", Arguments.createMap().apply {
        putString("activity", activity.localClassName)
      })

      // The manager's listener does the event reporting; the wrapper forwards each callback to it
      // and adds layout work only on onADReceive.
      val listener = TencentAdsManager.createUnifiedBannerListener(traceId, pid)

      // 包装回调：收到广告后强制可见 + 显式 requestLayout，并上报尺寸
      val wrapped = object : UnifiedBannerADListener {
        override fun onNoAD(err: AdError?) = listener.onNoAD(err)
        override fun onADExposure() = listener.onADExposure()
        override fun onADClosed() = listener.onADClosed()
        override fun onADClicked() = listener.onADClicked()
        override fun onADLeftApplication() = listener.onADLeftApplication()
        override fun onADReceive() {
          listener.onADReceive()
          // 回调后做一次布局刷新
          post {
            try {
              visibility = VISIBLE
              // lastBannerView is read when the posted block runs, so if the banner was destroyed
              // in between it is null and only this container is touched.
              lastBannerView?.visibility = VISIBLE
              bringToFront()
              lastBannerView?.bringToFront()

              // 强制请求布局 + 重绘
              requestLayout()
              lastBannerView?.requestLayout()
              invalidate()
              lastBannerView?.invalidate()

              emitDebug("after_receive_layout", Arguments.createMap().apply {
                putInt("parentW", width); putInt("parentH", height)
                // -1 marks that no banner child existed when the block ran.
                putInt("childW", lastBannerView?.width ?: -1); putInt("childH", lastBannerView?.height ?: -1)
              })
            } catch (_: Throwable) {}
          }
        }
      }

      val bv = UnifiedBannerView(activity, pid, wrapped)
      // Once set, onSizeChanged and onAttachedToWindow stop triggering reloads until destroyBanner
      // clears it.
      banner = bv

      val child: View = bv
      lastBannerView = child

      // MATCH_PARENT 让广告跟随父容器尺寸
      val lp = LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
      addView(child, lp)
      emitDebug("view_added")

      // 监听 attach（确认 child 是否真的进 window）
      child.addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
          Log.w(tag, "banner.view attached trace=$traceId size=${v.width}x${v.height}")
          emitDebug("view_attached", Arguments.createMap().apply {
            putInt("childW", v.width); putInt("childH", v.height)
          })
        }
        override fun onViewDetachedFromWindow(v: View) {
          Log.w(tag, "banner.view detached trace=$traceId")
          emitDebug("view_detached")
        }
      })

      // 监听 child layout 变化（确认“回调后是否真的变大了”）
      child.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
        emitDebug("view_layout", Arguments.createMap().apply {
          putInt("childW", v.width); putInt("childH", v.height)
          putInt("vis", v.visibility); putDouble("alpha", v.alpha.toDouble())
        })
      }

      // post 后打印子 View 与父容器的真实尺寸
      child.post {
        Log.w(tag, "banner.view post trace=$traceId size=${child.width}x${child.height} parent=${width}x${height}")
        emitDebug("view_post", Arguments.createMap().apply {
          putInt("childW", child.width); putInt("childH", child.height)
          putInt("parentW", width); putInt("parentH", height)
        })
      }

      // Cleared only after the banner is built and added; loadAD then reports its result through
      // the wrapped listener.
      pendingReload = false
      emitDebug("load_start")
      bv.loadAD()

    } catch (t: Throwable) {
      // Covers SDK construction and load errors; this error event has no code field, unlike the
      // NO_ACTIVITY and SDK_NOT_READY ones.
      Log.e(tag, "banner.reload failed pid=${pid.take(3)}***${pid.takeLast(3)}: ${t.message}", t)
      TencentAdsEventEmitter.emit("banner", "error", Arguments.createMap().apply {
        putString("message", t.message ?: "unknown")
        putString("posId", pid)
      })
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    Log.w(tag, "banner.parent attached size=${width}x${height}")
    emitDebug("parent_attached")
    // A banner released at detach loads again once the view is back with a size.
    if (pendingReload && width > 0 && height > 0 && banner == null && !posId.isNullOrBlank()) post { reload() }
  }

  /**
   * When posId arrives before layout gives the view a size, reload defers and this override starts
   * the load once both sides are positive; reload is posted so the child is not added during the
   * current layout pass.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    Log.w(tag, "banner.parent sizeChanged ${oldw}x${oldh} -> ${w}x${h}")
    emitDebug("parent_size", Arguments.createMap().apply {
      putInt("oldW", oldw); putInt("oldH", oldh)
    })
    // Example: a change from 0x0 to 1080x150 with pendingReload true and no banner posts reload; a
    // later resize while a banner exists does nothing, since the MATCH_PARENT child follows the
    // new size.
    if (pendingReload && w > 0 && h > 0 && banner == null && !posId.isNullOrBlank()) {
      post { reload() }
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    Log.w(tag, "banner.parent detached")
    emitDebug("parent_detached")
    // Leaving the window releases the SDK banner and removes its view; the next attach loads again.
    pendingReload = true
    destroyBanner()
  }

  /**
   * Fields are cleared before the reflective destroy call, whose errors are ignored, so a throwing
   * destroy still leaves the view able to reload; removeAllViews then drops the ad view and any
   * other children.
   */
  private fun destroyBanner() {
    val b = banner ?: return
    banner = null
    lastBannerView = null
    try { TencentAdsReflection.callAny(b, "destroy") } catch (_: Throwable) {}
    removeAllViews()
  }
}
