/*
 * Runs each download task as one HTTP GET on a cached thread pool and tracks live runs in a map
 * keyed by task id. enqueue refuses a task whose id is already present or whose target file
 * another run is writing; otherwise it stores a Run and starts it on a worker thread. A run
 * streams the body into a .tmp file next to the target and renames it only on success, so the
 * target never holds a partial body. Listener calls follow the order taskStart, connectStart,
 * connectEnd, infoReady, progress, taskEnd, and are posted to the main thread when the task asks
 * for that.
 */
package com.tapsdk.tapad.internal.download;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 持有入队和下载中的任务，每个任务在后台线程上做一次 HTTP GET。
 */
public class DownloadDispatcher {

    /**
     * A cached pool gives each concurrent download its own thread, so runs never queue behind one
     * another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this object's monitor; an entry lives from enqueue until its run ends.
     */
    private final Map<Integer, Run> runs = new HashMap<>();

    /**
     * 入队或下载中的同一任务（url、目录和文件名相同），没有则为 null
     */
    public synchronized DownloadTask findSameTask(DownloadTask task) {
        Run run = runs.get(task.getId());
        return run != null ? run.task : null;
    }

    /**
     * True once a worker has begun execute; false while the run is only queued, and false after it
     * ends.
     */
    synchronized boolean isStarted(int id) {
        Run run = runs.get(id);
        return run != null && run.started;
    }

    public synchronized void cancel(int id) {
        Run run = runs.get(id);
        if (run != null) {
            // Only sets a flag, which the worker checks before each read and after copying. A run
            // cancelled before its worker starts still connects, then reads no body and ends
            // CANCELED.
            run.canceled = true;
        }
    }

