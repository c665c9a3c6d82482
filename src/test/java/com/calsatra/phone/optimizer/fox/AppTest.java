package com.calsatra.phone.optimizer.fox;

import android.view.View;

import com.calsatra.phone.optimizer.fox.Activity.DrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsOnTheBatteryScreen() throws Exception {
        Host host = new Host();
        DrawerActivity activity = host.launch();
        host.run(12);
        View adView = activity.findViewById(R.id.adView);
        assertEquals(View.GONE, adView.getVisibility());
        assertTrue(activity.findViewById(R.id.battery_perc) != null);
    }
}
