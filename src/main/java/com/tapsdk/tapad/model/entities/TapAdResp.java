/*
 * Holds response constants; the default APK download type is 0.
 */
package com.tapsdk.tapad.model.entities;

public class TapAdResp {

    public static final class ApkDownloadType {
        public static final int ApkDownloadType_default = 0;
    }
}
