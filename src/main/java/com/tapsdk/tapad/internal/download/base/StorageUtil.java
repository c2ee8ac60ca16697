/*
 * Reports the bytes a filesystem has available to apps, read through StatFs.
 */
package com.tapsdk.tapad.internal.download.base;

import android.os.StatFs;

public class StorageUtil {

    public static long getFreeSpaceBytes(StatFs statFs) {
        return statFs.getAvailableBytes();
    }
}
