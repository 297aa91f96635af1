/*
 * Stores beauty-live state as one decimal integer in a file under the app's files folder, packing
 * a level code, a two-bit camera mode and two flag bits into it. writeBeautyLiveState encodes the
 * value and overwrites the file, and readStoredInt reads it back. isBeautyLiveMode and the bit
 * helpers decode single fields from that read, with -1 serving as the read-failure value. Two
 * helpers read device properties instead of the file.
 */
package com.teltario.selfiemaster.beautylive;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import com.teltario.camera2.util2.SystemPropertyReader;

public class BeautyLiveFileNode {
    private static final String TAG = "BeautyLiveFileNode";

    private static final String folderPath =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ?
            "/data/data/com.teltario.selfiemaster/files/" : "/data/data/com.teltario.selfiemaster/files/";
    private static final String fileName = "beautylive";
    /**
     * Set after the first write widens folder permissions, so that step runs once per process.
     */
    private static boolean permissionsSet = false;

    private static final int BIT19 = 0x80000;
    private static final int BIT20 = 0x100000;
    private static final int CAMERA_MODE_MASK = 0x03;
    private static final int CAMERA_MODE_MASK_SHIFT = 17;

    /**
     * Mask for bits 17 and 18 (0x60000), the camera mode field.
     */
    private static int bitFlags = CAMERA_MODE_MASK << CAMERA_MODE_MASK_SHIFT;

    public static int readStoredInt(Context context, int errorRetVal) {
        File file = new File(folderPath, fileName);

        StringBuilder rawInt = new StringBuilder();
        try {
            BufferedReader fileInputReader = new BufferedReader(new FileReader(file));

            String line;
            while ((line = fileInputReader.readLine()) != null) {
                rawInt.append(line);
            }
            fileInputReader.close();

        } catch (IOException e) {
            e.printStackTrace();
            return errorRetVal;
        }

        int value;
        try {
            value = Integer.parseInt(rawInt.toString());
        } catch (NumberFormatException e) {
            Log.w(TAG, "BeautyLiveFileNodegetInt[], wrong format: " + rawInt);
            return errorRetVal;
        }
        return value;
    }

    public static void writeBeautyLiveState(Context context, int level, boolean beautyLiveMode, boolean bit19Set, boolean bit20Set) {
        if (level < 0 || level > 10) {
            throw new IllegalArgumentException("value error, level: " + level + " need to be [0-10]");
        }

        // encode the level, then add the camera mode and flag bits
        int output;
        if (level != 0) {
            // Level 0 writes 0. Any other level sets bit 0, puts level*12 in bits 1-8 and level*10
            // from bit 9 up. For example, level 5 gives 1 + 120 + 25600 = 25721, and level 10
            // gives 51441, which stays below bit 17.
            output = ((level * 12) << 1) + 1 + ((level * 10) << 9);
        } else {
            output = 0;
        }
        // Mode adds 0x60000 (bits 17 and 18), so level 5 in mode becomes 25721 + 393216 = 418937.
        output += beautyLiveMode ? CAMERA_MODE_MASK << CAMERA_MODE_MASK_SHIFT : 0;

        output |= bit19Set ? BIT19 : 0;
        output |= bit20Set ? BIT20 : 0;
        String sInt = String.valueOf(output);

        if (sInt.getBytes().length < 0) {
            return;
        }

        File parentFile = new File(folderPath);

        if (!parentFile.exists()) {
            Log.d(TAG, "create root folder");
            makeDirs(parentFile);
        }
        // Marks the folder and its parent executable for all users, so the path to the file can be
        // traversed by other users.
        if (!permissionsSet) {
            parentFile.setExecutable(true, false);
            File rootFile = parentFile.getParentFile();
            if (rootFile != null) {
                rootFile.setExecutable(true, false);
            }
            permissionsSet = true;
        }

        File file = new File(parentFile, fileName);
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file, false);
            // The file is truncated to one line; readStoredInt joins lines before parsing, so the
            // trailing newline is dropped.
            fileWriter.append(sInt + '\n');
            fileWriter.flush();
            fileWriter.close();

            // The file ends up readable by everyone and writable only by its owner.
            file.setReadable(true, false);
            file.setWritable(false, false);
            file.setWritable(true, true);
        } catch (Exception e) {
            e.printStackTrace();
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e2) {
                    Log.d(TAG, "BeautyLiveFileNodefail to close file node");
                }
            }
        }
    }

    /**
     * Recurses up to the nearest existing ancestor and creates folders from there downward,
     * logging whether mkdirs succeeded at each level.
     */
    private static void makeDirs(File file) {
        if (file == null || file.exists())
            return;
        makeDirs(file.getParentFile());
        boolean result = file.mkdirs();
        Log.v(TAG, "makeFullDir: " + file.getAbsolutePath() + ", isSuccess = " + result);
    }

    /**
     * Only the exact value "1" counts; an unset property falls back to "unknown" and gives false.
     */
    public static boolean supportsTorch() {
        String value = SystemPropertyReader.getStringWithDefault("camera.beautylive.support_torch", "unknown");
        return value.equals("1");
    }

    /**
     * True only when both mode bits are set; an unreadable or unparseable file gives -1 and so
     * false.
     */
    public static boolean isBeautyLiveMode(Context context) {
        int bitFlagsProp = readStoredInt(context, -1);
        if (bitFlagsProp == -1) {
            return false;
        }
        return ((bitFlagsProp & bitFlags) >> CAMERA_MODE_MASK_SHIFT) == CAMERA_MODE_MASK;
    }

    /**
     * Writes with mode off and both flag bits clear, so any stored mode or flags are overwritten.
     */
    public static void writeLevel(Context context, int level) {
        writeBeautyLiveState(context, level, false, false, false);
    }

    public static boolean supportsFlip() {
        String value = SystemPropertyReader.getStringWithDefault("camera.beautylive.support_flip", "unknown");
        return value.equals("1");
    }

    public static boolean isBit19Set(Context context) {
        int bits = readBit(context, 19);
        return bits == 1;
    }

    /**
     * Returns the given bit of the stored value, or 0 when the file can't be read, so an
     * unreadable file reads as all flags clear.
     */
    private static int readBit(Context context, int bit) {
        int bitFlagsProp = readStoredInt(context, -1);
        if (bitFlagsProp == -1) {
            return 0;
        }
        return (bitFlagsProp >> bit) & 0x01;
    }

    public static boolean isBit20Set(Context context) {
        int bits = readBit(context, 20);
        return bits == 1;
    }

    public static void resetLevel(Context context) {
        writeLevel(context, 0);
    }
}
