/*
 * Runs the Google Fit jobs end to end under Robolectric: points go into FitStandIn, the Fit
 * delegate subscribes, and SummaryWorker, FitReconcileWorker and FitReadWorker run through
 * WorkManager. The records are then read back from the PlatformStandIn server as JSON. setUp
 * starts the server on the port of the new-user authorisation URL, starts a session and wires a
 * listener that fills summaries and errors. The subscribe helper grants Fit access before
 * subscribing, and the await helpers poll while idling the main looper.
 */
package com.belnovel.mobile.aggregator.fit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.aggregator.AggregatorException;
import com.belnovel.mobile.aggregator.AggregatorManager;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.R;
import com.belnovel.mobile.record.Record;
import com.belnovel.platform.PlatformStandIn;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.FitStandIn;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hc360.start.HostApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;

/** The Fit jobs as a user runs them, behind the licence gate: the delegate, the workers and the receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class GoogleFitJobsTest {

    /**
     * The types a daily routine is built from in these tests; subscribing them grants each one and
     * enqueues the reconcile work.
     */
    private static final Set<DataType> AGGREGATES = Set.of(DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_DISTANCE_DELTA,
        DataType.TYPE_MOVE_MINUTES, DataType.TYPE_CALORIES_EXPENDED, DataType.TYPE_HEART_RATE_BPM);

    /**
     * Copy-on-write lists let the listener add entries while the test thread reads them, without
     * locking.
     */
    private final List<Map<Record.RecordType, Integer>> summaries = new CopyOnWriteArrayList<>();
    private final List<AggregatorException> errors = new CopyOnWriteArrayList<>();
    private PlatformStandIn platform;
    private Context context;
    private FitAggregatorDelegate delegate;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The port comes from the AuthorizationNewUserUrl resource, so the session's requests land
        // on this server.
        platform = PlatformStandIn.start(Uri.parse(context.getString(R.string.AuthorizationNewUserUrl)).getPort());
        // Starts each test from an empty FitStandIn.
        FitStandIn.clear();
        Session.getInstance().startSessionWithUser(new User("org-fit", "fit-user", "fit-token"));
        await(() -> Session.getInstance().isActive());
        // Read only after the session is active; the cast expects the manager's delegate to be a
        // FitAggregatorDelegate.
        delegate = (FitAggregatorDelegate) BelnovelFitManager.INSTANCE.getDelegate();
        BelnovelFitManager.INSTANCE.setListener(new AggregatorManager.AggregatorListener() {
            @Override
            public void onRecords(Map<Record.RecordType, Integer> summary) {
                summaries.add(summary);
            }

            @Override
            public void onException(AggregatorException exception) {
                errors.add(exception);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The licence test ends the session itself, so teardown ends it only while a user is still
        // set.
        if (Session.getInstance().getUser() != null) {
            endSession();
        }
        platform.stop();
    }

    @Test
    public void historySummaryGivesOneRoutineADayAndSubmitsTheDaysWithSteps() throws Exception {
        // Three days starting four days ago: the first two get steps from two sources, plus
        // distance and move minutes; all three get calories and heart rate, so the third day has
        // no steps.
        LocalDate first = LocalDate.now().minusDays(4);
        DataSource phone = source(DataType.TYPE_STEP_COUNT_DELTA, "com.example.phone");
        for (int day = 0; day < 3; day++) {
            LocalDate date = first.plusDays(day);
            if (day < 2) {
                FitStandIn.insert(
                    point(phone, at(date, 9, 0), at(date, 10, 0)).setField(Field.FIELD_STEPS, 1000 + day).build(),
                    point(source(DataType.TYPE_STEP_COUNT_DELTA, "com.example.watch"), at(date, 18, 0), at(date, 18, 30))
                        .setField(Field.FIELD_STEPS, 500).build(),
                    point(source(DataType.TYPE_DISTANCE_DELTA, "com.example.phone"), at(date, 9, 0), at(date, 10, 0))
                        .setField(Field.FIELD_DISTANCE, 800.5f).build(),
                    point(source(DataType.TYPE_MOVE_MINUTES, "com.example.phone"), at(date, 9, 0), at(date, 9, 20))
                        .setField(Field.FIELD_DURATION, 20).build(),
                    point(source(DataType.TYPE_MOVE_MINUTES, "com.example.phone"), at(date, 18, 0), at(date, 18, 10))
                        .setField(Field.FIELD_DURATION, 10).build());
            }
            FitStandIn.insert(
                point(source(DataType.TYPE_CALORIES_EXPENDED, "com.example.phone"), at(date, 12, 0), at(date, 13, 0))
                    .setField(Field.FIELD_CALORIES, 120.25f).build(),
                point(source(DataType.TYPE_HEART_RATE_BPM, "com.example.watch"), at(date, 8, 0), at(date, 8, 0))
                    .setField(Field.FIELD_BPM, 60f).build(),
                point(source(DataType.TYPE_HEART_RATE_BPM, "com.example.watch"), at(date, 20, 0), at(date, 20, 0))
                    .setField(Field.FIELD_BPM, 90f).build());
        }
        subscribe(AGGREGATES);

        // From and to are inclusive: first to first plus two covers three days, which the later
        // summary count of 3 bears out.
        runWorker(SummaryWorker.class, new Data.Builder()
            .putString(SummaryWorker.FROM_DATE_KEY, first.toString())
            .putString(SummaryWorker.TO_DATE_KEY, first.plusDays(2).toString()).build());
        // Only the two days with steps are sent, which is why two records are awaited although
        // three days are summarised.
        await(() -> platform.getReceivedRecords().size() == 2);

        List<JsonObject> routines = received("ROUTINE");
        assertEquals(2, routines.size());
        for (int day = 0; day < 2; day++) {
            LocalDate date = first.plusDays(day);
            // Routines arrive newest day first, so index 1 - day maps the list back to day order.
            JsonObject routine = routines.get(1 - day);
            // The ID uses year, month and day without zero padding.
            assertEquals("routine-" + date.getYear() + "-" + date.getMonthValue() + "-" + date.getDayOfMonth(),
                routine.get("activityID").getAsString());
            // Steps add across sources: 1000 + day from the phone plus 500 from the watch.
            assertEquals(1500 + day, routine.get("steps").getAsInt());
            assertEquals(800.5, routine.get("distance").getAsDouble(), 0.001);
            // Move minutes of 20 and 10 make 30 minutes, sent as 1800, so active duration is in
            // seconds.
            assertEquals(1800, routine.get("activeDuration").getAsInt());
            assertEquals(120.25, routine.get("caloriesBurned").getAsDouble(), 0.001);
            JsonObject extras = routine.getAsJsonObject("extras");
            // Heart rates of 60 and 90 give an average of 75, a max of 90 and a min of 60.
            assertEquals(75.0, extras.get(DataParser.AVG_HEART_KEY).getAsDouble(), 0.001);
            assertEquals(90.0, extras.get(DataParser.MAX_HEART_KEY).getAsDouble(), 0.001);
            assertEquals(60.0, extras.get(DataParser.MIN_HEART_KEY).getAsDouble(), 0.001);
            assertEquals("estimated_steps", routine.get("sourceName").getAsString());
        }
        assertEquals(List.of(Map.of(Record.RecordType.ROUTINE, 3)), summaries);
        assertEquals(List.of(), errors);
    }

    @Test
    public void weightInsertedWhileSubscribedReachesThePlatform() throws Exception {
        // Subscribing before the insert is what makes the new point a change the delegate is told
        // about.
        subscribe(Set.of(DataType.TYPE_WEIGHT));
        long time = at(LocalDate.now().minusDays(1), 7, 30);
        FitStandIn.insert(point(source(DataType.TYPE_WEIGHT, "com.example.scale"), time, time)
            .setField(Field.FIELD_WEIGHT, 72.5f).build());

        // Delivery comes through delayed main-looper work, so the clock is advanced on each poll
        // until the weight is sent and a summary is reported.
        awaitAdvancing(() -> received("WEIGHT").size() == 1 && !summaries.isEmpty());
        JsonObject weight = received("WEIGHT").get(0);
        assertEquals(72.5, weight.get("weight").getAsDouble(), 0.001);
        // originalSource carries the package name of the data source's app.
        assertEquals("com.example.scale", weight.get("originalSource").getAsString());
        assertEquals(List.of(Map.of(Record.RecordType.WEIGHT, 1)), summaries);
    }

    @Test
    public void nutritionPointsOfTwoMealsGiveOneNutritionAMeal() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        DataSource diary = source(DataType.TYPE_NUTRITION, "com.example.diary");
        FitStandIn.insert(meal(diary, at(yesterday, 7, 10), Field.MEAL_TYPE_BREAKFAST, 350f, 12f));
        subscribe(Set.of(DataType.TYPE_NUTRITION));
        // Only these two points are notified; the read widens to the whole day and finds the first breakfast point too.
        FitStandIn.insert(meal(diary, at(yesterday, 7, 20), Field.MEAL_TYPE_BREAKFAST, 150f, 3f),
            meal(diary, at(yesterday, 12, 40), Field.MEAL_TYPE_LUNCH, 600f, 30f));

        awaitAdvancing(() -> received("NUTRITION").size() == 2 && summaries.contains(Map.of(Record.RecordType.NUTRITION, 2)));
        Map<String, JsonObject> meals = new HashMap<>();
        for (JsonObject nutrition : received("NUTRITION")) {
            meals.put(nutrition.get("title").getAsString(), nutrition);
        }
        // Breakfast sums both points: 350 + 150 calories and 12 + 3 protein; lunch stands alone
        // with 600.
        assertEquals(500.0, meals.get("Breakfast").get("calories").getAsDouble(), 0.001);
        assertEquals(15.0, meals.get("Breakfast").get("protein").getAsDouble(), 0.001);
        assertEquals(600.0, meals.get("Lunch").get("calories").getAsDouble(), 0.001);
        // A nutrition ID is the local date, a dash and the meal title.
        assertEquals(yesterday + "-Lunch", meals.get("Lunch").get("activityID").getAsString());
    }

    @Test
    public void reconcileSummarisesTheSixDaysBeforeToday() throws Exception {
        LocalDate today = LocalDate.now();
        DataSource phone = source(DataType.TYPE_STEP_COUNT_DELTA, "com.example.phone");
        // Steps on 7, 6, 1 and 0 days back, each with 100 plus the days back, so every day's total
        // is distinct.
        for (int back : new int[] {7, 6, 1, 0}) {
            LocalDate date = today.minusDays(back);
            FitStandIn.insert(point(phone, at(date, 9, 0), at(date, 9, 30)).setField(Field.FIELD_STEPS, 100 + back).build());
        }
        subscribe(AGGREGATES);
        // Subscribing enqueues the reconcile job under RECONCILE_WORKER_TAG; the test then runs
        // its worker directly instead of waiting for it.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork(FitAggregatorDelegate.RECONCILE_WORKER_TAG).get().get(0).getState());

        runWorker(FitReconcileWorker.class, Data.EMPTY);
        await(() -> summaries.size() == 1 && platform.getReceivedRecords().size() == 2);
        // Six days are summarised, today minus 6 through yesterday; only two of them have steps,
        // 106 and 101, and they are sent newest first. Today and 7 days back fall outside the
        // range.
        assertEquals(Map.of(Record.RecordType.ROUTINE, 6), summaries.get(0));
        List<JsonObject> routines = received("ROUTINE");
        assertEquals(101, routines.get(0).get("steps").getAsInt());
        assertEquals(106, routines.get(1).get("steps").getAsInt());
    }

    @Test
    public void summaryDatesDefaultToYesterdayAndTodayAndMayBeOneDay() throws Exception {
        LocalDate today = LocalDate.now();
        DataSource phone = source(DataType.TYPE_STEP_COUNT_DELTA, "com.example.phone");
        // Steps of 10, 11 and 12 on today, yesterday and the day before.
        for (int back = 0; back < 3; back++) {
            LocalDate date = today.minusDays(back);
            FitStandIn.insert(point(phone, at(date, 0, 0), at(date, 0, 10)).setField(Field.FIELD_STEPS, 10 + back).build());
        }
        subscribe(AGGREGATES);

        // Without dates the worker covers yesterday and today, giving two routines sent newest
        // first: 10, then 11.
        runWorker(SummaryWorker.class, Data.EMPTY);
        await(() -> platform.getReceivedRecords().size() == 2);
        String day = today.minusDays(2).toString();
        // Equal from and to dates cover that one day, adding a third routine with 12 steps and a
        // summary of 1.
        runWorker(SummaryWorker.class, new Data.Builder()
            .putString(SummaryWorker.FROM_DATE_KEY, day).putString(SummaryWorker.TO_DATE_KEY, day).build());
        await(() -> platform.getReceivedRecords().size() == 3);

        List<JsonObject> routines = received("ROUTINE");
        assertEquals(List.of(10, 11, 12), List.of(routines.get(0).get("steps").getAsInt(),
            routines.get(1).get("steps").getAsInt(), routines.get(2).get("steps").getAsInt()));
        assertEquals(List.of(Map.of(Record.RecordType.ROUTINE, 2), Map.of(Record.RecordType.ROUTINE, 1)), summaries);
        assertEquals(List.of(), errors);
    }

    @Test
    public void fitFailuresReachOnError() throws Exception {
        long from = at(LocalDate.now().minusDays(1), 0, 0);
        // FitReadWorker takes data_type, start_time and end_time; here it is a one-day weight read
        // starting at midnight yesterday.
        Data weight = new Data.Builder().putString("data_type", DataType.TYPE_WEIGHT.getName())
            .putLong("start_time", from).putLong("end_time", from + TimeUnit.DAYS.toMillis(1)).build();
        // Weight was never granted, so Fit refuses the read.
        assertEquals(WorkInfo.State.FAILED, runWorker(FitReadWorker.class, weight).getState());
        // Without a weight grant the read fails, and the listener gets the Fit ApiException as the
        // cause.
        assertTrue(errors.get(0).getCause() instanceof ApiException);

        // No start_time this time; only the message is checked, not the work state.
        runWorker(FitReadWorker.class, new Data.Builder().putString("data_type", DataType.TYPE_WEIGHT.getName()).build());
        assertTrue(errors.get(1).getMessage().startsWith("Invalid start time"));

        subscribe(AGGREGATES);
        // From today to yesterday is a reversed range; the worker fails with an
        // IllegalArgumentException as the cause.
        assertEquals(WorkInfo.State.FAILED, runWorker(SummaryWorker.class, new Data.Builder()
            .putString(SummaryWorker.FROM_DATE_KEY, LocalDate.now().toString())
            .putString(SummaryWorker.TO_DATE_KEY, LocalDate.now().minusDays(1).toString()).build()).getState());
        assertTrue(errors.get(2).getCause() instanceof IllegalArgumentException);
        // Each failure reports exactly one error, and none of them reports a summary.
        assertEquals(3, errors.size());
        assertEquals(List.of(), summaries);
    }

    @Test
    public void licenceGateRefusesTheManagerAndSessionEndDisconnects() throws Exception {
        // Calls through BelnovelFitManager are refused by the licence check, while subscribe below
        // goes to the delegate directly.
        assertThrows(PackageAccessException.class, () -> BelnovelFitManager.INSTANCE.subscribe(Set.of(DataType.TYPE_WEIGHT)));
        assertThrows(PackageAccessException.class, () -> BelnovelFitManager.INSTANCE.fetchHistory(
            AggregatorManager.HistoryType.SUMMARY, LocalDate.now().minusDays(1), LocalDate.now()));
        subscribe(Set.of(DataType.TYPE_WEIGHT));

        endSession();
        // After the session ends, the delegate holds no subscriptions and reports weight as not
        // permitted.
        assertEquals(List.of(), delegate.currentSubscriptions());
        assertEquals(Map.of(DataType.TYPE_WEIGHT, false), delegate.hasPermissions(Set.of(DataType.TYPE_WEIGHT)));
        long time = at(LocalDate.now(), 6, 0);
        FitStandIn.insert(point(source(DataType.TYPE_WEIGHT, "com.example.scale"), time, time)
            .setField(Field.FIELD_WEIGHT, 80f).build());
        // A weight inserted after the end causes no broadcast.
        assertEquals(List.of(), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
    }

    /** Ends the session and waits until every session listener, the Fit delegates among them, has heard it. */
    private static void endSession() throws InterruptedException {
        // A one-element array lets the anonymous listener set the flag that the lambda below
        // reads.
        boolean[] stopped = {false};
        Session.SessionConnectionListener last = new Session.SessionConnectionListener() {
            @Override
            public void onSessionStarted(User user) {
            }

            @Override
            public void onSessionStopped(User user, List<Record> unsentRecords) {
                stopped[0] = true;
            }
        };
        Session.getInstance().addSessionConnectionListener(last);
        Session.getInstance().endSession();
        await(() -> stopped[0]);
        Session.getInstance().removeSessionConnectionListener(last);
    }

    private void subscribe(Set<DataType> types) throws Exception {
        FitnessOptions.Builder options = FitnessOptions.builder();
        for (DataType type : types) {
            options.addDataType(type);
        }
        // Grants Fit access for exactly these types first; the failure test relies on weight never
        // being granted otherwise.
        GoogleSignIn.grant(options.build());
        delegate.subscribe(types);
        // delegate.subscribe completes later, so the helper waits until every requested type is
        // listed.
        await(() -> delegate.currentSubscriptions().containsAll(types));
    }

    private WorkInfo runWorker(Class<? extends ListenableWorker> worker, Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).setInputData(input).build();
        WorkManager.getInstance(context).enqueue(request);
        // A one-element holder lets the polling lambda hand back the last WorkInfo; lookups that
        // throw become an AssertionError.
        WorkInfo[] info = new WorkInfo[1];
        await(() -> {
            try {
                info[0] = WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Null until WorkManager knows the request; finished covers succeeded, failed and
            // cancelled.
            return info[0] != null && info[0].getState().isFinished();
        });
        return info[0];
    }

    private List<JsonObject> received(String type) {
        List<JsonObject> records = new ArrayList<>();
        // Keeps arrival order, which the ordering assertions above rely on.
        for (String text : platform.getReceivedRecords()) {
            JsonObject record = JsonParser.parseString(text).getAsJsonObject();
            if (type.equals(record.get("type").getAsString())) {
                records.add(record);
            }
        }
        return records;
    }

    private static DataPoint meal(DataSource diary, long time, int mealType, float calories, float protein) {
        return point(diary, time, time).setField(Field.FIELD_MEAL_TYPE, mealType).setField(Field.FIELD_NUTRIENTS,
            Map.of(Field.NUTRIENT_CALORIES, calories, Field.NUTRIENT_PROTEIN, protein)).build();
    }

    static DataSource source(DataType type, String app) {
        // The stream name is the package name plus .stream.
        return new DataSource.Builder().setAppPackageName(app).setDataType(type).setStreamName(app + ".stream").build();
    }

    static DataPoint.Builder point(DataSource source, long start, long end) {
        return DataPoint.builder(source).setTimeInterval(start, end, TimeUnit.MILLISECONDS);
    }

    static long at(LocalDate date, int hour, int minute) {
        // Local wall-clock time in the default zone as epoch milliseconds, so DataParserTest's
        // zone change moves these times too.
        return date.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls of 20 ms, about 10 s, each followed by running due main-looper tasks;
        // the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the main looper's clock run on, so delayed work comes due. */
    private static void awaitAdvancing(BooleanSupplier condition) throws InterruptedException {
        await(() -> {
            // Each poll moves the looper clock 100 ms forward before checking.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
