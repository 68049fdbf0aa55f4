/*
 * Hosts the app's React Native runtime with the ads package as its only registered package, and
 * holds back the setup that needs privacy consent. onCreate runs that setup at once when consent
 * was stored on an earlier launch. Otherwise bootstrapIfNeeded runs after the user accepts, and a
 * process-wide flag limits it to a single run.
 */
package com.valradex.wallpapers

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

import com.valradex.wallpapers.ads.TencentAdsPackage

class MainApplication : Application(), ReactApplication {
  private val reactNativeHost: ReactNativeHost =
    object : ReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(TencentAdsPackage())
    }

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

  override fun onCreate() {
    super.onCreate()
    // A launch with consent already stored goes straight to MainActivity, past the gate.
    if (PrivacyConsent.isAccepted(this)) {
      bootstrapIfNeeded(this)
    }
  }

  companion object {
    @Volatile private var bootstrapped = false

    /**
     * Starts what has to wait for privacy consent. Runs once per process.
     */
    @Synchronized
    fun bootstrapIfNeeded(application: Application) {
      if (bootstrapped) return
      // The flag is set before the hook runs, so a hook that throws is not tried again in this
      // process.
      bootstrapped = true
      PrivacyAopHelper.hookPackageManager(application)
    }
  }
}
