/*
 * Downloads an advertised app's APK into a cache directory shared by all instances. It walks the
 * ad's URL list in order, skips expired entries, and verifies the finished file by size and MD5
 * before reporting success. startDownload removes a stale cached copy, picks a URL, checks the
 * network, and checks free storage on an IO thread. It then builds a DownloadTask and attaches
 * progressListener, and optionally a progress view, through a process-wide dispatcher. Engine
 * callbacks become Handler messages on the main looper, which relays them to the
 * ApkDownloadListener given to setListener, while a one-second Timer cancels a task whose progress
 * stalls. On an error with network, or on a failed check, requestNextUrl advances urlIndex and
 * restarts the whole flow, so one instance keeps mutable state across attempts.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;

import com.tapsdk.tapad.TapAdContextHolder;
import com.tapsdk.tapad.cache.UninstalledAdCache;
import com.tapsdk.tapad.constants.Constants;
import com.tapsdk.tapad.internal.download.ApkDownloaderRegistry;
import com.tapsdk.tapad.internal.download.DownloadEngine;
import com.tapsdk.tapad.internal.download.DownloadListener;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.ListenerManager;
import com.tapsdk.tapad.internal.download.SpeedCalculator;
import com.tapsdk.tapad.internal.download.StatusUtil;
import com.tapsdk.tapad.internal.download.base.StorageUtil;
import com.tapsdk.tapad.internal.download.base.listener.SpeedDownloadListener;
import com.tapsdk.tapad.internal.download.base.listener.assist.SpeedAssist;
import com.tapsdk.tapad.internal.download.core.breakpoint.BlockInfo;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.tracker.experiment.entities.Pair;
import com.tapsdk.tapad.internal.ui.views.ApkDownloadProgressView;
import com.tapsdk.tapad.internal.utils.DeviceUtils;
import com.tapsdk.tapad.internal.utils.Md5Util;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.UserAgentProvider;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ApkDownloader {

    /**
     * MODE_FORCE makes the first constructor show the progress view. It also stops startDownload
     * from attaching its listener when an identical task is already pending or running.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_FORCE = 1;
    /**
     * Values for Message.what; arg1 carries a failure code for MSG_ERROR and a percentage for
     * MSG_PROGRESS.
     */
    private static final int MSG_ERROR = -1;
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_PROGRESS = 2;
    private static final int MSG_INFO = 3;
    private static final String TAG = "APKDownload";
    /**
     * Static, so it is shared by every downloader; getCacheDir fills it lazily and keeps it once
     * it is non-empty.
     */
    private static String cacheDir;
    /**
     * Epoch seconds at construction. selectUrl adds relative expire values to it, so relative
     * expiry counts from this downloader's creation, not from each retry.
     */
    private final long startTime = System.currentTimeMillis() / 1000;
    private final AdInfo adInfo;
    /**
     * timerRunning stops startTimer from creating a second Timer while one is live. timeoutCount
     * counts watchdog ticks since the last progress callback.
     */
    private final AtomicBoolean timerRunning = new AtomicBoolean(false);
    private final AtomicInteger timeoutCount = new AtomicInteger(0);
    /**
     * Set to 1 on the first connectEnd and reported in the cancel exception as
     * has_connected_file_server.
     */
    private final AtomicInteger serverConnected = new AtomicInteger(0);
    private Context context;
    /**
     * Position in adInfo.appInfo.apkUrls of the URL in use. requestNextUrl increments it, and
     * selectUrl may move it further past expired or null entries.
     */
    private int urlIndex = 0;
    private DownloadTask downloadTask;
    private ApkDownloadListener apkListener;
    private SpeedDownloadListener progressListener;
    private ApkDownloadProgressView progressView;
    private boolean showProgressView = false;
    private int downloadMode = MODE_DEFAULT;

    private Timer timer;

    /**
     * Bound to the main looper, so every listener callback below runs on the UI thread whichever
     * thread posts. If apkListener is null when a message is handled, the message is only logged
     * and is lost.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 在主线程中更新下载进度
            int what = msg.what;
            if (apkListener == null) {
                TapADLogger.d("APKDownload download " + what + " apkDownloadListener is null");
                return;
            }

            switch (what) {
                case MSG_ERROR:
                    // arg1 is the failure code and obj the exception, possibly null. onInfo gets a
                    // message-and-class summary before onFailure, and anything either callback
                    // throws is swallowed.
                    try {
                        int arg = msg.arg1;
                        Exception exception = (Exception) msg.obj;
                        String exceptionClass = msg.obj != null ? msg.obj.getClass().getName() : "no exception class";

                        StringBuilder builder = new StringBuilder();
                        builder.append("message:").append(exception != null ? exception.getMessage() : "no exception message")
                                .append(",").append("class:").append(exceptionClass);
                        String info = builder.toString();

                        apkListener.onInfo(arg, info);

                        apkListener.onFailure(arg, exception);
                    } catch (Throwable ignore) {
                    }
                    break;
                case MSG_SUCCESS:
                    // obj is the absolute path string that onTaskEnd put in the message.
                    String apkFilePath = (String) msg.obj;
                    apkListener.onSuccess(new File(apkFilePath));

                    TapADLogger.d("ApkDownload handleMessage DOWNLOAD_SUCCESS");
                    break;
                case MSG_PROGRESS:
                    int progress = msg.arg1;
                    apkListener.onProgress(progress);
                    break;
                case MSG_INFO:
                    if (msg.obj instanceof String) {
                        String msgStr = (String) msg.obj;
                        // Info messages pass MSG_INFO itself (3) as the code to onInfo.
                        apkListener.onInfo(MSG_INFO, msgStr);
                    }
                    break;
            }
        }
    };

    /**
     * Only MODE_FORCE (1) turns the progress view on. The application context is kept, and the
     * cache dir and progressListener are set up before any download can start.
     */
    public ApkDownloader(Context context, AdInfo adInfo, int downloadMode) {
        this.adInfo = adInfo;
        if (downloadMode == MODE_FORCE) {
            this.showProgressView = true;
        }
        this.downloadMode = downloadMode;
        this.context = context.getApplicationContext();
        initCacheDir(context);
        initListener();
    }

    /**
     * Here the flag alone controls the progress view, and downloadMode stays MODE_DEFAULT.
     */
    public ApkDownloader(Context context, AdInfo adInfo, boolean showToast) {
        this.adInfo = adInfo;
        this.showProgressView = showToast;
        this.context = context.getApplicationContext();
        initCacheDir(context);
        initListener();
    }

    /**
     * Emits (enough space, free bytes). An unverified APK always passes and a negative apkSize
     * always fails. When space is short, every .apk in the cache dir is deleted, other ads' files
     * included, and space is measured again. Example: apkSize 50 MB and 30 MB free; the old APKs
     * are deleted, 80 MB is now free, so the result is (true, 80 MB).
     */
    private Observable<Pair<Boolean, Long>> checkStorageSpace(Context context) {
        return Observable.create(new ObservableOnSubscribe<Pair<Boolean, Long>>() {
            @Override
            public void subscribe(ObservableEmitter<Pair<Boolean, Long>> emitter) {
                long freeSpaceBytes = getFreeSpaceBytes();
                if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
                    // 不校验 APK 尺寸的案例
                    emitter.onNext(Pair.create(true, freeSpaceBytes));
                    emitter.onComplete();
                    return;
                }

                if (adInfo.appInfo.apkSize < 0) {
                    emitter.onNext(Pair.create(false, freeSpaceBytes));
                    emitter.onComplete();
                    return;
                }
                if (freeSpaceBytes >= adInfo.appInfo.apkSize) {
                    emitter.onNext(Pair.create(true, freeSpaceBytes));
                    emitter.onComplete();
                    return;
                }
                deleteOldApks(context);
                long afterDeleteFreeSpaceBytes = getFreeSpaceBytes();
                emitter.onNext(Pair.create(afterDeleteFreeSpaceBytes >= adInfo.appInfo.apkSize, afterDeleteFreeSpaceBytes));
            }
        });
    }

    /**
     * A lazily created, process-wide singleton: the holder class is initialized on first
     * getInstance. Its single ListenerManager is shared by all downloaders, so listener
     * registration is keyed by task rather than by downloader.
     */
    static class ApkDownloadDispatcher {
        private final ListenerManager listenerManager = new ListenerManager();

        private ApkDownloadDispatcher() {
        }

        private static class InstanceHolder {
            private static final ApkDownloadDispatcher INSTANCE = new ApkDownloadDispatcher();
        }

        static ApkDownloadDispatcher getInstance() {
            return InstanceHolder.INSTANCE;
        }

        void removeTask(int id) {
            listenerManager.removeTask(id);
        }

        void attachListener(DownloadTask task, DownloadListener listener) {
            listenerManager.attachListener(task, listener);
        }

        void detachListener(DownloadTask task, DownloadListener listener) {
            listenerManager.detachListener(task, listener);
        }

        void attachEndListener(DownloadTask task, DownloadListener listener) {
            listenerManager.attachEndListener(task, listener);
        }

        boolean isTaskActive(DownloadTask task, DownloadListener listener) {
            return listenerManager.isTaskActive(task, listener);
        }

        void detachAllListeners(DownloadTask task, DownloadListener listener) {
            listenerManager.detachAllListeners(task, listener);
        }
    }

    /**
     * Builds the same path that prepareTask downloads to, so a finished file can be found without
     * a downloader instance.
     */
    public static File getApkFile(Context context, AdInfo ad) {
        String path = getCacheDir(context) + File.separator + buildFileName(ad);
        return new File(path);
    }

    /**
     * Returns the last match among .apk files in the cache dir whose names start with pkg. It
     * returns null for a null or empty pkg, a missing directory, no match, or an exception.
     */
    private File findCachedApk(Context context, final String pkg) {
        Context appContext = context.getApplicationContext();
        String filePath = getCacheDir(appContext);
        try {
            File parentFile = new File(filePath);
            if (!parentFile.exists() || !parentFile.isDirectory()) {
                return null;
            }
            File[] listFiles = parentFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return pkg != null && pkg.length() > 0 && file.getName().startsWith(pkg) && file.getName().endsWith(".apk");
                }
            });
            if (listFiles != null && listFiles.length > 0) {
                return listFiles[listFiles.length - 1];
            }
        } catch (Exception e) {
            TapADLogger.d("APKDownload delete old cache file fail reason = " + e.getMessage());
        }
        return null;
    }

    /*
     * 文件名格式：包名_md5_应用名.apk
     * */
    private static String buildFileName(AdInfo ad) {
        // Example: package com.example.game, md5 ab12, name Game gives
        // com.example.game_ab12_Game.apk. startDownload reads the md5 back as the text between the
        // first two underscores.
        return ad.appInfo.packageName + "_" + ad.appInfo.apkMd5 + "_" + ad.appInfo.appName + ".apk";
    }

    /**
     * Keeps non-null, non-empty URLs in their original order; [A, null, "", B] yields [A, B].
     */
    public static List<String> extractUrls(List<ApkUrlInfo> urlInfos) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < urlInfos.size(); i++) {
            ApkUrlInfo info = urlInfos.get(i);
            if (info == null || info.url == null || info.url.length() <= 0) {
                continue;
            }
            urls.add(urlInfos.get(i).url);
        }
        return urls;
    }

    /**
     * The only header sent is User-Agent, and its value is chosen by UserAgentProvider for this
     * URL.
     */
    private Map<String, List<String>> buildHeaders(String downloadUrl) {
        String ua = UserAgentProvider.getInstance().getUserAgent(downloadUrl);
        Map<String, List<String>> headMap = new HashMap<>();

        List<String> uaList = new ArrayList<>();
        uaList.add(ua);
        headMap.put("User-Agent", uaList);
        return headMap;
    }

    /**
     * Called only from taskEnd on COMPLETED. The file is checked on an IO thread, then results are
     * handled on the main thread. A valid file is broadcast to ApkNotificationReceiver, ends the
     * progress view, is recorded in UninstalledAdCache for render types 2 and 3, and is posted as
     * success. An invalid file is deleted and the next URL is tried; error code 0 is posted only
     * when no URL is left.
     */
    private void onTaskEnd(DownloadTask task, EndCause cause, Exception realCause) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> observableEmitter) throws Exception {
                try {
                    TapADLogger.d("ApkDownload taskEndAction start checkFileValid");
                    // Any throwable during the check is treated as an invalid file.
                    boolean isValid = checkFileValid(task.getFile());
                    TapADLogger.d("ApkDownload taskEndAction end checkFileValid valid:" + isValid);
                    observableEmitter.onNext(isValid);
                    observableEmitter.onComplete();
                } catch (Throwable ignore) {
                    observableEmitter.onNext(false);
                    observableEmitter.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isValid) throws Exception {
                Message doneMsg = handler.obtainMessage();
                if (isValid) {
                    doneMsg.what = MSG_SUCCESS;
                    doneMsg.obj = task.getFile() != null ? task.getFile().getAbsolutePath() : "";

                    Intent intent = new Intent(context, ApkNotificationReceiver.class);
                    intent.putExtra("ad", adInfo);
                    // With the only shown caller, cause is COMPLETED, so download_result is 1 and
                    // reason is empty.
                    intent.putExtra("download_result", cause == EndCause.COMPLETED ? 1 : 0);
                    intent.putExtra("reason", (cause != EndCause.COMPLETED && realCause != null) ? realCause.getMessage() : "");
                    if (task.getFile() != null) {
                        intent.putExtra("filePath", task.getFile().getAbsolutePath());
                    }
                    context.sendBroadcast(intent);

                    if (cause == EndCause.COMPLETED && progressView != null) {
                        progressView.onDownloadEnd(cause, task);
                    }
                    // 应用下载完成后，记录为未安装的广告
                    if (adInfo.renderStyles.type == 3 || adInfo.renderStyles.type == 2) {
                        UninstalledAdInfo info = new UninstalledAdInfo(adInfo,
                                task.getFile() != null ? task.getFile().getAbsolutePath() : "");
                        UninstalledAdCache.add(info);
                    }
                } else {
                    deleteFile(task.getFile());
                    // A successful restart returns here without sending a failure or 100%
                    // progress, so the caller sees one continuing download.
                    if (requestNextUrl()) {
                        return;
                    }
                    if (progressView != null) {
                        progressView.setDownloadFailed(true);
                    }
                    doneMsg.what = MSG_ERROR;
                    doneMsg.arg1 = 0;
                    doneMsg.obj = new RuntimeException("no valid url");
                }
                TapADLogger.d("ApkDownload taskEndAction Assemble message");

                // Adds an info message only for the tracked cause; see sendResultMessage.
                sendResultMessage(isValid, cause, realCause);

                // Sent last, after the broadcast and the cache entry are done.
                dealMessage(task, doneMsg);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                TapADLogger.e("ApkDownload send deal message fail:" + throwable.toString());
            }
        });
    }

    /**
     * Posts a MSG_INFO summary only when realCause's message equals
     * Constants.DownloadCause.TRACKED_MESSAGE; in every other case it does nothing.
     */
    private void sendResultMessage(boolean valid, EndCause cause, Exception realCause) {
        String realCauseStr = realCause != null ? realCause.getMessage() : "";

        if (Constants.DownloadCause.TRACKED_MESSAGE.equals(realCauseStr)) {
            Message resultMessage = Message.obtain();
            resultMessage.what = MSG_INFO;
            resultMessage.arg1 = MSG_INFO;

            StringBuilder builder = new StringBuilder();
            builder.append("ApkDownload Download end result(")
                    .append("valid:")
                    .append(valid ? "valid" : "invalid")
                    .append("，")
                    .append("endCause:")
                    .append(cause)
                    .append(",")
                    .append("realCause:")
                    .append(realCauseStr).append(")");

            resultMessage.obj = builder.toString();

            handler.sendMessage(resultMessage);
        }
    }

    /**
     * Queues 100% progress and then the result, so listeners see completion before success or
     * failure. It then detaches progressListener and progressView from the task, and always
     * returns true.
     */
    private boolean dealMessage(DownloadTask task, Message msg) {
        TapADLogger.d("ApkDownload dealMsg start");
        if (msg != null) {
            TapADLogger.d("ApkDownload dealMsg end");

            // force set 100% progress
            Message progressMsg = handler.obtainMessage();
            progressMsg.what = MSG_PROGRESS;
            progressMsg.arg1 = 100;

            handler.sendMessage(progressMsg);
            handler.sendMessage(msg);

            ApkDownloadDispatcher.getInstance().detachListener(task, progressListener);
            ApkDownloadDispatcher.getInstance().detachListener(task, progressView);
        }
        return true;
    }

    private boolean prepareTask(ApkUrlInfo urlInfo) {
        // The target is cacheDir plus the ad's file name, and progress callbacks come at most once
        // per second. A true return means a new task should be attached; false means an identical
        // task is pending or running.
        this.downloadTask = new DownloadTask.Builder(urlInfo.url, cacheDir, buildFileName(adInfo))
                .setHeaderMapFields(buildHeaders(urlInfo.url))
                .setMinIntervalMillisCallbackProcess(1000)
                .setPassIfAlreadyCompleted(true)
                .setDefaultDownloadType(urlInfo.apkDownloadType == TapAdResp.ApkDownloadType.ApkDownloadType_default)
                .setAutoCallbackToUIThread(true)
                .build();

        // The tag equals the file name and is what getTaskTag returns.
        downloadTask.setTag(buildFileName(adInfo));

        /*
         * 判断之前是否已经存在达到同一任务，如果存在，需要检测任务的状态，只有在非下载中的时候才需要执行下载任务
         * */
        if (StatusUtil.isSameTaskPendingOrRunning(this.downloadTask)) {
            TapADLogger.d("APKDownload init download task find same task");

            DownloadTask existTask = DownloadEngine.getInstance().getDispatcher().findSameTask(downloadTask);
            if (existTask != null) {
                TapADLogger.d("APKDownload same task state = " + StatusUtil.getStatus(existTask));
                // 存在相同的任务，只有在任务不是在下载的时候才处理
                return StatusUtil.getStatus(existTask) != StatusUtil.Status.PENDING && StatusUtil.getStatus(existTask) != StatusUtil.Status.RUNNING;
            }
        }

        return true;
    }

    /**
     * A missing file fails, and any existing file passes when verification is off. A negative
     * apkSize fails. Otherwise the length must differ from apkSize by less than 10 bytes, and then
     * the MD5 must match case-insensitively unless apkMd5 is empty. Example: apkSize 1000 passes a
     * 1009-byte file and rejects a 1010-byte one.
     */
    private boolean checkFileValid(File downloadFile) {
        String errorMessage = "";
        if (downloadFile == null || !downloadFile.exists()) {
            errorMessage = "APKDownload checkFileValid file is null or not exists";
        } else {
            /*
             * 不要求校验的案例，直接返回为 true
             * */
            if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
                return true;
            }

            // fileSize 校验逻辑
            if (adInfo.appInfo.apkSize < 0) {
                return false;
            }
            if (Math.abs(downloadFile.length() - adInfo.appInfo.apkSize) < 10) {
                String fileMd5 = Md5Util.getFileMd5(downloadFile);
                TapADLogger.d("APKDownload checkFileValid downloadFile md5 = " + fileMd5 + " origin md5 = " + adInfo.appInfo.apkMd5);
                /*
                 * apkMd5 是一个可选字段，如果后端不提供，前端不需要进行校对的。
                 * */
                return TextUtils.isEmpty(adInfo.appInfo.apkMd5) || adInfo.appInfo.apkMd5.equalsIgnoreCase(fileMd5);
            } else {
                errorMessage = "APKDownload checkFileValid file size not match";
            }
        }

        TapADLogger.d(errorMessage);
        return false;
    }

    /**
     * Deletes every .apk in the cache dir regardless of package, ignoring each delete result;
     * checkStorageSpace uses it to free space.
     */
    private void deleteOldApks(Context context) {
        Context appContext = context.getApplicationContext();
        String filePath = getCacheDir(appContext);
        try {
            File parentFile = new File(filePath);
            // 指定文件过滤器
            if (!parentFile.exists() || !parentFile.isDirectory()) {
                return;
            }
            File[] listFiles = parentFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith(".apk");
                }
            });
            if (listFiles == null) {
                return;
            }
            for (File file : listFiles) {
                file.delete();
            }
        } catch (Exception e) {
            TapADLogger.d("ApkDownload delete file fail reason = " + e.getMessage());
        }
    }

    private void deleteFile(File file) {
        try {
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取剩余空间
     * 优先取 statFs 的值，如果获取不到取系统内存的值
     *
     * @return：剩余空间（单位：Byte）
     */
    private long getFreeSpaceBytes() {
        long availableMemoryBytes;
        // Any throwable from StatFs switches to the first element of DeviceUtils.getMemoryInfo(),
        // so the result is always a number.
        try {
            StatFs share = new StatFs(getCacheDir(context));
            availableMemoryBytes = StorageUtil.getFreeSpaceBytes(share);
            TapADLogger.d("APKDownload getFreeSpaceBytes from statFs:" + availableMemoryBytes);
        } catch (Throwable ignore) {
            availableMemoryBytes = DeviceUtils.getMemoryInfo()[0];
            TapADLogger.d("APKDownload getFreeSpaceBytes from memory:" + availableMemoryBytes);
        }
        return availableMemoryBytes;
    }

    /**
     * Prefers the external cache dir, then the external files dir. If both are null, cacheDir
     * stays null and later calls try again; once set, it is reused by all instances.
     */
    private static String getCacheDir(Context context) {
        if (TextUtils.isEmpty(cacheDir)) {
            File externalCacheDir = context.getApplicationContext().getExternalCacheDir();
            if (externalCacheDir == null) {
                File externalFilesDir = context.getApplicationContext().getExternalFilesDir(null);
                if (externalFilesDir != null) {
                    cacheDir = externalFilesDir.getAbsolutePath();
                }
            } else {
                cacheDir = context.getApplicationContext().getExternalCacheDir().getAbsolutePath();
            }
        }
        return cacheDir;
    }

    /**
     * Creates and shows the view only once per downloader, so retries through requestNextUrl keep
     * the same view.
     */
    private void initProgressView(Context context) {
        if (progressView == null) {
            progressView = new ApkDownloadProgressView(context, adInfo);
            progressView.show();
        }
    }

    /**
     * Scans from urlIndex and returns the first non-null entry whose expiry is still in the
     * future, moving urlIndex to it. Example: startTime 1,700,000,000 with expire 600 gives
     * 1,700,000,600, compared with the current second. An expire of 0 gives startTime, which is
     * normally already past, so such an entry is skipped.
     */
    private ApkUrlInfo selectUrl() {
        List<ApkUrlInfo> apkUrls = adInfo.appInfo.apkUrls;
        if (apkUrls == null || apkUrls.isEmpty()) {
            return null;
        }
        extractUrls(apkUrls);
        long expire;
        for (int i = urlIndex; i < apkUrls.size(); i++) {
            expire = apkUrls.get(i) != null ? apkUrls.get(i).expire : 0;
            /*
             * 小于指定的时间秒数为相对时间，大于等于指定的时间秒数为绝对时间。2000.01.01 00:00:00 GMT+08:00 对应的秒数是946656000
             * */
            if (expire < 946656000) {
                expire = startTime + expire;
            }
            if (apkUrls.get(i) != null && expire > System.currentTimeMillis() / 1000) {
                ApkUrlInfo urlInfo = apkUrls.get(i);
                urlIndex = i;
                return urlInfo;
            }
        }
        return null;
    }

    private void initCacheDir(Context mContext) {
        // Sets the global application context that startDownload later passes to findCachedApk,
        // and resolves cacheDir up front.
        TapAdContextHolder.applicationContext = mContext.getApplicationContext();
        getCacheDir(mContext);
    }

    private void initListener() {
        // Built once and reused for every URL retry, so the same listener object is attached to
        // each new task.
        if (progressListener == null) {
            progressListener = new SpeedDownloadListener() {

                @Override
                public void taskStart(DownloadTask task) {
                }

                @Override
                public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, SpeedAssist.SpeedModel model) {
                }

                @Override
                public void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset, SpeedCalculator blockSpeed) {
                }

                @Override
                public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed) {
                }

                @Override
                public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaders) {
                    if (serverConnected.get() == 0) {
                        serverConnected.set(1);
                    }
                }

                @Override
                public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
                    // With no info or a zero total length, nothing is posted and the watchdog is
                    // neither started nor reset.
                    long fileTotalLength = 0;
                    if (task.getInfo() != null) {
                        fileTotalLength = task.getInfo().getTotalLength();
                        TapADLogger.d("APKDownload PROGRESS fileTotalLength = " + fileTotalLength + " currentOffset = " + currentOffset);
                    }
                    if (fileTotalLength == 0) {
                        return;
                    }
                    timeoutCount.set(0);
                    // 百分比最大为 99%，action_end 的时候再进行被 100% 的处理
                    int progress = Math.min(99, (int) (currentOffset * 100 / fileTotalLength));
                    Message message = handler.obtainMessage();
                    message.what = MSG_PROGRESS;
                    message.arg1 = progress;
                    handler.sendMessage(message);
                    // A no-op while a timer is running, so only the first reported progress starts
                    // the stall watchdog.
                    startTimer();
                    TapADLogger.d("APKDownload download progress " + progress + "%"
                            + "  task name = " + task.getFilename() + " listener = " + progressListener.hashCode());
                }

                @Override
                public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaders) {
                }

                @Override
                public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
                    TapADLogger.d("APKDownload task end name= " + task.getFilename() + " state = " + cause + " realCause = " + (realCause == null ? "" : realCause.getMessage()));
                    // The watchdog is stopped before the cause is examined, so it cannot cancel a
                    // task that has already ended.
                    timerRunning.set(false);
                    timeoutCount.set(0);
                    if (timer != null) {
                        timer.cancel();
                    }
                    Message messageEnd = handler.obtainMessage();
                    // Failure codes: 4 for SAME_TASK_BUSY and FILE_BUSY, 1 for an error while
                    // offline, 7 for an error with no URL left or any unlisted cause, 6 for
                    // CANCELED, and 5 for PRE_ALLOCATE_FAILED. COMPLETED goes to onTaskEnd
                    // instead.
                    if (cause == EndCause.SAME_TASK_BUSY) {
                        TapADLogger.d("APKDownload set SAME_TASK_BUSY message 0");
                        messageEnd.what = MSG_ERROR;
                        // 如果是存在相同任务的情况，就返回任务忙的错误码
                        messageEnd.arg1 = 4;
                        messageEnd.obj = realCause;
                    } else if (cause == EndCause.ERROR) {
                        TapADLogger.d("APKDownload set ERROR message 0");
                        // 遇到异常的时候，根据网络判断是相关错误类型
                        boolean isConnected = DeviceUtils.isNetworkConnected(context);
                        if (isConnected) {
                            // The next URL is tried only while the network is up; an error while
                            // offline fails at once with code 1.
                            boolean nextValidUrl = requestNextUrl();
                            if (nextValidUrl) {
                                return;
                            }
                            messageEnd.what = MSG_ERROR;
                            messageEnd.arg1 = 7;
                            messageEnd.obj = realCause;
                        } else {
                            TapADLogger.d("APKDownload download fail error :  network error");
                            messageEnd.what = MSG_ERROR;
                            messageEnd.arg1 = 1;
                            messageEnd.obj = new RuntimeException("network is disconnected");
                        }
                    } else if (cause == EndCause.FILE_BUSY) {
                        TapADLogger.d("APKDownload set FILE_BUSY message");
                        messageEnd.what = MSG_ERROR;
                        messageEnd.arg1 = 4;
                        messageEnd.obj = realCause;
                    } else if (cause == EndCause.COMPLETED) {
                        TapADLogger.d("APKDownload download complete");
                        onTaskEnd(task, cause, realCause);
                        return;
                    } else if (cause == EndCause.CANCELED) {
                        TapADLogger.d("APKDownload set cancel message");
                        messageEnd.what = MSG_ERROR;
                        messageEnd.arg1 = 6;
                        // This branch also covers tasks cancelled by the stall watchdog in
                        // startTimer.
                        messageEnd.obj = new Exception("User cancel:(has_connected_file_server=" + serverConnected.get() + ")");
                    } else if (cause == EndCause.PRE_ALLOCATE_FAILED) {
                        TapADLogger.d("APKDownload set pre allocate failed message");
                        messageEnd.what = MSG_ERROR;
                        messageEnd.arg1 = 5;
                        String message = realCause != null ? "cause:" + realCause.getCause() + ",message:" + realCause.getMessage() : "no details info";
                        messageEnd.obj = new RuntimeException(message);
                    } else {
                        messageEnd.what = MSG_ERROR;
                        messageEnd.arg1 = 7;
                        messageEnd.obj = realCause;
                    }
                    // Unlike dealMessage, failures send no 100% progress before the error.
                    handler.sendMessage(messageEnd);
                    ApkDownloadDispatcher.getInstance().detachListener(task, progressListener);
                    ApkDownloadDispatcher.getInstance().detachListener(task, progressView);
                }
            };
        }
    }

    /**
     * Ticks every second after a one-second delay. If the task is no longer active with this
     * listener, the timer stops. Otherwise each tick adds one to timeoutCount, which progress
     * resets, and the task is cancelled through the engine once the count exceeds 5. Example:
     * ticks 1 to 6 raise the count to 6, and tick 7 sees 6 > 5 and cancels, about seven seconds
     * without progress.
     */
    private void startTimer() {
        if (!timerRunning.get()) {
            timerRunning.set(true);
            timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (!ApkDownloadDispatcher.getInstance().isTaskActive(downloadTask, progressListener)) {
                        timer.cancel();
                        timerRunning.set(false);
                        timeoutCount.set(0);
                        return;
                    }
                    if (timeoutCount.get() > 5) {
                        TapADLogger.d("APKDownload DownloadTask timeout so cancel ----");
                        DownloadEngine.getInstance().getDispatcher().cancel(downloadTask.getId());
                        timerRunning.set(false);
                        timeoutCount.set(0);
                        timer.cancel();
                    } else {
                        timeoutCount.set(timeoutCount.get() + 1);
                    }
                }
            };
            timer.schedule(timerTask, 1000, 1000);
        }
    }

    /**
     * Moves past the current URL, then reruns the full startDownload flow (cache check, network,
     * storage) on the next live one. urlIndex stays advanced even when no URL remains.
     */
    private boolean requestNextUrl() {
        urlIndex += 1;
        ApkUrlInfo apkUrlInfo = selectUrl();
        if (apkUrlInfo != null && !TextUtils.isEmpty(apkUrlInfo.url)) {
            TapADLogger.d("APKDownload start download from requestNextUrl");
            startDownload();
            return true;
        }

        return false;
    }

    /**
     * Does nothing until startDownload has built a task.
     */
    public void cancel() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    public void setListener(ApkDownloadListener apkListener) {
        TapADLogger.d("ApkDownload set listener");
        this.apkListener = apkListener;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * Requires a built task, because downloadTask is null until startDownload prepares one.
     */
    public Object getTaskTag() {
        return downloadTask.getTag();
    }

    public void clearListener() {
        // After this, the handler drops every queued and future message.
        this.apkListener = null;
    }

    public void startDownload() {

        /*
         * 不要求校验的案例，不需要检查缓存文件的 md5，直接使用下载地址进行下载。
         * */
        if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
            TapADLogger.d("APKDownload APK type is not verify, don't check the cache file of md5");
        } else {

            // Looks for the cached APK through the context set in initCacheDir, not this
            // instance's own field.
            File cacheApkFile = findCachedApk(TapAdContextHolder.applicationContext, adInfo.appInfo.packageName);

            TapADLogger.d("APKDownload get cached download file:" + (cacheApkFile != null ? cacheApkFile.getName() : "no file"));

            if (cacheApkFile != null) {
                TapADLogger.d("APKDownload " + cacheApkFile.getName());

                // 文件名格式：包名_md5_应用名.apk
                String cacheFileName = cacheApkFile.getName();
                String md5Prefix = "_";
                String md5Suffix = "_";
                // Example: for com.app_ab12_Game.apk, the first "_" is at 7, so startIndex is 8
                // and endIndex is 12, giving md5 ab12. A cached file whose md5 differs from the
                // ad's is deleted before downloading.
                int startIndex = cacheFileName.indexOf(md5Prefix) + md5Prefix.length();
                int endIndex = cacheFileName.indexOf(md5Suffix, startIndex);
                if (startIndex < endIndex) {
                    String fileMd5 = cacheFileName.substring(startIndex, endIndex);
                    if (fileMd5.length() > 0 && !fileMd5.equals(adInfo.appInfo.apkMd5)) {
                        // 当启动下载的时候，需要检测是否有历史的版本缓存，如果有的话需要在校验完成之后删除历史版本
                        try {
                            boolean deleteResult = cacheApkFile.delete();
                            TapADLogger.d("APKDownload old cache file deleted result:" + deleteResult);
                        } catch (Exception e) {
                            TapADLogger.e("APKDownload old cache file deleted error:" + e.getCause());
                        }
                    }
                }
            }
        }

        ApkUrlInfo urlInfo = selectUrl();
        if (urlInfo == null || TextUtils.isEmpty(urlInfo.url)) {
            // With no listener, the no-URL failure (code 0) and the no-network failure (code 1)
            // return silently. These two callbacks run on the caller's thread, not through the
            // handler.
            if (apkListener == null) return;
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            if (adInfo.appInfo != null && adInfo.appInfo.apkUrls != null) {
                for (int i = 0; i < adInfo.appInfo.apkUrls.size(); i++) {
                    builder.append(adInfo.appInfo.apkUrls.get(i));
                }
            }
            builder.append("]");

            String message = "APKDownload start no validUrl:" + builder;
            TapADLogger.e(message);
            apkListener.onInfo(0, message);
            apkListener.onFailure(0, new RuntimeException(message));
            return;
        }

        boolean isNetworkConnected = DeviceUtils.isNetworkConnected(context);
        if (!isNetworkConnected) {
            if (apkListener == null) return;
            TapADLogger.e("APKDownload start no network now");
            apkListener.onInfo(1, "APKDownload start no network now");
            apkListener.onFailure(1, new RuntimeException("APKDownload start no network now"));
            return;
        }

        // Free space is measured on an IO thread; task preparation and listener attachment happen
        // on the main thread.
        checkStorageSpace(context).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Pair<Boolean, Long>>() {
            @Override
            public void accept(Pair<Boolean, Long> result) {
                if (result.first) {
                    // 启动任务
                    boolean validTask = prepareTask(urlInfo);
                    if (downloadTask != null) {
                        if (validTask) {
                            if (showProgressView) {
                                initProgressView(context);
                                ApkDownloadDispatcher.getInstance().attachListener(downloadTask, progressView);
                            }
                            // Registration happens only for a newly prepared task, not when
                            // joining an identical running task.
                            ApkDownloaderRegistry.getInstance().register(ApkDownloader.this);
                            ApkDownloadDispatcher.getInstance().attachListener(downloadTask, progressListener);
                            ApkDownloadDispatcher.getInstance().removeTask(downloadTask.getId());
                            ApkDownloadDispatcher.getInstance().attachEndListener(downloadTask, progressListener);
                            TapADLogger.d("APKDownload start download task id = " + downloadTask.getId());
                        } else {
                            // In MODE_FORCE a duplicate task gets no listener from this
                            // downloader, so this apkListener hears nothing about that download.
                            if (downloadMode != MODE_FORCE) {
                                // 在同样 md5 任务存在下载的过程中，如果匹配到相同配置的下载需求，直接添加当前的监听器
                                ApkDownloadDispatcher.getInstance().attachListener(downloadTask, progressListener);
                                TapADLogger.d("APKDownload same task is running just return");
                            }
                        }
                    }

                } else {
                    if (apkListener != null) {
                        String message = "APKDownload start no enough storage(apkSize:"
                                + (adInfo.appInfo != null ? adInfo.appInfo.apkSize : -1)
                                + ",storage:" + result.second + ")";
                        TapADLogger.e(message);
                        apkListener.onInfo(2, message);
                        apkListener.onFailure(2, new RuntimeException(message));
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (apkListener != null) {
                    // Any error from the storage check is reported as code 7.
                    apkListener.onFailure(7, new RuntimeException(throwable));
                }
            }
        });
    }

    /**
     * Results from the handler arrive on the main thread. For the same code, onInfo comes before
     * onFailure, and progress values run from 0 to 99 during download, with 100 sent only at the
     * end of a completed one.
     */
    public interface ApkDownloadListener {

        void onSuccess(File apkFile);

        void onProgress(int progress);

        void onInfo(int code, String info);

        void onFailure(int code, Exception exception);
    }

}
