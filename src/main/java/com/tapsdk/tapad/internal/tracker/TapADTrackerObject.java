/*
 * Looks up the URLs for an event type and sends them with the given parameters; a type with no
 * entry gives null, and sendMonitor then does nothing.
 */
package com.tapsdk.tapad.internal.tracker;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 广告的事件追踪：每种事件类型对应一组监测地址（0 按钮点击，3 视图点击）
 */
public class TapADTrackerObject implements Serializable {

    public ExposureTrackerObject exposureTrackerObject;
    public Map<Integer, List<String>> eventUrls;

    public void trackEvent(int type, Map<String, String> params) {
        if (eventUrls != null) {
            MonitorReporter.getInstance().sendMonitor(eventUrls.get(type), params, null);
        }
    }
}
