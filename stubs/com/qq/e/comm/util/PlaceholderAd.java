// Part of the ad SDK stand-in (stubs/, see README): the plain placeholder ad that every ad type
// shows, a solid block with the word "Ad", and the fetch delay of its callbacks.
package com.qq.e.comm.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;

import java.util.function.Consumer;

public final class PlaceholderAd {
  public static final int BANNER = 0xFF1565C0;
  public static final int INTERSTITIAL = 0xFF6A1B9A;
  public static final int REWARDED = 0xFF2E7D32;
  public static final int SPLASH = 0xFFE65100;
  /** How long a load takes before its callbacks come, as a fetch over the network would. */
  public static final long FETCH_MS = 500;

  private static final Handler sHandler = new Handler(Looper.getMainLooper());

  private PlaceholderAd() {}

  public static View view(Context context, int color) {
    TextView v = new TextView(context);
    v.setText("Ad");
    v.setTextColor(Color.WHITE);
    v.setTextSize(20);
    v.setGravity(Gravity.CENTER);
    v.setBackgroundColor(color);
    return v;
  }

  /** A full-screen dialog holding the placeholder; closing it runs onClosed. */
  public static Dialog showDialog(Activity activity, int color, Runnable onClosed) {
    Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
    dialog.setContentView(view(activity, color));
    dialog.setOnDismissListener(d -> onClosed.run());
    dialog.show();
    return dialog;
  }

  /** Runs the callbacks of owner's load after the fetch delay, or an error when the SDK was not started. */
  public static void fetch(Object owner, Runnable onLoaded, Consumer<AdError> onError) {
    if (!GDTAdSdk.isInitialized()) {
      later(owner, 0, () -> onError.accept(new AdError(3001, "SDK not started: call GDTAdSdk.init first")));
    } else {
      later(owner, FETCH_MS, onLoaded);
    }
  }

  public static void later(Object owner, long delayMs, Runnable r) {
    sHandler.postAtTime(r, owner, SystemClock.uptimeMillis() + delayMs);
  }

  public static void cancel(Object owner) {
    sHandler.removeCallbacksAndMessages(owner);
  }
}
