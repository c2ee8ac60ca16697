/*
 * Holds a parsed ad: app details, creative material, button text, click and view interaction
 * settings, tracking URLs and headers, and render style. Every nested type implements Serializable
 * along with AdInfo, because Java serialization of the object graph fails on any non-serializable
 * field. The getters return the stored fields directly, so a caller can change the ad's header
 * maps through them.
 */
package com.tapsdk.tapad.model.entities;

import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 广告信息，随 Intent 传递，所以它和它持有的对象都可序列化
 */
public class AdInfo implements Serializable {

    public AppInfo appInfo;
    public MaterialInfo materialInfo;
    public String btnName;
    public InteractionInfo btnInteractionInfo;
    public InteractionInfo viewInteractionInfo;
    public TapADTrackerObject tapADTrackerObject;
    public List<String> clickMonitorUrls;
    public List<String> viewMonitorUrls;
    /**
     * 监测请求头，键为头名，值为头的取值
     */
    public Map<String, String> clickMonitorHeaders;
    /**
     * Same header-name-to-value shape as clickMonitorHeaders.
     */
    public Map<String, String> viewMonitorHeaders;
    public RenderStyles renderStyles;
    public int defaultOpenWebMode;

    public Map<String, String> getClickMonitorHeaderListWrapper() {
        return clickMonitorHeaders;
    }

    public Map<String, String> getViewMonitorHeaderListWrapper() {
        return viewMonitorHeaders;
    }

    public int getDefaultOpenWebMode() {
        return defaultOpenWebMode;
    }

    public static class MaterialInfo implements Serializable {
        public String title;
        public String description;
        public List<ImageInfo> imageInfoList;
        /**
         * 1 图片，2 视频
         */
        public int imageMode;
        public String videoUrl;
        public ImageInfo adLogoImage;
    }

    /**
     * Wraps one image address, so image lists and single images share one type.
     */
    public static class ImageInfo implements Serializable {
        public String imageUrl;
    }

    public static class InteractionInfo implements Serializable {
        /**
         * 1 下载应用
         */
        public int interactionType;
        /**
         * 1 弹出浮层
         */
        public int floatingLayerStyle;
        public boolean startDownloadInFloatingLayer;
        public String url;

        public boolean canStartDownloadInFloatingLayer() {
            return startDownloadInFloatingLayer;
        }
    }

    public static class RenderStyles implements Serializable {
        public int type;
    }
}
