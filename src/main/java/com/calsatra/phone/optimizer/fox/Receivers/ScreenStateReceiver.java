/*
 * Starts OptimizeNotification as a service with the action "OptimizeBattery" each time the screen
 * comes on, and ignores every other action.
 */
package com.calsatra.phone.optimizer.fox.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsatra.phone.optimizer.fox.Services.OptimizeNotification;

/**
 * Registered by NotificationService for screen on and off: each time the screen comes on it has
 * OptimizeNotification post the "optimize battery" reminder.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Screen-off broadcasts reach this receiver too and are dropped here.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Intent optimize = new Intent(context, OptimizeNotification.class);
            optimize.setAction("OptimizeBattery");
            context.startService(optimize);
        }
    }
}
