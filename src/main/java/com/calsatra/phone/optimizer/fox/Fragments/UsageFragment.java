/*
 * Lists apps by their share of measured energy use in a RecyclerView, with a banner ad that stays
 * hidden until it loads. onCreateView shows a blocking progress dialog and, after a delay, takes
 * the counter service from the OBS singleton. refreshStats then asks that service for serialized
 * UidInfo records, turns each into a percentage of the total, filters them, maps them to
 * BackgroudAppModel rows and hands the list to AppPowerUsageListAdapter. onResume repeats the
 * refresh once the service has been found, and each refresh ends by dismissing the dialog.
 */
package com.calsatra.phone.optimizer.fox.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsatra.phone.optimizer.fox.Adapter.AppPowerUsageListAdapter;
import com.calsatra.phone.optimizer.fox.Adapter.BackgroudAppModel;
import com.calsatra.phone.optimizer.fox.AppPowerUsage.service.UidInfo;
import com.calsatra.phone.optimizer.fox.AppPowerUsage.util.SystemInfo;
import com.calsatra.phone.optimizer.fox.R;
import com.calsatra.phone.optimizer.fox.Utils.OBS;
import com.calsatra.phone.optimizer.service.ICounterService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;

public class UsageFragment extends Fragment {

    private AppPowerUsageListAdapter backgroudAppListAdapter;
    private ICounterService mCounterService;
    private RecyclerView power_usage_recyclerView;

    private ProgressDialog progressDialog;
    private TextView gettingapp_info;
    /**
     * Percentage below which a uid is dropped from the list; at 0.1, a uid using 0.03 J out of a
     * 40 J total (0.075%) is hidden.
     */
    private static final double HIDE_UID_THRESHOLD = .1;


    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View convertView = inflater.inflate(R.layout.usage_fragment, container, false);

        mContext = getActivity();

        // The ad unit comes from the banner_id string resource. The view stays GONE until
        // onAdLoaded makes it visible, so a failed load leaves no blank space.
        MobileAds.initialize(mContext, getString(R.string.banner_id));
        final AdView adView = (AdView) convertView.findViewById(R.id.adView);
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

        progressDialog = new ProgressDialog(getContext());

        progressDialog.setMessage("Working on it.");
        progressDialog.setTitle("Please wait !");
        // The dialog is dismissed when refreshStats ends, or when there is no service to ask.
        progressDialog.setCancelable(false);
        progressDialog.show();

        gettingapp_info = (TextView) convertView.findViewById(R.id.gettingapp_info);

        power_usage_recyclerView = (RecyclerView) convertView.findViewById(R.id.power_usage);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        power_usage_recyclerView.setLayoutManager(linearLayoutManager);


        // The service is fetched once, 3000 ms after the view is created, unless the screen has
        // been left by then. Until then mCounterService is null, so the first onResume skips the
        // refresh.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                mCounterService = OBS.getInstance().getCounterService();
                if (mCounterService != null) {
                    refreshStats();
                } else {
                    progressDialog.dismiss();
                }
            }
        }, 3000);


        return convertView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until the delayed lookup in onCreateView finds the service; after that, every
        // resume reloads the list.
        if (mCounterService != null) {
            refreshStats();
        }
    }

    private void refreshStats() {
        try {

            // The mask and the request code 3 are passed to getUidInfo unchanged. A null reply
            // ends the refresh early, and the finally block still dismisses the dialog.
            int noUidMask = mCounterService.getNoUidMask();
            byte[] res = mCounterService.getUidInfo(3, noUidMask);
            if (res == null)
                return;


            // The reply is a Java-serialized UidInfo array; a corrupt stream lands in the
            // IOException or ClassNotFoundException catches below.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(res));

            UidInfo[] uinf = (UidInfo[]) ois.readObject();
            double tot = 0;
            for (UidInfo ai : uinf) {
                // The system uid is left out of the total and later skipped in the list.
                if (ai.uid != Process.SYSTEM_UID) {
                    // key holds the value the percentages are computed from; here that value is
                    // total energy in joules.
                    ai.key = ai.totalEnergy;
                    ai.unit = "J";
                    tot += ai.key;
                }
            }

            // Avoids dividing by zero when no uid used any energy; the non-system percentages then
            // come out as 0, which puts them under the threshold.
            if (tot == 0)
                tot = 1;

            // For example, energies of 30 J and 10 J give a tot of 40 and percentages of 75 and
            // 25.
            for (UidInfo ai : uinf)
                ai.percentage = ai.key / tot * 100;

            // The order comes from UidInfo's own comparison, and the list keeps that order.
            Arrays.sort(uinf);

            ArrayList<BackgroudAppModel> modelList = new ArrayList<BackgroudAppModel>();


            for (int i = 0; i < uinf.length; i++) {
                UidInfo uif = uinf[i];
                double per = uif.percentage;

                if (uif.uid == Process.SYSTEM_UID || per < UsageFragment.HIDE_UID_THRESHOLD)
                    continue;

                PackageManager pm = getActivity().getPackageManager();
                SystemInfo sysInfo = SystemInfo.getInstance();

                String name = sysInfo.getUidName(uif.uid, pm);

                // Rows whose name equals this app's own name are left out of the list.
                if (name.equals(getString(R.string.app_name))) {
                    continue;
                } else {
                    Drawable icon = sysInfo.getUidIcon(uif.uid, pm);

                    BackgroudAppModel backgroudAppModel = new BackgroudAppModel(mContext);

                    // The app id is cut at its first "@" to get the package name; when there is no
                    // app id, the package name stays empty.
                    String pkg = sysInfo.getAppId(uif.uid, pm);
                    String packagename = "";

                    if (pkg != null) {
                        packagename = pkg.substring(0, pkg.indexOf("@"));
                    }

                    backgroudAppModel.setAppName(name);
                    backgroudAppModel.setPackageName(packagename);
                    backgroudAppModel.setIcon(icon);
                    backgroudAppModel.setPercent(per, per);

                    // If the lookup fails, for example on an empty package name, the model's
                    // system-app flag is never set.
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(packagename, 0);
                        if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            backgroudAppModel.setSystemApp(true);

                        } else backgroudAppModel.setSystemApp(false);

                    } catch (Exception e) {
                    }

                    modelList.add(backgroudAppModel);
                }

            }

            // A new adapter is built on each refresh and replaces the previous list.
            backgroudAppListAdapter = new AppPowerUsageListAdapter(mContext, modelList);
            power_usage_recyclerView.setAdapter(backgroudAppListAdapter);

            // The info text is shown when the list has zero or one rows and hidden when it has two
            // or more.
            if (modelList.size() > 1) {
                gettingapp_info.setVisibility(View.GONE);
            } else {
                gettingapp_info.setVisibility(View.VISIBLE);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return for a null reply, so the
            // non-cancelable dialog always closes once a refresh has been attempted.
            progressDialog.dismiss();
        }

    }


}
