/*
 * Each measure is a nullable BigDecimal that stays null until set, and getType reports BIOMETRICS,
 * the key Record.createSummary counts it under. The Peripheral constructor stamps the reading
 * through Record, while the no-arg one leaves time and sources to the caller. The Samsung Health
 * parsers use the no-arg one with fill. Blood-pressure rows give pressure and pulse, and
 * heart-rate rows give median, min and max, each in a record of its own.
 */
package com.belnovel.mobile.record;

import com.belnovel.mobile.Peripheral;

import java.math.BigDecimal;

/**
 * Blood pressure (mmHg), heart rates (beats a minute), body temperature (in temperatureUnit) and blood oxygen
 * (SpO2, %). The temperature unit is Celsius unless set.
 */
public class Biometrics extends Record {

    /**
     * Kept fixed so serialized Biometrics stay readable across compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    private BigDecimal systolic;
    private BigDecimal diastolic;
    /**
     * Holds the pulse of a blood-pressure reading when it is read from Samsung Health.
     */
    private BigDecimal restingHeartrate;
    private BigDecimal medianHeartRate;
    private BigDecimal maxHeartRate;
    private BigDecimal minHeartRate;
    private BigDecimal temperature;
    private BigDecimal bloodOxygen;
    private Unit.Temperature temperatureUnit = Unit.Temperature.Celsius;

    public Biometrics() {
    }

    /**
     * Record's constructor calls the peripheral's getters, so a null peripheral throws there.
     */
    public Biometrics(Peripheral peripheral) {

        super(peripheral);
    }

    @Override
    public RecordType getType() {

        return RecordType.BIOMETRICS;
    }

    public BigDecimal getSystolic() {

        return systolic;
    }

    public void setSystolic(BigDecimal systolic) {

        this.systolic = systolic;
    }

    public BigDecimal getDiastolic() {

        return diastolic;
    }

    public void setDiastolic(BigDecimal diastolic) {

        this.diastolic = diastolic;
    }

    public BigDecimal getRestingHeartrate() {

        return restingHeartrate;
    }

    public void setRestingHeartrate(BigDecimal restingHeartrate) {

        this.restingHeartrate = restingHeartrate;
    }

    public BigDecimal getMedianHeartRate() {

        return medianHeartRate;
    }

    public void setMedianHeartRate(BigDecimal medianHeartRate) {

        this.medianHeartRate = medianHeartRate;
    }

    public BigDecimal getMaxHeartRate() {

        return maxHeartRate;
    }

    public void setMaxHeartRate(BigDecimal maxHeartRate) {

        this.maxHeartRate = maxHeartRate;
    }

    public BigDecimal getMinHeartRate() {

        return minHeartRate;
    }

    public void setMinHeartRate(BigDecimal minHeartRate) {

        this.minHeartRate = minHeartRate;
    }

    public BigDecimal getTemperature() {

        return temperature;
    }

    public void setTemperature(BigDecimal temperature) {

        this.temperature = temperature;
    }

    public BigDecimal getBloodOxygen() {

        return bloodOxygen;
    }

    public void setBloodOxygen(BigDecimal bloodOxygen) {

        this.bloodOxygen = bloodOxygen;
    }

    public Unit.Temperature getTemperatureUnit() {

        return temperatureUnit;
    }

    /**
     * Relabels the temperature without converting it: 37 stays 37 when the unit is changed to
     * Fahrenheit.
     */
    public void setTemperatureUnit(Unit.Temperature temperatureUnit) {

        this.temperatureUnit = temperatureUnit;
    }
}
