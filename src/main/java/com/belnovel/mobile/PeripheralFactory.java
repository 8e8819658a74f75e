package com.belnovel.mobile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes a peripheral of a connection type from its id, through the builder that type registered once its list was
 * loaded.
 */
public final class PeripheralFactory {

    /**
     * Makes the peripheral of one connection type that has the given id.
     */
    public interface PeripheralBuilder {

        Peripheral build(int peripheralID);
    }

    private static final Map<String, PeripheralBuilder> builders = new ConcurrentHashMap<>();

    private PeripheralFactory() {
    }

    /**
     * Registers the builder for a connection type (its {@link Peripheral.ConnectionType#getName()}); a later one
     * replaces an earlier one.
     */
    public static void addPeripheralBuilder(String connectionTypeName, PeripheralBuilder builder) {

        builders.put(connectionTypeName, builder);
    }

    /**
     * @return the peripheral of that type and id, or null when no builder is registered for the type or it knows
     * no such id
     */
    public static Peripheral getPeripheral(Peripheral.ConnectionType type, int peripheralID) {

        PeripheralBuilder builder = builders.get(type.getName());
        return builder == null ? null : builder.build(peripheralID);
    }
}
