// Stand-in for React Native's WritableMap (stubs/, see README): a plain map of what JavaScript
// receives.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableMap {
  private final Map<String, Object> mValues = new LinkedHashMap<>();

  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  public void putInt(String key, int value) {
    mValues.put(key, value);
  }

  public void putDouble(String key, double value) {
    mValues.put(key, value);
  }

  public HashMap<String, Object> toHashMap() {
    // Ints stay Integer here; React Native's native map returns every number as Double.
    return new HashMap<>(mValues);
  }

  @Override
  public String toString() {
    return mValues.toString();
  }
}
