// Stand-in for the ad SDK's banner view (stubs/, see README): a load fills it with the placeholder
// ad, then reports onADReceive and onADExposure; destroy empties it and drops pending callbacks.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.util.PlaceholderAd;

public class UnifiedBannerView extends FrameLayout {
  private final UnifiedBannerADListener mListener;

  /**
   * posId is ignored; the real SDK loads the ad for that placement.
   */
  public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
    super(activity);
    mListener = listener;
  }

  public void loadAD() {
    PlaceholderAd.fetch(this, () -> {
      removeAllViews();
      addView(PlaceholderAd.view(getContext(), PlaceholderAd.BANNER),
          new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      mListener.onADReceive();
      mListener.onADExposure();
    }, mListener::onNoAD);
  }

  public void destroy() {
    PlaceholderAd.cancel(this);
    removeAllViews();
  }
}
