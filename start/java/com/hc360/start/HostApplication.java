package com.hc360.start;

import android.content.pm.ProviderInfo;

import androidx.startup.InitializationProvider;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.greedy.GreedyScheduler;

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
    // WorkManager's in-process scheduler decides once per JVM whether it runs in the main process; between Robolectric
    // apps the process name is briefly unset, so it decides here, while this app is the one running.
    for (Scheduler scheduler : WorkManagerImpl.getInstance(this).getSchedulers()) {
      if (scheduler instanceof GreedyScheduler) {
        scheduler.cancel("");
      }
    }
    super.onCreate();
  }
}
