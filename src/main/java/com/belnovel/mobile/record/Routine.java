/*
 * Each activity measure is a nullable BigDecimal that stays null until set, and getType reports
 * ROUTINE for Record.createSummary. The Samsung Health parsers fill it from two kinds of row. Step
 * trends set steps, distance and calories burned. Exercise rows set active duration, distance and
 * calories burned.
 */
package com.belnovel.mobile.record;

import java.math.BigDecimal;

/**
 * Daily activity: steps, distance (metres), active duration (seconds) and calories burned.
 */
public class Routine extends Record {

    private static final long serialVersionUID = 1L;

    private BigDecimal steps;
    private BigDecimal distance;
    /**
     * Whole seconds when parsed from Samsung Health, since long division truncates: 1999 ms
     * becomes 1.
     */
    private BigDecimal activeDuration;
    private BigDecimal caloriesBurned;

    public Routine() {
    }

    @Override
    public RecordType getType() {

        return RecordType.ROUTINE;
    }

    public BigDecimal getSteps() {

        return steps;
    }

    public void setSteps(BigDecimal steps) {

        this.steps = steps;
    }

    public BigDecimal getDistance() {

        return distance;
    }

    public void setDistance(BigDecimal distance) {

        this.distance = distance;
    }

    public BigDecimal getActiveDuration() {

        return activeDuration;
    }

    public void setActiveDuration(BigDecimal activeDuration) {

        this.activeDuration = activeDuration;
    }

    public BigDecimal getCaloriesBurned() {

        return caloriesBurned;
    }

    public void setCaloriesBurned(BigDecimal caloriesBurned) {

        this.caloriesBurned = caloriesBurned;
    }
}
