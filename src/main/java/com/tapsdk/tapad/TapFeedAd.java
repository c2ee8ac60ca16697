/*
 * Declares what a feed ad exposes (icon, description, images, image mode and score), plus nested
 * contracts for its compliance details, rendered-view events and video playback events. FeedAdImpl
 * answers the ad and compliance parts from one AdInfo, and ExpressAdVideoView reports playback
 * through VideoAdListener.
 */
package com.tapsdk.tapad;

import android.view.View;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.List;

/**
 * 信息流广告
 */
public interface TapFeedAd {

    String getIconUrl();

    ComplianceInfo getComplianceInfo();

    String getDescription();

    List<AdInfo.ImageInfo> getImageInfoList();

    /**
     * 1 图片，2 视频
     */
    int getImageMode();

    float getScore();

    /**
     * 合规信息：应用名、版本、开发者和说明链接
     */
    interface ComplianceInfo {
        String getAppName();

        String getFunctionDescUrl();

        String getPrivacyUrl();

        String getPermissionUrl();

        String getAppVersion();

        String getDeveloperName();

        String getAdLogIconUrl();
    }

    interface ExpressRenderListener {
        void onAdShow(View view);

        void onAdValidShow(View view);

        void onAdClicked(View view);

        void onAdClosed(View view);
    }

    interface VideoAdListener {
        void onVideoStart();

        void onVideoComplete();

        /**
         * what and extra come straight from MediaPlayer's error callback in ExpressAdVideoView.
         */
        void onVideoError(int what, int extra);
    }
}
