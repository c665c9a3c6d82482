/*
 * Posts one battery-optimize alert, a tap on which opens BatteryOptimizingNew, when started with
 * the action "OptimizeBattery" in any case, and otherwise does nothing. onStartCommand sets the
 * context and notification manager before OptimizeBatteryNotification, which uses both, is called.
 */
package com.calsatra.phone.optimizer.fox.Services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.calsatra.phone.optimizer.fox.Activity.BatteryOptimizingNew;
import com.calsatra.phone.optimizer.fox.R;
import com.calsatra.phone.optimizer.fox.Utils.OBS;

public class OptimizeNotification extends Service {


    /**
     * Distinct from the ids in NotificationService, so this alert never replaces those
     * notifications.
     */
    private static final int BATTERY_OPTIMIZE_NOTIF_ID = 103;
    private Context mContext;
    private NotificationManager mNotificationManager;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void OptimizeBatteryNotification() {
        Intent appIntent = new Intent(mContext, BatteryOptimizingNew.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent startAppPintent = PendingIntent.getActivity(mContext, 0, appIntent, 0);

        RemoteViews contentViews = new RemoteViews(mContext.getPackageName(), R.layout.optimize_notification_layout);
        contentViews.setImageViewResource(R.id.notiappicon, R.drawable.logo);
        // Colours the issue text in the custom layout with the danger colour resolved from
        // resources.
        contentViews.setTextColor(R.id.BattryIssue, ContextCompat.getColor(mContext, R.color.danger));


        NotificationCompat.Builder notification = new NotificationCompat.Builder(OBS.getInstance().getApplicationContext(), NotificationUtils.ANDROID_CHANNEL_ID)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(startAppPintent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentText(getResources().getString(R.string.optimizebattery))
                .setContentTitle(getResources().getString(R.string.app_name));

        // Custom layout from Jelly Bean; below it the title and text switch to the optimize and
        // battery-issue strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = notification.setContent(contentViews);
        } else {
            notification = notification.setContentTitle(getResources().getString(R.string.optimizebattery)).setContentText(getResources().getString(R.string.batteryissue));
        }
        mNotificationManager.notify(BATTERY_OPTIMIZE_NOTIF_ID, notification.build());


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mContext = this;
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Any exception, including a null intent or action, is swallowed, so such a start posts
        // nothing and still returns normally.
        try {
            if (intent.getAction().equalsIgnoreCase("OptimizeBattery")) {
                OptimizeBatteryNotification();
            }
        } catch (Exception e) {}

        // Returns the base Service's start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private int getNotificationIcon() {
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // From Lollipop the small icon is trans_logo, before that ic_logo.
        return isLollipop ? R.drawable.trans_logo : R.drawable.ic_logo;
    }

}
