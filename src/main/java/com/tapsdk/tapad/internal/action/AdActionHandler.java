/*
 * Carries out a click on an ad. It picks the view's or the button's interaction info, then opens
 * the target app, asks the DownloadPresenter to download it, or opens a URL with an ACTION_VIEW
 * intent.
 */
package com.tapsdk.tapad.internal.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * 广告点击后的动作：打开网页、打开应用或下载应用
 */
public class AdActionHandler {

    public static void openUrl(Activity activity, String url, AdInfo adInfo) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        // Failing to start the activity, for example when no app handles the URL, is only logged.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            TapADLogger.e("open url fail:" + e.getMessage());
        }
    }

    /**
     * fromView 为 true 时按视图的交互信息处理，否则按按钮的。下载类型已安装时打开应用，未安装时下载；其他类型打开交互地址。
     */
    public static void handleClick(Activity activity, boolean fromView, AdInfo adInfo, DownloadPresenter presenter) {
        AdInfo.InteractionInfo interactionInfo = fromView ? adInfo.viewInteractionInfo : adInfo.btnInteractionInfo;
        // An ad with no interaction info for the clicked part ignores the click.
        if (interactionInfo == null) {
            return;
        }
        // Type 1 means an app download; any other value opens the interaction URL.
        if (interactionInfo.interactionType == 1) {
            if (PackageUtils.isInstalled(activity, adInfo.appInfo.packageName)) {
                PackageUtils.openApp(activity, adInfo.appInfo.packageName);
            } else if (presenter != null) {
                presenter.dispatch(new DownloadPresenter.DownloadRequest(adInfo));
            }
        } else {
            openUrl(activity, interactionInfo.url, adInfo);
        }
    }
}
