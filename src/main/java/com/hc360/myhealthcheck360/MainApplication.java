package com.hc360.myhealthcheck360;

import android.content.Context;
import android.util.Log;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.react.NavigationReactNativeHost;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.aggregator.AggregatorException;
import com.belnovel.mobile.aggregator.AggregatorManager;
import com.belnovel.mobile.aggregator.fit.BelnovelFitManager;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.shealth.SHealthException;
import com.belnovel.mobile.shealth.SHealthManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Restores any stored SDK session at startup and registers the Google Fit and S Health listeners
 * that the bridge module depends on.
 */
public class MainApplication extends NavigationApplication {

  private final ReactNativeHost mReactNativeHost =
      new NavigationReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          // Developer support follows BuildConfig.DEBUG, which is false in this release
          // configuration.
          return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Packages that cannot be autolinked are added manually here
          packages.add(new HCBelnovelPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }
      };

    private final AggregatorManager.AggregatorListener fitListener = new AggregatorManager.AggregatorListener() {
        @Override
        public void onException(AggregatorException e) {
          if (e.getHasResolution()){

        }
         // This callback notifies the host application when exceptions come up within the Google Fit Manager.
        }

        @Override
        public void onRecords(Map<Record.RecordType, Integer> map) {
          // This callback notifies the host application of records that have been transmitted.
        }
    };

    private final SHealthManager.SHealthListener shealthListener = new SHealthManager.SHealthListener() {
        @Override
        public void onError(SHealthException e){

        }

        @Override
        public void onPermissionChange(String[] accepted, String[] denied){
          Log.d("onPermissionChange - acceptedPermissions", Arrays.asList(accepted).toString());
          Log.d("onPermissionChange - deniedPermissions", Arrays.asList(denied).toString());

          SHealthManager.getInstance().requestSubscriptions(Arrays.asList(accepted));
          SHealthManager.getInstance().observeCurrentSubscriptions();
        }

        @Override
        public void onRecords(Map<Record.RecordType, Integer> map){

        }

        @Override
        public void onHistoricalPull(Map<Record.RecordType, Integer> map){

        }
    };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());

      Log.i("myhealthcheck-android", "Calling create");

      // Restores the session before the listeners are set, so any events raised during the restore
      // reach no listener.
      init(getApplicationContext());

      // Enable global SDK logging to Android Logcat
      BelnovelLog.globalLoggingEnabled(true);

      // Set Logging level to DEBUG
      BelnovelLog.setLogLevel(Log.DEBUG);

    BelnovelFitManager.INSTANCE.setListener(fitListener);

    SHealthManager.getInstance().setSHealthListener(shealthListener);
  }

  /**
   * With a stored user, the session is restarted and S Health observation resumes. With no stored
   * user nothing happens until JS calls initBelnovelSDKWithCredentials.
   */
  public static void init(final Context context) {
      User currentUser = Session.getInstance().getUser();

      if (currentUser != null) {
        // Restart the session of the stored user
        Session.getInstance().startSessionWithUser(currentUser);
        SHealthManager.getInstance().observeCurrentSubscriptions();
      }
  }


  private static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
  }
}
