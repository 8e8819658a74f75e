/*
 * Holds one glucose value with its unit, and getType reports DIABETES for Record.createSummary.
 * The Samsung Health parser builds it with the no-arg constructor and fill.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;

import java.math.BigDecimal;

/**
 * A blood glucose reading in glucoseUnit (mg/dL unless set).
 */
public class Diabetes extends Record {

    private static final long serialVersionUID = 1L;

    private BigDecimal bloodGlucose;
    private Unit.Glucose glucoseUnit = Unit.Glucose.MgPerDeciliter;

    public Diabetes() {
    }

    public Diabetes(Peripheral peripheral) {

        super(peripheral);
    }

    @Override
    public RecordType getType() {

        return RecordType.DIABETES;
    }

    public BigDecimal getBloodGlucose() {

        return bloodGlucose;
    }

    public void setBloodGlucose(BigDecimal bloodGlucose) {

        this.bloodGlucose = bloodGlucose;
    }

    public Unit.Glucose getGlucoseUnit() {

        return glucoseUnit;
    }

    /**
     * No conversion is made: setting MmolPerLiter on a value of 100 leaves 100.
     */
    public void setGlucoseUnit(Unit.Glucose glucoseUnit) {

        this.glucoseUnit = glucoseUnit;
    }
}
