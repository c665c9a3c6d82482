/*
 * Thin static wrappers over WifiManager, BluetoothAdapter, ContentResolver's master sync and
 * Settings.System; each read returns the current system value and each write goes straight to the
 * system, with no state kept here.
 */
package com.calsatra.phone.optimizer.fox.Utils;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * Reads and sets the device's Wi-Fi, Bluetooth, master sync, screen timeout and brightness.
 */
public class DeviceUtils {

    public static boolean getWifiState(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }

    public static void turnOnWifi(Context context, boolean enable) {
        getWifiManager(context).setWifiEnabled(enable);
    }

    /**
     * Looked up on the application context rather than the one passed in, so an activity passed in
     * is not held by the manager.
     */
    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** False too on a device with no Bluetooth. */
    public static boolean getBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void turnOnBluetooth(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            // No adapter means no Bluetooth hardware, so both enable and disable quietly do
            // nothing.
            return;
        }
        if (enable) {
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    public static boolean getSyncStatus(Context context) {
        return ContentResolver.getMasterSyncAutomatically();
    }

    public static void setSync(Context context, boolean enable) {
        ContentResolver.setMasterSyncAutomatically(enable);
    }

    /** 0 when the system holds no timeout. */
    public static int getScreenTimeoutInMillis() {
        // Goes through OBS.getInstance(), so it only works once the application's onCreate has set
        // the instance.
        return Settings.System.getInt(OBS.getInstance().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }

    public static void setScreenTimeOut(ContentResolver contentResolver, int millis) {
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, millis);
    }

    /** The stored brightness value, 0 to 255, whatever the mode. */
    public static int getScreenBrightness() {
        return Settings.System.getInt(OBS.getInstance().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    public static void setScreenBrightness(ContentResolver contentResolver, int mode, int value) {
        // Mode is written before the level, and both writes need the modify-system-settings
        // permission that Permission.getModifySystemPermissionState checks; for example
        // SCREEN_BRIGHTNESS_MODE_MANUAL with 129 leaves the screen at about half of 255.
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, value);
    }
}
