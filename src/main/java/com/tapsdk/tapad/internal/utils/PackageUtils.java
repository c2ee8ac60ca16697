/*
 * Wraps PackageManager and Intent calls for the advertised app: checking whether a package is
 * installed, launching it, and building an install intent for a downloaded APK. The install intent
 * exposes the file through FileProvider, so the file must sit under a root configured for that
 * authority.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

public class PackageUtils {

    /**
     * 与 AndroidManifest.xml 中 FileProvider 的 authorities 一致
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.tapsdk.tapad.fileprovider";

    public static boolean isInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 asks for no extra data; the call only has to succeed or throw
            // NameNotFoundException.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 通过启动 Intent 打开已安装的应用，成功返回 true
     */
    public static boolean openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        // NEW_TASK is needed when starting an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            TapADLogger.e("open app fail:" + e.getMessage());
            return false;
        }
    }

    /**
     * 打开系统安装器安装 apkFile 的 Intent
     */
    public static Intent getInstallIntent(Context context, File apkFile) {
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
