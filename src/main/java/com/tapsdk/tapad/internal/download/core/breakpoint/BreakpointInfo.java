/*
 * Holds the total length a download learned from the server; it cannot change after construction.
 */
package com.tapsdk.tapad.internal.download.core.breakpoint;

/**
 * 服务端返回的文件信息
 */
public class BreakpointInfo {

    private final long totalLength;

    public BreakpointInfo(long totalLength) {
        this.totalLength = totalLength;
    }

    /**
     * 文件总长度，服务端未给出时为 0
     */
    public long getTotalLength() {
        return totalLength;
    }
}
