/*
 * Pairs an ad with the local path of its downloaded APK; both are fixed at construction.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

/**
 * 已下载但未安装的广告
 */
public class UninstalledAdInfo implements Serializable {

    public final AdInfo adInfo;
    public final String apkPath;

    public UninstalledAdInfo(AdInfo adInfo, String apkPath) {
        this.adInfo = adInfo;
        this.apkPath = apkPath;
    }
}
