// Stand-in for React Native's ReactContextBaseJavaModule (stubs/, see README).
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  /**
   * The context is ignored; React Native keeps it for getReactApplicationContext.
   */
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}

  @Override
  public void initialize() {}

  @Override
  public void invalidate() {}
}
