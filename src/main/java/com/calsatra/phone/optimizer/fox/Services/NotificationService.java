/*
 * Keeps one status notification (NOTIF_ID) showing the battery's charge or discharge time,
 * refreshed from broadcasts that carry battery data. onStartCommand stores the service in the
 * static mContext, registers a screen-state receiver and the battery-data receiver, posts a
 * "Calculating Time" placeholder and returns START_STICKY. Each battery broadcast picks charging
 * or discharging text, refreshes the status notification through UpdateNotification and, when the
 * matching preference is set, posts a full-charge, low-battery or level alert under its own id. On
 * O and later the platform builder with the app channel is used, and NotificationCompat before
 * that.
 */
package com.calsatra.phone.optimizer.fox.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.calsatra.phone.optimizer.fox.Activity.BatteryOptimizingNew;
import com.calsatra.phone.optimizer.fox.Activity.DrawerActivity;
import com.calsatra.phone.optimizer.fox.R;
import com.calsatra.phone.optimizer.fox.Receivers.BatteryTimeBroadcast;
import com.calsatra.phone.optimizer.fox.Receivers.ScreenStateReceiver;
import com.calsatra.phone.optimizer.fox.Utils.OBS;
import com.calsatra.phone.optimizer.fox.Utils.Utils;

public class NotificationService extends Service {

    /**
     * Set only in onStartCommand; UpdateNotification, isNotificationVisible and all the alert
     * methods use it, so they depend on onStartCommand having run first.
     */
    private NotificationManager mNotificationManager;
    /**
     * Stays null until the first onStartCommand, so it doubles as the flag that both receivers are
     * already registered.
     */
    private ScreenStateReceiver mScreenStateReceiver = null;
    /**
     * Used both as the status notification id and as the request code of its PendingIntent, which
     * isNotificationVisible probes before Marshmallow.
     */
    private static final int NOTIF_ID = 100;
    private static final int COMPLETED_NOTIF_ID = 101;
    private static final int FULL_CHARGECOMPLETED_NOTIF_ID = 104;
    /**
     * Shared by LowBatteryNotification and BatteryPercentageNotification, so a post from either
     * replaces the other's alert.
     */
    private static final int LOW_BATTERY_OPTIMIZE_NOTIF_ID = 105;
    public static final int ONGOING_NOTIFICATION_ID = 703710;
    /**
     * Static and assigned the service itself in onStartCommand; builders, PendingIntents and
     * preference reads all go through it.
     */
    private static Context mContext;

    public static final int LAYOUT_ID = R.layout.full_charge_notification_layout;

