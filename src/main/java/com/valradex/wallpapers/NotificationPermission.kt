/*
 * Asks for the notification permission at most once per install. maybeRequestOnce checks the API
 * level, the current grant and a stored prompted flag, and sets that flag before calling the
 * system request. The user's answer reaches the calling activity's onRequestPermissionsResult with
 * REQUEST_CODE_POST_NOTIFICATIONS.
 */
package com.valradex.wallpapers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object NotificationPermission {
  private const val TAG = "PushPermission"
  private const val PREFS_NAME = "push_permission_prefs"
  private const val KEY_PROMPTED = "post_notifications_prompted"
  /**
   * Callers match this code in onRequestPermissionsResult to tell this request apart from others.
   */
  const val REQUEST_CODE_POST_NOTIFICATIONS = 10031

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun hasPrompted(context: Context): Boolean =
    prefs(context).getBoolean(KEY_PROMPTED, false)

  fun markPrompted(context: Context) {
    prefs(context).edit().putBoolean(KEY_PROMPTED, true).apply()
  }

  fun isGranted(context: Context): Boolean {
    // Below API 33 notifications need no runtime permission, so they count as granted.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      true
    } else {
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    }
  }

  fun maybeRequestOnce(activity: Activity, source: String) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Log.d(TAG, "skip: api<33 source=$source api=${Build.VERSION.SDK_INT}")
        return
      }
      if (isGranted(activity)) {
        Log.d(TAG, "skip: already granted source=$source")
        return
      }
      if (hasPrompted(activity)) {
        Log.d(TAG, "skip: already prompted before source=$source")
        return
      }

      // The flag is written before the request, so a later call skips even if the user never
      // answers the dialog.
      markPrompted(activity)
      Log.w(TAG, "requesting POST_NOTIFICATIONS... source=$source")
      ActivityCompat.requestPermissions(
        activity,
        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
        REQUEST_CODE_POST_NOTIFICATIONS
      )
    } catch (t: Throwable) {
      Log.e(TAG, "maybeRequestOnce failed source=$source", t)
    }
  }
}
