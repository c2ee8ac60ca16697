package com.tapsdk.tapad.internal.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tapsdk.tapad.TapAdContextHolder;

public class DeviceUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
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
