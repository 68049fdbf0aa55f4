/*
 * Keeps at most one banner ad in an overlay pinned to the bottom of the activity's content view,
 * and holds it as state between calls. show rejects an empty position id or an SDK that is not
 * ready by emitting an event. It reuses the overlay when the same id is already attached to this
 * root; otherwise it clears via hide and builds a new container and banner before loading. The
 * state has no synchronization, and the module calls both entry points on the UI thread.
 */
package com.valradex.wallpapers.ads

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.qq.e.ads.banner2.UnifiedBannerView

object TencentBannerOverlayManager {
  private const val TAG = "TencentAdsBridge"
  /**
   * container, bannerView and currentPosId are set by show and cleared together by hide; reuse
   * requires all three to match.
   */
  private var container: FrameLayout? = null
  private var bannerView: UnifiedBannerView? = null
  private var currentPosId: String? = null

  fun show(activity: Activity, posId: String, heightDp: Int, bottomInsetDp: Int) {
    val pid = posId.trim()
    if (pid.isEmpty()) {
      Log.w(TAG, "bannerOverlay.show skipped: posId empty")
      TencentAdsEventEmitter.emit(
        "banner",
        "skipped",
        Arguments.createMap().apply { putString("reason", "posId_empty") }
      )
      return
    }
    val sdkReady = TencentAdsManager.ensureInitialized(activity.applicationContext)
    if (!sdkReady) {
      Log.w(TAG, "bannerOverlay.show failed: sdk not ready (appId/config empty?)")
      TencentAdsEventEmitter.emit(
        "banner",
        "error",
        Arguments.createMap().apply {
          putString("code", "SDK_NOT_READY")
          putString("message", "TencentAdsManager.ensureInitialized=false (appId/config not ready)")
          putString("posId", pid)
        }
      )
      return
    }

    // Height is at least 1 dp and inset at least 0, so heightDp 0 at density 2.75 gives
    // (1*2.75+0.5).toInt() = 3 px.
    val hPx = dpToPx(activity, heightDp.coerceAtLeast(1))
    val bottomPx = dpToPx(activity, bottomInsetDp.coerceAtLeast(0))

    val root = activity.findViewById<ViewGroup>(android.R.id.content)
    if (root == null) {
      Log.w(TAG, "bannerOverlay.show failed: root content view null")
      return
    }

    // 已经显示同一 posId 的 banner：只更新位置并复用旧 banner。
    if (container != null && bannerView != null && currentPosId == pid) {
      // If the same banner sits under a different root, for example after an activity change, it
      // is rebuilt instead of reused.
      if (container?.parent === root) {
        updateContainerLayout(root, hPx, bottomPx)
        // 确保容器可见
        container?.visibility = View.VISIBLE
        return
      }
    }

    // 否则清理旧 banner 再重新加载
    hide()

    // traceId is the current nanoTime in hex, and it ties this banner's listener to its
    // overlay_show event.
    val traceId = java.lang.Long.toHexString(System.nanoTime())
    currentPosId = pid

    val c = FrameLayout(activity)
    // 关闭裁剪，容器本身不处理点击/焦点，交给子 view。
    c.clipChildren = false
    c.clipToPadding = false
    c.setBackgroundColor(0x99000000.toInt())
    c.isClickable = false
    c.isFocusable = false
    // 置顶并抬起
    c.elevation = dpToPx(activity, 8).toFloat()
    container = c

    root.addView(c)
    updateContainerLayout(root, hPx, bottomPx)

    val listener = TencentAdsManager.createUnifiedBannerListener(traceId, pid)
    val banner = UnifiedBannerView(activity, pid, listener)
    bannerView = banner

    // banner 填满 overlay 容器
    val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    c.addView(banner, lp)

    TencentAdsEventEmitter.emit(
      "banner",
      "overlay_show",
      Arguments.createMap().apply {
        putString("traceId", traceId)
        putString("posId", pid)
        putInt("hPx", hPx)
        putInt("bottomInsetPx", bottomPx)
      }
    )

    // Only the first and last three characters are logged, but an id of six or fewer characters
    // still appears in full.
    Log.w(
      TAG,
      "bannerOverlay.load start pid=${pid.take(3)}***${pid.takeLast(3)} hPx=$hPx bottomInsetPx=$bottomPx",
    )
    banner.loadAD()
  }

  fun hide() {
    try {
      val b = bannerView
      if (b != null) {
        // A failing destroy is swallowed, so the fields and the container below are still cleared.
        try {
          b.destroy()
        } catch (_: Throwable) {
          // ignore
        }
      }
      bannerView = null
      currentPosId = null

      val c = container
      // The field is cleared before removal, so state is already reset even if removeView throws.
      container = null
      if (c != null) {
        val parent = c.parent as? ViewGroup
        parent?.removeView(c)
      }
    } catch (_: Throwable) {
      // ignore
    }
  }

  private fun updateContainerLayout(root: ViewGroup, hPx: Int, bottomInsetPx: Int) {
    val c = container ?: return
    // Any FrameLayout params already present are reused, and every field is rewritten so a reused
    // overlay takes the new height and inset.
    val lp = (c.layoutParams as? FrameLayout.LayoutParams) ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hPx)
    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
    lp.height = hPx
    lp.gravity = Gravity.BOTTOM
    lp.leftMargin = 0
    lp.rightMargin = 0
    lp.bottomMargin = bottomInsetPx
    c.layoutParams = lp
    // 每次更新都把容器抬到最前。
    root.bringChildToFront(c)
    c.requestLayout()
    c.invalidate()
  }

  private fun dpToPx(activity: Activity, dp: Int): Int {
    val d = activity.resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to nearest: 45 dp at density 1.5 gives 67.5 + 0.5 = 68
    // px.
    return (dp * d + 0.5f).toInt()
  }
}
