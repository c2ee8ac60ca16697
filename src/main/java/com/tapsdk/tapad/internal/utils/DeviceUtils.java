/*
 * Answers device questions through Android system services: whether the active network is
 * connected, whether it is Wi-Fi, and how much memory is available and how much there is in total.
 * getMemoryInfo uses the application context in TapAdContextHolder, so that must be set before it
 * is called.
 */
package com.tapsdk.tapad.internal.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tapsdk.tapad.TapAdContextHolder;

public class DeviceUtils {

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Connected mobile or other network types give false; only the active network's type is
        // checked.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * @return [0] 可用内存，[1] 总内存（单位：Byte）
     */
    public static long[] getMemoryInfo() {
        ActivityManager manager = (ActivityManager) TapAdContextHolder.applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return new long[]{info.availMem, info.totalMem};
    }
}
