/*
 * Runs its whole job inside onCreate, each time the screen opens. It first asks Permission whether
 * system settings may be changed; if not, it hands off to that request and closes without changing
 * anything. With the permission, stopBackgroundApps asks ActivityManager to kill the background
 * processes of every other running package once. Two DeviceUtils calls then write the timeout and
 * brightness settings. The count of distinct packages goes into the result text.
 */
package com.calsatra.phone.optimizer.fox.Activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.calsatra.phone.optimizer.fox.R;
import com.calsatra.phone.optimizer.fox.Utils.DeviceUtils;
import com.calsatra.phone.optimizer.fox.Utils.Permission;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Optimizes as it opens: stops the background processes of the other running apps, sets the
 * shortest screen timeout and the lowest manual brightness step, then shows how many apps it
 * stopped. Without the modify-system permission it asks for that instead.
 */
public class BatteryOptimizingNew extends Activity {

    public static final int SHORTEST_SCREEN_TIMEOUT = 15000;
    public static final int LOWEST_BRIGHTNESS = 27;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Permission permission = new Permission(this);
        if (!permission.getModifySystemPermissionState()) {
            permission.ModifySystemPermission();
            // finish comes before setContentView, so on this path no layout is shown and no
            // setting or process is touched.
            finish();
            return;
        }
        setContentView(R.layout.battery_optimizing);

        int stopped = stopBackgroundApps();
        DeviceUtils.setScreenTimeOut(getContentResolver(), SHORTEST_SCREEN_TIMEOUT);
        // The brightness step is written together with manual mode, so an automatic brightness
        // setting is replaced.
        DeviceUtils.setScreenBrightness(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, LOWEST_BRIGHTNESS);

        ((TextView) findViewById(R.id.optimize_result)).setText(getString(R.string.apps_stopped, stopped));
    }

    private int stopBackgroundApps() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        Set<String> stopped = new HashSet<String>();
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null; then nothing is stopped and the count shown is
        // zero.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                for (String packageName : process.pkgList) {
                    // Skips this app's own package. The set's add returns false for a package
                    // already met in another process, so each package is killed and counted once.
                    if (!packageName.equals(getPackageName()) && stopped.add(packageName)) {
                        activityManager.killBackgroundProcesses(packageName);
                    }
                }
            }
        }
        // Counts packages, not processes: two processes that list the same package give 1.
        return stopped.size();
    }
}
