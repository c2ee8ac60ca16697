/*
 * Fans each download callback out to every listener registered under the task's id, and passes
 * itself to the dispatcher as the listener of any task it enqueues. Registrations live in a map
 * from id to list, guarded by this object's lock. Each callback copies the list under the lock and
 * calls the listeners outside it, so a listener may attach or detach during a callback without a
 * ConcurrentModificationException. Because lookups use only the id, a listener attached through
 * one DownloadTask object also hears about an equal task created elsewhere.
 */
package com.tapsdk.tapad.internal.download;

import com.tapsdk.tapad.internal.download.base.listener.assist.SpeedAssist;
import com.tapsdk.tapad.internal.download.core.breakpoint.BlockInfo;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按任务 id 管理监听。同一任务的所有监听都收到回调，所以后来挂上的监听也能收到正在下载的任务的进度和结束。
 */
public class ListenerManager implements DownloadListener {

    /**
     * Keys are task ids; an entry can hold an empty list, because attachListener creates the list
     * even when the listener is null.
     */
    private final Map<Integer, List<DownloadListener>> listeners = new HashMap<>();

    public synchronized void attachListener(DownloadTask task, DownloadListener listener) {
        List<DownloadListener> list = listeners.get(task.getId());
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(task.getId(), list);
        }
        // Null listeners are ignored and a listener already present is not added again, so each
        // listener gets every callback once.
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void detachListener(DownloadTask task, DownloadListener listener) {
        List<DownloadListener> list = listeners.get(task.getId());
        if (list != null) {
            // Removes one occurrence by equals; the id's entry stays in the map even when its list
            // becomes empty.
            list.remove(listener);
        }
    }

    /**
     * 挂上监听，并在同一任务没有入队或下载时启动 task
     */
    public void attachEndListener(DownloadTask task, DownloadListener listener) {
        // Attaching first puts the listener on the list before any callback of a newly enqueued
        // task; if an equal task is already pending or running, nothing is enqueued and the
        // listener relies on that task's callbacks reaching this manager.
        attachListener(task, listener);
        DownloadDispatcher dispatcher = DownloadEngine.getInstance().getDispatcher();
        if (dispatcher.findSameTask(task) == null) {
            // Passing this manager as the task's listener routes the engine's callbacks through
            // the fan-out methods below.
            dispatcher.enqueue(task, this);
        }
    }

    /**
     * 取消 id 对应的入队或下载中的任务
     */
    public void removeTask(int id) {
        DownloadEngine.getInstance().getDispatcher().cancel(id);
    }

    /**
     * 任务正在入队或下载，且 listener 挂在它上面
     */
    public synchronized boolean isTaskActive(DownloadTask task, DownloadListener listener) {
        List<DownloadListener> list = listeners.get(task.getId());
        // Both conditions must hold: a listener still on the list of a finished task, or a running
        // task this listener never joined, both give false.
        return StatusUtil.isSameTaskPendingOrRunning(task) && list != null && list.contains(listener);
    }

    /**
     * 从任务上摘下所有监听，listener 不再收到任何任务的回调
     */
    public synchronized void detachAllListeners(DownloadTask task, DownloadListener listener) {
        // Drops the whole list for this task, including other listeners on it, then removes the
        // listener from every other task's list; the other ids' entries remain.
        listeners.remove(task.getId());
        for (List<DownloadListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    private synchronized List<DownloadListener> listenersOf(DownloadTask task) {
        List<DownloadListener> list = listeners.get(task.getId());
        // Returns a copy so the callback loops run outside the lock; an unknown id gives an empty
        // list, and the callback then does nothing.
        return list != null ? new ArrayList<>(list) : new ArrayList<DownloadListener>();
    }

    @Override
    public void taskStart(DownloadTask task) {
        // Listeners run on the thread that called taskStart, in the order they were attached.
        for (DownloadListener listener : listenersOf(task)) {
            listener.taskStart(task);
        }
    }

    @Override
    public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaders) {
        for (DownloadListener listener : listenersOf(task)) {
            listener.connectStart(task, blockIndex, requestHeaders);
        }
    }

    @Override
    public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaders) {
        for (DownloadListener listener : listenersOf(task)) {
            listener.connectEnd(task, blockIndex, responseCode, responseHeaders);
        }
    }

    @Override
    public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, SpeedAssist.SpeedModel model) {
        for (DownloadListener listener : listenersOf(task)) {
            listener.infoReady(task, info, fromBreakpoint, model);
        }
    }

    @Override
    public void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset, SpeedCalculator blockSpeed) {
        for (DownloadListener listener : listenersOf(task)) {
            listener.progressBlock(task, blockIndex, currentBlockOffset, blockSpeed);
        }
    }

    @Override
    public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
        for (DownloadListener listener : listenersOf(task)) {
            listener.progress(task, currentOffset, taskSpeed);
        }
    }

    @Override
    public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed) {
        for (DownloadListener listener : listenersOf(task)) {
            listener.blockEnd(task, blockIndex, info, blockSpeed);
        }
    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
        for (DownloadListener listener : listenersOf(task)) {
            listener.taskEnd(task, cause, realCause, taskSpeed);
        }
    }
}
