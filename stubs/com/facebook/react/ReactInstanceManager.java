// Stand-in for React Native's ReactInstanceManager (stubs/, see README): creates the packages'
// native modules, initialize()s them as React Native does, and tracks the current activity.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final Application mApplication;
  private final List<ReactPackage> mPackages;
  private ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mApplication = application;
    mPackages = packages;
  }

  /** Builds the context at once: there is no JavaScript bundle to load here. */
  public void createReactContextInBackground() {
    if (mCurrentReactContext != null) return;
    ReactApplicationContext context = new ReactApplicationContext(mApplication);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage p : mPackages) modules.addAll(p.createNativeModules(context));
    context.registerNativeModules(modules);
    mCurrentReactContext = context;
    for (NativeModule m : modules) m.initialize();
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public List<ViewManager<?>> getOrCreateViewManagers(ReactApplicationContext context) {
    // Each call creates fresh managers from every package, whereas React Native builds the list
    // once and returns the same one afterwards.
    List<ViewManager<?>> managers = new ArrayList<>();
    for (ReactPackage p : mPackages) managers.addAll(p.createViewManagers(context));
    return managers;
  }

  public void onHostResume(Activity activity) {
    if (mCurrentReactContext != null) mCurrentReactContext.onHostResume(activity);
  }

  public void onHostDestroy(Activity activity) {
    if (mCurrentReactContext != null && mCurrentReactContext.getCurrentActivity() == activity) {
      mCurrentReactContext.onHostDestroy();
    }
  }
}
