// Stand-in for React Native's ReactActivityDelegate (stubs/, see README): loads the app from the
// Application's React host and tells the host when its activity resumes or is destroyed.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    if (getMainComponentName() != null) loadApp(getMainComponentName());
  }

  /** Starts the host and gives JavaScript an empty root view to render the component into. */
  protected void loadApp(String appKey) {
    getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
    // React Native instead builds a ReactRootView and starts the JavaScript app in it; this
    // FrameLayout stays empty.
    FrameLayout rootView = new FrameLayout(mActivity);
    rootView.setContentDescription(appKey);
    mActivity.setContentView(rootView);
  }

  public void onResume() {
    if (getReactNativeHost().hasInstance()) {
      getReactNativeHost().getReactInstanceManager().onHostResume(mActivity);
    }
  }

  public void onDestroy() {
    if (getReactNativeHost().hasInstance()) {
      getReactNativeHost().getReactInstanceManager().onHostDestroy(mActivity);
    }
  }
}
