/*
 * Supplies the User-Agent string through one shared instance.
 */
package com.tapsdk.tapad.internal.utils;

import android.os.Build;
import android.text.TextUtils;

public class UserAgentProvider {

    private static final UserAgentProvider INSTANCE = new UserAgentProvider();

    public static UserAgentProvider getInstance() {
        return INSTANCE;
    }

    /**
     * 请求 url 时使用的 User-Agent：系统的 http.agent，没有时由系统版本和机型拼出
     */
    public String getUserAgent(String url) {
        String agent = System.getProperty("http.agent");
        if (!TextUtils.isEmpty(agent)) {
            return agent;
        }
        // Built from the OS release string and the device model, and used only when http.agent is
        // empty or unset.
        return "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
