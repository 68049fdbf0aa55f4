// Stand-in for React Native's ViewManager (stubs/, see README): creates a view and sets its props
// through the @ReactProp setters, as the renderer does.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  public abstract T createViewInstance(ThemedReactContext reactContext);

  public void updateProperties(T view, Map<String, Object> props) throws Exception {
    for (Method m : getClass().getMethods()) {
      ReactProp prop = m.getAnnotation(ReactProp.class);
      // Values pass unconverted; React Native converts each to its setter's type.
      if (prop != null && props.containsKey(prop.name())) m.invoke(this, view, props.get(prop.name()));
    }
  }
}
