/*
 * Fills a landscape banner with one ad's app details and drives its action button from a shared
 * DownloadPresenter. Each constructor inflates the layout and caches the child views. render must
 * run before updateInteractionLayout, because that method reads the adInfo and presenter fields
 * that render stores. render sets the texts, icon and link rows, then attaches click listeners.
 * These listeners report tracking, then open the installed app, send download or install requests
 * to the presenter, or hand the click to AdActionHandler. updateInteractionLayout turns the
 * presenter's download state into button text, colours and progress-bar visibility; render and the
 * button click both call it.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.ApkDownloader;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.action.AdActionHandler;
import com.tapsdk.tapad.internal.tracker.MonitorReporter;
import com.tapsdk.tapad.internal.utils.FileSizeUtils;
import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.UrlUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.text.DecimalFormat;

/**
 * 底部浮动横版 Banner。
 */
public class FloatBottomLandscapeBannerView extends RelativeLayout {

    /**
     * Lower bound for the progress bar while a download is STARTED: a reported progress of 3 is
     * shown as 10, and 42 stays 42.
     */
    public static final int MIN_PROGRESS = 10;
    private TextView rightSquareBannerInteractionTextView;
    private ProgressBar rightSquareBannerDownloadProgressBar;
    private RelativeLayout rightSquareBannerScoreRelativeLayout;
    private TextView rightSquareBannerRealScoreTextView;
    private TextView rightSquareBannerDescribeTextView;
    private TextView rightSquareBannerPrivacyTextView;
    private TextView rightSquareBannerPermissionTextView;
    private FrameLayout rightSquareBannerDownloadFrameLayout;
    private LinearLayout rightBannerMasterLinearLayout;
    private FrameLayout rightSquareBannerInteractionFrameLayout;
    private TextView rightSquareBannerPrivacyVersionTextView;
    private TextView rightSquareBannerSupplierTextView;
    private RelativeLayout rightSquareBannerAdsRelativeLayout;
    /**
     * Set only by render and read by every click handler and by updateInteractionLayout, so render
     * must run before any of them.
     */
    private DownloadPresenter downloadPresenter;

    public FloatBottomLandscapeBannerView(Context context) {
        super(context);
        initView();
    }

    public FloatBottomLandscapeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FloatBottomLandscapeBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public FloatBottomLandscapeBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Inflating with this view as the root returns this view, so findViewById on the result and on
     * this find the same children. All constructors call it, so every field is filled before
     * render.
     */
    private void initView() {
        View rootView = RelativeLayout.inflate(getContext(), R.layout.tapad_view_feed_float_landscape, this);

        rightSquareBannerInteractionTextView = rootView.findViewById(R.id.rightSquareBannerInteractionTextView);
        rightSquareBannerDownloadProgressBar = rootView.findViewById(R.id.rightSquareBannerDownloadProgressBar);
        rightSquareBannerScoreRelativeLayout = rootView.findViewById(R.id.rightSquareBannerScoreRelativeLayout);
        rightSquareBannerRealScoreTextView = rootView.findViewById(R.id.rightSquareBannerRealScoreTextView);
        rightSquareBannerDescribeTextView = findViewById(R.id.describeTextView);
        rightSquareBannerPrivacyTextView = rootView.findViewById(R.id.privacyTextView);
        rightSquareBannerPermissionTextView = rootView.findViewById(R.id.permissionTextView);
        rightSquareBannerDownloadFrameLayout = rootView.findViewById(R.id.rightSquareBannerDownloadFrameLayout);
        rightBannerMasterLinearLayout = rootView.findViewById(R.id.rightBannerMasterLinearLayout);
        rightSquareBannerInteractionFrameLayout = rootView.findViewById(R.id.rightSquareBannerInteractionFrameLayout);
        rightSquareBannerPrivacyVersionTextView = rootView.findViewById(R.id.privacyVersionTextView);
        rightSquareBannerSupplierTextView = rootView.findViewById(R.id.supplierTextView);
        rightSquareBannerAdsRelativeLayout = rootView.findViewById(R.id.rightSquareBannerAdsRelativeLayout);
    }

    private void providePresenter(DownloadPresenter downloadPresenter) {
        this.downloadPresenter = downloadPresenter;
    }

