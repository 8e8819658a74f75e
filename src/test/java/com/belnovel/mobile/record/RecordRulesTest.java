/*
 * Checks Unit.Weight conversions among kilograms, pounds and stones, and Record.createSummary's
 * count per record type, comparing decimals by value.
 */
package com.belnovel.mobile.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class RecordRulesTest {

    @Test
    public void weightConvertsBetweenKilogramsPoundsAndStones() {
        // 10 lb gives 4.5359237 kg, i.e. 0.45359237 kg per pound; a stone is 14 pounds, or
        // 6.35029318 kg.
        assertValue("4.5359237", Unit.Weight.Pounds.convert(new BigDecimal(10), Unit.Weight.Kilograms));
        assertValue("6.35029318", Unit.Weight.Stones.convert(BigDecimal.ONE, Unit.Weight.Kilograms));
        assertValue("14", Unit.Weight.Stones.convert(BigDecimal.ONE, Unit.Weight.Pounds));
        assertValue("1", Unit.Weight.Kilograms.convert(new BigDecimal("6.35029318"), Unit.Weight.Stones));
        // The reverse factor ends at 2.204622621848776; assertValue compares exactly, so every one
        // of those digits must match.
        assertValue("2.204622621848776", Unit.Weight.Kilograms.convert(BigDecimal.ONE, Unit.Weight.Pounds));
        assertValue("70.5", Unit.Weight.Kilograms.convert(new BigDecimal("70.5"), Unit.Weight.Kilograms));
    }

    @Test
    public void summaryCountsRecordsPerType() {
        Map<Record.RecordType, Integer> summary =
                Record.createSummary(Arrays.asList(new Biometrics(), new Weight(), new Biometrics(), new Sleep()));
        assertEquals(3, summary.size());
        assertEquals(Integer.valueOf(2), summary.get(Record.RecordType.BIOMETRICS));
        assertEquals(Integer.valueOf(1), summary.get(Record.RecordType.WEIGHT));
        assertEquals(Integer.valueOf(1), summary.get(Record.RecordType.SLEEP));
        // An empty list gives an empty map, not a map of zero counts.
        assertTrue(Record.createSummary(Collections.<Record>emptyList()).isEmpty());
    }

    private static void assertValue(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "14" equals 14.00, which BigDecimal.equals would reject.
        assertEquals(expected + " != " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }
}
