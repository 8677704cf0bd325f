/*
 * Both checks read the current state on each call, so the answer can change between a check and
 * the file work that follows.
 */
package com.mivorio.dev628627.app685498;

import android.os.Environment;

/**
 * The state of the external storage that downloads are kept on.
 */
public final class StorageUtils {

    /** True when the storage is mounted for reading and writing. */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the storage is mounted, even read-only, so downloaded files can be read. */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // Read-only media passes here but fails isWritable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
