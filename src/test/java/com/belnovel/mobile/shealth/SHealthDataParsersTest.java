/*
 * Checks that SHealthDataResolver turns each health data type of every subscription set into its
 * Record. The test resets HealthDataService, grants read permission for all types and connects a
 * HealthDataStore. It then registers one device, inserts rows for each type at local noon of DAY,
 * and reads them all through read and the sleep alone through readSleep. only() picks each record
 * by class, title and a predicate and requires exactly one match, and the asserted strings trace
 * how fields, units and times carry over.
 */
package com.belnovel.mobile.shealth;

import static com.belnovel.mobile.shealth.SHealthJobsTest.row;
import static org.junit.Assert.assertEquals;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Nutrition;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Routine;
import com.belnovel.mobile.record.Sleep;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;
import com.hc360.start.HostApplication;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataService;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDevice;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;

/** Each Samsung Health type of the subscription sets, read through SHealthDataResolver, becomes its Record. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SHealthDataParsersTest {
  static final LocalDate DAY = LocalDate.of(2024, 3, 15);
  /**
   * NOON is local noon of DAY in epoch milliseconds; MINUTE is one minute in milliseconds.
   */
  static final long NOON = DAY.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), MINUTE = 60000;

  @SuppressWarnings({"unchecked", "rawtypes"})
  static <T> T await(kotlin.jvm.functions.Function1<Continuation, Object> call) throws InterruptedException {
    // runBlocking hands its continuation to the call and waits for the suspend function's result,
    // which is cast unchecked to the caller's type.
    return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
  }

  @SuppressWarnings("unchecked")
  static <R extends Record> R only(List<Record> records, Class<R> type, String title, Predicate<R> matching) {
    // The title is compared with Objects.equals, so a null title matches only untitled records.
    // For example, the heart rate and blood pressure Biometrics both have null titles and are told
    // apart by the predicate.
    List<Record> found = records.stream().filter(record -> type.isInstance(record) && Objects.equals(title, record.getTitle())
        && matching.test((R) record)).collect(Collectors.toList());
    assertEquals(1, found.size());
    return (R) found.get(0);
  }

  static String stageTimes(Sleep sleep) {
    return sleep.getTimesWoken() + " " + sleep.getAwake() + " " + sleep.getDeep() + " " + sleep.getLight() + " " + sleep.getRem();
  }

  @Test
  public void eachTypeBecomesItsRecord() throws Exception {
    // Clears inserted rows, devices and permission answers left by another test.
    HealthDataService.reset();
    Set<String> types = new HashSet<>();
    for (SHealthSubscription.SHealthSubscriptionSet set : SHealthSubscription.SHealthSubscriptionSet.values()) {
      types.addAll(Arrays.asList(SHealthSubscription.permissionStringsForSubscriptionSet(set)));
      for (String type : SHealthSubscription.permissionStringsForSubscriptionSet(set)) {
        HealthDataService.setPermissionAnswer(type, true);
      }
    }
    HealthDataStore store = new HealthDataStore(RuntimeEnvironment.getApplication(), new HealthDataStore.ConnectionListener() {
      @Override public void onConnected() { }
      @Override public void onConnectionFailed(HealthConnectionErrorResult error) { }
      @Override public void onDisconnected() { }
    });
    store.connectService();
    // Permissions are requested after the store connects, for read access to every type gathered
    // above.
    new HealthPermissionManager(store).requestPermissions(types.stream().map(type -> new HealthPermissionManager.PermissionKey(type,
        HealthPermissionManager.PermissionType.READ)).collect(Collectors.toSet()), null);
    // The weight row refers to this device by its uuid, which yields originalSource "Maker" and
    // sourceName "Bathroom scale".
    HealthDataService.addDevice(new HealthDevice("scale-1", "Maker", "Model", "Bathroom scale"));

    // Daily step rows are keyed by UTC midnight, yet the Steps timestamp is asserted at 00:00 by
    // the local formatter.
    long dayTime = DAY.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    HealthDataService.insert("com.samsung.shealth.step_daily_trend", row("day_time", dayTime, "count", 8000, "distance", 5600.5f, "calorie", 250.5f, "source_type", -2));
    // This second row for the same day (source_type 0, count 99) produces no record: there is
    // exactly one Steps record, with 8000.
    HealthDataService.insert("com.samsung.shealth.step_daily_trend", row("day_time", dayTime, "count", 99, "source_type", 0));
    // 30 minutes is 1,800,000 ms, which is read back as an active duration of 1800.
    HealthDataService.insert("com.samsung.health.exercise", row("start_time", NOON, "duration", 30 * MINUTE, "distance", 3000, "calorie", 200));
    HealthDataService.insert("com.samsung.health.heart_rate", row("start_time", NOON, "heart_rate", 72, "min", 60, "max", 90));
    HealthDataService.insert("com.samsung.health.blood_pressure", row("start_time", NOON, "systolic", 120, "diastolic", 80, "pulse", 70));
    // create_time and update_time differ, so the record's extras flag shealth_is_updated as true;
    // the glucose row has neither field, and its flag is null.
    HealthDataService.insert("com.samsung.health.weight", row("start_time", NOON, "weight", 70.5f, "deviceuuid", "scale-1", "create_time", 1000L, "update_time", 2000L));
    HealthDataService.insert("com.samsung.health.blood_glucose", row("start_time", NOON, "glucose", 5.5f, "pkg_name", "com.example.meter"));
    HealthDataService.insert("com.samsung.health.nutrition", row("start_time", NOON, "calorie", 500, "carbohydrate", 60, "total_fat", 20, "protein", 30, "sodium", 1.2f));
    // Both water rows add into one "Water Summary": 250 + 300 = 550.0.
    HealthDataService.insert("com.samsung.health.water_intake", row("start_time", NOON, "amount", 250f));
    HealthDataService.insert("com.samsung.health.water_intake", row("start_time", NOON + 60 * MINUTE, "amount", 300f));
    HealthDataService.insert("com.samsung.health.sleep", row("start_time", NOON, "end_time", NOON + 125 * MINUTE, "datauuid", "sleep-1"));
    // Stage codes with their lengths in minutes. By the expected stage times, the two 40001 stages
    // (10 + 5 = 15 min = 900 s) give two wakings, 30 min gives deep 1800 s, 60 min gives light
    // 3600 s and 20 min gives REM 1200 s.
    int[][] stages = {{40001, 10}, {40002, 60}, {40003, 30}, {40001, 5}, {40004, 20}};
    long start = NOON;
    for (int[] stage : stages) {
      // start += moves the start forward so each stage begins where the previous one ended; the
      // five stages sum to 125 minutes, matching the sleep row's end.
      HealthDataService.insert("com.samsung.health.sleep_stage", row("sleep_id", "sleep-1", "stage", stage[0], "start_time", start, "end_time", start += stage[1] * MINUTE));
    }

    SHealthDataResolver resolver = new SHealthDataResolver(new HealthDataResolver(store, null), new HealthDeviceManager(store));
    List<Record> records = await(continuation -> resolver.read(types, null, continuation));
    // Nine records: steps, exercise, heart rate, blood pressure, weight, glucose, nutrition, water
    // summary and sleep. The count-99 step row and the individual stages add none.
    assertEquals(9, records.size());
    Routine steps = only(records, Routine.class, "Steps", any -> true);
    assertEquals("8000 5600.5 250.5 2024-03-15 00:00", steps.getSteps() + " " + steps.getDistance() + " " + steps.getCaloriesBurned() + " "
        + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(steps.getTimestamp()));
    Routine exercise = only(records, Routine.class, "Exercise", any -> true);
    assertEquals("1800 3000 200", exercise.getActiveDuration() + " " + exercise.getDistance() + " " + exercise.getCaloriesBurned());
    Biometrics heart = only(records, Biometrics.class, null, biometrics -> biometrics.getSystolic() == null);
    assertEquals("72 60 90", heart.getMedianHeartRate() + " " + heart.getMinHeartRate() + " " + heart.getMaxHeartRate());
    Biometrics pressure = only(records, Biometrics.class, null, biometrics -> biometrics.getMedianHeartRate() == null);
    assertEquals("120/80 70", pressure.getSystolic() + "/" + pressure.getDiastolic() + " " + pressure.getRestingHeartrate());
    Weight weight = only(records, Weight.class, null, any -> true);
    assertEquals("70.5 Maker Bathroom scale true", weight.getWeight() + " " + weight.getOriginalSource() + " " + weight.getSourceName()
        + " " + weight.getExtras().get("shealth_is_updated"));
    Diabetes glucose = only(records, Diabetes.class, null, any -> true);
    assertEquals("5.5 MmolPerLiter com.example.meter null", glucose.getBloodGlucose() + " " + glucose.getGlucoseUnit() + " "
        + glucose.getOriginalSource() + " " + glucose.getExtras().get("shealth_is_updated"));
    Nutrition food = only(records, Nutrition.class, null, any -> true);
    assertEquals("500 60 20 30 1.2", food.getCalories() + " " + food.getCarbohydrates() + " " + food.getFat() + " " + food.getProtein()
        + " " + food.getSodium());
    assertEquals("550.0", only(records, Nutrition.class, "Water Summary", any -> true).getWater().toString());
    assertEquals("2 900.0 1800.0 3600.0 1200.0", stageTimes(only(records, Sleep.class, "Sleep", any -> true)));
    // The historical pull reads sleep through readSleep: the same stage times.
    List<Sleep> pulled = await(continuation -> resolver.readSleep(null, continuation));
    assertEquals("2 900.0 1800.0 3600.0 1200.0", stageTimes(pulled.get(0)));
  }
}
