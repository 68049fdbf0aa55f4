// Stand-in for React Native's DefaultNewArchitectureEntryPoint (stubs/, see README).
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  /**
   * True from the start here; React Native's stays false until its load() turns it on.
   */
  public static boolean fabricEnabled = true;

  private DefaultNewArchitectureEntryPoint() {}
}
