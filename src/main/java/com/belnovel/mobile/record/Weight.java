/*
 * Holds body measures as nullable BigDecimals left null until set, and getType reports WEIGHT. The
 * Peripheral constructor stamps time and sources. The Samsung Health parser uses the no-arg one
 * with fill, then sets weight and height.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;

import java.math.BigDecimal;

/**
 * Body weight in kilograms, with the BMI and height when known.
 */
public class Weight extends Record {

    private static final long serialVersionUID = 1L;

    private BigDecimal weight;
    private BigDecimal bmi;
    private BigDecimal height;

    public Weight() {
    }

    public Weight(Peripheral peripheral) {

        super(peripheral);
    }

    @Override
    public RecordType getType() {

        return RecordType.WEIGHT;
    }

    public BigDecimal getWeight() {

        return weight;
    }

    public void setWeight(BigDecimal weight) {

        this.weight = weight;
    }

    public BigDecimal getBmi() {

        return bmi;
    }

    public void setBmi(BigDecimal bmi) {

        this.bmi = bmi;
    }

    public BigDecimal getHeight() {

        return height;
    }

    public void setHeight(BigDecimal height) {

        this.height = height;
    }
}
