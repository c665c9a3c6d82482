package com.calsatra.phone.optimizer.fox.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

/**
 * Creating an instance registers the low-importance channel that the Oreo status notification
 * posts to. Constructing it requires API 26+.
 */
public class NotificationUtils extends ContextWrapper {

    public static final String ANDROID_CHANNEL_ID = "com.Internet.Speed4g.Fast.monitor.internet.ANDROID";
    public static final String ANDROID_CHANNEL_NAME = "INTERNET_ANDROID_CHANNEL";

    private NotificationManager mManager;

    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationUtils(Context base) {
        super(base);
        createChannels();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannels() {

        // create android channel
        NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel.enableVibration(false);
        // Sets the notification light color for notifications posted to this channel
        androidChannel.setLightColor(Color.GREEN);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        androidChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

        androidChannel.setShowBadge(false);

        // No sound and no vibration, so the frequent status updates stay silent.
        androidChannel.setSound(null, null);
        androidChannel.setBypassDnd(true);
        androidChannel.setImportance(NotificationManager.IMPORTANCE_LOW);


        getManager().createNotificationChannel(androidChannel);

    }

    /**
     * Looked up once and cached for later calls.
     */
    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }
}
