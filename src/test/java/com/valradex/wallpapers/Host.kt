/*
 * Supplies two pieces of Android context that the start script and the tests rely on. JsPromise
 * records the single outcome of a bridge call and calls back once it is settled.
 * placeProcessPackageManager puts a proxy into ActivityThread's static package manager cache: the
 * proxy answers the installed-package lists from the app's own PackageManager and forwards every
 * other call to Robolectric's service. processInstalledPackages reads through whatever that cache
 * holds at the moment.
 */
package com.valradex.wallpapers

import android.app.ActivityThread
import android.app.Application
import android.content.pm.IPackageManager
import android.content.pm.PackageManager
import android.content.pm.ParceledListSlice
import com.facebook.react.bridge.Promise
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * Android's part around the app, shared by the start and the tests: the Promise that JavaScript
 * waits on, and the package manager that a process has cached before the app's code runs.
 */
class JsPromise(private val onSettle: (JsPromise) -> Unit = {}) : Promise {
  // These are set on resolve or reject. code stays null on resolve, which toString uses to tell
  // the two outcomes apart.
  var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) = settle { this.value = value }
  override fun reject(code: String, message: String?) = settle { this.code = code; this.message = message }
  // A reject with a Throwable keeps only the Throwable's toString as its message.
  override fun reject(code: String, throwable: Throwable) = reject(code, throwable.toString())

  private fun settle(set: () -> Unit) {
    set()
    settled = true
    // onSettle runs after the fields are set, so it sees the final state.
    onSettle(this)
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $message"
}

/**
 * Caches in ActivityThread a package manager service that lists what the app's PackageManager
 * knows, as Android has done by the time the app starts; other calls go to Robolectric's own.
 */
fun placeProcessPackageManager(app: Application) {
  // The service is captured before the field is replaced, so forwarded calls go to Robolectric's
  // service and never back into the proxy.
  val robolectric = ActivityThread.getPackageManager()
  val installed = app.packageManager
  val service = Proxy.newProxyInstance(app.classLoader, arrayOf(IPackageManager::class.java)) { _, m, args ->
    when (m.name) {
      "getInstalledPackages" -> ParceledListSlice(installed.getInstalledPackages(PackageManager.PackageInfoFlags.of(0)))
      "getInstalledApplications" -> ParceledListSlice(installed.getInstalledApplications(0))
      else -> try {
        // Unwrapping rethrows the service's own exception instead of reflection's wrapper.
        m.invoke(robolectric, *(args ?: emptyArray()))
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
  }
  ActivityThread::class.java.getDeclaredField("sPackageManager").apply { isAccessible = true }.set(null, service)
}

/** What the process's cached package manager answers for the installed packages. */
fun processInstalledPackages(): Int {
  val pm = ActivityThread::class.java.getDeclaredField("sPackageManager").apply { isAccessible = true }.get(null)
  // A null slice counts as zero packages.
  return ((pm as IPackageManager).getInstalledPackages(0L, 0)?.list ?: emptyList<Any>()).size
}
