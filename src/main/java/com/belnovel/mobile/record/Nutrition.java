/*
 * Each intake is a nullable BigDecimal left null until set, and getType reports NUTRITION. With no
 * Peripheral constructor, time and sources come from setters, as the Samsung Health parsers set
 * them. Nutrition rows fill calories, carbohydrates, fat, protein and sodium. Water summaries fill
 * only water, one record per local day.
 */
package com.belnovel.mobile.record;

import java.math.BigDecimal;

/**
 * Food and water taken in.
 */
public class Nutrition extends Record {

    private static final long serialVersionUID = 1L;

    /**
     * Summed as a double from a day's water rows, so a day without rows holds 0.0.
     */
    private BigDecimal water;
    private BigDecimal carbohydrates;
    private BigDecimal calories;
    private BigDecimal fat;
    private BigDecimal sodium;
    private BigDecimal protein;

    public Nutrition() {
    }

    @Override
    public RecordType getType() {

        return RecordType.NUTRITION;
    }

    public BigDecimal getWater() {

        return water;
    }

    public void setWater(BigDecimal water) {

        this.water = water;
    }

    public BigDecimal getCarbohydrates() {

        return carbohydrates;
    }

    public void setCarbohydrates(BigDecimal carbohydrates) {

        this.carbohydrates = carbohydrates;
    }

    public BigDecimal getCalories() {

        return calories;
    }

    public void setCalories(BigDecimal calories) {

        this.calories = calories;
    }

    public BigDecimal getFat() {

        return fat;
    }

    public void setFat(BigDecimal fat) {

        this.fat = fat;
    }

    public BigDecimal getSodium() {

        return sodium;
    }

    public void setSodium(BigDecimal sodium) {

        this.sodium = sodium;
    }

    public BigDecimal getProtein() {

        return protein;
    }

    public void setProtein(BigDecimal protein) {

        this.protein = protein;
    }
}
