/*
 * Lists the outcomes a download task can end with, as passed to taskEnd.
 */
package com.tapsdk.tapad.internal.download.core.cause;

/**
 * 下载任务结束的原因
 */
public enum EndCause {
    COMPLETED,
    ERROR,
    CANCELED,
    /**
     * 另一个任务正在写同一个文件
     */
    FILE_BUSY,
    /**
     * 相同的任务正在下载
     */
    SAME_TASK_BUSY,
    /**
     * 存储空间放不下整个文件
     */
    PRE_ALLOCATE_FAILED
}
