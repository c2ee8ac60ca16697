/*
 * Renders a feed ad template inside a FrameLayout. bindAd stores the ad, listeners and options,
 * looks up the child views by id, and fills in the icon, name, description, image or video,
 * compliance texts and score. bindClickViews then sets up click handling that tracks the click and
 * either opens the app, runs the download flow through a DownloadPresenter, or hands off to
 * AdActionHandler. On attach the view reports an exposure, calls onAdShow, applies the configured
 * size and creates the DownloadPresenter, whose callbacks repaint the button and progress bar
 * through refreshButtonState. bindAd has to run before bindClickViews, because the click setup
 * reads the ad that bindAd stored.
 */
package com.tapsdk.tapad.feed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.ApkDownloader;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.action.AdActionHandler;
import com.tapsdk.tapad.internal.ad.FeedAdImpl;
import com.tapsdk.tapad.internal.ad.dialog.FloatingDialog;
import com.tapsdk.tapad.internal.tracker.ExposureTrackerObject;
import com.tapsdk.tapad.internal.tracker.ExposureController;
import com.tapsdk.tapad.internal.tracker.MonitorReporter;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.FileSizeUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.List;

/**
 * feed模板广告视图
 */
public class TapFeedAdView extends FrameLayout {

    /**
     * Floor for the progress bar. onProgress ignores percentages at or below 10, and the STARTED
     * state shows at least 10, so a download that has just started still shows a visible bar.
     */
    private final static int minProgress = 10;

    private ImageView appIconView;
    private TextView appNameView;
    private TextView descriptionView;

    private ExpressAdVideoView videoView;
    private ImageView imageView;
    private Button interactionButton;
    private ProgressBar progressBar;

    /**
     * 容器右上角的叉
     */
    private ImageView closeIcon;

    private TextView privacyVersionView;  // 版本
    /**
     * 开发者
     */
    private TextView supplierView;

    /**
     * 功能介绍
     */
    private TextView describeView;

    /**
     * 隐私政策说明
     */
    private TextView privacyView;

    /**
     * 权限说明
     */
    private TextView permissionView;

    /**
     * 广告logo
     */
    private ImageView adLogoIcon;
    /**
     * 广告logo文本
     */
    private TextView adLogoText;

    /**
     * 评分分值
     */
    private TextView scoreText;
    /**
     * 评分容器
     */
    private ViewGroup scoreContainer;

    private TapFeedAd feedAd;
    private TapFeedAd.ExpressRenderListener renderListener;
    private TapFeedAd.VideoAdListener videoAdListener;
    private FeedOption feedOption;

    /**
     * 打开应用外网页方式
     */
    private int openWebMode = 0;

    /**
     * Created in onAttachedToWindow and null until then, so the download branch of a click and
     * showFloatingDialog do nothing before the view is attached.
     */
    private DownloadPresenter downloadPresenter;

    /**
     * Calls onAdValidShow on the render listener when the controller reports a valid show. bindAd
     * gives the controller its tracker object, and the cover image load signals onContentLoaded.
     */
    private final ExposureController exposureController = new ExposureController(this, new ExposureController.ValidShowListener() {
        @Override
        public void onValidShow() {
            if (renderListener != null) {
                renderListener.onAdValidShow(TapFeedAdView.this);
            }
        }
    });

    /**
     * Every constructor ends in init, so child lookup and the open-web mode read happen however
     * the view is created.
     */
    public TapFeedAdView(Context context) {
        super(context);
        init();
    }

    public TapFeedAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TapFeedAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TapFeedAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Called from every constructor while feedAd is still null, so loadOpenWebMode keeps the
     * default mode here. bindAd calls bindViews again to look up the children once more.
     */
    private void init() {
        loadOpenWebMode();
        bindViews();
    }

