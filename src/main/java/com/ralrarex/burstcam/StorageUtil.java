/*
 * Checks external storage: whether it is mounted writable and how many megabytes are free.
 */
package com.ralrarex.burstcam;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

public class StorageUtil {

    static boolean isExternalStorageMounted() {
        boolean mounted;
        String state = Environment.getExternalStorageState();
        // True only for MEDIA_MOUNTED; a read-only mount reports a different state and yields
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mounted = true;
        } else {
            mounted = false;
        }
        return mounted;
    }

    static float getFreeSpaceMb() {
        float freeSpace = 0F;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Values are held as floats before multiplying so the byte count cannot overflow an
            // int; for example, 4096-byte blocks times 256000 free blocks / 1048576 = 1000 MB. Any
            // failure returns 0.
            float blockSize = stat.getBlockSize();
            float availableBlocks = stat.getAvailableBlocks();
            freeSpace = blockSize * availableBlocks / 1048576F;
        }
        catch (Exception e) {
            Log.e("Util", "StatFs", e);
        }
        return freeSpace;
    }
}
