/*
 * Builds the app's folder path, "Burst Mode Camera" under the root of external storage.
 */
package com.ralrarex.burstcam;

public class StoragePaths {

    static String getAppDirectory() {
        return String.format("%s/%s", android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), "Burst Mode Camera");
    }
}
