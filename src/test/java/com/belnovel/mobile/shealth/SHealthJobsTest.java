/*
 * Robolectric tests drive SHealthManager through permission answers, subscriptions, historical
 * pulls and error reports. HealthDataService supplies the rows, and a PlatformStandIn bound to
 * port 48080 collects the uploaded records. Before each test, setUp clears every known
 * subscription, resets HealthDataService, binds the platform and waits for an active Session. The
 * two listener fields write callbacks into shared lists, and waitFor polls those lists while
 * idling the main looper so posted callbacks can run. The grant and observe helpers keep the order
 * that several tests need: set the listener, answer permissions, then subscribe.
 */
package com.belnovel.mobile.shealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.work.WorkManager;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Record;
import com.belnovel.platform.PlatformStandIn;
import com.hc360.myhealthcheck360.MainApplication;
import com.hc360.start.HostApplication;
import com.samsung.android.sdk.healthdata.HealthDataService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneOffset;

/** Samsung Health jobs through SHealthManager and MainApplication's listener, then the error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SHealthJobsTest {
  /**
   * UNKNOWN is added to setUp's removal set on its own, and the tests expect INVALID_DATA_TYPE
   * whenever it is asked for.
   */
  static final String STEPS = "com.samsung.shealth.step_daily_trend", WEIGHT = "com.samsung.health.weight",
      GLUCOSE = "com.samsung.health.blood_glucose", PRESSURE = "com.samsung.health.blood_pressure",
      WATER = "com.samsung.health.water_intake", NUTRITION = "com.samsung.health.nutrition", UNKNOWN = "com.samsung.health.unknown";

  /**
   * The manager is one shared instance across tests, so setUp has to remove whatever an earlier
   * test subscribed.
   */
  final SHealthManager manager = SHealthManager.getInstance();
  /**
   * These lists are synchronized because callbacks may arrive off the main thread, as the check in
   * onError allows.
   */
  final List<String> heard = Collections.synchronizedList(new ArrayList<>());
  final List<String> observation = Collections.synchronizedList(new ArrayList<>());
  /**
   * Counts are summed across onRecords calls: two batches of {DIABETES=1} end as {DIABETES=2}.
   */
  final Map<Record.RecordType, Integer> recordCounts = Collections.synchronizedMap(new HashMap<>());
  /**
   * The field stays null until a pull succeeds, and it is read from the test thread, so it is
   * volatile.
   */
  volatile Map<Record.RecordType, Integer> history;
  PlatformStandIn platform;

  final SHealthManager.SHealthListener listener = new SHealthManager.SHealthListener() {
    // A callback on any other thread gets a suffix, so exact string comparisons of heard detect
    // it.
    @Override public void onError(SHealthException error) { heard.add(error.getError().name() + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread")); }
    @Override public void onHistoricalPull(Map<Record.RecordType, Integer> summary) { history = summary; }
    @Override public void onRecords(Map<Record.RecordType, Integer> summary) { summary.forEach((type, count) -> recordCounts.merge(type, count, Integer::sum)); }
    @Override public void onPermissionChange(String[] accepted, String[] denied) { heard.add("permissions"); }
  };
  final SHealthManager.SHealthObserverListener observer = new SHealthManager.SHealthObserverListener() {
    @Override public void onSubscriptionsStarted() { observation.add("started"); }
    // The exception is ignored, since stoppedSinceStart only looks at the order of the entries.
    @Override public void onSubscriptionsStopped(Throwable exception) { observation.add("stopped"); }
  };

  @Before
  public void setUp() throws Exception {
    // The set gathers every type of every subscription set, plus UNKNOWN, so nothing left by an
    // earlier test stays subscribed.
    Set<String> all = new HashSet<>(Collections.singleton(UNKNOWN));
    for (SHealthSubscription.SHealthSubscriptionSet set : SHealthSubscription.SHealthSubscriptionSet.values()) {
      all.addAll(Arrays.asList(SHealthSubscription.permissionStringsForSubscriptionSet(set)));
    }
    manager.removeSubscriptions(all);
    HealthDataService.reset();
    // Binding is retried every 200 ms for up to 120 s while the port is busy. The sleep in the
    // update part also runs once after a successful start.
    for (long end = System.currentTimeMillis() + 120000; platform == null; Thread.sleep(200)) {
      try {
        platform = PlatformStandIn.start(48080);
      } catch (java.net.BindException busy) { // another run on this machine holds the platform's port for now
        assertTrue(System.currentTimeMillis() < end);
      }
    }
    Session.getInstance().startSessionWithUser(new User("org", "user", "token"));
    // Starting the session does not finish at once, so the wait makes later subscriptions see an
    // active session.
    waitFor(() -> Session.getInstance().isActive());
    manager.setObserverListener(observer);
  }

  @After
  public void tearDown() {
    // The flag starts true when no user is set, so the wait does not depend on a stop callback for
    // a session that is absent.
    AtomicBoolean stopped = new AtomicBoolean(Session.getInstance().getUser() == null);
    Session.getInstance().addSessionConnectionListener(new Session.SessionConnectionListener() {
      @Override public void onSessionStarted(User user) { }
      @Override public void onSessionStopped(User user, List<Record> unsent) { stopped.set(true); }
    });
    Session.getInstance().endSession();
    try {
      // The wait covers both the session stop and every tagged worker, so the next test finds no
      // running work. The finally block frees the port even when the wait times out.
      waitFor(() -> stopped.get() && workersFinished());
    } finally {
      if (platform != null) {
        platform.stop();
      }
    }
  }

  /**
   * The loop polls every 20 ms for up to 10 s and idles the main looper after each sleep. The
   * final assert checks the condition once more, so a timeout fails the test.
   */
  static void waitFor(BooleanSupplier condition) {
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Arguments are taken as key/value pairs: row("weight", 70.5f, "start_time", t) gives
   * {weight=70.5, start_time=t}. An odd count throws on the last key.
   */
  static Map<String, Object> row(Object... properties) {
    Map<String, Object> row = new HashMap<>();
    for (int i = 0; i < properties.length; i += 2) {
      row.put((String) properties[i], properties[i + 1]);
    }
    return row;
  }

  long platformCount(String type) {
    // The match is on the exact text "type":"X", with no space after the colon.
    return platform.getReceivedRecords().stream().filter(json -> json.contains("\"type\":\"" + type + "\"")).count();
  }

  static boolean workersFinished() {
    try {
      // allMatch is true when no work carries the tag. get() blocks until WorkManager answers.
      return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(SHealthSubscriptionWorker.class.getName())
          .get().stream().allMatch(info -> info.getState().isFinished());
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The user lets the app read the types, asked with the test's listener set (which subscribes nothing). */
  void grant(String... types) {
    // The listener is set before the request so that onPermissionChange adds the "permissions"
    // marker that grant waits for.
    manager.setSHealthListener(listener);
    for (String type : types) {
      HealthDataService.setPermissionAnswer(type, true);
    }
    manager.requestPermissions(new HashSet<>(Arrays.asList(types)));
    waitFor(() -> heard.contains("permissions"));
  }

  /** The types are granted, subscribed and observed by one worker. */
  void observe(String... types) {
    grant(types);
    manager.requestSubscriptions(Arrays.asList(types));
    waitFor(() -> observation.contains("started"));
  }

  boolean stoppedSinceStart() {
    // This needs a "stopped" after the first "started": [started, stopped] gives 1 > 0. Without
    // the contains check, [stopped] alone would give 0 > -1.
    return observation.lastIndexOf("stopped") > observation.indexOf("started") && observation.contains("started");
  }

  @Test
  public void newUserObservesAcceptedTypesOnly() throws Exception {
    Set<String> sevenSets = new HashSet<>();
    for (SHealthSubscription.SHealthSubscriptionSet set : SHealthSubscription.SHealthSubscriptionSet.values()) {
      sevenSets.addAll(Arrays.asList(SHealthSubscription.permissionStringsForSubscriptionSet(set)));
    }
    // Every type is granted except PRESSURE.
    sevenSets.forEach(type -> HealthDataService.setPermissionAnswer(type, !type.equals(PRESSURE)));
    manager.requestPermissions(sevenSets);
    // No requestSubscriptions call is made, yet the test expects the nine granted types to be
    // subscribed after the permission answer.
    waitFor(() -> manager.getCurrentSubscriptions().size() == 9);
    assertFalse(manager.getCurrentSubscriptions().contains(PRESSURE));
    Map<String, Boolean> access = Map.of(WEIGHT, true, PRESSURE, false);
    assertEquals(access, manager.hasReadAccess(access.keySet()));

    // The listener is set only now, so recordCounts counts just the rows inserted below.
    manager.setSHealthListener(listener);
    HealthDataService.insert(WEIGHT, row("weight", 70.5f, "start_time", System.currentTimeMillis()));
    HealthDataService.insert(GLUCOSE, row("glucose", 5.5f, "start_time", System.currentTimeMillis()));
    HealthDataService.insert(GLUCOSE, row("glucose", 6.1f, "start_time", System.currentTimeMillis()));
    HealthDataService.insert(PRESSURE, row("systolic", 120, "diastolic", 80, "start_time", System.currentTimeMillis()));
    // Weight rows arrive as WEIGHT and glucose rows as DIABETES. The never-subscribed PRESSURE row
    // must give no BIOMETRICS upload and no error.
    waitFor(() -> platformCount("WEIGHT") == 1 && platformCount("DIABETES") == 2
        && recordCounts.equals(Map.of(Record.RecordType.WEIGHT, 1, Record.RecordType.DIABETES, 2)));
    assertEquals(0, platformCount("BIOMETRICS"));
    assertFalse(heard.contains("INVALID_PERMISSION"));
  }

  @Test
  public void historicalPullGivesARoutineADayAndOnlyWaterDays() {
    // Only permissions are granted here; nothing is subscribed.
    grant(STEPS, WATER, NUTRITION);
    LocalDate today = LocalDate.now();
    for (int day = 0; day < 7; day++) {
      // Seven UTC midnights are inserted, from today back to six days ago, with counts 1000 to
      // 1006.
      long dayTime = today.minusDays(day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
      HealthDataService.insert(STEPS, row("day_time", dayTime, "count", 1000 + day, "source_type", -2));
    }
    HealthDataService.insert(WATER, row("amount", 250f, "start_time", System.currentTimeMillis()));

    // The range from today minus 6 through today takes in all seven step days, giving ROUTINE 7.
    // The NUTRITION set finds only the single water row.
    manager.fetchHistoricalSets(Arrays.asList(SHealthSubscription.SHealthHistoricalSet.ROUTINE,
        SHealthSubscription.SHealthHistoricalSet.NUTRITION), today.minusDays(6), today);
    waitFor(() -> history != null);
    assertEquals(Map.of(Record.RecordType.ROUTINE, 7, Record.RecordType.NUTRITION, 1), history);
    // Uploads may land after the summary callback, so they are awaited separately.
    waitFor(() -> platformCount("ROUTINE") == 7 && platformCount("NUTRITION") == 1);
  }

  @Test
  public void removingSubscriptionsAndEndingSessionStopsObservation() {
    observe(WEIGHT);
    manager.removeAllSubscriptions();
    Session.getInstance().endSession();
    // Both must hold: the observer reported a stop after its start, and every worker has finished.
    waitFor(() -> stoppedSinceStart() && workersFinished());
    assertTrue(manager.getCurrentSubscriptions().isEmpty());
    assertNull(Session.getInstance().getUser());
  }

  @Test
  public void restartWithStoredUserResumesObservation() {
    observe(WEIGHT);
    // The observing work is cancelled directly, while the session and the manager's subscriptions
    // are left as they are.
    WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWorkByTag(SHealthSubscriptionWorker.class.getName());
    waitFor(this::stoppedSinceStart);
    // This row is inserted while nothing observes, and it must still reach the platform after
    // init.
    HealthDataService.insert(WEIGHT, row("weight", 71f, "start_time", System.currentTimeMillis()));

    MainApplication.init(RuntimeEnvironment.getApplication());
    // The WEIGHT count must be exactly 1, so the resumed observation delivers the missed row once.
    waitFor(() -> platformCount("WEIGHT") == 1 && recordCounts.equals(Map.of(Record.RecordType.WEIGHT, 1)));
  }

  @Test
  public void refusedAndUnknownTypesAreUnsubscribedAndReported() {
    grant(WEIGHT, GLUCOSE);
    manager.requestSubscriptions(Arrays.asList(WEIGHT, GLUCOSE, UNKNOWN));
    // The unknown type is reported, while the two granted types stay subscribed.
    waitFor(() -> heard.contains("INVALID_DATA_TYPE"));
    assertEquals(new HashSet<>(Arrays.asList(WEIGHT, GLUCOSE)), manager.getCurrentSubscriptions());

    // After the grant is revoked, the next GLUCOSE row has to trigger INVALID_PERMISSION and
    // remove only that subscription.
    HealthDataService.revokePermission(GLUCOSE);
    HealthDataService.insert(GLUCOSE, row("glucose", 5.5f, "start_time", System.currentTimeMillis()));
    waitFor(() -> heard.contains("INVALID_PERMISSION"));
    assertEquals(Collections.singleton(WEIGHT), manager.getCurrentSubscriptions());
    HealthDataService.insert(WEIGHT, row("weight", 70f, "start_time", System.currentTimeMillis()));
    waitFor(() -> platformCount("WEIGHT") == 1);
  }

  @Test
  public void failedHistoryAndPermissionRequestReachOnErrorOnTheMainThread() {
    manager.setSHealthListener(listener);
    manager.fetchHistoricalSets(Collections.singleton(SHealthSubscription.SHealthHistoricalSet.BLOOD_PRESSURE));
    // Each wait is on the list size, so the three errors are recorded in call order.
    waitFor(() -> heard.size() == 1);
    manager.requestPermissions(Collections.singleton(UNKNOWN));
    waitFor(() -> heard.size() == 2);
    manager.addSubscriptions(Collections.singleton(UNKNOWN));
    waitFor(() -> heard.size() == 3);
    // No entry carries the off-main-thread suffix, which shows all three errors reached onError on
    // the main looper.
    assertEquals(Arrays.asList("INVALID_PERMISSION", "INVALID_DATA_TYPE", "INVALID_DATA_TYPE"), heard);
    // A failed pull never calls onHistoricalPull.
    assertNull(history);
  }
}
