/*
 * Holds one ad's download state and progress and turns view requests into ApkDownloader runs.
 * Views call dispatch with a Request subtype. Each start builds a new ApkDownloader whose listener
 * updates the state and notifies every registered DownloadCallback. The callback list is a
 * CopyOnWriteArrayList, so callbacks can be added or removed while a notification loop runs.
 * install launches the system installer, then listens for the ad's package being added.
 */
package com.tapsdk.tapad.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 持有一个广告的下载状态和进度，执行视图发来的下载、暂停和安装请求
 */
public class DownloadPresenter {

    private final Context context;
    private final List<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Moves to STARTED on each start, then to COMPLETED or ERROR from the downloader listener; no
     * code here sets it back to DEFAULT.
     */
    private DownloadState downloadState = DownloadState.DEFAULT;
    private int progress;
    /**
     * Remembered so that a DownloadToggleRequest can restart the last ad after a pause or an
     * error.
     */
    private AdInfo lastAdInfo;
    /**
     * Replaced on each start, so cancel always acts on the most recent run.
     */
    private ApkDownloader apkDownloader;

    public DownloadPresenter(Context context, DownloadCallback callback) {
        // Keeps the application context instead of the one passed in, so the presenter does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
        callbacks.add(callback);
    }

    /**
     * 视图显示期间也收到下载回调，如广告浮层里的 Banner；不再显示时用 removeCallback 移除
     */
    public void addCallback(DownloadCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(DownloadCallback callback) {
        callbacks.remove(callback);
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public int getProgress() {
        return progress;
    }

    public void dispatch(Request request) {
        if (request instanceof DownloadRequest) {
            startDownload(((DownloadRequest) request).adInfo, ApkDownloader.MODE_DEFAULT);
        } else if (request instanceof DownloadStartRequest) {
            startDownload(((DownloadStartRequest) request).adInfo, ApkDownloader.MODE_FORCE);
        } else if (request instanceof DownloadToggleRequest) {
            // Cancelling leaves the state at STARTED here; it changes only through the downloader
            // listener. With no earlier start, lastAdInfo is null and the toggle does nothing.
            if (downloadState == DownloadState.STARTED) {
                apkDownloader.cancel();
            } else if (lastAdInfo != null) {
                startDownload(lastAdInfo, ApkDownloader.MODE_DEFAULT);
            }
        } else if (request instanceof InstallRequest) {
            install(((InstallRequest) request).adInfo);
        }
    }

    private void startDownload(AdInfo adInfo, int mode) {
        lastAdInfo = adInfo;
        apkDownloader = new ApkDownloader(context, adInfo, mode);
        apkDownloader.setListener(new ApkDownloader.ApkDownloadListener() {
            @Override
            public void onSuccess(File apkFile) {
                // Progress is forced to 100 on success, whatever percentage was last reported.
                progress = 100;
                downloadState = DownloadState.COMPLETED;
                for (DownloadCallback callback : callbacks) {
                    callback.onDownloadComplete();
                }
            }

            @Override
            public void onProgress(int percentage) {
                progress = percentage;
                for (DownloadCallback callback : callbacks) {
                    callback.onProgress(percentage);
                }
            }

            @Override
            public void onInfo(int code, String info) {
                // Info messages are only logged; state and callbacks are left unchanged.
                TapADLogger.d("download info " + code + ":" + info);
            }

            @Override
            public void onFailure(int code, Exception exception) {
                // progress keeps its last value on failure.
                downloadState = DownloadState.ERROR;
                for (DownloadCallback callback : callbacks) {
                    callback.onDownloadError();
                }
            }
        });
        // State and progress are reset and onStateChanged is sent before startDownload is called,
        // so a callback that reads getDownloadState sees STARTED at 0.
        progress = 0;
        downloadState = DownloadState.STARTED;
        for (DownloadCallback callback : callbacks) {
            callback.onStateChanged();
        }
        apkDownloader.startDownload();
    }

    /**
     * 打开系统安装器；安装器打不开时回调 onInstallFail，应用装好后回调 onInstallSuccess
     */
    private void install(final AdInfo adInfo) {
        try {
            // Any exception from resolving the file or starting the installer, such as no activity
            // for the intent, reports onInstallFail and skips the package listener.
            context.startActivity(PackageUtils.getInstallIntent(context, ApkDownloader.getApkFile(context, adInfo)));
        } catch (Exception e) {
            TapADLogger.e("install fail:" + e.getMessage());
            for (DownloadCallback callback : callbacks) {
                callback.onInstallFail();
            }
            return;
        }
        // ACTION_PACKAGE_ADDED carries package:<name> data, and a filter with no data scheme would
        // match none of these broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Only the ad's own package counts: for package:com.example.game the
                // scheme-specific part is com.example.game. The receiver unregisters itself on
                // that match, so each install call leaves one receiver registered until that
                // package arrives.
                if (intent.getData() != null && adInfo.appInfo.packageName.equals(intent.getData().getSchemeSpecificPart())) {
                    context.unregisterReceiver(this);
                    for (DownloadCallback callback : callbacks) {
                        callback.onInstallSuccess();
                    }
                }
            }
        }, filter);
    }

    public enum DownloadState {
        DEFAULT,
        STARTED,
        ERROR,
        /**
         * 下载完成，待安装
         */
        COMPLETED
    }

    public interface DownloadCallback {
        void onInstallSuccess();

        void onProgress(int percentage);

        void onInstallFail();

        void onStateChanged();

        void onDownloadComplete();

        void onDownloadError();
    }

    /**
     * Marker base type; dispatch ignores any subclass it does not know.
     */
    public abstract static class Request {
    }

    public static class DownloadRequest extends Request {
        final AdInfo adInfo;

        public DownloadRequest(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    /**
     * 强制重新下载，用于下载完成但文件已不存在时
     */
    public static class DownloadStartRequest extends Request {
        final AdInfo adInfo;

        public DownloadStartRequest(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    public static class InstallRequest extends Request {
        final AdInfo adInfo;

        public InstallRequest(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }

    /**
     * 下载中时停止下载，否则重新开始上一个广告的下载
     */
    public static class DownloadToggleRequest extends Request {
    }
}
