/*
 * main checks its single JSON argument, binds PlatformStandIn on port 48080, and runs the Run
 * class under JUnitCore. Afterwards it prints the records the platform received and any failures,
 * then exits with 0 for success, 1 for failures or 2 for bad usage or a busy port. Run parses the
 * input in @BeforeClass and sets HostApplication.beforeStartup so the simulated Bluetooth client
 * is handed in before the app starts. run() then sets the answers, consents and listeners, opens
 * MainActivity and plays the input's steps against the bridge. Between steps, settle calls tick
 * repeatedly; tick works a stack of Screen entries the way Android's back stack would: it closes
 * finishing activities, answers permission requests and starts newly requested activities.
 */
package com.hc360.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.startup.AppInitializer;

import com.belnovel.mobile.BelnovelIntializer;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.ble.BelnovelBluetoothInitializer;
import com.belnovel.mobile.record.Record;
import com.belnovel.platform.PlatformStandIn;
import com.belnovel.stubs.ble.SimulatedBleClient;
import com.belnovel.stubs.camera.StandInCamera;
import com.facebook.react.bridge.JSSide;
import com.facebook.react.bridge.NativeModule;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.FitStandIn;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.hc360.myhealthcheck360.MainActivity;
import com.reactnativenavigation.NavigationApplication;
import com.samsung.android.sdk.healthdata.HealthDataService;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start: the platform stand-in on localhost:48080, then the app under Robolectric as Android starts
 * it (App Startup, MainApplication, MainActivity), then the JS side of React Native played from a JSON file:
 * {@code java com.hc360.start.Start input.json}. See the README for the file's format.
 */
public final class Start {

  /**
   * main cannot hand arguments to the Run instance that JUnitCore creates, so the input path
   * travels through this system property.
   */
  private static final String INPUT = "start.input.file";
  private static final Gson GSON = new Gson();
  /**
   * Intents with this action are consumed without opening a screen, because answerPermissions
   * answers the activity's request directly.
   */
  private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

