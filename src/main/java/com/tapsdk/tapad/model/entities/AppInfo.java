/*
 * Describes the advertised app: its identity, APK integrity data, download locations and the
 * listing details shown to users.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;
import java.util.List;

public class AppInfo implements Serializable {

    public String packageName;
    public String appName;
    public String apkMd5;
    /**
     * Expected APK size in bytes, kept apart from the display string appSize.
     */
    public long apkSize;
    /**
     * 展示用的大小，例如 "25.3MB"
     */
    public String appSize;
    public int apkVerifyType;
    public List<ApkUrlInfo> apkUrls;
    public AdInfo.ImageInfo appIconImage;
    public float tapScore;
    public String appDescUrl;
    public String appPrivacyPolicy;
    public String appPermissionsLink;
    public String appVersion;
    public String appDeveloper;

    public static final class ApkVerifyType {
        public static final int APK_VERIFY_TYPE_NOT_VERIFY = 1;
    }
}
