/*
 * A background thread that samples per-core counters from /proc/stat every two seconds. It logs
 * each core's load since the previous sample, plus the core's current clock from sysfs when that
 * is readable. Only the last sample is kept. Interrupting the thread ends the loop, and as a
 * daemon it does not keep the process alive.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** CPU diagnostics: every 2 s, until interrupted, logs each core's load and clock. */
final class CpuMonitor extends Thread {
    CpuMonitor(Context c) {
        super("CpuMonitor");
        // As a daemon thread it lets the process exit without being stopped first.
        setDaemon(true);
    }

    @Override
    public void run() {
        // The baseline sample makes the first log line cover the first two-second interval.
        List<long[]> last = stat();
        try {
            while (!isInterrupted()) {
                Thread.sleep(2000);
                List<long[]> now = stat();
                StringBuilder sb = new StringBuilder();
                // Only cores present in both samples are compared, so a core that appears or
                // disappears between samples never indexes past either list.
                for (int i = 0; i < Math.min(now.size(), last.size()); i++) {
                    long busy = now.get(i)[0] - last.get(i)[0], total = now.get(i)[1] - last.get(i)[1];
                    // Load is the busy delta over the total delta; e.g. 150 busy of 200 jiffies
                    // gives 75%. Math.max(1, …) avoids dividing by zero when no time passed.
                    sb.append("cpu").append(i).append(' ').append(busy * 100 / Math.max(1, total)).append('%');
                    String khz = read("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq").trim();
                    // sysfs gives kHz, and integer division turns it into MHz, e.g. 1804800
                    // becomes 1804. An unreadable file reads as empty and the clock is left out.
                    if (!khz.isEmpty()) sb.append(' ').append(Long.parseLong(khz) / 1000).append(" MHz");
                    sb.append("; ");
                }
                Log.i("CpuMonitor", sb.toString());
                last = now;
            }
        } catch (InterruptedException e) {
            // The game screen closed.
        }
    }

    /** Busy and total jiffies of each core, from /proc/stat (idle and iowait are its 4th and 5th numbers). */
    private static List<long[]> stat() {
        List<long[]> out = new ArrayList<>();
        for (String line : read("/proc/stat").split("\n")) {
            // Only per-core lines such as "cpu0 …" match; the aggregate "cpu " line has no digit
            // and is skipped.
            if (!line.matches("cpu\\d+ .*")) continue;
            String[] f = line.split("\\s+");
            long total = 0;
            for (int i = 1; i < f.length; i++) total += Long.parseLong(f[i]);
            // f[0] is the "cpuN" label, so busy is the total minus f[4] (idle) and f[5] (iowait).
            out.add(new long[] {total - Long.parseLong(f[4]) - Long.parseLong(f[5]), total});
        }
        return out;
    }

    private static String read(String path) {
        try {
            return Files.readString(Paths.get(path));
        } catch (IOException e) {
            // An unreadable /proc/stat reads as "", which yields no matching lines and an empty
            // sample.
            return "";
        }
    }
}
