// Stand-in for React Native: a JS function handed to a native method; invoking it hands the arguments to the JS side.
package com.facebook.react.bridge;

public interface Callback {

  void invoke(Object... args);
}
