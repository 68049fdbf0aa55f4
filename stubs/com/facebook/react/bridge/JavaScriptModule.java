// Stand-in for React Native's JavaScriptModule (stubs/, see README).
package com.facebook.react.bridge;

public interface JavaScriptModule {}
