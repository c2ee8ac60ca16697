/*
 * Groups speed-related types that the download listener callbacks pass along.
 */
package com.tapsdk.tapad.internal.download.base.listener.assist;

public class SpeedAssist {

    /**
     * 分块的速度信息。引擎整文件单块下载，infoReady 时为 null。
     */
    public static class SpeedModel {
    }
}
