package com.belnovel.mobile.record;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * The units that record measures can be in.
 */
public final class Unit {

    private Unit() {
    }

    /**
     * Units of body weight, each with its size in kilograms.
     */
    public enum Weight {
        Kilograms(BigDecimal.ONE),
        Pounds(new BigDecimal("0.45359237")),
        Stones(new BigDecimal("6.35029318"));

        private final BigDecimal kilograms;

        Weight(BigDecimal kilograms) {

            this.kilograms = kilograms;
        }

        /**
         * Converts a value in this unit to the unit to: 10 Pounds to Kilograms gives 4.5359237.
         */
        public BigDecimal convert(BigDecimal value, Weight to) {

            if (this == to) {
                return value;
            }
            BigDecimal inKilograms = value.multiply(kilograms);
            return to == Kilograms ? inKilograms : inKilograms.divide(to.kilograms, MathContext.DECIMAL64);
        }
    }

    /**
     * Units of blood glucose.
     */
    public enum Glucose {
        MgPerDeciliter, MmolPerLiter
    }

    /**
     * Units of temperature.
     */
    public enum Temperature {
        Celsius, Fahrenheit
    }
}
