/*
 * Unchanging record that CleanerService's scan makes for each app whose cache folders hold more
 * than zero bytes. The cache screen reads it for its rows.
 */
package com.calsatra.phone.optimizer.fox.CacheCleaner.model;

/**
 * One app's cache, as the last scan found it.
 */
public class AppsListItem {

    private String mPackageName;
    private String mApplicationName;
    /**
     * Size in bytes, summed over all of the app's scanned cache folders.
     */
    private long mCacheSize;

    public AppsListItem(String packageName, String applicationName, long cacheSize) {
        mPackageName = packageName;
        mApplicationName = applicationName;
        mCacheSize = cacheSize;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getApplicationName() {
        return mApplicationName;
    }

    public long getCacheSize() {
        return mCacheSize;
    }
}
