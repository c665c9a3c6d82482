/*
 * Hosts the main screens in one content frame behind a navigation drawer. onCreate prepares
 * notifications, starts NotificationService and fills the drawer from the drawer_items array.
 * selectItem maps positions 0 to 2 onto three fragments and any other position onto
 * SettingsActivity. Fragment choices replace the frame's content and update the checked item and
 * title. Permission results reaching the activity are passed on to every attached fragment.
 */
package com.calsatra.phone.optimizer.fox.Activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calsatra.phone.optimizer.fox.Fragments.BatteryFragmentWithCache;
import com.calsatra.phone.optimizer.fox.Fragments.ChargeFragment;
import com.calsatra.phone.optimizer.fox.Fragments.UsageFragment;
import com.calsatra.phone.optimizer.fox.R;
import com.calsatra.phone.optimizer.fox.Services.NotificationService;
import com.calsatra.phone.optimizer.fox.Services.NotificationUtils;

/**
 * The launcher: a drawer of the battery, charging and app-usage screens, and the settings.
 * On create it makes the notification channel (Android 8+) and starts NotificationService.
 */
public class DrawerActivity extends FragmentActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private String[] mDrawerItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        // NotificationUtils is only built on Android 8 (API 26) and later, where posted
        // notifications need a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationUtils(this);
        }
        startService(new Intent(this, NotificationService.class));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerItems = getResources().getStringArray(R.array.drawer_items);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mDrawerItems));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // On a recreate, such as after rotation, the fragment manager restores the shown fragment
        // itself. Selecting item 0 again would replace the user's choice.
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    private void selectItem(int position) {
        // The drawer closes for every choice, including the one that opens settings.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new BatteryFragmentWithCache();
                break;
            case 1:
                fragment = new ChargeFragment();
                break;
            case 2:
                fragment = new UsageFragment();
                break;
            // Any position past 2 opens SettingsActivity on top and returns early. The current
            // fragment, checked item and title stay as they were.
            default:
                startActivity(new Intent(this, SettingsActivity.class));
                return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        mDrawerList.setItemChecked(position, true);
        // The title is taken from the same array as the drawer rows, so the array's order must
        // stay in step with the switch above.
        setTitle(mDrawerItems[position]);
    }

    /**
     * Permission requests are made from this activity (request code 106 for the weather's
     * location), so their results are handed on to the fragments.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every attached fragment receives every result, so each must check requestCode itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
