/*
 * Bound service behind the cache screen. scanCache walks the installed apps on a new thread, sums
 * each app's cache folders and posts progress and the final list to the main thread, where the
 * folder list and total are also stored. cleanCache later empties exactly the folders that scan
 * stored, on another thread, and posts back the bytes left. Because mCacheFolders and mCacheSize
 * are written only in main-thread posts, a clean started before any scan finishes works on an
 * empty list. One listener is held at a time; a null listener only silences the callbacks.
 */
package com.calsatra.phone.optimizer.fox.CacheCleaner.model;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Measures and cleans the apps' caches: each installed app's folder Android/data/<package>/cache
 * on external storage, and this app's own cache folders. Scans and cleans run off the main
 * thread; the listener is called on the main thread.
 */
public class CleanerService extends Service {

    public interface OnActionListener {
        void onScanStarted(Context context);

        void onScanProgressUpdated(Context context, int current, int max);

        void onScanCompleted(Context context, List<AppsListItem> apps);

        void onCleanStarted(Context context);

        void onCleanCompleted(Context context, boolean succeeded);
    }

    public class CleanerServiceBinder extends Binder {
        public CleanerService getService() {
            return CleanerService.this;
        }
    }

    private final CleanerServiceBinder mBinder = new CleanerServiceBinder();
    /**
     * Bound to the main looper, so every post runs the listener and the state updates on the UI
     * thread, in the order they were posted.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnActionListener mOnActionListener;
    /**
     * Replaced whole by each finished scan and never edited, so a clean still holding the previous
     * list isn't disturbed.
     */
    private List<File> mCacheFolders = new ArrayList<File>();
    private long mCacheSize = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    /** The total of the last scan, less what a clean since then deleted. */
    public long getCacheSize() {
        return mCacheSize;
    }

    public void scanCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnActionListener != null) mOnActionListener.onScanStarted(CleanerService.this);
                    }
                });
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                final List<AppsListItem> apps = new ArrayList<AppsListItem>();
                List<File> folders = new ArrayList<File>();
                long total = 0;
                for (int i = 0; i < packages.size(); i++) {
                    ApplicationInfo info = packages.get(i);
                    List<File> appFolders = new ArrayList<File>();
                    // The same relative path under external storage is tried for every app; a
                    // folder that doesn't exist counts zero.
                    appFolders.add(new File(Environment.getExternalStorageDirectory(), "Android/data/" + info.packageName + "/cache"));
                    if (info.packageName.equals(getPackageName())) {
                        // This app's internal cache folder is added to its external one, so its
                        // total and its clean cover both.
                        appFolders.add(getCacheDir());
                    }
                    long size = sizeOf(appFolders);
                    // Apps with nothing cached are left out of both the list and the folders to
                    // clean.
                    if (size > 0) {
                        apps.add(new AppsListItem(info.packageName, info.loadLabel(pm).toString(), size));
                        folders.addAll(appFolders);
                        total += size;
                    }
                    // current is 1-based: with 120 apps, the last update reads 120 of 120.
                    final int current = i + 1, max = packages.size();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnActionListener != null) mOnActionListener.onScanProgressUpdated(CleanerService.this, current, max);
                        }
                    });
                }
                // Copied into finals for the posted runnable; the fields change only inside it, on
                // the main thread.
                final long cacheSize = total;
                final List<File> cacheFolders = folders;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mCacheFolders = cacheFolders;
                        mCacheSize = cacheSize;
                        if (mOnActionListener != null) mOnActionListener.onScanCompleted(CleanerService.this, apps);
                    }
                });
            }
        }).start();
    }

    /** Deletes the files in the folders that the last scan found; succeeds when none is left. */
    public void cleanCache() {
        // Captured before the worker starts, so a scan finishing mid-clean doesn't change which
        // folders are emptied.
        final List<File> folders = mCacheFolders;
        // Called directly rather than posted, so this method must run on the main thread for the
        // listener to stay there.
        if (mOnActionListener != null) mOnActionListener.onCleanStarted(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (File folder : folders) {
                    deleteContents(folder);
                }
                // Measures the same folders again. Any file that couldn't be deleted keeps left
                // above zero, and the clean then reports failure.
                final long left = sizeOf(folders);
                post(new Runnable() {
                    @Override
                    public void run() {
                        mCacheSize = left;
                        if (mOnActionListener != null) mOnActionListener.onCleanCompleted(CleanerService.this, left == 0);
                    }
                });
            }
        }).start();
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    /** The bytes of the files, and of everything in the folders among them. */
    private static long sizeOf(List<File> files) {
        long size = 0;
        for (File file : files) {
            // listFiles is null for a plain file and for a missing or unreadable path, so only
            // real files add their length. Example: a folder with files of 100 and 300 bytes and a
            // subfolder holding 50 sums to 450.
            File[] children = file.listFiles();
            if (children != null) {
                size += sizeOf(Arrays.asList(children));
            } else if (file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    private static void deleteContents(File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children go first so that each subfolder is empty when it is deleted. The folder
            // passed in is kept; only its contents go.
            deleteContents(child);
            child.delete();
        }
    }
}
