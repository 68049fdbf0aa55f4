/*
 * Walks the privacy consent flow through real activity lifecycles under Robolectric. A launch
 * without consent is sent to the gate, whose dialog must be accepted before the notification
 * prompt, the bootstrap and the original launch reach MainActivity; rejecting exits the process.
 * With consent already stored, MainActivity brings up the React host directly and a gate forwards
 * at once. The shared launch intent carries an action, data, a type, a category, an extra and clip
 * data, so each test can check that nothing is lost on the way through the gate.
 */
package com.valradex.wallpapers

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.Process
import android.text.Spanned
import android.text.style.URLSpan
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.react.ReactApplication
import expo.modules.splashscreen.SplashScreenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

/** Jobs 1 to 6: the consent gate, the notification prompt and MainActivity's start and back. */
@RunWith(RobolectricTestRunner::class)
class PrivacyFlowTest {
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * SDK_INT is a static field, so it is put back to 35 after each test; otherwise a level lowered
   * by the back tests would carry over into later tests.
   */
  @After
  fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

  /** A launch with every part that the gate has to hand on. */
  private fun launch(target: Class<out Activity>) =
    Intent(Intent.ACTION_SEND).setClass(app, target).apply {
      setDataAndType(Uri.parse("content://wallpapers/7"), "image/png")
      addCategory(Intent.CATEGORY_DEFAULT)
      putExtra("wallpaper", 7)
      clipData = ClipData.newRawUri("shared", Uri.parse("content://wallpapers/8"))
    }

  private fun assertSameLaunch(expected: Intent, actual: Intent) {
    // Only the parts the gate has to copy are compared, one field at a time.
    assertEquals(expected.action, actual.action)
    assertEquals(expected.data, actual.data)
    assertEquals(expected.type, actual.type)
    assertEquals(expected.categories, actual.categories)
    assertEquals(7, actual.getIntExtra("wallpaper", 0))
    assertEquals(expected.clipData!!.getItemAt(0).uri, actual.clipData!!.getItemAt(0).uri)
  }

  /**
   * The gate's dialog is the latest dialog Robolectric recorded.
   */
  private fun gateDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

