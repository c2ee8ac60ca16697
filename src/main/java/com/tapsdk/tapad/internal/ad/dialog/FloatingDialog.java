/*
 * Shows an ad in a dialog at the bottom of the screen whose content is a landscape or portrait
 * banner, chosen by the orientation when the view is created. The ad travels in the fragment
 * arguments, while the DownloadPresenter is set directly and must be set before the view is
 * created, because onCreateView and onViewCreated use it. From onViewCreated to onDestroyView the
 * dialog is registered as a presenter callback, and each download event redraws the banner's
 * button area.
 */
package com.tapsdk.tapad.internal.ad.dialog;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.ui.views.banner.FloatBottomLandscapeBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.FloatBottomPortraitBannerView;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * 屏幕底部的广告浮层：横屏显示横版 Banner，竖屏显示竖版 Banner
 */
public class FloatingDialog extends DialogFragment {

    private static final String KEY_AD_INFO = "ad_info";

    /**
     * Not kept in the arguments, so it is null after the system recreates the fragment unless it
     * is set again.
     */
    private DownloadPresenter downloadPresenter;

    /**
     * 浮层显示期间收到的每个下载回调都按下载状态刷新 Banner 的按钮
     */
    private final DownloadPresenter.DownloadCallback bannerCallback = new DownloadPresenter.DownloadCallback() {
        @Override
        public void onInstallSuccess() {
            updateBanner();
        }

        @Override
        public void onProgress(int percentage) {
            updateBanner();
        }

        @Override
        public void onInstallFail() {
            updateBanner();
        }

        @Override
        public void onStateChanged() {
            updateBanner();
        }

        @Override
        public void onDownloadComplete() {
            updateBanner();
        }

        @Override
        public void onDownloadError() {
            updateBanner();
        }
    };

    public static FloatingDialog newInstance(AdInfo adInfo) {
        FloatingDialog dialog = new FloatingDialog();
        Bundle args = new Bundle();
        // The AdInfo is serialized into the arguments so that it survives fragment recreation.
        args.putSerializable(KEY_AD_INFO, adInfo);
        dialog.setArguments(args);
        return dialog;
    }

    public void setDownloadPresenter(DownloadPresenter downloadPresenter) {
        this.downloadPresenter = downloadPresenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AdInfo adInfo = (AdInfo) getArguments().getSerializable(KEY_AD_INFO);
        // Removes the title bar; this must happen before the dialog gets its content view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Orientation is read only here, so the banner type stays fixed for this view.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FloatBottomLandscapeBannerView bannerView = new FloatBottomLandscapeBannerView(getActivity());
            bannerView.render(getActivity(), adInfo, downloadPresenter);
            return bannerView;
        }
        FloatBottomPortraitBannerView bannerView = new FloatBottomPortraitBannerView(getActivity());
        bannerView.bindAd(getActivity(), adInfo, downloadPresenter);
        return bannerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with removeCallback in onDestroyView, so events reach the banner only while its
        // view exists.
        downloadPresenter.addCallback(bannerCallback);
    }

    @Override
    public void onDestroyView() {
        downloadPresenter.removeCallback(bannerCallback);
        super.onDestroyView();
    }

    private void updateBanner() {
        // getView is null once the view is destroyed, and neither instanceof branch matches null,
        // so a late callback does nothing. The landscape and portrait banners refresh through
        // different methods.
        View bannerView = getView();
        if (bannerView instanceof FloatBottomLandscapeBannerView) {
            ((FloatBottomLandscapeBannerView) bannerView).updateInteractionLayout();
        } else if (bannerView instanceof FloatBottomPortraitBannerView) {
            ((FloatBottomPortraitBannerView) bannerView).updateButtonState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Pinned to the bottom at full width, with the height following the banner; done in
        // onStart, after the dialog's window exists.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
