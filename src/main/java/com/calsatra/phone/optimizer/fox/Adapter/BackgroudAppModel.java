/*
 * Plain data holder filled through setters; AppPowerUsageListAdapter reads its name, icon, percent
 * and progress for each row. A field that is never set stays null or zero, and the row then shows
 * an empty name or icon, or 0.0%.
 */
package com.calsatra.phone.optimizer.fox.Adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One app in the power-usage list.
 */
public class BackgroudAppModel {

    private Context mContext;
    private String appName, packageName;
    /**
     * Shown as given; a null leaves the row's image empty.
     */
    private Drawable icon;
    /**
     * Two separate values, so the text and the bar may show different figures.
     */
    private double percent, progress;
    private boolean systemApp;

    public BackgroudAppModel(Context context) {
        mContext = context;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public double getPercent() {
        return percent;
    }

    public double getProgress() {
        return progress;
    }

    /** percent is the share shown as text, progress the bar's fill, both out of 100. */
    public void setPercent(double percent, double progress) {
        this.percent = percent;
        this.progress = progress;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }
}
