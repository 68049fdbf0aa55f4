/*
 * Drives the whole app under Robolectric from a script of semicolon-separated steps in the steps
 * system property, and prints what a user would see after each step. A small activity stack stands
 * in for the system: activities, resumed and stopped track each controller's lifecycle state.
 * start turns an intent either into a built activity or into a printed system screen, and settle
 * loops until the app starts nothing more. show prints the screen from the top activity, the React
 * host, dialogs and the JavaScript events not yet printed. User actions (gate buttons, back,
 * permission answers) and JavaScript calls each map to a helper that acts on whatever is in front.
 */
package com.valradex.wallpapers

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.text.Spanned
import android.text.style.URLSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.react.ReactActivity
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.valradex.wallpapers.ads.TencentBannerView
import expo.modules.splashscreen.SplashScreenManager
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess

/**
 * The start: runs the app under Robolectric, its Android host here, as a launcher and a user would,
 * with the JavaScript side's calls given as steps. Its name matches no test pattern, so `mvn test`
 * leaves it out; README shows the command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Holds every activity built since the last cold start, oldest first; destroyed ones stay in the
   * list and top skips them.
   */
  private val activities = mutableListOf<ActivityController<out Activity>>()
  /** Activities on screen (resumed) and those covered by another (stopped); the rest are only created. */
  private val resumed = mutableSetOf<ActivityController<out Activity>>()
  private val stopped = mutableSetOf<ActivityController<out Activity>>()
  /**
   * Counts how many of the React context's jsEvents have already been printed, so show prints each
   * event once.
   */
  private var eventsShown = 0
  /**
   * The one banner view made by renderBanner; later renders reuse it until unmount removes it.
   */
  private var bannerView: TencentBannerView? = null
  /** The activity whose permission request Android's own screen shows, until the user answers it. */
  private var asking: Activity? = null

  @Test
  fun start() {
    placeProcessPackageManager(app)
    launch()
    // Steps are split on ';', trimmed, and empty ones dropped, so "accept; wait 500;" gives the
    // two steps "accept" and "wait 500".
    for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
      println("\n> $step")
      // A word written as '' or "" becomes an empty string, so a JavaScript call can be passed an
      // empty argument, as in "TencentAds.showSplash '' 3000".
      val words = step.split(Regex("\\s+")).map { if (it == "''" || it == "\"\"") "" else it }
      // Once the process has been killed only launch can run; every other step is skipped with a
      // message.
      if (words[0] != "launch" && killed()) {
        println("the app is not running")
        continue
      }
      // launch settles and prints the screen itself, so continue skips the settle at the end of
      // the loop.
      when (words[0]) {
        "launch" -> { launch(); continue }
        "accept" -> gateButton(AlertDialog.BUTTON_POSITIVE)
        "reject" -> gateButton(AlertDialog.BUTTON_NEGATIVE)
        "back" -> back()
        "allow", "deny" -> answer(words[0] == "allow")
        "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(words[1].toLong()))
        "packages" -> println("process package manager: getInstalledPackages -> ${processInstalledPackages()} package(s)")
        "TencentBannerView" -> renderBanner(words[1], words[2].toInt(), words[3].toInt())
        "unmount" -> bannerView?.let { (it.parent as ViewGroup).removeView(it); bannerView = null }
        else -> callModule(words[0], words.drop(1))
      }
      // Every other step ends in settle, which runs posted work, applies started and finished
      // activities and prints the screen.
      settle()
    }
  }

  /**
   * ShadowProcess records Process.killProcess calls, so the app killing itself marks its own pid.
   */
  private fun killed() = ShadowProcess.wasKilled(Process.myPid())

  /**
   * The launcher's intent, as a tap on the app's icon sends it. A running app's task just comes to
   * the front. After the process was killed its activities and windows are gone; this JVM's static
   * state stays (README).
   */
  private fun launch() {
    // When the app is alive and has a live activity, the launch only shows it again; anything else
    // is a cold start.
    if (top() != null && !killed()) {
      println("launch: the app's task comes to the front")
      return show()
    }
    // A cold start forgets the kill mark, the recorded dialogs and the old stack, while statics
    // such as MainApplication's bootstrap flag keep their values because the JVM keeps running.
    ShadowProcess.clearKilledProcesses()
    ShadowDialog.reset()
    activities.clear()
    resumed.clear()
    stopped.clear()
    asking = null
    println("launch: ${MainActivity::class.java.name} (MAIN, LAUNCHER)")
    // This is the same intent a launcher sends when the app icon is tapped.
    start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
    settle()
  }

  private fun start(intent: Intent) {
    // An intent for another package is treated as a system screen and only printed. The permission
    // request screen is the exception: it is remembered in asking, so that allow, deny and back
    // can answer it.
    if (intent.component?.packageName != app.packageName) {
      // The platform's permission request intent carries the requested permission names in this
      // extra.
      val permissions = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
      if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) asking = top()?.get()
      return println("system asks: ${intent.action} ${permissions?.joinToString().orEmpty()} (Android's own screen, not shown here)")
    }
    // Whatever is on top now becomes the activity below the new one.
    val below = top()
    @Suppress("UNCHECKED_CAST")
    val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    c.create()
    // One that finishes inside onCreate goes straight to onDestroy, as on Android.
    if (c.get().isFinishing) return run { c.destroy() }
    activities += c
    // The steps follow Android's order: the activity below pauses before the new one starts and
    // resumes, and stops only after that.
    if (below != null && resumed.remove(below)) below.pause()
    c.start().postCreate(null).resume().visible()
    resumed += c
    // An activity below that is already finishing is not stopped here; settle destroys it.
    if (below != null && !below.get().isFinishing) below.stop().also { stopped += below }
  }

  /**
   * The newest activity not yet destroyed, or null when none is alive.
   */
  private fun top() = activities.lastOrNull { !it.get().isDestroyed }

  /** Runs what is due, starts what the app started and destroys what it finished, then shows the screen. */
  private fun settle() {
    // Loops for as long as some activity was started, because a new activity's onCreate may finish
    // it or start another. For example, MainActivity without consent finishes and starts the gate,
    // which takes two passes.
    do {
      shadowOf(Looper.getMainLooper()).idle()
      // nextStartedActivity pops one recorded intent per call, so each pass starts at most one
      // activity.
      val next = shadowOf(app).nextStartedActivity?.also { start(it) }
      // A finished activity is paused and stopped first if it was resumed, and then destroyed.
      activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach {
        if (resumed.remove(it)) it.pause().stop()
        stopped.remove(it)
        it.destroy()
      }
      // When the top activity was covered and its cover has gone, it restarts and resumes, as it
      // would when the user returns to it.
      top()?.takeIf { stopped.remove(it) }?.let { it.restart().resume(); resumed += it }
    } while (next != null)
    // After a kill nothing is on screen, so the screen dump is skipped.
    if (killed()) {
      println("process killed: the app has exited")
      return
    }
    show()
  }

  private fun show() {
    val top = top()?.get()
    println("screen: ${top?.javaClass?.simpleName ?: "(none: the app is not on screen)"}")
    // For the React activity it also prints the main component name, whether the ads module is
    // registered, which activity the React context sees as current, and whether the splash screen
    // is registered.
    if (top is ReactActivity) {
      val ctx = reactContext()
      println("  React host: component \"${top.reactActivityDelegate.mainComponentName}\", " +
        "modules [${listOfNotNull(ctx?.getNativeModule("TencentAds")?.name).joinToString()}], " +
        "current activity ${ctx?.currentActivity?.javaClass?.simpleName}, " +
        "splash screen registered: ${SplashScreenManager.isRegisteredOn(top)}")
    }
    // Prints the content view tree with sizes, placement and texts.
    top?.findViewById<ViewGroup>(android.R.id.content)?.let { describe(it, "  ") }
    // The permission screen sits over everything, so it is listed after the activity.
    if (asking != null) println("  in front: Android's permission screen [Allow] [Don't allow]")
    // Only the latest dialog that is still showing gets described. An AlertDialog is printed as
    // the consent gate, with its title, message, links and both buttons; any other dialog, such as
    // the interstitial, gets a dump of its content tree.
    showingDialog()?.let { d ->
      if (d is AlertDialog) {
        println("  dialog: \"${d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}\"")
        // Every AlertDialog shown is expected to carry privacy_message; one without it throws
        // here.
        val message = d.findViewById<TextView>(R.id.privacy_message)!!.text
        println("    message: $message")
        (message as? Spanned)?.getSpans(0, message.length, URLSpan::class.java)?.forEach {
          println("    link: \"${message.subSequence(message.getSpanStart(it), message.getSpanEnd(it))}\" -> ${it.url}")
        }
        println("    buttons: [${d.getButton(AlertDialog.BUTTON_POSITIVE).text}] [${d.getButton(AlertDialog.BUTTON_NEGATIVE).text}]")
      } else {
        println("  full-screen dialog:")
        describe(d.window!!.decorView.findViewById(android.R.id.content), "    ")
      }
    }
    // jsEvents is read as an ordered list, and only the entries past eventsShown are printed. For
    // example, with 5 stored and 3 shown, the last 2 print. Without a React context the list is
    // empty and the count drops to 0, so a new context's events print from its first one.
    val events = reactContext()?.jsEvents.orEmpty()
    events.drop(eventsShown).forEach { println("  TencentAdsEvent ${it.value}") }
    eventsShown = events.size
  }

  /**
   * ShadowDialog keeps every dialog ever shown, so the latest one still showing is the one in
   * front.
   */
  private fun showingDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

  private fun describe(v: View, indent: String) {
    // Each line gives the class's simple name, its content description, its size in pixels, its
    // FrameLayout gravity and bottom margin when a gravity is set, and any text.
    val text = (v as? TextView)?.text?.let { " \"$it\"" }.orEmpty()
    val lp = v.layoutParams as? FrameLayout.LayoutParams
    // -1 is FrameLayout.LayoutParams' unspecified gravity, so views without a set gravity print no
    // placement.
    val place = lp?.takeIf { it.gravity != -1 }?.let { " gravity=${it.gravity} bottomMargin=${it.bottomMargin}px" }.orEmpty()
    val label = v.contentDescription?.let { " ($it)" }.orEmpty()
    println("$indent${v.javaClass.name.substringAfterLast('.')}$label ${v.width}x${v.height}px$place$text")
    // Children are printed with two more spaces of indent per level.
    if (v is ViewGroup && v !is TextView) (0 until v.childCount).forEach { describe(v.getChildAt(it), "$indent  ") }
  }

  private fun gateButton(which: Int) {
    // The click runs the button's listener as a tap would; the settle after the step runs what
    // that listener posted.
    val d = showingDialog() as? AlertDialog ?: return println("no dialog on screen")
    d.getButton(which).performClick()
  }

  /** The user answers Android's permission screen, which hands the answer to the activity that asked. */
  private fun answer(allow: Boolean) {
    // With no pending request, the step only prints a message.
    val activity = asking ?: return println("no permission screen in front")
    asking = null
    // The shadow records the last requestPermissions call, including its request code and
    // permissions.
    val request = shadowOf(activity).lastRequestedPermission
    // Allowing also grants the permissions to the app, so later permission checks see them. The
    // activity then gets one result per permission, all granted or all denied.
    if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
    val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      IntArray(request.requestedPermissions.size) { result })
  }

  /** The back key goes to the window in front: Android's permission screen (a denial), a showing dialog, else the top activity. */
  private fun back() {
    // A back press on the permission screen dismisses it, which counts as a denial.
    if (asking != null) return answer(false)
    // The dialog in front takes the key ahead of the activity. A down event followed by an up
    // event is what a real key press sends.
    val target: (KeyEvent) -> Boolean = showingDialog()?.let { d -> d::dispatchKeyEvent }
      ?: top()?.get()?.let { a -> a::dispatchKeyEvent }
      ?: return println("nothing on screen")
    target(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    target(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
  }

  /**
   * This is null until the React host has an instance and a context, for example before
   * MainActivity has been created with consent.
   */
  private fun reactContext() = (app as ReactApplication).reactNativeHost.takeIf { it.hasInstance() }
    ?.reactInstanceManager?.currentReactContext

  /** A JavaScript call such as `TencentAds.showBanner banner-1 50 16`: each word becomes the parameter's type. */
  private fun callModule(call: String, args: List<String>) {
    val ctx = reactContext() ?: return println("JavaScript is not running: MainActivity has not loaded the React host")
    // The word before '.' names the module and the word after it names the @ReactMethod, as in
    // TencentAds.showBanner.
    val module = ctx.getNativeModule(call.substringBefore('.')) ?: return println("no native module ${call.substringBefore('.')}")
    val method = module.javaClass.methods.firstOrNull {
      it.name == call.substringAfter('.') && it.isAnnotationPresent(ReactMethod::class.java)
    } ?: return println("no @ReactMethod $call")
    // The last parameter is taken to be the Promise, and it gets a JsPromise that prints the
    // outcome.
    val params = method.parameterTypes.dropLast(1)
    // Words map to parameters by position. 'null' or a missing word gives null, int and boolean
    // parameters are parsed, and anything else stays a String; a non-number for an int throws
    // NumberFormatException. For showBanner, "banner-1 50 16" gives "banner-1", 50 and 16.
    val values = params.mapIndexed<Class<*>, Any?> { i, type ->
      val word = args.getOrNull(i)
      when {
        word == null || word == "null" -> null
        type == Int::class.javaPrimitiveType -> word.toInt()
        type == Boolean::class.javaPrimitiveType -> word.toBoolean()
        else -> word
      }
    }
    method.invoke(module, *values.toTypedArray(), JsPromise { println("$call -> $it") })
  }

  /** React Native's renderer: the view manager creates the view, sets its props and gives it a size. */
  private fun renderBanner(posId: String, widthDp: Int, heightDp: Int) {
    val ctx = reactContext() ?: return println("JavaScript is not running: MainActivity has not loaded the React host")
    // The banner is attached to the activity that the React context sees as current.
    val activity = ctx.currentActivity ?: return println("no current activity")
    @Suppress("UNCHECKED_CAST")
    val manager = (app as ReactApplication).reactNativeHost.reactInstanceManager.getOrCreateViewManagers(ctx)
      .first { it.name == "TencentBannerView" } as ViewManager<TencentBannerView>
    // The first render creates the view and adds it to the root view inside content; later renders
    // only update that same view.
    val view = bannerView ?: manager.createViewInstance(ThemedReactContext(ctx, activity)).also {
      bannerView = it
      activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).let { root -> (root as ViewGroup).addView(it) }
    }
    // posId is set as a prop, as the JavaScript side would set it.
    manager.updateProperties(view, mapOf("posId" to posId))
    // Sizes are given in dp and turned into pixels by the screen density, so 320x50 dp at density
    // 2 gives 640x100 px.
    val density = activity.resources.displayMetrics.density
    view.layoutParams = FrameLayout.LayoutParams((widthDp * density).toInt(), (heightDp * density).toInt())
  }
}