  private Start() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1 || !Files.isRegularFile(Paths.get(args[0]))) {
      System.err.println("usage: Start <input.json> (e.g. example-input.json)");
      System.exit(2);
    }
    System.setProperty(INPUT, Paths.get(args[0]).toAbsolutePath().toString());
    PlatformStandIn platform;
    try {
      platform = PlatformStandIn.start(48080);
    } catch (BindException e) {
      System.err.println("localhost:48080, the platform stand-in's port, is in use: is another run or test going on?");
      System.exit(2);
      // System.exit does not return, but the compiler cannot know that. The return keeps platform
      // definitely assigned below.
      return;
    }
    List<Failure> failures;
    try {
      failures = new JUnitCore().run(Run.class).getFailures();
      // Records are read before the finally block stops the platform.
      List<String> records = platform.getReceivedRecords();
      System.out.println("== the platform stand-in received " + records.size() + " record(s)");
      records.forEach(record -> System.out.println("  " + record));
    } finally {
      platform.stop();
    }
    failures.forEach(failure -> System.out.println("== the run failed: " + failure.getTrace()));
    System.exit(failures.isEmpty() ? 0 : 1);
  }

  /** The run inside Robolectric's Android: the app is the host application, started before {@link #run()}. */
  @RunWith(RobolectricTestRunner.class)
  @Config(application = HostApplication.class)
  public static class Run {

    private static JsonObject input;

    /** An activity on screen, the one that opened it, and how it was started. */
    private static final class Screen {
      final ActivityController<? extends Activity> controller;
      final Screen opener;
      final Intent intent;
      /**
       * The value is -1 when the activity was not started for a result, and close then delivers no
       * result.
       */
      final int requestCode;
      /**
       * This holds the last request already answered, so the same request object is not granted
       * twice.
       */
      ShadowActivity.PermissionsRequest answered;
      /**
       * The flag is set only after setup() returns, so a screen whose setup threw keeps it false.
       */
      boolean resumed;

      Screen(ActivityController<? extends Activity> controller, Screen opener, Intent intent, int requestCode) {
        this.controller = controller;
        this.opener = opener;
        this.intent = intent;
        this.requestCode = requestCode;
      }
    }

    /**
     * The head of the deque is the activity in front: push adds on top, and peek reads the top.
     */
    private final Deque<Screen> screens = new ArrayDeque<>();
    /**
     * This is an index into ShadowLog's list, so each log entry is examined once across settle
     * loops.
     */
    private int logsShown;

    @BeforeClass
    public static void handInDevices() throws Exception {
      input = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty(INPUT))), "UTF-8")).getAsJsonObject();
      // The radio needs the SDK's context: App Startup runs BelnovelIntializer first, as a host app may ask it to.
      HostApplication.beforeStartup = () -> {
        AppInitializer.getInstance(RuntimeEnvironment.application).initializeComponent(BelnovelIntializer.class);
        // When the input has no bluetoothPeripherals, list() hands over an empty array.
        BelnovelBluetoothInitializer.init(RuntimeEnvironment.application,
            SimulatedBleClient.fromJson(RuntimeEnvironment.application, list("bluetoothPeripherals")));
      };
    }

    @Test
    public void run() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      if (input.has("cameraFrames")) {
        StandInCamera.queue(GSON.fromJson(input.get("cameraFrames"), new TypeToken<List<Map<String, String>>>() { }.getType()));
      }
      if (input.has("samsungHealthAnswers")) {
        input.getAsJsonObject("samsungHealthAnswers").entrySet().forEach(answer ->
            HealthDataService.setPermissionAnswer(answer.getKey(), answer.getValue().getAsBoolean()));
      }
      // Consent is false when the key is absent.
      GoogleSignIn.setUserGrants(input.has("googleConsent") && input.get("googleConsent").getAsBoolean());
      JSSide.setListener(new JSSide.Listener() {
        @Override
        public void onEvent(String eventName, Object data) {
          System.out.println("  event " + eventName + " " + data);
        }

        @Override
        public void onCallback(String callbackName, Object... args) {
          System.out.println("  callback " + callbackName + " " + GSON.toJson(args));
        }
      });
      Session.getInstance().addSessionConnectionListener(new Session.SessionConnectionListener() {
        @Override
        public void onSessionStarted(User user) {
          System.out.println("  session started for " + user.getUserId() + ", platform id " + user.getBelnovelUserID());
        }

        @Override
        public void onSessionStopped(User user, List<Record> unsentRecords) {
          System.out.println("  session ended for " + user.getUserId() + ", " + unsentRecords.size() + " record(s) unsent");
        }
      });

      System.out.println("> app start: MainActivity");
      // MainActivity is the bottom screen, with no opener and requestCode -1.
      screens.push(new Screen(Robolectric.buildActivity(MainActivity.class).setup(), null, null, -1));
      // This lets startup finish so the React context exists before the module is read.
      settle(1500);
      NativeModule bridge = ((NavigationApplication) app).getReactNativeHost().getReactInstanceManager()
          .getCurrentReactContext().getNativeModule("HCBelnovelBridge");
      for (JsonElement element : list("steps")) {
        JsonObject step = element.getAsJsonObject();
        if (step.has("call")) {
          // With no args key, an empty array is used. Gson turns JSON numbers in an Object[] into
          // Double, so [3] arrives as 3.0.
          Object[] args = GSON.fromJson(step.has("args") ? step.get("args") : new JsonArray(), Object[].class);
          System.out.println("> " + step.get("call").getAsString() + " " + GSON.toJson(args));
          try {
            // Any throwable from the call is printed, and the next step still runs.
            JSSide.call(bridge, step.get("call").getAsString(), args);
            System.out.println("  returned");
          } catch (Throwable t) {
            System.out.println("  exception " + t);
          }
        } else if (step.has("samsungHealth")) {
          System.out.println("> Samsung Health gets a " + step.get("samsungHealth").getAsString() + " row " + step.get("row"));
          // Numeric values in the row also arrive as Double, for the same Gson reason.
          HealthDataService.insert(step.get("samsungHealth").getAsString(),
              GSON.fromJson(step.get("row"), new TypeToken<Map<String, Object>>() { }.getType()));
        } else if (step.has("googleFit")) {
          System.out.println("> Google Fit gets a " + step.get("googleFit").getAsString() + " point " + step.get("values"));
          FitStandIn.insert(fitPoint(step.get("googleFit").getAsString(), step.getAsJsonObject("values")));
        }
        // Each step may set waitMs; otherwise 1500 ms is used.
        settle(step.has("waitMs") ? step.get("waitMs").getAsLong() : 1500);
      }
    }

    private static JsonArray list(String name) {
      // An absent key gives an empty array, so loops over it run zero times.
      return input.has(name) ? input.getAsJsonArray(name) : new JsonArray();
    }

    /**
     * Lets the app run for a while, and on while it acts or its session is being authorized (up to 15 s more): the
     * main looper, the activities it starts and the answers its user gives.
     */
    private void settle(long millis) throws InterruptedException {
      long start = System.currentTimeMillis();
      boolean busy;
      do {
        // tick() always runs first. Other than that, the loop counts as busy only while a user is
        // set but the session is not yet active.
        busy = tick() || Session.getInstance().getUser() != null && !Session.getInstance().isActive();
        printAppLog();
        Thread.sleep(20);
      } while ((busy || System.currentTimeMillis() < start + millis) && System.currentTimeMillis() < start + millis + 15000);
    }

    /** @return whether an activity was started, answered or closed */
    private boolean tick() {
      try {
        // Throwables from posted tasks are printed so one bad callback does not end the run.
        shadowOf(Looper.getMainLooper()).idle();
      } catch (Throwable t) {
        System.out.println("  exception " + t);
      }
      Screen top = screens.peek();
      try {
        // A finishing front activity is closed before anything else is done with it.
        if (top.controller.get().isFinishing()) {
          close(top);
          return true;
        }
        // At most one change is made per tick, and permission answers take priority over starting
        // a new activity.
        return answerPermissions(top) || startNext(top);
      } catch (Throwable t) {
        // An activity that fails is closed, so that the run goes on.
        Screen failed = screens.peek();
        System.out.println("  exception " + t + " (in " + failed.controller.get().getClass().getSimpleName() + ")");
        if (failed.opener != null) {
          close(failed);
        }
        return true;
      }
    }

    /** The user grants the runtime permissions the activity in front asks for. */
    private boolean answerPermissions(Screen top) {
      // Only the latest request is visible, so an earlier unanswered one would be skipped.
      ShadowActivity.PermissionsRequest request = shadowOf(top.controller.get()).getLastRequestedPermission();
      if (request == null || request == top.answered) {
        return false;
      }
      top.answered = request;
      System.out.println("  the user grants " + Arrays.toString(request.requestedPermissions));
      // The grant is also given at application level, so permission checks agree with the GRANTED
      // results passed below.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
      int[] results = new int[request.requestedPermissions.length];
      Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
      top.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
      return true;
    }

    /** Runs the next activity started, as Android would, in front of the one that started it. */
    private boolean startNext(Screen top) {
      Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (intent == null) {
        return false;
      }
      // This reads the front activity's own record of its start for a result. A plain start gives
      // requestCode -1.
      ShadowActivity.IntentForResult forResult = shadowOf(top.controller.get()).getNextStartedActivityForResult();
      int requestCode = forResult == null ? -1 : forResult.requestCode;
      // A Bluetooth enable request opens no screen: the adapter is turned on, and RESULT_OK is
      // delivered straight back.
      if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
        System.out.println("  the user switches Bluetooth on");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(top.controller.get()).receiveResult(intent, Activity.RESULT_OK, null);
        return true;
      }
      if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
        return true; // the permission screen, answered from the activity's request
      }
      // An implicit intent with no component is only reported, and it is still taken off the
      // queue.
      if (intent.getComponent() == null) {
        System.out.println("  nothing answers " + intent);
        return true;
      }
      System.out.println("  starts " + intent.getComponent().getShortClassName());
      // The opener is paused before the new activity is created, matching the order Android uses.
      top.controller.pause();
      ActivityController<? extends Activity> controller;
      try {
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      Screen screen = new Screen(controller, top, intent, requestCode);
      screens.push(screen);
      // If setup throws here, tick's handler finds this screen at the top of the stack.
      controller.setup();
      screen.resumed = true;
      return true;
    }

    /** Destroys the activity, hands its result to the one that started it for a result, and resumes that one. */
    private void close(Screen screen) {
      System.out.println("  closes " + screen.controller.get().getClass().getSimpleName());
      // The screen is removed before its lifecycle ends, so a throwing destroy still leaves the
      // stack consistent.
      screens.remove(screen);
      if (screen.resumed) {
        // An activity whose start failed never ran: it is left as it is.
        try {
          screen.controller.pause().stop().destroy();
        } catch (Throwable t) {
          System.out.println("  exception " + t);
        }
      }
      if (screen.requestCode >= 0) {
        ShadowActivity result = shadowOf(screen.controller.get());
        // The intent used for the start is passed back along with the closed activity's result
        // code and data.
        shadowOf(screen.opener.controller.get()).receiveResult(screen.intent, result.getResultCode(), result.getResultIntent());
      }
      // Android delivers onActivityResult before onResume, so the opener is resumed only after it
      // has received the result.
      screen.opener.controller.resume();
    }

    /** What the app logs of the Samsung Health permission answers. */
    private void printAppLog() {
      List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
      // logsShown advances past every entry, but only tags starting with onPermissionChange are
      // printed.
      for (; logsShown < logs.size(); logsShown++) {
        if (logs.get(logsShown).tag.startsWith("onPermissionChange")) {
          System.out.println("  app log " + logs.get(logsShown).tag + ": " + logs.get(logsShown).msg);
        }
      }
    }

    private static DataPoint fitPoint(String typeName, JsonObject values) throws IllegalAccessException {
      // Each public field of DataType is scanned for a DataType constant whose name equals
      // typeName.
      for (java.lang.reflect.Field constant : DataType.class.getFields()) {
        Object type = constant.get(null);
        if (type instanceof DataType && ((DataType) type).getName().equals(typeName)) {
          // Every point gets a fixed data source and the current time as its timestamp.
          DataPoint.Builder point = DataPoint.builder(new DataSource.Builder().setDataType((DataType) type)
              .setAppPackageName("com.example.fitness").setStreamName("input").build())
              .setTimestamp(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
          // Fields missing from values are left unset. A JSON object becomes a map value, an INT32
          // field gets an int, and any other field gets a float, so {"weight": 70.5} sets 70.5f.
          for (Field field : ((DataType) type).getFields()) {
            JsonElement value = values.get(field.getName());
            if (value != null && value.isJsonObject()) {
              point.setField(field, GSON.<Map<String, Float>>fromJson(value, new TypeToken<Map<String, Float>>() { }.getType()));
            } else if (value != null) {
              if (field.getFormat() == Field.FORMAT_INT32) {
                point.setField(field, value.getAsInt());
              } else {
                point.setField(field, value.getAsFloat());
              }
            }
          }
          return point.build();
        }
      }
      // This is reached only when no DataType constant has the given name.
      throw new IllegalArgumentException("No Google Fit data type " + typeName);
    }
  }
}
