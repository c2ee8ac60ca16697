/*
 * Turns a download-finished broadcast into a system notification whose tap opens the install
 * screen for the APK. The intent must carry the serialized AdInfo under "ad" and the APK path
 * under "filePath"; if either is missing, nothing is posted.
 */
package com.tapsdk.tapad.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * 收到 ApkDownloader 下载完成的广播后发出通知，点击通知打开系统安装器
 */
public class ApkNotificationReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "tapad_download";

    @Override
    public void onReceive(Context context, Intent intent) {
        AdInfo adInfo = (AdInfo) intent.getSerializableExtra("ad");
        String filePath = intent.getStringExtra("filePath");
        if (adInfo == null || filePath == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an id that already exists does not add a second one, so this
        // runs on every broadcast.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_DEFAULT));
        try {
            // The path's hashCode serves as both request code and notification id. A second
            // broadcast for the same file therefore replaces the earlier notification, and
            // FLAG_UPDATE_CURRENT refreshes its intent.
            PendingIntent install = PendingIntent.getActivity(context, filePath.hashCode(),
                    PackageUtils.getInstallIntent(context, new File(filePath)),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(adInfo.appInfo.appName + " 下载完成")
                    .setContentText("点击安装")
                    .setContentIntent(install)
                    .setAutoCancel(true)
                    .build();
            manager.notify(filePath.hashCode(), notification);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught here; any other failure while building the
            // install intent propagates out of onReceive.
            TapADLogger.e("apk notification fail:" + e.getMessage());
        }
    }
}
