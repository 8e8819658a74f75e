// Stand-in for react-native-navigation: the activity that hosts the JS app; creating it starts React (the native modules), and it alone tells the instance manager of its resume and destroy.
package com.reactnativenavigation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactInstanceManager;

public class NavigationActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getReactInstanceManager().createReactContextInBackground();
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactInstanceManager().onHostResume(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getReactInstanceManager().onHostDestroy(this);
  }

  private ReactInstanceManager getReactInstanceManager() {
    return ((NavigationApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
  }
}
