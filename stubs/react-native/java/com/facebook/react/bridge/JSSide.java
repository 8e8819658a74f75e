// Stand-in for React Native: the bridge's JS end. It calls native module methods as JS does, and hands emitted events and invoked callbacks to the listener that plays the JS app.
package com.facebook.react.bridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public final class JSSide {

  /** What the JS app hears from native code. */
  public interface Listener {
    void onEvent(String eventName, Object data);

    void onCallback(String callbackName, Object... args);
  }

  private static volatile Listener sListener;

  private JSSide() {
  }

  public static void setListener(Listener listener) {
    sListener = listener;
  }

  static void emit(String eventName, Object data) {
    Listener listener = sListener;
    if (listener != null) {
      listener.onEvent(eventName, data);
    }
  }

  /** A JS function, known by name, passed to a native method. */
  public static Callback callback(final String name) {
    return args -> {
      Listener listener = sListener;
      if (listener != null) {
        listener.onCallback(name, args);
      }
    };
  }

  /**
   * Calls the module's @ReactMethod of that name with JS values: strings, booleans, JS objects as
   * maps, and JS functions as their names. An exception the method ends in is thrown on here.
   */
  @SuppressWarnings("unchecked")
  public static void call(NativeModule module, String methodName, Object... jsArgs) throws Throwable {
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
        Class<?>[] types = method.getParameterTypes();
        if (types.length != jsArgs.length) {
          throw new IllegalArgumentException(module.getName() + "." + methodName + " takes " + types.length + " arguments, got " + jsArgs.length);
        }
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
          if (types[i] == ReadableMap.class) {
            args[i] = new JavaOnlyMap((Map<String, ?>) jsArgs[i]);
          } else if (types[i] == Callback.class) {
            args[i] = callback(String.valueOf(jsArgs[i]));
          } else {
            args[i] = jsArgs[i];
          }
        }
        try {
          method.invoke(module, args);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
        return;
      }
    }
    throw new NoSuchMethodException(module.getName() + "." + methodName);
  }
}
