package com.tapsdk.tapad.internal.download;

/**
 * 任务的下载速度，随回调传给监听者
 */
public class SpeedCalculator {
}
