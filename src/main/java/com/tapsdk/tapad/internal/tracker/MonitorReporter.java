/*
 * Fires tracking requests in the background. sendMonitor hands the whole URL list to one task on
 * RxJava's io scheduler, and that task requests the URLs one after another. Each request appends
 * params as query parameters, sets the headers, reads only the response code so the exchange takes
 * place, and logs the outcome. Failures are logged and never reach the caller. reportClick and
 * reportInteractionClick are entry points that lead into sendMonitor.
 */
package com.tapsdk.tapad.internal.tracker;

import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.schedulers.Schedulers;

/**
 * 在后台线程上对监测地址发 GET 请求
 */
public class MonitorReporter {

    private static final MonitorReporter INSTANCE = new MonitorReporter();

    public static MonitorReporter getInstance() {
        return INSTANCE;
    }

    /**
     * 对每个非空地址发请求，params 拼到查询参数里，headers 为请求头
     */
    public void sendMonitor(final List<String> urls, final Map<String, String> params, final Map<String, String> headers) {
        // Returning early avoids scheduling an empty task; null or empty strings inside the list
        // are skipped later on the worker, and because the list is read there rather than copied,
        // callers should not change it afterwards.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    if (!TextUtils.isEmpty(url)) {
                        request(url, params, headers);
                    }
                }
            }
        });
    }

    public void reportClick(String url, Map<String, String> params, Map<String, String> headers) {
        sendMonitor(Collections.singletonList(url), params, headers);
    }

    public void reportInteractionClick(List<String> urls, AdInfo.InteractionInfo interactionInfo, Map<String, String> headers) {
        sendMonitor(urls, null, headers);
    }

    private void request(String url, Map<String, String> params, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
            connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // getResponseCode is what sends the default GET request; the body is never read.
            TapADLogger.d("monitor " + url + " response:" + connection.getResponseCode());
        } catch (Exception e) {
            TapADLogger.e("monitor " + url + " fail:" + e.getMessage());
        } finally {
            if (connection != null) {
                // Runs on success and on failure, so the connection is released either way.
                connection.disconnect();
            }
        }
    }
}
