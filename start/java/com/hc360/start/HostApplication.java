package com.hc360.start;

import android.content.pm.ProviderInfo;

import androidx.startup.InitializationProvider;

import com.hc360.myhealthcheck360.MainApplication;

/**
 * The app as Android starts it: on a device the manifest's App Startup provider runs the initializers before
 * Application.onCreate. Robolectric creates no content provider, so this host does that step first.
 */
public class HostApplication extends MainApplication {

  /** Runs before the initializers, as a device's own set-up would (the start hands in its Bluetooth radio here). */
  public static Runnable beforeStartup;

  @Override
  public void onCreate() {
    if (beforeStartup != null) {
      beforeStartup.run();
    }
    ProviderInfo info = new ProviderInfo();
    info.authority = getPackageName() + ".androidx-startup";
    new InitializationProvider().attachInfo(this, info);
    super.onCreate();
  }
}
