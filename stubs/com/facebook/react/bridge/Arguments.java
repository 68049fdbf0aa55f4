// Stand-in for React Native's Arguments (stubs/, see README).
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new WritableMap();
  }
}