    /**
     * Shows the download floating dialog on the Activity found behind the context and hands it the
     * shared presenter. Returns quietly when there is no presenter, no ad info or no live
     * Activity.
     */
    private void showFloatingDialog(AdInfo adInfo) {
        if (downloadPresenter == null || adInfo == null) {
            return;
        }
        Activity activity = ActivityUtils.getActivity(getContext());
        if (ActivityUtils.isActivityInvalid(activity)) {
            return;
        }
        FloatingDialog dialog = FloatingDialog.newInstance(adInfo);
        dialog.setDownloadPresenter(downloadPresenter);
        // A failure to show the dialog is swallowed. The download below can still be dispatched
        // even if the dialog never appeared.
        try {
            dialog.show(activity.getFragmentManager(), "FloatingDialogFragment");
        } catch (Throwable ignore) {
        }

        // 浮层允许时直接开始下载
        if (adInfo.btnInteractionInfo.canStartDownloadInFloatingLayer()) {
            downloadPresenter.dispatch(new DownloadPresenter.DownloadRequest(adInfo));
        }
    }

    /**
     * Any failure, including a null ad info, leaves openWebMode at its current value.
     */
    private void loadOpenWebMode() {
        try {
            if (feedAd instanceof FeedAdImpl) {
                openWebMode = ((FeedAdImpl) feedAd).getAdInfo().getDefaultOpenWebMode();
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Builds the presenter with callbacks that keep the button in sync. State changes, install
     * results and download errors call refreshButtonState, progress above the floor moves the bar,
     * and a finished download dispatches an install request. Each call replaces the field with a
     * new presenter.
     */
    private void initDownloadPresenter() {
        downloadPresenter = new DownloadPresenter(getContext(), new DownloadPresenter.DownloadCallback() {

            @Override
            public void onInstallSuccess() {
                TapADLogger.d("install success");
                refreshButtonState();
            }

            @Override
            public void onProgress(int percentage) {
                TapADLogger.d("updateDownloadProgress:" + percentage);
                // Values at or below minProgress are dropped so the bar stays at the floor. For
                // example, 5 is ignored and 37 is shown.
                if (percentage > minProgress && progressBar != null) {
                    progressBar.setProgress(percentage);
                }
            }

            @Override
            public void onInstallFail() {
                TapADLogger.d("install fail");
                refreshButtonState();
            }

            @Override
            public void onStateChanged() {
                refreshButtonState();
            }

            @Override
            public void onDownloadComplete() {
                // 下载完成后发起安装
                if (feedAd != null) {
                    AdInfo adInfo = ((FeedAdImpl) feedAd).getAdInfo();
                    if (adInfo != null) {
                        refreshButtonState();
                        // The button is refreshed before the install request is sent, so it
                        // already shows the completed state while installation starts.
                        downloadPresenter.dispatch(new DownloadPresenter.InstallRequest(adInfo));
                    }
                }
            }

            @Override
            public void onDownloadError() {
                TapADLogger.d("downloadError");
                refreshButtonState();
            }
        });

        //初始化后, 通知按钮更新下状态
        refreshButtonState();
    }

    /**
     * Maps the ad and the download state to the button and the progress bar, so only one of them
     * is visible at a time. Does nothing when bindAd has not run, when there is no ad info, or
     * when the button or bar was not found.
     */
    private void refreshButtonState() {
        if (feedAd == null) {
            return;
        }

        AdInfo adInfo = ((FeedAdImpl) feedAd).getAdInfo();
        if (adInfo == null || interactionButton == null || progressBar == null) {
            return;
        }
        // Only interaction type 1 uses the download flow. Other types, and ads without button
        // interaction info, always show the button, labelled with btnName or the default open text.
        if (adInfo.btnInteractionInfo == null || adInfo.btnInteractionInfo.interactionType != 1) {
            progressBar.setVisibility(View.GONE);
            interactionButton.setVisibility(View.VISIBLE);
            if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
                interactionButton.setText(adInfo.btnName);
            } else {
                interactionButton.setText(R.string.tapad_banner_open);
            }
            return;
        }

        // downloadPresenter is created by initDownloadPresenter just before that method first
        // calls this one.
        DownloadPresenter.DownloadState downloadState = downloadPresenter.getDownloadState();
        // A running download keeps its progress display even when the package is already
        // installed. Otherwise, an installed package switches the button to the open label.
        if (downloadState != DownloadPresenter.DownloadState.STARTED && PackageUtils.isInstalled(getContext(), adInfo.appInfo.packageName)) {
            interactionButton.setText(R.string.tapad_banner_open);
            progressBar.setVisibility(View.GONE);
            interactionButton.setVisibility(View.VISIBLE);
            return;
        }

        int percentage = downloadPresenter.getProgress();
        if (downloadState == DownloadPresenter.DownloadState.DEFAULT || downloadState == DownloadPresenter.DownloadState.ERROR) {
            // The size label is used only when apkSize is positive and appSize passes
            // FileSizeUtils.isValidSize, in which case appSize is formatted into the
            // download-with-size string.
            if (adInfo.appInfo.apkSize <= 0 || !FileSizeUtils.isValidSize(adInfo.appInfo.appSize)) {
                interactionButton.setText(R.string.tapad_banner_download);
            } else {
                interactionButton.setText(String.format(getContext().getString(R.string.tapad_banner_download_with_size), adInfo.appInfo.appSize));
            }
            interactionButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        } else if (downloadState == DownloadPresenter.DownloadState.STARTED) { // 下载中状态
            //initbutton状态的时候可能还没有下载进度, 这里需要校正
            progressBar.setProgress(Math.max(percentage, minProgress));
            progressBar.setVisibility(View.VISIBLE);
            interactionButton.setVisibility(View.GONE);
        } else { // 下载完成状态
            // Every state other than DEFAULT, ERROR and STARTED ends up here and offers install.
            progressBar.setVisibility(View.GONE);
            interactionButton.setVisibility(View.VISIBLE);
            interactionButton.setText(R.string.tapad_banner_install);
        }
    }

    /**
     * Copies the express width and height from the options into the current layout params. It runs
     * from onAttachedToWindow and is skipped when bindAd got no options.
     */
    private void applyExpressSize() {
        if (feedOption == null) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = feedOption.expressWidth;
        params.height = feedOption.expressHeight;
    }

    /**
     * Looks up every child by id. An id that is not found leaves its field null, which is why most
     * uses below check for null. Each compliance link opens a URL from the ad's compliance info
     * through AdActionHandler, passing the ad info when the cast succeeds and null when it does
     * not.
     */
    private void bindViews() {
        appIconView = findViewById(R.id.tapad_app_icon_image);
        appNameView = findViewById(R.id.tapad_app_name);
        descriptionView = findViewById(R.id.tapad_description);
        videoView = findViewById(R.id.tapad_video_view);
        imageView = findViewById(R.id.tapad_image_view);
        interactionButton = findViewById(R.id.tapad_interaction_btn);
        progressBar = findViewById(R.id.tapad_progress_bar);
        closeIcon = findViewById(R.id.tapad_close_icon);
        privacyVersionView = findViewById(R.id.privacyVersionTextView);
        supplierView = findViewById(R.id.supplierTextView);
        describeView = findViewById(R.id.describeTextView);
        privacyView = findViewById(R.id.privacyTextView);
        permissionView = findViewById(R.id.permissionTextView);
        adLogoIcon = findViewById(R.id.tapad_ad_logo_icon);
        adLogoText = findViewById(R.id.tapad_ad_logo_text);
        scoreText = findViewById(R.id.tapad_score_text);
        scoreContainer = findViewById(R.id.tapad_score_container);

        if (closeIcon != null) {
            closeIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close removes this view from its parent first and then reports onAdClosed,
                    // so the listener runs after the ad has left the layout.
                    if (getParent() instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) getParent();
                        if (viewGroup != null) {
                            viewGroup.removeView(TapFeedAdView.this);
                        }
                    }
                    if (renderListener != null) {
                        renderListener.onAdClosed(TapFeedAdView.this);
                    }
                }
            });
        }

        if (describeView != null) {
            describeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (feedAd == null) {
                        return;
                    }
                    AdInfo adInfo = null;
                    // If the cast fails, adInfo stays null and the function description URL is
                    // still opened.
                    try {
                        adInfo = ((FeedAdImpl) feedAd).getAdInfo();
                    } catch (Throwable ignored) {

                    }
                    AdActionHandler.openUrl(ActivityUtils.getActivity(getContext()), feedAd.getComplianceInfo().getFunctionDescUrl(), adInfo);
                }
            });
        }

        if (privacyView != null) {
            privacyView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (feedAd == null) {
                        return;
                    }
                    AdInfo adInfo = null;
                    try {
                        adInfo = ((FeedAdImpl) feedAd).getAdInfo();
                    } catch (Throwable ignored) {

                    }
                    AdActionHandler.openUrl(ActivityUtils.getActivity(getContext()), feedAd.getComplianceInfo().getPrivacyUrl(), adInfo);
                }
            });
        }

        if (permissionView != null) {
            permissionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (feedAd == null) {
                        return;
                    }
                    AdInfo adInfo = null;
                    try {
                        adInfo = ((FeedAdImpl) feedAd).getAdInfo();
                    } catch (Throwable ignored) {

                    }
                    AdActionHandler.openUrl(ActivityUtils.getActivity(getContext()), feedAd.getComplianceInfo().getPermissionUrl(), adInfo);
                }
            });
        }
    }

    /**
     * Stores the ad and its callbacks, then fills the views. A null ad is ignored and leaves any
     * earlier binding in place. Binding before attach lets onAttachedToWindow report exposure,
     * size and button state for this ad.
     */
    public void bindAd(TapFeedAd ad, FeedOption feedOption, TapFeedAd.ExpressRenderListener renderListener, TapFeedAd.VideoAdListener videoAdListener) {
        if (ad == null) {
            return;
        }
        this.feedAd = ad;
        this.renderListener = renderListener;
        this.videoAdListener = videoAdListener;
        this.feedOption = feedOption;

        // The exposure controller gets a tracker only when the ad carries ad info with a tracker
        // object; otherwise it keeps whatever it had.
        if (ad instanceof FeedAdImpl && ((FeedAdImpl) ad).getAdInfo() != null && ((FeedAdImpl) ad).getAdInfo().tapADTrackerObject != null) {
            exposureController.setExposureTrackerObject(((FeedAdImpl) ad).getAdInfo().tapADTrackerObject.exposureTrackerObject);
        }

        bindViews();
        if (appIconView != null) {
            Glide.with(getContext()).load(ad.getIconUrl()).into(appIconView);
        }
        if (appNameView != null) {
            appNameView.setText(ad.getComplianceInfo().getAppName());
        }

        if (descriptionView != null) {
            descriptionView.setText(ad.getDescription());
        }

        if (imageView != null) {
            // Only the first image is used. An empty list gives an empty URL, which the check
            // below treats as no image.
            String imgUrl = ad.getImageInfoList().size() > 0 ? ad.getImageInfoList().get(0).imageUrl : "";
            // Image mode 1 shows the picture. A successful load tells the exposure controller the
            // content is ready, and returning false from both callbacks lets Glide set or fail the
            // target as usual.
            if (ad.getImageMode() == 1 && !TextUtils.isEmpty(imgUrl)) {
                imageView.setVisibility(View.VISIBLE);
                Glide.with(TapFeedAdView.this)
                        .load(imgUrl)
                        .addListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                exposureController.onContentLoaded();
                                return false;
                            }
                        })
                        .into(imageView);
            }
        }

        // Image mode 2 shows the video view, bound to the given listener and the options' video
        // settings.
        if (videoView != null && ad.getImageMode() == 2) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoAdListener(videoAdListener);
            videoView.setVideoOption(feedOption.videoOption);
            videoView.bindFeedAd((FeedAdImpl) ad);
        }

        if (privacyVersionView != null) {
            privacyVersionView.setText("版本 " + ad.getComplianceInfo().getAppVersion());
        }

        if (supplierView != null) {
            supplierView.setText(ad.getComplianceInfo().getDeveloperName());
        }

        // The logo is loaded only when a URL is present, so an empty URL leaves the icon
        // untouched.
        if (adLogoIcon != null && !TextUtils.isEmpty(ad.getComplianceInfo().getAdLogIconUrl())) {
            Glide.with(this).load(ad.getComplianceInfo().getAdLogIconUrl()).into(adLogoIcon);
        }

        if (scoreText != null) {
            // A score of 0 or below hides the whole score container. For example, 4.5 is shown as
            // "4.5" through String.valueOf.
            float score = ad.getScore();
            if (score <= 0) {
                scoreContainer.setVisibility(GONE);
            } else {
                scoreContainer.setVisibility(VISIBLE);
                scoreText.setText(String.valueOf(score));
            }
        }
    }

    /**
     * Gives each listed view the button-style click handling and gives this view itself the
     * whole-ad click. Returns without changes when the list is null, bindAd has not run, or the ad
     * has no ad info. adInfo is captured once here, so after binding a new ad this must be called
     * again.
     */
    public void bindClickViews(List<View> clickViews) {
        if (clickViews == null || feedAd == null) {
            return;
        }

        final AdInfo adInfo = ((FeedAdImpl) feedAd).getAdInfo();

        if (adInfo == null) {
            return;
        }
        for (View view : clickViews) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without button interaction info the click is ignored entirely, so no
                    // callback or tracking fires.
                    if (adInfo.btnInteractionInfo == null) {
                        return;
                    }
                    if (renderListener != null) {
                        renderListener.onAdClicked(TapFeedAdView.this);
                    }

                    //点击时首先刷新按钮
                    refreshButtonState();
                    // The click is tracked through the tracker object with event code 0 when one
                    // exists; otherwise the click monitor URLs are sent directly.
                    if (adInfo.tapADTrackerObject != null) {
                        adInfo.tapADTrackerObject.trackEvent(0, null);
                    } else {
                        MonitorReporter.getInstance().sendMonitor(adInfo.clickMonitorUrls, null, adInfo.getClickMonitorHeaderListWrapper());
                    }
                    if (adInfo.btnInteractionInfo.interactionType != 1) {
                        // Non-download types go to the generic click handler, with the Activity
                        // found behind the context.
                        AdActionHandler.handleClick(ActivityUtils.getActivity(getContext()), false, adInfo, downloadPresenter);
                    } else if (downloadPresenter != null) {
                        // 弹浮层按钮弹浮层
                        if (adInfo.btnInteractionInfo.floatingLayerStyle == 1 || interactionButton == null) {
                            // Reached for floating-layer style 1, or when no interaction button
                            // exists. The dialog path may also start the download itself.
                            showFloatingDialog(adInfo);
                        } else {
                            // 执行按钮点击
                            DownloadPresenter.DownloadState downloadState = downloadPresenter.getDownloadState();
                            // Opens the installed app unless a download is running or material
                            // info is missing. A failed open is only logged.
                            if (downloadState != DownloadPresenter.DownloadState.STARTED && adInfo.materialInfo != null && PackageUtils.isInstalled(getContext(), adInfo.appInfo.packageName)) {
                                if (!PackageUtils.openApp(getContext(), adInfo.appInfo.packageName)) {
                                    TapADLogger.d("Feed广告 打开异常");
                                    return;
                                }
                            } else {
                                //执行下载或者安装 或者 取消
                                if (downloadState == DownloadPresenter.DownloadState.DEFAULT || downloadState == DownloadPresenter.DownloadState.ERROR) {
                                    // DEFAULT or ERROR starts a fresh download, provided material
                                    // info exists.
                                    if (adInfo.materialInfo != null) {
                                        downloadPresenter.dispatch(new DownloadPresenter.DownloadRequest(adInfo));
                                    }
                                } else if (downloadState == DownloadPresenter.DownloadState.STARTED) {
                                    // While STARTED, a click sends a toggle request for the
                                    // running download.
                                    downloadPresenter.dispatch(new DownloadPresenter.DownloadToggleRequest());
                                } else {
                                    // Other states install the APK if its file is still on disk,
                                    // and start the download again if it is not.
                                    if (ApkDownloader.getApkFile(getContext(), adInfo).exists()) {
                                        downloadPresenter.dispatch(new DownloadPresenter.InstallRequest(adInfo));
                                    } else {
                                        downloadPresenter.dispatch(new DownloadPresenter.DownloadStartRequest(adInfo));
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        // The whole-view click applies only when the ad has view interaction info. It tracks event
        // code 3, or reports an interaction click to the monitor URLs, then passes true to
        // handleClick where the button path passes false.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adInfo != null && adInfo.viewInteractionInfo != null) {
                    if (renderListener != null) {
                        renderListener.onAdClicked(TapFeedAdView.this);
                    }

                    if (adInfo.tapADTrackerObject != null) {
                        adInfo.tapADTrackerObject.trackEvent(3, null);
                    } else {
                        MonitorReporter.getInstance().reportInteractionClick(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo, adInfo.getClickMonitorHeaderListWrapper());
                    }

                    AdActionHandler.handleClick(ActivityUtils.getActivity(getContext()), true, adInfo, downloadPresenter);
                }
            }
        });
    }

    /**
     * Expose the bound child views so the host can adjust them. Each is null if its id was not
     * found.
     */
    public ImageView getAdImageView() {
        return imageView;
    }

    public ExpressAdVideoView getAdVideoView() {
        return videoView;
    }

    public Button getBtnInteraction() {
        return interactionButton;
    }

    /**
     * 获取进度条
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Every attach reports an exposure: through the tracker object when it exists and is enabled,
     * otherwise to the view monitor URLs. Then onAdShow fires, the express size is applied, and a
     * new DownloadPresenter is created, whose first refreshButtonState paints the button.
     * Detaching and reattaching repeats all of this.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        AdInfo adInfo = null;
        if (feedAd != null) {
            adInfo = ((FeedAdImpl) feedAd).getAdInfo();
        }
        if (adInfo != null) {
            if (adInfo.tapADTrackerObject != null) {
                ExposureTrackerObject exposureTrackerObject = adInfo.tapADTrackerObject.exposureTrackerObject;
                if (exposureTrackerObject != null && exposureTrackerObject.enabled) {
                    exposureTrackerObject.trackExposure(null);
                } else {
                    MonitorReporter.getInstance().sendMonitor(adInfo.viewMonitorUrls, null, adInfo.getViewMonitorHeaderListWrapper());
                }
            } else {
                MonitorReporter.getInstance().sendMonitor(adInfo.viewMonitorUrls, null, adInfo.getViewMonitorHeaderListWrapper());
            }
        }

        if (renderListener != null) {
            renderListener.onAdShow(this);
        }

        applyExpressSize();
        initDownloadPresenter();
    }

    /**
     * This and the next three overrides only delegate to FrameLayout and add no behaviour.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * 设置音量按钮可见性
     */
    public void setVolumeImageVisible(int visible) {
        // Passes the visibility value, such as View.VISIBLE or View.GONE, on to the video view's
        // volume icon.
        videoView.setVolumeImageViewVisible(visible);
    }
}
