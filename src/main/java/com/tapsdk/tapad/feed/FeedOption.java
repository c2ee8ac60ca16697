/*
 * Carries feed template settings: a width and height in pixels or layout constants, plus a video
 * option. Instances come only from Builder, which copies its fields into a new FeedOption on each
 * build call.
 */
package com.tapsdk.tapad.feed;

import android.view.ViewGroup;

/**
 * 信息流模板的设置
 */
public class FeedOption {

    /**
     * 模板宽高（像素），默认宽占满父布局、高随内容
     */
    protected int expressWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    protected int expressHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Null only when Builder.videoOption was given null.
     */
    protected VideoOption videoOption;

    /**
     * Private, so instances come only from Builder.
     */
    private FeedOption() {
    }

    public static class Builder {
        private int expressWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        private int expressHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        /**
         * Defaults to a VideoOption built with no settings; passing null to videoOption replaces
         * it with null.
         */
        private VideoOption videoOption = new VideoOption.Builder().build();

        public Builder expressSize(int width, int height) {
            this.expressWidth = width;
            this.expressHeight = height;
            return this;
        }

        public Builder videoOption(VideoOption videoOption) {
            this.videoOption = videoOption;
            return this;
        }

        /**
         * Each call returns a new instance, so later Builder changes do not reach options already
         * built.
         */
        public FeedOption build() {
            FeedOption option = new FeedOption();
            option.expressWidth = this.expressWidth;
            option.expressHeight = this.expressHeight;
            option.videoOption = this.videoOption;
            return option;
        }
    }
}
