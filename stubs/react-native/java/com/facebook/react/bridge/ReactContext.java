// Stand-in for React Native: the context native modules live in; it knows the activity in front and reaches the JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {

  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /** The device event emitter is the only JS module here: what it emits goes to the JS side. */
  public <T> T getJSModule(Class<T> jsInterface) {
    RCTDeviceEventEmitter emitter = JSSide::emit;
    return jsInterface.cast(emitter);
  }

  public void addNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      mNativeModules.put(module.getName(), module);
    }
  }

  /** The module that JS knows under this name, or null. */
  public NativeModule getNativeModule(String name) {
    return mNativeModules.get(name);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void onHostDestroy() {
    mCurrentActivity = null;
  }
}