    /**
     * 入队 task，回调交给 listener。相同任务已在下载时以 SAME_TASK_BUSY 结束，另一任务正在写同一文件时以 FILE_BUSY 结束。
     */
    synchronized void enqueue(final DownloadTask task, DownloadListener listener) {
        final Run run = new Run(task, listener);
        // The refused run never enters the map, and remove checks identity, so its end call leaves
        // the existing run in place.
        if (runs.containsKey(task.getId())) {
            run.end(EndCause.SAME_TASK_BUSY, null);
            return;
        }
        // A linear scan over live runs: two tasks with different ids but the same File are refused
        // here.
        for (Run other : runs.values()) {
            if (other.task.getFile().equals(task.getFile())) {
                run.end(EndCause.FILE_BUSY, null);
                return;
            }
        }
        // Stored before the worker is submitted, so findSameTask and cancel can see the run at
        // once.
        runs.put(task.getId(), run);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                run.execute();
            }
        });
    }

    private synchronized void remove(Run run) {
        // Removes the entry only if it is this run, so a refused duplicate cannot evict the run it
        // collided with.
        if (runs.get(run.task.getId()) == run) {
            runs.remove(run.task.getId());
        }
    }

    private class Run {
        final DownloadTask task;
        final DownloadListener listener;
        final SpeedCalculator speed = new SpeedCalculator();
        /**
         * Volatile because workers and other threads write and read these without the dispatcher
         * lock.
         */
        volatile boolean started;
        volatile boolean canceled;

        Run(DownloadTask task, DownloadListener listener) {
            this.task = task;
            this.listener = listener;
        }

        void execute() {
            started = true;
            callback(new Runnable() {
                @Override
                public void run() {
                    listener.taskStart(task);
                }
            });
            // With passIfAlreadyCompleted, an existing target ends COMPLETED with no network call;
            // its size and content are not checked.
            if (task.passIfAlreadyCompleted && task.getFile().exists()) {
                end(EndCause.COMPLETED, null);
                return;
            }
            // For game.apk the bytes go to game.apk.tmp in the same directory, so the final rename
            // stays inside one directory.
            File temp = new File(task.getFile().getPath() + ".tmp");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(task.url).openConnection();
                for (Map.Entry<String, List<String>> header : task.headerMapFields.entrySet()) {
                    for (String value : header.getValue()) {
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
                // Captured before connecting, because getRequestProperties throws once the
                // connection is open.
                final Map<String, List<String>> requestHeaders = connection.getRequestProperties();
                callback(new Runnable() {
                    @Override
                    public void run() {
                        listener.connectStart(task, 0, requestHeaders);
                    }
                });
                final int code = connection.getResponseCode();
                final Map<String, List<String>> responseHeaders = connection.getHeaderFields();
                callback(new Runnable() {
                    @Override
                    public void run() {
                        listener.connectEnd(task, 0, code, responseHeaders);
                    }
                });
                // Any status of 400 or more becomes an IOException, and so ends with ERROR.
                if (code >= 400) {
                    throw new IOException("response code " + code);
                }
                // getContentLengthLong returns -1 when the length is unknown. Clamped to 0, it
                // passes the space check, and the length check after copy is skipped.
                long total = Math.max(0, connection.getContentLengthLong());
                File dir = task.getFile().getParentFile();
                // The mkdirs result is ignored; a missing directory surfaces later as an
                // IOException when the temp file is opened.
                dir.mkdirs();
                // For example, a 200 MB body with 150 MB usable ends PRE_ALLOCATE_FAILED before
                // any byte is read; the finally block still disconnects.
                if (total > dir.getUsableSpace()) {
                    end(EndCause.PRE_ALLOCATE_FAILED, new IOException("no space for " + total + " bytes"));
                    return;
                }
                // A single block covering the full length; fromBreakpoint is always false here.
                final BreakpointInfo info = new BreakpointInfo(total);
                task.setInfo(info);
                callback(new Runnable() {
                    @Override
                    public void run() {
                        listener.infoReady(task, info, false, null);
                    }
                });
                // copy returns early with a partial count when cancelled.
                long offset = copy(connection.getInputStream(), temp);
                if (canceled) {
                    temp.delete();
                    end(EndCause.CANCELED, null);
                } else if (total > 0 && offset != total) {
                    throw new IOException("body ended at " + offset + " of " + total + " bytes");
                } else if (temp.renameTo(task.getFile())) {
                    end(EndCause.COMPLETED, null);
                } else {
                    // A failed rename ends as ERROR, and the catch deletes the temp file.
                    throw new IOException("rename to " + task.getFile() + " failed");
                }
            } catch (IOException e) {
                // A cancel that shows up as an IOException, such as from a closed stream, still
                // ends CANCELED with no exception attached.
                temp.delete();
                end(canceled ? EndCause.CANCELED : EndCause.ERROR, canceled ? null : e);
            } finally {
                // Runs on every path inside the try, including the early PRE_ALLOCATE_FAILED
                // return.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * 写入 temp，直到读完或取消；progress 回调间隔不小于任务设定的毫秒数
         */
        private long copy(InputStream in, File temp) throws IOException {
            long offset = 0;
            // Starting at 0 means the first chunk always triggers a progress callback.
            long lastCallback = 0;
            byte[] buffer = new byte[8192];
            // try-with-resources closes both streams even when a write throws; the caller
            // disconnects the connection.
            try (InputStream input = in; OutputStream out = new FileOutputStream(temp)) {
                int read;
                // canceled is checked before each read, so a cancel takes effect within one 8 KB
                // buffer unless a blocking read is waiting for data.
                while (!canceled && (read = input.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    offset += read;
                    long now = System.currentTimeMillis();
                    // For example, with a 1000 ms interval, chunks arriving 400 ms and 1100 ms
                    // after a report give one report, at 1100 ms. Bytes after the last report are
                    // not reported before taskEnd.
                    if (now - lastCallback >= task.minIntervalMillisCallbackProcess) {
                        lastCallback = now;
                        // Copied into a final local because a posted Runnable may run after offset
                        // has moved on.
                        final long current = offset;
                        callback(new Runnable() {
                            @Override
                            public void run() {
                                listener.progress(task, current, speed);
                            }
                        });
                    }
                }
            }
            return offset;
        }

        void end(final EndCause cause, final Exception realCause) {
            // Removed before taskEnd is delivered, so a listener that enqueues the same task again
            // from taskEnd is not refused with SAME_TASK_BUSY.
            remove(this);
            callback(new Runnable() {
                @Override
                public void run() {
                    listener.taskEnd(task, cause, realCause, speed);
                }
            });
        }

        private void callback(Runnable call) {
            // When false, listener methods run on the worker thread, or on the enqueue caller's
            // thread for the two BUSY refusals.
            if (task.autoCallbackToUIThread) {
                mainHandler.post(call);
            } else {
                call.run();
            }
        }
    }
}
