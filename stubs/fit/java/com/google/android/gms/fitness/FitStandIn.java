// Stand-in for Google Fit (play-services-fitness): the in-memory fitness history that a run fills with data points, and the answers computed from it.
package com.google.android.gms.fitness;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.DataUpdateNotification;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

public final class FitStandIn {

    private static final String FIT_PACKAGE = "com.google.android.gms";

    private static final List<DataPoint> history = new ArrayList<>();
    private static final List<Registration> registrations = new ArrayList<>();

    private FitStandIn() {
    }

    /**
     * Adds points to the history, as a fitness app would. Each listener registered for the type of
     * some of them is sent one insert notification spanning those points.
     */
    public static void insert(DataPoint... points) {
        List<Registration> listeners;
        synchronized (FitStandIn.class) {
            history.addAll(Arrays.asList(points));
            listeners = new ArrayList<>(registrations);
        }
        for (Registration registration : listeners) {
            DataSource source = null;
            long start = Long.MAX_VALUE;
            long end = Long.MIN_VALUE;
            for (DataPoint point : points) {
                if (point.getDataType() == registration.dataType) {
                    source = source == null ? point.getDataSource() : source;
                    start = Math.min(start, point.getStartTime(MILLISECONDS));
                    end = Math.max(end, point.getEndTime(MILLISECONDS));
                }
            }
            if (source == null) {
                continue;
            }
            Intent fillIn = new Intent().putExtra(DataUpdateNotification.EXTRA_DATA_UPDATE_NOTIFICATION,
                new DataUpdateNotification(start, end, DataUpdateNotification.OPERATION_INSERT, source));
            try {
                registration.pendingIntent.send(registration.context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                unregister(registration.pendingIntent);
            }
        }
    }

    /**
     * Empties the history and drops every listener registration
     */
    public static synchronized void clear() {
        history.clear();
        registrations.clear();
    }

    static synchronized void register(Context context, DataType dataType, PendingIntent pendingIntent) {
        unregister(pendingIntent);
        registrations.add(new Registration(context, dataType, pendingIntent));
    }

    static synchronized void unregister(PendingIntent pendingIntent) {
        registrations.removeIf(registration -> registration.pendingIntent.equals(pendingIntent));
    }

    static synchronized void unregisterAll() {
        registrations.clear();
    }

    /**
     * Raw types give their points in the range, one data set per source; aggregated types and
     * sources give one bucket per span. A type the account may not read fails the read.
     */
    static synchronized Task<DataReadResponse> read(GoogleSignInAccount account, DataReadRequest request) {
        List<DataType> asked = new ArrayList<>(request.getDataTypes());
        asked.addAll(request.getAggregatedDataTypes());
        for (DataSource source : request.getAggregatedDataSources()) {
            asked.add(source.getDataType());
        }
        for (DataType dataType : asked) {
            if (!GoogleSignIn.hasPermissions(account, FitnessOptions.builder().addDataType(dataType).build())) {
                return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No read access to " + dataType.getName())));
            }
        }
        long from = request.getStartTime(MILLISECONDS);
        long to = request.getEndTime(MILLISECONDS);
        List<DataSet> dataSets = new ArrayList<>();
        for (DataType dataType : request.getDataTypes()) {
            dataSets.addAll(readRaw(dataType, from, to));
        }
        List<Bucket> buckets = new ArrayList<>();
        long span = request.getBucketDuration(MILLISECONDS);
        for (long start = from; span > 0 && start < to; start += span) {
            long end = Math.min(start + span, to);
            List<DataSet> aggregates = new ArrayList<>();
            for (DataType dataType : request.getAggregatedDataTypes()) {
                aggregates.add(aggregate(dataType, null, start, end));
            }
            for (DataSource source : request.getAggregatedDataSources()) {
                aggregates.add(aggregate(source.getDataType(), source, start, end));
            }
            buckets.add(new Bucket(start, end, aggregates));
        }
        return Tasks.forResult(new DataReadResponse(Status.RESULT_SUCCESS, dataSets, buckets));
    }

    /**
     * Points overlapping [from, to]; with none, one empty data set of Fit's merged stream
     */
    private static List<DataSet> readRaw(DataType dataType, long from, long to) {
        Map<String, List<DataPoint>> bySource = new LinkedHashMap<>();
        for (DataPoint point : history) {
            if (point.getDataType() == dataType && point.getStartTime(MILLISECONDS) <= to && point.getEndTime(MILLISECONDS) >= from) {
                bySource.computeIfAbsent(point.getDataSource().getStreamIdentifier(), id -> new ArrayList<>()).add(point);
            }
        }
        List<DataSet> dataSets = new ArrayList<>();
        for (List<DataPoint> points : bySource.values()) {
            dataSets.add(new DataSet(points.get(0).getDataSource(), points));
        }
        if (dataSets.isEmpty()) {
            dataSets.add(new DataSet(source(FIT_PACKAGE, dataType, "merged"), new ArrayList<>()));
        }
        return dataSets;
    }

    /**
     * One point for the points starting in [start, end): the sum of the type's field, or the
     * average, maximum and minimum of heart rate. A derived source stands for every source of its
     * type, a raw one for its own stream alone. No points give an empty data set.
     */
    private static DataSet aggregate(DataType dataType, @Nullable DataSource from, long start, long end) {
        DataType aggregateType = dataType.getAggregateType();
        if (aggregateType == null) {
            throw new IllegalArgumentException("No aggregate for " + dataType.getName());
        }
        List<DataPoint> points = new ArrayList<>();
        for (DataPoint point : history) {
            long time = point.getStartTime(MILLISECONDS);
            if (point.getDataType() == dataType && time >= start && time < end && (from == null
                || from.getType() == DataSource.TYPE_DERIVED
                || from.getStreamIdentifier().equals(point.getDataSource().getStreamIdentifier()))) {
                points.add(point);
            }
        }
        DataSource source = from == null ? source(FIT_PACKAGE, aggregateType, "aggregated")
            : source(from.getAppPackageName(), aggregateType, from.getStreamName());
        List<DataPoint> result = new ArrayList<>();
        if (!points.isEmpty()) {
            DataPoint.Builder builder = DataPoint.builder(source).setTimeInterval(start, end, MILLISECONDS);
            Field field = dataType.getFields().get(0);
            if (dataType == DataType.TYPE_HEART_RATE_BPM) {
                float sum = 0f;
                float max = -Float.MAX_VALUE;
                float min = Float.MAX_VALUE;
                for (DataPoint point : points) {
                    float bpm = point.getValue(field).asFloat();
                    sum += bpm;
                    max = Math.max(max, bpm);
                    min = Math.min(min, bpm);
                }
                builder.setField(Field.FIELD_AVERAGE, sum / points.size()).setField(Field.FIELD_MAX, max).setField(Field.FIELD_MIN, min);
            } else if (field.getFormat() == Field.FORMAT_INT32) {
                long sum = 0;
                for (DataPoint point : points) {
                    sum += point.getValue(field).asInt();
                }
                builder.setField(field, (int) sum);
            } else {
                double sum = 0;
                for (DataPoint point : points) {
                    sum += point.getValue(field).asFloat();
                }
                builder.setField(field, (float) sum);
            }
            result.add(builder.build());
        }
        return new DataSet(source, result);
    }

    private static DataSource source(String appPackageName, DataType dataType, String streamName) {
        return new DataSource.Builder()
            .setAppPackageName(appPackageName)
            .setDataType(dataType)
            .setType(DataSource.TYPE_DERIVED)
            .setStreamName(streamName)
            .build();
    }

    private static final class Registration {
        final Context context;
        final DataType dataType;
        final PendingIntent pendingIntent;

        Registration(Context context, DataType dataType, PendingIntent pendingIntent) {
            this.context = context;
            this.dataType = dataType;
            this.pendingIntent = pendingIntent;
        }
    }
}