    @Override
    protected void onDetachedFromWindow() {
        TapADLogger.d("banner onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    /**
     * The ad passed to the latest render. The listeners mix this field with the captured render
     * parameter; both refer to the same ad until render runs again, which replaces the listeners.
     */
    private AdInfo adInfo;

    /**
     * Binds one ad and its presenter to the view. Calling it again overwrites the stored ad, the
     * presenter and each listener, and registers another one-shot layout check.
     */
    public void render(Activity activity, AdInfo adInfo, DownloadPresenter presenter) {
        providePresenter(presenter);
        this.adInfo = adInfo;
        TextView rightSquareBannerTitleTextView = findViewById(R.id.rightSquareBannerTitleTextView);
        rightSquareBannerTitleTextView.setText(adInfo.materialInfo.title);

        TextView rightSquareBannerDescriptionTextView = findViewById(R.id.rightSquareBannerDescriptionTextView);
        rightSquareBannerDescriptionTextView.setText(adInfo.materialInfo.description);

        ImageView rightSquareBannerIconImageView = findViewById(R.id.rightSquareBannerIconImageView);
        Glide.with(activity).load(adInfo.appInfo.appIconImage.imageUrl).into(rightSquareBannerIconImageView);

        // Refreshes the button before the listener is attached, so the first frame already matches
        // the presenter's current state.
        updateInteractionLayout();
        rightSquareBannerInteractionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking prefers the ad's tracker object with event 0. Without one, it reports
                // the first click monitor URL through safeGet, together with the ad's headers.
                if (adInfo.tapADTrackerObject != null) {
                    adInfo.tapADTrackerObject.trackEvent(0, null);
                } else {
                    MonitorReporter.getInstance().reportClick(UrlUtils.safeGet(adInfo.clickMonitorUrls, 0), null,
                            adInfo.getClickMonitorHeaderListWrapper());
                }

                // 交互类型为 1 时走下载逻辑
                if (adInfo.btnInteractionInfo.interactionType == 1) {
                    // For an already installed package the tap only opens the app; a failed open
                    // is logged and nothing else happens.
                    if (PackageUtils.isInstalled(activity, FloatBottomLandscapeBannerView.this.adInfo.appInfo.packageName)) {
                        if (!PackageUtils.openApp(activity, FloatBottomLandscapeBannerView.this.adInfo.appInfo.packageName)) {
                            TapADLogger.d("RightBannerView 打开异常");
                        }
                    } else {
                        // State decides the action: DEFAULT or ERROR refreshes the button and
                        // starts a new download, and STARTED ignores the tap. Any other state
                        // installs the APK if its file exists, otherwise it sends a start request.
                        // The refresh runs before dispatch, so it reflects the state before the
                        // request.
                        DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();
                        if (state == DownloadPresenter.DownloadState.DEFAULT || state == DownloadPresenter.DownloadState.ERROR) {
                            updateInteractionLayout();
                            downloadPresenter.dispatch(new DownloadPresenter.DownloadRequest(FloatBottomLandscapeBannerView.this.adInfo));
                            return;
                        } else if (state == DownloadPresenter.DownloadState.STARTED) {
                            return;
                        } else if (ApkDownloader.getApkFile(getContext(), adInfo).exists()) {
                            presenter.dispatch(new DownloadPresenter.InstallRequest(FloatBottomLandscapeBannerView.this.adInfo));
                        } else {
                            presenter.dispatch(new DownloadPresenter.DownloadStartRequest(FloatBottomLandscapeBannerView.this.adInfo));
                        }
                    }
                } else {
                    // Buttons whose interaction type is not 1 pass the click on to AdActionHandler
                    // with the flag false.
                    AdActionHandler.handleClick(activity, false, adInfo, presenter);
                }
            }
        });

