/*
 * Serializable so CounterService can pass an array of them as bytes; serialVersionUID 1 must match
 * on both sides of that exchange.
 */
package com.calsatra.phone.optimizer.fox.AppPowerUsage.service;

import java.io.Serializable;

/**
 * One uid's measured energy, in the form the counter service hands over. key, unit and
 * percentage are filled in by whoever shows it; the largest percentage sorts first.
 */
public class UidInfo implements Serializable, Comparable<UidInfo> {

    private static final long serialVersionUID = 1L;

    public int uid;
    public double totalEnergy;
    public double key;
    public String unit;
    public double percentage;

    public UidInfo(int uid, double totalEnergy) {
        this.uid = uid;
        this.totalEnergy = totalEnergy;
    }

    @Override
    public int compareTo(UidInfo other) {
        // The arguments are swapped to sort in descending order: percentages 80 and 20 sort as 80
        // then 20.
        return Double.compare(other.percentage, percentage);
    }
}
