package com.elvodor.castlecrashers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** CPU diagnostics: every 2 s, until interrupted, logs each core's load and clock. */
final class CpuMonitor extends Thread {
    private static final String TAG = "CpuMonitor";

    CpuMonitor(Context c) {
        super(TAG);
        setDaemon(true);
    }

    @Override
    public void run() {
        List<long[]> last = stat();
        while (!isInterrupted()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            List<long[]> now = stat();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < now.size() && i < last.size(); i++) {
                long busy = now.get(i)[0] - last.get(i)[0];
                long total = Math.max(1, now.get(i)[1] - last.get(i)[1]);
                sb.append("cpu").append(i).append(' ').append(busy * 100 / total).append('%');
                String khz = read("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");
                if (khz != null) sb.append(' ').append(Long.parseLong(khz.trim()) / 1000).append(" MHz");
                sb.append("; ");
            }
            Log.i(TAG, sb.toString());
            last = now;
        }
    }

    /** Busy and total jiffies of each core, from /proc/stat. */
    private static List<long[]> stat() {
        List<long[]> out = new ArrayList<>();
        String text = read("/proc/stat");
        if (text == null) return out;
        for (String line : text.split("\n")) {
            if (!line.matches("cpu\\d+ .*")) continue;
            String[] f = line.trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < f.length; i++) total += Long.parseLong(f[i]);
            // idle and iowait are the fourth and fifth numbers.
            out.add(new long[] {total - Long.parseLong(f[4]) - Long.parseLong(f[5]), total});
        }
        return out;
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            return null;
        }
    }
}
