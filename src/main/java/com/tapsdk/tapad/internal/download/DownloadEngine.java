/*
 * Holds the process-wide singleton that owns one DownloadDispatcher, created when the class loads.
 */
package com.tapsdk.tapad.internal.download;

public class DownloadEngine {

    private static final DownloadEngine INSTANCE = new DownloadEngine();

    private final DownloadDispatcher dispatcher = new DownloadDispatcher();

    public static DownloadEngine getInstance() {
        return INSTANCE;
    }

    public DownloadDispatcher getDispatcher() {
        return dispatcher;
    }
}
