/*
 * Builds the reading and scanning drivers for a Bluetooth peripheral by looking up a factory by
 * its peripheral ID. The two static make methods look the ID up in FACTORY_MAP, fall back to
 * DEFAULT when no entry exists, and then call that factory's instance methods. The base class
 * picks a reading controller from the peripheral's type and always builds a generic scanning
 * controller. Each nested subclass overrides one or both methods for specific devices and inherits
 * the base behaviour for the other, so some IDs get a custom reading controller with generic
 * scanning, or the reverse.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.BelnovelMobile;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides factory for creating Bluetooth reading and scanning controllers
 */
class BluetoothControllerFactory {

    /**
     * Base-class instance used for every ID with no map entry, so its type switch and generic
     * scanner are the fallback behaviour.
     */
    static final BluetoothControllerFactory DEFAULT = new BluetoothControllerFactory();
    /**
     * Keyed by the value of BluetoothPeripheral.getPeripheralID(); filled in the static
     * initializer below and read by both make methods.
     */
    static final Map<Integer, BluetoothControllerFactory> FACTORY_MAP;

    static {

        // Several keys share one factory class through separate instances; none of the nested
        // factories declares fields, so the instances carry no state. Keys not listed here, for
        // example 28 or 31, get null from the map and fall back to DEFAULT.
        FACTORY_MAP = new HashMap<Integer, BluetoothControllerFactory>();
        FACTORY_MAP.put(2, new Peripheral2Factory());
        FACTORY_MAP.put(3, new Peripheral3Factory());
        FACTORY_MAP.put(11, new Peripheral11Factory());
        FACTORY_MAP.put(14, new Peripheral14Factory());
        FACTORY_MAP.put(15, new NiproFactory());
        FACTORY_MAP.put(16, new Peripheral16Factory());
        FACTORY_MAP.put(17, new Peripheral17Factory());
        FACTORY_MAP.put(18, new Peripheral18Factory());
        FACTORY_MAP.put(19, new Peripheral19Factory());
        FACTORY_MAP.put(20, new Peripheral20Factory());
        FACTORY_MAP.put(21, new Peripheral21Factory()); //Welch Allyn scale
        FACTORY_MAP.put(22, new Peripheral22Factory());
        FACTORY_MAP.put(23, new Peripheral23Factory());
        FACTORY_MAP.put(24, new Peripheral24Factory());
        FACTORY_MAP.put(25, new Peripheral25Factory());
        FACTORY_MAP.put(26, new Peripheral26Factory());
        FACTORY_MAP.put(27, new Peripheral27Factory());
        FACTORY_MAP.put(29, new Peripheral29Factory());
        FACTORY_MAP.put(30, new Peripheral30Factory());
        FACTORY_MAP.put(32, new Peripheral32Factory());
        FACTORY_MAP.put(33, new Peripheral33Factory());
        // ID 34 reuses Peripheral24Factory, so it gets the same Omron reading and scanning
        // controllers as ID 24 and ID 42.
        FACTORY_MAP.put(34, new Peripheral24Factory());
        FACTORY_MAP.put(35, new Peripheral35Factory());
        FACTORY_MAP.put(36, new Peripheral36Factory());
        FACTORY_MAP.put(37, new Peripheral37Factory());
        // ID 38 shares the scanning override of ID 15; its reading controller still comes from the
        // base type switch.
        FACTORY_MAP.put(38, new NiproFactory());
        FACTORY_MAP.put(39, new BuererScaleFactory());
        // ID 40 reuses the Welch Allyn blood pressure factory registered for ID 22.
        FACTORY_MAP.put(40, new Peripheral22Factory());
        FACTORY_MAP.put(41, new BuererScaleFactory());
        FACTORY_MAP.put(42, new Peripheral24Factory());
        FACTORY_MAP.put(43, new ReliOnGlucoseFactory());
    }

    /**
     * creates a new bluetooth controller for the specified peripheral
     *
     * @return a BluetoothController
     */
    public static BluetoothOperationDriver makeReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

        // The int ID is autoboxed for the lookup. Example: a peripheral with ID 34 finds a
        // Peripheral24Factory and ends up with an RxBleOmron9200TReadingController.
        BluetoothControllerFactory factory = FACTORY_MAP.get(peripheral.getPeripheralID());

