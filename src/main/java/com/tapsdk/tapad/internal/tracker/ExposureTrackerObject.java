/*
 * Sends an exposure report with the given query parameters to each exposure URL through
 * MonitorReporter, on a background thread and without extra headers.
 */
package com.tapsdk.tapad.internal.tracker;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 曝光追踪：enabled 时曝光发往 exposureUrls
 */
public class ExposureTrackerObject implements Serializable {

    public boolean enabled;
    public List<String> exposureUrls;

    public void trackExposure(Map<String, String> params) {
        MonitorReporter.getInstance().sendMonitor(exposureUrls, params, null);
    }
}
