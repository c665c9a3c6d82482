/*
 * Robolectric checks of the drawer activity's navigation and of the promoted-apps row, driven
 * through the shared Host helper. Each test launches the activity, runs the main looper for a set
 * number of seconds so delayed work happens, then inspects the views and the activities it asked
 * to start.
 */
package com.calsatra.phone.optimizer.fox;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.phone.optimizer.fox.Activity.DrawerActivity;
import com.calsatra.phone.optimizer.fox.Activity.SettingsActivity;
import com.calsatra.phone.optimizer.fox.Fragments.BatteryFragmentWithCache;
import com.calsatra.phone.optimizer.fox.Fragments.ChargeFragment;
import com.calsatra.phone.optimizer.fox.Fragments.UsageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private Host host = new Host();

    /**
     * The fragment currently placed in content_frame, which is where the drawer swaps screens.
     */
    private Fragment shown(DrawerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void startsOnTheBatteryScreenAndTheDrawerMovesBetweenScreens() throws Exception {
        DrawerActivity activity = host.launch();
        host.run(6);
        assertTrue(shown(activity) instanceof BatteryFragmentWithCache);
        int[] views = {R.id.scrollView_battry, R.id.btn_optimize, R.id.weather_loading_layout, R.id.weather_permission_layout,
                R.id.weather_layout, R.id.weather_icon, R.id.weather_temp, R.id.weather_desc, R.id.va_junk, R.id.tv_junk_2,
                R.id.junk_file_layout, R.id.wifi_control, R.id.bloothtooth_control, R.id.sync_control, R.id.screenlock_control,
                R.id.brightness_control, R.id.battery_img, R.id.battery_perc, R.id.battery_timing, R.id.battery_status,
                R.id.advertize_recyclerview};
        for (int id : views) {
            // The resource name is the failure message, so a missing view is reported by its id
            // name.
            assertNotNull(activity.getResources().getResourceName(id), activity.findViewById(id));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Drawer rows are tapped by position, with the same value as id: 1 is the charge screen, 2
        // usage, 3 settings.
        drawer.performItemClick(null, 1, 1);
        host.run(1);
        assertTrue(shown(activity) instanceof ChargeFragment);
        drawer.performItemClick(null, 2, 2);
        host.run(1);
        assertTrue(shown(activity) instanceof UsageFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        drawer.performItemClick(null, 3, 3);
        // Settings is a separate activity rather than a fragment, so no looper run is needed; the
        // start is recorded at once.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void promotedRowShowsEightAppsAndATapOpensTheStorePage() throws Exception {
        DrawerActivity activity = host.launch();
        RecyclerView row = (RecyclerView) activity.findViewById(R.id.advertize_recyclerview);
        assertEquals(8, row.getAdapter().getItemCount());
        // Scrolling first makes the RecyclerView lay out a holder for position 2, which
        // findViewHolderForAdapterPosition needs.
        row.scrollToPosition(2);
        host.run(1);
        View item = row.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Bahubali Jump", ((TextView) item.findViewById(R.id.app_name)).getText().toString());
        item.findViewById(R.id.ads_click).performClick();
        // The tap must open the store page for the third promoted app's package with a plain view
        // intent.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.astha.bahubali.jump", store.getDataString());
    }
}
