/*
 * Checks what the bootstrap does to the process-wide package manager cached in ActivityThread.
 * Each test starts with the once-per-process flags reset. It then places either the app-backed
 * package manager or a stub service in the static field, runs the bootstrap or the hook directly,
 * and reads the result back through that field.
 */
package com.valradex.wallpapers

import android.app.ActivityThread
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageManager
import android.content.pm.ParceledListSlice
import android.os.RemoteException
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 7: once bootstrapped, the process's package manager lists no installed packages. */
@RunWith(RobolectricTestRunner::class)
class PrivacyAopHelperTest {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * This is the same static field that placeProcessPackageManager writes and the hook replaces.
   */
  private val field = ActivityThread::class.java.getDeclaredField("sPackageManager").apply { isAccessible = true }
  private val processPm get() = field.get(null) as IPackageManager

  @Before
  fun newProcess() = ProcessState.reset()

  /** A package manager service that lists one package and fails getApplicationInfo as the system may. */
  private fun service(info: ApplicationInfo): IPackageManager =
    Proxy.newProxyInstance(app.classLoader, arrayOf(IPackageManager::class.java)) { _, m, _ ->
      when (m.name) {
        "getInstalledPackages", "getInstalledApplications" -> ParceledListSlice(listOf(info))
        "getApplicationInfo" -> info
        else -> throw RemoteException("service died")
      }
    } as IPackageManager

  @Test
  fun bootstrapEmptiesInstalledListsAndPassesOtherCallsThrough() {
    placeProcessPackageManager(app)
    // Checks a precondition: before the hook the list is not empty, so the zero below comes from
    // the hook.
    assertTrue(processInstalledPackages() > 0)

    MainApplication.bootstrapIfNeeded(app)

    assertEquals(0, processInstalledPackages())
    assertEquals(0, processPm.getInstalledApplications(0L, 0).list.size)
    // getApplicationInfo is not emptied; it still answers for the app itself.
    assertEquals(app.packageName, processPm.getApplicationInfo(app.packageName, 0L, 0).packageName)
  }

  @Test
  fun passedThroughCallsKeepTheirOwnExceptionsAndTheHookInstallsOnce() {
    val info = ApplicationInfo().apply { packageName = "other.app" }
    field.set(null, service(info))
    PrivacyAopHelper.hookPackageManager(app)

    assertSame(info, processPm.getApplicationInfo("other.app", 0L, 0))
    // getPackageUid reaches the stub, which throws RemoteException. The hooked proxy has to
    // surface that same exception type, not a reflection wrapper.
    val thrown = runCatching { processPm.getPackageUid("other.app", 0L, 0) }.exceptionOrNull()
    assertTrue(thrown is RemoteException)

    val later = service(info)
    // A second hook call in the same process leaves a service placed later untouched, because the
    // hook runs only once.
    field.set(null, later)
    PrivacyAopHelper.hookPackageManager(app)
    assertSame(later, field.get(null))
  }
}
