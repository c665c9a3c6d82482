/*
 * Drives the cache screen entirely from CleanerService callbacks. On create it binds to the
 * service; once connected it registers itself as the listener and starts a scan. onScanCompleted
 * refills the list with one "name  size" line per app and shows the service's total.
 * onCleanStarted disables Clean, and onCleanCompleted starts a fresh scan whose completion
 * refreshes everything again. The binding is released in onDestroy.
 */
package com.calsatra.phone.optimizer.fox.Activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.phone.optimizer.fox.CacheCleaner.model.AppsListItem;
import com.calsatra.phone.optimizer.fox.CacheCleaner.model.CleanerService;
import com.calsatra.phone.optimizer.fox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The cache cleaner: lists each app's cache and the total; Clean deletes them, then the list and
 * the total show what is left.
 */
public class CacheCleanerNewActivity extends Activity implements CleanerService.OnActionListener {

    /**
     * Set only while bound: null before onServiceConnected and after the service disconnects.
     */
    private CleanerService mCleanerService;
    private TextView mTotal;
    private ArrayAdapter<String> mAdapter;
    private Button mCleanButton;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCleanerService = ((CleanerService.CleanerServiceBinder) service).getService();
            // The listener is set before scanCache so that the scan's start and completion
            // callbacks reach this activity.
            mCleanerService.setOnActionListener(CacheCleanerNewActivity.this);
            mCleanerService.scanCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCleanerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cache_cleaner);
        mTotal = (TextView) findViewById(R.id.cache_total);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.cache_list)).setAdapter(mAdapter);
        mCleanButton = (Button) findViewById(R.id.clean_button);
        // Stays disabled until a scan completes with at least one app, so a click can only come
        // after the service is connected and holds a scan's folder list.
        mCleanButton.setEnabled(false);
        mCleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCleanerService.cleanCache();
            }
        });
        bindService(new Intent(this, CleanerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private void showTotal() {
        // The size text is built from the service's running total, not from the list rows, so
        // after a clean it reflects what the rescan found.
        mTotal.setText(getString(R.string.cache_total, Formatter.formatShortFileSize(this, mCleanerService.getCacheSize())));
    }

    @Override
    public void onScanStarted(Context context) {
        mTotal.setText(R.string.scanning);
    }

    /**
     * Progress is not shown; the total keeps the scanning text until the scan completes.
     */
    @Override
    public void onScanProgressUpdated(Context context, int current, int max) {
    }

    @Override
    public void onScanCompleted(Context context, List<AppsListItem> apps) {
        // Cleared first, so each scan replaces the rows rather than appending to them.
        mAdapter.clear();
        for (AppsListItem app : apps) {
            mAdapter.add(app.getApplicationName() + "  " + Formatter.formatShortFileSize(this, app.getCacheSize()));
        }
        showTotal();
        // An empty scan leaves Clean disabled. A non-empty one re-enables it, including after the
        // rescan that follows a clean.
        mCleanButton.setEnabled(!apps.isEmpty());
    }

    @Override
    public void onCleanStarted(Context context) {
        mCleanButton.setEnabled(false);
    }

    @Override
    public void onCleanCompleted(Context context, boolean succeeded) {
        // A new scan lists what is left.
        mCleanerService.scanCache();
    }
}
