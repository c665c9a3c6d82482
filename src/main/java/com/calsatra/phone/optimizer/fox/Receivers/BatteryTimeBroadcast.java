/*
 * On each battery-changed intent, onReceive turns level and scale into a percentage and lets
 * measure update the learned rate for the current state. It then reads that rate back and
 * multiplies it by the percent still to charge or to spend. The rates and the last level, state
 * and time live in preferences through Utils, so measurements carry over from one broadcast to the
 * next. The result goes out as a broadcast that only holders of PERMISSION_BATTERY_DATA receive.
 */
package com.calsatra.phone.optimizer.fox.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.calsatra.phone.optimizer.fox.Utils.Utils;

/**
 * Turns ACTION_BATTERY_CHANGED into the app's GET_BATTERY_DATA broadcast: the percentage, the
 * status ("Charging" while plugged in) and the time to full while charging, else the time left,
 * as two-digit hours and minutes.
 * The time comes from how many minutes one percent took, measured between the level changes this
 * receiver sees and kept in the preferences; until one is measured, the defaults below stand.
 */
public class BatteryTimeBroadcast extends BroadcastReceiver {

    public static final String ACTION_GET_BATTERY_DATA = "com.jksol.batterysaverapp.GET_BATTERY_DATA";
    /** Held by sender and receivers alike; the manifest keeps it to this app's signature. */
    public static final String PERMISSION_BATTERY_DATA = "com.calsatra.phone.optimizer.fox.permission.BATTERY_DATA";
    public static final int DEFAULT_DISCHARGE_MINUTES_PER_PERCENT = 6;
    public static final int DEFAULT_CHARGE_MINUTES_PER_PERCENT = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division: level 45 on a scale of 50 gives 90.
        int percentage = level * 100 / scale;
        boolean charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;

        String rateKey = charging ? "chargeMinutesPerPercent" : "dischargeMinutesPerPercent";
        // measure runs before the rate is read, so a rate learned from this very change is used at
        // once.
        measure(context, percentage, charging, rateKey);

        int minutesPerPercent = (Integer) Utils.getValueFromPreference(context, Integer.class, rateKey,
                charging ? DEFAULT_CHARGE_MINUTES_PER_PERCENT : DEFAULT_DISCHARGE_MINUTES_PER_PERCENT);
        // Example: discharging at 40% with 6 minutes per percent gives 240 minutes, sent as hour 4
        // and minute 0. Charging at 40% with 1 minute per percent gives 60 minutes.
        int minutes = (charging ? 100 - percentage : percentage) * minutesPerPercent;

        Intent data = new Intent(ACTION_GET_BATTERY_DATA);
        data.putExtra("BatteryPercentage", percentage);
        data.putExtra("BatteryStatus", charging ? "Charging" : "Discharging");
        data.putExtra("BatteryTimeHour", Utils.DigitPad(minutes / 60));
        data.putExtra("BatteryTimeMinute", Utils.DigitPad(minutes % 60));
        context.sendBroadcast(data, PERMISSION_BATTERY_DATA);
    }

    /**
     * On a level change in the same charging state, keeps the minutes each percent took since the
     * last change (when that is at least one), and starts the next measure from now.
     */
    private void measure(Context context, int percentage, boolean charging, String rateKey) {
        // -1 means no level is stored yet, so the first broadcast only records a starting point.
        int lastLevel = (Integer) Utils.getValueFromPreference(context, Integer.class, "lastLevel", -1);
        boolean lastCharging = (Boolean) Utils.getValueFromPreference(context, Boolean.class, "lastCharging", charging);
        // Repeated broadcasts at the same level and state change nothing, so the starting time
        // isn't reset.
        if (lastLevel == percentage && lastCharging == charging) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // A switch between charging and discharging records a new start without saving a rate,
        // since that interval mixes both states.
        if (lastLevel >= 0 && lastCharging == charging) {
            // The time is kept as a string of elapsedRealtime. A missing value defaults to now,
            // which gives zero minutes and no save.
            long lastTime = Long.parseLong((String) Utils.getValueFromPreference(context, String.class, "lastLevelTime", String.valueOf(now)));
            // Whole minutes divided by the percent change: 25 minutes over 4% gives 6. Less than a
            // minute per percent comes out 0 and is not saved.
            int minutesPerPercent = (int) ((now - lastTime) / 60000 / Math.abs(percentage - lastLevel));
            if (minutesPerPercent > 0) {
                Utils.saveToPreference(context, rateKey, minutesPerPercent);
            }
        }
        Utils.saveToPreference(context, "lastLevel", percentage);
        Utils.saveToPreference(context, "lastCharging", charging);
        Utils.saveToPreference(context, "lastLevelTime", String.valueOf(now));
    }
}