    /**
     * Builds the status notification used below O; a tap opens DrawerActivity, and
     * setOnlyAlertOnce keeps the repeated refreshes under the same id from sounding again.
     */
    public NotificationCompat.Builder GenerateNotification(String Updatetext) {
        Intent appIntent = new Intent(mContext, DrawerActivity.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Request code NOTIF_ID with flags 0 reuses any matching PendingIntent, which is what lets
        // isNotificationVisible find it again.
        PendingIntent startAppPintent = PendingIntent.getActivity(mContext, NOTIF_ID, appIntent, 0);

        Bitmap myLogo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(OBS.getInstance().getApplicationContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(myLogo)
                .setContentIntent(startAppPintent)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(Updatetext);

        // Read on every build, so a change to the preference shows at the next refresh; an ongoing
        // notification cannot be swiped away.
        boolean fixed_notification = (boolean) Utils.getValueFromPreference(mContext, Boolean.class, "fixed_notification", false);
        if (fixed_notification) {
            notification.setOngoing(true);
        } else {
            notification.setOngoing(false);
        }

        return notification;
    }

    /**
     * Same content as GenerateNotification, but built with the platform builder bound to
     * NotificationUtils.ANDROID_CHANNEL_ID.
     */
    public Notification.Builder oreoNotification(String Updatetext) {
        Intent appIntent = new Intent(mContext, DrawerActivity.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent startAppPintent = PendingIntent.getActivity(mContext, NOTIF_ID, appIntent, 0);

        Bitmap myLogo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
        Notification.Builder notification = null;

        // The channel-bound builder exists only from O; both callers in this class reach this
        // method only when SDK_INT is O or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(mContext, NotificationUtils.ANDROID_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(myLogo)
                    .setContentIntent(startAppPintent)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(Updatetext);
        }


        boolean fixed_notification = (boolean) Utils.getValueFromPreference(mContext, Boolean.class, "fixed_notification", false);
        if (fixed_notification) {
            notification.setOngoing(true);
        } else {
            notification.setOngoing(false);
        }

        return notification;
    }

    /**
     * Receives the battery-data broadcast; the status text is "Charging" (any case) or anything
     * else, hour and minute arrive as strings.
     */
    BroadcastReceiver ReceiveBatteryDataBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String BatteryStatus = intent.getStringExtra("BatteryStatus");
            String BatteryTimeHour = intent.getStringExtra("BatteryTimeHour");
            String BatteryTimeMinute = intent.getStringExtra("BatteryTimeMinute");
            // Falls back to 1 when the extra is absent, which is below the 20% low-battery
            // threshold.
            int BatteryPercentage = intent.getIntExtra("BatteryPercentage", 1);
            if (BatteryStatus.equalsIgnoreCase("Charging")) {

                // Zero time remaining while charging counts as charge complete; otherwise the text
                // becomes, for hour "01" and minute "25", the remaining-charge label followed by
                // "01h 25m".
                if (BatteryTimeHour.equals("00") && BatteryTimeMinute.equals("00")) {
                    UpdateNotification(getResources().getString(R.string.battery_charge_completed), BatteryPercentage);
                    boolean full_charge_notification = (boolean) Utils.getValueFromPreference(mContext, Boolean.class, "full_charge_notification", false);
                    if (full_charge_notification) {
                        FullChargeNotification();
                    }

                } else {
                    UpdateNotification(getResources().getString(R.string.battery_charge_time_remaining) + " " + BatteryTimeHour + "h " + BatteryTimeMinute + "m", BatteryPercentage);
                }

                // Runs for every charging broadcast, including charge complete;
                // BatteryPercentageNotification itself keeps only multiples of 20.
                boolean battery_level_notification = (boolean) Utils.getValueFromPreference(mContext, Boolean.class, "battery_level_notification", false);
                if (battery_level_notification) {
                    BatteryPercentageNotification(BatteryPercentage, getResources().getString(R.string.battery_charge_time_remaining) + " " + BatteryTimeHour + "h " + BatteryTimeMinute + "m");
                }

            } else {
                boolean low_notification = (boolean) Utils.getValueFromPreference(mContext, Boolean.class, "low_battery_notification", false);
                if (low_notification) {
                    // Checked on each non-charging broadcast, so while the level stays at or below
                    // 20 the low-battery alert is posted again each time.
                    if (BatteryPercentage <= 20) {
                        LowBatteryNotification();
                    }
                }

                UpdateNotification(getResources().getString(R.string.battery_time_remaining) + " " + BatteryTimeHour + "h " + BatteryTimeMinute + "m", BatteryPercentage);
                boolean battery_level_notification = (boolean) Utils.getValueFromPreference(mContext, Boolean.class, "battery_level_notification", false);
                if (battery_level_notification) {
                    // Runs after LowBatteryNotification and posts under the same id, so at exactly
                    // 20% this level alert replaces the low-battery one.
                    BatteryPercentageNotification(BatteryPercentage, getResources().getString(R.string.battery_time_remaining) + " " + BatteryTimeHour + "h " + BatteryTimeMinute + "m");
                }
            }

        }
    };

