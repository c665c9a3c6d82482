/*
 * Pairs one BatteryTimeBroadcast instance with the service's lifetime: onCreate creates and
 * registers it, and onDestroy unregisters that same instance, so the receiver is never left
 * registered after the service is gone.
 */
package com.calsatra.phone.optimizer.fox.Services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.calsatra.phone.optimizer.fox.Receivers.BatteryTimeBroadcast;

/**
 * Started by the battery screen's alarm. While it runs, a BatteryTimeBroadcast is registered for
 * the sticky ACTION_BATTERY_CHANGED, so the first battery data goes out at once.
 */
public class BatteryTrack extends Service {

    private BatteryTimeBroadcast batteryTimeBroadcast;

    @Override
    public void onCreate() {
        super.onCreate();
        batteryTimeBroadcast = new BatteryTimeBroadcast();
        registerReceiver(batteryTimeBroadcast, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start intents carry nothing this service reads, so a restart by the system after it is
        // killed, which passes a null intent, needs no handling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryTimeBroadcast);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
