package com.valradex.wallpapers

import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

/**
 * Every launch goes through this check. Without stored consent, the launch is sent to
 * PrivacyGateActivity, carrying over the action, data, type, categories, extras and clip data so
 * the gate can forward the same request after acceptance.
 */
class MainActivity : ReactActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        if (!PrivacyConsent.isAccepted(this)) {
            startActivity(
                Intent(this, PrivacyGateActivity::class.java).apply {
                    action = intent?.action
                    // setType() alone would clear the data, so both are set together
                    setDataAndType(intent?.data, intent?.type)
                    intent?.categories?.forEach { addCategory(it) }
                    intent?.extras?.let { putExtras(it) }
                    clipData = intent?.clipData
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            )
            finish()
            // super.onCreate still runs, as Android requires; without consent the delegate names no
            // component, so no React host or splash screen is set up for this instance.
            super.onCreate(null)
            return
        }

        SplashScreenManager.registerOnActivity(this)
        // Passing null means no saved instance state is restored when the activity is recreated.
        super.onCreate(null)
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "main"

    /**
     * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
     * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return ReactActivityDelegateWrapper(
            this,
            true,
            object : DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            ) {
                override fun getMainComponentName(): String? =
                    if (PrivacyConsent.isAccepted(this@MainActivity)) super.getMainComponentName() else null
            }
        )
    }

    override fun invokeDefaultOnBackPressed() {
        // On API 30 and below, back sends the task to the background instead of finishing it. The
        // default handling runs only if moveTaskToBack(false) refuses, which happens when this
        // activity is not the task root.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!moveTaskToBack(false)) {
                super.invokeDefaultOnBackPressed()
            }
            return
        }
        super.invokeDefaultOnBackPressed()
    }
}
