/*
 * Robolectric tests call the HCBelnovelBridge native module through JSSide.call, as JS would,
 * taking the module from the React context that MainActivity's setup creates. setUp ends any
 * leftover session, clears Samsung Health subscriptions and HealthDataService data, and routes JS
 * events and callbacks into heard. The session listener records the users that are started and
 * stopped. Tests that need uploads bind PlatformStandIn on port 48080 themselves, and tearDown
 * stops it. The licence-bound jobs (Bluetooth peripherals, OCR pairing, Google Fit) are expected
 * to throw PackageAccessException, either in the bridge call or in the activity that the call
 * starts.
 */
package com.hc360.myhealthcheck360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.aggregator.fit.BelnovelFitManager;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.shealth.SHealthManager;
import com.belnovel.platform.PlatformStandIn;
import com.facebook.react.bridge.JSSide;
import com.facebook.react.bridge.NativeModule;
import com.google.android.gms.fitness.data.DataType;
import com.hc360.start.HostApplication;
import com.reactnativenavigation.NavigationApplication;
import com.samsung.android.sdk.healthdata.HealthDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The bridge's jobs as JS calls them, on the module MainApplication's packages give MainActivity's React context. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class HCBelnovelBridgeTest {

  private static final String WEIGHT = "com.samsung.health.weight";

  /**
   * These are the keys the bridge reads from JS: org_id, userId and access_token.
   */
  private final Map<String, String> credentials = new HashMap<>();
  /**
   * Events are stored as "name data" and callbacks by name alone, so the order of JS-visible
   * output can be compared as a list.
   */
  private final List<String> heard = new ArrayList<>();
  private final List<User> started = new ArrayList<>();
  private final List<User> stopped = new ArrayList<>();
  /**
   * Session is a single instance, so this listener is added in setUp and removed in tearDown to
   * keep events from leaking into later tests.
   */
  private final Session.SessionConnectionListener sessionListener = new Session.SessionConnectionListener() {
    @Override
    public void onSessionStarted(User user) {
      started.add(user);
    }

    @Override
    public void onSessionStopped(User user, List<Record> unsentRecords) {
      stopped.add(user);
    }
  };
  private Application app;
  private PlatformStandIn platform;
  private NativeModule bridge;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The listener is added before a leftover session is ended so its stop is seen. The list is
    // then cleared so each test counts from zero.
    Session.getInstance().addSessionConnectionListener(sessionListener);
    if (Session.getInstance().getUser() != null) {
      Session.getInstance().endSession();
      waitFor(() -> !stopped.isEmpty());
      stopped.clear();
    }
    SHealthManager.getInstance().removeAllSubscriptions();
    // The wait covers subscriptions that are removed after the call returns.
    waitFor(() -> SHealthManager.getInstance().getCurrentSubscriptions().isEmpty());
    HealthDataService.reset();
    credentials.put("org_id", "org-1");
    credentials.put("userId", "user-1");
    credentials.put("access_token", "token-1");
    JSSide.setListener(new JSSide.Listener() {
      @Override
      public void onEvent(String eventName, Object data) {
        heard.add(eventName + " " + data);
      }

      @Override
      public void onCallback(String callbackName, Object... args) {
        heard.add(callbackName);
      }
    });
    // setup() runs the full lifecycle, which gives the React instance manager a current context to
    // take the module from.
    Robolectric.buildActivity(MainActivity.class).setup();
    bridge = ((NavigationApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
        .getNativeModule("HCBelnovelBridge");
  }

  @After
  public void tearDown() {
    Session.getInstance().removeSessionConnectionListener(sessionListener);
    JSSide.setListener(null);
    if (platform != null) {
      platform.stop();
    }
  }

  @Test
  public void appStartRestartsTheStoredUsersSession() throws Exception {
    platform = PlatformStandIn.start(48080);
    User user = new User("org-1", "user-1", "token-1");
    Session.getInstance().startSessionWithUser(user);
    // The test waits for this first start before init so the second onSessionStarted can be told
    // apart.
    waitFor(() -> started.size() == 1);

    MainApplication.init(app);

    // init is expected to start the stored user's session again, with the platform id "bu-1" now
    // filled in.
    waitFor(() -> started.size() == 2);
    assertEquals(user, started.get(1));
    assertEquals("bu-1", started.get(1).getBelnovelUserID());
  }

  @Test
  public void initStartsTheSessionAndObservesTheSamsungHealthTypesTheUserAllows() throws Throwable {
    platform = PlatformStandIn.start(48080);
    // The answer is set before the JS call so that the permission request made during init is
    // granted.
    HealthDataService.setPermissionAnswer(WEIGHT, true);

    JSSide.call(bridge, "initBelnovelSDKWithCredentials", credentials);

    // WEIGHT must be the only subscription, because it is the only type answered true.
    waitFor(() -> started.size() == 1 && SHealthManager.getInstance().getCurrentSubscriptions().contains(WEIGHT));
    assertEquals("user-1", started.get(0).getUserId());
    assertEquals(Collections.singleton(WEIGHT), SHealthManager.getInstance().getCurrentSubscriptions());
    Map<String, Object> row = new HashMap<>();
    row.put("weight", 70.5);
    row.put("start_time", 1710495000000L);
    HealthDataService.insert(WEIGHT, row);
    waitFor(() -> platform.getReceivedRecords().size() == 1);
    // The uploaded JSON is expected to carry the inserted value unchanged.
    assertTrue(platform.getReceivedRecords().get(0).contains("\"weight\":70.5"));
  }

  @Test
  public void removeEndsTheSessionAndItsSamsungHealthSubscriptions() throws Throwable {
    platform = PlatformStandIn.start(48080);
    HealthDataService.setPermissionAnswer(WEIGHT, true);
    JSSide.call(bridge, "initBelnovelSDKWithCredentials", credentials);
    waitFor(() -> started.size() == 1 && !SHealthManager.getInstance().getCurrentSubscriptions().isEmpty());

    // One call is expected to stop the session and also empty the Samsung Health subscriptions.
    JSSide.call(bridge, "removeHealthKitSubscriptions");

    waitFor(() -> stopped.size() == 1 && SHealthManager.getInstance().getCurrentSubscriptions().isEmpty());
    assertEquals("user-1", stopped.get(0).getUserId());
    assertNull(Session.getInstance().getUser());
  }

  @Test
  public void supportedPeripheralsAreRefusedWithoutTheLicence() {
    // The refusal is thrown from the call itself, and neither callback runs, so heard stays empty.
    assertThrows(PackageAccessException.class,
        () -> JSSide.call(bridge, "getSupportedBluetoothPeripheralsForType", "BloodPressure", true, "onSuccess", "onFailure"));
    assertEquals(Collections.emptyList(), heard);
  }

  @Test
  public void bluetoothPairingIsRefusedWithoutTheLicence() throws Throwable {
    // The call itself succeeds by starting BelnovelBLEActivity with the id and token. The refusal
    // comes only when that activity is set up.
    JSSide.call(bridge, "pairBluetoothPeripheralWithId", "3", credentials, false);

    Intent intent = startedIntent(BelnovelBLEActivity.class);
    assertEquals("3", intent.getStringExtra("peripheralId"));
    assertEquals("token-1", intent.getStringExtra("accessToken"));
    assertThrows(PackageAccessException.class, () -> Robolectric.buildActivity(BelnovelBLEActivity.class, intent).setup());
  }

  @Test
  public void ocrPairingIsRefusedOnceTheCameraIsAllowed() throws Throwable {
    JSSide.call(bridge, "pairOCRPeripheralWithId", "2", credentials);
    // The camera activity asks for CAMERA first, and the refusal comes only in the permission
    // result once the grant is made.
    BelnovelCameraActivity camera = Robolectric.buildActivity(BelnovelCameraActivity.class,
        startedIntent(BelnovelCameraActivity.class)).setup().get();
    ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
    assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    assertThrows(PackageAccessException.class, () -> camera.onRequestPermissionsResult(request.requestCode,
        request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED}));
  }

  @Test
  public void googleFitSubscriptionIsRefusedWithoutTheLicence() throws Throwable {
    JSSide.call(bridge, "subscribeToGoogleFitWithCredentials", credentials);

    Intent intent = startedIntent(BelnovelGoogleFitActivity.class);
    assertEquals("user-1", intent.getStringExtra("userId"));
    assertThrows(PackageAccessException.class, () -> Robolectric.buildActivity(BelnovelGoogleFitActivity.class, intent).setup());
  }

  @Test
  public void googleFitUnsubscriptionIsRefusedWithoutTheLicence() throws Throwable {
    // The subscription is made through the delegate, not the bridge, so that the refused
    // unsubscribe can be shown to leave it in place.
    BelnovelFitManager.INSTANCE.getDelegate().subscribe(Collections.singleton(DataType.TYPE_WEIGHT));
    waitFor(() -> !BelnovelFitManager.INSTANCE.currentSubscriptions().isEmpty());

    assertThrows(PackageAccessException.class, () -> JSSide.call(bridge, "unSubscribeToGoogleFit"));
    assertEquals(Collections.singletonList(DataType.TYPE_WEIGHT), BelnovelFitManager.INSTANCE.currentSubscriptions());
  }

  @Test
  public void cancelClosesTheBluetoothActivityInFront() throws Throwable {
    JSSide.call(bridge, "pairBluetoothPeripheralWithId", "3", credentials, false);
    ActivityController<BelnovelBLEActivity> ble = Robolectric.buildActivity(BelnovelBLEActivity.class,
        startedIntent(BelnovelBLEActivity.class));
    // Refused in onCreate, the activity is shown all the same so that JS can cancel it.
    assertThrows(PackageAccessException.class, ble::create);
    ble.start().postCreate(null).resume();

    JSSide.call(bridge, "cancelBluetoothOperations");

    // The first cancel finishes the activity and emits CloseActivityClick with null data.
    assertTrue(ble.get().isFinishing());
    ble.pause().stop().destroy();
    // With no Bluetooth activity running, the call changes nothing.
    JSSide.call(bridge, "cancelBluetoothOperations");
    // Only one entry is expected, so the second cancel emitted nothing.
    assertEquals(Collections.singletonList("CloseActivityClick null"), heard);
  }

  private Intent startedIntent(Class<? extends Activity> activity) {
    // Each call takes one intent off the started-activity queue, so consecutive calls see
    // consecutive starts.
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertNotNull(intent);
    assertEquals(activity.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /**
   * The condition is checked before the first sleep. The timeout assert runs inside the loop and
   * stops it once 10 s have passed.
   */
  private static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
