/*
 * Hands each peripheral ID straight to OCRPeripheral.getPeripheralForID and returns whatever it
 * gives back to PeripheralFactory.
 */
package com.belnovel.mobile.ocr;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;

/**
 * Builds OCR peripherals for {@link PeripheralFactory}
 */
class OCRPeripheralBuilder implements PeripheralFactory.PeripheralBuilder {

    @Override
    public Peripheral build(int peripheralID) {
        return OCRPeripheral.getPeripheralForID(peripheralID);
    }
}
