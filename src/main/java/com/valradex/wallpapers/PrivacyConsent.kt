/*
 * Stores consent as a version number. isAccepted is true only when the stored number is at least
 * CONSENT_VERSION, with a missing value read as 0. So raising CONSENT_VERSION to 2 would make a
 * stored 1 ask again.
 */
package com.valradex.wallpapers

import android.content.Context

object PrivacyConsent {
  private const val PREFS_NAME = "privacy_consent_prefs"
  private const val KEY_ACCEPTED_VERSION = "accepted_version"
  private const val CONSENT_VERSION = 1

  fun isAccepted(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    return prefs.getInt(KEY_ACCEPTED_VERSION, 0) >= CONSENT_VERSION
  }

  fun accept(context: Context) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.edit().putInt(KEY_ACCEPTED_VERSION, CONSENT_VERSION).apply()
  }
}
