// Stand-in for React Native: a JS object handed to a native method.
package com.facebook.react.bridge;

public interface ReadableMap {

  String getString(String name);
}