    @Override
    public IBinder onBind(Intent argIntent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent argIntent, int argFlags, int startId) {
        // Set before the builders run, since they and the preference reads use the static context.
        mContext = this;
        //Register Receiver, once: a repeated or sticky restart finds them registered
        if (mScreenStateReceiver == null) {
            regScreenStateReceiver();
            regBatteryStateReceiver();
        }



        // The placeholder takes the same id that UpdateNotification later reposts, so the first
        // battery broadcast replaces it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification.Builder notification = oreoNotification("Calculating Time");
            mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIF_ID, notification.build());

        }else
        {

            NotificationCompat.Builder notification = GenerateNotification("Calculating Time");
            mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIF_ID, notification.build());

        }

        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // this method.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters the two receivers that onStartCommand registered.
        unregisterReceiver(mScreenStateReceiver);
        unregisterReceiver(ReceiveBatteryDataBroadcast);
        super.onDestroy();
    }

    /*Screen On and Off*/
    private void regScreenStateReceiver() {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        localIntentFilter.addAction(Intent.ACTION_SCREEN_ON);

        mScreenStateReceiver = new ScreenStateReceiver();
        registerReceiver(mScreenStateReceiver, localIntentFilter);
    }

    private void regBatteryStateReceiver() {
        IntentFilter Batteryfilter = new IntentFilter();
        Batteryfilter.addAction(BatteryTimeBroadcast.ACTION_GET_BATTERY_DATA);
        // Passing a broadcast permission means only senders holding
        // BatteryTimeBroadcast.PERMISSION_BATTERY_DATA reach ReceiveBatteryDataBroadcast.
        registerReceiver(ReceiveBatteryDataBroadcast, Batteryfilter, BatteryTimeBroadcast.PERMISSION_BATTERY_DATA, null);
    }

    /**
     * Fixed mode, or a status notification that is still shown, always refreshes it.
     * Otherwise it is reposted only at whole tens: 37 is skipped and 40 brings it back.
     */
    private void UpdateNotification(String Updatetext, int BatteryPercentage) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            Notification.Builder notification = oreoNotification(Updatetext);

            boolean fixed_notification = (boolean) Utils.getValueFromPreference(NotificationService.mContext, Boolean.class, "fixed_notification", false);
            if (fixed_notification) {
                mNotificationManager.notify(NOTIF_ID, notification.build());
            } else {
                if (isNotificationVisible()) {
                    mNotificationManager.notify(NOTIF_ID, notification.build());
                } else {

                    if (BatteryPercentage == 10 || BatteryPercentage == 20 || BatteryPercentage == 30 || BatteryPercentage == 40 || BatteryPercentage == 50 ||
                            BatteryPercentage == 60 || BatteryPercentage == 70 || BatteryPercentage == 80 || BatteryPercentage == 90 || BatteryPercentage == 100) {
                        mNotificationManager.notify(NOTIF_ID, notification.build());
                    }

                }
            }


        }else{
            // Same decision as the O branch above, with the compat builder.
            NotificationCompat.Builder notification = GenerateNotification(Updatetext);

            boolean fixed_notification = (boolean) Utils.getValueFromPreference(NotificationService.mContext, Boolean.class, "fixed_notification", false);
            if (fixed_notification) {
                mNotificationManager.notify(NOTIF_ID, notification.build());
            } else {
                if(isNotificationVisible()) {
                    mNotificationManager.notify(NOTIF_ID, notification.build());
                } else {

                    if (BatteryPercentage == 10 || BatteryPercentage == 20 || BatteryPercentage == 30 || BatteryPercentage == 40 || BatteryPercentage == 50 ||
                            BatteryPercentage == 60 || BatteryPercentage == 70 || BatteryPercentage == 80 || BatteryPercentage == 90 || BatteryPercentage == 100) {
                            mNotificationManager.notify(NOTIF_ID, notification.build());
                        }

                }
            }
        }

    }

    /**
     * From Marshmallow, asks whether notification NOTIF_ID is still shown. Before that it probes,
     * without creating, for a PendingIntent with request code NOTIF_ID targeting DrawerActivity,
     * which outlives a dismissed notification. Intent flags are not part of PendingIntent
     * matching, so the missing FLAG_ACTIVITY_BROUGHT_TO_FRONT still matches the builders' intent.
     */
    private boolean isNotificationVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getActiveNotifications lists only this app's notifications, so matching the id alone
            // is enough.
            for (StatusBarNotification shown : mNotificationManager.getActiveNotifications()) {
                if (shown.getId() == NOTIF_ID) {
                    return true;
                }
            }
            return false;
        }
        Intent notificationIntent = new Intent(mContext, DrawerActivity.class);
        PendingIntent test = PendingIntent.getActivity(mContext, NOTIF_ID, notificationIntent, PendingIntent.FLAG_NO_CREATE);
        return test != null;
    }


    /**
     * Posts a dismissible full-charge alert under its own id, so it sits alongside the status
     * notification without replacing it.
     */
    private void FullChargeNotification() {
        Intent appIntent = new Intent(mContext, DrawerActivity.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Request code 0 and flags 0, like BatteryPercentageNotification's intent for
        // DrawerActivity; intent flags are not part of matching, so the two share one
        // PendingIntent.
        PendingIntent startAppPintent = PendingIntent.getActivity(mContext, 0, appIntent, 0);

        RemoteViews contentViews = new RemoteViews(mContext.getPackageName(), R.layout.full_charge_notification_layout);
        contentViews.setImageViewResource(R.id.notiappicon, R.drawable.logo);
        contentViews.setImageViewResource(R.id.button, R.drawable.full_battery);

        // setOnlyAlertOnce(false) makes each repost alert again, unlike the status notification.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(OBS.getInstance().getApplicationContext(), NotificationUtils.ANDROID_CHANNEL_ID)
                .setSmallIcon(R.drawable.full_battery)
                .setContentIntent(startAppPintent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentText(getResources().getString(R.string.chargecompleted))
                .setContentTitle(getResources().getString(R.string.app_name));


        // The custom layout is used from Jelly Bean; below that the plain title and text are
        // replaced with the charge-complete and remove-charger strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = notification.setContent(contentViews);
        } else {
            notification = notification.setContentTitle(getResources().getString(R.string.chargecompleted)).setContentText(getResources().getString(R.string.removecharger));
        }
        mNotificationManager.notify(FULL_CHARGECOMPLETED_NOTIF_ID, notification.build());


    }

    /**
     * Posts a low-battery alert whose tap opens BatteryOptimizingNew instead of DrawerActivity.
     */
    private void LowBatteryNotification() {

        Intent appIntent = new Intent(mContext, BatteryOptimizingNew.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent  startAppPintent = PendingIntent.getActivity(mContext, 0, appIntent, 0);

        RemoteViews contentViews = new RemoteViews(mContext.getPackageName(), R.layout.low_notification_layout);
        contentViews.setImageViewResource(R.id.notiappicon, R.drawable.logo);
        contentViews.setImageViewResource(R.id.button, R.drawable.charger);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(OBS.getInstance().getApplicationContext(), NotificationUtils.ANDROID_CHANNEL_ID)
                .setSmallIcon(R.drawable.charger)
                .setContentIntent(startAppPintent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentText(getResources().getString(R.string.lowbattery))
                .setContentTitle(getResources().getString(R.string.app_name));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = notification.setContent(contentViews);
        } else {
            notification = notification.setContentTitle(getResources().getString(R.string.lowbattery)).setContentText(getResources().getString(R.string.connectcharge));
        }
        // Id 105, also used by BatteryPercentageNotification.
        mNotificationManager.notify(LOW_BATTERY_OPTIMIZE_NOTIF_ID, notification.build());


    }

    private void BatteryPercentageNotification(int BatteryPercentage, String battery_time) {


        // Only these five levels post anything; 35 or 55, for example, return without building.
        if (BatteryPercentage == 20 || BatteryPercentage == 40 || BatteryPercentage == 60 || BatteryPercentage == 80 || BatteryPercentage == 100) {
            Intent appIntent = new Intent(mContext, DrawerActivity.class);
            PendingIntent startAppPintent = PendingIntent.getActivity(mContext, 0, appIntent, 0);


            RemoteViews contentViews = new RemoteViews(mContext.getPackageName(), R.layout.battery_percentage_notification_layout);

            // Picks the battery image from the level; for the five levels allowed above, 20 maps
            // to battery_fifteen, 40 to battery_fifty, 60 to battery_seventyfive, and 80 and 100
            // to battery_hundread.
            ChangeBatteryPercentage(contentViews, BatteryPercentage);

            contentViews.setImageViewResource(R.id.notiappicon, R.drawable.logo);
            contentViews.setTextViewText(R.id.battery_percentage, String.valueOf(BatteryPercentage) + "%");
            contentViews.setTextViewText(R.id.battery_time, battery_time);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(OBS.getInstance().getApplicationContext(), NotificationUtils.ANDROID_CHANNEL_ID)
                    .setSmallIcon(R.drawable.logo)
                    .setContentIntent(startAppPintent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    .setContentText(battery_time)
                    .setContentTitle(getResources().getString(R.string.app_name));


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = notification.setContent(contentViews);
            } else {
                // Below Jelly Bean the title becomes the bare number, such as "60", without the
                // percent sign the custom layout shows.
                notification = notification.setContentTitle(String.valueOf(BatteryPercentage)).setContentText(battery_time);
            }
            mNotificationManager.notify(LOW_BATTERY_OPTIMIZE_NOTIF_ID, notification.build());

        }
    }

    /**
     * Maps a level onto five image bands: 0–14, 15–24, 25–49, 50–74 and 75–100; anything outside
     * 0–100 falls back to the empty-battery image.
     */
    private void ChangeBatteryPercentage(RemoteViews contentViews, int BatteryPercentage) {
        if (BatteryPercentage >= 0 && BatteryPercentage <= 14) {
            contentViews.setImageViewResource(R.id.battery_img, R.drawable.battery_zero);
        } else if (BatteryPercentage >= 15 && BatteryPercentage <= 24) {
            contentViews.setImageViewResource(R.id.battery_img, R.drawable.battery_fifteen);
        } else if (BatteryPercentage >= 25 && BatteryPercentage <= 49) {
            contentViews.setImageViewResource(R.id.battery_img, R.drawable.battery_fifty);
        } else if (BatteryPercentage >= 50 && BatteryPercentage <= 74) {
            contentViews.setImageViewResource(R.id.battery_img, R.drawable.battery_seventyfive);
        } else if (BatteryPercentage >= 75 && BatteryPercentage <= 100) {
            contentViews.setImageViewResource(R.id.battery_img, R.drawable.battery_hundread);
        } else {
            contentViews.setImageViewResource(R.id.battery_img, R.drawable.battery_zero);
        }
    }

}
