package com.tapsdk.tapad.internal.download.base.listener;

import com.tapsdk.tapad.internal.download.DownloadListener;

/**
 * 带速度信息的下载监听
 */
public abstract class SpeedDownloadListener implements DownloadListener {
}
