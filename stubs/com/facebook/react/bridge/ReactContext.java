// Stand-in for React Native's ReactContext (stubs/, see README). Calls to a JavaScript module land
// in jsEvents, the JavaScript side's view of what native code sent it, where the start command and
// tests read them.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  /** Each (event name, payload) that reached JavaScript, in order. */
  public final List<Map.Entry<String, Object>> jsEvents = new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private WeakReference<Activity> mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void registerNativeModules(List<NativeModule> modules) {
    for (NativeModule m : modules) mNativeModules.put(m.getName(), m);
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity == null ? null : mCurrentActivity.get();
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = new WeakReference<>(activity);
  }

  public void onHostDestroy() {
    mCurrentActivity = null;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(
        jsInterface.getClassLoader(),
        new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          // React Native sends the call on to the JavaScript thread; here any method call is only
          // stored, as its first argument cast to String paired with its second.
          jsEvents.add(new AbstractMap.SimpleImmutableEntry<>((String) args[0], args[1]));
          return null;
        }));
  }
}