        // A tap on the ad area does nothing when viewInteractionInfo is null. Otherwise it tracks
        // event 3, or reports the interaction click, and passes the click on with the flag true.
        rightSquareBannerAdsRelativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adInfo.viewInteractionInfo == null) {
                    return;
                }

                if (adInfo.tapADTrackerObject != null) {
                    adInfo.tapADTrackerObject.trackEvent(3, null);
                } else {
                    MonitorReporter.getInstance().reportInteractionClick(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo,
                            adInfo.getClickMonitorHeaderListWrapper());
                }

                AdActionHandler.handleClick(activity, true, adInfo, presenter);
            }
        });

        // The score row shows only for a positive score. The pattern "#.0" keeps one decimal and
        // no forced leading zero: 8.66 becomes "8.7" and 0.5 becomes ".5".
        rightSquareBannerScoreRelativeLayout.setVisibility(adInfo.appInfo.tapScore > 0 ? VISIBLE : GONE);
        if (adInfo.appInfo.tapScore > 0) {
            DecimalFormat decimalFormat = null;
            try {
                decimalFormat = new DecimalFormat("#.0");
                String score = decimalFormat.format(adInfo.appInfo.tapScore);
                // A formatting failure is swallowed, which leaves the score text as it was.
                rightSquareBannerRealScoreTextView.setText(score);
            } catch (Exception e) {
                //catch score format exception
            }
        }

        rightSquareBannerInteractionFrameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the progress area send a toggle request without an ad, so the presenter
                // decides what to toggle from its own state.
                downloadPresenter.dispatch(new DownloadPresenter.DownloadToggleRequest());
            }
        });

        // Each link row is hidden when its URL is null or empty; when shown, a tap opens that URL
        // through AdActionHandler.
        rightSquareBannerDescribeTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appDescUrl) ? GONE : VISIBLE);
        rightSquareBannerDescribeTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdActionHandler.openUrl(activity, adInfo.appInfo.appDescUrl, adInfo);
            }
        });

        rightSquareBannerPrivacyTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appPrivacyPolicy) ? GONE : VISIBLE);
        rightSquareBannerPrivacyTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdActionHandler.openUrl(activity, adInfo.appInfo.appPrivacyPolicy, adInfo);
            }
        });

        rightSquareBannerPermissionTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appPermissionsLink) ? GONE : VISIBLE);
        rightSquareBannerPermissionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AdActionHandler.openUrl(activity, adInfo.appInfo.appPermissionsLink, adInfo);
            }
        });

        // Runs once, after the first layout that gives the container a positive height. It hides
        // the score row when the button frame's bottom lies below the container's height. For
        // example, a height of 120 with the frame at top 90 and height 40 gives 130 > 120, so the
        // score row is hidden.
        rightBannerMasterLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Earlier layout passes with zero height are skipped, and the listener stays
                // registered until a real height appears.
                if (rightBannerMasterLinearLayout.getHeight() <= 0) {
                    return;
                }
                // Removed before measuring, so later layouts cannot hide the score row again.
                rightBannerMasterLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int componentY = rightBannerMasterLinearLayout.getHeight();
                int interactionComponentY = rightSquareBannerInteractionFrameLayout.getTop() + rightSquareBannerInteractionFrameLayout.getHeight();

                if (componentY < interactionComponentY) {
                    rightSquareBannerScoreRelativeLayout.setVisibility(GONE);
                }
            }
        });

        // A null or empty version clears the text instead of formatting an empty value into the
        // template.
        String privacyVersion = adInfo.appInfo.appVersion;
        if (privacyVersion != null && privacyVersion.length() > 0) {
            rightSquareBannerPrivacyVersionTextView.setText(String.format(getResources().getString(R.string.tapad_ad_version_title), adInfo.appInfo.appVersion));
        } else {
            rightSquareBannerPrivacyVersionTextView.setText("");
        }

        // Likewise, a missing developer name clears the supplier text.
        String supplierName = adInfo.appInfo.appDeveloper;
        if (supplierName != null && supplierName.length() > 0) {
            rightSquareBannerSupplierTextView.setText(adInfo.appInfo.appDeveloper);
        } else {
            rightSquareBannerSupplierTextView.setText("");
        }
    }

    /**
     * 根据状态刷新下载UI
     */
    public void updateInteractionLayout() {
        // Type 1 is the download flow. An installed package shows the light "open" button, unless
        // a download is STARTED, in which case progress is shown instead.
        if (adInfo.btnInteractionInfo.interactionType == 1) {
            DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();
            if (state != DownloadPresenter.DownloadState.STARTED && PackageUtils.isInstalled(getContext(), adInfo.appInfo.packageName)) {
                rightSquareBannerInteractionTextView.setText(R.string.tapad_banner_open);
                rightSquareBannerDownloadFrameLayout.setVisibility(GONE);
                rightSquareBannerInteractionTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_light_green_corner24dp);
                rightSquareBannerInteractionTextView.setTextColor(getResources().getColor(R.color.tapad_color_green));
            } else {
                // Every state that is not "installed" shares the solid green style; only the text
                // and the progress visibility differ below.
                rightSquareBannerInteractionTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_green_corner24dp);
                rightSquareBannerInteractionTextView.setTextColor(getResources().getColor(android.R.color.white));

                int progress = downloadPresenter.getProgress();
                if (state == DownloadPresenter.DownloadState.DEFAULT || state == DownloadPresenter.DownloadState.ERROR) {
                    // The size label needs both a positive apkSize and an appSize that
                    // FileSizeUtils accepts, and it prints appSize. Otherwise the plain download
                    // text is used.
                    if (adInfo.appInfo.apkSize > 0 && FileSizeUtils.isValidSize(adInfo.appInfo.appSize)) {
                        rightSquareBannerInteractionTextView.setText(String.format(getContext().getString(R.string.tapad_banner_download_with_size), adInfo.appInfo.appSize));
                    } else {
                        rightSquareBannerInteractionTextView.setText(R.string.tapad_banner_download);
                    }
                    rightSquareBannerDownloadFrameLayout.setVisibility(GONE);
                    rightSquareBannerInteractionTextView.setVisibility(VISIBLE);
                } else if (state == DownloadPresenter.DownloadState.STARTED) {
                    rightSquareBannerDownloadFrameLayout.setVisibility(VISIBLE);
                    // During a download the progress frame replaces the button text.
                    rightSquareBannerDownloadProgressBar.setProgress(Math.max(progress, MIN_PROGRESS));
                    rightSquareBannerInteractionTextView.setVisibility(GONE);
                } else {
                    // Any other state, neither DEFAULT, ERROR nor STARTED, shows the install
                    // label.
                    rightSquareBannerDownloadFrameLayout.setVisibility(GONE);
                    rightSquareBannerInteractionTextView.setVisibility(VISIBLE);
                    rightSquareBannerInteractionTextView.setText(R.string.tapad_banner_install);
                }
            }
        } else {
            // Other interaction types show the ad's own button name, falling back to the default
            // open text when it is null or empty. Visibility is left unchanged here.
            if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
                rightSquareBannerInteractionTextView.setText(adInfo.btnName);
            } else {
                rightSquareBannerInteractionTextView.setText(R.string.tapad_banner_open);
            }
        }
    }
}
