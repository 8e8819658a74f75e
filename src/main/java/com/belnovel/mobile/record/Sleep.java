/*
 * Holds the totals for one sleep, each a nullable BigDecimal, and getType reports SLEEP. A Sleep
 * parsed from Samsung Health has only its title, time and sources at first. Its stage fields stay
 * null until the sleep_stage result for that sleep has gone through the DATA_MAP parser.
 */
package com.belnovel.mobile.record;

import java.math.BigDecimal;

/**
 * A night's sleep: times woken and the seconds awake and in deep, light and REM sleep.
 */
public class Sleep extends Record {

    private static final long serialVersionUID = 1L;

    private BigDecimal timesWoken;
    /**
     * Seconds with a fraction when filled from stage rows, such as 90.5 for 90500 ms.
     */
    private BigDecimal awake;
    private BigDecimal deep;
    private BigDecimal light;
    private BigDecimal rem;

    public Sleep() {
    }

    @Override
    public RecordType getType() {

        return RecordType.SLEEP;
    }

    public BigDecimal getTimesWoken() {

        return timesWoken;
    }

    public void setTimesWoken(BigDecimal timesWoken) {

        this.timesWoken = timesWoken;
    }

    public BigDecimal getAwake() {

        return awake;
    }

    public void setAwake(BigDecimal awake) {

        this.awake = awake;
    }

    public BigDecimal getDeep() {

        return deep;
    }

    public void setDeep(BigDecimal deep) {

        this.deep = deep;
    }

    public BigDecimal getLight() {

        return light;
    }

    public void setLight(BigDecimal light) {

        this.light = light;
    }

    public BigDecimal getRem() {

        return rem;
    }

    public void setRem(BigDecimal rem) {

        this.rem = rem;
    }
}
