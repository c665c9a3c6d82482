/*
 * Robolectric tests of the battery screen's quick controls and the optimize button. Each tap must
 * change the real system state (Wi-Fi, Bluetooth, sync, Settings.System values, running processes)
 * and the icon that shows it, and without the modify-system-settings permission the taps must only
 * ask for it.
 */
package com.calsatra.phone.optimizer.fox;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.calsatra.phone.optimizer.fox.Activity.BatteryOptimizingNew;
import com.calsatra.phone.optimizer.fox.Activity.DrawerActivity;
import com.calsatra.phone.optimizer.fox.Utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static com.calsatra.phone.optimizer.fox.Host.image;
import static com.calsatra.phone.optimizer.fox.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private Host host = new Host();
    private ContentResolver settings = host.app.getContentResolver();

    /**
     * Taps the control twice and after each tap expects the state to be inverted and the icon to
     * show the new state, so the device ends as it started; on and off are the icons for the
     * enabled and disabled states.
     */
    private void tapFlips(DrawerActivity activity, int id, BooleanSupplier state, int on, int off) {
        boolean before = state.getAsBoolean();
        for (int i = 0; i < 2; i++) {
            activity.findViewById(id).performClick();
            assertEquals(!before, state.getAsBoolean());
            assertEquals(before ? off : on, image(activity, id));
            before = !before;
        }
    }

    @Test
    public void wifiBluetoothAndSyncTapsFlipTheDeviceAndTheIcon() throws Exception {
        DrawerActivity activity = host.launch();
        host.run(6);
        tapFlips(activity, R.id.wifi_control, () -> DeviceUtils.getWifiState(host.app), R.drawable.wifi_enable, R.drawable.wifi_disble);
        tapFlips(activity, R.id.bloothtooth_control, DeviceUtils::getBluetoothState, R.drawable.bluethooth_enable, R.drawable.bluethooth_disble);
        // Sync is read straight from ContentResolver rather than through DeviceUtils;
        // DeviceUtils.getSyncStatus returns the same master switch.
        tapFlips(activity, R.id.sync_control, ContentResolver::getMasterSyncAutomatically, R.drawable.sync_enable, R.drawable.sync_disble);
    }

    @Test
    public void timeoutAndBrightnessTapsStepThroughTheirValues() throws Exception {
        // Both controls start from values inside their cycles: 15 s is the timeout the sixth tap
        // returns to, and automatic mode at 26 is the brightness the sixth tap returns to.
        Settings.System.putInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 26);
        DrawerActivity activity = host.launch();
        assertEquals(R.drawable.lock_15sec, image(activity, R.id.screenlock_control));
        assertEquals(R.drawable.brightness_auto, image(activity, R.id.brightness_control));

        // Each tap steps to the next timeout in seconds, stored in milliseconds: 15 s → 30 s → 1
        // min → 2 min → 5 min → 10 min, then back to 15 s.
        int[] timeouts = {30, 60, 120, 300, 600, 15};
        int[] lockIcons = {R.drawable.lock_30sec, R.drawable.lock_1min, R.drawable.lock_2min, R.drawable.lock_5min, R.drawable.lock_10min, R.drawable.lock_15sec};
        for (int i = 0; i < timeouts.length; i++) {
            activity.findViewById(R.id.screenlock_control).performClick();
            assertEquals(timeouts[i] * 1000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT));
            assertEquals(lockIcons[i], image(activity, R.id.screenlock_control));
        }

        // The first five taps switch to manual mode with increasing levels up to 255; the sixth
        // returns to automatic mode and to level 26.
        int[] levels = {27, 65, 129, 193, 255, 26};
        int[] brightnessIcons = {R.drawable.brightness_10, R.drawable.brightness_25, R.drawable.brightness_50, R.drawable.brightness_75, R.drawable.brightness_100, R.drawable.brightness_auto};
        for (int i = 0; i < levels.length; i++) {
            activity.findViewById(R.id.brightness_control).performClick();
            assertEquals(levels[i], Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
            assertEquals(i < 5 ? Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL : Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                    Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
            assertEquals(brightnessIcons[i], image(activity, R.id.brightness_control));
        }
    }

    @Test
    public void withoutModifySystemPermissionTapsAskForItAndChangeNothing() throws Exception {
        // Denying the write-settings app op for this app's uid is what makes the app see the
        // modify-system-settings permission as missing.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, host.app.getApplicationInfo().uid, host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Settings.System.putInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 129);
        DrawerActivity activity = host.launch();
        for (int id : new int[]{R.id.screenlock_control, R.id.brightness_control, R.id.btn_optimize}) {
            activity.findViewById(id).performClick();
            // Each tap must open the same settings screen that Permission.ModifySystemPermission
            // builds, for this package.
            Intent asked = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
            assertEquals("package:" + host.app.getPackageName(), asked.getDataString());
        }
        // opened from an alert, the optimizing screen asks too, and closes
        BatteryOptimizingNew optimizing = Robolectric.buildActivity(BatteryOptimizingNew.class).setup().get();
        assertTrue(optimizing.isFinishing());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(optimizing).getNextStartedActivity().getAction());
        // The values set before launch are unchanged, so neither the taps nor the optimizing
        // screen wrote anything.
        assertEquals(30000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(129, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void optimizeStopsTheOtherRunningAppsAndSaysHowMany() throws Exception {
        ShadowActivityManager processes = shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE));
        // Two other apps and this app itself are running; only the two others should be stopped.
        processes.setProcesses(Arrays.asList(
                process("com.example.mail", 10101),
                process("com.example.game", 10102),
                process(host.app.getPackageName(), host.app.getApplicationInfo().uid)));
        DrawerActivity activity = host.launch();
        activity.findViewById(R.id.btn_optimize).performClick();
        Intent optimize = shadowOf(activity).getNextStartedActivity();
        assertEquals(BatteryOptimizingNew.class.getName(), optimize.getComponent().getClassName());

        BatteryOptimizingNew optimizing = Robolectric.buildActivity(BatteryOptimizingNew.class, optimize).setup().get();
        // The count is 2 because this app's own process is left out.
        assertEquals(host.app.getString(R.string.apps_stopped, 2), text(optimizing, R.id.optimize_result));
        // The shadow records the last package stopped, so this shows the game, listed after the
        // mail app, was stopped last.
        assertEquals("com.example.game", processes.getBackgroundPackage());
        // Optimizing also sets a 15 s timeout and manual brightness 27, the lowest step of the
        // brightness cycle.
        assertEquals(15000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(27, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    static ActivityManager.RunningAppProcessInfo process(String packageName, int uid) {
        // The constructor takes the process name, a pid of 0 and the package list; the uid has no
        // constructor argument, so it is set on the field.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(packageName, 0, new String[]{packageName});
        info.uid = uid;
        return info;
    }
}
