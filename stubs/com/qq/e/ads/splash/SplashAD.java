// Stand-in for the ad SDK's splash ad (stubs/, see README): fetchAdOnly reports onADLoaded; showAd
// puts the placeholder in the container and counts down, a tick a second, to onADDismissed.
package com.qq.e.ads.splash;

import android.content.Context;
import android.view.ViewGroup;

import com.qq.e.comm.util.PlaceholderAd;

public class SplashAD {
  private static final long SHOW_MS = 3000;
  private static final long EXPIRES_AFTER_MS = 30 * 60 * 1000;

  private final SplashADListener mListener;

  /**
   * posId and fetchDelay are ignored; the real SDK uses them to pick the ad and bound its fetch.
   */
  public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
    mListener = listener;
  }

  public void fetchAdOnly() {
    PlaceholderAd.fetch(this,
        () -> mListener.onADLoaded(System.currentTimeMillis() + EXPIRES_AFTER_MS), mListener::onNoAD);
  }

  public void showAd(ViewGroup container) {
    container.addView(PlaceholderAd.view(container.getContext(), PlaceholderAd.SPLASH));
    mListener.onADPresent();
    mListener.onADExposure();
    for (long left = SHOW_MS; left > 0; left -= 1000) {
      long tick = left;
      PlaceholderAd.later(this, SHOW_MS - left, () -> mListener.onADTick(tick));
    }
    PlaceholderAd.later(this, SHOW_MS, mListener::onADDismissed);
  }
}
