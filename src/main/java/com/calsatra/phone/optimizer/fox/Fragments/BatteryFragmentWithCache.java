/*
 * Runs a battery dashboard screen: it shows charge level and remaining time, one-tap toggles for
 * Wi-Fi, Bluetooth, sync, screen timeout and brightness, a weather card from the device location,
 * a cache-size readout and a row of promoted apps under a banner ad. onCreateView builds the views
 * and opens a blocking progress dialog. onResume binds the cleaner service, whose connection shows
 * the cache size, closes that dialog and starts a scan reported back through the listener methods.
 * Five seconds after attach, one receiver is registered for battery data and Wi-Fi and Bluetooth
 * changes, and the toggles re-register the battery receiver to refresh the figures.
 */
package com.calsatra.phone.optimizer.fox.Fragments;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.BidiFormatter;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.calsatra.phone.optimizer.fox.Activity.BatteryOptimizingNew;
import com.calsatra.phone.optimizer.fox.Activity.CacheCleanerNewActivity;
import com.calsatra.phone.optimizer.fox.CacheCleaner.model.AppsListItem;
import com.calsatra.phone.optimizer.fox.CacheCleaner.model.CleanerService;
import com.calsatra.phone.optimizer.fox.R;
import com.calsatra.phone.optimizer.fox.Receivers.BatteryTimeBroadcast;
import com.calsatra.phone.optimizer.fox.Services.BatteryTrack;
import com.calsatra.phone.optimizer.fox.Utils.DeviceUtils;
import com.calsatra.phone.optimizer.fox.Utils.MyLocation;
import com.calsatra.phone.optimizer.fox.Utils.Permission;
import com.calsatra.phone.optimizer.fox.Utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as the click listener for the junk card and the five control icons, routing by view id in
 * onclickbtn, and as the cleaner service's action listener for scan and clean callbacks.
 */
@SuppressLint("ValidFragment")
public class BatteryFragmentWithCache extends Fragment implements View.OnClickListener, CleanerService.OnActionListener {

    /**
     * The weather card has three panels, and each code path shows exactly one of them: loading,
     * the result, or the prompt that asks for location access.
     */
    private LinearLayout weather_layout, weather_permission_layout, weather_loading_layout;
    private ImageView weather_icon;
    private TextView weather_temp, weather_desc;
    /**
     * Switches the junk card between child views; the scan and clean callbacks all display child
     * 1.
     */
    private ViewAnimator va_junk;
    private TextView noOfTotalJunkTextView;
    private RelativeLayout junk_file_layout;
    /**
     * Each control icon reflects the device setting it toggles; getInitControlState, the receiver
     * and onclickbtn repaint them.
     */
    private ImageView wifi_control, bloothtooth_control, sync_control, screenlock_control, brightness_control;
    private ImageView battery_img;
    private TextView battery_perc, battery_timing, battery_status;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null until the first
     * bind completes, and updateStorageUsage treats null as a size of 0.
     */
    private CleanerService mCleanerService;
    private Context mContext;
    private String mCleanOnAppStartupKey;
    private RelativeLayout btn_optimize;

    /**
     * Receives the sticky battery-changed intent each time CallBatteryBroadcast registers it;
     * onDetach unregisters it.
     */
    private BatteryTimeBroadcast batteryTimeBroadcast;
    /**
     * Last read toggle states; onclickbtn rereads them from the device before each toggle rather
     * than relying on these.
     */
    private boolean wifistate, bloothtoothstate, syncstate;

    /**
     * cachevalue is set to 1 on each storage update; cache keeps the first non-zero cache size
     * that updateStorageUsage sees.
     */
    private int cachevalue;
    private Permission permission;
    /**
     * Non-cancelable dialog shown in onCreateView and dismissed only by updateStorageUsage(long),
     * so it stays up until the cleaner service connects and reports a size.
     */
    ProgressDialog progressDialog;
    ScrollView scrollView_battry;
    RecyclerView advertize_recyclerview;
    long cache;

