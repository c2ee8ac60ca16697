/*
 * A portrait banner that floats at the bottom of the screen and shows one ad: title, description,
 * icon, store score, links to description, privacy policy and permissions, version and developer.
 * All of it is filled from an AdInfo in bindAd, which also wires the click listeners. A single
 * interaction button is driven by the DownloadPresenter's state through updateButtonState. bindAd
 * must run before updateButtonState, because that method reads adInfo and downloadPresenter, which
 * stay null until bindAd assigns them. Button clicks report a tracking event first, then either
 * hand download, install or resume requests to the presenter, or pass the click to
 * AdActionHandler.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.ApkDownloader;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.DownloadPresenter.DownloadState;
import com.tapsdk.tapad.internal.action.AdActionHandler;
import com.tapsdk.tapad.internal.tracker.MonitorReporter;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.FileSizeUtils;
import com.tapsdk.tapad.internal.utils.UrlUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.text.DecimalFormat;

public class FloatBottomPortraitBannerView extends RelativeLayout {

    /**
     * Lowest value shown on the progress bar while a download runs, so an early download stays
     * visible; a presenter progress of 3 is drawn as 10, while 42 is drawn as 42.
     */
    public static final int MIN_PROGRESS = 10;

    private TextView interactionText;
    private ProgressBar downloadProgressBar;
    private FrameLayout downloadFrame;
    private RelativeLayout scoreLayout;
    private TextView realScoreText;
    private TextView privacyText;
    private TextView permissionText;
    private TextView describeText;
    private TextView privacyVersionText;
    private TextView supplierText;
    private DownloadPresenter downloadPresenter;
    private RelativeLayout containerLayout;

    private TextView titleText;
    private TextView descriptionText;
    private ImageView iconImage;
    private AdInfo adInfo;

    public FloatBottomPortraitBannerView(Context context) {
        super(context);
        initViews();
    }

    public FloatBottomPortraitBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FloatBottomPortraitBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public FloatBottomPortraitBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * The layout is inflated with this view as its root, so inflate returns this view itself.
     * Lookups through rootView and plain findViewById therefore search the same tree.
     */
    private void initViews() {
        View rootView = RelativeLayout.inflate(getContext(), R.layout.tapad_view_feed_float_h400, this);
        interactionText = rootView.findViewById(R.id.bottomSquareFloatInteractionTextView);
        downloadProgressBar = rootView.findViewById(R.id.bottomSquareFloatDownloadProgressBar);
        scoreLayout = rootView.findViewById(R.id.bottomSquareFloatScoreRelativeLayout);
        realScoreText = rootView.findViewById(R.id.bottomSquareFloatRealScoreTextView);
        describeText = findViewById(R.id.describeTextView);
        privacyText = rootView.findViewById(R.id.privacyTextView);
        permissionText = rootView.findViewById(R.id.permissionTextView);
        downloadFrame = rootView.findViewById(R.id.bottomSquareFloatDownloadFrameLayout);

        privacyVersionText = rootView.findViewById(R.id.privacyVersionTextView);
        supplierText = rootView.findViewById(R.id.supplierTextView);

        containerLayout = rootView.findViewById(R.id.bottomSquareFloatRelativeLayout);
        titleText = rootView.findViewById(R.id.bottomSquareFloatTitleTextView);
        descriptionText = findViewById(R.id.bottomSquareFloatDescriptionTextView);
        iconImage = findViewById(R.id.bottomSquareFloatIconImageView);
    }

    /**
     * Private, and called only from bindAd, so the presenter can change only by binding a new ad.
     */
    private void setDownloadPresenter(DownloadPresenter downloadPresenter) {
        this.downloadPresenter = downloadPresenter;
    }

    /**
     * The presenter and adInfo are stored before updateButtonState runs on the next lines, because
     * that method dereferences both of them.
     */
    public void bindAd(final Activity activity, final AdInfo adInfo, final DownloadPresenter presenter) {
        setDownloadPresenter(presenter);
        this.adInfo = adInfo;
        titleText.setText(adInfo.materialInfo.title);
        descriptionText.setText(adInfo.materialInfo.description);
        Glide.with(activity).load(adInfo.appInfo.appIconImage.imageUrl).into(iconImage);
        updateButtonState();
        interactionText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tracker object on the ad takes precedence. Only without one is the first click
                // monitor URL reported, read through safeGet at index 0.
                if (adInfo.tapADTrackerObject != null) {
                    adInfo.tapADTrackerObject.trackEvent(0, null);
                } else {
                    MonitorReporter.getInstance()
                            .reportClick(UrlUtils.safeGet(adInfo.clickMonitorUrls, 0), null, adInfo.getClickMonitorHeaderListWrapper());
                }

                // interaction type 1: download the app
                if (adInfo.btnInteractionInfo.interactionType == 1) {
                    // If the app is already installed, the click only tries to open it and
                    // returns, so no download is ever dispatched for it. A failed open is just
                    // logged.
                    if (PackageUtils.isInstalled(activity, FloatBottomPortraitBannerView.this.adInfo.appInfo.packageName)) {
                        if (!PackageUtils.openApp(activity, FloatBottomPortraitBannerView.this.adInfo.appInfo.packageName)) {
                            TapADLogger.d("BottomBannerView 打开异常");
                        }
                        return;
                    }

                    DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();
                    // A fresh DownloadRequest goes out only from DEFAULT or ERROR, after the
                    // button is refreshed. A STARTED download is left alone here; pausing goes
                    // through the progress frame instead. Any other state checks the APK file on
                    // disk: if it exists an InstallRequest is sent, otherwise a
                    // DownloadStartRequest.
                    if (state == DownloadPresenter.DownloadState.DEFAULT || state == DownloadPresenter.DownloadState.ERROR) {
                        updateButtonState();
                        downloadPresenter.dispatch(new DownloadPresenter.DownloadRequest(FloatBottomPortraitBannerView.this.adInfo));
                    } else if (state != DownloadPresenter.DownloadState.STARTED) {
                        final File file = ApkDownloader.getApkFile(getContext(), adInfo);
                        if (file.exists()) {
                            presenter.dispatch(new DownloadPresenter.InstallRequest(FloatBottomPortraitBannerView.this.adInfo));
                        } else {
                            presenter.dispatch(new DownloadPresenter.DownloadStartRequest(FloatBottomPortraitBannerView.this.adInfo));
                        }
                    }
                } else {
                    // Ads whose button is not the download type pass the click to AdActionHandler
                    // with false. The container click passes the same call with true.
                    AdActionHandler.handleClick(activity, false, adInfo, presenter);
                }
            }
        });
        // updateButtonState makes this frame visible only in the STARTED state, so this toggle
        // request is sent while a download is running.
        downloadFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPresenter.dispatch(new DownloadPresenter.DownloadToggleRequest());
            }
        });
        containerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without viewInteractionInfo the container click does nothing at all: nothing is
                // tracked and no action is taken.
                if (adInfo.viewInteractionInfo == null) {
                    return;
                }
                if (adInfo.tapADTrackerObject != null) {
                    adInfo.tapADTrackerObject.trackEvent(3, null);
                } else {
                    MonitorReporter.getInstance()
                            .reportInteractionClick(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo, adInfo.getClickMonitorHeaderListWrapper());
                }

                AdActionHandler.handleClick(activity, true, adInfo, presenter);
            }
        });

        // The score row appears only for a positive score. The "#.0" pattern keeps one decimal and
        // drops a leading zero, so 8.56 shows as "8.6" and 0.5 shows as ".5". A formatting
        // exception is swallowed and leaves the text view's previous content in place.
        scoreLayout.setVisibility(adInfo.appInfo.tapScore > 0 ? View.VISIBLE : View.GONE);
        if (adInfo.appInfo.tapScore > 0) {
            try {
                String score = new DecimalFormat("#.0").format(adInfo.appInfo.tapScore);
                realScoreText.setText(score);
            } catch (Exception e) {
                //do nothing
            }
        }

        //描述文件
        describeText.setVisibility(!TextUtils.isEmpty(adInfo.appInfo.appDescUrl) ? View.VISIBLE : View.GONE);
        // The link is hidden when appDescUrl is empty, but the listener is attached either way.
        // The same pattern repeats for the privacy and permission links below.
        describeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdActionHandler.openUrl(activity, adInfo.appInfo.appDescUrl, adInfo);
            }
        });

        //隐私政策
        privacyText.setVisibility(!TextUtils.isEmpty(adInfo.appInfo.appPrivacyPolicy) ? View.VISIBLE : View.GONE);
        // Opens the privacy policy URL through AdActionHandler, passing the ad along with it.
        privacyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdActionHandler.openUrl(activity, adInfo.appInfo.appPrivacyPolicy, adInfo);
            }
        });
        //权限
        permissionText.setVisibility(!TextUtils.isEmpty(adInfo.appInfo.appPermissionsLink) ? View.VISIBLE : View.GONE);
        // Opens the permissions link the same way as the other two links.
        permissionText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdActionHandler.openUrl(activity, adInfo.appInfo.appPermissionsLink, adInfo);
            }
        });

        // The version is placed into a string resource template. Otherwise the text is set to
        // empty so that a rebound view does not keep a version from an earlier ad.
        if (adInfo.appInfo.appVersion != null && adInfo.appInfo.appVersion.length() > 0) {
            String versionStr = String.format(getResources().getString(R.string.tapad_ad_version_title), adInfo.appInfo.appVersion);
            privacyVersionText.setText(versionStr);
        } else {
            privacyVersionText.setText("");
        }

        // The developer name is shown as given, or cleared when it is null or empty.
        if (adInfo.appInfo.appDeveloper != null && adInfo.appInfo.appDeveloper.length() > 0) {
            supplierText.setText(adInfo.appInfo.appDeveloper);
        } else {
            supplierText.setText("");
        }

    }

    /**
     * For download-type ads the button is styled green while a download runs or while the app is
     * not installed. An installed app with no running download gets the light-green "open" style
     * instead. Other ad types only set the label, from btnName or the default "open" text, and
     * leave styling and visibility unchanged.
     */
    public void updateButtonState() {
        if (adInfo.btnInteractionInfo.interactionType == 1) {
            final DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();
            if (state == DownloadState.STARTED || !PackageUtils.isInstalled(getContext(), adInfo.appInfo.packageName)) {
                interactionText.setBackgroundResource(R.drawable.tapad_bg_reward_button_green_corner24dp);
                interactionText.setTextColor(getResources().getColor(android.R.color.white));
                // Progress is read up front but used only in the STARTED branch.
                int progress = downloadPresenter.getProgress();
                if (state == DownloadState.DEFAULT || state == DownloadState.ERROR) {
                    // The size label requires apkSize to be positive and appSize to pass
                    // FileSizeUtils.isValidSize. The text itself shows appSize.
                    if (adInfo.appInfo.apkSize <= 0 || !FileSizeUtils.isValidSize(adInfo.appInfo.appSize)) {
                        interactionText.setText(R.string.tapad_banner_download);
                    } else {
                        interactionText.setText(String.format(getContext().getString(R.string.tapad_banner_download_with_size), adInfo.appInfo.appSize));
                    }
                    downloadFrame.setVisibility(GONE);
                    interactionText.setVisibility(VISIBLE);
                } else if (state == DownloadState.STARTED) {
                    downloadFrame.setVisibility(VISIBLE);
                    // While downloading, the progress frame replaces the button entirely.
                    downloadProgressBar.setProgress(Math.max(progress, MIN_PROGRESS));
                    interactionText.setVisibility(GONE);
                } else {
                    downloadFrame.setVisibility(GONE);
                    interactionText.setVisibility(VISIBLE);
                    interactionText.setText(R.string.tapad_banner_install);
                }
            } else {
                interactionText.setText(R.string.tapad_banner_open);
                downloadFrame.setVisibility(GONE);
                interactionText.setBackgroundResource(R.drawable.tapad_bg_reward_button_light_green_corner24dp);
                interactionText.setTextColor(getResources().getColor(R.color.tapad_color_green));
            }
        } else {
            if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
                interactionText.setText(adInfo.btnName);
            } else {
                interactionText.setText(R.string.tapad_banner_open);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only logs the detach; neither the presenter nor the image load is released here.
        TapADLogger.d("banner onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

}
