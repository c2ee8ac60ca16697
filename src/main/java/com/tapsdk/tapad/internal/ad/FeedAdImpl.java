/*
 * Adapts one AdInfo to the TapFeedAd and ComplianceInfo interfaces, reading its appInfo and
 * materialInfo fields on every call without copying. The same object serves as its own compliance
 * info. A missing image object gives a null URL and a missing image list gives an empty list, but
 * appInfo and materialInfo are dereferenced unchecked, so both must be non-null.
 */
package com.tapsdk.tapad.internal.ad;

import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 由 AdInfo 回答 TapFeedAd 的信息流广告
 */
public class FeedAdImpl implements TapFeedAd, TapFeedAd.ComplianceInfo {

    private final AdInfo adInfo;

    public FeedAdImpl(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    @Override
    public String getIconUrl() {
        return adInfo.appInfo.appIconImage != null ? adInfo.appInfo.appIconImage.imageUrl : null;
    }

    @Override
    public ComplianceInfo getComplianceInfo() {
        // Returns this, so compliance values always come from the same AdInfo as the ad.
        return this;
    }

    @Override
    public String getDescription() {
        return adInfo.materialInfo.description;
    }

    @Override
    public List<AdInfo.ImageInfo> getImageInfoList() {
        // When the list is missing, each call returns a new empty ArrayList, so callers never get
        // null, but changes to it are not kept.
        return adInfo.materialInfo.imageInfoList != null ? adInfo.materialInfo.imageInfoList : new ArrayList<AdInfo.ImageInfo>();
    }

    @Override
    public int getImageMode() {
        // Passed through unchecked; the interface documents 1 for image and 2 for video.
        return adInfo.materialInfo.imageMode;
    }

    @Override
    public float getScore() {
        return adInfo.appInfo.tapScore;
    }

    @Override
    public String getAppName() {
        return adInfo.appInfo.appName;
    }

    @Override
    public String getFunctionDescUrl() {
        return adInfo.appInfo.appDescUrl;
    }

    @Override
    public String getPrivacyUrl() {
        return adInfo.appInfo.appPrivacyPolicy;
    }

    @Override
    public String getPermissionUrl() {
        return adInfo.appInfo.appPermissionsLink;
    }

    @Override
    public String getAppVersion() {
        return adInfo.appInfo.appVersion;
    }

    @Override
    public String getDeveloperName() {
        return adInfo.appInfo.appDeveloper;
    }

    @Override
    public String getAdLogIconUrl() {
        // Null when the material has no ad logo image.
        return adInfo.materialInfo.adLogoImage != null ? adInfo.materialInfo.adLogoImage.imageUrl : null;
    }
}
