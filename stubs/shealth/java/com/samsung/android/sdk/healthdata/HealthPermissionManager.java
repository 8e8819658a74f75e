// Stand-in for the Samsung Health SDK: asks the user for data permissions and tells which are held.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Answers each permission key at once from the run's shared service state, with a Boolean per key,
 * after checking that the store is connected; a request result comes back in a holder that needs
 * no waiting.
 */
public class HealthPermissionManager {
    private final HealthDataStore store;

    public HealthPermissionManager(HealthDataStore store) {
        this.store = store;
    }

    /**
     * Each key is answered as the run set with {@link HealthDataService#setPermissionAnswer}.
     * @throws IllegalArgumentException for a type the service does not know
     */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        store.checkConnected();
        Map<PermissionKey, Boolean> results = new HashMap<>();
        for (PermissionKey key : keys) {
            results.put(key, HealthDataService.askUser(key));
        }
        return new HealthResultHolder<>(new PermissionResult(results), null);
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        store.checkConnected();
        Map<PermissionKey, Boolean> results = new HashMap<>();
        for (PermissionKey key : keys) {
            results.put(key, HealthDataService.isGranted(key));
        }
        return results;
    }

    public enum PermissionType {
        READ,
        WRITE
    }

    public static class PermissionKey {
        private final String dataType;
        private final PermissionType permissionType;

        public PermissionKey(String dataType, PermissionType permissionType) {
            this.dataType = dataType;
            this.permissionType = permissionType;
        }

        public String getDataType() {
            return dataType;
        }

        public PermissionType getPermissionType() {
            return permissionType;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof PermissionKey && ((PermissionKey) other).dataType.equals(dataType)
                    && ((PermissionKey) other).permissionType == permissionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataType, permissionType);
        }
    }

    public static class PermissionResult {
        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return resultMap;
        }
    }
}
