// Stand-in for react-native-navigation: the application that owns the ReactNativeHost and tells its instance manager which activity is in front.
package com.reactnativenavigation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.react.ReactNativeHost;

public abstract class NavigationApplication extends Application {

  public abstract ReactNativeHost getReactNativeHost();

  @Override
  public void onCreate() {
    super.onCreate();
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      @Override
      public void onActivityResumed(Activity activity) {
        getReactNativeHost().getReactInstanceManager().onHostResume(activity);
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
        getReactNativeHost().getReactInstanceManager().onHostDestroy(activity);
      }

      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      }

      @Override
      public void onActivityStarted(Activity activity) {
      }

      @Override
      public void onActivityPaused(Activity activity) {
      }

      @Override
      public void onActivityStopped(Activity activity) {
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }
    });
  }
}
