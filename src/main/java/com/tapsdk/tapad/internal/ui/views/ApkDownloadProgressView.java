/*
 * Builds a small dark panel in code, with a title line and a horizontal progress bar scaled 0 to
 * 100, and shows it by handing itself to a long Toast. As a DownloadListener it reacts only to
 * progress, turning byte offsets into a percentage from the task's BreakpointInfo; its other
 * callbacks are empty. Callers set the finished and failed states through onDownloadEnd and
 * setDownloadFailed.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tapsdk.tapad.internal.download.DownloadListener;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.SpeedCalculator;
import com.tapsdk.tapad.internal.download.base.listener.assist.SpeedAssist;
import com.tapsdk.tapad.internal.download.core.breakpoint.BlockInfo;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.List;
import java.util.Map;

/**
 * 下载进度提示：应用名和进度条，以 Toast 的形式从应用 Context 显示
 */
public class ApkDownloadProgressView extends LinearLayout implements DownloadListener {

    private final TextView titleView;
    private final ProgressBar progressBar;
    private final String appName;

    public ApkDownloadProgressView(Context context, AdInfo adInfo) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 12 dp converted to pixels; at density 2.0 that is 24 px on each side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // Black with alpha 0xCC, about 80 percent opaque.
        setBackgroundColor(0xCC000000);
        // Reads adInfo.appInfo, so an ad without AppInfo fails here with a NullPointerException.
        appName = adInfo.appInfo.appName;
        titleView = new TextView(context);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setText(appName + " 下载中");
        addView(titleView);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // The bar is 200 dp wide; at density 3.0 that is 600 px.
        addView(progressBar, new LayoutParams((int) (200 * getResources().getDisplayMetrics().density), LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        Toast toast = new Toast(getContext());
        toast.setView(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    public void onDownloadEnd(EndCause cause, DownloadTask task) {
        // Ignores cause and task: the bar fills and the title shows the finished text whatever the
        // cause.
        progressBar.setProgress(100);
        titleView.setText(appName + " 下载完成");
    }

    public void setDownloadFailed(boolean failed) {
        // Passing false leaves the title as it is, so this cannot restore the downloading text.
        if (failed) {
            titleView.setText(appName + " 下载失败");
        }
    }

    @Override
    public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
        BreakpointInfo info = task.getInfo();
        // Skips updates while the total is unknown, before info is set or when the server gave
        // length 0, which also avoids dividing by zero.
        if (info != null && info.getTotalLength() > 0) {
            // Multiplying before dividing keeps precision: 32768 of 65536 bytes gives 3276800 /
            // 65536 = 50.
            progressBar.setProgress((int) (currentOffset * 100 / info.getTotalLength()));
        }
    }

    @Override
    public void taskStart(DownloadTask task) {
    }

    @Override
    public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaders) {
    }

    @Override
    public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaders) {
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
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
    }
}
