/*
 * Registers one native module for React Native: each createNativeModules call builds a new
 * HCBelnovelModule bound to the given context, and the empty list adds no view managers.
 */
package com.hc360.myhealthcheck360;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Gives React Native the "HCBelnovelBridge" module. It has no native views.
 */
public class HCBelnovelPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new HCBelnovelModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