        // A missing key yields null rather than an exception, so this fallback is what lets
        // unlisted IDs work.
        if (factory == null) {
            factory = DEFAULT;
        }

        // The result can be null when the chosen factory uses the base switch and the peripheral's
        // type has no case there.
        return factory.getReadingController(peripheral, device);

    }

    /**
     * Uses the same lookup and fallback as makeReadingController, so a given ID always resolves to
     * the same factory for both kinds of controller.
     */
    public static BluetoothOperationDriver makeScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

        BluetoothControllerFactory factory = FACTORY_MAP.get(peripheral.getPeripheralID());

        if (factory == null) {
            factory = DEFAULT;
        }

        return factory.getScanningController(peripheral, device);

    }

    /**
     * Subclasses that do not override this method reach it too, so for them the reading controller
     * depends on the peripheral's type rather than its ID. Any type not listed below returns null.
     */
    BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

        switch (peripheral.getType()) {
            case Thermometer:
                return new RxThermometerReadingController(device, peripheral);
            case BloodPressure:
                return new RxBloodPressureReadingController(device, peripheral);
            case HeartRate:
                return new RxHeartRateReadingController(device, peripheral);
            case GlucoseMeter:
                return new RxBleGlucoseReadingController(device, peripheral);
            case WeightScale:
                return new RxWeightScaleController(device, peripheral);
            case PulseOximeter:
                return new RxPulseOxReadingController(device, peripheral);
            default:
                return null;
        }
    }

    /**
     * Ignores the peripheral's type. Factories that override only getReadingController inherit
     * this generic scanner, for example the ones for IDs 37, 26, 25, 19, 18, 17, 16, 11 and 3.
     */
    BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

        return new RxBleScanningController(device, peripheral);
    }

    static class Peripheral36Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new ZewaScaleReadingController(device, peripheral);
        }

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBleWelchAllynScanningController(device, peripheral);
        }

    }

    /**
     * Used only for ID 43. Scanning is handled by a dedicated pairing controller instead of the
     * generic scanner.
     */
    static class ReliOnGlucoseFactory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxReliOnGlucoseReadingController(device, peripheral);
        }

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxReliOnGlucosePairingController(device, peripheral);
        }
    }

    /**
     * Registered for both ID 39 and ID 41, so both IDs use the same reading and pairing
     * controllers.
     */
    static class BuererScaleFactory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBuererScaleReadingController(device, peripheral);
        }

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBuererScalePairingController(device, peripheral);
        }

    }

    /**
     * Only reading is overridden, so scanning for ID 37 falls back to RxBleScanningController.
     */
    static class Peripheral37Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {
            return new RxZewaPulseOxReadingController(device, peripheral);
        }


    }

    static class Peripheral35Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBleMicrolifeBPReadingController(device, peripheral);
        }

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBleMicrolifeBPScanningController(device, peripheral);
        }
    }

    static class Peripheral33Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            // Builds the same controllers as Peripheral32Factory, differing only in the extra
            // string argument. The application context is read from BelnovelMobile on every call.
            return new RxBleAgamatrixReadingController(BelnovelMobile.getApplicationContext(), device, peripheral, "cvs_advanced.license");
        }

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBleAgamatrixScanningController(BelnovelMobile.getApplicationContext(), device, peripheral, "cvs_advanced.license");
        }

    }

    /**
     * Passes the application context from BelnovelMobile, read again on every call, to
     * three-argument constructors.
     */
    static class Peripheral32Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBleAgamatrixReadingController(BelnovelMobile.getApplicationContext(), device, peripheral);
        }

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBleAgamatrixScanningController(BelnovelMobile.getApplicationContext(), device, peripheral);
        }

    }

    /**
     * Behaves the same as Peripheral29Factory. Its reading controller matches the base
     * GlucoseMeter branch but is built whatever the peripheral's type is.
     */
    static class Peripheral30Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {
            return new RxBleGlucoseReadingController(device, peripheral);

        }

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RocheRxAccuCheckScanningController(device, peripheral);
        }
    }

    static class Peripheral29Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {
            return new RxBleGlucoseReadingController(device, peripheral);
        }

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {
            return new RocheRxAccuCheckScanningController(device, peripheral);
        }
    }

    /**
     * Shares RxBleOmronScanningController with Peripheral24Factory and differs only in the reading
     * controller.
     */
    static class Peripheral27Factory extends BluetoothControllerFactory {


        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {
            return new RxBleOmron290TReadingController(device, peripheral);
        }

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {
            return new RxBleOmronScanningController(device, peripheral);
        }

    }

    /**
     * Overrides only reading, so ID 26 scans with the generic scanner.
     */
    static class Peripheral26Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new ChoiceMMedScaleReadingController(device, peripheral);
        }

    }

    static class Peripheral25Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new ChoiceMmedSPO2ReadingController(device, peripheral);
        }

    }

    static class Peripheral24Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBleOmron9200TReadingController(device, peripheral);
        }

        /**
         * Declared public, which widens the base package-private method; overriding is still legal
         * because Java allows an override to widen access.
         */
        public BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBleOmronScanningController(device, peripheral);
        }
    }

    /**
     * Overrides only scanning, so the reading controller for ID 23 comes from the base type switch
     * and can be null for an unhandled type.
     */
    static class Peripheral23Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RocheRxAccuCheckScanningController(device, peripheral);
        }

    }

    static class Peripheral22Factory extends BluetoothControllerFactory {

        @Override
        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBleWelchAllynBPReadingController(device, peripheral);

        }

        @Override
        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBleWelchAllynScanningController(device, peripheral);
        }
    }

    /**
     * Shares the Welch Allyn scanning controller with Peripheral22Factory and Peripheral36Factory,
     * and uses its own reading controller.
     */
    static class Peripheral21Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {
            return new RxBleWelchAllynScaleReadingController(device, peripheral);
        }

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxBleWelchAllynScanningController(device, peripheral);
        }
    }

    /**
     * One of the few factories that overrides both methods with controllers not shared with any
     * other ID.
     */
    static class Peripheral20Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new ForaCareGlucoseReadingController(device, peripheral);

        }

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new ForaCareGlucoseScanningController(device, peripheral);
        }

    }

    static class Peripheral19Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new ForaCareBPReadingController(device, peripheral);

        }

    }

    static class Peripheral18Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxForacareThermometerReadingController(device, peripheral);

        }

    }

    static class Peripheral17Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            // The static rxBluetoothModule field is read at call time, so it must be set before a
            // reading controller is requested for ID 17. The config ID is written out here and
            // matches the map key.
            return new RxScaleAdvertisedController(BelnovelBluetoothInitializer.rxBluetoothModule.getPeripheralScanner(), device, peripheral, RxScaleAdvertisedConfigFactory.getScaleConfig(17));

        }

    }

    static class Peripheral16Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {

            // The config ID 16 is fixed in code rather than taken from
            // peripheral.getPeripheralID(), so it stays 16 whichever key this factory is
            // registered under.
            return new RxScaleAdvertisedController(BelnovelBluetoothInitializer.rxBluetoothModule.getPeripheralScanner(), device, peripheral, RxScaleAdvertisedConfigFactory.getScaleConfig(16));

        }

    }

    /**
     * Overrides only scanning and is registered under IDs 15 and 38, so reading for both IDs goes
     * through the base type switch.
     */
    static class NiproFactory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new TrueMetrixRxScanningController(device, peripheral);

        }

    }

    /**
     * Uses the same RxADScanningController as Peripheral2Factory, with a scale reading controller
     * instead of a blood pressure one.
     */
    static class Peripheral14Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {
            return new RxADScaleReadingController(device, peripheral);
        }

        @Override
        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxADScanningController(device, peripheral);
        }
    }

    /**
     * Overrides only reading, so scanning for ID 11 uses the base RxBleScanningController.
     */
    static class Peripheral11Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {
            return new RxPyleScaleReadingController(device, peripheral);
        }

    }

    static class Peripheral3Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {
            return new RxPyleBPReadingController(device, peripheral);
        }

    }

    /**
     * Pairs an A&D blood pressure reading controller with the scanning controller shared with ID
     * 14.
     */
    static class Peripheral2Factory extends BluetoothControllerFactory {

        protected BluetoothOperationDriver getReadingController(BluetoothPeripheral peripheral, RxBleDevice device) {
            return new RXADBloodPressureReadingController(device, peripheral);
        }

        @Override
        protected BluetoothOperationDriver getScanningController(BluetoothPeripheral peripheral, RxBleDevice device) {

            return new RxADScanningController(device, peripheral);
        }

    }

}
