/*
 * Groups shared string constants; the download-cause marker lives in a nested class.
 */
package com.tapsdk.tapad.constants;

public class Constants {

    public static class DownloadCause {
        /**
         * 下载结束原因带有此消息时，把结果作为信息回调给监听者
         */
        public static final String TRACKED_MESSAGE = "tapad_tracked_download";
    }
}
