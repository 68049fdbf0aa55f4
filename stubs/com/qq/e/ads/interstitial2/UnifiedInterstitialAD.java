// Stand-in for the ad SDK's interstitial ad (stubs/, see README): a load reports onADReceive,
// onRenderSuccess and onVideoCached; show opens the placeholder full screen, once per load.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.PlaceholderAd;

public class UnifiedInterstitialAD {
  private final UnifiedInterstitialADListener mListener;
  private boolean mLoaded;

  /**
   * activity and posId are ignored; the real SDK uses posId to pick the placement.
   */
  public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
    mListener = listener;
  }

  public void loadAD() {
    PlaceholderAd.fetch(this, () -> {
      mLoaded = true;
      mListener.onADReceive();
      mListener.onRenderSuccess();
      mListener.onVideoCached();
    }, mListener::onNoAD);
  }

  public void show(Activity activity) {
    if (!mLoaded) {
      mListener.onNoAD(new AdError(3002, "no ad loaded: call loadAD and wait for onADReceive"));
      return;
    }
    mLoaded = false;
    PlaceholderAd.showDialog(activity, PlaceholderAd.INTERSTITIAL, mListener::onADClosed);
    mListener.onADOpened();
    mListener.onADExposure();
  }
}
