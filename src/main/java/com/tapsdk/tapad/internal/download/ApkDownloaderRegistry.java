/*
 * Keeps a process-wide singleton map from each downloader's task tag to the ApkDownloader last
 * registered under it.
 */
package com.tapsdk.tapad.internal.download;

import com.tapsdk.tapad.internal.ApkDownloader;

import java.util.HashMap;
import java.util.Map;

/**
 * 按任务标签（APK 文件名）记录最近启动下载的 ApkDownloader
 */
public class ApkDownloaderRegistry {

    private static final ApkDownloaderRegistry INSTANCE = new ApkDownloaderRegistry();

    private final Map<Object, ApkDownloader> downloaders = new HashMap<>();

    public static ApkDownloaderRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(ApkDownloader downloader) {
        // A later registration with an equal tag replaces the earlier entry; access is
        // synchronized on the registry.
        downloaders.put(downloader.getTaskTag(), downloader);
    }
}
