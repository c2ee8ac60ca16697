/*
 * Holds the video autoplay policy. Instances come only from Builder, since the constructor is
 * private, and both default to ALWAYS, so an untouched builder gives always-autoplay.
 */
package com.tapsdk.tapad.feed;

/**
 * 视频相关的设置
 */
public class VideoOption {

    /**
     * Protected, so code in this package reads it without a getter. build sets it once.
     */
    protected AutoPlayPolicy autoPlayPolicy = AutoPlayPolicy.ALWAYS;

    private VideoOption() {
    }

    public enum AutoPlayPolicy {
        /**
         * 在任何网络条件下自动播放广告
         */
        ALWAYS,

        /**
         * 仅在 WIFI 下自动播放广告
         */
        WIFI,
    }

    /**
     * 视频参数设置类
     */
    public static class Builder {
        private AutoPlayPolicy autoPlayPolicy = AutoPlayPolicy.ALWAYS;

        /**
         * 设置视频广告的播放策略
         *
         * @param autoPlayPolicy {@link AutoPlayPolicy}
         */
        public Builder autoPlayPolicy(AutoPlayPolicy autoPlayPolicy) {
            // The value is stored as given, null included, and build copies it unchanged.
            this.autoPlayPolicy = autoPlayPolicy;
            return this;
        }

        public VideoOption build() {
            VideoOption option = new VideoOption();
            option.autoPlayPolicy = this.autoPlayPolicy;
            return option;
        }
    }
}
