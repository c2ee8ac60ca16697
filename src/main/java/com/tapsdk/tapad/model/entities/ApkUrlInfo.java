/*
 * One download location for an APK, with its expiry and its download type.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class ApkUrlInfo implements Serializable {

    public String url;
    /**
     * 过期时间（秒），小于 946656000 为相对时间，否则为绝对时间
     */
    public long expire;
    public int apkDownloadType;
}
