/*
 * Shows the battery percentage, a battery icon, a three-step level image and the charge or
 * discharge time, all driven by battery data broadcasts. onAttach registers
 * ReceiveBatteryDataBroadcast after a delay and onDetach unregisters it. Each broadcast passes the
 * percentage to ChangeBatteryPercentage and the time either straight to battery_timing or through
 * startCountAnimation. The last discharge hour and minute are kept in preferences under "lastHour"
 * and "lastMin", so each new reading animates from the one before it.
 */
package com.calsatra.phone.optimizer.fox.Fragments;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.phone.optimizer.fox.R;
import com.calsatra.phone.optimizer.fox.Receivers.BatteryTimeBroadcast;
import com.calsatra.phone.optimizer.fox.Utils.Utils;

public class ChargeFragment extends Fragment {

    private TextView battery_perc, battery_timing, battery_status;
    private ImageView battery_img, battery_level_img;
    /**
     * Set in onCreateView and set again on each broadcast; it is used for preferences, the error
     * toast and registering and unregistering the receiver.
     */
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.charge_fragment, container, false);

        mContext = getActivity();

        initViews(view);

        return view;

    }

    /**
     * Looks up the five views in the inflated charge_fragment layout; the receiver writes into all
     * of them, so these ids must match that layout.
     */
    public void initViews(View view) {
        battery_level_img = (ImageView) view.findViewById(R.id.battery_level_img);
        battery_img = (ImageView) view.findViewById(R.id.battery_img);
        battery_perc = (TextView) view.findViewById(R.id.battery_perc);
        battery_timing = (TextView) view.findViewById(R.id.battery_timing);
        battery_status = (TextView) view.findViewById(R.id.battery_status);
    }

    /**
     * Acts only on ACTION_GET_BATTERY_DATA. Status, hour and minute arrive as string extras, and
     * the percentage arrives as an int.
     */
    BroadcastReceiver ReceiveBatteryDataBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any exception, such as a missing BatteryStatus extra or an hour that is not a
            // number, silently ends this update, and whatever steps already ran stay on screen.
            try {

                if (action.equals(BatteryTimeBroadcast.ACTION_GET_BATTERY_DATA)) {
                    String BatteryStatus = intent.getStringExtra("BatteryStatus");
                    String BatteryTimeHour = intent.getStringExtra("BatteryTimeHour");
                    String BatteryTimeMinute = intent.getStringExtra("BatteryTimeMinute");
                    // A missing percentage extra reads as 1, so the screen shows "1%" with the
                    // lowest icon.
                    final int BatteryPercentage = intent.getIntExtra("BatteryPercentage", 1);
                    ChangeBatteryPercentage(BatteryPercentage);
                    mContext = ChargeFragment.this.getActivity();

                    // The comparison ignores case. While charging, the time is shown at once, with
                    // no animation and nothing saved to preferences.
                    if (BatteryStatus.equalsIgnoreCase("Charging")) {
                        battery_status.setText(getResources().getString(R.string.battery_charge_time_remaining));
                        battery_timing.setText(BatteryTimeHour + "h : " + BatteryTimeMinute + "m");
                    } else {
                        battery_status.setText(getResources().getString(R.string.battery_time_remaining));

                        // The default of 0 means the first discharge reading animates up from 0h
                        // 0m.
                        int lastHour = (int) Utils.getValueFromPreference(mContext, Integer.class, "lastHour", 0);
                        int lastMin = (int) Utils.getValueFromPreference(mContext, Integer.class, "lastMin", 0);

                        startCountAnimation(lastHour, Integer.parseInt(BatteryTimeHour), lastMin, Integer.parseInt(BatteryTimeMinute), battery_timing);

                        // Saved after the animation starts so the next broadcast animates from
                        // this reading; for example, 2h 30m followed by 2h 25m counts the minutes
                        // from 30 down to 25.
                        Utils.saveToPreference(mContext, "lastHour", Integer.parseInt(BatteryTimeHour));
                        Utils.saveToPreference(mContext, "lastMin", Integer.parseInt(BatteryTimeMinute));
                    }

                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Picks two images from the percentage. The battery icon uses the bands 0–14, 15–24, 25–49,
     * 50–74 and 75–100, and the level image uses 0–50, 51–99 and 100. The bands do not line up, so
     * 50 shows battery_seventyfive together with step_1_completed. Values outside 0–100 fall to
     * battery_zero for both images.
     */
    private void ChangeBatteryPercentage(final int BatteryPercentage) {

        battery_perc.setText(String.valueOf(BatteryPercentage) + "%");

        if (BatteryPercentage >= 0 && BatteryPercentage <= 14) {
            battery_img.setImageResource(R.drawable.battery_zero);

        } else if (BatteryPercentage >= 15 && BatteryPercentage <= 24) {
            battery_img.setImageResource(R.drawable.battery_fifteen);

        } else if (BatteryPercentage >= 25 && BatteryPercentage <= 49) {
            battery_img.setImageResource(R.drawable.battery_fifty);

        } else if (BatteryPercentage >= 50 && BatteryPercentage <= 74) {
            battery_img.setImageResource(R.drawable.battery_seventyfive);

        } else if (BatteryPercentage >= 75 && BatteryPercentage <= 100) {
            battery_img.setImageResource(R.drawable.battery_hundread);

        } else {
            battery_img.setImageResource(R.drawable.battery_zero);

        }

        if (BatteryPercentage >= 0 && BatteryPercentage <= 50) {
            battery_level_img.setImageResource(R.drawable.step_1_completed);

        } else if (BatteryPercentage >= 51 && BatteryPercentage <= 99) {
            battery_level_img.setImageResource(R.drawable.step_2_completed);

        } else if (BatteryPercentage == 100) {
            battery_level_img.setImageResource(R.drawable.step_3_completed);

        } else {
            battery_level_img.setImageResource(R.drawable.battery_zero);

        }
    }

    //Time Animation
    private void startCountAnimation(int start, int end, int startMin, int endMin, final TextView txtView) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                ValueAnimator Houranimator = new ValueAnimator();
                Houranimator.setObjectValues(start, end);
                Houranimator.setDuration(3000);

                Houranimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        txtView.setText(Utils.DigitPad((Integer) animation.getAnimatedValue()) + "h ");
                    }
                });


                ValueAnimator MinuteAnimator = new ValueAnimator();
                MinuteAnimator.setObjectValues(startMin, endMin);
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
                txtView.setText(Utils.DigitPad(end) + "h : " + Utils.DigitPad(endMin) + "m");
            }
        } catch (Exception e) {
            // Any error from building or starting the animation is shown as a short toast of its
            // message.
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            mContext.unregisterReceiver(ReceiveBatteryDataBroadcast);
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is assigned only in onCreateView, which runs after onAttach. The 500 ms delay
        // on the main thread lets it be set before registerReceiver uses it; a fragment detached
        // by then registers nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                IntentFilter dataintent = new IntentFilter(BatteryTimeBroadcast.ACTION_GET_BATTERY_DATA);
                mContext.registerReceiver(ReceiveBatteryDataBroadcast, dataintent, BatteryTimeBroadcast.PERMISSION_BATTERY_DATA, null);
            }
        }, 500);

    }
}
