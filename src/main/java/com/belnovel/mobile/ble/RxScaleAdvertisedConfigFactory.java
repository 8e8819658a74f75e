package com.belnovel.mobile.ble;

/**
 * Advertisement layouts of the scales that broadcast their weight (peripherals 16 and 17). Bit 0
 * of byte 6 set marks a settled reading, and bits 1 and 2 give the unit: 0 kilograms, 2 pounds,
 * 4 stones. Both use the Bluetooth SIG company id reserved for tests (0xFFFF) and no XOR.
 */
final class RxScaleAdvertisedConfigFactory {

    private RxScaleAdvertisedConfigFactory() {
    }

    static RxAdvertisedReadingController.ScaleConfig getScaleConfig(int peripheralId) {
        switch (peripheralId) {
            case 16:
            case 17:
                return new RxAdvertisedReadingController.ScaleConfig(0xFFFF, 0x00, 0, 2, 4, 1);
            default:
                throw new IllegalArgumentException("No advertised scale config for peripheral " + peripheralId);
        }
    }
}
