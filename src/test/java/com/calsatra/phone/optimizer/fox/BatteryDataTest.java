/*
 * Robolectric tests of how battery changes flow into the battery and charge screens and into the
 * notifications the app posts, by id: 100 carries the status text, 103 the optimize reminder, 104
 * the full-charge alert and 105 the level alerts. host.battery sets the device battery, and the
 * posted notifications are read from the shadow NotificationManager.
 */
package com.calsatra.phone.optimizer.fox;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.calsatra.phone.optimizer.fox.Activity.BatteryOptimizingNew;
import com.calsatra.phone.optimizer.fox.Activity.DrawerActivity;
import com.calsatra.phone.optimizer.fox.Activity.SettingsActivity;
import com.calsatra.phone.optimizer.fox.Receivers.BatteryTimeBroadcast;
import com.calsatra.phone.optimizer.fox.Services.NotificationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import static com.calsatra.phone.optimizer.fox.Host.image;
import static com.calsatra.phone.optimizer.fox.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryDataTest {

    private Host host = new Host();
    private NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * The text of the status notification; it throws NullPointerException when 100 is not posted.
     */
    private String statusText() {
        return notifications.getNotification(100).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void batteryScreensAndStatusNotificationFollowTheBattery() throws Exception {
        DrawerActivity activity = host.launch();
        host.battery(45, false);
        // the receivers register after 5 s, the battery alarm fires after 10 s, the count runs 3 s
        host.run(14);
        assertEquals("45%", text(activity, R.id.battery_perc));
        assertEquals(R.drawable.battery_fifty, image(activity, R.id.battery_img));
        assertEquals(host.app.getString(R.string.battery_time_remaining), text(activity, R.id.battery_status));
        // With nothing measured yet, 45 % giving 04h 30m here and 20 % giving 02h 00m below fix a
        // default of 6 minutes a percent (45 × 6 = 270 minutes).
        assertEquals("04h : 30m", text(activity, R.id.battery_timing));
        assertEquals(host.app.getString(R.string.battery_time_remaining) + " 04h 30m", statusText());
        // The channel is looked up by the notification's channel id, so this also proves the
        // channel was created.
        assertEquals(NotificationUtils.ANDROID_CHANNEL_ID, manager.getNotificationChannel(notifications.getNotification(100).getChannelId()).getId());
        // another installed app's broadcast of the same action, with no extras, reaches no receiver
        host.install("com.example.other", "Other", 10200);
        // Sent through the other package's context, so the broadcast comes from that app and not
        // from this one.
        host.app.createPackageContext("com.example.other", 0).sendBroadcast(new Intent(BatteryTimeBroadcast.ACTION_GET_BATTERY_DATA));
        host.run(0);
        // The text is unchanged, so the foreign broadcast altered no battery data.
        assertEquals(host.app.getString(R.string.battery_time_remaining) + " 04h 30m", statusText());

        host.battery(20, false);
        host.run(4);
        assertEquals("20%", text(activity, R.id.battery_perc));
        assertEquals("02h : 00m", text(activity, R.id.battery_timing));
        assertEquals(host.app.getString(R.string.battery_time_remaining) + " 02h 00m", statusText());
        // dismissed by the user, it comes back only at a whole ten
        manager.cancel(100);
        host.battery(19, false);
        assertNull(notifications.getNotification(100));

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 1, 1);
        host.run(1);
        // On the charge screen a full, plugged battery shows the completed step image and zero
        // time left.
        host.battery(100, true);
        assertEquals("100%", text(activity, R.id.battery_perc));
        assertEquals(R.drawable.battery_hundread, image(activity, R.id.battery_img));
        assertEquals(R.drawable.step_3_completed, image(activity, R.id.battery_level_img));
        assertEquals(host.app.getString(R.string.battery_charge_time_remaining), text(activity, R.id.battery_status));
        assertEquals("00h : 00m", text(activity, R.id.battery_timing));
        assertEquals(host.app.getString(R.string.battery_charge_completed), statusText());
    }

    @Test
    public void eachSettingsSwitchPostsItsAlert() throws Exception {
        host.launch();
        host.run(11);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Index 0 is a null placeholder meaning every switch off; the inner loop starts at 1 so it
        // is never used as a preference key, and each later round turns on only switches[i].
        String[] switches = {null, "low_battery_notification", "battery_level_notification", "full_charge_notification", "fixed_notification"};
        // layouts of notification 105 at 20 % unplugged and at 100 % plugged in, whether 104 (full charge)
        // is posted, and whether the status notification is ongoing
        int[][] expected = {
                {0, 0, 0, 0},
                {R.layout.low_notification_layout, 0, 0, 0},
                {R.layout.battery_percentage_notification_layout, R.layout.battery_percentage_notification_layout, 0, 0},
                {0, 0, 1, 0},
                {0, 0, 0, 1}};
        for (int i = 0; i < switches.length; i++) {
            for (int j = 1; j < switches.length; j++) {
                ((SwitchPreference) settings.findPreference(switches[j])).setChecked(i == j);
            }
            host.battery(20, false);
            // The switch name is the failure message; in round 0 it prints as null.
            assertEquals(switches[i], expected[i][0], layoutOf(105));
            // Cleared between the two battery states so a notification from 20 % cannot be
            // mistaken for one posted at 100 %.
            manager.cancelAll();
            host.battery(100, true);
            assertEquals(switches[i], expected[i][1], layoutOf(105));
            assertEquals(switches[i], expected[i][2], notifications.getNotification(104) == null ? 0 : 1);
            // Only fixed_notification makes the status notification ongoing, which the flag bit
            // shows.
            assertEquals(switches[i], expected[i][3], (notifications.getNotification(100).flags & Notification.FLAG_ONGOING_EVENT) == 0 ? 0 : 1);
            manager.cancelAll();
        }
    }

    private int layoutOf(int id) {
        Notification notification = notifications.getNotification(id);
        // 0 stands for no notification; a posted one must carry a contentView or this throws, and
        // its layout id is what gets compared.
        return notification == null ? 0 : notification.contentView.getLayoutId();
    }

    @Test
    public void screenOnPostsTheOptimizeReminderThatOpensOptimizing() throws Exception {
        host.launch();
        assertNull(notifications.getNotification(103));
        // Nothing is posted at launch; the reminder appears only after this screen-on broadcast is
        // delivered.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.run(0);
        assertEquals(NotificationUtils.ANDROID_CHANNEL_ID, notifications.getNotification(103).getChannelId());
        // Sending the content PendingIntent must start the optimizing activity, which shows up as
        // the app's next started activity.
        notifications.getNotification(103).contentIntent.send();
        assertEquals(BatteryOptimizingNew.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remainingTimeComesFromTheMeasuredMinutesPerPercent() throws Exception {
        host.launch();
        host.battery(50, false);
        host.run(11);
        // 10 minutes for one percent: 49 % left last 490 minutes
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        host.battery(49, false);
        assertEquals(host.app.getString(R.string.battery_time_remaining) + " 08h 10m", statusText());
        // charging has its own measure, with its default until one is made: 1 minute a percent
        host.battery(49, true);
        // Plugged in, the time counts up to full: (100 − 49) × 1 minute = 51 minutes.
        assertEquals(host.app.getString(R.string.battery_charge_time_remaining) + " 00h 51m", statusText());
    }
}
