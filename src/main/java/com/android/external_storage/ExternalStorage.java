/*
 * Reads the external storage state from Environment on each call and compares it with
 * MEDIA_MOUNTED; nothing is cached.
 */
package com.android.external_storage;

import android.os.Environment;

public class ExternalStorage {

    /**
     * True when the external storage, where the order files are written, is mounted for writing.
     */
    public static boolean havePermissionStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