  /** A tap on a dialog button, whose listener runs from the main looper. */
  private fun tap(which: Int) {
    gateDialog().getButton(which).performClick()
    // Draining the looper lets the assertions see the finish, start or kill that the listener
    // caused.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun startedGate(): Activity =
    Robolectric.buildActivity(PrivacyGateActivity::class.java, launch(PrivacyGateActivity::class.java)).setup().get()

  @Test
  fun launchWithoutConsentGoesThroughTheGateWhoseDialogShowsThePolicy() {
    val launch = launch(MainActivity::class.java)
    // Only create is run, because MainActivity is expected to finish inside onCreate when there is
    // no consent.
    val main = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()

    assertTrue(main.isFinishing)
    // Android throws SuperNotCalledException unless onCreate reached Activity.onCreate.
    assertTrue(ReflectionHelpers.getField<Boolean>(main, "mCalled"))
    // The React host has no instance yet, so nothing on the React side ran before consent.
    assertFalse((app as ReactApplication).reactNativeHost.hasInstance())
    val toGate = shadowOf(app).nextStartedActivity
    assertEquals(PrivacyGateActivity::class.java.name, toGate.component!!.className)
    // The forwarded intent keeps every part of the original launch.
    assertSameLaunch(launch, toGate)

    Robolectric.buildActivity(PrivacyGateActivity::class.java, toGate).setup()
    val dialog = gateDialog()
    assertEquals("Privacy Policy", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    val message = dialog.findViewById<TextView>(R.id.privacy_message)!!.text as Spanned
    val link = message.getSpans(0, message.length, URLSpan::class.java).single()
    assertEquals(app.getString(R.string.privacy_policy_url), link.url)
    assertEquals("Accept", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
    assertEquals("Reject and exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
    // The dialog is not cancelable, so tapping outside it cannot dismiss the gate without a
    // choice.
    assertFalse(shadowOf(dialog).isCancelable)
  }

  @Test
  fun acceptStoresConsentAsksForNotificationsBootstrapsAndForwardsTheLaunch() {
    // A fresh process state makes the bootstrap actually run, which empties the installed list
    // checked below.
    ProcessState.reset()
    placeProcessPackageManager(app)
    val gate = startedGate()

    tap(AlertDialog.BUTTON_POSITIVE)

    assertTrue(PrivacyConsent.isAccepted(app))
    // Accepting leads the gate to request POST_NOTIFICATIONS itself.
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
      shadowOf(gate).lastRequestedPermission.requestedPermissions.toList())
    // MainActivity waits for the answer, so it does not cover Android's prompt.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).nextStartedActivity.action)
    assertNull(shadowOf(app).nextStartedActivity)
    assertFalse(gate.isFinishing)
    // A denial still completes the flow: the process is bootstrapped and the launch goes on to
    // MainActivity.
    gate.onRequestPermissionsResult(NotificationPermission.REQUEST_CODE_POST_NOTIFICATIONS,
      arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals(0, processInstalledPackages())
    val toMain = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, toMain.component!!.className)
    assertSameLaunch(launch(MainActivity::class.java), toMain)
    // The gate finishes once it has handed the launch on.
    assertTrue(gate.isFinishing)
  }

  @Test
  fun notificationPermissionIsAskedAtMostOnceAndNotWhenGranted() {
    val first = startedGate()
    // On the first prompt with fresh preferences, the request goes out and is recorded.
    NotificationPermission.maybeRequestOnce(first, "test")
    assertNotNull(shadowOf(first).lastRequestedPermission)

    val second = startedGate()
    // A second activity in the same app is not asked again, because the first prompt was stored in
    // preferences.
    NotificationPermission.maybeRequestOnce(second, "test")
    assertNull(shadowOf(second).lastRequestedPermission)

    // Clearing push_permission_prefs forgets the earlier prompt, and granting the permission means
    // no request is needed. No prompt is recorded either, as hasPrompted shows.
    app.getSharedPreferences("push_permission_prefs", 0).edit().clear().commit()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    NotificationPermission.maybeRequestOnce(second, "test")
    assertNull(shadowOf(second).lastRequestedPermission)
    assertFalse(NotificationPermission.hasPrompted(app))
  }

  @Test
  fun rejectOrBackExitsTheAppAndLeavesConsentUnset() {
    // There are three ways out: the Reject button, a back key sent to the dialog, and a back press
    // that reaches the activity. Each one must end in the same state.
    val exits = listOf<(Activity) -> Unit>(
      { tap(AlertDialog.BUTTON_NEGATIVE) },
      { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { a -> gateDialog().dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_BACK)) } },
      { gate -> @Suppress("DEPRECATION") gate.onBackPressed() },
    )
    for (exit in exits) {
      // The kill mark from the previous exit is cleared, so each check sees only its own.
      ShadowProcess.clearKilledProcesses()
      val gate = startedGate()
      exit(gate)
      assertTrue(gate.isFinishing)
      assertTrue(ShadowProcess.wasKilled(Process.myPid()))
      assertFalse(PrivacyConsent.isAccepted(app))
      // No activity was started, so the launch goes nowhere.
      assertNull(shadowOf(app).nextStartedActivity)
    }
    // After any of these exits consent is still unset, so a new launch still goes through the
    // gate.
    Robolectric.buildActivity(MainActivity::class.java, launch(MainActivity::class.java)).create()
    assertEquals(PrivacyGateActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
  }

  @Test
  fun launchWithConsentStartsTheReactHostAndARecreatedGateForwardsWithoutDialog() {
    // Consent is stored before MainActivity is built, as on a later launch.
    PrivacyConsent.accept(app)
    val main = Robolectric.buildActivity(MainActivity::class.java, launch(MainActivity::class.java)).setup().get()

    assertFalse(main.isFinishing)
    assertTrue(SplashScreenManager.isRegisteredOn(main))
    assertEquals("main", main.reactActivityDelegate.mainComponentName)
    val context = (app as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
    assertNotNull(context.getNativeModule("TencentAds"))
    // The React context's current activity is this MainActivity.
    assertSame(main, context.currentActivity)

    val gate = startedGate()
    // With consent stored, the gate shows no dialog, finishes and passes the launch through
    // unchanged.
    assertNull(ShadowDialog.getLatestDialog())
    assertTrue(gate.isFinishing)
    assertSameLaunch(launch(MainActivity::class.java), shadowOf(app).nextStartedActivity)
  }

  private fun consentedMain(): MainActivity {
    PrivacyConsent.accept(app)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  @Test
  fun backOnApi30AndBelowMovesTheTaskToBackAndAboveFinishes() {
    // Above API 30, back finishes MainActivity and the task does not move.
    val modern = consentedMain()
    modern.onBackPressed()
    assertTrue(modern.isFinishing)
    assertFalse(shadowOf(modern).isTaskMovedToBack)

    // At API 30, back moves the task to the back and keeps the activity alive.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val old = consentedMain()
    old.onBackPressed()
    assertTrue(shadowOf(old).isTaskMovedToBack)
    assertFalse(old.isFinishing)
  }

  @Test
  fun backOnApi30FallsBackToTheDefaultWhenTheTaskCannotMove() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val main = consentedMain()
    // An activity that is not the task root cannot move its task, so back falls back to finishing.
    shadowOf(main).setIsTaskRoot(false)
    main.onBackPressed()
    assertTrue(main.isFinishing)
  }
}

/** Resets what a new process starts without: the once-per-process bootstrap and hook. */
object ProcessState {
  /**
   * The private static flags are cleared by reflection. The field names must match their
   * declarations, or getDeclaredField throws NoSuchFieldException.
   */
  fun reset() {
    listOf(MainApplication::class.java to "bootstrapped", PrivacyAopHelper::class.java to "hooked").forEach { (c, f) ->
      c.getDeclaredField(f).apply { isAccessible = true }.setBoolean(null, false)
    }
  }
}
