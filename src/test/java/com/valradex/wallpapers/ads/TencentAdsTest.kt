/*
 * Exercises the ads bridge through the React context that MainActivity creates when consent is
 * stored. Tests call module methods with recording promises and read back the events the module
 * sent to JavaScript. Before each test the manager's initialized flag is cleared, GDTAdSdk.init is
 * called with a null id, and app-install collection is switched on, so each test can watch the
 * module change them. Timed behaviour such as loading, exposure, ticks, dismissal and retries is
 * driven by advancing the main looper's clock. Events are picked out by their adType field and
 * compared by their event names.
 */
package com.valradex.wallpapers.ads

import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.qq.e.comm.GlobalSetting
import com.qq.e.comm.managers.GDTAdSdk
import com.valradex.wallpapers.JsPromise
import com.valradex.wallpapers.MainActivity
import com.valradex.wallpapers.PrivacyConsent
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Jobs 8 to 13: the TencentAds module and TencentBannerView as the app's React host registers them. */
@RunWith(RobolectricTestRunner::class)
class TencentAdsTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private lateinit var controller: ActivityController<MainActivity>
  private val main get() = controller.get()
  private lateinit var ctx: ReactApplicationContext
  private lateinit var module: TencentAdsModule

  @Before
  fun startApp() {
    // A new process: the SDK not yet initialised.
    (TencentAdsManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
    GDTAdSdk.init(app, null)
    // Collection is switched on first, so the later assertion proves that initialisation turns it
    // off.
    GlobalSetting.setEnableCollectAppInstallStatus(true)
    PrivacyConsent.accept(app)
    // setup creates the React host, and with consent stored MainActivity does not finish.
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    ctx = (app as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
    module = ctx.getNativeModule("TencentAds") as TencentAdsModule
  }

  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  /**
   * Each call runs one method and then drains the looper, so posted work settles the promise
   * before it is read.
   */
  private fun call(method: (Promise) -> Unit) = JsPromise().also { method(it); idle() }
  /**
   * The splash id carries surrounding spaces, which configure trims, as splashPosId later shows.
   */
  private fun configure(appId: String = "1101") =
    call { module.configure(appId, " splash-1 ", "banner-1", "inter-1", "reward-1", false, it) }

  /** TencentAdsEvent payloads of one ad type, as the JavaScript side received them. */
  private fun events(adType: String) = ctx.jsEvents.filter { it.key == "TencentAdsEvent" }
    .map { (it.value as WritableMap).toHashMap() }.filter { it["adType"] == adType }
  private fun names(adType: String) = events(adType).map { it["event"] }
  private fun content() = main.findViewById<ViewGroup>(android.R.id.content)

  @Test
  fun configureAndInitializeSdkInitialiseTheSdkWithAppInstallCollectionOff() {
    assertEquals(true, call { module.isSdkAvailable(it) }.value)
    assertEquals(true, call { module.initializeSdk("1101", it) }.value)
    assertTrue(GDTAdSdk.isInitialized())
    // Initialising turns app-install collection off, even though startApp turned it on.
    assertFalse(GlobalSetting.isEnableCollectAppInstallStatus())

    assertEquals(true, configure().value)
    assertEquals("splash-1", TencentAdsManager.splashPosId)
    // After configure with a blank app id, the loads resolve false.
    configure("   ")
    assertEquals(false, call { module.loadRewarded("reward-1", it) }.value)
    assertEquals(false, call { module.loadInterstitial("inter-1", it) }.value)
  }

  @Test
  fun callsThatNeedAnActivityRejectWhenNoneIsCurrent() {
    configure()
    // Destroying MainActivity leaves the React context with no current activity.
    controller.pause().stop().destroy()
    val calls = listOf<(Promise) -> Unit>(
      { module.showSplash("splash-1", 3000, it) }, { module.showBanner("banner-1", 50, 0, it) },
      { module.loadInterstitial("inter-1", it) }, { module.showInterstitial(it) },
      { module.loadRewarded("reward-1", it) }, { module.showRewarded(it) },
    )
    // Every call that needs an activity rejects with NO_ACTIVITY, while hideBanner still resolves
    // true.
    calls.forEach { assertEquals("NO_ACTIVITY", call(it).code) }
    assertEquals(true, call { module.hideBanner(it) }.value)
  }

  @Test
  fun showSplashShowsTheAdOnceLoadedReportsItAndClosesOnDismiss() {
    configure()
    // An empty posId falls back to the configured splash id, as the posId of the first event
    // shows.
    assertEquals(true, call { module.showSplash("", 3000, it) }.value)
    // showSplash starts the splash activity through an intent, and the test builds it from the
    // recorded intent as the system would.
    val splash = Robolectric.buildActivity(TencentSplashAdActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

    // After 600 ms the splash has reported its load, presentation, exposure and a first tick.
    idle(600)
    assertEquals(listOf("onADLoaded", "onADPresent", "onADExposure", "onADTick"), names("splash"))
    assertEquals("splash-1", events("splash").first()["posId"])
    assertEquals(1, (splash.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).childCount)
    assertFalse(splash.isFinishing)
    // After another 3000 ms the ad has been dismissed and the activity finishes.
    idle(3000)
    assertEquals("onADDismissed", names("splash").last())
    assertTrue(splash.isFinishing)
  }

  private fun splash(posId: String) = Robolectric.buildActivity(
    TencentSplashAdActivity::class.java, Intent(app, TencentSplashAdActivity::class.java).putExtra("posId", posId)
  ).setup().get()

  @Test
  fun splashTakesTheIntentPosIdFirstAndClosesOnErrorsAndNoAd() {
    configure()
    // A posId in the intent takes precedence over the configured one.
    splash("splash-9")
    idle(600)
    assertEquals("splash-9", events("splash").first()["posId"])

    // Passing nulls clears the configured ids, so a blank intent posId leaves no id to use.
    call { module.configure("1101", null, null, null, null, false, it) }
    val unnamed = splash(" ")
    assertEquals("Missing posId (intent+configured empty)", events("splash").last()["message"])
    // A splash with no id finishes at once and reports why.
    assertTrue(unnamed.isFinishing)

    GDTAdSdk.init(app, "") // the SDK has no ad to give
    // With no ad to show, the splash reports onNoAD and finishes.
    val unfilled = splash("splash-9")
    idle(600)
    assertEquals("onNoAD", names("splash").last())
    assertTrue(unfilled.isFinishing)
  }

  @Test
  @Config(qualifiers = "xhdpi")
  fun bannerOverlaySitsAtTheContentBottomIsReusedForItsPosIdAndRemovedByHide() {
    configure()
    assertEquals(true, call { module.showBanner("banner-1", 50, 16, it) }.value)
    // The overlay is the last child added to the content view.
    val overlay = content().getChildAt(content().childCount - 1) as FrameLayout
    val lp = overlay.layoutParams as FrameLayout.LayoutParams
    // xhdpi gives a density of 2, so a 50 dp height becomes 100 px and the 16 dp margin becomes 32
    // px.
    assertEquals(listOf(100, 32, Gravity.BOTTOM), listOf(lp.height, lp.bottomMargin, lp.gravity))
    idle(600)
    assertEquals(listOf("overlay_show", "onADReceive", "onADExposure"), names("banner"))
    assertEquals(1, (overlay.getChildAt(0) as ViewGroup).childCount)

    // A padded posId trims to the same id, so the overlay is reused and only resized, from 60 dp
    // to 120 px.
    call { module.showBanner(" banner-1 ", 60, 0, it) }
    assertSame(overlay, content().getChildAt(content().childCount - 1))
    assertEquals(120, overlay.layoutParams.height)

    // A different posId drops the old overlay.
    call { module.showBanner("banner-2", 50, 0, it) }
    assertNull(overlay.parent)
    // A second MainActivity becomes the current one, so the next show puts the overlay into its
    // content.
    val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    call { module.showBanner("banner-2", 50, 0, it) }
    val moved = second.findViewById<ViewGroup>(android.R.id.content)
    // The new activity's content holds its root plus the overlay, while the first activity's
    // content holds only its root.
    assertEquals(2, moved.childCount)
    assertEquals(1, content().childCount)

    // hideBanner removes the overlay from whichever content view holds it.
    call { module.hideBanner(it) }
    assertEquals(1, moved.childCount)
    // A blank posId is not shown; it is reported as skipped instead.
    call { module.showBanner(" ", 50, 0, it) }
    assertEquals("skipped", names("banner").last())
  }

  /**
   * Builds the banner the way the renderer does: the manager creates it for MainActivity, it is
   * laid out at the given pixel size, and then posId is set.
   */
  private fun bannerView(posId: String, width: Int, height: Int): Pair<TencentBannerViewManager, TencentBannerView> {
    val manager = (app as ReactApplication).reactNativeHost.reactInstanceManager.getOrCreateViewManagers(ctx)
      .single { it.name == "TencentBannerView" } as TencentBannerViewManager
    val view = manager.createViewInstance(ThemedReactContext(ctx, main))
    content().addView(view, FrameLayout.LayoutParams(width, height))
    manager.updateProperties(view, mapOf("posId" to posId))
    idle()
    return manager to view
  }

  @Test
  fun bannerViewLoadsOnceSizedIgnoresAnUnchangedPosIdAndReleasesTheAdWhileDetached() {
    configure()
    // At 0x0 the view defers loading and adds no child.
    val (manager, view) = bannerView("banner-1", 0, 0)
    assertTrue("defer_zero_size" in names("banner"))
    assertEquals(0, view.childCount)

    // Giving the view a size lets the deferred load go ahead.
    view.layoutParams = FrameLayout.LayoutParams(320, 50)
    idle(600)
    assertTrue("onADReceive" in names("banner"))
    assertEquals(1, (view.getChildAt(0) as ViewGroup).childCount)

    val seen = events("banner").size
    // Setting the same posId again starts no new load, so the event count does not change.
    manager.setPosId(view, "banner-1")
    idle(600)
    assertEquals(seen, events("banner").size)

    // Detaching empties the view, and attaching it again loads a new ad.
    content().removeView(view)
    assertEquals(0, view.childCount)
    content().addView(view)
    idle(600)
    assertEquals(1, (view.getChildAt(0) as ViewGroup).childCount)
  }

  @Test
  fun bannerViewRetriesWhileTheSdkIsNotReadyThenReportsSdkNotReady() {
    // After configure with an empty app id, the banner keeps reporting that the SDK is not ready.
    configure("")
    bannerView("banner-1", 320, 50)
    // Within 3600 ms it retries ten times, numbered 1 to 10, and then gives up with SDK_NOT_READY.
    idle(3600)
    val retries = events("banner").filter { it["event"] == "sdk_not_ready_retry" }
    assertEquals((1..10).toList(), retries.map { it["retry"] })
    assertEquals("SDK_NOT_READY", events("banner").last()["code"])
  }

  @Test
  fun interstitialLoadsShowsAndIsRecreatedForANewPosIdOrActivity() {
    configure()
    assertEquals(true, call { module.loadInterstitial("inter-1", it) }.value)
    idle(600)
    // A load reports, in this order, that the ad was received, rendered and had its video cached.
    assertEquals(listOf("onADReceive", "onRenderSuccess", "onVideoCached"), names("interstitial"))
    assertEquals(true, call { module.showInterstitial(it) }.value)
    assertEquals(listOf("onADOpened", "onADExposure"), names("interstitial").takeLast(2))
    assertTrue(ShadowDialog.getLatestDialog().isShowing)

    // Loads again and returns the trace id of the latest event; the id changes whenever a new
    // interstitial is created.
    fun reloadTrace(pid: String): Any? {
      call { module.loadInterstitial(pid, it) }
      idle(600)
      return events("interstitial").last()["traceId"]
    }
    val first = events("interstitial").first()["traceId"]
    // With the same posId and the same activity the instance is kept, so the trace id stays the
    // same.
    assertEquals(first, reloadTrace("inter-1"))
    val newPosId = reloadTrace("inter-2")
    // A new current activity forces a new instance even for the same posId, which gives three
    // distinct ids.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals(3, setOf(first, newPosId, reloadTrace("inter-2")).size)
  }

  @Test
  fun rewardedAnswersNotValidBeforeItIsReadyThenRewardsAfterAShow() {
    configure()
    // A blank posId still resolves true and falls back to the configured rewarded id, as the later
    // event's posId shows.
    assertEquals(true, call { module.loadRewarded("  ", it) }.value)
    val early = call { module.showRewarded(it) }
    // Showing before the ad is ready resolves false and sends not_valid with code 4014.
    assertEquals(false, early.value)
    assertEquals(listOf("not_valid", 4014), events("rewarded").last().let { listOf(it["event"], it["code"]) })

    idle(600)
    assertEquals("reward-1", events("rewarded").last()["posId"])
    // Once the ad has loaded, the show resolves true and the reward is reported.
    assertEquals(true, call { module.showRewarded(it) }.value)
    assertTrue("onReward" in names("rewarded"))
  }
}
