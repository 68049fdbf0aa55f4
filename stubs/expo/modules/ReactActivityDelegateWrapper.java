// Stand-in for Expo's ReactActivityDelegateWrapper (stubs/, see README): hands each call on to the
// wrapped delegate.
package expo.modules;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate mDelegate;

  public ReactActivityDelegateWrapper(
      ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, null);
    mDelegate = delegate;
  }

  @Override
  public String getMainComponentName() {
    return mDelegate.getMainComponentName();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This only forwards; Expo's wrapper also runs its modules' activity lifecycle listeners here.
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    mDelegate.onResume();
  }

  @Override
  public void onDestroy() {
    mDelegate.onDestroy();
  }
}
