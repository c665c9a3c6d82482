/*
 * Serves the ICounterService binder interface; getUidInfo measures, serializes and returns the
 * energy of every uid with a running app process. onCreate records each running process's CPU
 * ticks as a baseline. Each later measure reads the ticks again and subtracts that baseline. It
 * then turns ticks into seconds and seconds into joules at the fixed CPU power, summing processes
 * by uid. Results are Java-serialized UidInfo arrays, so the reader must deserialize them with the
 * same UidInfo class.
 */
package com.calsatra.phone.optimizer.fox.AppPowerUsage.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.calsatra.phone.optimizer.service.ICounterService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Measures each uid's CPU energy from the moment the service started: the CPU time
 * (utime + stime in /proc/<pid>/stat) of the running app processes, at CPU_POWER_WATTS while busy.
 */
public class CounterService extends Service {

    /** Power the CPU draws while it runs a process, in watts. */
    public static final double CPU_POWER_WATTS = 0.5;
    /** Clock ticks in one second of /proc/<pid>/stat times. */
    public static final int CLOCK_TICKS_PER_SECOND = 100;
    /** The measured parts, one bit each. */
    public static final int PART_CPU = 1;
    /** Measured parts that can't be split by uid: none, CPU time is kept per process. */
    public static final int NO_UID_MASK = 0;

    /** CPU ticks each process had used when the service started. */
    private final Map<Integer, Long> mStartTicks = new HashMap<Integer, Long>();

    /**
     * getUidInfo passes only ignoreMask on; windowType plays no part in the result.
     */
    private final ICounterService.Stub mBinder = new ICounterService.Stub() {
        @Override
        public int getNoUidMask() {
            return NO_UID_MASK;
        }

        @Override
        public byte[] getUidInfo(int windowType, int ignoreMask) {
            return serialize(measure(ignoreMask));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Only processes running at creation get a baseline. One started later has none and is
        // measured from zero, that is, over its whole CPU time.
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses()) {
            long ticks = cpuTicks(process.pid);
            // A process whose stat can't be read (-1) gets no baseline.
            if (ticks >= 0) {
                mStartTicks.put(process.pid, ticks);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Every window is the total since the service started. */
    private UidInfo[] measure(int ignoreMask) {
        SparseArray<UidInfo> byUid = new SparseArray<UidInfo>();
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses()) {
            long ticks = cpuTicks(process.pid);
            // Unreadable processes are left out of this measure entirely, not counted as zero.
            if (ticks < 0) {
                continue;
            }
            Long start = mStartTicks.get(process.pid);
            // Example: 1,200 ticks past the baseline gives 1200 / 100 = 12 s, times 0.5 W = 6 J.
            // With the CPU bit set in ignoreMask, every process counts 0 J but its uid still
            // appears.
            double joules = (ignoreMask & PART_CPU) != 0 ? 0
                    : (double) (ticks - (start == null ? 0 : start)) / CLOCK_TICKS_PER_SECOND * CPU_POWER_WATTS;
            // Processes sharing a uid add into one UidInfo, so the result holds one entry per uid.
            UidInfo info = byUid.get(process.uid);
            if (info == null) {
                byUid.put(process.uid, new UidInfo(process.uid, joules));
            } else {
                info.totalEnergy += joules;
            }
        }
        // SparseArray keeps its keys sorted, so the array comes out in ascending uid order.
        UidInfo[] infos = new UidInfo[byUid.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = byUid.valueAt(i);
        }
        return infos;
    }

    private List<ActivityManager.RunningAppProcessInfo> runningProcesses() {
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses();
        return processes != null ? processes : java.util.Collections.<ActivityManager.RunningAppProcessInfo>emptyList();
    }

    /** utime + stime of the process, or -1 when it can't be read. */
    static long cpuTicks(int pid) {
        try {
            FileInputStream in = new FileInputStream(new File("/proc/" + pid + "/stat"));
            byte[] buffer = new byte[1024];
            int length = in.read(buffer);
            in.close();
            // A read at end of file returns -1, which becomes an empty string; the substring below
            // then throws and the method returns -1.
            String stat = new String(buffer, 0, Math.max(length, 0), "US-ASCII");
            // The name in brackets may hold spaces; the fields after it start at the state (3rd).
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            // After the closing bracket and its space, fields[0] is stat field 3. So fields[11]
            // and fields[12] are stat fields 14 and 15, utime and stime.
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static byte[] serialize(UidInfo[] infos) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(infos);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            Log.e("CounterService", "serialize", e);
            // On failure, the binder call hands back null instead of bytes.
            return null;
        }
    }
}
