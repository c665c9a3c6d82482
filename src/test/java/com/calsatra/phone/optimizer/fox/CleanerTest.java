/*
 * Robolectric test of the junk flow from end to end: fake app caches on external storage are
 * summed on the battery screen's junk card, listed per app by the cleaner activity and deleted by
 * its clean button. The card shows zero once the battery screen resumes.
 */
package com.calsatra.phone.optimizer.fox;

import android.content.Intent;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.ListView;

import com.calsatra.phone.optimizer.fox.Activity.CacheCleanerNewActivity;
import com.calsatra.phone.optimizer.fox.Activity.DrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

import static com.calsatra.phone.optimizer.fox.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CleanerTest {

    private Host host = new Host();

    /**
     * setLength makes the file the given size without writing any data, and mkdirs builds the
     * Android/data/<package>/cache tree the cleaner is expected to find.
     */
    private File cacheFile(String packageName, String path, long size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache/" + path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    @Test
    public void junkCardShowsTheCachesAndTheCleanerDeletesThem() throws Exception {
        host.install("com.example.mail", "Mail", 10101);
        host.install("com.example.game", "Game", 10102);
        File mail = cacheFile("com.example.mail", "images/a.tmp", 1000000);
        File game = cacheFile("com.example.game", "b.tmp", 500000);
        DrawerActivity activity = host.launch();
        String total = Formatter.formatShortFileSize(activity, 1500000);
        // The card's text is awaited rather than read once, because the sum is not there at
        // launch.
        host.await(() -> text(activity, R.id.tv_junk_2).equals(total));
        // 1,000,000 + 500,000 bytes = 1,500,000, which the formatter shows with decimal units as
        // 1.5 MB.
        assertEquals("1.5 MB", total);

        activity.findViewById(R.id.junk_file_layout).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CacheCleanerNewActivity.class.getName(), open.getComponent().getClassName());
        // Pausing the battery screen here lets the resume below stand for coming back from the
        // cleaner, after which the card must show zero.
        host.launched.pause();
        CacheCleanerNewActivity cleaner = Robolectric.buildActivity(CacheCleanerNewActivity.class, open).setup().get();
        ListView list = (ListView) cleaner.findViewById(R.id.cache_list);
        host.await(() -> list.getAdapter().getCount() == 2);
        assertEquals(cleaner.getString(R.string.cache_total, total), text(cleaner, R.id.cache_total));
        // The row order is not fixed, so both rows are joined and checked for each app's label,
        // two spaces and its size.
        String items = list.getAdapter().getItem(0) + "\n" + list.getAdapter().getItem(1);
        assertEquals(items, true, items.contains("Mail  " + Formatter.formatShortFileSize(cleaner, 1000000))
                && items.contains("Game  " + Formatter.formatShortFileSize(cleaner, 500000)));

        cleaner.findViewById(R.id.clean_button).performClick();
        String none = Formatter.formatShortFileSize(cleaner, 0);
        host.await(() -> text(cleaner, R.id.cache_total).equals(cleaner.getString(R.string.cache_total, none)));
        assertFalse(mail.exists());
        assertFalse(game.exists());
        assertEquals(0, list.getAdapter().getCount());

        host.launched.resume();
        host.await(() -> text(activity, R.id.tv_junk_2).equals(none));
    }
}