    /**
     * One receiver handles three actions because onAttach registers it with three filters; the
     * action checks are independent ifs, so each intent is tested against all three.
     */
    BroadcastReceiver ReceiveBatteryDataBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Custom battery data arrives with string extras for status, hours and minutes; on the
            // discharging path the hour and minute strings must parse as integers, or parseInt
            // throws inside onReceive.
            if (action.equals(BatteryTimeBroadcast.ACTION_GET_BATTERY_DATA)) {
                String BatteryStatus = intent.getStringExtra("BatteryStatus");
                String BatteryTimeHour = intent.getStringExtra("BatteryTimeHour");
                String BatteryTimeMinute = intent.getStringExtra("BatteryTimeMinute");

                // A missing percentage extra defaults to 1, which ChangeBatteryPercentage draws
                // with the lowest non-empty icon.
                int BatteryPercentage = intent.getIntExtra("BatteryPercentage", 1);

                ChangeBatteryPercentage(BatteryPercentage);

                // While charging, the time-to-full text is shown at once, without animation and
                // without touching the saved lastHour and lastMin, so the next discharging update
                // still animates from the last discharging figure.
                if (BatteryStatus.equalsIgnoreCase("Charging")) {

                    battery_status.setText(getResources().getString(R.string.battery_charge_time_remaining));
                    battery_timing.setText(BatteryTimeHour + "h : " + BatteryTimeMinute + "m");


                } else {

                    battery_status.setText(context.getResources().getString(R.string.battery_time_remaining));

                    // The previously shown remaining time comes from preferences and defaults to
                    // 0, so the first discharging update counts up from 0h 0m; for a saved 2h 10m
                    // and a new 1h 45m, hours fall from 2 to 1 while minutes rise from 10 to 45.
                    int oldHour = (Integer) Utils.getValueFromPreference(context, Integer.class, "lastHour", 0);
                    int oldMinute = (Integer) Utils.getValueFromPreference(context, Integer.class, "lastMin", 0);


                    startCountAnimation(oldHour, Integer.parseInt(BatteryTimeHour),
                            oldMinute, Integer.parseInt(BatteryTimeMinute), battery_timing);


                    // Saved after the animation starts, so the next update animates from this
                    // value instead of the one before it.
                    Utils.saveToPreference(context, "lastHour", Integer.parseInt(BatteryTimeHour));
                    Utils.saveToPreference(context, "lastMin", Integer.parseInt(BatteryTimeMinute));

                }


            }

            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // EXTRA_WIFI_STATE defaults to -1 when absent; only the enabled state shows the on
                // icon, while enabling, disabling, unknown and -1 all show the off icon and store
                // false.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
                    wifi_control.setImageResource(R.drawable.wifi_enable);
                    Utils.saveToPreference(context, "wifi", true);
                } else {

                    wifi_control.setImageResource(R.drawable.wifi_disble);
                    Utils.saveToPreference(context, "wifi", false);
                }
                // Re-registering the battery receiver makes it receive the current battery intent
                // again, refreshing the estimate after the radio change.
                CallBatteryBroadcast();
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Only the settled OFF and ON states change the icon and preference; turning-on,
                // turning-off and ERROR leave both as they were, but the battery refresh still
                // runs.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:

                        bloothtooth_control.setImageResource(R.drawable.bluethooth_disble);
                        Utils.saveToPreference(context, "bluetooth", false);

                        break;

                    case BluetoothAdapter.STATE_ON:

                        bloothtooth_control.setImageResource(R.drawable.bluethooth_enable);
                        Utils.saveToPreference(context, "bluetooth", true);

                        break;
                }
                CallBatteryBroadcast();
            }

        }
    };

    /**
     * Shows the percentage and picks an icon by range. The ranges share their edges and the
     * earlier branch wins: 20 takes the first icon, 40 the second and 80 the fourth. Values below
     * 0 or above 100 fall through to the empty icon.
     */
    private void ChangeBatteryPercentage(int BatteryPercentage) {

        battery_perc.setText(String.valueOf(BatteryPercentage) + "%");

        if (BatteryPercentage >= 0 && BatteryPercentage <= 20) {
            battery_img.setImageResource(R.drawable.battery_fifteen);

        } else if (BatteryPercentage >= 20 && BatteryPercentage <= 40) {

            battery_img.setImageResource(R.drawable.battery_twentyfive);

        } else if (BatteryPercentage >= 40 && BatteryPercentage <= 60) {

            battery_img.setImageResource(R.drawable.battery_fifty);

        } else if (BatteryPercentage >= 60 && BatteryPercentage <= 80) {
            battery_img.setImageResource(R.drawable.battery_seventyfive);

        } else if (BatteryPercentage >= 80 && BatteryPercentage <= 100) {

            battery_img.setImageResource(R.drawable.battery_hundread);
        } else {
            battery_img.setImageResource(R.drawable.battery_zero);
        }


    }

    /**
     * getCaches binds this connection on every resume and onPause unbinds it on every pause, so
     * each return to the screen reconnects and triggers a fresh scan.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its IBinder can be
            // cast to a concrete class and accessed directly.
            mCleanerService = ((CleanerService.CleanerServiceBinder) service).getService();

            // Register ourself as a OnActionListener to receive callbacks from the cleaner service
            mCleanerService.setOnActionListener(BatteryFragmentWithCache.this);

            // Update the storage usage indicator
            updateStorageUsage();

            // Launch the scan
            mCleanerService.scanCache();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been
            // unexpectedly disconnected.
            mCleanerService.setOnActionListener(null);
            mCleanerService = null;
        }
    };

    private TextView backgroudApps;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCleanOnAppStartupKey = getString(R.string.clean_on_app_startup_key);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host activity as the context; onCreateView reassigns it from getActivity, and
        // the delayed runnable, the receivers and the controls all use this field.
        mContext = activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.battery_fragment, container, false);
        mContext = getActivity();

        // Initializes the mobile ads library with the banner id string before the banner request
        // is made.
        MobileAds.initialize(mContext, getString(R.string.banner_id));
        final AdView adView = (AdView) v.findViewById(R.id.adView);
        // The banner stays hidden until onAdLoaded fires, so a load that never succeeds takes up
        // no space in the layout.
        adView.setVisibility(View.GONE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);

        // Shown before the views are wired and closed from updateStorageUsage(long) once the
        // cleaner service reports; the service binds only in onResume, so the dialog covers the
        // screen at least until then.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Working on it.");
        progressDialog.setTitle("Please wait !");
        progressDialog.setCancelable(false);
        progressDialog.show();


        // Permission wraps the checks and requests for modifying system settings and for location
        // access that the controls and the weather card use.
        permission = new Permission(mContext);

        //init field method 
        InitField(v);

        // Needs InitField to have looked up the control ImageViews first; it runs again from the
        // delayed runnable in onAttach.
        getInitControlState();

        //Weather Permission and desable
        WeatherDataInit();

        return v;
    }

    /**
     * Looks up every view and wires its listener, fills the promoted-app list, and schedules a
     * one-shot alarm that starts the BatteryTrack service ten seconds from now.
     */
    public void InitField(View v) {

        scrollView_battry = (ScrollView) v.findViewById(R.id.scrollView_battry);

        // Posted so the scroll runs after the first layout pass, when the content height is known.
        scrollView_battry.post(new Runnable() {
            @Override
            public void run() {
                scrollView_battry.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        btn_optimize = (RelativeLayout) v.findViewById(R.id.btn_optimize);

        btn_optimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The optimizer screen needs permission to modify system settings; without it the
                // tap only asks for that permission, and the user must tap again after granting
                // it.
                if (permission.getModifySystemPermissionState()) {

                    Intent intent = new Intent(mContext, BatteryOptimizingNew.class);
                    startActivity(intent);

                } else {
                    permission.ModifySystemPermission();
                }


            }
        });


        weather_loading_layout = (LinearLayout) v.findViewById(R.id.weather_loading_layout);
        weather_permission_layout = (LinearLayout) v.findViewById(R.id.weather_permission_layout);
        weather_layout = (LinearLayout) v.findViewById(R.id.weather_layout);
        weather_icon = (ImageView) v.findViewById(R.id.weather_icon);
        weather_temp = (TextView) v.findViewById(R.id.weather_temp);
        weather_desc = (TextView) v.findViewById(R.id.weather_desc);

        va_junk = (ViewAnimator) v.findViewById(R.id.va_junk);


        noOfTotalJunkTextView = (TextView) v.findViewById(R.id.tv_junk_2);

        junk_file_layout = (RelativeLayout) v.findViewById(R.id.junk_file_layout);
        junk_file_layout.setOnClickListener(this);

        wifi_control = (ImageView) v.findViewById(R.id.wifi_control);
        bloothtooth_control = (ImageView) v.findViewById(R.id.bloothtooth_control);
        sync_control = (ImageView) v.findViewById(R.id.sync_control);
        screenlock_control = (ImageView) v.findViewById(R.id.screenlock_control);
        brightness_control = (ImageView) v.findViewById(R.id.brightness_control);

        wifi_control.setOnClickListener(this);
        bloothtooth_control.setOnClickListener(this);
        sync_control.setOnClickListener(this);
        screenlock_control.setOnClickListener(this);
        brightness_control.setOnClickListener(this);


        battery_img = (ImageView) v.findViewById(R.id.battery_img);


        battery_perc = (TextView) v.findViewById(R.id.battery_perc);
        battery_timing = (TextView) v.findViewById(R.id.battery_timing);
        battery_status = (TextView) v.findViewById(R.id.battery_status);
        // A new instance each time the view is created, shared by CallBatteryBroadcast for
        // registration and by onDetach for unregistration.
        batteryTimeBroadcast = new BatteryTimeBroadcast();

        // Tapping the status text forces a battery refresh.
        battery_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallBatteryBroadcast();
            }
        });


        advertize_recyclerview = (RecyclerView) v.findViewById(R.id.advertize_recyclerview);
        // Lays the promoted apps out in a single horizontal, non-reversed row.
        advertize_recyclerview.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        adsData();

        //Battery time track 

        Intent myIntent = new Intent(mContext, BatteryTrack.class);
        // With request code 0 and flags 0, building this again with an equal intent returns the
        // same PendingIntent, so a new set replaces the pending alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Ten seconds past the current wall-clock time; RTC_WAKEUP wakes the device if it is
        // asleep at that moment.
        calendar.add(Calendar.SECOND, 10);

        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

    }


    /**
     * Paints the Wi-Fi, Bluetooth, sync, screen-lock and brightness icons from the device's
     * current state, storing the first three in the state fields.
     */
    private void getInitControlState() {

        wifistate = DeviceUtils.getWifiState(mContext);

        if (wifistate) {
            wifi_control.setImageResource(R.drawable.wifi_enable);

        } else {

            wifi_control.setImageResource(R.drawable.wifi_disble);

        }
        bloothtoothstate = DeviceUtils.getBluetoothState();

        if (bloothtoothstate) {
            bloothtooth_control.setImageResource(R.drawable.bluethooth_enable);

        } else {
            bloothtooth_control.setImageResource(R.drawable.bluethooth_disble);

        }
        // A failure reading sync status is swallowed, which leaves the sync icon as the layout
        // drew it.
        try {

            syncstate = DeviceUtils.getSyncStatus(mContext);

            if (syncstate) {
                sync_control.setImageResource(R.drawable.sync_enable);

            } else {
                sync_control.setImageResource(R.drawable.sync_disble);

            }

        } catch (Exception e) {

        }

        setScreenlockTime();
        SetBrightnessIcon();
    }

    /**
     * Shows the loading panel, then waits one second before checking location access, so the
     * loading state is visible at least briefly. Without access, the prompt panel replaces it;
     * tapping the prompt rechecks access and either opens the location settings when GPS is off or
     * loads the weather.
     */
    public void WeatherDataInit() {

        weather_loading_layout.setVisibility(View.VISIBLE);
        weather_layout.setVisibility(View.GONE);
        weather_permission_layout.setVisibility(View.GONE);


        // Created on the main thread during onCreateView, so the delayed check runs on the UI
        // thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (permission.AccessLocation_Permission()) {

                    loadWeatherData(mContext);

                } else {

                    weather_loading_layout.setVisibility(View.GONE);
                    weather_layout.setVisibility(View.GONE);
                    weather_permission_layout.setVisibility(View.VISIBLE);
                }

            }
        }, 1000);


        weather_permission_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tap acts only with location access. When it leads to the location settings,
                // returning to the screen does not reload the weather, because onResume only
                // rebinds the cleaner service.
                if (permission.AccessLocation_Permission()) {

                    if (!Utils.checkGPSEnable(mContext)) {
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(i);

                    } else {

                        loadWeatherData(mContext);
                    }
                }
            }
        });
    }
    
    /**
     * Asks MyLocation for a fix; once the fix arrives, it builds a lat/lon query and downloads the
     * weather, and the finish listener fills the card. If getLocation returns false, no request is
     * pending, so the prompt panel is shown at once instead of an endless loading state.
     */
    public void loadWeatherData(Context context) {

        weather_loading_layout.setVisibility(View.VISIBLE);
        weather_layout.setVisibility(View.GONE);
        weather_permission_layout.setVisibility(View.GONE);

        MyLocation myLocation = new MyLocation();

        boolean locationRequested = myLocation.getLocation(mContext, new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                // Joins the fix's coordinates into a query such as lat=12.5&lon=77.6, the form the
                // download helper receives.
                String latlang = "lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
                Utils downloadWetherData = new Utils();
                downloadWetherData.getWetherData(latlang);
                downloadWetherData.setFinishListener(new Utils.OnFinishListener() {
                    @Override
                    public void onFinished(String cityname, String iconcode, Bitmap icon, String weathermain, String description, String temparature) {
                        try {
                            // Four icon codes map to three bundled drawables, with the third and
                            // fourth sharing one; any other code shows the downloaded bitmap.
                            if (iconcode.equalsIgnoreCase("01d")) {
                                weather_icon.setImageResource(R.drawable.weather_sun);
                            } else if (iconcode.equalsIgnoreCase("02d")) {

                                weather_icon.setImageResource(R.drawable.weather_clear_sky);

                            } else if (iconcode.equalsIgnoreCase("03d") || iconcode.equalsIgnoreCase("04d")) {
                                weather_icon.setImageResource(R.drawable.weather_rainy);

                            } else {

                                weather_icon.setImageBitmap(icon);

                            }

                            weather_temp.setText(temparature + " - " + cityname);
                            weather_desc.setText(description);
                            weather_loading_layout.setVisibility(View.GONE);
                            weather_layout.setVisibility(View.VISIBLE);
                            weather_permission_layout.setVisibility(View.GONE);

                        } catch (Exception e) {

                            // Any exception, such as a null icon code, still leaves the weather
                            // panel showing, with whatever icon and text it held before the
                            // failing step.
                            weather_loading_layout.setVisibility(View.GONE);
                            weather_layout.setVisibility(View.VISIBLE);
                            weather_permission_layout.setVisibility(View.GONE);

                        }
                    }
                });
            }
        });
        if (!locationRequested)
        {
            weather_loading_layout.setVisibility(View.GONE);
            weather_layout.setVisibility(View.GONE);
            weather_permission_layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause pair each resume with one pause; the connection
        // callback then starts a new scan.
        getCaches();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unbind from the cleaner service
        getActivity().getApplication().unbindService(mServiceConnection);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case Permission.LOCATION_REQUEST_CODE:
                // The location request is the only one handled, and only the first grant result is
                // read. An interrupted request has none, and counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // GPS state is not checked on this path, unlike the prompt tap.
                    loadWeatherData(mContext);
                } else {
                    weather_loading_layout.setVisibility(View.GONE);
                    weather_layout.setVisibility(View.GONE);
                    weather_permission_layout.setVisibility(View.VISIBLE);
                }
                return;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered. That happens if the fragment detaches before the five-second
            // registration or before any CallBatteryBroadcast; each catch swallows its own.
            mContext.unregisterReceiver(ReceiveBatteryDataBroadcast);
        } catch (Exception e) {

        }
        try {
            mContext.unregisterReceiver(batteryTimeBroadcast);
        } catch (Exception e) {

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        final Handler handler = new Handler();
        // The runnable runs five seconds after attach, unless the fragment has been detached by
        // then. The same receiver is registered three times with separate filters, so it gets the
        // custom battery action, Wi-Fi state and Bluetooth state. getInitControlState touches the
        // control ImageViews, so onCreateView must have run first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                IntentFilter filter = new IntentFilter(BatteryTimeBroadcast.ACTION_GET_BATTERY_DATA);
                // Custom battery data is accepted only from senders holding
                // PERMISSION_BATTERY_DATA; the Wi-Fi and Bluetooth system broadcasts are
                // registered without a permission.
                mContext.registerReceiver(ReceiveBatteryDataBroadcast, filter, BatteryTimeBroadcast.PERMISSION_BATTERY_DATA, null);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                mContext.registerReceiver(ReceiveBatteryDataBroadcast, intentFilter);

                IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                mContext.registerReceiver(ReceiveBatteryDataBroadcast, bluetoothFilter);

                // Repaints the controls after registering, picking up any change made while the
                // fragment was first showing.
                getInitControlState();

            }
        }, 5000);
    }

    /**
     * Advances the screen timeout one step around a fixed cycle: 15 s, then 30 s, 1 min, 2 min, 5
     * min, 10 min and back to 15 s. Any other current value, such as 45 s, restarts at 15 s.
     * Seconds come from integer division, so 45500 ms reads as 45 and also restarts.
     */
    public void screenlockTime() {
        int getTime = DeviceUtils.getScreenTimeoutInMillis() / 1000;
        int setonTime = -1;

        if (getTime == 15) {
            setonTime = 30;
        } else if (getTime == 30) {
            setonTime = 60;
        } else if (getTime == 60) {
            setonTime = 120;
        } else if (getTime == 120) {
            setonTime = 300;
        } else if (getTime == 300) {
            setonTime = 600;
        } else if (getTime == 600) {
            setonTime = 15;
        } else {
            setonTime = 15;
        }

        if (setonTime >= 0) {
            // Writes milliseconds, so 30 becomes 30000, then repaints the icon from the value just
            // written.
            DeviceUtils.setScreenTimeOut(mContext.getContentResolver(), setonTime * 1000);
            setScreenlockTime();
        }


    }

    /**
     * Steps brightness up through five manual bands on the 0-255 scale: 0-26 goes to 27, 27-64 to
     * 65, 65-128 to 129, 129-192 to 193 and 193-254 to 255. At 255, or any reading outside 0-254,
     * it switches to automatic mode with 26, so the next tap starts the cycle again at 27.
     */
    public void BrightnessChange() {

        int brightness = DeviceUtils.getScreenBrightness();
        if (brightness >= 0 && brightness <= 26) {
            DeviceUtils.setScreenBrightness(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 27);
        } else if (brightness >= 27 && brightness <= 64) {
            DeviceUtils.setScreenBrightness(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 65);
        } else if (brightness >= 65 && brightness <= 128) {
            DeviceUtils.setScreenBrightness(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 129);
        } else if (brightness >= 129 && brightness <= 192) {
            DeviceUtils.setScreenBrightness(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 193);
        } else if (brightness >= 193 && brightness <= 254) {
            DeviceUtils.setScreenBrightness(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 255);
        } else {
            DeviceUtils.setScreenBrightness(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 26);
        }

        SetBrightnessIcon();
    }

    /**
     * Uses the same seconds buckets as screenlockTime; an unlisted timeout shows the 15-second
     * icon, matching the value the next tap would write.
     */
    public void setScreenlockTime() {
        int getTime = DeviceUtils.getScreenTimeoutInMillis() / 1000;

        if (getTime == 15) {
            screenlock_control.setImageResource(R.drawable.lock_15sec);
        } else if (getTime == 30) {
            screenlock_control.setImageResource(R.drawable.lock_30sec);
        } else if (getTime == 60) {
            screenlock_control.setImageResource(R.drawable.lock_1min);
        } else if (getTime == 120) {
            screenlock_control.setImageResource(R.drawable.lock_2min);
        } else if (getTime == 300) {
            screenlock_control.setImageResource(R.drawable.lock_5min);
        } else if (getTime == 600) {
            screenlock_control.setImageResource(R.drawable.lock_10min);
        } else {
            screenlock_control.setImageResource(R.drawable.lock_15sec);
        }

    }

    /**
     * Mirrors BrightnessChange's bands. 0-26 shows the automatic icon because 26 is what automatic
     * mode writes, and only 255 or values outside 0-254 show the full icon.
     */
    public void SetBrightnessIcon() {
        int brightness = DeviceUtils.getScreenBrightness();
        if (brightness >= 0 && brightness <= 26) {
            brightness_control.setImageResource(R.drawable.brightness_auto);
        } else if (brightness >= 27 && brightness <= 64) {
            brightness_control.setImageResource(R.drawable.brightness_10);
        } else if (brightness >= 65 && brightness <= 128) {
            brightness_control.setImageResource(R.drawable.brightness_25);
        } else if (brightness >= 129 && brightness <= 192) {
            brightness_control.setImageResource(R.drawable.brightness_50);
        } else if (brightness >= 193 && brightness <= 254) {
            brightness_control.setImageResource(R.drawable.brightness_75);
        } else {
            brightness_control.setImageResource(R.drawable.brightness_100);
        }
    }

    /**
     * Registers batteryTimeBroadcast for the sticky battery-changed action; the system delivers
     * the current battery intent to it right after registration, which is how the toggles refresh
     * the estimate. synchronized serializes concurrent callers, and any exception from
     * registration is ignored.
     */
    public synchronized void CallBatteryBroadcast() {
        try {
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            mContext.registerReceiver(batteryTimeBroadcast, theFilter);
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        onclickbtn(v);
    }

    /**
     * The Wi-Fi and Bluetooth cases read the live device state first and invert it, so the icon
     * follows the device even if an earlier broadcast was missed. The icon and preference change
     * right away, and the receiver later confirms them when the radio settles.
     */
    private void onclickbtn(View v) {
        // Handle clicks

        switch (v.getId()) {
            case R.id.junk_file_layout:

                Intent intent = new Intent(mContext, CacheCleanerNewActivity.class);
                startActivity(intent);

                break;


            case R.id.wifi_control:

                wifistate = DeviceUtils.getWifiState(mContext);
                bloothtoothstate = DeviceUtils.getBluetoothState();

                if (wifistate) {
                    DeviceUtils.turnOnWifi(mContext, false);
                    wifi_control.setImageResource(R.drawable.wifi_disble);
                    Utils.saveToPreference(mContext, "wifi", false);
                } else {
                    DeviceUtils.turnOnWifi(mContext, true);
                    wifi_control.setImageResource(R.drawable.wifi_enable);
                    Utils.saveToPreference(mContext, "wifi", true);
                }
                CallBatteryBroadcast();
                break;

            case R.id.bloothtooth_control:
                bloothtoothstate = DeviceUtils.getBluetoothState();
                wifistate = DeviceUtils.getWifiState(mContext);

                if (bloothtoothstate) {
                    DeviceUtils.turnOnBluetooth(false);
                    bloothtooth_control.setImageResource(R.drawable.bluethooth_disble);
                    Utils.saveToPreference(mContext, "bluetooth", false);
                } else {
                    DeviceUtils.turnOnBluetooth(true);
                    bloothtooth_control.setImageResource(R.drawable.bluethooth_enable);
                    Utils.saveToPreference(mContext, "bluetooth", true);
                }
                CallBatteryBroadcast();
                break;

            case R.id.sync_control:

                // Reading or writing sync status can throw; the error is printed, and the icon
                // update and battery refresh are skipped.
                try {
                    if (DeviceUtils.getSyncStatus(mContext)) {
                        DeviceUtils.setSync(mContext, false);
                        sync_control.setImageResource(R.drawable.sync_disble);
                    } else {
                        DeviceUtils.setSync(mContext, true);
                        sync_control.setImageResource(R.drawable.sync_enable);
                    }
                    CallBatteryBroadcast();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.screenlock_control:

                // Screen timeout and brightness need permission to modify system settings; without
                // it the tap only asks for it, but the battery refresh below runs either way.
                if (permission.getModifySystemPermissionState()) {
                    screenlockTime();
                } else {
                    permission.ModifySystemPermission();
                }

                CallBatteryBroadcast();
                break;

            case R.id.brightness_control:
                if (permission.getModifySystemPermissionState()) {
                    BrightnessChange();
                } else {
                    permission.ModifySystemPermission();
                }
                CallBatteryBroadcast();
                break;

        }
    }

    /**
     * Counts the remaining-time text from the old to the new hours and minutes together over three
     * seconds. The hour listener replaces the text and the minute listener appends to it, so the
     * shown text depends on both listeners running in turn. Before API 11, the final value is
     * written at once, zero-padded by DigitPad. Any exception is shown as a toast with its
     * message.
     */
    private void startCountAnimation(final int oldHour, final int newHour, final int oldMinute, final int newMinute, final TextView txtView) {

        try {
            String hourstext = "<font size='12' color='" + ContextCompat.getColor(mContext, R.color.danger) + "'>h </font>";
            String minutetext = "<font size='12' color='" + ContextCompat.getColor(mContext, R.color.textcolor) + "'>m</font>";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ValueAnimator Houranimator = new ValueAnimator();
                Houranimator.setObjectValues(oldHour, newHour);
                Houranimator.setDuration(3000);

                Houranimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        txtView.setText(Utils.DigitPad((Integer) animation.getAnimatedValue()) + "h ");
                    }
                });

                ValueAnimator MinuteAnimator = new ValueAnimator();
                MinuteAnimator.setObjectValues(oldMinute, newMinute);
                MinuteAnimator.setDuration(3000);

                MinuteAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        txtView.append(": " + Utils.DigitPad((Integer) animation.getAnimatedValue()) + "m");
                    }
                });


                AnimatorSet set = new AnimatorSet();
                set.playTogether(Houranimator, MinuteAnimator);

                set.start();

            } else {


                txtView.setText(Utils.DigitPad(newHour) + "h : " + Utils.DigitPad(newMinute) + "m");

            }
        } catch (Exception e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();

        }

    }


    @SuppressWarnings("deprecation")
    private void getCaches() {
        // Binding through the application context with BIND_AUTO_CREATE creates the service if
        // needed; the result arrives in mServiceConnection.
        getActivity().getApplication().bindService(new Intent(getActivity(), CleanerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reads the cache size from the bound service, or uses 0 when none is bound, and passes it to
     * the display overload.
     */
    private void updateStorageUsage() {

        long cachesize = 0;

        if (mCleanerService != null) {
            cachesize = mCleanerService.getCacheSize();

        }
        if (cache == 0) {
            cache = cachesize;
        }
        cachevalue = 1;
        updateStorageUsage(cachesize);
    }

    public void updateStorageUsage(long medMemory) {
        BidiFormatter bf = BidiFormatter.getInstance();
        // Formats the byte count as a short size string and wraps it with BidiFormatter so it
        // reads correctly inside right-to-left text.
        String sizeStr = bf.unicodeWrap(Formatter.formatShortFileSize(mContext, medMemory));

        noOfTotalJunkTextView.setText(sizeStr);
        // Every call dismisses the progress dialog; dismissing a dialog that is already hidden has
        // no effect.
        progressDialog.dismiss();
    }

    @Override
    public void onScanStarted(Context context) {
        // Shows child 1 without the isAdded check that the later callbacks make.
        va_junk.setDisplayedChild(1);
    }

    @Override
    public void onScanProgressUpdated(Context context, int current, int max) {
    }

    @Override
    public void onScanCompleted(Context context, List<AppsListItem> apps) {
        // The scan can finish after the fragment detaches; isAdded skips the view updates then.
        if (isAdded()) {
            // Update views and widgets
            va_junk.setDisplayedChild(1);

            // Update the storage usage indicator
            updateStorageUsage();
        }
    }

    @Override
    public void onCleanStarted(Context context) {
        if (isAdded()) {
            va_junk.setDisplayedChild(1);
        }
    }

    @Override
    public void onCleanCompleted(Context context, boolean succeeded) {
    }


    /**
     * Builds a fixed list of eight promoted apps, each with a display name, the package name used
     * for its store link and a bundled icon, and attaches the list to the horizontal row.
     */
    public void adsData() {

        ArrayList<AdsDatamodel> arrayList = new ArrayList<>();

        AdsDatamodel adsDatamodel = new AdsDatamodel();
        adsDatamodel.setName("Tic Tac Toe Galaxy");
        adsDatamodel.setPacName("com.tiatactoeglow.barfi");
        adsDatamodel.setImage(getResources().getDrawable(R.drawable.appads));
        arrayList.add(adsDatamodel);

        AdsDatamodel adsDatamodel1 = new AdsDatamodel();
        adsDatamodel1.setName("Indian Chess");
        adsDatamodel1.setPacName("com.board.chess.puzzlegame");
        adsDatamodel1.setImage(getResources().getDrawable(R.drawable.appads1));
        arrayList.add(adsDatamodel1);

        AdsDatamodel adsDatamodel2 = new AdsDatamodel();
        adsDatamodel2.setName("Bahubali Jump");
        adsDatamodel2.setPacName("com.astha.bahubali.jump");
        adsDatamodel2.setImage(getResources().getDrawable(R.drawable.appads2));
        arrayList.add(adsDatamodel2);

        AdsDatamodel adsDatamodel3 = new AdsDatamodel();
        adsDatamodel3.setName("Love Ring Master");
        adsDatamodel3.setPacName("com.pivot.PivotDiamond");
        adsDatamodel3.setImage(getResources().getDrawable(R.drawable.appads3));
        arrayList.add(adsDatamodel3);

        AdsDatamodel adsDatamodel4 = new AdsDatamodel();
        adsDatamodel4.setName("Fruit Drive");
        adsDatamodel4.setPacName("com.pivot.pivotfruit");
        adsDatamodel4.setImage(getResources().getDrawable(R.drawable.appads4));
        arrayList.add(adsDatamodel4);

        AdsDatamodel adsDatamodel5 = new AdsDatamodel();
        adsDatamodel5.setName("Emoji Mahjong");
        adsDatamodel5.setPacName("com.emojimahjong.burfie");
        adsDatamodel5.setImage(getResources().getDrawable(R.drawable.appads5));
        arrayList.add(adsDatamodel5);

        AdsDatamodel adsDatamodel6 = new AdsDatamodel();
        adsDatamodel6.setName("Ball Struggle In Galaxy");
        adsDatamodel6.setPacName("com.astha.ball.struggle.in.galaxy");
        adsDatamodel6.setImage(getResources().getDrawable(R.drawable.appads6));
        arrayList.add(adsDatamodel6);

        AdsDatamodel adsDatamodel7 = new AdsDatamodel();
        adsDatamodel7.setName("Happy Step Jump");
        adsDatamodel7.setPacName("com.astha.colorball");
        adsDatamodel7.setImage(getResources().getDrawable(R.drawable.appads7));
        arrayList.add(adsDatamodel7);


        RecyclerAdapter recyclerAdapter = new RecyclerAdapter(arrayList);
        advertize_recyclerview.setAdapter(recyclerAdapter);


    }

    /**
     * Adapter over the promoted-app list; it looks the views up again on every bind and keeps them
     * in adapter fields, with SubAdapter as a bare holder.
     */
    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.SubAdapter> {

        ArrayList<AdsDatamodel> arrayList;

        ImageView appicon;
        TextView appname, apppackage;
        CardView ads_click;

        RecyclerAdapter(ArrayList<AdsDatamodel> arrayList) {
            this.arrayList = arrayList;
        }

        @Override
        public SubAdapter onCreateViewHolder(ViewGroup parent, int viewType) {
            // With a null parent, the item root's layout parameters are dropped and the
            // RecyclerView supplies default ones.
            View view = LayoutInflater.from(mContext).inflate(R.layout.ads_item, null);
            return new SubAdapter(view);
        }

        @Override
        public void onBindViewHolder(SubAdapter holder, final int position) {


            appicon = (ImageView) holder.itemView.findViewById(R.id.add_app_icon);
            appname = (TextView) holder.itemView.findViewById(R.id.app_name);
            apppackage = (TextView) holder.itemView.findViewById(R.id.packagename);
            ads_click = (CardView) holder.itemView.findViewById(R.id.ads_click);

            appicon.setImageDrawable(arrayList.get(position).getImage());
            appname.setText(arrayList.get(position).getName());
            apppackage.setText(arrayList.get(position).getPacName());

            // The listener captures the bind-time position and opens the store details page for
            // that item's package through an ACTION_VIEW intent.
            ads_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + arrayList.get(position).getPacName())));
                }
            });

        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        public class SubAdapter extends RecyclerView.ViewHolder {
            public SubAdapter(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Plain holder for one promoted app: display name, package name and icon.
     */
    class AdsDatamodel {
        private String name, pacName;
        private Drawable image;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPacName() {
            return pacName;
        }

        public void setPacName(String pacName) {
            this.pacName = pacName;
        }

        public Drawable getImage() {
            return image;
        }

        public void setImage(Drawable image) {
            this.image = image;
        }
    }


}
