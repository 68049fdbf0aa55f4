// Stand-in for the ad SDK's rewarded video ad (stubs/, see README): valid from onADLoad until it is
// shown; a show plays the placeholder and grants the reward.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;

import com.qq.e.comm.util.PlaceholderAd;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAD {
  private final String mPosId;
  private final RewardVideoADListener mListener;
  private boolean mValid;

  public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
    mPosId = posId;
    mListener = listener;
  }

  public void loadAD() {
    PlaceholderAd.fetch(this, () -> {
      mValid = true;
      mListener.onADLoad();
      mListener.onVideoCached();
    }, mListener::onError);
  }

  public boolean isValid() {
    return mValid;
  }

  public void showAD(Activity activity) {
    mValid = false;
    PlaceholderAd.showDialog(activity, PlaceholderAd.REWARDED, mListener::onADClose);
    mListener.onADShow();
    mListener.onADExpose();
    Map<String, Object> reward = new HashMap<>();
    reward.put("posId", mPosId);
    // The reward is granted at once on show; the real SDK grants it only after enough of the video
    // has played.
    mListener.onReward(reward);
    mListener.onVideoComplete();
  }
}
