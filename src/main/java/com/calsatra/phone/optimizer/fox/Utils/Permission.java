/*
 * Wraps the two permissions the app needs: writing system settings, granted through a system
 * settings screen, and fine location, asked for through the runtime dialog. The context given to
 * the constructor is used for every call.
 */
package com.calsatra.phone.optimizer.fox.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The modify-system-settings and location permissions.
 */
public class Permission {

    /** The location request's code, which BatteryFragmentWithCache handles. */
    public static final int LOCATION_REQUEST_CODE = 106;

    private Context mContext;

    public Permission(Context context) {
        mContext = context;
    }

    public boolean getModifySystemPermissionState() {
        // Before API 23 this permission is granted at install time and Settings.System.canWrite
        // does not exist, so the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(mContext);
        }
        return true;
    }

    /** Opens the system's modify-settings screen for this package. */
    public void ModifySystemPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + mContext.getPackageName()));
        mContext.startActivity(intent);
    }

    /**
     * True when location is granted; else it asks for it, with LOCATION_REQUEST_CODE, from the
     * activity this was made with, and returns false.
     */
    public boolean AccessLocation_Permission() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The cast needs the constructor's context to be an Activity. Both fine and coarse are
        // requested though only fine is checked, and the answer comes back later to that
        // activity's permission callback.
        ActivityCompat.requestPermissions((Activity) mContext, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
        return false;
    }
}
