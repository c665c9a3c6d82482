/*
 * Tests the app's usage screen against real CPU use: each listed app is backed by a real shell
 * process that spins a given number of loops and then sleeps, and its pid is put into the activity
 * manager's running list. The expected percentages are read from the same /proc stat fields after
 * the screen has run, then compared with the rows the list shows. Other tests cover the wait
 * dialog when the counter's connection is lost and leaving screens before their delayed work
 * starts. busy keeps the shell processes so the @After method can end them.
 */
package com.calsatra.phone.optimizer.fox;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.phone.optimizer.fox.Activity.DrawerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {

    /**
     * A fresh host per test, since JUnit builds a new test instance for each test method.
     */
    private Host host = new Host();
    private List<Process> busy = new ArrayList<>();

    /** A real process that uses some CPU time, then sleeps. */
    private ActivityManager.RunningAppProcessInfo busyApp(String packageName, int uid, int loops) throws Exception {
        // The loop's CPU time grows with loops; exec replaces the shell with sleep in the same
        // pid, so the ticks used stay recorded and stop growing.
        Process process = new ProcessBuilder("sh", "-c",
                "i=0; while [ $i -lt " + loops + " ]; do i=$((i+1)); done; echo done; exec sleep 600").start();
        busy.add(process);
        // Blocks until the loop has printed done, so the CPU use is complete before the pid is
        // handed out.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        ActivityManager.RunningAppProcessInfo info = ControlsTest.process(packageName, uid);
        info.pid = (int) process.pid();
        return info;
    }

    private static long ticks(ActivityManager.RunningAppProcessInfo process) throws Exception {
        String stat = new String(Files.readAllBytes(Paths.get("/proc/" + process.pid + "/stat")));
        // Splits after the last ')', as the command name may hold spaces or ')'; the state is then
        // fields[0], so fields[11] and fields[12] are stat's 14th and 15th fields, utime and stime
        // in clock ticks.
        String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
        return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
    }

    @After
    public void stopBusyApps() {
        busy.forEach(Process::destroy);
    }

    @Test
    public void usageScreenListsAppsByTheirMeasuredShare() throws Exception {
        host.install("com.example.mail", "Mail", 10101);
        host.install("com.example.game", "Game", 10102);
        ActivityManager.RunningAppProcessInfo mail = busyApp("com.example.mail", 10101, 200000);
        ActivityManager.RunningAppProcessInfo game = busyApp("com.example.game", 10102, 600000);
        ActivityManager.RunningAppProcessInfo self = busyApp(host.app.getPackageName(), host.app.getApplicationInfo().uid, 400000);
        ActivityManager.RunningAppProcessInfo system = ControlsTest.process("system", 1000);
        system.pid = (int) ProcessHandle.current().pid();
        ShadowActivityManager processes = shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE));
        processes.setProcesses(Arrays.asList(mail, game, self, system));

        // Drawer item 2 opens the usage screen; run(4) covers its 3 s delayed start.
        DrawerActivity activity = host.launch();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        host.run(4);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.power_usage);
        // Three processes used CPU, yet only Mail and Game get rows; neither the app itself nor
        // the system entry is listed.
        assertEquals(2, list.getAdapter().getItemCount());
        // The total takes in the app's own ticks but not the system entry's, so the shares shown
        // add to less than 100%; e.g. mail 20, game 60, self 40 give 120, Game 50.0% and Mail
        // 16.7%.
        double total = ticks(mail) + ticks(game) + ticks(self);
        // Largest share first: Game, with three times Mail's loops, is expected above Mail.
        String[][] expected = {{"Game", share(ticks(game) / total)}, {"Mail", share(ticks(mail) / total)}};
        for (int i = 0; i < 2; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.app_name)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.app_percent)).getText().toString());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.gettingapp_info).getVisibility());

        processes.setProcesses(Arrays.asList(mail, system));
        // Pausing and resuming makes the screen read the new process list, now Mail alone.
        host.launched.pause().resume();
        host.run(1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gettingapp_info).getVisibility());
    }

    @Test
    public void waitDialogClosesWhenTheCounterIsGone() throws Exception {
        // the one connection so far is the application's, to the counter
        shadowOf(host.app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        DrawerActivity activity = host.launch();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        host.run(4);
        // getLatestDialog needs a dialog to have been shown; that dialog must now be dismissed
        // although no counter is connected.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingScreensBeforeTheirDelayedStartsIsSafe() throws Exception {
        ActivityManager.RunningAppProcessInfo mail = ControlsTest.process("com.example.mail", 10101);
        // One listed process, on the test JVM's pid, so the screens have a real stat file to read.
        mail.pid = (int) ProcessHandle.current().pid();
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(mail));
        DrawerActivity activity = host.launch();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // the battery screen is left within its 5 s, the usage screen within its 3 s
        drawer.performItemClick(null, 2, 2);
        host.run(1);
        drawer.performItemClick(null, 1, 1);
        // Long enough for both screens' delayed starts to come due after they were left.
        host.run(10);
        host.battery(50, true);
        // The battery screen still updates from the broadcast, so the earlier delayed starts did
        // no harm.
        assertEquals("50%", Host.text(activity, R.id.battery_perc));
    }

    private static String share(double fraction) {
        // One decimal in the default locale, e.g. 0.1667 gives 16.7%.
        return String.format(Locale.getDefault(), "%.1f%%", fraction * 100);
    }
}
