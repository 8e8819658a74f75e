// Stand-in for the Samsung Health SDK: the Samsung Health service on the phone; a run fills its data and answers for its user here.
package com.samsung.android.sdk.healthdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Not part of the SDK. Rows are kept per data type, in memory, for the process. Observers are
 * told of each insert and update after the row is stored.
 */
public final class HealthDataService {
    /**
     * The data types the service knows. Others are refused with IllegalArgumentException.
     */
    static final Set<String> DATA_TYPES = new HashSet<>(Arrays.asList(
            "com.samsung.health.step_count", "com.samsung.shealth.step_daily_trend", "com.samsung.health.exercise",
            "com.samsung.health.heart_rate", "com.samsung.health.blood_glucose", "com.samsung.health.blood_pressure",
            "com.samsung.health.weight", "com.samsung.health.sleep", "com.samsung.health.sleep_stage",
            "com.samsung.health.nutrition", "com.samsung.health.water_intake"));

    private static final Map<String, List<Map<String, Object>>> rows = new HashMap<>();
    private static final Map<HealthPermissionManager.PermissionKey, Boolean> answers = new HashMap<>();
    private static final Set<HealthPermissionManager.PermissionKey> granted = new HashSet<>();
    private static final Map<String, HealthDevice> devices = new HashMap<>();
    private static final List<Registration> observers = new ArrayList<>();
    private static Integer connectionError;

    private static class Registration {
        final HealthDataStore store;
        final String dataType;
        final HealthDataObserver observer;

        Registration(HealthDataStore store, String dataType, HealthDataObserver observer) {
            this.store = store;
            this.dataType = dataType;
            this.observer = observer;
        }
    }

    private HealthDataService() {
    }

    /**
     * Stores a row of the type. Its uuid, create time and update time are set (to a new uuid and
     * now) when the properties lack them.
     * @return the row's uuid
     */
    public static String insert(String dataType, Map<String, Object> properties) {
        Map<String, Object> row = new HashMap<>(properties);
        row.putIfAbsent(HealthConstants.Common.UUID, UUID.randomUUID().toString());
        row.putIfAbsent(HealthConstants.Common.CREATE_TIME, System.currentTimeMillis());
        row.putIfAbsent(HealthConstants.Common.UPDATE_TIME, row.get(HealthConstants.Common.CREATE_TIME));
        synchronized (HealthDataService.class) {
            checkType(dataType);
            rows.computeIfAbsent(dataType, type -> new ArrayList<>()).add(row);
        }
        notifyObservers(dataType);
        return row.get(HealthConstants.Common.UUID).toString();
    }

    /**
     * Changes the properties of the row with the uuid. Its update time becomes now unless given.
     */
    public static void update(String dataType, String uuid, Map<String, Object> properties) {
        synchronized (HealthDataService.class) {
            Map<String, Object> found = null;
            for (Map<String, Object> row : rows.getOrDefault(dataType, Collections.emptyList())) {
                if (uuid.equals(row.get(HealthConstants.Common.UUID))) {
                    found = row;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("No " + dataType + " row " + uuid);
            }
            found.put(HealthConstants.Common.UPDATE_TIME, System.currentTimeMillis());
            found.putAll(properties);
        }
        notifyObservers(dataType);
    }

    /**
     * How the user answers when an app asks to read the type. A type with no answer keeps its
     * permission as it is (at first, none).
     */
    public static synchronized void setPermissionAnswer(String dataType, boolean allow) {
        answers.put(readKey(dataType), allow);
    }

    /**
     * The user takes the read permission back in Samsung Health's settings.
     */
    public static synchronized void revokePermission(String dataType) {
        granted.remove(readKey(dataType));
    }

    /**
     * @param errorCode the error each connection fails with from now on, or null to let apps connect
     */
    public static synchronized void setConnectionError(Integer errorCode) {
        connectionError = errorCode;
    }

    public static synchronized void addDevice(HealthDevice device) {
        devices.put(device.getUuid(), device);
    }

    /**
     * Forgets all rows, answers, permissions, devices and observers, and lets apps connect.
     */
    public static synchronized void reset() {
        rows.clear();
        answers.clear();
        granted.clear();
        devices.clear();
        observers.clear();
        connectionError = null;
    }

    static synchronized Integer connectionError() {
        return connectionError;
    }

    static synchronized boolean askUser(HealthPermissionManager.PermissionKey key) {
        checkType(key.getDataType());
        Boolean answer = answers.get(key);
        if (Boolean.TRUE.equals(answer)) {
            granted.add(key);
        } else if (Boolean.FALSE.equals(answer)) {
            granted.remove(key);
        }
        return granted.contains(key);
    }

    static synchronized boolean isGranted(HealthPermissionManager.PermissionKey key) {
        return granted.contains(key);
    }

    static synchronized List<HealthData> read(String dataType) {
        checkType(dataType);
        if (!granted.contains(readKey(dataType))) {
            throw new SecurityException("No permission to read " + dataType);
        }
        List<HealthData> result = new ArrayList<>();
        for (Map<String, Object> row : rows.getOrDefault(dataType, Collections.emptyList())) {
            result.add(new HealthData(row));
        }
        return result;
    }

    static synchronized HealthDevice device(String uuid) {
        return devices.get(uuid);
    }

    static synchronized void addObserver(HealthDataStore store, String dataType, HealthDataObserver observer) {
        checkType(dataType);
        observers.add(new Registration(store, dataType, observer));
    }

    static synchronized void removeObserver(HealthDataStore store, HealthDataObserver observer) {
        observers.removeIf(registration -> registration.store == store && registration.observer == observer);
    }

    static synchronized void removeObservers(HealthDataStore store) {
        observers.removeIf(registration -> registration.store == store);
    }

    private static void notifyObservers(String dataType) {
        List<HealthDataObserver> toTell = new ArrayList<>();
        synchronized (HealthDataService.class) {
            for (Registration registration : observers) {
                if (registration.dataType.equals(dataType)) {
                    toTell.add(registration.observer);
                }
            }
        }
        for (HealthDataObserver observer : toTell) {
            observer.dispatchChange(dataType);
        }
    }

    private static HealthPermissionManager.PermissionKey readKey(String dataType) {
        return new HealthPermissionManager.PermissionKey(dataType, HealthPermissionManager.PermissionType.READ);
    }

    private static void checkType(String dataType) {
        if (!DATA_TYPES.contains(dataType)) {
            throw new IllegalArgumentException("Unknown data type: " + dataType);
        }
    }
}
