/*
 * Shows a non-cancelable privacy dialog until consent is stored. It then bootstraps the
 * application and restarts MainActivity with the same action, data, type, categories, extras and
 * clip data it was launched with. Accepting stores consent and may ask once for notification
 * permission; if it asks, forwarding waits for the permission result. Rejecting, or pressing back,
 * finishes the task's activities and kills the process.
 */
package com.valradex.wallpapers

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

class PrivacyGateActivity : AppCompatActivity() {
  private var dialog: AlertDialog? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // With consent already stored, no dialog is shown and the launch goes straight on.
    if (PrivacyConsent.isAccepted(this)) {
      bootstrapAndForward()
      return
    }

    showPrivacyDialog()
  }

  override fun onDestroy() {
    // Dismissing here keeps the dialog window from outliving the activity.
    dialog?.dismiss()
    dialog = null
    super.onDestroy()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    super.onBackPressed()
    exitApp()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Forwards whether the permission was granted or denied; other request codes are ignored.
    if (requestCode == NotificationPermission.REQUEST_CODE_POST_NOTIFICATIONS) bootstrapAndForward()
  }

  private fun showPrivacyDialog() {
    val view = layoutInflater.inflate(R.layout.dialog_privacy_consent, null)
    val message = view.findViewById<TextView>(R.id.privacy_message)
    message.text = HtmlCompat.fromHtml(
      getString(R.string.privacy_dialog_message, getString(R.string.privacy_policy_url)),
      HtmlCompat.FROM_HTML_MODE_COMPACT
    )
    message.movementMethod = LinkMovementMethod.getInstance()
    message.highlightColor = Color.TRANSPARENT

    dialog = AlertDialog.Builder(this)
      .setTitle(R.string.privacy_dialog_title)
      .setView(view)
      .setCancelable(false)
      .setPositiveButton(R.string.privacy_accept) { _, _ ->
        PrivacyConsent.accept(this)
        // Read before the request, so comparing it with the value afterwards shows whether
        // maybeRequestOnce raised a prompt just now.
        val promptedBefore = NotificationPermission.hasPrompted(this)
        NotificationPermission.maybeRequestOnce(this, source = "privacy_accept")
        // A prompt shown just now is answered first: onRequestPermissionsResult forwards then.
        if (promptedBefore || !NotificationPermission.hasPrompted(this)) bootstrapAndForward()
      }
      .setNegativeButton(R.string.privacy_reject_exit) { _, _ ->
        exitApp()
      }
      // While the dialog shows, back reaches it rather than the activity, so it exits here too.
      .setOnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) exitApp()
        // Returning true for back consumes both its down and up events, so back never cancels the
        // dialog.
        keyCode == KeyEvent.KEYCODE_BACK
      }
      .create()

    dialog?.setCanceledOnTouchOutside(false)
    dialog?.show()
  }

  private fun bootstrapAndForward() {
    MainApplication.bootstrapIfNeeded(application)
    forwardToMain(intent)
  }

  private fun forwardToMain(sourceIntent: Intent?) {
    val next = Intent(this, MainActivity::class.java).apply {
      if (sourceIntent != null) {
        action = sourceIntent.action
        // setType() alone would clear the data, so both are set together
        setDataAndType(sourceIntent.data, sourceIntent.type)
        sourceIntent.categories?.forEach { addCategory(it) }
        sourceIntent.extras?.let { putExtras(it) }
        clipData = sourceIntent.clipData
      }
      // If a MainActivity is already in the task, CLEAR_TOP reuses it and removes the activities
      // above it.
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    startActivity(next)
    finish()
  }

  private fun exitApp() {
    finishAffinity()
    // killProcess follows finishAffinity, so no part of the app keeps running after a rejection.
    Process.killProcess(Process.myPid())
  }

  companion object {
    fun buildPolicyUri(context: Context): Uri {
      return Uri.parse(context.getString(R.string.privacy_policy_url))
    }
  }
}
