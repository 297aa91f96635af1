/*
 * Reads hardware facts without keeping any state: the highest maximum CPU frequency across cores
 * from sysfs, total RAM from ActivityManager, and whether the package manager reports a
 * display-notch feature.
 */
package com.teltario.selfiemaster.beautylive;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

public class DeviceInfo {
    public static float getMaxCpuFrequency() {
        float result = 0.0f;
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File path) {
                // Pattern.matches needs the whole name to match, so cpu0 or cpu12 pass while
                // sibling entries such as cpufreq or cpuidle do not.
                return Pattern.matches("cpu[0-9]+", path.getName());
            }
        };
        //Get directory containing CPU info
        File dir = new File("/sys/devices/system/cpu/");
        //Filter to only list the devices we care about
        File[] files = dir.listFiles(filter);
        for (File file : files) {
            RandomAccessFile reader = null;
            try {
                //Construct the file name
                String fileName = file.getPath() + "/cpufreq/cpuinfo_max_freq";
                //Read and parse the contents of the file
                reader = new RandomAccessFile(fileName, "r");
                // The sysfs value is in kHz, so dividing by 1,000,000 gives GHz, e.g. 2457600
                // becomes 2.4576.
                float cpuFreq = Float.parseFloat(reader.readLine()) / 1000000.0f;
                //Check if the freq is the highest so far
                if (cpuFreq > result) {
                    result = cpuFreq;
                }
            } catch (FileNotFoundException e) {
                // A core that cannot be read is logged and skipped; if none can be read the method
                // returns 0.
                Log.w("SelfieMaster", "getCpuFrequency" + ", File not found: " + file.getPath() + "/cpufreq/cpuinfo_max_freq");
            } catch (IOException e) {
                Log.w("SelfieMaster", "getCpuFrequency" + ", Read file failed: " + file.getPath() + "/cpufreq/cpuinfo_max_freq");
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    public static float getTotalMemoryGb(Context context) {
        // -1 marks a missing context so it cannot be mistaken for a real size.
        if(context == null) return -1;

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Converts bytes to GiB, e.g. 4294967296 bytes gives 4.0.
        float totalMem = memoryInfo.totalMem / 1024.0f / 1024.0f / 1024.0f;
        return totalMem;
    }

    public static boolean hasNotch(Context context) {
        // 劉海屏
        return context.getPackageManager().hasSystemFeature("asus.hardware.display.notch");
    }
}
