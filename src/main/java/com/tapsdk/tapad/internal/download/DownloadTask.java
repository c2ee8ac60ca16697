/*
 * Describes one download: a URL, a target file built from a directory and a file name, request
 * headers and callback options, all fixed once the Builder builds it. The id is computed once from
 * the URL and the file's absolute path, and cancel hands only that id to the dispatcher reached
 * through DownloadEngine. The BreakpointInfo and a free-form tag are the only mutable state, and
 * setInfo is package-private.
 */
package com.tapsdk.tapad.internal.download;

import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次 HTTP GET 下载，写入 dirPath/filename。url、目录和文件名相同的任务 id 相同。
 */
public class DownloadTask {

    final String url;
    final File file;
    final Map<String, List<String>> headerMapFields;
    final int minIntervalMillisCallbackProcess;
    final boolean passIfAlreadyCompleted;
    final boolean defaultDownloadType;
    final boolean autoCallbackToUIThread;
    private final int id;
    /**
     * Volatile, so a value stored by setInfo on one thread is visible to getInfo readers on other
     * threads without locking.
     */
    private volatile BreakpointInfo info;
    private Object tag;

    private DownloadTask(Builder builder) {
        this.url = builder.url;
        // The path is resolved once here; a null dirPath leaves just the file name, relative to
        // the working directory.
        this.file = new File(builder.dirPath, builder.filename);
        this.headerMapFields = builder.headerMapFields;
        this.minIntervalMillisCallbackProcess = builder.minIntervalMillisCallbackProcess;
        this.passIfAlreadyCompleted = builder.passIfAlreadyCompleted;
        this.defaultDownloadType = builder.defaultDownloadType;
        this.autoCallbackToUIThread = builder.autoCallbackToUIThread;
        this.id = (url + File.pathSeparator + file.getAbsolutePath()).hashCode();
    }

    public int getId() {
        return id;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return file.getName();
    }

    /**
     * 连接成功前为 null
     */
    public BreakpointInfo getInfo() {
        return info;
    }

    void setInfo(BreakpointInfo info) {
        this.info = info;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Only the id reaches the dispatcher, so whatever it holds under this id is the target,
     * whichever DownloadTask object enqueued it.
     */
    public void cancel() {
        DownloadEngine.getInstance().getDispatcher().cancel(id);
    }

    public static class Builder {
        private final String url;
        private final String dirPath;
        private final String filename;
        /**
         * Starts as an empty map; setHeaderMapFields replaces the reference rather than adding to
         * it, and the built task keeps that same map object.
         */
        private Map<String, List<String>> headerMapFields = new HashMap<>();
        private int minIntervalMillisCallbackProcess;
        private boolean passIfAlreadyCompleted;
        private boolean defaultDownloadType;
        private boolean autoCallbackToUIThread;

        /**
         * Only these three values are required; every other option stays 0 or false until set.
         */
        public Builder(String url, String dirPath, String filename) {
            this.url = url;
            this.dirPath = dirPath;
            this.filename = filename;
        }

        public Builder setHeaderMapFields(Map<String, List<String>> headerMapFields) {
            this.headerMapFields = headerMapFields;
            return this;
        }

        /**
         * progress 回调的最小间隔
         */
        public Builder setMinIntervalMillisCallbackProcess(int minIntervalMillisCallbackProcess) {
            this.minIntervalMillisCallbackProcess = minIntervalMillisCallbackProcess;
            return this;
        }

        /**
         * 文件已完整存在时不再下载，直接以 COMPLETED 结束
         */
        public Builder setPassIfAlreadyCompleted(boolean passIfAlreadyCompleted) {
            this.passIfAlreadyCompleted = passIfAlreadyCompleted;
            return this;
        }

        public Builder setDefaultDownloadType(boolean defaultDownloadType) {
            this.defaultDownloadType = defaultDownloadType;
            return this;
        }

        /**
         * 所有回调都在主线程执行
         */
        public Builder setAutoCallbackToUIThread(boolean autoCallbackToUIThread) {
            this.autoCallbackToUIThread = autoCallbackToUIThread;
            return this;
        }

        public DownloadTask build() {
            return new DownloadTask(this);
        }
    }
}
