/*
 * Derives a task's status from the dispatcher and the disk: a task the dispatcher holds is RUNNING
 * once started and PENDING before that.
 */
package com.tapsdk.tapad.internal.download;

public class StatusUtil {

    public enum Status {
        /**
         * 已入队，尚未连接
         */
        PENDING,
        RUNNING,
        /**
         * 文件已完整下载
         */
        COMPLETED,
        IDLE
    }

    public static boolean isSameTaskPendingOrRunning(DownloadTask task) {
        return DownloadEngine.getInstance().getDispatcher().findSameTask(task) != null;
    }

    public static Status getStatus(DownloadTask task) {
        DownloadDispatcher dispatcher = DownloadEngine.getInstance().getDispatcher();
        if (dispatcher.findSameTask(task) != null) {
            return dispatcher.isStarted(task.getId()) ? Status.RUNNING : Status.PENDING;
        }
        // No length or checksum is compared here, so any existing file at the path gives
        // COMPLETED.
        return task.getFile().exists() ? Status.COMPLETED : Status.IDLE;
    }
}
