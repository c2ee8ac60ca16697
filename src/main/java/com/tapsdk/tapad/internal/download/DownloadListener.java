/*
 * Receives the lifecycle of one download task as DownloadDispatcher delivers it. Calls arrive on
 * the main thread or on the worker thread, depending on the task's autoCallbackToUIThread flag.
 */
package com.tapsdk.tapad.internal.download;

import com.tapsdk.tapad.internal.download.base.listener.assist.SpeedAssist;
import com.tapsdk.tapad.internal.download.core.breakpoint.BlockInfo;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;

import java.util.List;
import java.util.Map;

/**
 * 下载任务的回调。引擎按 taskStart、connectStart、connectEnd、infoReady、progress、taskEnd 的顺序调用；
 * 整文件单块下载，不调用 progressBlock 和 blockEnd。
 */
public interface DownloadListener {

    void taskStart(DownloadTask task);

    /**
     * DownloadDispatcher always passes blockIndex 0 because it uses one block.
     */
    void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaders);

    void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaders);

    /**
     * DownloadDispatcher always passes fromBreakpoint as false and a null model.
     */
    void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, SpeedAssist.SpeedModel model);

    void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset, SpeedCalculator blockSpeed);

    void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed);

    void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed);

    /**
     * From DownloadDispatcher, realCause is non-null only for ERROR and PRE_ALLOCATE_FAILED. A
     * refused task gets taskEnd alone, with no taskStart, and an already-completed pass gets only
     * taskStart and taskEnd.
     */
    void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed);
}
