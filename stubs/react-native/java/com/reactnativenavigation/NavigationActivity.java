// Stand-in for react-native-navigation: the activity that hosts the JS app; creating it starts React (the native modules).
package com.reactnativenavigation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NavigationActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((NavigationApplication) getApplication()).getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
  }
}
